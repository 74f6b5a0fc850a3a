package com.brisaria.activity;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.brisaria.R;
import com.brisaria.TBTestBase;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.stubs.TBPillowStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TBPillowThicknessActivityTest extends TBTestBase {
    @Test
    public void chosenLevelGoesToThePillowAndTheCheckMovesOnItsAnswer() throws Exception {
        signIn("thickness-change");
        TBPillowStandIn standIn = pairedMainPillow();
        ActivityController<TBPillowThicknessActivity> controller = Robolectric.buildActivity(TBPillowThicknessActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.activity_list_view);
        // Level 0 is checked at the start, which is the freshly paired pillow's level.
        assertTrue(checked(list, 0));
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals("2102", standIn.received.get(standIn.received.size() - 1));
        // Before the pillow answers, the check stays on the old level.
        assertFalse(checked(list, 2));
        waitFor(() -> checked(list, 2));
        assertFalse(checked(list, 0));
        // The raw stored JSON is searched for the field rather than parsed.
        assertTrue(TBSharedPreferenceManager.getInstance().read("MAIN_PILLOW", "").contains("\"restLevel\":2"));
        controller.pause();
        waitFor(() -> serverPillows().getMainPillowRestLevel() == 2);
    }

    /** Tapping the level already set sends nothing and leaves nothing to upload. */
    @Test
    public void currentLevelSendsNothing() throws Exception {
        signIn("thickness-same");
        TBPillowStandIn standIn = pairedMainPillow();
        ActivityController<TBPillowThicknessActivity> controller = Robolectric.buildActivity(TBPillowThicknessActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.activity_list_view);
        int sent = standIn.received.size();
        list.performItemClick(row(list, 0), 0, 0);
        controller.pause();
        settle();
        assertEquals(sent, standIn.received.size());
        // The server record of the freshly signed-in account still has no main pillow ID, which
        // shows that no upload happened.
        assertEquals("", serverPillows().getMainPillowID());
    }

    /** Leaving before the pillow answers: no timeout dialog pops on the closed screen. */
    @Test
    public void unansweredChangeDoesNotTimeOutAfterLeaving() throws Exception {
        TBPillowStandIn standIn = pairedMainPillow();
        standIn.poweredOff = true;
        ActivityController<TBPillowThicknessActivity> controller = Robolectric.buildActivity(TBPillowThicknessActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.activity_list_view);
        list.performItemClick(row(list, 2), 2, 2);
        // The screen is fully torn down before the looper moves 10 s past the reply limit.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static boolean checked(ListView list, int position) {
        // Builds a fresh row from the adapter, so the mark reflects the adapter's current state
        // and not a row the ListView laid out earlier.
        ImageView mark = list.getAdapter().getView(position, null, list).findViewById(R.id.selection_c_iv);
        // A row counts as checked when its image was made from btn_setting_enable.
        return shadowOf(mark.getDrawable()).getCreatedFromResId() == R.mipmap.btn_setting_enable;
    }
}
