/*
 * Stand-in for xUtils 2's HttpUtils (the library is not served by any registry here):
 * sends the request on a thread of its own and posts the callbacks to the main looper.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {

	private final Handler main = new Handler(Looper.getMainLooper());

	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		callBack.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String body = execute(method, url, params, callBack);
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(200, body));
						}
					});
				} catch (final HttpException e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	private String execute(HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<String> callBack) throws HttpException {
		HttpURLConnection conn = null;
		try {
			String query = params == null ? "" : params.getQueryString();
			conn = (HttpURLConnection) new URL(query.isEmpty() ? url : url + "?" + query).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method.name());
			if (method == HttpRequest.HttpMethod.POST && params != null && !params.getFiles().isEmpty()) {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				for (Map.Entry<String, File> e : params.getFiles().entrySet()) {
					builder.addBinaryBody(e.getKey(), e.getValue());
				}
				HttpEntity entity = builder.build();
				final long total = entity.getContentLength();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				OutputStream out = conn.getOutputStream();
				entity.writeTo(out);
				out.close();
				main.post(new Runnable() {
					@Override
					public void run() {
						// Upload progress is reported once, after the whole body has been sent,
						// with current equal to total. xUtils 2 reports it repeatedly while the
						// body is written.
						callBack.onLoading(total, total, true);
					}
				});
			}
			int code = conn.getResponseCode();
			// Only 200 counts as success here, so a 201 or 204 ends in onFailure. xUtils 2 treats
			// any status below 300 as success.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HttpException(code, conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			throw new HttpException(0, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
