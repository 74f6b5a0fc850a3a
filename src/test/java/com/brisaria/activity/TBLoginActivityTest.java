/*
 * Runs the login screen against the server and its sign-in dialogs. It checks whether the guest
 * button shows, and the guest and login-button chains that start TBMassageControlActivity and
 * finish the login screen. It also covers a chain whose server is unreachable and a repeat sign-in
 * that restores the account's data. Dialog buttons are pressed through press, and home waits for
 * the start because the chain completes asynchronously. Results are checked in the shared
 * preferences, the record database and TBPillowManager.
 */
package com.brisaria.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.brisaria.R;
import com.brisaria.TBTestBase;
import com.brisaria.database.TBDBRecord;
import com.brisaria.massage.TBMassageRoutineList;
import com.brisaria.object.TBWebParentResult;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.webapi.TBWebApiManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TBLoginActivityTest extends TBTestBase {
    @Test
    public void startShowsGuestButtonOnlyWhenServerSaysSo() throws Exception {
        // With the flag at 0 the button stays hidden even after pending work settles; with 1 it
        // turns visible once the server answers, hence the wait.
        server.setShowGuessLogin(0);
        TBLoginActivity hidden = Robolectric.setupActivity(TBLoginActivity.class);
        settle();
        assertEquals(View.GONE, hidden.findViewById(R.id.guest_login_btn).getVisibility());
        server.setShowGuessLogin(1);
        TBLoginActivity shown = Robolectric.setupActivity(TBLoginActivity.class);
        View shownButton = shown.findViewById(R.id.guest_login_btn);
        waitFor(() -> shownButton.getVisibility() == View.VISIBLE);
    }

    @Test
    public void guestSignInRunsTheChainToHomeAndCancelDoesNothing() throws Exception {
        TBLoginActivity login = Robolectric.setupActivity(TBLoginActivity.class);
        login.findViewById(R.id.guest_login_btn).performClick();
        // Cancelling the guest dialog starts nothing and writes no profile.
        press(DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs().read("WECHAT_PROFILE", ""));

        login.findViewById(R.id.guest_login_btn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming runs the whole chain: home starts, the login screen finishes, the spinner is
        // hidden, a join date is stored and the four login routines are written.
        assertEquals(TBMassageControlActivity.class.getName(), home(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        assertFalse(prefs().read("JOIN_DATE", "").isEmpty());
        assertEquals(4, JSON.parseObject(prefs().read("DIY_LIST", ""), TBMassageRoutineList.class).getCustomList().size());
    }

    @Test
    public void failedStepHidesSpinnerAndStaysOnLogin() throws Exception {
        // The domain is a static field, so it is saved here and restored in the finally block;
        // otherwise the unreachable address would outlive this test.
        String domain = ReflectionHelpers.getStaticField(TBWebApiManager.class, "TBENVIROMENT_DOMAIN");
        TBLoginActivity login = Robolectric.setupActivity(TBLoginActivity.class);
        // Port 1 on the loopback address makes the chain's requests fail.
        ReflectionHelpers.setStaticField(TBWebApiManager.class, "TBENVIROMENT_DOMAIN", "http://127.0.0.1:1");
        try {
            login.findViewById(R.id.guest_login_btn).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
            settle();
        } finally {
            ReflectionHelpers.setStaticField(TBWebApiManager.class, "TBENVIROMENT_DOMAIN", domain);
        }
        // shown (its image is made on the first show) and hidden again
        ViewGroup spinner = login.findViewById(R.id.login_progress);
        assertEquals(1, spinner.getChildCount());
        assertEquals(View.GONE, spinner.getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void weChatSignInRunsTheChainToHomeAndCancelOrErrorStopsIt() throws Exception {
        TBLoginActivity login = Robolectric.setupActivity(TBLoginActivity.class);
        // The spinner shows as soon as the login button is pressed; cancelling the dialog hides
        // it, starts nothing and stores no token.
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_progress).getVisibility());
        press(DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs().read("TOKEN", ""));

        // Confirming without typing a nickname also ends with the spinner hidden and nothing
        // started.
        login.findViewById(R.id.login_btn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());

        // With a nickname the chain completes, and the stored profile carries that nickname as its
        // name.
        assertEquals(TBMassageControlActivity.class.getName(), weChatSignIn(login, "Ann").getComponent().getClassName());
        assertTrue(prefs().read("WECHAT_PROFILE", "").contains("\"name\":\"Ann\""));
    }

    /**
     * The account name and password come from the nickname through AESCrypt, so signing in again
     * reaches the same server account and brings back what it holds.
     */
    @Test
    public void sameNicknameSignsIntoTheSameAccountAndRestoresItsData() throws Exception {
        // The first sign-in creates the account; its user id is kept to compare against the second
        // sign-in.
        weChatSignIn(Robolectric.setupActivity(TBLoginActivity.class), "Bea");
        String userId = prefs().read("USER_ID", "");
        TBWebApiManager api = TBWebApiManager.getInstance();
        final int[] stored = {0};
        // Each of the four writes below adds its success value, and the wait ends when they total
        // 4.
        TBWebApiManager.SetPillowInfoListener pillowStored = new TBWebApiManager.SetPillowInfoListener() {
            @Override
            public void onSetPillowInfoSucessed(TBWebParentResult result) {
                stored[0] += result.getSuccess();
            }

            @Override
            public void onSetPillowInfoFailed() {
            }
        };
        // Two pillows are stored: the main one, whose 900 comes back as its frequency, and a
        // second one.
        app().mQueue.add(api.setPillowInfo("0a0b0c0d0e0f", 1, 2, 1, 900, 0, 1, 0, pillowStored));
        app().mQueue.add(api.setPillowInfo("1a1b1c1d1e1f", 0, 0, 0, 0, 0, 0, 1, pillowStored));
        String routines = "{\"customList\":[{\"name\":\"Mine\",\"actions\":[]}]}";
        app().mQueue.add(api.setMassageRoutine(routines, new TBWebApiManager.SetMassageRoutineListener() {
            @Override
            public void onSetMassageRoutineSucessed(TBWebParentResult result) {
                stored[0] += result.getSuccess();
            }

            @Override
            public void onSetMassageRoutineFailed() {
            }
        }));
        app().mQueue.add(api.uploadRecord("2024-05-01T08:00:00.000+0000", "2024-05-01T09:00:00.000+0000",
                4200, 3600, "", 0, "", 0, "", "", "Home", "Work", new TBWebApiManager.UploadRecordListener() {
                    @Override
                    public void onUploadRecordSucessed(TBWebParentResult result) {
                        stored[0] += result.getSuccess();
                    }

                    @Override
                    public void onUploadRecordFailed() {
                    }
                }));
        waitFor(() -> stored[0] == 4);

        // Signing in again with the same nickname must reach the same user id and bring back all
        // four writes. The record lands in the local database marked as uploaded, both pillows
        // wait for restore, and DIY_LIST holds the routine JSON verbatim.
        weChatSignIn(Robolectric.setupActivity(TBLoginActivity.class), "Bea");
        assertEquals(userId, prefs().read("USER_ID", ""));
        List<TBDBRecord> records = app().getTBDBRecordDao().loadAll();
        assertEquals(1, records.size());
        assertEquals(4200, records.get(0).getDistance());
        assertEquals("Work", records.get(0).getEndLocation());
        assertEquals(1, records.get(0).getUploadedToServer());
        TBPillow main = TBPillowManager.getInstance().mainPillow;
        assertEquals(TBPillow.WAITING_FOR_RESTORE, main.getState());
        assertEquals("0a0b0c0d0e0f", main.getPillowID());
        assertEquals(900, main.getFm());
        assertTrue(main.getIsReminderEnabled());
        assertEquals("1a1b1c1d1e1f", TBPillowManager.getInstance().secondPillow.getPillowID());
        assertEquals(TBPillow.WAITING_FOR_RESTORE, TBPillowManager.getInstance().secondPillow.getState());
        assertEquals(routines, prefs().read("DIY_LIST", ""));
    }

    private static TBSharedPreferenceManager prefs() {
        return TBSharedPreferenceManager.getInstance();
    }

    /** Presses a button of the dialog on top; its listener runs on the main looper. */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls until the login screen has started an activity, keeping it in an array because a
     * lambda cannot assign to a local variable.
     */
    private static Intent home(TBLoginActivity login) throws Exception {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The login button, then the sign-in stand-in's nickname dialog, then the chain. */
    private static Intent weChatSignIn(TBLoginActivity login, String nickname) throws Exception {
        login.findViewById(R.id.login_btn).performClick();
        // The dialog's view is the nickname field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(nickname);
        press(DialogInterface.BUTTON_POSITIVE);
        return home(login);
    }
}
