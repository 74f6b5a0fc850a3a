// Stand-in for the Baidu map SDK's BaiduMap: the overlays, camera and callbacks of one MapView,
// which draws them. The stand-in map has no pan or zoom gestures; a tap is always reported.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }

    /** There are no gestures to switch off, so the setting changes nothing. */
    public static class UiSettings {
        public void setAllGesturesEnabled(boolean enabled) {
        }
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<OverlayOptions> overlays = new ArrayList<>();
    LatLngBounds bounds;
    OnMapLoadedCallback loadedCallback;
    OnMapClickListener clickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
        view.invalidate();
    }

    public void setMapStatus(MapStatusUpdate update) {
        bounds = update.bounds;
        view.invalidate();
    }

    /** Called once, after the view is first laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        view.requestLayout();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** Answers at once with a bitmap of the view as it is drawn now. */
    public void snapshot(SnapshotReadyCallback callback) {
        callback.onSnapshotReady(view.snapshot());
    }
}
