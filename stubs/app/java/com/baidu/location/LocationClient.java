// Stand-in for the Baidu location SDK's LocationClient. start() hands on to the framework: the
// LocationManager's last known fix (GPS when the option allows it, else network) and, when the
// option asks for an address, android.location.Geocoder. The one result is then delivered to every
// registered listener on the main thread; the look-up itself runs on the thread that calls start().
// Calling start() again before stop() asks for nothing new.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String TAG = "LocationClient";
    static final int TYPE_GPS = 61;
    static final int TYPE_NO_FIX = 62;
    static final int TYPE_NETWORK = 161;

    private final Context context;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        geocoder = new Geocoder(this.context);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        final BDLocation result = locate();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(result);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private BDLocation locate() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        int type = TYPE_GPS;
        Location fix = option.openGps ? lastKnown(lm, LocationManager.GPS_PROVIDER) : null;
        if (fix == null) {
            type = TYPE_NETWORK;
            fix = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
        }
        if (fix == null) {
            return new BDLocation(TYPE_NO_FIX, 0, 0, new BDLocation.Address(null, null));
        }
        String district = null;
        String street = null;
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    district = address.getSubLocality() != null ? address.getSubLocality() : address.getSubAdminArea();
                    street = address.getThoroughfare();
                }
            } catch (Exception e) {
                Log.i(TAG, "no address: " + e);
            }
        }
        return new BDLocation(type, fix.getLatitude(), fix.getLongitude(), new BDLocation.Address(district, street));
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (Exception e) {
            // no permission or no such provider
            return null;
        }
    }
}
