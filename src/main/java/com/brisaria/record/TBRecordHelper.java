package com.brisaria.record;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.brisaria.application.App;
import com.brisaria.database.TBDBRecord;
import com.brisaria.database.TBDBRecordDao;
import com.brisaria.object.TBLocationModel;

import java.io.IOException;
import java.util.List;

/**
 * Fills in the start or end address of records that have points but no address yet, from their
 * first or last point, with the framework's Geocoder. Runs off the main thread.
 */
public class TBRecordHelper {
    private static final String TAG = "TBRecordHelper";
    private static TBRecordHelper instance = new TBRecordHelper();
    /** One geocoder for every run, made on the first. */
    Geocoder geocoder;

    public static TBRecordHelper getInstance() {
        return instance;
    }

    private TBRecordHelper() {
    }

    public void getMissingLocationStringIfNeed(Context context) {
        final TBDBRecordDao recordDao = ((App) context.getApplicationContext()).getTBDBRecordDao();
        if (geocoder == null) {
            geocoder = new Geocoder(context.getApplicationContext());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (TBDBRecord record : recordDao.loadAll()) {
                    if (record.getLocations() == null || record.getLocations().isEmpty()) {
                        continue;
                    }
                    List<TBLocationModel> points = JSON.parseArray(record.getLocations(), TBLocationModel.class);
                    if (points == null || points.isEmpty()) {
                        continue;
                    }
                    boolean changed = false;
                    // A null address means the geocoder could not be reached; the record waits
                    // for the next try.
                    if (isMissing(record.getStartLocation())) {
                        String address = getAddress(geocoder, points.get(0));
                        if (address != null) {
                            record.setStartLocation(address);
                            changed = true;
                        }
                    }
                    if (isMissing(record.getEndLocation())) {
                        String address = getAddress(geocoder, points.get(points.size() - 1));
                        if (address != null) {
                            record.setEndLocation(address);
                            changed = true;
                        }
                    }
                    if (changed) {
                        recordDao.update(record);
                        Log.i(TAG, "record " + record.getId() + ": " + record.getStartLocation() + " -> " + record.getEndLocation());
                    }
                }
            }
        }).start();
    }

    private static boolean isMissing(String location) {
        return location == null || location.isEmpty() || location.equals("OBTAINING");
    }

    /**
     * District and street as TBInformationUpdater joins them, "CANNOT_OBTAIN" when the point has
     * no address, null when the geocoder fails.
     */
    private static String getAddress(Geocoder geocoder, TBLocationModel point) {
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(point.getLat(), point.getLng(), 1);
        } catch (IOException e) {
            Log.i(TAG, "geocoder: " + e);
            return null;
        }
        if (addresses == null || addresses.isEmpty()) {
            return "CANNOT_OBTAIN";
        }
        Address address = addresses.get(0);
        String district = address.getSubLocality() != null ? address.getSubLocality() : address.getSubAdminArea();
        String street = address.getThoroughfare();
        if (district == null && street == null) {
            return "CANNOT_OBTAIN";
        }
        return (district == null ? "" : district) + (street == null ? "" : street);
    }
}
