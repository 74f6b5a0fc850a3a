/*
 * Shows the details of one stored driving record as a four-row list and lets the user share it as
 * a single image. onCreate loads the record by the id in the launching intent and sets an adapter
 * whose rows are a time chart, summary figures, the start and end place with distance, and a track
 * map. Once the map has loaded and framed the track, the title bar's right button starts sharing,
 * asking for storage write permission first if needed. Sharing snapshots the map, renders the
 * other rows plus a profile header and a footer to bitmaps, stacks them, saves the result to the
 * media store and offers it through a send intent. For the latest record, a listener registered in
 * onResume and removed in onPause refreshes the rows when the record updates.
 */
package com.brisaria.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.brisaria.R;
import com.brisaria.application.App;
import com.brisaria.database.TBDBRecord;
import com.brisaria.object.TBLocationModel;
import com.brisaria.object.TBWeChatProfile;
import com.brisaria.object.TBWebDrivingState;
import com.brisaria.record.TBInformationUpdateListener;
import com.brisaria.record.TBInformationUpdater;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.util.CircleTransform;
import com.brisaria.util.TBUtil;
import com.brisaria.view.TBRecordLinearView;

import java.util.ArrayList;
import java.util.List;

public class TBRecordDetailActivity extends TBBaseActivity {

    /**
     * The record shown, loaded in onCreate and read by every adapter row and by the date in the
     * share header.
     */
    TBDBRecord record;

    ListView listView;
    RecordDetailAdapter adapter;
    /**
     * Both map fields point at the map in the most recently built map row; the adapter replaces
     * them each time it builds that row.
     */
    BaiduMap baiduMap;
    MapView mapView;

    /**
     * Only created and registered when isLatest is set; onResume makes a new one each time and
     * onPause removes the instance held here.
     */
    private TBInformationUpdateListener listener;
    /** Picasso holds its target only weakly, so the share keeps it here until the avatar arrives. */
    private Target avatarTarget;
    Boolean isChanged = false;
    /**
     * Set from the launching intent. It switches on live updates, makes the track's last marker
     * use the new-position icon instead of the end icon, and is passed on to the full map screen.
     */
    Boolean isLatest = false;

    /**
     * Multiplies by the display density, so 50dp on a density 3.0 screen is 150 pixels; the list
     * snapshot uses this to size the crop of the location row.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * getDensity(context);
    }

    /**
     * Inverse of the dp conversion: 150 pixels at density 3.0 give 50dp.
     */
    public static float convertPixelToDp(float px, Context context){
        return px / getDensity(context);
    }

