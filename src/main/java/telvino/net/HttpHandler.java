/*
 * Static helpers that send GET and POST requests with the Apache HttpClient and return the body as
 * bytes, as text, as a saved file or as a Bitmap, plus checks of the device's network state. Every
 * request first copies all entries of the shared Header map onto itself. It then runs on a fresh
 * client from newHttpClient, with 10-second connect and read timeouts. A body is returned only for
 * status 200; any other status is logged with the URL, and both that case and any exception give
 * null. GET requests carry the form as a query string, POST requests as a multipart body.
 */
package telvino.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpHandler {
	
	private static final String TAG = "HttpHandler";
	
	/**
	 * In milliseconds. newHttpClient uses it as the connection timeout.
	 */
	private static int connectTimeout = 10000;
	private static int readTimeout = 10000;
	/**
	 * Shared by every request in the process. An entry stays until putIntoHeader replaces it or it
	 * is removed from the map directly.
	 */
	public static Map<String, String> Header = new HashMap<String, String>();
	
	public static byte[] getForBytes(String url, IForm form){
		if (form != null) {
			url += form.loadGetUrl();
		}
		byte[] result = null;
		HttpGet httpGet = new HttpGet(url);
		// 头部数据
		Iterator<Map.Entry<String, String>> it = Header.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> en = it.next();
			String key = en.getKey();
			httpGet.addHeader(key, Header.get(key));
		}
		try {
			HttpClient httpclient = newHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpGet);
			int res = httpResponse.getStatusLine().getStatusCode();
			// Only exactly 200 counts, so 201 or 204 fall into the error branch and give null.
			if (res == 200) {
				result = EntityUtils.toByteArray(httpResponse.getEntity());
			} else {
				Log.e(TAG, url);
				Log.e(TAG, "--------------" + res + "错误--------------");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getForString(String url, IForm form){
		if (form != null) {
			url += form.loadGetUrl();
		}
		String result = null;
		HttpClient httpclient = newHttpClient();
		HttpGet httpGet = new HttpGet(url);
		// 头部数据
		Iterator<Map.Entry<String, String>> it = Header.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> en = it.next();
			String key = en.getKey();
			httpGet.addHeader(key, Header.get(key));
		}
		try {
			HttpResponse httpResponse = httpclient.execute(httpGet);
			int res = httpResponse.getStatusLine().getStatusCode();
			if (res == 200) {
				// EntityUtils.toString uses the charset the response declares, or ISO-8859-1 when
				// none is declared.
				result = EntityUtils.toString(httpResponse.getEntity());
			} else {
				Log.e(TAG, url);
				Log.e(TAG, "--------------" + res + "错误--------------");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static byte[] postForBytes(String url, IForm form){
		byte[] result = null;
		HttpPost httppost = new HttpPost(url);
		HttpClient httpclient = newHttpClient();
		// 头部数据
		Iterator<Map.Entry<String, String>> it = Header.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> en = it.next();
			String key = en.getKey();
			httppost.addHeader(key, Header.get(key));
		}
		
		MultipartEntity multipartEntity = null;
		try {
			if (form != null) {
				multipartEntity = form.loadMultipartEntity();
			}
			
			// With no form the entity stays null, so the POST is sent with no body.
			httppost.setEntity(multipartEntity);
			HttpResponse response = httpclient.execute(httppost);
			int res = response.getStatusLine().getStatusCode();
			if (res == 200) {
				result = EntityUtils.toByteArray(response.getEntity());
			} else {
				Log.e(TAG, url);
				Log.e(TAG, "--------------" + res + "错误--------------");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String postForString(String url, IForm form){
		String result = null;
		HttpPost httppost = new HttpPost(url);

		// 头部数据
		Iterator<Map.Entry<String, String>> it = Header.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> en = it.next();
			String key = en.getKey();
			httppost.addHeader(key, Header.get(key));
		}
		
		MultipartEntity multipartEntity = null;
		try {
			if (form != null) {
				multipartEntity = form.loadMultipartEntity();
			}
			
			httppost.setEntity(multipartEntity);
			HttpClient httpclient = newHttpClient();
			HttpResponse response = httpclient.execute(httppost);
			int res = response.getStatusLine().getStatusCode();
			if (res == 200) {
				result = EntityUtils.toString(response.getEntity());
			} else {
				Log.e(TAG, url);
				Log.e(TAG, "--------------" + res + "错误--------------");
			}
		} catch (Exception e) {
			// Logs the URL here as well, so a failing request can be traced.
			Log.e(TAG, url);
			e.printStackTrace();
		}
		return result;
	}
	
	public static File postDownloadFile(String url, IForm form, String filePath, String fileName){
		File file = null;
		HttpPost httppost = new HttpPost(url);

		// 头部数据
		Iterator<Map.Entry<String, String>> it = Header.entrySet().iterator();
		while (it.hasNext()) {
			String key = it.next().getKey();
			httppost.addHeader(key, Header.get(key));
		}
		
		MultipartEntity multipartEntity = null;
		try {
			if (form != null) {
				multipartEntity = form.loadMultipartEntity();
			}
			
			httppost.setEntity(multipartEntity);
			HttpClient httpclient = newHttpClient();
			HttpResponse response = httpclient.execute(httppost);
			int res = response.getStatusLine().getStatusCode();
			if (res == 200) {
				// file
				InputStream inputStream = response.getEntity().getContent();
				// The whole response is held in memory before anything is written to disk.
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while( (len = inputStream.read(buffer)) != -1 ){
					outStream.write(buffer, 0, len);
				}
				byte[] resultByte = outStream.toByteArray();
				// Creates the directory and any missing parent directories on first use.
				if (!new File(filePath).exists()) {
					new File(filePath).mkdirs();
				}
				// The two parts are joined without a separator, so filePath must end with one:
				// "/data/x/" and "a.png" give "/data/x/a.png".
				file = new File(filePath + fileName);
				// Overwrites an existing file of the same name.
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				fileOutputStream.write(resultByte);
				fileOutputStream.flush();
				fileOutputStream.close();
				outStream.close();
				inputStream.close();
			} else {
				Log.e(TAG, url);
				Log.e(TAG, "--------------" + res + "错误--------------");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}
	
	/**
	 * @param url
	 * @param form
	 * @return
	 */
	public Bitmap postForBitmap(String url, IForm form) {
		// Unlike the other request methods this one is an instance method, so it needs an
		// HttpHandler object.
		Bitmap bitmap = null;
		HttpPost httppost = new HttpPost(url);
		// 头部数据
		Iterator<Map.Entry<String, String>> it = Header.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> en = it.next();
			String key = en.getKey();
			httppost.addHeader(key, Header.get(key));
		}
		
		MultipartEntity multipartEntity = null;
		try {
			if (form != null) {
				multipartEntity = form.loadMultipartEntity();
			}
			httppost.setEntity(multipartEntity);
			
			HttpClient httpclient = newHttpClient();
			HttpResponse response = httpclient.execute(httppost);
			
			// Check the response code is correct
			int res = response.getStatusLine().getStatusCode();
			if (res == 200) {
				InputStream inputStream = response.getEntity().getContent();
				// decodeStream returns null when the body is not an image it can decode, so a null
				// result means either a failed request or unreadable image data.
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} else {
				Log.e(TAG, url);
				Log.e(TAG, "--------------" + res + "错误--------------");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * 检测网络连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// When there is no active network the method returns false rather than throwing.
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network != null) {
			return network.isAvailable();
		}
		return false;
	}
	
	/**
	 * Wifi是否开启
	 * @param context
	 * @return
	 */
	public static boolean isOpenWifi(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifi.isWifiEnabled();
	}
	
	/**
	 * 2G/3G数据连接是否开启
	 * @param context
	 * @return
	 */
	public static boolean is3gDataActive(Context context) {
		boolean result = false;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int state  = tm.getDataState();
		// A connection that is still being set up also counts as active; the suspended and
		// disconnected states give false.
		switch (state) {
		case TelephonyManager.DATA_CONNECTING:
		case TelephonyManager.DATA_CONNECTED:
			result = true;
			break;
		}
		return result;
	}
	
	public static boolean ping(String ip) {
		try {
			URL url = new URL(ip);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only the connect step is limited to 3 s; reading the response uses the default read
			// timeout.
			conn.setConnectTimeout(3000);
			conn.connect();
			int code = conn.getResponseCode();
			conn.disconnect();
			Log.e("HttpHandler", "PING内网地址返回结果："+code);
			// Any HTTP status, 404 included, counts as reachable. Failures arrive as exceptions
			// and return false in the catch.
			if (code == 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 添加Header参数
	 * @param type
	 * @param data
	 */
	public static void putIntoHeader(String type, String data) {
		// Replaces any earlier value under the same name, and the header is sent on every later
		// request from this class.
		Header.put(type, data);
	}
	
	public static HttpClient newHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
        // Both limits are in milliseconds. SoTimeout bounds each wait for data once the connection
        // is made.
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, readTimeout);
		return new DefaultHttpClient(httpParameters);
	}
}
