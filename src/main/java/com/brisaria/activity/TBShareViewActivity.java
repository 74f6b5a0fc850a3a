/*
 * Shows a list of three rows, each inflated from tb_record_linear_cell, on a light grey background
 * below the shared custom action bar, with a half-transparent grey status bar. The adapter's
 * backing list only fixes the row count; ShareAdapter ignores the item strings and builds each row
 * by position. Analytics page tracking is tied to onResume and onPause.
 */
package com.brisaria.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brisaria.R;
import com.brisaria.view.TBLoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class TBShareViewActivity extends AppCompatActivity {

    protected String TAG = "TBShareViewActivity";
    ShareAdapter adapter;
    ListView listView;
    protected Button rightTextBtn;
    protected TextView titleTextView;
    protected View actionBar;
    protected TBLoadingView mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // ARGB 0x80808080 is mid grey at alpha 0x80, about half opacity. It takes effect only
            // because the translucent flag is cleared and system bar background drawing is enabled
            // just above, which needs API 21.
            window.setStatusBarColor(0x80808080);
        }
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setElevation(0);
        actionBar = getSupportActionBar().getCustomView();
        // INVISIBLE hides the cover view from activity_list_view but keeps its layout space.
        findViewById(R.id.cover).setVisibility(View.INVISIBLE);

        listView = findViewById(R.id.activity_list_view);
        listView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorLightGrayf4, null));
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Three empty strings give the ListView three rows; their content is never shown.
        ArrayList<String> arr = new ArrayList<String>();

        for (int i = 0; i < 3; i++) {
            arr.add("");
        }
        adapter = new ShareAdapter(this, arr);
        listView.setAdapter(adapter);
    }

    private class ShareAdapter extends ArrayAdapter<String> {
        public ShareAdapter(Context context, ArrayList<String> items) {
            super(context, 0, items);
        }

        /**
         * Inflates a new view on every call without reusing convertView; every position currently
         * gets the same cell layout.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (position == 0) {
                return inflater.inflate(R.layout.tb_record_linear_cell, parent, false);
            } else if (position == 1) {
                return inflater.inflate(R.layout.tb_record_linear_cell, parent, false);
            } else {
                return inflater.inflate(R.layout.tb_record_linear_cell, parent, false);
            }
        }
    }

    /**
     * Umeng tracking: this ends the page and session pause that onResume started, both keyed by
     * TAG.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(TAG);
    }
}
