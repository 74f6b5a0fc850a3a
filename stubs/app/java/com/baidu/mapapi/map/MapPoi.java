// Stand-in for the Baidu map SDK's MapPoi, a tapped place of interest. The stand-in map has no
// places of interest, so OnMapClickListener.onMapPoiClick is never called.
package com.baidu.mapapi.map;

public class MapPoi {
}