    public static float getDensity(Context context){
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Stacks four bitmaps top to bottom in argument order: header, list rows, map snapshot,
     * footer. Width comes from the list image; height is the sum of all four. Each one is
     * drawn at the summed height of those above it, so with heights 200, 900, 600 and 150 the
     * result is 1850 tall and map starts at y = 1100.
     */
    private Bitmap overlay(Bitmap header, Bitmap list, Bitmap map, Bitmap footer) {
        Log.i(TAG, "header.getHeight()" + header.getHeight());
        Log.i(TAG, "list.getHeight()" + list.getHeight());
        Log.i(TAG, "map.getHeight()" + map.getHeight());
        Log.i(TAG, "footer.getHeight()" + footer.getHeight());
        // Width is taken from the list image alone, so any wider header, map or footer is cut off
        // at the right edge; the pixel config follows the header.
        Bitmap bmOverlay = Bitmap.createBitmap(list.getWidth(), header.getHeight() + list.getHeight() + map.getHeight() + footer.getHeight(), header.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        Paint paint = new Paint();
        // The canvas is filled white first, so transparent pixels in any part, and any part
        // narrower than the list, show white in the shared image.
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(0,0,bmOverlay.getWidth(),bmOverlay.getHeight(),paint);
        canvas.drawBitmap(header, 0, 0, null);
        canvas.drawBitmap(list, 0, header.getHeight(), null);
        canvas.drawBitmap(map, 0, header.getHeight() + list.getHeight(), null);
        canvas.drawBitmap(footer, 0, header.getHeight() + list.getHeight() + map.getHeight(), null);
        return bmOverlay;
    }

    private void shareBitmap(){
        // The map can only be captured asynchronously, so every later step of building the image
        // runs inside this callback, after the snapshot exists.
        baiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                Log.i(TAG, "onSnapshotReady");

                // The snapshot is kept in a field, which both composition branches below read.
                mapBitMap = bitmap;

                // The list rows are rendered once here and reused by either branch; each row is
                // sized to the list's current width.
                final Bitmap listBitmap = getWholeListViewItemsToBitmap();
                final View headerView = getLayoutInflater().inflate(R.layout.tb_share_header, null);

                final ImageView profilePic = headerView.findViewById(R.id.share_profile_pic);
                TextView shareName = headerView.findViewById(R.id.share_name);
                TextView shareDate = headerView.findViewById(R.id.share_date);

                // The header's name and avatar URL come from the profile saved as JSON in shared
                // preferences.
                TBWeChatProfile profile = JSON.parseObject(TBSharedPreferenceManager.getInstance().read("WECHAT_PROFILE",""), TBWeChatProfile.class);
                shareName.setText(profile.getName());
                shareDate.setText(TBUtil.getDayStringFromDate(record.getStartDate()));

                // With an avatar URL, composing waits for Picasso to load and circle-crop the
                // image; without one, the header is rendered at once with whatever the layout
                // shows for the picture.
                if(profile.getIconUrl() != null && !profile.getIconUrl().isEmpty()){

                    // The loading dialog covers the download and is hidden on both success and
                    // failure.
                    showLoadingDialog();

                    Picasso.with(TBRecordDetailActivity.this)
                            .load(profile.getIconUrl())
                            .transform(new CircleTransform())
                            .into(avatarTarget = new Target() {
                                @Override
                                public void onBitmapFailed(Drawable drawable) {
                                    hideLoadingDialog();
                                    // On failure nothing is shared; the user only sees the network
                                    // error dialog.
                                    popNetworkErrorDialog();
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    Log.i(TAG, "onBitmapLoaded");
                                    profilePic.setImageBitmap(bitmap);

                                    // The header is rendered only after the avatar is set, so the
                                    // bitmap includes it.
                                    Bitmap headerBitmap = getScreenViewBitmap(headerView);
                                    View footerView = getLayoutInflater().inflate(R.layout.tb_share_footer, null);
                                    Bitmap footerBitmap = getScreenViewBitmap(footerView);

                                    // Stacks header, list rows, map snapshot and footer in that
                                    // order.
                                    Bitmap totalBitmap = overlay(headerBitmap, listBitmap, mapBitMap, footerBitmap);

                                    // insertImage saves the bitmap to the shared image store and
                                    // returns a content URI string for it, which the send intent
                                    // carries as its stream.
                                    Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(TBRecordDetailActivity.this.getContentResolver(), totalBitmap, "title", null));
                                    Intent intent=new Intent(Intent.ACTION_SEND);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    intent.setType("image/png");
                                    startActivity(intent);

                                    hideLoadingDialog();
                                }

                                @Override
                                public void onPrepareLoad(Drawable drawable) {

                                }
                            });
                } else {
                    // Same composition as the avatar path, without waiting and without a loading
                    // dialog.
                    Bitmap headerBitmap = getScreenViewBitmap(headerView);
                    View footerView = getLayoutInflater().inflate(R.layout.tb_share_footer, null);
                    Bitmap footerBitmap = getScreenViewBitmap(footerView);

                    Bitmap totalBitmap = overlay(headerBitmap, listBitmap, mapBitMap, footerBitmap);

                    Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(TBRecordDetailActivity.this.getContentResolver(), totalBitmap, "title", null));
                    Intent intent=new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/png");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Renders a view that was inflated without a parent and never attached to the window.
     * Measuring with unspecified specs lets the view take its natural size; layout then forces the
     * width to the screen width in pixels and keeps the measured height. For example, a footer
     * measuring 180 pixels tall on a 1080-pixel-wide screen yields a 1080 by 180 bitmap.
     */
    public Bitmap getScreenViewBitmap(View view) {
        view.setDrawingCacheEnabled(true);

        //Pre-measure the view so that height and width don't remain zero.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        //Assign a size and position to the view and all of its descendants
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.layout(0, 0, displayMetrics.widthPixels, view.getMeasuredHeight());

        //Create the bitmap
        view.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        //Remove drawing cache after it has been copied
        view.setDrawingCacheEnabled(false);

        return bitmap;
    }

    /**
     * Renders the rows off screen by asking the adapter for fresh views instead of capturing the
     * visible list, so rows scrolled out of view are included. Each row is measured at exactly the
     * list's width with free height, laid out at that size, and the kept images are stacked into
     * one ARGB_8888 bitmap whose height is the sum of their heights.
     */
    public Bitmap getWholeListViewItemsToBitmap() {

        ListAdapter adapter = listView.getAdapter();

        int itemscount = adapter.getCount();
        int allitemsheight = 0;
        List<Bitmap> bmps = new ArrayList<Bitmap>();

        // every cell except the last one (the map)
        for (int i = 0; i < itemscount-1; i++) {

            // The loop stops before the last position because asking the adapter for the map row
            // would build a new map, destroy the current mapView and repoint baiduMap, discarding
            // the map that was just snapshotted.
            View childView = adapter.getView(i, null, listView);
            childView.measure(
                    View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));

            childView.layout(0, 0, childView.getMeasuredWidth(),
                    childView.getMeasuredHeight());
            childView.setDrawingCacheEnabled(true);
            childView.buildDrawingCache();
            if(i != 2){
                bmps.add(childView.getDrawingCache());
                allitemsheight += childView.getMeasuredHeight();
            }else{
                // cut off the top 50dp of the location cell
                int height = (int) convertDpToPixel(50, this);

                Bitmap cachedBitmap = childView.getDrawingCache();

                // The crop keeps the full width and everything below the 50dp mark; at density 3.0
                // that is 150 pixels, so a 420-pixel row contributes a 270-pixel image, and the
                // running height drops by the same 150 to match. The row must be taller than 50dp,
                // otherwise the crop height is zero or negative and createBitmap throws.
                Bitmap croppedBitmap = Bitmap.createBitmap(cachedBitmap, 0, height, cachedBitmap.getWidth(), cachedBitmap.getHeight() - height);

                bmps.add(croppedBitmap);
                allitemsheight += childView.getMeasuredHeight() - height;
            }


        }

        // Width is the list's measured width, which matches the exact width each row was measured
        // at once the list has been laid out.
        Bitmap bigbitmap = Bitmap.createBitmap(listView.getMeasuredWidth(), allitemsheight, Bitmap.Config.ARGB_8888);
        Canvas bigcanvas = new Canvas(bigbitmap);

        Paint paint = new Paint();
        int iHeight = 0;

        for (int i = 0; i < bmps.size(); i++) {
            Bitmap bmp = bmps.get(i);
            bigcanvas.drawBitmap(bmp, 0, iHeight, paint);
            iHeight += bmp.getHeight();
            // Each row image is recycled as soon as it has been drawn, since nothing reads it
            // afterwards.
            bmp.recycle();
        }

        return bigbitmap;
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after super so it replaces the default exit animation; the
        // title bar's back button does the same after finish.
        super.onBackPressed();

        // Animation, 页面切换
        overridePendingTransition(R.anim.nothing, R.anim.pop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG is a base-activity field and is set before the base onCreate runs.
        TAG = "TBRecordDetailActivity";
        super.onCreate(savedInstanceState);
        // Window status bar colouring exists only from Lollipop on; older versions keep the
        // default bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(0x80808080);
        }

        // The id arrives as an int and is widened to long for the DAO load.
        int recordId = getIntent().getIntExtra("recordid", 0);
        record = ((App) getApplication()).getTBDBRecordDao().load((long) recordId);
        isLatest = getIntent().getBooleanExtra("isLatest", false);
        Log.i(TAG, "isLatest" + isLatest);

        getSupportActionBar().getCustomView().setBackgroundColor(getResources().getColor(R.color.colorWhite));
        setContentView(R.layout.activity_list_view);
        titleTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorMainBlue, null));
        titleTextView.setText(getResources().getString(R.string.record_title));

