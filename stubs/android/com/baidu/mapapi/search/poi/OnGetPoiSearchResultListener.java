/*
 * Stand-in for Baidu search's OnGetPoiSearchResultListener (the SDK is not served by any registry here).
 */
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {

	void onGetPoiResult(PoiResult result);

	void onGetPoiDetailResult(PoiDetailResult result);
}
