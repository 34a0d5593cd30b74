/*
 * Tests the configuration switch screen against ConfigFixture's two-entry account, stored before
 * each test with id 12 as the current configuration. Picking an entry and saving must store its
 * id, name and symbologies and close the screen. Saving without a pick keeps the current entry.
 * With no stored list, saving changes nothing and the screen stays open.
 */
package com.honeywell.swiftdecoderwedge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.honeywell.swiftdecoderwedge.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitchConfigurationActivityTest {

    private SharedPreferences preferences;

    @Before
    public void storeAccountWithCurrentConfiguration12() {
        preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
        // Id 12 is the current configuration, which the list must show checked at position 1
        // (Beta); Alpha, at position 0, has id 7.
        preferences.edit().putString("Swift_Decoder_Wedge_User_ScanData", ConfigFixture.ACCOUNT)
                .putInt("Swift_Decoder_Wedge_User_ScanData_Id", 12).commit();
    }

    @Test
    public void listsConfigurationsAndSavesThePickedOne() {
        SwitchConfigurationActivity activity = Robolectric.buildActivity(SwitchConfigurationActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.user_configs_switch);

        assertEquals(2, list.getCount());
        assertEquals("Alpha", list.getItemAtPosition(0).toString());
        assertEquals(1, list.getCheckedItemPosition());

        // The tap goes through ListView with a real row view for position 0, so the list's own
        // click handling runs.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        activity.findViewById(R.id.btn_save).performClick();

        assertEquals(7, preferences.getInt("Swift_Decoder_Wedge_User_ScanData_Id", -1));
        assertEquals("Alpha", preferences.getString("Swift_Decoder_Wedge_Current_Config_Name", null));
        // Symbologies are stored as a semicolon-terminated list; Alpha's holds CODE39 only.
        assertEquals("CODE39;", preferences.getString("Swift_Decoder_Wedge_Symbologies", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWithoutTapKeepsTheCurrentConfiguration() {
        SwitchConfigurationActivity activity = Robolectric.buildActivity(SwitchConfigurationActivity.class).setup().get();

        activity.findViewById(R.id.btn_save).performClick();

        // Without a tap the checked entry stays Beta, so saving writes back id 12 and its name.
        assertEquals(12, preferences.getInt("Swift_Decoder_Wedge_User_ScanData_Id", -1));
        assertEquals("Beta", preferences.getString("Swift_Decoder_Wedge_Current_Config_Name", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoStoredListSaveStoresNothing() {
        // Clearing every preference leaves no list to pick from, so the id stays at the -1 default
        // below.
        preferences.edit().clear().commit();
        SwitchConfigurationActivity activity = Robolectric.buildActivity(SwitchConfigurationActivity.class).setup().get();

        activity.findViewById(R.id.btn_save).performClick();

        assertEquals(-1, preferences.getInt("Swift_Decoder_Wedge_User_ScanData_Id", -1));
        assertFalse(activity.isFinishing());
    }
}
