/*
 * Lists the user's stored custom massage routines for one pillow and records which one is picked.
 * The pillow, main or second, is chosen from the "pillowIndex" extra. The routine list is read as
 * JSON from shared preferences under "DIY_LIST". Tapping a row saves its index as the pillow's
 * last massage action and finishes with RESULT_OK, or with RESULT_CANCELED when the same index was
 * already selected, so the caller can tell whether anything changed. Umeng page tracking is
 * started and ended in onResume and onPause.
 */
package com.brisaria.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brisaria.R;
import com.brisaria.massage.TBMassageRoutineList;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class TBMassageMethodActivity extends AppCompatActivity {
    TBPillow pillow;
    ListView listView;
    /**
     * 0 selects the main pillow; any other value selects the second pillow.
     */
    private int pillowIndex;

    /**
     * Page name used for the Umeng start and end calls, so both must use the same value.
     */
    private String TAG = "TBMassageMethodActivity";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing, R.anim.pop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pillowIndex = getIntent().getIntExtra("pillowIndex", 0);

        if (pillowIndex == 0) {
            pillow = TBPillowManager.getInstance().mainPillow;
        } else {
            pillow = TBPillowManager.getInstance().secondPillow;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Makes the status bar translucent so the window draws beneath it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Shows only the custom view, so the standard title and home items are hidden.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setElevation(0);
        Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().getParent();
        // Removing the toolbar padding and content insets lets the custom action bar view span the
        // full width.
        parent.setPadding(0,0,0,0);
        parent.setContentInsetsAbsolute(0,0);
        setContentView(R.layout.activity_list_view);
        getSupportActionBar().getCustomView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorMainBlue, null));
        TextView titleTextView = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title_tv);
        titleTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null));
        // title
        titleTextView.setText(getResources().getString(R.string.massage_method));

        // back
        ImageButton backImageBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back_btn);
        backImageBtn.setImageResource(R.mipmap.ic_gen_return_white);

        backImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.nothing, R.anim.pop);
            }
        });
        backImageBtn.setVisibility(View.VISIBLE);

        ImageButton rightImageBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_right_btn);
        ImageButton leftImageBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_left_btn);
        leftImageBtn.setVisibility(View.GONE);
        rightImageBtn.setVisibility(View.GONE);

        // When parsing yields null, an empty list is used instead, so the size checks below always
        // have a list to read.
        routineList = JSON.parseObject(TBSharedPreferenceManager.getInstance().read("DIY_LIST", ""), TBMassageRoutineList.class);
        if (routineList == null) {
            routineList = new TBMassageRoutineList();
        }

        listView = this.findViewById(R.id.activity_list_view);

        // Holds one empty placeholder per custom routine, only so the adapter's count matches the
        // routine list; the row text comes from routineList in getView.
        ArrayList<String> numbers = new ArrayList<>();
        if (routineList.getCustomList().size() != 0) {
            for (int index = 0; index < routineList.getCustomList().size(); index++) {
                numbers.add("");
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row index is stored as the action. Example: last action 2 and row 2 tapped
                // gives RESULT_CANCELED with nothing saved; row 0 tapped saves 0 and gives
                // RESULT_OK.
                if (i != pillow.getLastMassageAction()) {
                    setResult(RESULT_OK);
                    pillow.setLastMassageAction(i);
                    pillow.save();
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });

        listView.setAdapter(new MethodArrayAdapter(this, numbers));
    }

    /**
     * Filled in onCreate before the adapter is attached; getView reads routine names from it by
     * row position.
     */
    TBMassageRoutineList routineList;

    @Override
    protected void onPause() {
        super.onPause();
        // Ends Umeng session and page tracking for this screen, matching the calls in onResume.
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(TAG);
    }

    private class MethodArrayAdapter extends ArrayAdapter<String> {

        public MethodArrayAdapter(Context context, ArrayList<String> strings) {
            super(context, 0, strings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tb_selection_cell, parent, false);

            TextView titleTextView = convertView.findViewById(R.id.selection_tv);
            // The row position indexes the routine list directly, which works because the
            // placeholder list has the same length.
            titleTextView.setText(routineList.getCustomList().get(position).getName());

            return convertView;
        }
    }
}
