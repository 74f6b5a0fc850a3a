/*
 * Lets the user pick a massage duration of 5, 10 or 15 minutes for one pillow. The pillow, main or
 * second, is chosen from the "pillowIndex" extra. Tapping a row converts its position to seconds,
 * stores that as the pillow's last massage time, saves the pillow and finishes with RESULT_OK. The
 * action bar is set up as a full-width custom view with a back button, and Umeng page tracking
 * runs between onResume and onPause.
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

import com.brisaria.R;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class TBMassageTimeActivity extends AppCompatActivity {

    TBPillow pillow;
    /**
     * 0 selects the main pillow; any other value selects the second pillow.
     */
    private int pillowIndex;
    /**
     * Page name for the Umeng start and end calls; both must use the same value.
     */
    private String TAG = "TBMassageTimeActivity";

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
        // Only the custom view is shown; the standard title and home items are hidden.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setElevation(0);
        Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().getParent();
        // Removing the toolbar padding and insets lets the custom view fill the bar's width.
        parent.setPadding(0,0,0,0);
        parent.setContentInsetsAbsolute(0,0);
        setContentView(R.layout.activity_list_view);
        getSupportActionBar().getCustomView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorMainBlue, null));
        TextView titleTextView = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title_tv);
        titleTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null));
        // title
        titleTextView.setText(getResources().getString(R.string.massage_time));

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

        listView = this.findViewById(R.id.activity_list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position to seconds: row 0 gives 1*5*60 = 300, row 1 gives 600, row 2 gives 900,
                // matching the 5, 10 and 15 minute labels. The rows must stay in this order for
                // the formula to hold.
                pillow.setLastMassageTime((i + 1) * 5 * 60);
                pillow.save();
                // RESULT_OK is returned even when the same duration is picked again, unlike the
                // method screen.
                setResult(RESULT_OK);
                finish();
            }
        });

        ArrayList<String> numbers = new ArrayList<String>();
        // The empty string turns the sum into string concatenation, so this gives the number
        // followed by the minute text.
        numbers.add(5 + "" + getText(R.string.minute_long));
        numbers.add(10 + "" + getText(R.string.minute_long));
        numbers.add(15 + "" + getText(R.string.minute_long));
        listView.setAdapter(new TimeArrayAdapter(this, numbers));

    }

    /**
     * Assigned in onCreate; holds the three duration rows.
     */
    ListView listView;

    @Override
    protected void onPause() {
        super.onPause();
        // Ends Umeng session and page tracking, matching the calls in onResume.
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(TAG);
    }

    private class TimeArrayAdapter extends ArrayAdapter<String> {

        public TimeArrayAdapter(Context context, ArrayList<String> strings) {
            super(context, 0, strings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get input object for this position
            String string = getItem(position);

            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each row is inflated fresh from the selection cell layout, and only its text view is
            // filled.
            convertView = inflater.inflate(R.layout.tb_selection_cell, parent, false);

            // Lookup view for data population
            TextView titleTextView = convertView.findViewById(R.id.selection_tv);
            // Populate the data into the template view using the data object
            titleTextView.setText(string);

            // Return the completed view to render on screen
            return convertView;
        }
    }

}
