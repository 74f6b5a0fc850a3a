/*
 * Shows a six-page swipeable pairing guide for one of two pillows, chosen by the "pillowIndex"
 * intent extra. onCreate tints the status bar on Lollipop and later, then fills a custom action
 * bar whose title depends on that index and whose text button closes the screen. It then links a
 * TabLayout with empty titles to a ViewPager. The pager adapter builds each page from the pillow
 * index and the page position. onResume and onPause report the screen to MobclickAgent analytics
 * as a matching start/end pair.
 */
package com.brisaria.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brisaria.R;
import com.brisaria.fragment.TBPairingInstructionFragment;
import com.umeng.analytics.MobclickAgent;

public class TBPairingInstructionActivity extends AppCompatActivity {

    private String TAG = "TBPairingInstructionActivity";

    int pillowIndex;

    TabLayout mTabLayout;
    TextView mTitleTextView;
    Button mCancelBtn;
    ViewPager mViewPager;
    TBPairingInstructionPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which means the main pillow; any other value selects the
        // second-pillow title below.
        pillowIndex = getIntent().getIntExtra("pillowIndex", 0);
        // BEGIN: Prepare ActionBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The colour is ARGB with alpha 0x80, so the grey bar is about half transparent.
            window.setStatusBarColor(0x80808080);
        }

        // Showing only the custom view replaces the default title; setCustomView must run before
        // the getCustomView calls below, which have no view to return until then.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setElevation(0);
        // The toolbar that hosts the custom view has its padding and content insets zeroed so the
        // custom layout can use its full width.
        Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        setContentView(R.layout.activity_massage_control);

        mTitleTextView = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title_tv);
        mTitleTextView.setTextColor(getResources().getColor(R.color.colorMainBlue));
        if (pillowIndex == 0) {
            mTitleTextView.setText(getResources().getString(R.string.pairing_main_pillow));
        } else {
            mTitleTextView.setText(getResources().getString(R.string.pairing_second_pillow));
        }

        mCancelBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_right_text_btn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mCancelBtn.setVisibility(View.VISIBLE);
        mCancelBtn.setTextColor(getResources().getColor(R.color.colorMainBlue));

        ImageButton rightImageBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_right_btn);
        ImageButton leftImageBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_left_btn);
        rightImageBtn.setVisibility(View.GONE);
        leftImageBtn.setVisibility(View.GONE);
        // END: Prepare ActionBar

        // BEGIN: ViewPage
        mViewPager = findViewById(R.id.massage_control_act_pager);
        mTabLayout = findViewById(R.id.massage_control_act_dots);
        // Linking before setAdapter works because autoRefresh=true makes the TabLayout follow
        // later adapter changes, so its tabs are filled when the adapter is set two lines down.
        mTabLayout.setupWithViewPager(mViewPager, true);
        mPagerAdapter = new TBPairingInstructionPagerAdapter(getSupportFragmentManager(), pillowIndex);
        mViewPager.setAdapter(mPagerAdapter);
        // END: ViewPage
    }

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

    /**
     * Static nested, so it holds no reference to the activity and needs the pillow index passed
     * in.
     */
    public static class TBPairingInstructionPagerAdapter extends FragmentPagerAdapter {
        /**
         * The number of pages in the pager
         */
        private static int NUM_ITEMS = 6;
        int pillowIndex;

        public TBPairingInstructionPagerAdapter(FragmentManager fragmentManager, int pillowIndex) {
            super(fragmentManager);
            this.pillowIndex = pillowIndex;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // Position runs 0 to 5 and is passed straight through as the page's step number.
            return TBPairingInstructionFragment.newInstance(pillowIndex, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty, so the linked tabs carry no text.
            return "";
        }
    }
}
