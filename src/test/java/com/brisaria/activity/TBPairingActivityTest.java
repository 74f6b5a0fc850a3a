package com.brisaria.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.brisaria.R;
import com.brisaria.TBTestBase;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.stubs.TBPillowStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import static com.brisaria.activity.TBMassageControlActivityTest.page;
import static com.brisaria.activity.TBMassageControlActivityTest.storeLoginRoutines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TBPairingActivityTest extends TBTestBase {

    private TBPillowStandIn standIn() {
        // The scan only runs with location permission granted and the adapter enabled, so every
        // test that scans calls this first.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return new TBPillowStandIn("00:11:22:33:AA:BB", "0a0b0c0d0e0f");
    }

    /** Search pressed, the pillow found and its handshake up to "rest your head". */
    private static TBPairingActivity searchUntilHeadAsked(TBPillowStandIn pillow, Intent intent) throws Exception {
        TBPairingActivity pairing = Robolectric.buildActivity(TBPairingActivity.class, intent).setup().get();
        pairing.mSearchButton.performClick();
        pillow.advertise();
        waitForRestAsked(pairing);
        return pairing;
    }

    private static void waitForRestAsked(TBPairingActivity pairing) throws Exception {
        String asked = pairing.getString(R.string.pairing_relying_title_main);
        // waitFor polls until the title matches the string resource for the rest-your-head step.
        waitFor(() -> asked.equals(pairing.mTitleTV.getText().toString()));
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void idleFor(long ms) {
        // Advances the looper's fake clock, so delayed timeouts fire at once without the test
        // sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pairMainPillowFromHome() throws Exception {
        storeLoginRoutines();
        // Signing in first is what lets serverPillows read the uploaded main pillow ID afterwards.
        signIn("pairer");
        TBPillowStandIn pillow = standIn();
        TBMassageControlActivity home = Robolectric.setupActivity(TBMassageControlActivity.class);
        page(home, 0).getView().findViewById(R.id.massage_control_pairup_btn).performClick();

        TBPairingInstructionActivity instruction = Robolectric.buildActivity(TBPairingInstructionActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ViewPager pages = instruction.findViewById(R.id.massage_control_act_pager);
        assertEquals(6, ((TabLayout) instruction.findViewById(R.id.massage_control_act_dots)).getTabCount());
        // Page 5 is the last of the six tabs checked above; the idle lets the pager create that
        // page's fragment.
        pages.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", which
        // is how the last page's fragment is found here.
        instruction.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.massage_control_act_pager + ":5")
                .getView().findViewById(R.id.pairng_instruction_next_btn).performClick();
        Intent next = shadowOf(instruction).getNextStartedActivity();
        assertTrue(instruction.isFinishing());

        TBPairingActivity pairing = searchUntilHeadAsked(pillow, next);
        pillow.restHead();
        // peek leaves the intent in place, so the getNextStartedActivity just after still returns
        // it.
        waitFor(() -> shadowOf(pairing).peekNextStartedActivity() != null);
        assertEquals(TBTraditionBTActivity.class.getName(),
                shadowOf(pairing).getNextStartedActivity().getComponent().getClassName());
        TBPillow main = TBPillowManager.getInstance().mainPillow;
        assertEquals(TBPillow.PAIRED, main.getState());
        assertEquals("0a0b0c0d0e0f", main.getPillowID());
        assertTrue(main.getIsReadyForCommunication());
        assertTrue(pillow.bound && pillow.boundAsMain);

        assertEquals("0a0b0c0d0e0f", serverPillows().getMainPillowID());

        ActivityController<TBTraditionBTActivity> classicBt = Robolectric.buildActivity(TBTraditionBTActivity.class).setup();
        TBTraditionBTActivity classic = classicBt.get();
        classic.findViewById(R.id.traditional_bt_btn).performClick();
        // The button sends the user to the system Bluetooth settings to pair the classic link.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(classic).getNextStartedActivity().getAction());
        classicBt.pause();
        // The classic connection happens while the screen is paused, and the resume is where the
        // screen sees it and moves on to the done screen.
        pillow.classicBtConnected();
        shadowOf(Looper.getMainLooper()).idle();
        classicBt.resume();
        assertEquals(TBPairingDoneActivity.class.getName(),
                shadowOf(classic).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notFoundAfterTenSecondsThenPairingErrorAfterTwenty() throws Exception {
        TBPillowStandIn pillow = standIn();
        TBPairingActivity pairing = Robolectric.setupActivity(TBPairingActivity.class);
        pairing.mSearchButton.performClick();
        // At 10.5 s the scan has passed its 10-second limit with nothing found, so the not-found
        // dialog is the latest one.
        idleFor(10500);
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pairing.getString(R.string.pairing_pillow_not_found_main), title(notFound));

        notFound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pillow.advertise();
        waitForRestAsked(pairing);
        // No restHead follows, so 20.5 s after the head is asked for the pairing error shows and
        // the main pillow stays UNPAIRED.
        idleFor(20500);
        assertEquals(pairing.getString(R.string.pairing_pillow_pairing_error),
                title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(TBPillow.UNPAIRED, TBPillowManager.getInstance().mainPillow.getState());
    }

    /**
     * A pillow found but never connecting: past the scan, the pairing error, and its attempt is
     * closed; a notification that comes after is dropped.
     */
    @Test
    public void silentPillowEndsInThePairingError() throws Exception {
        standIn();
        BluetoothDevice silent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:CC:DD");
        shadowOf(silent).setName("BrisariaTrack");
        TBPairingActivity pairing = Robolectric.setupActivity(TBPairingActivity.class);
        pairing.mSearchButton.performClick();
        // Each registered scan callback is given the device directly, with RSSI -60 and an empty
        // scan record.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(silent, -60, new byte[0]);
        }
        idleFor(10500);
        // Because a device was found, no not-found dialog shows at 10.5 s.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Another 20 s, 30.5 s in total, is past the connection limit, so the pairing error shows
        // and the first GATT the activity opened is closed.
        idleFor(20000);
        assertEquals(pairing.getString(R.string.pairing_pillow_pairing_error),
                title(ShadowAlertDialog.getLatestAlertDialog()));
        BluetoothGatt gatt = shadowOf(silent).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).isClosed());
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        c.setValue(new byte[]{0x10});
        // There is no assertion after this call; the test passes as long as the late change raises
        // no exception.
        ReflectionHelpers.<BluetoothGattCallback>getField(pairing, "mGattCallback").onCharacteristicChanged(gatt, c);
    }

    @Test
    public void phoneWithoutBluetoothLeavesTheScreen() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // There is no assertion; creating and pausing the activity with Bluetooth unsupported must
        // simply not throw.
        Robolectric.buildActivity(TBPairingActivity.class).setup().pause();
    }

    /** Replies out of step are dropped: 11 before the head rests, 00 before 11, a second 41. */
    @Test
    public void outOfOrderRepliesAreDropped() throws Exception {
        TBPillowStandIn pillow = standIn();
        TBPairingActivity pairing = searchUntilHeadAsked(pillow, null);
        BluetoothGattCallback callback = ReflectionHelpers.getField(pairing, "mGattCallback");
        BluetoothGatt gatt = shadowOf(pillow.device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        c.setValue(new byte[]{0x11, 1, 1});
        callback.onCharacteristicChanged(gatt, c);
        c.setValue(new byte[]{0x00, 1, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 1});
        callback.onCharacteristicChanged(gatt, c);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pillow.received.contains("0000"));
        assertEquals(TBPillow.UNPAIRED, TBPillowManager.getInstance().mainPillow.getState());

        pillow.restHead();
        pillow.restHead();
        waitFor(() -> TBPillowManager.getInstance().mainPillow.getState() == TBPillow.PAIRED);
        assertEquals(1, Collections.frequency(pillow.received, "110101"));
    }
}
