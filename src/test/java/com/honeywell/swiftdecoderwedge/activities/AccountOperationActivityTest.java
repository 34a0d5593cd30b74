package com.honeywell.swiftdecoderwedge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.honeywell.swiftdecoderwedge.AccountSession;
import com.honeywell.swiftdecoderwedge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountOperationActivityTest {

    @Test
    public void recordedSignInIsListed() {
        AccountSession.startServer();
        AccountSession.signIn();

        AccountOperationActivity activity = Robolectric.buildActivity(AccountOperationActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.operation_table);
        // The list is read only once it has an adapter; await keeps running the main looper
        // meanwhile, so a reply from a background request can be handled.
        AccountSession.await(() -> list.getAdapter() != null);

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The date must be year, month and day, a space, then hours, minutes and seconds, each
        // field zero-padded.
        assertTrue(((TextView) row.findViewById(R.id.tv_operation_date)).getText().toString()
                .matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.tv_operation_ip)).getText().toString());
        assertEquals("LOGIN", ((TextView) row.findViewById(R.id.tv_operation_optype)).getText().toString());
    }
}
