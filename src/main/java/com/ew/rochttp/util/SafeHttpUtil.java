/*
 * Sends requests to one server endpoint with xUtils HttpUtils, each carrying the JSON payload as
 * safeData and its time-bound MD5 from SafeCheck as safeCheck. The three public senders differ
 * only in HTTP method and an optional file part; each goes through request, which joins getServer
 * with the fixed path and relays every library callback to the caller's listener. No state is kept
 * between calls; a new HttpUtils is created for each request.
 */
package com.ew.rochttp.util;

import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

public class SafeHttpUtil {
	/** BaseUrl: the path on the server that the system property mmad.server names (scheme, host and port) */
	private final static String URL_BASE = "/medical/client/clientService!dispatchMethod";
	/** Client version number; */
	private final static long URL_CLIENT_VERSION = 11000;
	/** Utils version number; */
	private final static String UTILS_VERSION = "V1.0";

	/** The server's scheme, host and port: the system property mmad.server, else the given host */
	public static String getServer() {
		// Read on each call, so setting the property later changes where later requests go.
		return System.getProperty("mmad.server", "http://203.0.113.10");
	}

	public static String getVersion() {
		return UTILS_VERSION;
	}

	/** Http Get */
	public static void doSafeGet(String safeDataJson, ISafeHttpUIListener httpCallBack) {
		RequestParams urlApiParams = new RequestParams();
		urlApiParams.addQueryStringParameter("safeData", safeDataJson);
		Log.i("test", "safeData: " + safeDataJson.length() + " chars");
		// Computed from the same string sent as safeData, so the server can recompute and compare
		// it; the code depends on the minute the request is built.
		urlApiParams.addQueryStringParameter("safeCheck", SafeCheck.getSendSafeCheck(safeDataJson));
		request(HttpRequest.HttpMethod.GET, URL_BASE, urlApiParams, httpCallBack);
	}

	/** Http Post */
	public static void doSafePost(String safeDataJson, ISafeHttpUIListener httpCallBack) {
		RequestParams urlApiParams = new RequestParams();
		// Even for POST, both values are added as query string parameters, not body fields.
		urlApiParams.addQueryStringParameter("safeData", safeDataJson);
		Log.i("test", "safeData: " + safeDataJson.length() + " chars");
		urlApiParams.addQueryStringParameter("safeCheck", SafeCheck.getSendSafeCheck(safeDataJson));
		request(HttpRequest.HttpMethod.POST, URL_BASE, urlApiParams, httpCallBack);
	}

	/** Http Post Upload File */
	public static void doSafePostWithFile(String safeDataJson, File file, ISafeHttpUIListener httpCallBack) {
		RequestParams urlApiParams = new RequestParams();
		urlApiParams.addQueryStringParameter("safeData", safeDataJson);
		Log.i("test", "safeData: " + safeDataJson.length() + " chars");
		urlApiParams.addQueryStringParameter("safeCheck", SafeCheck.getSendSafeCheck(safeDataJson));
		// The file is the only body parameter; safeData and safeCheck still travel in the URL
		// query.
		urlApiParams.addBodyParameter("file", file);
		Log.i("test", "file=" + file.getAbsolutePath());
		request(HttpRequest.HttpMethod.POST, URL_BASE, urlApiParams, httpCallBack);
	}

	/** Sends the request and forwards the callbacks to the listener */
	private static void request(HttpRequest.HttpMethod action, String urlApi, RequestParams urlApiParams, final ISafeHttpUIListener httpCallBack) {
		HttpUtils http = new HttpUtils();
		// The full URL is the server from getServer followed by URL_BASE, e.g. the default server
		// plus "/medical/client/clientService!dispatchMethod".
		http.send(action, getServer() + urlApi, urlApiParams, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// A null listener is allowed; every callback checks it and then does nothing.
				if (httpCallBack != null) {
					httpCallBack.onLoading(total, current, isUploading);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				if (httpCallBack != null) {
					httpCallBack.onSuccess(responseInfo);
				}
			}

			@Override
			public void onStart() {
				if (httpCallBack != null) {
					httpCallBack.onStart();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (httpCallBack != null) {
					httpCallBack.onFailure(error, msg);
				}
			}
		});
	}
}
