// Stand-in for the Baidu map SDK's MapView: a plain renderer with no map tiles. On a plain
// background it draws the added polylines and marker icons, fitted to the last bounds given to
// setMapStatus (before that, to the overlays themselves). It reports onMapLoaded once laid out and
// turns a tap into onMapClick with the point under the finger. There are no zoom controls, and
// the lifecycle calls (onResume, onPause, onDestroy) have nothing to hold or release.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapView extends View {
    private static final int BACKGROUND = 0xFFE9EEE4;
    /** Smallest span shown, in degrees, so a single point still gets a scale. */
    private static final double MIN_SPAN = 0.001;

    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loaded;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!loaded && map.loadedCallback != null && getWidth() > 0 && getHeight() > 0) {
            loaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    map.loadedCallback.onMapLoaded();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
                performClick();
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (map.clickListener != null) {
            double[] p = projection();
            map.clickListener.onMapClick(new LatLng(p[3] - (downY - getHeight() / 2.0) / p[0],
                    p[2] + (downX - getWidth() / 2.0) / (p[0] * p[1])));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        double[] p = projection();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (OverlayOptions o : map.overlays) {
            if (o instanceof PolylineOptions && ((PolylineOptions) o).points.size() >= 2) {
                PolylineOptions line = (PolylineOptions) o;
                Path path = new Path();
                for (int i = 0; i < line.points.size(); i++) {
                    LatLng point = line.points.get(i);
                    if (i == 0) {
                        path.moveTo(x(p, point), y(p, point));
                    } else {
                        path.lineTo(x(p, point), y(p, point));
                    }
                }
                paint.setColor(line.color);
                paint.setStrokeWidth(line.width);
                canvas.drawPath(path, paint);
            }
        }
        // Markers go on top of the lines, each icon standing with its bottom centre on its point.
        int defaultSize = (int) (32 * getResources().getDisplayMetrics().density);
        for (OverlayOptions o : map.overlays) {
            if (o instanceof MarkerOptions && ((MarkerOptions) o).position != null && ((MarkerOptions) o).icon != null) {
                MarkerOptions marker = (MarkerOptions) o;
                Drawable icon = getResources().getDrawable(marker.icon.resId);
                int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : defaultSize;
                int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : defaultSize;
                int cx = (int) x(p, marker.position);
                int by = (int) y(p, marker.position);
                icon.setBounds(cx - w / 2, by - h, cx + w - w / 2, by);
                icon.draw(canvas);
            }
        }
    }

    Bitmap snapshot() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Returns {pixels per degree of latitude, cos of the middle latitude, centre longitude, centre
     * latitude} for a flat projection that fits the bounds inside the view with a margin.
     */
    private double[] projection() {
        LatLngBounds bounds = map.bounds;
        if (bounds == null || bounds.northeast == null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (OverlayOptions o : map.overlays) {
                if (o instanceof MarkerOptions && ((MarkerOptions) o).position != null) {
                    builder.include(((MarkerOptions) o).position);
                } else if (o instanceof PolylineOptions) {
                    for (LatLng point : ((PolylineOptions) o).points) {
                        builder.include(point);
                    }
                }
            }
            bounds = builder.build();
        }
        double north = 0, south = 0, east = 0, west = 0;
        if (bounds.northeast != null) {
            north = bounds.northeast.latitude;
            east = bounds.northeast.longitude;
            south = bounds.southwest.latitude;
            west = bounds.southwest.longitude;
        }
        double midLat = (north + south) / 2;
        double cos = Math.cos(Math.toRadians(midLat));
        double spanX = Math.max((east - west) * cos, MIN_SPAN);
        double spanY = Math.max(north - south, MIN_SPAN);
        float margin = 24 * getResources().getDisplayMetrics().density;
        double scale = Math.min(Math.max(1, getWidth() - 2 * margin) / spanX, Math.max(1, getHeight() - 2 * margin) / spanY);
        return new double[] {scale, cos, (east + west) / 2, midLat};
    }

    private float x(double[] p, LatLng point) {
        return (float) (getWidth() / 2.0 + (point.longitude - p[2]) * p[1] * p[0]);
    }

    private float y(double[] p, LatLng point) {
        return (float) (getHeight() / 2.0 - (point.latitude - p[3]) * p[0]);
    }
}
