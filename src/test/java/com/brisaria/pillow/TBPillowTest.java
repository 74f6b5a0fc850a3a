package com.brisaria.pillow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.brisaria.TBTestBase;
import com.brisaria.stubs.TBPillowStandIn;
import com.brisaria.util.TBUtil;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TBPillowTest extends TBTestBase {

    /**
     * Builds a pillow whose last massage lasted the given seconds and began the given milliseconds
     * ago, stored as a date string through TBUtil.
     */
    private static TBPillow massagedFor(int seconds, long startedMillisAgo) {
        TBPillow pillow = new TBPillow();
        pillow.setLastMassageDuration(seconds);
        pillow.setLastMassageDate(TBUtil.getStringFromDate(new Date(new Date().getTime() - startedMillisAgo)));
        return pillow;
    }

    @Test
    public void remainingTimeAndMassagingFollowTheLastMassage() {
        TBPillow never = new TBPillow();
        assertEquals(0L, never.getRemainedMassageTime());
        assertFalse(never.isMassaging());

        // A 300 s massage that began about 120.5 s ago must report 179 whole seconds left.
        TBPillow running = massagedFor(300, 120500);
        assertEquals(179L, running.getRemainedMassageTime());
        assertTrue(running.isMassaging());

        // It began 301 s ago, past the 300 s duration, so the remaining time is 0 rather than
        // negative.
        TBPillow over = massagedFor(300, 301000);
        assertEquals(0L, over.getRemainedMassageTime());
        assertFalse(over.isMassaging());
    }

    /** The pillow at a paired pillow's address that answers with another ID is let go, not made ready. */
    @Test
    public void reconnectRejectsAPillowWithAnotherID() throws Exception {
        // Turns the shadow Bluetooth adapter on before reconnecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TBPillowStandIn other = new TBPillowStandIn("00:11:22:33:AA:BB", "ffffffffffff");
        TBPillow main = TBPillowManager.getInstance().mainPillow;
        main.setState(TBPillow.PAIRED);
        main.setPillowID("0a0b0c0d0e0f");
        main.setMacAddress(other.device.getAddress());
        main.save();
        TBPillowManager.getInstance().startReconnectIfNeed();
        BluetoothGatt gatt = shadowOf(other.device).getBluetoothGatts().get(0);
        waitFor(() -> shadowOf(gatt).isClosed());
        assertTrue(other.received.contains("0000"));
        assertFalse(main.getIsReadyForCommunication());
    }
}
