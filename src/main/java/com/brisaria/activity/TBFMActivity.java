/*
 * Shows and changes the sound mode and FM frequency of one of two pillows held by TBPillowManager,
 * picked by the pillowIndex extra. A list shows three sound-mode rows, with a frequency ruler
 * header above them unless the mode is 2. Tapping a row, or letting the ruler rest for a second,
 * sends a command through TBPillowManager, shows a loading dialog and arms a 10-second timeout.
 * The registered listener applies the device's reply to the pillow, saves it, rebuilds the list
 * and marks the screen changed. When the screen pauses after such a change, the pillow's settings
 * are uploaded through the application's request queue.
 */
package com.brisaria.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.brisaria.R;
import com.brisaria.application.App;
import com.brisaria.object.TBWebParentResult;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowEventListener;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.view.RulerView;
import com.brisaria.webapi.TBWebApiManager;

import java.util.ArrayList;

public class TBFMActivity extends TBBaseActivity {
    private String TAG = "TBFMActivity";
    ListView listView;
    /**
     * 0 selects mainPillow and any other value selects secondPillow; listener callbacks carrying a
     * different index are ignored.
     */
    private int pillowIndex;
    TBPillow pillow;
    RulerView rulerView;
    TextView valueTextView;
    TBPillowEventListener listener;
    /**
     * Set only after the device confirms an FM or sound-mode change; onPause uploads the pillow
     * settings while it is true.
     */
    Boolean isChanged = false;
    /**
     * Holds the 10-second runnable that pops the timeout dialog if the device does not answer.
     */
    Handler timeoutHandler;
    Handler fmHandler;
    /**
     * Pending debounced FM send; kept so onResume can post it again after onPause cancelled it,
     * and set to null once it runs.
     */
    Runnable fmSend;
    /**
     * The strings are empty placeholders because FMArrayAdapter draws every row from the pillow's
     * state, so only the count matters: 3 rows in mode 2, 4 otherwise.
     */
    private void updateListView() {
        ArrayList<String> strings = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            strings.add("");
        }

        // Extra row for the FM header unless the pillow-only mode is active
        if(pillow.getSoundMode() != 2){
            strings.add("");
        }
        Log.i(TAG, "strings" + strings.size());

