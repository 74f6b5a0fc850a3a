/*
 * Robolectric tests for the settings list screen. Before each test, a signed-in profile and token
 * are written to shared preferences; each test then stores pillow state, builds the activity and
 * works its list rows through small helpers. The store helper saves a pillow before the activity
 * is built, and click taps a row, drains the main looper and returns whatever activity was
 * started. The tests check the row order (profile, massage method, pillow rows, logout), the
 * pillowIndex each pillow row sends, the block on the massage-method row while a pillow massages,
 * and that logout wipes stored data.
 */
package com.brisaria.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brisaria.R;
import com.brisaria.TBTestBase;
import com.brisaria.database.TBDBRecord;
import com.brisaria.object.TBWeChatProfile;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TBSettingActivityTest extends TBTestBase {
    /**
     * Runs before every test, so each screen opens signed in; the logout check later relies on
     * TOKEN holding a value here.
     */
    @Before
    public void signedIn() {
        // as the login screen stores the WeChat profile
        TBWeChatProfile profile = new TBWeChatProfile();
        profile.setName("Ann");
        profile.setIconUrl("");
        profile.setUnionid("u1");
        TBSharedPreferenceManager.getInstance().write("WECHAT_PROFILE", JSON.toJSONString(profile));
        TBSharedPreferenceManager.getInstance().write("TOKEN", "t1");
    }

    @Test
    public void settingsShowProfileAndPillowRowsAndLogoutClearsEverything() throws Exception {
        // One paired main pillow gives four rows: profile, massage method, main pillow and logout.
        store(TBPillowManager.getInstance().mainPillow, TBPillow.PAIRED, "0a0b0c0d0e0f");
        TBDBRecord record = new TBDBRecord();
        record.setStartDate(new Date());
        record.setDrivingTime(600);
        // A single stored record lets the logout step prove that records are deleted, since the
        // count must go from 1 to 0.
        app().getTBDBRecordDao().insert(record);
        TBSettingActivity settings = Robolectric.setupActivity(TBSettingActivity.class);
        ListView list = settings.findViewById(R.id.activity_list_view);
        ListAdapter rows = list.getAdapter();

        assertEquals(4, rows.getCount());
        assertEquals("Ann", ((TextView) row(list, 0).findViewById(R.id.setting_profile_name)).getText().toString());
        assertEquals(settings.getString(R.string.main_pillow_setting), title(list, 2));
        // The main pillow row must send pillowIndex 0; -1 is the default when the extra is absent,
        // so a missing extra fails the check.
        assertEquals(0, click(settings, list, 2).getIntExtra("pillowIndex", -1));
        // With no massage running, the massage-method row opens the DIY screen, unlike the blocked
        // case in the next test.
        assertEquals(TBDIYActivity.class.getName(), click(settings, list, 1).getComponent().getClassName());

        // Logout goes through a confirmation alert; pressing its positive button confirms, and
        // idling the main looper lets posted work run before the checks.
        row(list, 3).findViewById(R.id.logout_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(TBLoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK is set, so the login screen starts a fresh task and back cannot
        // return to settings.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
        // Reading with an empty default passes whether the key was removed or set to empty.
        assertEquals("", TBSharedPreferenceManager.getInstance().read("TOKEN", ""));
        assertEquals("", TBSharedPreferenceManager.getInstance().read("MAIN_PILLOW", ""));
        // Logout must also reset the shared in-memory main pillow, not only the stored MAIN_PILLOW
        // value.
        assertEquals(TBPillow.UNPAIRED, TBPillowManager.getInstance().mainPillow.getState());
        assertEquals(0, app().getTBDBRecordDao().count());
    }

    @Test
    public void massageMethodRowIsBlockedWhileAPillowMassages() throws Exception {
        // The wait makes sure the main pillow reports massaging before the screen is built.
        pairedMainPillow();
        TBPillowManager.getInstance().setMassageStart(1, 0, 300, 0, 0);
        waitFor(() -> TBPillowManager.getInstance().mainPillow.isMassaging());
        TBSettingActivity settings = Robolectric.setupActivity(TBSettingActivity.class);
        ListView list = settings.findViewById(R.id.activity_list_view);

        // A null intent means no screen was started; an alert with the massaging_cannot_set_diy
        // text appears instead.
        assertNull(click(settings, list, 1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.massaging_cannot_set_diy),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** Rows follow the pillows that are not UNPAIRED; a restored one counts too. */
    @Test
    public void pillowRowsMapToTheSecondPillowWhenItIsTheOnlyOneOrTheLast() throws Exception {
        // Only the second pillow is stored, in the restore-waiting state, so the single pillow row
        // at position 2 belongs to it and sends pillowIndex 1, not 0.
        store(TBPillowManager.getInstance().secondPillow, TBPillow.WAITING_FOR_RESTORE, "1a1b1c1d1e1f");
        TBSettingActivity onlySecond = Robolectric.setupActivity(TBSettingActivity.class);
        ListView list = onlySecond.findViewById(R.id.activity_list_view);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(onlySecond.getString(R.string.second_pillow_setting), title(list, 2));
        assertEquals(1, click(onlySecond, list, 2).getIntExtra("pillowIndex", -1));

        // Adding a paired main pillow and building a new activity gives five rows, with main
        // listed before second.
        store(TBPillowManager.getInstance().mainPillow, TBPillow.PAIRED, "0a0b0c0d0e0f");
        TBSettingActivity both = Robolectric.setupActivity(TBSettingActivity.class);
        list = both.findViewById(R.id.activity_list_view);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(both.getString(R.string.main_pillow_setting), title(list, 2));
        assertEquals(both.getString(R.string.second_pillow_setting), title(list, 3));
        assertEquals(0, click(both, list, 2).getIntExtra("pillowIndex", -1));
        assertEquals(1, click(both, list, 3).getIntExtra("pillowIndex", -1));
    }

    /**
     * Sets state and ID on the manager's shared pillow object and saves it, so a settings screen
     * built afterwards finds it that way.
     */
    private static void store(TBPillow pillow, int state, String id) {
        pillow.setState(state);
        pillow.setPillowID(id);
        pillow.save();
    }

    /**
     * Reads a row's title text, which tells a main pillow row from a second pillow row.
     */
    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.selection_tv)).getText().toString();
    }

    /** Taps a row; gives the screen it opened, or null. */
    private static Intent click(TBSettingActivity settings, ListView list, int position) {
        // The position serves as both position and id for the item click; idling the main looper
        // lets the click handler run, and getNextStartedActivity gives null when nothing was
        // started.
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }
}
