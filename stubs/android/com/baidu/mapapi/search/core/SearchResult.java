/*
 * Stand-in for Baidu search's SearchResult (the SDK is not served by any registry here).
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_KEYWORD
	}

	public ERRORNO error = ERRORNO.NO_ERROR;
}
