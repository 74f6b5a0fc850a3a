/*
 * Lets the user pick one of three thickness (rest) levels for the main or second pillow and sends
 * the choice to the pillow through TBPillowManager. Tapping a row other than the current level
 * posts a ten-second timeout, shows a loading dialog and asks the manager to change the level. The
 * listener, registered from onResume to onPause, takes the confirmation: it stores and saves the
 * level on the pillow, redraws the list and cancels the timeout. In onPause, if isChanged is set,
 * the pillow's settings are uploaded with TBWebApiManager on the app's Volley queue. The click
 * handler, listener and lifecycle methods share pillow, pillowIndex, timeoutHandler and isChanged.
 */
package com.brisaria.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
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
import com.brisaria.view.TBLoadingView;
import com.brisaria.webapi.TBWebApiManager;

import java.util.ArrayList;

public class TBPillowThicknessActivity extends TBBaseActivity {
    /**
     * Set on a tap before any confirmation and again on confirmation, then read in onPause;
     * nothing here sets it back to false, so every later pause of this screen uploads again.
     */
    Boolean isChanged = false;
    Handler timeoutHandler;
    TBPillow pillow;
    TBPillowEventListener listener;

    ListView listView;
    ThicknessArrayAdapter adapter;

    private int pillowIndex;

    /**
     * The list items are blank, so row text comes from position alone: 0 thin, 1 normal, anything
     * else thick. Rest levels 0 to 2 therefore map directly to rows.
     */
    private class ThicknessArrayAdapter extends ArrayAdapter<String> {
        public ThicknessArrayAdapter(Context context, ArrayList<String> listItems) {
            super(context, 0, listItems);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.tb_selection_cell_c, parent, false);

            TextView tv = rowView.findViewById(R.id.selection_c_tv);
            ImageView iv = rowView.findViewById(R.id.selection_c_iv);

            if (position == 0) {
                tv.setText(getText(R.string.pillow_thickness_thin));
            } else if (position == 1) {
                tv.setText(getText(R.string.pillow_thickness_normal));
            } else {
                tv.setText(getText(R.string.pillow_thickness_thick));
            }

            // For example, with rest level 1 only the "normal" row gets the enabled image; the
            // other two show the grey one.
            if (position == pillow.getRestLevel()) {
                iv.setImageResource(R.mipmap.btn_setting_enable);
            } else {
                iv.setImageResource(R.mipmap.btn_permission_enable_gray);
            }

            return rowView;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing, R.anim.pop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = "TBPillowThicknessAct";
        super.onCreate(savedInstanceState);
        pillowIndex = getIntent().getIntExtra("pillowIndex", 0);
        setContentView(R.layout.activity_list_view);

        titleTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null));
        titleTextView.setText(getResources().getString(R.string.pillow_thickness));

        // Index 0 is the main pillow; any other value uses the second pillow, matching the title
        // choice elsewhere.
        if (pillowIndex == 0) {
            pillow = TBPillowManager.getInstance().mainPillow;
        } else {
            pillow = TBPillowManager.getInstance().secondPillow;
        }
        backImageBtn.setImageResource(R.mipmap.ic_gen_return_white);
        backImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                TBPillowThicknessActivity.this.overridePendingTransition(R.anim.nothing, R.anim.pop);
            }
        });
        backImageBtn.setVisibility(View.VISIBLE);

        leftImageBtn.setVisibility(View.GONE);
        rightImageBtn.setVisibility(View.GONE);

        // Created on the main thread in onCreate, so the timeout runnable later runs on the UI
        // thread.
        timeoutHandler = new Handler();

        mProgressBar = findViewById(R.id.list_view_progress);

        listView = findViewById(R.id.activity_list_view);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Tapping the level already in use does nothing: no request, no loading dialog, no
                // isChanged.
                if (position != pillow.getRestLevel()) {
                    setPillowRestLevel(position);
                    isChanged = true;
                }
            }
        });

        // Three blank strings give exactly three rows; getView ignores the item text.
        ArrayList<String> blankList = new ArrayList<String>();
        for (int i = 0; i < 3; i += 1) {
            blankList.add("");
        }
        adapter = new ThicknessArrayAdapter(this, blankList);
        listView.setAdapter(adapter);

        listener = new TBPillowEventListener() {
            @Override
            protected void onRestLevelChanged(int restLevel, int pillowIndex) {
                Log.i(TAG, "pillowIndex: " + pillowIndex + "TBPillowThicknessActivity.this.pillowIndex" + TBPillowThicknessActivity.this.pillowIndex);
                // Events carry the index of the pillow that changed; those for the other pillow
                // are dropped so this screen only follows its own pillow.
                if (pillowIndex != TBPillowThicknessActivity.this.pillowIndex) {
                    return;
                }
                Log.i(TAG, "onRestLevelChanged to: " + restLevel);
                // The pillow update, view refresh and handler call are posted to the UI thread
                // because the list adapter and dialogs must be touched there.
                TBPillowThicknessActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pillow.setRestLevel(restLevel);
                        pillow.save();
                        adapter.notifyDataSetChanged();
                        hideLoadingDialog();
                        // Passing null clears every pending runnable on this handler, which
                        // cancels the timeout posted in setPillowRestLevel.
                        timeoutHandler.removeCallbacksAndMessages(null);
                        // A confirmed change for this pillow marks the screen changed even if the
                        // request did not start from a tap here.
                        TBPillowThicknessActivity.this.isChanged = true;
                    }
                });
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removed here and re-added in onResume, so confirmations that arrive while paused are not
        // applied by this screen; the timeout handler is not cleared here, so a pending timeout
        // can still run.
        TBPillowManager.getInstance().removeListener(listener);

        // Upload the pillow settings to the web API
        if (isChanged) {
            // Sends the pillow's current fields, with booleans as 1 or 0 and a literal 0 in the
            // sixth argument; the request is then added to the app's shared Volley queue. Both
            // callbacks only log, so a failed upload is not retried.
            StringRequest stringRequest = TBWebApiManager.getInstance().setPillowInfo(pillow.getPillowID(),
                    pillow.getIsReminderEnabled() ? 1 : 0,
                    pillow.getRestLevel(),
                    pillow.getSoundMode(),
                    pillow.getFm(),
                    0,
                    pillow.getIsAutoMassageEnabled() ? 1 : 0,
                    pillowIndex,
                    new TBWebApiManager.SetPillowInfoListener() {
                        @Override
                        public void onSetPillowInfoSucessed(TBWebParentResult result) {
                            Log.i(TAG, "onSetPillowInfoSucessed" + result.getSuccess());
                        }

                        @Override
                        public void onSetPillowInfoFailed() {
                            Log.i(TAG, "onSetPillowInfoFailed");
                        }
                    });
            // Add the request to the RequestQueue.
            ((App)getApplication()).mQueue.add(stringRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume to pair with the removal in onPause.
        TBPillowManager.getInstance().addListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A change left unanswered when the screen closed must not time out on it later.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Set thickness(rest)level.
     */
    public void setPillowRestLevel(int restLevel) {
        // If the pillow can't talk yet, only the not-connected dialog is shown: no timeout is
        // posted and nothing is sent.
        if (pillow.getIsReadyForCommunication()) {
            // Posted before the request so a missing reply shows the timeout dialog after 10 *
            // 1000 ms = 10 s; the listener cancels it when the change is confirmed.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popTimeoutDialog();
                }
            }, 10 * 1000);
            showLoadingDialog();
            // The rest level here is the tapped row position, 0 to 2.
            TBPillowManager.getInstance().setRestLevel(restLevel, pillowIndex);
        } else {
            popNotConnectedDialog();
        }
    }
}
