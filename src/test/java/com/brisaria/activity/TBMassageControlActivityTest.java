/*
 * Drives the home screen, a pager of pillow pages, against a paired main pillow that records every
 * command it receives as a hex string. It covers the Bluetooth and location prompts, the record
 * and settings buttons, pairing, and starting and stopping a massage. A start sends one routine
 * command per action, prefixed 23, and goes on only on the echo of each; it then sends a start
 * command prefixed 28. massageCommands builds that expected sequence from DIY_LIST, and
 * massageCommandsReceived filters what the pillow got. Timeouts are reached by advancing the main
 * looper's clock.
 */
package com.brisaria.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brisaria.R;
import com.brisaria.TBTestBase;
import com.brisaria.massage.TBMassageAction;
import com.brisaria.massage.TBMassageRoutineDefiner;
import com.brisaria.massage.TBMassageRoutineList;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.stubs.TBPillowStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TBMassageControlActivityTest extends TBTestBase {

    /** Stores the four routines the login chain writes when the server has none. */
    static void storeLoginRoutines() {
        // The activity is only built, never created, and its private getDefaultRoutines is called
        // for indices 0 to 3 to get the same four routines the login chain stores.
        TBLoginActivity login = Robolectric.buildActivity(TBLoginActivity.class).get();
        TBMassageRoutineList list = new TBMassageRoutineList();
        for (int i = 0; i < 4; i++) {
            list.addCustomList(ReflectionHelpers.callInstanceMethod(login, "getDefaultRoutines",
                    ClassParameter.from(int.class, i)));
        }
        TBSharedPreferenceManager.getInstance().write("DIY_LIST", JSON.toJSONString(list));
    }

    static Fragment page(TBMassageControlActivity home, int index) {
        // Finds the fragment for a pager position by the tag the pager gives it:
        // android:switcher:, the pager id and the position.
        return home.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.massage_control_act_pager + ":" + index);
    }

    /** The routine commands of custom routine n, each for its slot, then the start command. */
    static List<String> massageCommands(int n, int seconds) {
        TBMassageRoutineList list = JSON.parseObject(
                TBSharedPreferenceManager.getInstance().read("DIY_LIST", ""), TBMassageRoutineList.class);
        List<String> out = new ArrayList<>();
        List<TBMassageAction> actions = list.getCustomList().get(n).getActions();
        // The slot is the action's position in the routine, so actions [a, b] give 23 plus the
        // string for (a, 0), then 23 plus the string for (b, 1).
        for (int slot = 0; slot < actions.size(); slot++) {
            out.add("23" + TBMassageRoutineDefiner.getInstance()
                    .getStringOfMassageRoutine(actions.get(slot).getMassageAction(), slot));
        }
        // Seconds go out as four hex digits, so 300 gives 280100012c00.
        out.add(String.format("280100%04x00", seconds));
        return out;
    }

    static List<String> massageCommandsReceived(TBPillowStandIn pillow) {
        List<String> out = new ArrayList<>();
        for (String hex : pillow.received) {
            // Keeps routine (23) and start (28) commands in send order and drops any other
            // traffic.
            if (hex.startsWith("23") || hex.startsWith("28")) {
                out.add(hex);
            }
        }
        return out;
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void homeShowsPagesPromptsAndButtons() throws Exception {
        storeLoginRoutines();
        // Record showing off hides the left button, and Bluetooth off brings its prompt once the
        // looper has run.
        TBSharedPreferenceManager.getInstance().write("SHOW_DRIVING_RECORD", 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        TBMassageControlActivity home = Robolectric.setupActivity(TBMassageControlActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.dialog_bluetooth_not_enabled), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(View.GONE, home.leftImageBtn.getVisibility());
        // Two tabs, one per pillow page; the title follows the current page both ways.
        assertEquals(2, ((TabLayout) home.findViewById(R.id.massage_control_act_dots)).getTabCount());
        assertEquals(home.getString(R.string.main_pillow), home.titleTextView.getText().toString());
        home.mViewPager.setCurrentItem(1);
        assertEquals(home.getString(R.string.second_pillow), home.titleTextView.getText().toString());
        home.mViewPager.setCurrentItem(0);
        assertEquals(home.getString(R.string.main_pillow), home.titleTextView.getText().toString());

        View main = page(home, 0).getView();
        // With no paired pillow the main page shows its pair-up layout, and that button opens
        // pairing for pillow index 0.
        assertEquals(View.VISIBLE, main.findViewById(R.id.massage_control_pairup_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.massage_control_control_layout).getVisibility());
        main.findViewById(R.id.massage_control_pairup_btn).performClick();
        Intent pairing = shadowOf(home).getNextStartedActivity();
        assertEquals(TBPairingInstructionActivity.class.getName(), pairing.getComponent().getClassName());
        assertEquals(0, pairing.getIntExtra("pillowIndex", -1));
        home.rightImageBtn.performClick();
        assertEquals(TBSettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordsButtonWhenAllowedAndLocationOffPrompt() throws Exception {
        storeLoginRoutines();
        // Record showing on makes the left button visible, and it opens the record screen.
        // Bluetooth on with both location providers off leaves the location prompt as the latest
        // dialog.
        TBSharedPreferenceManager.getInstance().write("SHOW_DRIVING_RECORD", 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TBMassageControlActivity home = Robolectric.setupActivity(TBMassageControlActivity.class);
        assertEquals(home.getString(R.string.dialog_location_not_enabled), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(View.VISIBLE, home.leftImageBtn.getVisibility());
        home.leftImageBtn.performClick();
        assertEquals(TBRecordActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startAndStopMassage() throws Exception {
        storeLoginRoutines();
        TBPillowStandIn pillow = pairedMainPillow();
        TBMassageControlActivity home = Robolectric.setupActivity(TBMassageControlActivity.class);
        View main = page(home, 0).getView();
        ImageButton start = main.findViewById(R.id.massage_control_start_btn);
        TextView time = main.findViewById(R.id.massage_control_time_tv);
        // The shown 5:00 matches the 300 seconds that the start command below carries.
        assertEquals("5:00", time.getText().toString());
        start.performClick();
        waitFor(pillow::isMassaging);
        shadowOf(Looper.getMainLooper()).idle();
        // Routine 0's commands come first, then the start with 300 s, and the button switches to
        // the stop image.
        assertEquals(massageCommands(0, 300), massageCommandsReceived(pillow));
        assertEquals(R.mipmap.btn_home_stop_white, shadowOf(start.getDrawable()).getCreatedFromResId());
        idleFor(2000);
        // Two seconds on, the countdown reads 4:5 followed by a digit; the text doubles as the
        // failure message.
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("4:5"));

        start.performClick();
        // A second click stops: both the pillow and the manager's state stop massaging, the last
        // command received is 280000000000, and the start image returns.
        waitFor(() -> !pillow.isMassaging() && !TBPillowManager.getInstance().mainPillow.isMassaging());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("280000000000", pillow.received.get(pillow.received.size() - 1));
        assertEquals(R.mipmap.btn_home_start_white, shadowOf(start.getDrawable()).getCreatedFromResId());
    }

    /** A stored index past the custom routines picks a default one: its name shows and its action goes out. */
    @Test
    public void indexPastTheCustomRoutinesStartsADefaultRoutine() throws Exception {
        storeLoginRoutines();
        TBPillowStandIn pillow = pairedMainPillow();
        // Four custom routines are stored, so index 6 lies past them and selects default routine 6
        // − 4 = 2, whose action goes out first in slot 0.
        TBPillowManager.getInstance().mainPillow.setLastMassageAction(4 + 2);
        TBMassageControlActivity home = Robolectric.setupActivity(TBMassageControlActivity.class);
        View main = page(home, 0).getView();
        assertEquals(TBMassageRoutineDefiner.getInstance().getDefaultActions().get(2).getName(),
                ((TextView) main.findViewById(R.id.massage_control_method_tv)).getText().toString());
        main.findViewById(R.id.massage_control_start_btn).performClick();
        waitFor(pillow::isMassaging);
        assertEquals("23" + TBMassageRoutineDefiner.getInstance().getStringOfMassageRoutine(2, 0),
                massageCommandsReceived(pillow).get(0));
    }

    /** Home left while the pillow has not answered: the pending timeout goes with the page. */
    @Test
    public void leavingWhileACommandIsPendingRunsNoLaterTimeout() throws Exception {
        storeLoginRoutines();
        TBPillowStandIn pillow = pairedMainPillow();
        // A powered-off pillow never answers, so the start leaves its command pending. There is no
        // assertion: the test passes as long as running the looper past the timeout after destroy
        // raises nothing.
        pillow.poweredOff = true;
        ActivityController<TBMassageControlActivity> controller = Robolectric.buildActivity(TBMassageControlActivity.class).setup();
        page(controller.get(), 0).getView().findViewById(R.id.massage_control_start_btn).performClick();
        controller.pause().stop().destroy();
        idleFor(10500);
    }

    /** A call refuses the start; a pillow that stops answering times out; a lost one is not connected. */
    @Test
    public void massageRefusedTimedOutOrNotConnected() throws Exception {
        storeLoginRoutines();
        TBPillowStandIn pillow = pairedMainPillow();
        TBMassageControlActivity home = Robolectric.setupActivity(TBMassageControlActivity.class);
        View start = page(home, 0).getView().findViewById(R.id.massage_control_start_btn);

        // During a call the start is refused with a support dialog titled with the calling text,
        // and nothing starts.
        pillow.phoneCall(true);
        start.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(home.getString(R.string.calling), title.getText().toString());
        assertFalse(pillow.isMassaging());

        pillow.phoneCall(false);
        // A powered-off pillow stays silent: there is no timeout message at 9 s but there is one
        // at 10.5 s, so the timeout falls between the two.
        pillow.poweredOff = true;
        start.performClick();
        idleFor(9000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null
                || !message(ShadowAlertDialog.getLatestAlertDialog()).equals(home.getString(R.string.dialog_timeout)));
        idleFor(1500);
        assertEquals(home.getString(R.string.dialog_timeout), message(ShadowAlertDialog.getLatestAlertDialog()));

        // After powerOff the pillow is not connected, so a start shows the not-connected message
        // at once and sends nothing, as the unchanged received count shows.
        pillow.powerOff();
        shadowOf(Looper.getMainLooper()).idle();
        int sent = pillow.received.size();
        start.performClick();
        assertEquals(home.getString(R.string.dialog_not_connected), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(sent, pillow.received.size());
    }

    /** The chain goes on only on the echo of the routine just sent: a wrong echo ends it without a start. */
    @Test
    public void wrongRoutineEchoEndsTheChain() throws Exception {
        storeLoginRoutines();
        TBPillowStandIn pillow = pairedMainPillow();
        TBMassageControlActivity home = Robolectric.setupActivity(TBMassageControlActivity.class);
        Fragment fragment = page(home, 0);
        fragment.getView().findViewById(R.id.massage_control_start_btn).performClick();
        // The fragment's private listener gets an echo for slot 0 that differs from the routine
        // just sent.
        Object listener = ReflectionHelpers.getField(fragment, "listener");
        ReflectionHelpers.callInstanceMethod(listener, "onMassageRoutineCofirmed",
                ClassParameter.from(String.class, "23" + "01" + "030a"), ClassParameter.from(int.class, 0));
        // Past the timeout only the first routine command has been received, with no start
        // command, and the timeout message shows.
        idleFor(10500);
        assertEquals(massageCommands(0, 300).subList(0, 1), massageCommandsReceived(pillow));
        assertEquals(home.getString(R.string.dialog_timeout), message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
