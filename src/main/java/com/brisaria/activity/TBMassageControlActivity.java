/*
 * Main screen with two swipeable pages, one per pillow, each built by
 * TBMassageControlFragament.newInstance with its page index. The action bar title follows the
 * selected page. The left and right buttons open the record and settings screens, and the left one
 * is hidden unless a stored flag allows it. Fine location permission is requested once at
 * creation. Each resume rebuilds the pages, calls TBRecordHelper, and at most once every 30
 * seconds shows a dialog when Bluetooth is missing or off, or when location is off.
 */
package com.brisaria.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brisaria.R;
import com.brisaria.fragment.TBMassageControlFragament;
import com.brisaria.record.TBRecordHelper;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;

import java.util.Date;

public class TBMassageControlActivity extends TBBaseActivity {

    TBMassageControlPagerAdapter mPagerAdapter;
    ViewPager mViewPager;
    /**
     * Request code sent with the location permission request so its result can be told apart from
     * others.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Time of the last dialog check, in milliseconds; starting at 0 makes the first resume always
     * pass the 30-second check.
     */
    private long lastPopDialogTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = "TBMassageControlActivity";
        super.onCreate(savedInstanceState);
        // The action bar buttons come from the base class, so they can be wired before
        // setContentView.
        leftImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TBMassageControlActivity.this, TBRecordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push, R.anim.nothing);
            }
        });

        // 判断是否显示“骑行记录”图标::
        int showDrivingRecord = TBSharedPreferenceManager.getInstance().read("SHOW_DRIVING_RECORD", 0);
        // A stored 0, or no stored value (default 0), hides the record button; any other value
        // leaves it visible.
        if (showDrivingRecord == 0) {
            leftImageBtn.setVisibility(View.GONE);
        }

        rightImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TBMassageControlActivity.this, TBSettingActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push, R.anim.nothing);
            }
        });
        setContentView(R.layout.activity_massage_control);
        mProgressBar = this.findViewById(R.id.massage_control_progress);
        mViewPager = this.findViewById(R.id.massage_control_act_pager);
        TabLayout tabLayout = findViewById(R.id.massage_control_act_dots);
        // The adapter gives empty page titles, so the tabs carry no text and only mark which of
        // the two pages is shown.
        tabLayout.setupWithViewPager(mViewPager, true);

        mPagerAdapter = new TBMassageControlPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // The first page shown gets no onPageSelected, so it is titled here.
        titleTextView.setText(getResources().getString(R.string.main_pillow));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Page 0 is the main pillow; any other index gets the second pillow's title.
                if (position == 0) {
                    titleTextView.setText(getResources().getString(R.string.main_pillow));
                } else {
                    titleTextView.setText(getResources().getString(R.string.second_pillow));
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int hasLocationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

            // The request is made without waiting for the user's answer; the screen stays usable
            // meanwhile.
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {

                // 如果没有权限,则请求用户授权
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                return;
            }


        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild both pages
        // so they show current pillow state after returning from another screen.
        mPagerAdapter.notifyDataSetChanged();
        TBRecordHelper.getInstance().getMissingLocationStringIfNeed(this);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        long now = new Date().getTime();
        // Example: resume at 0 s passes and stores the time; a resume 10 s later is skipped; one
        // at 31 s passes again. The time is stored even when no dialog ends up shown.
        if ((now - lastPopDialogTime) > 30 * 1000) {
            lastPopDialogTime = now;
            // Only one dialog per check: a missing or disabled Bluetooth adapter takes priority,
            // and location is checked only when Bluetooth is on.
            if (mBluetoothAdapter == null) {
                popBluetoothNotEnableDialog();
            } else if (!mBluetoothAdapter.isEnabled()) {
                popBluetoothNotEnableDialog();
            } else if (!isLocationEnabled(this)) {
                popLocationNotEnableDialog();
            }
        }
    }

    public static class TBMassageControlPagerAdapter extends FragmentPagerAdapter {
        /**
         * One page per pillow: index 0 main, index 1 second.
         */
        private static int NUM_ITEMS = 2;

        public TBMassageControlPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // The page index is passed to the fragment so it knows which pillow it controls.
            return TBMassageControlFragament.newInstance(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed stops the pager from keeping stale pages after
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles stay empty so the linked TabLayout shows no text.
            return "";
        }
    }

}
