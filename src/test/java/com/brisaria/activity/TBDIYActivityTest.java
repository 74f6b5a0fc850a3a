/*
 * Drives the routine list screen and the routine editor under Robolectric. Routines are seeded
 * into shared preferences by storeRoutines, and results are read back from the DIY_LIST preference
 * and from the server through serverRoutines. The list tests click rows and the action-bar button,
 * checking which editor index each row opens and what edit-mode clicks delete. The editor tests
 * add, change, delete and reorder actions through the picker dialog and the drag-sort drop
 * listener. They then pause the activity, because a pause is when the editor saves and uploads; a
 * null from serverRoutines means no routines reached the server.
 */
package com.brisaria.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brisaria.R;
import com.brisaria.TBTestBase;
import com.brisaria.massage.TBMassageAction;
import com.brisaria.massage.TBMassageActionList;
import com.brisaria.massage.TBMassageRoutineList;
import com.brisaria.object.TBWeChatProfile;
import com.brisaria.object.TBWebMassageRoutineResult;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.webapi.TBWebApiManager;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The routine list (TBDIYActivity) and the routine editor (TBDIYDetailActivity). */
public class TBDIYActivityTest extends TBTestBase {
    @Test
    public void listOpensAddsAndDeletesInEditModeThenUploadsOnPause() throws Exception {
        signIn("diy-list");
        storeRoutines(1, 1);
        ActivityController<TBDIYActivity> controller = Robolectric.buildActivity(TBDIYActivity.class).setup();
        TBDIYActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.activity_list_view);
        // Two routines plus a trailing add row: row 0 is R0 and row 1 is R1, as the next check
        // shows.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("R1", ((TextView) row(list, 1).findViewById(R.id.selection_tv)).getText().toString());
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals(1, opened(activity).getIntExtra("editIndex", -1));
        // The add row opens the editor with editIndex equal to the routine count, 2 here, which
        // the editor takes as a new routine.
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals(2, opened(activity).getIntExtra("editIndex", -1));
        // Only opening the editor changed nothing, so the pause must upload nothing and the server
        // still holds no routines.
        controller.pause();
        settle();
        assertNull(serverRoutines());

