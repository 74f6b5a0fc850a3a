package com.brisaria;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.brisaria.application.App;
import com.brisaria.object.TBWebLoginBrisariaResult;
import com.brisaria.object.TBWebPillowInfoResult;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.record.TBInformationUpdater;
import com.brisaria.stubs.TBPillowStandIn;
import com.brisaria.stubs.TBWebApiServer;
import com.brisaria.webapi.TBWebApiManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app against the web API stand-in on 127.0.0.1 and gives each test fresh singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class TBTestBase {
    protected static TBWebApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new TBWebApiServer();
            server.start(0);
            System.setProperty("brisaria.domain", "http://127.0.0.1:" + server.getPort());
        }
    }

    @After
    public void resetSingletons() {
        ReflectionHelpers.setStaticField(TBPillowManager.class, "instance", null);
        ReflectionHelpers.setStaticField(TBInformationUpdater.class, "instance",
                ReflectionHelpers.callConstructor(TBInformationUpdater.class));
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; web answers arrive from Volley's threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a second, for answers that change nothing one can wait for. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A main pillow paired earlier (stored as TBPairingActivity stores it), connected by the app's own
     * reconnect; the phone's Bluetooth is on.
     */
    protected static TBPillowStandIn pairedMainPillow() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TBPillowStandIn standIn = new TBPillowStandIn("00:11:22:33:AA:BB", "0a0b0c0d0e0f");
        standIn.bound = true;
        standIn.boundAsMain = true;
        final TBPillow pillow = TBPillowManager.getInstance().mainPillow;
        pillow.setState(TBPillow.PAIRED);
        pillow.setPillowID(standIn.pillowID);
        pillow.setMacAddress(standIn.device.getAddress());
        pillow.save();
        TBPillowManager.getInstance().startReconnectIfNeed();
        waitFor(() -> pillow.getIsReadyForCommunication());
        return standIn;
    }

    /** A list's row as shown after a layout pass, or as its adapter makes it when scrolled away. */
    protected static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    /** The pillows the server holds for the signed-in account, through the app's own call. */
    protected static TBWebPillowInfoResult serverPillows() throws Exception {
        final TBWebPillowInfoResult[] out = {null};
        app().mQueue.add(TBWebApiManager.getInstance().getPillowInfo(new TBWebApiManager.GetPillowInfoListener() {
            @Override
            public void onGetPillowInfoSucessed(TBWebPillowInfoResult result) {
                out[0] = result;
            }

            @Override
            public void onGetPillowInfoFailed() {
            }
        }));
        waitFor(() -> out[0] != null);
        return out[0];
    }

    /** Signs in to the server through the app's own call, which stores the token. */
    protected static void signIn(String account) throws Exception {
        final boolean[] done = {false};
        app().mQueue.add(TBWebApiManager.getInstance().loginBrisaRia(account, "password",
                new TBWebApiManager.LoginBrisariaListener() {
                    @Override
                    public void onLoginBrisariaSuccessed(TBWebLoginBrisariaResult result) {
                        done[0] = result.getSuccess() == 1;
                    }

                    @Override
                    public void onLoginBrisariaFailed() {
                    }
                }));
        waitFor(() -> done[0]);
    }
}
