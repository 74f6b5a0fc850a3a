/*
 * Controls one massage pillow, chosen by an index passed in the fragment arguments. It shows
 * either a pairing prompt or a control layout with the routine name, the time, a connection label
 * and a start/stop button. Starting sends the chosen routine's actions one at a time, each only
 * after the pillow confirms the previous one, and then sends a start command. Stopping sends a
 * start command with zero values. The flags isUpdatingConfig and shouldMassaging and a 10-second
 * timeout on timeoutHandler tie each outgoing command to the state event that comes back through
 * the listener. That listener is registered in onResume and removed in onPause, and it moves every
 * callback to the UI thread before views are touched.
 */
package com.brisaria.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brisaria.R;
import com.brisaria.activity.TBMassageControlActivity;
import com.brisaria.activity.TBMassageMethodActivity;
import com.brisaria.activity.TBMassageTimeActivity;
import com.brisaria.activity.TBPairingInstructionActivity;
import com.brisaria.activity.TBPillowSettingActivity;
import com.brisaria.massage.TBMassageActionList;
import com.brisaria.massage.TBMassageRoutineDefiner;
import com.brisaria.massage.TBMassageRoutineList;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowEventListener;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.util.TBUtil;
import com.brisaria.view.TBTimerTextView;

public class TBMassageControlFragament extends Fragment {

    /**
     * Read from the arguments in onCreate. Index 0 selects mainPillow, the boy images and the blue
     * background; any other value selects secondPillow, the girl images and the orange background.
     */
    private int pillowIndex;//which pillow, main or second
    /**
     * Taken from the manager in onCreateView, and taken again in onPillowReadyForCommunication so
     * later reads use the manager's current object for this index.
     */
    TBPillow pillow;
    /**
     * The routine picked by currentRoutineIndex. Its name is shown in methodTV, and its actions
     * are sent to the pillow in list order.
     */
    TBMassageActionList actionList;
    /**
     * Parsed from the "DIY_LIST" preference string. The custom list is indexed first, then the
     * default list.
     */
    TBMassageRoutineList routineList;

    //accessing views
    RelativeLayout methodLayout, timeLayout;
    /**
     * These view fields are assigned only when the control layout is built. In the pairing layout
     * they stay unset, so every method that touches them first checks isMassageLayout.
     */
    TextView methodTV;
    TBTimerTextView timeTV;
    TextView stateTV;
    ImageButton pillowButton;
    ImageButton startButton;

    ImageView methodNext, timeNext;

    /**
     * Holds the 10-second timeout runnables. The fragment clears it when a state event answers a
     * command and again in onDestroy.
     */
    Handler timeoutHandler;

    //requrest codes
    private int METHOD_PICKER = 1298;
    /**
     * Request codes for the method and time pickers; onActivityResult compares them to the code it
     * receives.
     */
    private int TIME_PICKER = 1299;

    /**
     * Built once in onCreate and added to or removed from the manager as the fragment resumes and
     * pauses.
     */
    TBPillowEventListener listener;
    private String TAG = "TBMassageControlFrag";

    /**
     * isUpdatingConfig is true from sending a command until its result, a refusal, a mismatch
     * report or its timeout. shouldMassaging holds the state the user asked for.
     */
    Boolean isUpdatingConfig = false;
    /**
     * Position in actionList of the last action sent. setMassageRoutines resets it to 0, and each
     * matching confirmation moves it forward.
     */
    int sentRoutineCount;
    Boolean shouldMassaging = false;
    /**
     * True only when onCreateView built the control layout, which means the view fields are set.
     */
    Boolean isMassageLayout = false;
    /**
     * Set when a picker returns OK while the pillow is massaging. onCreateView checks and clears
     * it after building the view.
     */
    Boolean needRestartMassage = false;

    /**
     * Combined index into the custom-then-default routine lists. It comes from the pillow's last
     * massage action.
     */
    int currentRoutineIndex;

    public TBMassageControlFragament() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TBMassageControlFragament.
     */
    public static TBMassageControlFragament newInstance(int pillowIndex) {
        // The index goes into the arguments bundle rather than a field, so onCreate can read it
        // back after the framework recreates the fragment.
        TBMassageControlFragament fragment = new TBMassageControlFragament();
        Bundle args = new Bundle();
        args.putInt("pillowIndex", pillowIndex);
        fragment.setArguments(args);
        return fragment;
    }

