/*
 * Stand-in for Baidu search's PoiDetailResult (the SDK is not served by any registry here);
 * the stand-in search gives no details.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
