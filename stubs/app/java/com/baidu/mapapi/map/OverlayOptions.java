// Stand-in for the Baidu map SDK's OverlayOptions: what BaiduMap.addOverlay takes, a marker or a
// polyline.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
