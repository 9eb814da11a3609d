/*
 * Collects request parameters in three maps, for text, byte arrays and files, and creates each map
 * on its first put. For GET, HttpHandler turns the form into a query string with loadGetUrl, which
 * uses only the text values. For POST it builds a multipart body with loadMultipartEntity, which
 * uses all three maps. A later put with the same key in the same map replaces the earlier value,
 * but one key can appear once in each map.
 */
package telvino.net;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 通用Form/参数封装类
 *
 */
public class IForm {

	private Map<String, byte[]> byte_data;
	private Map<String, File> file_data;
	private Map<String, String> string_data;
	
	public void put(String type, String data) {
		if (string_data == null) {
			string_data = new HashMap<String, String>();
		}
		string_data.put(type, data);
	}
	
	public void put(String type, byte[] data) {
		if (byte_data == null) {
			byte_data = new HashMap<String, byte[]>();
		}
		byte_data.put(type, data);
	}

	public void put(String type, File file) {
		if (file_data == null) {
			file_data = new HashMap<String, File>();
		}
		file_data.put(type, file);
	}
	
	public String loadGetUrl() {
		String url = "";
		if (string_data == null) {
			return url;
		}
		// Counts the pairs so that only the first gets "?" and the rest get "&". Pairs follow
		// HashMap order, which is not fixed.
		int i = 0;
		Iterator<Map.Entry<String, String>> it = string_data.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> en = it.next();
			String key = en.getKey();
			if (i == 0) {
				// E.g. {q="a b"} gives "?q=a+b", because URLEncoder turns a space into "+".
				url += "?" + key + "="	+ stringEncode(string_data.get(key));
			} else {
				url += "&" + key + "=" + stringEncode(string_data.get(key));	
			}
			i ++ ;
		}
		return url;
	}
	
	public MultipartEntity loadMultipartEntity() throws UnsupportedEncodingException {
		MultipartEntity entity = new MultipartEntity();
		if (string_data != null) {
			Iterator<Map.Entry<String, String>> its = string_data.entrySet().iterator();
			while (its.hasNext()) {
				Map.Entry<String, String> en = its.next();
				String key = en.getKey();
				// StringBody is built with UTF-8, so text such as Chinese is sent as it is.
				StringBody body = new StringBody(string_data.get(key), Charset.forName("UTF-8"));
				entity.addPart(key, body);
			}
		}
		
		if (byte_data != null) {
			Iterator<Map.Entry<String, byte[]>> itb = byte_data.entrySet().iterator();
			while (itb.hasNext()) {
				Map.Entry<String, byte[]> en = itb.next();
				String key = en.getKey();
				// The key also serves as the part's file name.
				ByteArrayBody body = new ByteArrayBody(byte_data.get(key), key);
				entity.addPart(key, body);
			}
		}
		
		if (file_data != null) {
			Iterator<Map.Entry<String, File>> itf = file_data.entrySet().iterator();
			while (itf.hasNext()) {
				Map.Entry<String, File> en = itf.next();
				String key = en.getKey();
				FileBody body = new FileBody(file_data.get(key));
				entity.addPart(key, body);
			}
		}
		return entity;
	}
	 
	private static String stringEncode(String str) {
		String code = null;
		try {
			// A null value stays null and is appended as the text "null". If encoding fails, the
			// raw text is used.
			code = str == null ? null : URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (code == null) {
			code = str;
		}
		return code;
	}

}
