/*
 * Stores the Beta configuration from ConfigFixture, opens the details screen and checks its header
 * texts and its two-group list: general settings first, then symbologies.
 */
package com.honeywell.swiftdecoderwedge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationDetailsActivityTest {

    @Test
    public void showsStoredConfigurationWithGeneralThenSymbologies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Index 1 is Beta: id 12, scan mode BATCH, with one symbology name the app does not know.
        assertTrue(ScannerConfig.saveConfig(context, ConfigFixture.configuration(1)));

        ConfigurationDetailsActivity activity = Robolectric.buildActivity(ConfigurationDetailsActivity.class).setup().get();

        assertEquals("Beta", ((TextView) activity.findViewById(R.id.configuration_title)).getText().toString());
        assertEquals("Beta shelf scans", ((TextView) activity.findViewById(R.id.configuration_desc)).getText().toString());
        assertEquals("Scan mode: BATCH", ((TextView) activity.findViewById(R.id.scan_mode_config_title)).getText().toString());

        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.syms_config_list2)).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals(activity.getString(R.string.general_category_title), adapter.getGroup(0));
        assertEquals(activity.getString(R.string.symbologies), adapter.getGroup(1));
        // Each general child is a title and a value joined by ';'. Of the six rows, row 3 holds
        // the batch count 3 and row 5 pairs the intelligent-scan title with Beta's regexp ^A.
        assertEquals(6, adapter.getChildrenCount(0));
        assertEquals(activity.getString(R.string.preferences_BATCH_COUNT_title) + ";3", adapter.getChild(0, 3));
        assertEquals(activity.getString(R.string.preferences_INTELLIGENT_SCAN_DECODE_title) + ";^A", adapter.getChild(0, 5));
        // The unknown name is dropped.
        assertEquals(2, adapter.getChildrenCount(1));
        // Symbologies are shown by display name in stored order: CODE128 becomes Code 128 and QR
        // becomes QR Code.
        assertEquals("Code 128", adapter.getChild(1, 0));
        assertEquals("QR Code", adapter.getChild(1, 1));
        // Each row of both groups builds its view.
        ExpandableListView list = activity.findViewById(R.id.syms_config_list2);
        // getChildView is called for every row so that a row whose view cannot be built fails the
        // test; the views themselves are not checked.
        for (int g = 0; g < 2; g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                adapter.getChildView(g, c, false, null, list);
            }
        }
    }
}