        controller.resume();
        // The right action-bar button switches to edit mode, where the add row is gone and one row
        // per routine is left.
        activity.findViewById(R.id.action_bar_right_btn).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // In edit mode a row click deletes that routine in the stored list at once: first R0, then
        // R1, which has moved up to row 0.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("[R1]", names(stored()));
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("[]", names(stored()));
        // The deletions are uploaded on pause, and the server's copy parses to an empty routine
        // list.
        controller.pause();
        waitFor(() -> serverRoutines() != null);
        assertEquals("[]", names(JSON.parseObject(serverRoutines(), TBMassageRoutineList.class)));
    }

    @Test
    public void editorAddsChangesDeletesReordersAndRenamesThenSavesAndUploads() throws Exception {
        signIn("diy-detail");
        storeRoutines(2, 1);
        ActivityController<TBDIYDetailActivity> controller = Robolectric.buildActivity(TBDIYDetailActivity.class,
                new Intent().putExtra("editIndex", 0)).setup();
        TBDIYDetailActivity activity = controller.get();
        DragSortListView list = activity.findViewById(R.id.activity_drag_and_drop_list_view);
        // R0 holds actions [0, 1], so the rows are the name row 0, action rows 1 and 2, and the
        // add row 3; picking 3 there appends action 3.
        list.performItemClick(row(list, 3), 3, 3);
        pick(3);
        // Clicking an existing action row reopens the picker and replaces that action, so [0, 1,
        // 3] becomes [5, 1, 3].
        list.performItemClick(row(list, 1), 1, 1);
        pick(5);
        assertEquals("[5, 1, 3]", codes(activity.actionList));
        // In edit mode, clicking row 2 removes action 1 and leaves [5, 3].
        activity.findViewById(R.id.action_bar_right_btn).performClick();
        list.performItemClick(row(list, 2), 2, 2);
        activity.findViewById(R.id.action_bar_right_text_btn).performClick();
        // The drop listener is read from the list's private field and called directly with source
        // and target rows; the rows are now name 0, actions 1 and 2, and add 3.
        DragSortListView.DropListener drop = ReflectionHelpers.getField(list, "mDropListener");
        // a drop onto the add row lands last, one onto the name row first
        drop.drop(1, 3);
        assertEquals("[3, 5]", codes(activity.actionList));
        // Row 2 (action 5) dropped on the name row goes first, giving [5, 3]; row 1 dropped on row
        // 2 moves it back behind, giving [3, 5].
        drop.drop(2, 0);
        drop.drop(1, 2);
        ((EditText) row(list, 0).findViewById(R.id.diy_name_et)).setText("Neck");
        // The pause writes the new name and order to DIY_LIST and uploads it, and the server then
        // holds exactly the stored JSON string.
        controller.pause();

        TBMassageActionList saved = stored().getCustomList().get(0);
        assertEquals("Neck", saved.getName());
        assertEquals("[3, 5]", codes(saved));
        waitFor(() -> serverRoutines() != null);
        assertEquals(TBSharedPreferenceManager.getInstance().read("DIY_LIST", ""), serverRoutines());
    }

    /** A routine holds at most five actions: the add row then only tells so; nothing changed, nothing is sent. */
    @Test
    public void fullRoutineShowsTheMaxDialogAndUploadsNothing() throws Exception {
        signIn("diy-full");
        // R1 already holds five actions, so its rows are name 0, actions 1 to 5 and the add row 6.
        storeRoutines(1, 5);
        ActivityController<TBDIYDetailActivity> controller = Robolectric.buildActivity(TBDIYDetailActivity.class,
                new Intent().putExtra("editIndex", 1)).setup();
        DragSortListView list = controller.get().findViewById(R.id.activity_drag_and_drop_list_view);
        list.performItemClick(row(list, 6), 6, 6);
        // The limit message is a support-library dialog, and the absence of any framework
        // AlertDialog shows that the action picker never opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause();
        settle();
        assertNull(serverRoutines());
    }

    /** The list's add row opens a new routine, saved once (not again on a later pause) even if left as it is. */
    @Test
    public void newRoutineIsSavedOnceWithItsDefaultNameAndOneAction() throws Exception {
        signIn("diy-new");
        storeRoutines(1);
        ActivityController<TBDIYDetailActivity> controller = Robolectric.buildActivity(TBDIYDetailActivity.class,
                new Intent().putExtra("editIndex", 1)).setup();
        // Two pauses with a resume between them must still leave exactly two stored routines, so
        // the new routine is appended only once.
        controller.pause().resume().pause();
        // The default name takes the profile name Tester written by storeRoutines and the number
        // 2, which here is both the routine count and the new index plus one.
        assertEquals("[R0, Tester's method 2]", names(stored()));
        assertEquals("[0]", codes(stored().getCustomList().get(1)));
        waitFor(() -> serverRoutines() != null);
    }

    /** A name typed before another edit is kept: the rebuilt list shows it and the save takes it. */
    @Test
    public void renameTypedBeforeAnotherEditIsKept() throws Exception {
        storeRoutines(1);
        // With no editIndex extra the editor opens routine 0, as the final [Neck] shows: R0 is
        // renamed and no routine is added. Row 2 is the add row.
        ActivityController<TBDIYDetailActivity> controller = Robolectric.buildActivity(TBDIYDetailActivity.class).setup();
        DragSortListView list = controller.get().findViewById(R.id.activity_drag_and_drop_list_view);
        ((EditText) row(list, 0).findViewById(R.id.diy_name_et)).setText("Neck");
        // Adding action 3 rebuilds the list, so the typed name must be picked up before that
        // rebuild for row 0 to show it again.
        list.performItemClick(row(list, 2), 2, 2);
        pick(3);
        assertEquals("Neck", ((EditText) row(list, 0).findViewById(R.id.diy_name_et)).getText().toString());
        controller.pause();
        assertEquals("[Neck]", names(stored()));
    }

    /**
     * Takes the next started activity off the shadow's queue, so successive calls see successive
     * starts, and checks that it is the editor.
     */
    private static Intent opened(TBDIYActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TBDIYDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A signed-in guest with routines "R0", "R1", ... holding the given numbers of actions 0, 1, ... */
    private static void storeRoutines(int... actionCounts) {
        // The profile name Tester shows up later in default routine names. Each action's code is
        // its index, so storeRoutines(2, 1) gives R0 [0, 1] and R1 [0], every action with duration
        // 1.
        TBWeChatProfile profile = new TBWeChatProfile();
        profile.setName("Tester");
        profile.setIconUrl("");
        profile.setUnionid("u1");
        TBSharedPreferenceManager.getInstance().write("WECHAT_PROFILE", JSON.toJSONString(profile));
        TBMassageRoutineList routines = new TBMassageRoutineList();
        for (int r = 0; r < actionCounts.length; r++) {
            TBMassageActionList routine = new TBMassageActionList();
            routine.setName("R" + r);
            for (int a = 0; a < actionCounts[r]; a++) {
                TBMassageAction action = new TBMassageAction();
                action.setMassageDuration(1);
                action.setMassageAction(a);
                routine.addAction(action);
            }
            routines.addCustomList(routine);
        }
        TBSharedPreferenceManager.getInstance().write("DIY_LIST", JSON.toJSONString(routines));
    }

    /**
     * Parses what the screens saved in DIY_LIST, the same preference storeRoutines writes.
     */
    private static TBMassageRoutineList stored() {
        return JSON.parseObject(TBSharedPreferenceManager.getInstance().read("DIY_LIST", ""), TBMassageRoutineList.class);
    }

    /**
     * Renders names as one list string such as [R0, R1], so a whole list compares in a single
     * assertEquals.
     */
    private static String names(TBMassageRoutineList routines) {
        List<String> out = new ArrayList<>();
        for (TBMassageActionList routine : routines.getCustomList()) {
            out.add(routine.getName());
        }
        return out.toString();
    }

    /**
     * Renders action codes in order as one string such as [3, 5].
     */
    private static String codes(TBMassageActionList routine) {
        List<Integer> out = new ArrayList<>();
        for (TBMassageAction action : routine.getActions()) {
            out.add(action.getMassageAction());
        }
        return out.toString();
    }

    /**
     * The latest framework AlertDialog is the action picker, with a NumberPicker as its view, and
     * the value set becomes the chosen action code. Idling the main looper runs the work the
     * positive click queued, such as the list rebuild.
     */
    private static void pick(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the server for the signed-in account's routines through the app's request queue and
     * waits until the success callback fills the one-element array; the failure callback sets
     * nothing. Returns the raw routine string, which the tests parse or compare verbatim.
     */
    private static String serverRoutines() throws Exception {
        final TBWebMassageRoutineResult[] out = {null};
        app().mQueue.add(TBWebApiManager.getInstance().getMassageRoutine(new TBWebApiManager.GetMassageRoutineListener() {
            @Override
            public void onGetMassageRoutineSucessed(TBWebMassageRoutineResult result) {
                out[0] = result;
            }

            @Override
            public void onGetMassageRoutineFailed() {
            }
        }));
        waitFor(() -> out[0] != null);
        return out[0].getMassageRoutines();
    }
}