    //change background image with flip effect
    private void changeBackgroundImageWithFlipEffectMassaging(int isMassaging, Boolean needsAnimation){
        //set pillow image properly
        if( needsAnimation) {
            // Starting flip: the button turns from 0 to 90 degrees, where it is edge-on, so
            // swapping the image there is not seen. It then turns from 270 to 360 degrees,
            // finishing face-forward with the new image. Each half takes 400 ms.
            if (isMassaging == 1) {

                //start massaging flip
                ObjectAnimator animator = ObjectAnimator.ofFloat(pillowButton, "rotationY", 0f, 90f);
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (pillowIndex == 0) {
                            pillowButton.setImageResource(R.mipmap.bg_home_boy_massaging);
                        } else {
                            pillowButton.setImageResource(R.mipmap.bg_home_girl_massaging);
                        }
                        //finish flip with back animation
                        ObjectAnimator animator2 = ObjectAnimator.ofFloat(pillowButton, "rotationY", 270f, 360f);
                        animator2.setDuration(400);
                        animator2.setInterpolator(new LinearInterpolator());
                        animator2.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                //end massaging image flip
                ObjectAnimator animator = ObjectAnimator.ofFloat(pillowButton, "rotationY", 360f, 270f);
                animator.setDuration(400);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
                // Ending flip mirrors the starting one: 360 to 270 degrees, swap to the
                // not-massaging image at the end, then 90 to 0 degrees.
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (pillowIndex == 0) {
                            pillowButton.setImageResource(R.mipmap.bg_home_boy_not_massaging);
                        } else {
                            pillowButton.setImageResource(R.mipmap.bg_home_girl_not_massaging);
                        }
                        //finish_flip with back animation
                        ObjectAnimator animator2 = ObjectAnimator.ofFloat(pillowButton, "rotationY", 90f, 0f);
                        animator2.setInterpolator(new LinearInterpolator());
                        animator2.setDuration(400);
                        animator2.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        } else {
            // With no animation the matching image is set at once. This is the path for first
            // display and for state events nobody asked for.
            if (isMassaging == 1) {
                if (pillowIndex == 0) {
                    pillowButton.setImageResource(R.mipmap.bg_home_boy_massaging);
                } else {
                    pillowButton.setImageResource(R.mipmap.bg_home_girl_massaging);
                }
            } else {
                if (pillowIndex == 0) {
                    pillowButton.setImageResource(R.mipmap.bg_home_boy_not_massaging);
                } else {
                    pillowButton.setImageResource(R.mipmap.bg_home_girl_not_massaging);
                }
            }
        }
    }

    /**
     * Indexes run through the custom list, then on through the default list.
     */
    private TBMassageActionList getActionListFromIndex(int ind){
        // Worked example: with 3 custom and 4 default routines, index 1 gives custom entry 1 and
        // index 5 gives default entry 2. Callers must keep the index below the combined size, as
        // onCreateView does.
        TBMassageActionList returnList;
        if(ind < routineList.getCustomList().size()){
            returnList = routineList.getCustomList().get(ind);
        } else {
            returnList = routineList.getDefaultList().get(ind - routineList.getCustomList().size());
        }
        return returnList;
    }

    //massage routine confirmed
    private void massageRoutineHandle(String str){
        // Confirmations count only while the user has asked to massage. Once a stop or a mismatch
        // clears shouldMassaging, they are ignored.
        if( shouldMassaging ) {
            int action = actionList.getActions().get(sentRoutineCount).getMassageAction();
            // The confirmation must equal "23" followed by the first six characters of the string
            // built for the same action and position. Any other string clears shouldMassaging,
            // which ends the chain: no more commands are sent, and the posted timeout is left to
            // close the update.
            String expected = "23" + TBMassageRoutineDefiner.getInstance().getStringOfMassageRoutine(action, sentRoutineCount).substring(0, 6);
            if (str.equals(expected)) {
                // For a routine of 3 actions, confirmations at counts 0 and 1 send actions 1 and
                // 2. The confirmation at count 2 sends the start command.
                if (sentRoutineCount == actionList.getActions().size() - 1) {
                    //set massage start
                    Log.i(TAG, "all routines sent");
                    // The pillow's last massage time is used as the duration. Because
                    // isUpdatingConfig is still true here, setMassageStart posts no second
                    // timeout, so the routine chain and the start share one 10-second budget.
                    setMassageStart(1, pillow.getLastMassageTime());
                } else {
                    //send next one
                    sentRoutineCount++;
                    action = actionList.getActions().get(sentRoutineCount).getMassageAction();
                    TBPillowManager.getInstance().setMassageRoutine(pillowIndex, TBMassageRoutineDefiner.getInstance().getStringOfMassageRoutine(action, sentRoutineCount));

                }
            } else {
                shouldMassaging = false;
            }
        }

    }

    //massage state handle
    private void massageStateHandle(Boolean isMassaging, int elapsed, final int duration, int pillowIndex){
        // A duration of 65535 means the pillow would not start. The pending timeout is cancelled,
        // the dialog is shown and the update ends, while the view is left as it was.
        if( duration == 65535 ){
            //cannot start massage
            timeoutHandler.removeCallbacksAndMessages(null);
            popCannotStartMassageDialog();
            isUpdatingConfig = false;
            ((TBMassageControlActivity)getActivity()).hideLoadingDialog();
        } else {
            // While an update is pending, this event is its answer. The reported state is compared
            // with shouldMassaging: a match updates the view with the flip, and a mismatch either
            // way shows the failure dialog and leaves the view unchanged.
            if( isUpdatingConfig) {
                timeoutHandler.removeCallbacksAndMessages(null);
                //check state then
                Boolean ambiguousState = false;
                Boolean failedSettingState = false;
                if (shouldMassaging) {
                    if (!isMassaging) {
                        failedSettingState = true;
                    } else {
                        updateMassageView(true);
                    }
                } else {
                    if (isMassaging) {
                        ambiguousState = true;
                    } else {
                        updateMassageView(true);
                    }
                }
                if (failedSettingState || ambiguousState) {
                    popSettingFailedDialog();
                }
                isUpdatingConfig = false;
                ((TBMassageControlActivity) getActivity()).hideLoadingDialog();
            } else {
                // An event with no command pending, for example a massage ending on its own,
                // refreshes the view without animation.
                updateMassageView(false);
            }
        }
    }

    //on activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // A changed method or time only marks a restart if a massage is running, so the new
        // settings are sent again. When not massaging, nothing is sent until the next start.
        if(requestCode == METHOD_PICKER){
            if (resultCode== Activity.RESULT_OK) {
                Log.i(TAG, "method changed");
                if (pillow.isMassaging()) needRestartMassage = true;
            }
        } else if(requestCode == TIME_PICKER){
            if (resultCode== Activity.RESULT_OK) {
                Log.i(TAG, "time changed");
                if (pillow.isMassaging()) needRestartMassage = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Created in onCreate, on the main thread, so the timeout runnables run on the UI thread
        // and may touch dialogs.
        timeoutHandler = new Handler();
        // Defaults to 0, the main pillow, when the argument is missing.
        pillowIndex = getArguments().getInt("pillowIndex", 0);

        // Each callback drops events for the other pillow, then moves its work to the UI thread
        // with runOnUiThread. The callbacks may arrive on another thread, and views and flags are
        // only changed on the UI thread.
        listener = new TBPillowEventListener() {
            @Override
            protected void onPillowDisconnected( int index) {
                if( index != pillowIndex ) return;
                Log.i(TAG, "onPillowDisconnected" + index);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStateTV();
                    }
                });
            }

            @Override
            protected void onMassageStateChanged(final Boolean isMassaging, final int elapsed, final int duration, final int pillowIndex) {
                // The parameter pillowIndex hides the field, so the field is reached through the
                // outer-class this.
                if( pillowIndex != TBMassageControlFragament.this.pillowIndex ) return;
                Log.i(TAG, "onMassageStateChanged isMassaging: " + isMassaging + "startTime duration" + duration + "pillowIndex" + pillowIndex);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        massageStateHandle(isMassaging, elapsed, duration, pillowIndex);
                    }
                });

            }

            @Override
            protected void onMassageRoutineCofirmed(final String routineStr, int pillowIndex) {
                if( pillowIndex != TBMassageControlFragament.this.pillowIndex ) return;
                Log.i(TAG, "onMassageRoutineCofirmed " + routineStr + " " + pillowIndex);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        massageRoutineHandle(routineStr);
                    }
                });

            }

            @Override
            protected void onPillowReadyForCommunication(int pillowIndex) {
                Log.i(TAG, "onPillowReadyForCommunication: " + pillowIndex );
                // The pillow reference is replaced before the label is redrawn, so updateStateTV
                // reads the object that just became ready. The log line runs before the index
                // check, so it also logs events for the other pillow.
                if( pillowIndex != TBMassageControlFragament.this.pillowIndex ) return;
                if( pillowIndex == 0) {
                    TBMassageControlFragament.this.pillow = TBPillowManager.getInstance().mainPillow;
                } else {
                    TBMassageControlFragament.this.pillow = TBPillowManager.getInstance().secondPillow;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStateTV();
                    }
                });
            }
        };
    }

    /**
     * A dialog that cannot be cancelled; its OK button only closes it. The dialog for a failed
     * setting below works the same way.
     */
    private void popCannotStartMassageDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setTitle(R.string.calling);
        builder.setMessage(R.string.calling_cannot_start_massage);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void popSettingFailedDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setTitle(R.string.setting_failed);
        builder.setMessage(R.string.check_bluetooth);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    //massage set
    private void setMassageRoutines(){
        // Sets the flag and the timeout before the first send, so any confirmation or state event
        // that follows is handled as part of this update. actionList must have at least one
        // action, because item 0 is always read.
        isUpdatingConfig = true;
        Log.i(TAG, "routine str: " + JSON.toJSONString(actionList));
        ((TBMassageControlActivity)getActivity()).showLoadingDialog();
        //add timeout
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When no answer arrives within 10 seconds, the flag is cleared so the next start
                // or stop posts its own timeout, and the activity shows its timeout dialog.
                isUpdatingConfig = false;
                ((TBMassageControlActivity)getActivity()).popTimeoutDialog();
            }
        }, 10000);
        sentRoutineCount = 0;
        int action = actionList.getActions().get(sentRoutineCount).getMassageAction();
        TBPillowManager.getInstance().setMassageRoutine(pillowIndex, TBMassageRoutineDefiner.getInstance().getStringOfMassageRoutine(action, sentRoutineCount));

    }


    //massage set
    private void setMassageStart(int isOn, int duration){
        // isOn is 1 to start with the given duration and 0 to stop. A timeout is posted only if no
        // update is pending already, so a stop starts a fresh 10 seconds while a start reached
        // through the routine chain keeps the time left. For example, if the routines took 6
        // seconds, the start has about 4 seconds.
        Log.i(TAG, "setMassageStart" + isOn + "duration" + duration);
        ((TBMassageControlActivity)getActivity()).showLoadingDialog();
        if( !isUpdatingConfig) {
            isUpdatingConfig = true;
            //add timeout
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isUpdatingConfig = false;
                    ((TBMassageControlActivity)getActivity()).popTimeoutDialog();
                }
            }, 10000);
        }
        Log.i(TAG, "setMassageStart" + isOn + "duration" + duration);
        TBPillowManager.getInstance().setMassageStart(isOn, 0, duration, 0, pillowIndex);
    }

    //update massage view
    private void updateMassageView(Boolean animated){
        // Returns when the pillow is unpaired or the pairing layout is shown, because methodTV,
        // timeTV and the buttons are unset then.
        if( pillow.getState() == TBPillow.UNPAIRED || !isMassageLayout ) return;
        //general update view
        Log.i(TAG, "updateMassageView" + pillow.isMassaging() + "remained time" + pillow.getRemainedMassageTime());
        methodTV.setText(actionList.getName());
        //massaging or not
        if( pillow.isMassaging() ){
            startButton.setImageResource(R.mipmap.btn_home_stop_white);
            changeBackgroundImageWithFlipEffectMassaging(1, animated);
            timeTV.removeRun();
            // The remaining time is cut to an int and raised by one. For example, 299.4 becomes
            // 299 and is shown as 300, so a part-unit left is never shown as less.
            timeTV.setTime(((int)pillow.getRemainedMassageTime() + 1));
        } else {
            startButton.setImageResource(R.mipmap.btn_home_start_white);
            changeBackgroundImageWithFlipEffectMassaging(0, animated);
            timeTV.removeRun();
            // Shows whole minutes from the last massage time with integer division. For example,
            // 900 gives "15:00" and 950 also gives "15:00".
            timeTV.setText(pillow.getLastMassageTime() / 60 + ":00");
        }

    }

    //update connection state label
    private void updateStateTV(){
        // Same guard as updateMassageView: the label exists only in the control layout.
        if( pillow.getState() == TBPillow.UNPAIRED || !isMassageLayout ) return;
        Log.i(TAG, "updateStateTV");

        // Ready shows "connected" in green and not ready shows "disconnected" in red, each with a
        // white rounded background drawn by the shared helper.
        if( pillow.getIsReadyForCommunication() ) {
            stateTV.setText(getText(R.string.connected));
            stateTV.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorMainGreen, null));
            TBUtil.setRoundedDrawable(getContext(), stateTV, ResourcesCompat.getColor(getResources(), R.color.colorWhite, null), ResourcesCompat.getColor(getResources(), R.color.colorMainGreen, null), 2, 36);
        } else {
            stateTV.setText(getText(R.string.disconnected));
            stateTV.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorMainRed, null));
            TBUtil.setRoundedDrawable(getContext(), stateTV, ResourcesCompat.getColor(getResources(), R.color.colorWhite, null), ResourcesCompat.getColor(getResources(), R.color.colorMainRed, null), 2, 36);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //load pillow
        if( pillowIndex == 0) {
            // The pillow is taken from the manager each time the view is built, so a pairing done
            // in another screen changes which layout is shown.
            pillow = TBPillowManager.getInstance().mainPillow;
        } else {
            pillow = TBPillowManager.getInstance().secondPillow;
        }
        //load routine list, persisting a new one if none is stored
        routineList = JSON.parseObject(TBSharedPreferenceManager.getInstance().read("DIY_LIST", ""), TBMassageRoutineList.class);
        // When the stored string does not parse to a list and gives null, a new list is made and
        // written back, so later reads find it.
        if( routineList == null ){
            routineList = new TBMassageRoutineList();
            TBSharedPreferenceManager.getInstance().write("DIY_LIST", JSON.toJSONString(routineList));
        }

        // The stored index is checked against custom plus default list sizes. For example, with 3
        // custom and 4 default routines, a stored 7 is reset to 0 and written back to the pillow.
        // A stored 5 passes here, and getActionListFromIndex then gives default entry 2.
        currentRoutineIndex   = pillow.getLastMassageAction();
        if(currentRoutineIndex >= routineList.getCustomList().size() + routineList.getDefaultList().size() ){
            currentRoutineIndex = 0;
            pillow.setLastMassageAction(0);
        }

        // The index has been checked against the combined size above, so this lookup stays in
        // range.
        actionList = getActionListFromIndex(currentRoutineIndex);

        View rootView = inflater.inflate(R.layout.fragment_massage_control, container, false);
        Log.i(TAG, "onCreateView");
        // accessing views
        // if pillow is unpaired, pair up required view
        if( pillow.getState() == TBPillow.UNPAIRED ){
            // Pairing layout: the control view fields stay unset and isMassageLayout is false,
            // which turns later view updates into no-ops.
            isMassageLayout = false;
            TextView pairupTitle = rootView.findViewById(R.id.massage_control_pairup_title);
            if ( pillowIndex == 0 ){
                pairupTitle.setText(R.string.massage_control_pair_up_pillow_title_main);
            } else {
                pairupTitle.setText(R.string.massage_control_pair_up_pillow_title_second);
            }

            TextView pairupDesc = rootView.findViewById(R.id.massage_control_pairup_desc);
            if ( pillowIndex == 0 ){
                pairupDesc.setText(R.string.massage_control_pair_up_pillow_desc_main);
            } else {
                pairupDesc.setText(R.string.massage_control_pair_up_pillow_desc_second);
            }

            rootView.findViewById(R.id.massage_control_control_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.massage_control_pairup_layout).setVisibility(View.VISIBLE);
            ImageView pillowImage = rootView.findViewById(R.id.home_pillow);
            if ( pillowIndex == 0 ){
                pillowImage.setImageResource(R.mipmap.bg_home_pillow);
            } else {
                pillowImage.setImageResource(R.mipmap.bg_home_pillow_1);
            }

            Button btn = rootView.findViewById(R.id.massage_control_pairup_btn);
            if ( pillowIndex == 0 ){
                btn.setText(R.string.massage_control_pair_up_pillow_btn_text_main);
            } else {
                btn.setText(R.string.massage_control_pair_up_pillow_btn_text_second);
            }

            // Opens pairing instructions for this pillow's index. The fragment does not wait for a
            // result.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //pairing instruction activity
                    Intent intent = new Intent(getActivity(), TBPairingInstructionActivity.class);
                    intent.putExtra("pillowIndex", pillowIndex);
                    startActivity(intent);
                }
            });
        } else {
            // Control layout: the view fields are found and click handlers are set up, then the
            // label and timer are filled.
            isMassageLayout = true;
            rootView.findViewById(R.id.massage_control_pairup_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.massage_control_control_layout).setVisibility(View.VISIBLE);
            methodLayout = rootView.findViewById(R.id.massage_control_method_ll);
            methodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //massage methods activity
                    Intent intent = new Intent(getActivity(), TBMassageMethodActivity.class);
                    intent.putExtra("pillowIndex", pillowIndex);
                    // Started from the fragment, not the activity, so the result comes back to
                    // this fragment's onActivityResult with METHOD_PICKER.
                    startActivityForResult(intent, METHOD_PICKER);
                    getActivity().overridePendingTransition(R.anim.push, R.anim.nothing);
                }
            });

            timeLayout = rootView.findViewById(R.id.massage_control_time_ll);
            timeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //massage time activity
                    Intent intent = new Intent(getActivity(), TBMassageTimeActivity.class);
                    intent.putExtra("pillowIndex", pillowIndex);
                    startActivityForResult(intent, TIME_PICKER);
                    getActivity().overridePendingTransition(R.anim.push, R.anim.nothing);
                }
            });

            methodTV = rootView.findViewById(R.id.massage_control_method_tv);
            timeTV = rootView.findViewById(R.id.massage_control_time_tv);
            stateTV = rootView.findViewById(R.id.massage_control_state_tv);
            methodNext =  rootView.findViewById(R.id.massage_control_method_next);
            timeNext =  rootView.findViewById(R.id.massage_control_time_next);
            pillowButton = rootView.findViewById(R.id.massage_control_pillow_btn);
            pillowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //pillow setting activity
                    Intent intent = new Intent(getActivity(), TBPillowSettingActivity.class);
                    intent.putExtra("pillowIndex", pillowIndex);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push, R.anim.nothing);
                }
            });

            //start button
            startButton = rootView.findViewById(R.id.massage_control_start_btn);
            // Checks the connection first. Then the pillow's reported state, not shouldMassaging,
            // decides between stop and start, so a press during a pending update follows what the
            // pillow last reported.
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //check connection first
                    if( !pillow.getIsReadyForCommunication() ){
                        //not connected dialog
                        ((TBMassageControlActivity)getActivity()).popNotConnectedDialog();
                        return;
                    }
                    if( pillow.isMassaging()){
                        shouldMassaging = false;
                        setMassageStart(0, 0);
                    } else {
                        shouldMassaging = true;
                        setMassageRoutines();
                    }
                }
            });
            // First fill, without animation, because no state change is being shown.
            updateStateTV();
            updateMassageView(false);
            //start reconnection
            TBPillowManager.getInstance().startRestoreIfNeed();
            // Restore and reconnect are requested only from the control layout, that is, for a
            // pillow that is not unpaired.
            TBPillowManager.getInstance().startReconnectIfNeed();
        }
        // The background colour follows the pillow index, matching the boy or girl images.
        if( pillowIndex == 0 ) {
            rootView.setBackgroundResource(R.color.colorMainBlue);
        } else {
            rootView.setBackgroundResource(R.color.colorMainOrange);
        }
        //restart massage if need
        if( needRestartMassage ){
            // Sends the whole routine chain again, then starts with the updated last massage time.
            // The flag is cleared afterwards so a later view rebuild does not send it twice.
            setMassageRoutines();
            needRestartMassage = false;
        }

        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();

        // With the listener removed, events that arrive while the fragment is paused are not seen
        // here. onResume adds the listener back.
        Log.i(TAG, "onPause");
        //remove listener
        TBPillowManager.getInstance().removeListener(listener);
    }


    @Override
    public void onResume(){
        super.onResume();
        //listener binding
        TBPillowManager.getInstance().addListener(listener);
        Log.i(TAG, "onResume");

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes any pending timeout so its runnable cannot run and reach the activity after the
        // fragment is destroyed.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

}
