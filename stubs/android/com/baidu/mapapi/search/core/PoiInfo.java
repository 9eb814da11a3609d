/*
 * Stand-in for Baidu search's PoiInfo (the SDK is not served by any registry here): one place.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

	public String name;
	public LatLng location;
}
