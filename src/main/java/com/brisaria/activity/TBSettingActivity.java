/*
 * Builds the settings screen as one list: a header row with the stored WeChat profile's picture
 * and name over decorative vehicle images, a row that opens the DIY massage screen, one row per
 * pillow that is not UNPAIRED which opens that pillow's settings, and a final logout row. onCreate
 * counts the rows from the pillow states in TBPillowManager and hands that count to
 * SettingArrayAdapter. The adapter's getView and the item click listener both map positions back
 * to rows from the same count and pillow states. Logout passes through a confirmation dialog, then
 * wipes stored preferences, pillow state and database records before restarting at the login
 * screen.
 */
package com.brisaria.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.squareup.picasso.Picasso;
import com.brisaria.R;
import com.brisaria.application.App;
import com.brisaria.object.TBWeChatProfile;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.util.CircleTransform;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class TBSettingActivity extends AppCompatActivity {

    private String TAG = "TBSettingActivity";
    ListView listView;
    /**
     * Total list rows: header, massage method row and logout row, plus one per pillow that is not
     * UNPAIRED. It is recomputed in onCreate and read by getView to keep the logout row last.
     */
    int numberOfRow = 3;
    /**
     * Display size in pixels, filled in onCreate before the adapter exists; getView scales and
     * positions the header from screenWidth alone.
     */
    int screenWidth = 0;
    int screenHeight = 0;

    /**
     * Parsed from shared preferences in onCreate; the header row reads its icon URL and name from
     * it.
     */
    TBWeChatProfile profile;
    ImageView profilePic;


    /**
     * Assigned each time getView builds the header row, so they refer to the images of the most
     * recently inflated header.
     */
    ImageView toLeftCarIv0;
    ImageView toLeftCarIv1;
    ImageView toLeftCarIv2;
    ImageView toRightCarIv0;
    ImageView toRightCarIv1;

    /**
     * Shown instead of opening the DIY screen while either pillow is massaging. It is not
     * cancelable, so only the OK button closes it; that button's handler adds nothing beyond the
     * default dismissal.
     */
    private void popCannotStartMassageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TBSettingActivity.this, R.style.MyDialogTheme);
        builder.setTitle(R.string.massaging);
        builder.setMessage(R.string.massaging_cannot_set_diy);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Only the OK button calls logout(); Cancel just dismisses. setCancelable(false) stops back
     * presses and outside taps from closing the dialog without a choice.
     */
    private void popLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TBSettingActivity.this, R.style.MyDialogTheme);
        builder.setTitle(R.string.logout_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Clears local state in three places before navigating: the preference store, the pillow
     * manager and every TBDBRecord row. None of that data is left when the login screen opens.
     */
    public void logout() {
        TBSharedPreferenceManager.getInstance().clearWhenLogout();
        TBPillowManager.getInstance().clearWhenLogout();
        ((App) getApplication()).getTBDBRecordDao().deleteAll();

        Intent intent = new Intent(this, TBLoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every existing activity from the task, so
        // pressing back on the login screen cannot return here. NO_HISTORY keeps the login
        // activity itself off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super so this animation pair replaces the default one for the finishing
        // activity; the action bar's back button applies the same pair.
        overridePendingTransition(R.anim.nothing, R.anim.pop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen size is read first because the adapter's header layout depends on screenWidth.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // The log line below and the header row both dereference the parsed profile, so a profile
        // JSON is expected under WECHAT_PROFILE by now.
        String profileString = TBSharedPreferenceManager.getInstance().read("WECHAT_PROFILE", "");
        profile = JSON.parseObject(profileString, TBWeChatProfile.class);
        Log.i(TAG, profile.getUnionid() + " " + profile.getName() + " " + profile.getIconUrl());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Swaps the default action bar content for the shared action_bar layout. The parent
        // toolbar's padding and content insets are zeroed so the custom view spans the full width.
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setElevation(0);
        Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        setContentView(R.layout.activity_list_view);

        // The shared action bar layout carries a title, a back button and left and right buttons;
        // this screen shows only a white back button and the title.
        getSupportActionBar().getCustomView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorMainBlue, null));
        TextView title = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title_tv);
        title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null));
        title.setText(getResources().getString(R.string.setting));
        ImageButton backBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back_btn);
        backBtn.setImageResource(R.mipmap.ic_gen_return_white);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.nothing, R.anim.pop);
            }
        });
        backBtn.setVisibility(View.VISIBLE);
        ImageButton rightBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_right_btn);
        ImageButton leftBtn = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_left_btn);
        rightBtn.setVisibility(View.GONE);
        leftBtn.setVisibility(View.GONE);

        listView = findViewById(R.id.activity_list_view);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the massage method row. The DIY screen opens only when neither
                // pillow is massaging; otherwise the dialog explains why it cannot.
                if(position == 1){
                    if(TBPillowManager.getInstance().mainPillow.isMassaging() || TBPillowManager.getInstance().secondPillow.isMassaging()){
                        popCannotStartMassageDialog();
                    }else{
                        Intent intent = new Intent(TBSettingActivity.this, TBDIYActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push, R.anim.nothing);
                    }

                } else if(position == 2 && TBPillowManager.getInstance().mainPillow.getState() != TBPillow.UNPAIRED){
                    // Position 2 reaches here when the main pillow is not UNPAIRED. Otherwise
                    // position 2 falls to the next branch and opens the second pillow if that one
                    // is not UNPAIRED, and position 3 opens the second pillow only when both are
                    // not UNPAIRED. Example with only the second pillow paired: the rows are
                    // header, method, second pillow, logout, so position 2 opens pillowIndex 1.
                    // The header and logout positions match no branch and do nothing here.
                    Intent intent = new Intent(TBSettingActivity.this, TBPillowSettingActivity.class);
                    // Index 0 goes with mainPillow and 1 with secondPillow throughout these
                    // branches.
                    intent.putExtra("pillowIndex", 0);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push, R.anim.nothing);
                } else if(position == 2 && TBPillowManager.getInstance().secondPillow.getState() != TBPillow.UNPAIRED) {
                    Intent intent = new Intent(TBSettingActivity.this, TBPillowSettingActivity.class);
                    intent.putExtra("pillowIndex", 1);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push, R.anim.nothing);
                } else if(position == 3 && TBPillowManager.getInstance().secondPillow.getState() != TBPillow.UNPAIRED && TBPillowManager.getInstance().mainPillow.getState() != TBPillow.UNPAIRED){
                    Intent intent = new Intent(TBSettingActivity.this, TBPillowSettingActivity.class);
                    intent.putExtra("pillowIndex", 1);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push, R.anim.nothing);
                }
            }
        });


        // Three fixed rows plus one per pillow whose state is not UNPAIRED. With both pillows
        // paired there are 5 rows and logout sits at position 4.
        numberOfRow = 3;
        if (TBPillowManager.getInstance().mainPillow.getState() != TBPillow.UNPAIRED) {
            numberOfRow++;
        }
        if (TBPillowManager.getInstance().secondPillow.getState() != TBPillow.UNPAIRED) {
            numberOfRow++;
        }

        // The strings are never displayed, because getView builds every row from layouts and
        // pillow state. Only the list size matters, since it sets how many rows the ListView asks
        // for.
        ArrayList<String> arr = new ArrayList<String>();
        for (int i = 0; i < numberOfRow; i++) {
            arr.add("5" + TBSettingActivity.this.getText(R.string.minute_long));
        }
        SettingArrayAdapter adapter = new SettingArrayAdapter(this, arr);
        listView.setAdapter(adapter);
    }

    /**
     * Builds rows by position and does not reuse convertView, so each call inflates a fresh view.
     * Position 0 is the header, numberOfRow - 1 is the logout cell, and every position between
     * gets a selection cell.
     */
    private class SettingArrayAdapter extends ArrayAdapter<String> {
        public SettingArrayAdapter(Context context, ArrayList<String> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout listItem = (RelativeLayout) inflater.inflate(R.layout.tb_setting_header, parent, false);
                Resources r = getResources();
                // Header height keeps a 359:273 width-to-height ratio. With screenWidth 1080, 1080
                // / 359.0 * 273 ≈ 821.28, truncated to 821 px.
                int headerHeight = (int) (screenWidth / 359.0 * 273);
                listItem.getLayoutParams().height = headerHeight;

                // Each image gets a top margin measured from the header's top: a fraction of the
                // unrounded header height, truncated, minus a dp offset converted to pixels. At
                // 1080 px wide and density 3 this one gets (int)(821.28 * 0.945...) = 776 minus 18
                // dp (54 px), which is 722 px.
                int toLeftCar0offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, r.getDisplayMetrics());
                RelativeLayout.LayoutParams toLeftCar0lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                toLeftCar0lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                int toLeftCar0TopMargin = (int) (screenWidth / 359.0 * 273 * 0.945054945054945) - toLeftCar0offset;
                // Horizontal positions are fractions of the screen width, with integer division
                // done first: 1080/8 = 135 here, and 1080/8*7 = 945 for the third image.
                toLeftCar0lp.leftMargin = screenWidth/8;
                toLeftCar0lp.topMargin = toLeftCar0TopMargin;
                // New ImageViews are created on every header build, and the fields are reassigned
                // to them.
                toLeftCarIv0 = new ImageView(TBSettingActivity.this);
                toLeftCarIv0.setImageResource(R.mipmap.ic_homepage_car_2);
                listItem.addView(toLeftCarIv0, toLeftCar0lp);


                int toLeftCar1offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21.5f, r.getDisplayMetrics());
                RelativeLayout.LayoutParams toLeftCar1lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                toLeftCar1lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                int toLeftCar1TopMargin = (int) (screenWidth / 359.0 * 273 * 0.945054945054945) - toLeftCar1offset;
                toLeftCar1lp.leftMargin = screenWidth/2;
                toLeftCar1lp.topMargin = toLeftCar1TopMargin;
                toLeftCarIv1 = new ImageView(TBSettingActivity.this);
                toLeftCarIv1.setImageResource(R.mipmap.ic_homepage_bus_copy_2);
                listItem.addView(toLeftCarIv1, toLeftCar1lp);

                int toLeftCar2offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, r.getDisplayMetrics());
                RelativeLayout.LayoutParams toLeftCar2lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                toLeftCar2lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                int toLeftCar2TopMargin = (int) (screenWidth / 359.0 * 273 * 0.945054945054945) - toLeftCar2offset;
                toLeftCar2lp.leftMargin = screenWidth/8*7;
                toLeftCar2lp.topMargin = toLeftCar2TopMargin;
                toLeftCarIv2 = new ImageView(TBSettingActivity.this);
                toLeftCarIv2.setImageResource(R.mipmap.ic_homepage_car_3);
                listItem.addView(toLeftCarIv2, toLeftCar2lp);



                int toRightCar0offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21f, r.getDisplayMetrics());
                RelativeLayout.LayoutParams toRightCar0lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                toRightCar0lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // These two use a larger fraction of the header height: at 1080 px, (int)(821.28 *
                // 0.989...) = 812, minus 21 dp (63 px at density 3), gives 749 px.
                int toRightCar0TopMargin = (int) (screenWidth / 359.0 * 273 * 0.989010989010989) - toRightCar0offset;
                toRightCar0lp.topMargin = toRightCar0TopMargin;
                // 1080/3 = 360 here, and 1080/3*2 = 720 for the next image.
                toRightCar0lp.leftMargin = screenWidth/3;
                toRightCarIv0 = new ImageView(TBSettingActivity.this);
                toRightCarIv0.setImageResource(R.mipmap.ic_homepage_bus_2);
                listItem.addView(toRightCarIv0, toRightCar0lp);

                int toRightCar1offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17.5f, r.getDisplayMetrics());
                RelativeLayout.LayoutParams toRightCar1lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                toRightCar1lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                int toRightCar1TopMargin = (int) (screenWidth / 359.0 * 273 * 0.989010989010989) - toRightCar1offset;
                toRightCar1lp.topMargin = toRightCar1TopMargin;
                toRightCar1lp.leftMargin = screenWidth/3*2;
                toRightCarIv1 = new ImageView(TBSettingActivity.this);
                toRightCarIv1.setImageResource(R.mipmap.ic_homepage_car);
                listItem.addView(toRightCarIv1, toRightCar1lp);





                profilePic = listItem.findViewById(R.id.setting_profile_pic);
                // The image is requested only for a non-null, non-empty URL; otherwise the view
                // keeps what the layout gives it. Picasso shows the placeholder while loading and
                // applies CircleTransform to the result.
                if (profile.getIconUrl() != null && !profile.getIconUrl().isEmpty()) {
                    Picasso.with(TBSettingActivity.this)
                            .load(profile.getIconUrl())
                            .placeholder(R.mipmap.ic_stting_user)
                            .transform(new CircleTransform())
                            .into(profilePic);
                }
                TextView profileName = listItem.findViewById(R.id.setting_profile_name);
                profileName.setText(profile.getName());

                return listItem;

            } else if (position == numberOfRow - 1) {
                // Checked before the middle rows, so the last position is always the logout cell
                // whatever the pillow count; with no pillows it is position 2.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View listItem = inflater.inflate(R.layout.tb_logout_cell, parent, false);
                Button logoutBtn = listItem.findViewById(R.id.logout_btn);
                logoutBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //logout
                        popLogout();
                    }
                });
                return listItem;
            } else {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View listItem = inflater.inflate(R.layout.tb_selection_cell, parent, false);
                // Middle-row titles: position 1 is the massage method row. Position 2 is labelled
                // main pillow only in the PAIRED or WAITING_FOR_RESTORE states, and any other
                // middle row, including position 3, is labelled second pillow.
                if (position == 1) {
                    TextView tvTitle = listItem.findViewById(R.id.selection_tv);
                    tvTitle.setText(TBSettingActivity.this.getText(R.string.massage_method_setting));
                } else if (position == 2 && (TBPillowManager.getInstance().mainPillow.getState() == TBPillow.PAIRED || TBPillowManager.getInstance().mainPillow.getState() == TBPillow.WAITING_FOR_RESTORE)) {
                    TextView tvTitle = listItem.findViewById(R.id.selection_tv);
                    tvTitle.setText(TBSettingActivity.this.getText(R.string.main_pillow_setting));
                } else{
                    TextView tvTitle = listItem.findViewById(R.id.selection_tv);
                    tvTitle.setText(TBSettingActivity.this.getText(R.string.second_pillow_setting));
                }
                return listItem;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Umeng tracking: onPause ends the page, keyed by TAG, that onResume started.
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
