/*
 * Checks the request signing in SafeCheck and the three request helpers of SafeHttpUtil. The
 * sender's check for a JSON string must be one of the checks the receiver accepts for that same
 * string. A local HttpServer is reached through the mmad.server system property. It decodes
 * safeData and safeCheck from each request and echoes back the method, the data, whether the check
 * was accepted, and whether the body carried the uploaded file.
 */
package com.ew.rochttp;

import static org.junit.Assert.*;

import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.Md5Util;
import com.ew.rochttp.util.SafeCheck;
import com.ew.rochttp.util.SafeHttpUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SafeHttpUtilTest {

	/**
	 * Records what the helper reports. await polls up to 300 times with 20 ms sleeps, about six
	 * seconds, and idles the main looper each time so callbacks posted there can run.
	 */
	static class Listener implements ISafeHttpUIListener {
		String result, failure;
		boolean started;

		public void onLoading(long total, long current, boolean isUploading) {
		}

		public void onSuccess(ResponseInfo<String> responseInfo) {
			result = responseInfo.result;
		}

		public void onStart() {
			started = true;
		}

		public void onFailure(HttpException error, String msg) {
			failure = msg;
		}

		Listener await() throws InterruptedException {
			for (int i = 0; i < 300 && result == null && failure == null; i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			return this;
		}
	}

	@Test
	public void safeCheckIsAcceptedByTheReceiver() {
		// Md5Util.MD5 gives the standard lowercase hex MD5 digest.
		assertEquals("098f6bcd4621d373cade4e832627b4f6", Md5Util.MD5("test"));
		String sent = SafeCheck.getSendSafeCheck("{\"a\":1}");
		// The receiver accepts three checks for each data string. The sent check is among them,
		// and changing the data rejects it.
		assertEquals(3, SafeCheck.getReceiveSafeCheck("{\"a\":1}").size());
		assertTrue(SafeCheck.getReceiveSafeCheck("{\"a\":1}").contains(sent));
		assertFalse(SafeCheck.getReceiveSafeCheck("{\"a\":2}").contains(sent));
		// Null data gives a null check rather than throwing.
		assertNull(SafeCheck.getSendSafeCheck(null));
	}

	@Test
	public void signedRequestsReachTheServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/medical/client/clientService!dispatchMethod", ex -> {
			// The query is URL-decoded before it is split, so the regexes see the raw JSON.
			// safeData ends where &safeCheck= begins.
			String q = URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8");
			String data = q.replaceAll("safeData=(.*)&safeCheck=.*", "$1");
			String check = q.replaceAll(".*safeCheck=", "");
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = (ex.getRequestMethod() + " " + data + " " + SafeCheck.getReceiveSafeCheck(data).contains(check)
					+ " " + body.contains("file-bytes")).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
		System.setProperty("mmad.server", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			Listener get = new Listener();
			SafeHttpUtil.doSafeGet("{\"method\":\"a\"}", get);
			// onStart is called before the helper returns.
			assertTrue(get.started);
			assertEquals("GET {\"method\":\"a\"} true false", get.await().result);
			Listener post = new Listener();
			SafeHttpUtil.doSafePost("{\"method\":\"b\"}", post);
			assertEquals("POST {\"method\":\"b\"} true false", post.await().result);
			File file = File.createTempFile("upload", ".png");
			Files.write(file.toPath(), "file-bytes".getBytes(StandardCharsets.UTF_8));
			Listener upload = new Listener();
			SafeHttpUtil.doSafePostWithFile("{\"method\":\"upload\"}", file, upload);
			assertEquals("POST {\"method\":\"upload\"} true true", upload.await().result);
			// the log shows neither the requests nor their checks
			for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
				assertFalse(item.msg, item.msg.contains("method") || item.msg.contains(SafeCheck.getSendSafeCheck("{\"method\":\"a\"}")));
			}
		} finally {
			server.stop(0);
		}
		// With the server stopped the request fails: a failure message arrives and no result.
		Listener down = new Listener();
		SafeHttpUtil.doSafeGet("{}", down);
		assertNotNull(down.await().failure);
		assertNull(down.result);
		System.clearProperty("mmad.server");
	}
}
