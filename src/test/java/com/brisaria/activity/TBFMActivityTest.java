/*
 * Drives the FM screen against a paired main pillow that records every command it receives as a
 * hex string. It moves the frequency ruler with synthetic touches and advances the main looper's
 * clock to find when frequency commands go out. Only commands starting with 22 are checked here.
 * Server state is read back with serverPillows after a pause, which is when the screen uploads.
 */
package com.brisaria.activity;

import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brisaria.R;
import com.brisaria.TBTestBase;
import com.brisaria.object.TBWebPillowInfoResult;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.stubs.TBPillowStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TBFMActivityTest extends TBTestBase {
    @Test
    public void frequencyGoesOutASecondAfterTheRulerStopsAndModeRowsSwitchTheHeader() throws Exception {
        signIn("fm-change");
        TBPillowStandIn standIn = pairedMainPillow();
        TBPillow pillow = TBPillowManager.getInstance().mainPillow;
        pillow.setFm(474);
        ActivityController<TBFMActivity> controller = Robolectric.buildActivity(TBFMActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.activity_list_view);
        View header = row(list, 0);
        View ruler = header.findViewById(R.id.fm_ruler);
        drag(ruler, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The first drag's send is still pending after 500 ms, and this second drag restarts the
        // one-second wait. So nothing is sent at 999 ms and the command leaves exactly 1000 ms
        // after the last drag.
        drag(ruler, 2);
        assertEquals("100.0", ((TextView) header.findViewById(R.id.fm_value)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals("[]", fmCommands(standIn).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // By these expectations each ruler step adds 2 to the stored value: 474 + 2 + 2·2 = 480.
        waitFor(() -> pillow.getFm() == 480);
        assertEquals("[2201e0]", fmCommands(standIn).toString());

        // Row 3 is a sound-mode row; choosing it sets mode 2 on the pillow and leaves the adapter
        // with 3 rows.
        list.performItemClick(row(list, 3), 3, 3);
        waitFor(() -> pillow.getSoundMode() == 2);
        assertEquals(3, list.getAdapter().getCount());
        controller.pause();
        waitFor(() -> {
            TBWebPillowInfoResult r = serverPillows();
            return r.getMainPillowFM() == 480 && r.getMainPillowSoundMode() == 2;
        });
    }

    /** A frequency not sent yet waits while the screen is away; a left screen's timeout goes with it. */
    @Test
    public void pauseHoldsTheUnsentFrequencyAndALeftScreenPopsNoTimeout() throws Exception {
        signIn("fm-leave");
        TBPillowStandIn standIn = pairedMainPillow();
        TBPillow pillow = TBPillowManager.getInstance().mainPillow;
        pillow.setFm(474);
        ActivityController<TBFMActivity> controller = Robolectric.buildActivity(TBFMActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.activity_list_view);
        drag(row(list, 0).findViewById(R.id.fm_ruler), 1);
        // Pausing right after the drag holds the send: 2 s pass with no command, and only a full
        // second after resuming does 474 + 2 = 476 reach the pillow.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("[]", fmCommands(standIn).toString());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> pillow.getFm() == 476);
        controller.pause();
        waitFor(() -> serverPillows().getMainPillowFM() == 476);

        controller.resume();
        list.performItemClick(row(list, 3), 3, 3);
        // The mode click starts a command with its timeout; once the screen is destroyed, 10.5 s
        // later no timeout dialog has appeared.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Keeps only frequency commands, those starting with 22, in the order they were sent.
     */
    private static List<String> fmCommands(TBPillowStandIn standIn) {
        List<String> out = new ArrayList<>();
        for (String hex : standIn.received) {
            if (hex.startsWith("22")) {
                out.add(hex);
            }
        }
        return out;
    }

    /** A finger moving left by the given number of ruler steps. */
    private static void drag(View ruler, int steps) {
        // One step is 10 dp in pixels, and the extra pixel carries the move just past the last
        // whole step. At density 1, two steps move from x 200 to 179.
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ruler.getResources().getDisplayMetrics());
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200 - steps * spacing - 1, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200 - steps * spacing - 1, 10, 0));
    }
}