        backImageBtn.setImageResource(R.mipmap.ic_gen_return_copy);
        backImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Animation, 页面切换
                overridePendingTransition(R.anim.nothing, R.anim.pop);
            }
        });

        backImageBtn.setVisibility(View.VISIBLE);
        leftImageBtn.setVisibility(View.GONE);
        rightImageBtn.setVisibility(View.VISIBLE);
        // The share button is visible from the start, but gets its click listener here only once
        // the map row's map has loaded.
        rightImageBtn.setImageResource(R.mipmap.btn_record_share);

        timeoutHandler = new Handler();

        mProgressBar = findViewById(R.id.list_view_progress);
        findViewById(R.id.cover).setVisibility(View.INVISIBLE);

        listView = findViewById(R.id.activity_list_view);
        listView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorLightGrayf4, null));
        // Dividers are removed so the rows join without gaps.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The adapter only uses the item count: four empty strings give four rows, which getView
        // maps by position to chart, figures, location and map.
        ArrayList<String> recordDetailList = new ArrayList<String>();
        for(int i = 0 ; i < 4 ; i ++){
            recordDetailList.add("");
        }

        adapter = new RecordDetailAdapter(this, recordDetailList);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removal mirrors the registration in onResume, which also happens only for the latest
        // record.
        if(isLatest){
            TBInformationUpdater.getInstance().removeListener(listener);
        }
        // The map row may not have been built yet.
        if(mapView != null){
            mapView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the map of the most recently built row is destroyed here; earlier ones were
        // destroyed when the adapter replaced them.
        if(mapView != null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // 6896 is the request code the share button uses for the storage permission; a grant
            // continues straight into sharing, and a denial does nothing.
            case 6896: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareBitmap();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The refresh is posted to the UI thread because list changes must happen there.
        // notifyDataSetChanged makes the list call getView again, which rebuilds the visible rows,
        // including a new map that replaces the current one.
        if(isLatest){
            listener = new TBInformationUpdateListener(){

                @Override
                protected void onRecordUpdate() {
                    Log.i(TAG, "onRecordUpdate");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            };
            TBInformationUpdater.getInstance().addListener(listener);
        }
        if(mapView != null){
            mapView.onResume();
        }
    }

    /**
     * Builds every row from record on each call and ignores convertView, so each getView inflates
     * a new view; the string items are empty and only their count matters. Positions 0, 1 and 2
     * are fixed rows, and any position from 3 up is treated as the map.
     */
    private class RecordDetailAdapter extends ArrayAdapter<String> {

        public RecordDetailAdapter(Context context, ArrayList<String> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            View itemView;

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // insert cells, root layout is ListView
            if (position == 0) { //chart

                itemView = inflater.inflate(R.layout.tb_record_linear_cell, parent, false);

                // The chart gets the parsed driving states together with the total driving time
                // and the start date.
                List<TBWebDrivingState> drivingStates = JSON.parseArray(record.getMassageDetail(), TBWebDrivingState.class);

                TBRecordLinearView view = itemView.findViewById(R.id.record_linear_view);
                view.setValue(drivingStates, record.getDrivingTime(), record.getStartDate());

                TextView startTime = itemView.findViewById(R.id.record_start_time);
                startTime.setText(TBUtil.getTimeStringFromDate(record.getStartDate()));

                TextView endTime = itemView.findViewById(R.id.record_end_time);
                endTime.setText(TBUtil.getTimeStringFromDate(record.getEndDate()));

            } else if(position == 1) { //data

                itemView = inflater.inflate(R.layout.tb_record_data_cell, parent, false);

                View drivingTimeColor = itemView.findViewById(R.id.driving_time_color);
                View relyTimeColor = itemView.findViewById(R.id.rely_time_color);

                TextView drivingTimeValue = itemView.findViewById(R.id.driving_time_value);
                TextView relyTimeValue = itemView.findViewById(R.id.rely_time_value);
                TextView averageSpeedValue = itemView.findViewById(R.id.average_speed_value);
                TextView sharpTurnValue = itemView.findViewById(R.id.sharp_turn_value);

                drivingTimeColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorMainBlue, null));
                relyTimeColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorMainOrange, null));

                drivingTimeValue.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorBlack, null));
                relyTimeValue.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorBlack, null));
                averageSpeedValue.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorBlack, null));
                sharpTurnValue.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorBlack, null));

                drivingTimeValue.setText(TBUtil.secToString(record.getDrivingTime(), TBRecordDetailActivity.this));
                relyTimeValue.setText(TBUtil.secToString(record.getMassageTime(), TBRecordDetailActivity.this));
                averageSpeedValue.setText(TBUtil.averageSpeedToString(record.getDistance(), record.getDrivingTime()));

                // Sharp turns are stored as a JSON array; a null parse result shows as 0,
                // otherwise the number of entries is shown.
                List<TBLocationModel> mergeSharpTurns = JSON.parseArray(record.getSharpTurns(), TBLocationModel.class);

                if(mergeSharpTurns == null){
                    sharpTurnValue.setText("0");
                } else {
                    sharpTurnValue.setText(mergeSharpTurns.size() + "");
                }

            } else if(position == 2) { //location

                itemView = inflater.inflate(R.layout.tb_record_detail_cell, parent, false);

                TextView locationTextView = itemView.findViewById(R.id.record_location_tv);

                String startLocation;
                String endLocation;

                // The null test comes first, so the equals and isEmpty calls never run on null.
                // OBTAINING, an empty string or null show the still-obtaining text, CANNOT_OBTAIN
                // shows the failure text, and any other value is shown as the place name; the end
                // location follows the same rule.
                if(record.getStartLocation() == null || record.getStartLocation().equals("OBTAINING") || record.getStartLocation().isEmpty()){
                    startLocation = getString(R.string.obtaining);
                } else if(record.getStartLocation().equals("CANNOT_OBTAIN")){
                    startLocation = getString(R.string.cannot_obtaining);
                } else {
                    startLocation = record.getStartLocation();
                }

                if(record.getEndLocation() == null || record.getEndLocation().equals("OBTAINING") || record.getEndLocation().isEmpty()){
                    endLocation = getString(R.string.obtaining);
                } else if(record.getEndLocation().equals("CANNOT_OBTAIN")){
                    endLocation = getString(R.string.cannot_obtaining);
                } else {
                    endLocation = record.getEndLocation();
                }

                locationTextView.setText(startLocation + " " + getString(R.string.go) + " " + endLocation);

                TextView distanceTextView = itemView.findViewById(R.id.record_distance_tv);
                distanceTextView.setText(TBUtil.meterToString(record.getDistance(), TBRecordDetailActivity.this));

            } else { //map

                itemView = inflater.inflate(R.layout.tb_record_map_cell, parent, false);

                // The previous map view is detached from its old row and destroyed before the
                // field is pointed at the newly inflated one. baiduMap and the share snapshot
                // always refer to the current row's map.
                if(mapView!=null){
                    ((ViewGroup)mapView.getParent()).removeView(mapView);
                    mapView.onDestroy();
                }

                mapView = itemView.findViewById(R.id.record_map);
                baiduMap = mapView.getMap();
                // Gestures are off so the map stays on the framed track; a tap opens the full map
                // screen instead.
                baiduMap.getUiSettings().setAllGesturesEnabled(false);

                // Locations are stored as a JSON array of points; every point widens the bounds
                // and joins the polyline.
                List<TBLocationModel> locations = JSON.parseArray(record.getLocations(), TBLocationModel.class);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                List<LatLng> points = new ArrayList<LatLng>();
                if(locations != null && !locations.isEmpty()){
                    for(int i = 0; i < locations.size(); i++){
                        TBLocationModel location = locations.get(i);
                        LatLng point = new LatLng(location.getLat(), location.getLng());
                        builder.include(point);

                        // Only the first and last points get markers. The first always uses the
                        // start icon, even when it is also the last, so a one-point track shows
                        // only the start marker; the last uses the new-position icon for the
                        // latest record and the end icon otherwise.
                        if(i == 0 || i == locations.size() - 1){
                            BitmapDescriptor markerIcon=BitmapDescriptorFactory.fromResource(i == 0 ? R.mipmap.ic_map_start : isLatest ? R.mipmap.ic_map_new : R.mipmap.ic_map_end);
                            // add marker
                            OverlayOptions option = new MarkerOptions()
                                    .position(point)
                                    .icon(markerIcon);

                            baiduMap.addOverlay(option);
                        }

                        points.add(point);
                    }

                    // pad the bounds a little around the track
                    LatLngBounds bounds = builder.build();
                    // Widens the box by 0.0015 degrees on each side: a north-east corner at
                    // (30.2500, 120.1500) adds (30.2515, 120.1515), and the south-west corner
                    // moves the same amount the other way. The builder is built here only to read
                    // the corners, and onMapLoaded builds it again with the padding included.
                    builder.include(new LatLng(bounds.northeast.latitude + 0.0015, bounds.northeast.longitude + 0.0015));
                    builder.include(new LatLng(bounds.southwest.latitude - 0.0015, bounds.southwest.longitude - 0.0015));

                    // A line needs at least two points; a single point gets only its marker.
                    if(locations.size() >= 2){
                        OverlayOptions ooPolyline = new PolylineOptions().points(points).width(10)
                                .color(0xFF0A6EC7);
                        baiduMap.addOverlay(ooPolyline);
                    }
                }

                mapView.showZoomControls(false);

                // Fitting the bounds waits until the map has finished loading, and the share
                // button's listener is set only then, so a snapshot follows the framing.
                baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(builder.build());
                        baiduMap.setMapStatus(u);

                        rightImageBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Without storage write permission the request goes out with code
                                // 6896, and sharing resumes from onRequestPermissionsResult if it
                                // is granted.
                                if (ContextCompat.checkSelfPermission(TBRecordDetailActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {

                                    ActivityCompat.requestPermissions(TBRecordDetailActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            6896);
                                } else {
                                    shareBitmap();
                                }
                            }
                        });
                    }
                });

                baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {

                        // The full-screen map gets the same points serialised back to JSON, plus
                        // the isLatest flag.
                        Intent map = new Intent(TBRecordDetailActivity.this, TBMapActivity.class);
                        map.putExtra("locations", JSON.toJSONString(locations));
                        map.putExtra("isLatest", isLatest);
                        startActivity(map);

                        // Animation, 页面切换
                        overridePendingTransition(R.anim.push, R.anim.nothing);
                    }

                    @Override
                    public boolean onMapPoiClick(MapPoi mapPoi) {
                        // Returning false leaves point-of-interest taps unhandled by this
                        // listener.
                        return false;
                    }
                });
            }

            return itemView;
        }
    }

    Handler timeoutHandler;

    /**
     * Holds the latest map snapshot, written in the snapshot callback and read when the share
     * image is composed.
     */
    Bitmap mapBitMap;
}
