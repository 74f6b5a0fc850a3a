/*
 * Robolectric tests for the massage-method picker and the time picker. They check that a pick is
 * stored in the main pillow's JSON in shared preferences. They also check that changing the method
 * mid-massage makes the massage control home screen send the routine's command sequence again. Two
 * further cases cover an empty routine store and re-picking the current method, where nothing
 * changes. Stored routines, the expected command lists and the page lookup all come from static
 * helpers on TBMassageControlActivityTest, so those tests and these share one fixture.
 */
package com.brisaria.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.brisaria.R;
import com.brisaria.TBTestBase;
import com.brisaria.pillow.TBPillow;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.stubs.TBPillowStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.brisaria.activity.TBMassageControlActivityTest.massageCommands;
import static com.brisaria.activity.TBMassageControlActivityTest.massageCommandsReceived;
import static com.brisaria.activity.TBMassageControlActivityTest.page;
import static com.brisaria.activity.TBMassageControlActivityTest.storeLoginRoutines;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TBMassageMethodActivityTest extends TBTestBase {

    private static void pick(Activity picker, int row) {
        ListView list = picker.findViewById(R.id.activity_list_view);
        // The shadow ListView has no child views until populateItems lays them out, and
        // performItemClick needs them.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
    }

    /**
     * Reads the main pillow back exactly as the screens saved it, so the assertions see the
     * persisted state and not an in-memory object.
     */
    private static TBPillow storedMainPillow() {
        return JSON.parseObject(TBSharedPreferenceManager.getInstance().read("MAIN_PILLOW", ""), TBPillow.class);
    }

    /** A new method during a massage restarts it with the new routine; a time pick is stored. */
    @Test
    public void choicesAreStoredAndAMethodChangeRestartsTheMassage() throws Exception {
        storeLoginRoutines();
        TBPillowStandIn pillow = pairedMainPillow();
        ActivityController<TBMassageControlActivity> controller =
                Robolectric.buildActivity(TBMassageControlActivity.class).setup();
        TBMassageControlActivity home = controller.get();
        View main = page(home, 0).getView();
        main.findViewById(R.id.massage_control_start_btn).performClick();
        waitFor(pillow::isMassaging);

        main.findViewById(R.id.massage_control_method_ll).performClick();
        Intent methodIntent = shadowOf(home).getNextStartedActivity();
        // Pausing home while the picker is on top matches the real lifecycle; the restart commands
        // are only awaited after the resume below.
        controller.pause();
        TBMassageMethodActivity method = Robolectric.buildActivity(TBMassageMethodActivity.class, methodIntent).setup().get();
        pick(method, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(method).getResultCode());
        // Row 1 of the picker becomes lastMassageAction 1.
        assertEquals(1, storedMainPillow().getLastMassageAction());
        shadowOf(home).receiveResult(methodIntent, Activity.RESULT_OK, null);
        List<String> restart = massageCommands(1, 300);
        // Clearing before the resume leaves only the commands sent for the restart in the list
        // compared below.
        pillow.received.clear();
        controller.resume();
        waitFor(() -> pillow.received.contains(restart.get(restart.size() - 1)));
        // Draining the looper after the last expected command arrives lets any further queued
        // command run too, so an extra command fails the equality.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(restart, massageCommandsReceived(pillow));

        page(home, 0).getView().findViewById(R.id.massage_control_time_ll).performClick();
        Intent timeIntent = shadowOf(home).getNextStartedActivity();
        TBMassageTimeActivity time = Robolectric.buildActivity(TBMassageTimeActivity.class, timeIntent).setup().get();
        pick(time, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
        // In the time picker, row 2 is stored as lastMassageTime 900.
        assertEquals(900, storedMainPillow().getLastMassageTime());
    }

    @Test
    public void noStoredRoutinesShowAnEmptyList() throws Exception {
        // Without storeLoginRoutines nothing is stored, so the adapter has no rows.
        TBMassageMethodActivity method = Robolectric.setupActivity(TBMassageMethodActivity.class);
        assertEquals(0, ((ListView) method.findViewById(R.id.activity_list_view)).getAdapter().getCount());
    }

    @Test
    public void pickingTheCurrentMethodChangesNothing() throws Exception {
        storeLoginRoutines();
        TBMassageMethodActivity method = Robolectric.buildActivity(TBMassageMethodActivity.class,
                new Intent().putExtra("pillowIndex", 1)).setup().get();
        pick(method, 0);
        // Row 0 of the screen opened with pillowIndex 1 is that pillow's current routine, so the
        // result stays RESULT_CANCELED and the SECOND_PILLOW key is never written.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(method).getResultCode());
        assertEquals("", TBSharedPreferenceManager.getInstance().read("SECOND_PILLOW", ""));
    }
}
