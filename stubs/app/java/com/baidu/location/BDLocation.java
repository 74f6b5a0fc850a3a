// Stand-in for the Baidu location SDK's BDLocation: one result from LocationClient. locType is 61
// for a GPS fix, 161 for a network fix and 62 when no fix was found. The address always exists;
// its fields are null when the geocoder gave nothing.
package com.baidu.location;

public class BDLocation {

    /** The parts of a street address that the app reads. */
    public static class Address {
        public final String district;
        public final String street;

        Address(String district, String street) {
            this.district = district;
            this.street = street;
        }
    }

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final Address address;

    BDLocation(int locType, double latitude, double longitude, Address address) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Address getAddress() {
        return address;
    }
}