        listView.setAdapter(new FMArrayAdapter(this, strings));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same exit animation as the back button.
        overridePendingTransition(R.anim.nothing, R.anim.pop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = "TBFMActivity";
        super.onCreate(savedInstanceState);
        timeoutHandler = new Handler();
        fmHandler = new Handler();
        titleTextView.setText(getResources().getString(R.string.sound_mode_both));



        backImageBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                finish();
                overridePendingTransition(R.anim.nothing, R.anim.pop);
            }
        } );
        backImageBtn.setVisibility( View.VISIBLE );
        backImageBtn.setImageResource(R.mipmap.ic_gen_return_white);
        leftImageBtn.setVisibility( View.GONE );
        rightImageBtn.setVisibility( View.GONE );

        pillowIndex = getIntent().getIntExtra("pillowIndex", 0);

        if(pillowIndex == 0){
            pillow = TBPillowManager.getInstance().mainPillow;
        }else{
            pillow = TBPillowManager.getInstance().secondPillow;
        }

        setContentView(R.layout.activity_list_view);
        listView = findViewById(R.id.activity_list_view);
        mProgressBar = findViewById(R.id.list_view_progress);
        listener = new TBPillowEventListener() {
            @Override
            protected void onFMChanged(final int newFM, int idx) {
                if(idx != pillowIndex)return;
                Log.i(TAG, "onFMChanged: " + newFM);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pillow.setFm(newFM);
                        pillow.save();
                        updateListView();
                    }
                });

            }

            @Override
            protected void onSoundModeChanged(final int newSoundMode, int idx) {
                if(idx != pillowIndex)return;
                Log.i(TAG, "onSoundModeChanged: " + newSoundMode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pillow.setSoundMode(newSoundMode);
                        pillow.save();
                        updateListView();
                    }
                });
            }
        };

        // Positions are shifted by the header: in mode 1 a tap on position 2 becomes 1 and selects
        // sound mode 1, while a header tap becomes -1 and is ignored. In mode 2 there is no
        // header, so positions map straight to modes 0 to 2.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int positionWithHeader, long id) {
                if(pillow.getSoundMode() != 2){
                    positionWithHeader --;
                }
                Log.i(TAG, "positionWithHeader" + positionWithHeader);
                if(positionWithHeader >=0 ) {
                    setSoundMode(positionWithHeader);
                }
            }
        });

        // This listener, the one onResume registers, also closes the loading dialog and cancels
        // the timeout when the device reports the new value, then sets isChanged.
        listener = new TBPillowEventListener() {
            protected void onFMChanged(final int newFM, int idx) {
                if(idx != pillowIndex)return;
                Log.i(TAG, "onFMChanged to: " + newFM);
                // The pillow and the list views are updated on the main thread through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pillow.setFm(newFM);
                        pillow.save();
                        updateListView();
                        hideLoadingDialog();
                        timeoutHandler.removeCallbacksAndMessages(null);
                        isChanged = true;
                    }
                });

            }

            @Override
            protected void onSoundModeChanged(final int newSoundMode, int idx) {
                if(idx != pillowIndex)return;
                Log.i(TAG, "onSoundModeChanged to: " + newSoundMode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pillow.setSoundMode(newSoundMode);
                        pillow.save();
                        updateListView();
                        hideLoadingDialog();
                        timeoutHandler.removeCallbacksAndMessages(null);
                        isChanged = true;
                    }
                });
            }
        };

        updateListView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister before leaving so callbacks stop touching this screen; onResume adds the
        // listener back and posts again a frequency not sent yet.
        TBPillowManager.getInstance().removeListener(listener);
        fmHandler.removeCallbacksAndMessages(null);
        if(isChanged){
            // Sends every setting from the locally saved pillow, not only the one changed on this
            // screen; the sixth argument is fixed at 0.
            StringRequest setPillowInfo = TBWebApiManager.getInstance().setPillowInfo(
                    pillow.getPillowID(),
                    (pillow.getIsReminderEnabled()?1:0),
                    pillow.getRestLevel(),
                    pillow.getSoundMode(),
                    pillow.getFm(),
                    0,
                    (pillow.getIsAutoMassageEnabled()?1:0),
                    pillowIndex,
                    new TBWebApiManager.SetPillowInfoListener() {
                        @Override
                        public void onSetPillowInfoSucessed(TBWebParentResult tbWebParentResult) {
                            Log.i(TAG,"onSetPillowInfoSucessed" + tbWebParentResult.getSuccess());
                        }

                        @Override
                        public void onSetPillowInfoFailed() {
                            Log.i(TAG,"onSetPillowInfoFailed");
                        }
                    });
            ((App) getApplication()).mQueue.add(setPillowInfo);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TBPillowManager.getInstance().addListener(listener);
        if(fmSend != null){
            fmHandler.postDelayed(fmSend, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout so the dialog cannot pop after the screen is gone.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Takes the raw step value, not MHz. The timeout is posted before the command goes out, so a
     * reply that arrives quickly still finds a timeout to cancel. When the pillow is not ready,
     * nothing is sent and no timeout is armed.
     */
    public void setFM(final int fm){
        if(pillow.getIsReadyForCommunication()){
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popTimeoutDialog();
                }
            }, 10 * 1000);
            showLoadingDialog();
            TBPillowManager.getInstance().setFM(fm, pillowIndex);
        }else{
            popNotConnectedDialog();
        }
    }
    /**
     * Same flow as setFM; modes 0, 1 and 2 match the row labels both, FM and pillow.
     */
    public void setSoundMode(final int soundMode){
        if(pillow.getIsReadyForCommunication()){
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popTimeoutDialog();
                }
            }, 10 * 1000);
            showLoadingDialog();
            TBPillowManager.getInstance().setSoundMode(soundMode, pillowIndex);
        }else{
            popNotConnectedDialog();
        }
    }
    private class FMArrayAdapter extends ArrayAdapter<String> {
        public FMArrayAdapter(Context context, ArrayList<String> strings) {
            super(context, 0, strings);
        }


        /**
         * Each call inflates a new view and ignores convertView. The position is shifted the same
         * way as in the click listener, so -1 is the header row.
         */
        public View getView (int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View curView;
            if(pillow.getSoundMode() != 2){
                position --;
            }
            Log.i(TAG,"positionWithHeader"+position);

            if(position == -1){
                curView = inflater.inflate(R.layout.tb_fm_header, parent, false);
                // valueTextView and rulerView always point at the most recently inflated header.
                valueTextView = curView.findViewById(R.id.fm_value);
                rulerView = curView.findViewById(R.id.fm_ruler);
                Log.i(TAG,"fm:"+pillow.getFm());
                // Stored FM value counts 0.05 MHz steps above 76 MHz
                rulerView.setValue((float)(76+0.05 * pillow.getFm()), 88, 108, 0.1f);
                // For example, a stored value of 480 shows 76 + 0.05 * 480 = 100.0.
                valueTextView.setText(""+(76+0.05 * pillow.getFm()));

                rulerView.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
                    public void onValueChange(final float value) {
                        valueTextView.setText(""+value);
                        // Each ruler movement cancels the previous pending send and restarts the
                        // 1-second delay, so only the value the ruler rests on is sent.
                        fmHandler.removeCallbacksAndMessages(null);
                        fmHandler.postDelayed(fmSend = new Runnable() {
                            @Override
                            public void run() {
                                fmSend = null;
                                // Inverts the header formula: tenths of a MHz above 76, doubled
                                // into 0.05 MHz steps. 88.0 gives (880 - 760) * 2 = 240, and
                                // Math.round absorbs float error such as 87.99999.
                                int fm = Math.round((value*10-760)*2);
                                Log.i(TAG, "set fm: " + fm);
                                setFM(fm);
                            }
                        }, 1000);
                    }
                });
            }else {
                switch (position) {
                    case 0:
                        curView = inflater.inflate(R.layout.tb_selection_cell_c, parent, false);
                        ((TextView) curView.findViewById(R.id.selection_c_tv)).setText(getText(R.string.sound_mode_both));
                        break;
                    case 1:
                        curView = inflater.inflate(R.layout.tb_selection_cell_c, parent, false);
                        ((TextView) curView.findViewById(R.id.selection_c_tv)).setText(getText(R.string.sound_mode_fm));
                        break;
                    case 2:
                        curView = inflater.inflate(R.layout.tb_selection_cell_c, parent, false);
                        ((TextView) curView.findViewById(R.id.selection_c_tv)).setText(getText(R.string.sound_mode_pillow));
                        break;
                    default:
                        curView = inflater.inflate(R.layout.tb_selection_cell_c, parent, false);
                        break;

                }
                ImageView checked = curView.findViewById(R.id.selection_c_iv);
                // Each row index equals the sound mode it selects, so only the current mode's row
                // gets the enabled icon.
                if (pillow.getSoundMode() == position) {
                    checked.setImageResource(R.mipmap.btn_setting_enable);
                } else {
                    checked.setImageResource(R.mipmap.btn_permission_enable_gray);
                }
            }


            return curView;
        }
    }
}
