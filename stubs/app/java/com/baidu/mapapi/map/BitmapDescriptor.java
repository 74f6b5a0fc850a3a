// Stand-in for the Baidu map SDK's BitmapDescriptor: a marker icon, kept as a drawable resource id
// that MapView draws with its own resources.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
