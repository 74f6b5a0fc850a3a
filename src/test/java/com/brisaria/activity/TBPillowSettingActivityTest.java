package com.brisaria.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brisaria.R;
import com.brisaria.TBTestBase;
import com.brisaria.object.TBWebParentResult;
import com.brisaria.object.TBWebPillowInfoResult;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.stubs.TBPillowStandIn;
import com.brisaria.webapi.TBWebApiManager;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TBPillowSettingActivityTest extends TBTestBase {
    @Test
    public void changesTheMainPillowConfirmsAreStoredAndUploadedOnPause() throws Exception {
        signIn("setting-changes");
        TBPillowStandIn standIn = pairedAsPairingStoresIt();
        ActivityController<TBPillowSettingActivity> controller = Robolectric.buildActivity(TBPillowSettingActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.activity_list_view);
        assertEquals("Connected", text(row(list, 0), R.id.connetion_state_value_tv));
        // Row 8 shows the first six characters of the pillow ID "0a0b0c0d0e0f".
        assertEquals("0a0b0c", text(row(list, 8), R.id.label_value_tv));
        // Row 1 is the thickness entry, and tapping it on a connected pillow starts
        // TBPillowThicknessActivity.
        list.performItemClick(row(list, 1), 1, 1);
        Intent thickness = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TBPillowThicknessActivity.class.getName(), thickness.getComponent().getClassName());

        toggle(row(list, 3));
        waitFor(() -> stored().getIsReminderEnabled());
        toggle(row(list, 5));
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> stored().getIsPowerOnMassageEnabled());
        toggle(row(list, 6));
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> stored().getIsAutoMassageEnabled());
        row(list, 7).findViewById(R.id.auto_massage_interval_value_tv).performClick();
        // Picker index 6 becomes an interval of 90, and index 2 below a duration of 3.
        pick(6);
        waitFor(() -> stored().getAutoMassageInterval() == 90);
        row(list, 7).findViewById(R.id.auto_massage_duration_value_tv).performClick();
        pick(2);
        waitFor(() -> stored().getAutoMassageDuration() == 3);
        // These are the last five commands, one for each change in the order made: reminder,
        // power-on massage, auto massage, interval, duration.
        assertEquals("[2501, 2601, 27011e05, 27015a05, 27015a03]",
                standIn.received.subList(standIn.received.size() - 5, standIn.received.size()).toString());

        // The upload only happens on pause, so the server is polled for the new main ID and the
        // reminder and auto-massage flags after it.
        controller.pause();
        waitFor(() -> {
            TBWebPillowInfoResult r = serverPillows();
            return "0a0b0c0d0e0f".equals(r.getMainPillowID()) && r.getMainPillowReminder() == 1 && r.getMainPillowAutoMassage() == 1;
        });

        // Opened again with auto massage on, a new duration leaves it on.
        ListView again = Robolectric.setupActivity(TBPillowSettingActivity.class).findViewById(R.id.activity_list_view);
        row(again, 7).findViewById(R.id.auto_massage_duration_value_tv).performClick();
        pick(0);
        waitFor(() -> stored().getAutoMassageDuration() == 1);
        // Changing the duration while auto massage is on keeps it enabled.
        assertTrue(stored().getIsAutoMassageEnabled());
    }

    /** On a phone-sized screen, which shows the pillow-ID row while the list is laid out again. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void unpairClearsThePillowHereOnThePillowAndOnTheServer() throws Exception {
        signIn("setting-unpair");
        TBPillowStandIn standIn = pairedAsPairingStoresIt();
        // Seeds the server with this pillow as main, so the unpair's clearing of the server ID can
        // be seen; the listener does nothing because waitFor polls the server instead.
        app().mQueue.add(TBWebApiManager.getInstance().setPillowInfo(standIn.pillowID, 1, 0, 0, 474, 0, 1, 0,
                new TBWebApiManager.SetPillowInfoListener() {
                    @Override
                    public void onSetPillowInfoSucessed(TBWebParentResult result) {
                    }

                    @Override
                    public void onSetPillowInfoFailed() {
                    }
                }));
        waitFor(() -> standIn.pillowID.equals(serverPillows().getMainPillowID()));
        TBPillowSettingActivity activity = Robolectric.setupActivity(TBPillowSettingActivity.class);
        ListView list = activity.findViewById(R.id.activity_list_view);
        // Row 9's logout button asks for confirmation before unpairing.
        row(list, 9).findViewById(R.id.logout_btn).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(standIn.bound);
        assertEquals(TBPillow.UNPAIRED, stored().getState());
        assertEquals("", stored().getPillowID());
        waitFor(() -> "".equals(serverPillows().getMainPillowID()));
    }

    /** Cancel on a confirm dialog sends nothing; an unanswered change is neither stored nor uploaded. */
    @Test
    public void cancelledOrUnansweredChangeIsNotStoredNorUploaded() throws Exception {
        signIn("setting-unanswered");
        TBPillowStandIn standIn = pairedAsPairingStoresIt();
        ActivityController<TBPillowSettingActivity> controller = Robolectric.buildActivity(TBPillowSettingActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.activity_list_view);
        // A snapshot of the command count, so the negative button can be shown to send nothing.
        int sent = standIn.received.size();
        toggle(row(list, 5));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((SwitchButton) row(list, 5).findViewById(R.id.toggle_switch)).isChecked());
        assertEquals(sent, standIn.received.size());

        standIn.poweredOff = true;
        toggle(row(list, 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(controller.get().getString(R.string.dialog_timeout),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(stored().getIsReminderEnabled());
        controller.pause();
        // After pause and settle, the freshly signed-in account's server record still has an empty
        // main pillow ID, so nothing was uploaded.
        settle();
        assertEquals("", serverPillows().getMainPillowID());
    }

    @Test
    public void notConnectedPillowShowsItAndTakesNoChange() throws Exception {
        TBPillow pillow = TBPillowManager.getInstance().mainPillow;
        pillow.setState(TBPillow.PAIRED);
        pillow.setPillowID("0a0b0c0d0e0f");
        TBPillowSettingActivity activity = Robolectric.setupActivity(TBPillowSettingActivity.class);
        ListView list = activity.findViewById(R.id.activity_list_view);
        assertEquals("Disconnected", text(row(list, 0), R.id.connetion_state_value_tv));
        list.performItemClick(row(list, 1), 1, 1);
        // With no connection, the thickness row starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        toggle(row(list, 3));
        assertEquals(activity.getString(R.string.dialog_not_connected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The switch falls back to off after the not-connected dialog.
        assertFalse(((SwitchButton) row(list, 3).findViewById(R.id.toggle_switch)).isChecked());
    }

    /** The main pillow as TBPairingActivity stores it (auto massage every 30 min for 5), connected. */
    private static TBPillowStandIn pairedAsPairingStoresIt() throws Exception {
        TBPillowStandIn standIn = pairedMainPillow();
        TBPillow pillow = TBPillowManager.getInstance().mainPillow;
        // Without these values the stored JSON would not match what pairing writes; the 30-minute
        // interval is also what the picker changes later.
        pillow.setAutoMassageInterval(30);
        pillow.setAutoMassageDuration(5);
        pillow.save();
        return standIn;
    }

    /**
     * An empty preference here means no pillow was ever stored.
     */
    private static TBPillow stored() {
        return JSON.parseObject(TBSharedPreferenceManager.getInstance().read("MAIN_PILLOW", ""), TBPillow.class);
    }

    /** The row on screen, or a fresh one from the adapter when it is scrolled off. */

    private static String text(View row, int id) {
        // Reads a row's label by view ID, as the assertions compare text only.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void toggle(View row) {
        ((SwitchButton) row.findViewById(R.id.toggle_switch)).toggle();
        // Half a second on the looper lets work posted by the switch run before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void button(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(int index) {
        // The interval and duration pickers are framework AlertDialogs whose view is a
        // NumberPicker; setValue takes the index that the screen maps to a value.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
