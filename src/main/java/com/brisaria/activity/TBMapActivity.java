/*
 * Shows a recorded route on a Baidu map. A JSON array of locations from the launching Intent is
 * parsed, and each point is added both to a bounds builder and to a polyline point list. Markers
 * go on the first and last points, and the points are joined by a line. Once the map reports it
 * has loaded, the camera is fitted to the collected bounds. The MapView gets the activity's
 * resume, pause and destroy callbacks so its rendering follows the activity lifecycle.
 */
package com.brisaria.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.brisaria.R;
import com.brisaria.object.TBLocationModel;

import java.util.ArrayList;
import java.util.List;

public class TBMapActivity extends TBBaseActivity {
    MapView mapView;
    /**
     * Parsed from the "locations" extra; when it is null, all overlay and camera setup in onCreate
     * is skipped and the map opens with its default view.
     */
    List<TBLocationModel> locations;
    /**
     * Only picks the last marker's icon: true swaps the end icon for the "new" icon.
     */
    Boolean isLatest = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the same exit animation as the action bar back button, so both ways out look
        // alike.
        overridePendingTransition(R.anim.nothing, R.anim.pop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the tag is already set if the base class uses it
        // during its own setup.
        TAG = "TBMapActivity";
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0x80808080);
        }
        isLatest = getIntent().getBooleanExtra("isLatest", false);
        locations = JSON.parseArray(getIntent().getStringExtra("locations"), TBLocationModel.class);
        // The custom action bar view must already exist here, which is why this runs only after
        // super.onCreate.
        getSupportActionBar().getCustomView().setBackgroundColor(getResources().getColor(R.color.colorWhite));
        setContentView(R.layout.activity_map_view);
        titleTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorMainBlue, null));
        // title
        titleTextView.setText(getResources().getString(R.string.record_title));

        // back
        backImageBtn.setImageResource(R.mipmap.ic_gen_return_copy);

        backImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.nothing, R.anim.pop);
            }
        });
        backImageBtn.setVisibility(View.VISIBLE);

        leftImageBtn.setVisibility(View.GONE);
        rightImageBtn.setVisibility(View.GONE);

        mapView = findViewById(R.id.act_map);

        final BaiduMap baiduMap = mapView.getMap();
        baiduMap.getUiSettings();
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> points = new ArrayList<LatLng>();
        if (locations != null) {
            for (int i = 0; i < locations.size(); i++) {
                TBLocationModel location = locations.get(i);
                LatLng point = new LatLng(location.getLat(), location.getLng());
                builder.include(point);
                Log.i(TAG, "lat: " + location.getLat() + "lng " + location.getLng());
                // Example with 3 points: i=0 gets the start icon, i=2 gets the end icon (or the
                // new icon when isLatest), i=1 gets no marker. With a single point both tests hold
                // at i=0, and the start icon wins because i == 0 is checked first.
                if (i == 0 || i == locations.size() - 1) {
                    BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(i == 0 ? R.mipmap.ic_map_start : (isLatest ?  R.mipmap.ic_map_new : R.mipmap.ic_map_end ));
                    //在地图上添加Marker，并显示
                    baiduMap.addOverlay(new MarkerOptions().position(point).title(location.getTime()).icon(markerIcon));
                }
                points.add(point);
            }
            // A line needs at least two points, so a one-point record shows only its marker.
            if (locations.size() >= 2) {
                OverlayOptions ooPolyline = new PolylineOptions().points(points).width(10).color(0xFF0A6EC7);
                baiduMap.addOverlay(ooPolyline);
            }
            mapView.showZoomControls(false);

            // The camera fit waits for the map to finish loading; by then the loop has finished,
            // so the captured builder holds every point.
            baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(builder.build());
                    baiduMap.setMapStatus(u);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view is forwarded each lifecycle call after the activity's own handling.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
