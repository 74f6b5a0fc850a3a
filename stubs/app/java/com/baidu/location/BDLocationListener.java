// Stand-in for the Baidu location SDK's listener: LocationClient hands each result to
// onReceiveLocation on the main thread. This stand-in joins no hotspots, so onConnectHotSpotMessage
// is never called.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onConnectHotSpotMessage(String s, int i);
}
