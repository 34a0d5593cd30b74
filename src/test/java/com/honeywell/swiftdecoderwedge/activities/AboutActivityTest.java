/*
 * Checks the about screen after a full Robolectric setup. Each text view is compared with a string
 * resource, a fixed literal, or a value read from the decoder library, so the test follows the
 * library's reported versions instead of fixing them.
 */
package com.honeywell.swiftdecoderwedge.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.swiftdecoderwedge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private static String text(AboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTitleTextVersionsAndPatents() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals(activity.getString(R.string.about_title), text(activity, R.id.honeywell_about_title));
        assertEquals(activity.getString(R.string.about_text), text(activity, R.id.honeywell_about_text));
        assertEquals("App version: 1.0", text(activity, R.id.app_version));
        String report = DecodeManager.getInstance(activity).ReportDecoderVersion(1);
        // The expected text keeps only what follows the report's first colon; a report with no
        // colon gives indexOf -1, so substring(0) keeps it whole.
        assertEquals("Decoder version: " + report.substring(report.indexOf(':') + 1), text(activity, R.id.decoder_version));
        assertEquals("SDK version: " + HSMDecoder.getAPIVersion(), text(activity, R.id.sdk_version));
        assertEquals("Patent(s): ", text(activity, R.id.patents_text));
        assertEquals("https://vendor.example/Pages/patents.apx", text(activity, R.id.patents_link));
    }
}
