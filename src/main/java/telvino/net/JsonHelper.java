/*
 * Reads typed values from a JSONObject and returns the caller's default when the key is absent or
 * the value cannot be converted. Conversion errors are printed and not thrown. org.json converts
 * where it can, so {"n":"12"} read with getInt gives 12, while {"n":"x"} gives the default.
 */
package telvino.net;

import telvino.util.StringHandler;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	
	public static int getInt(JSONObject json, String key, int default_value){
		try {
			if (json.has(key) && json.getString(key) != null)
				default_value = json.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return default_value;
	}
	
	public static double getDouble(JSONObject json, String key, double default_value){
		try {
			if (json.has(key) && json.getString(key) != null)
				default_value = json.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return default_value;
	}
	
	public static long getLong(JSONObject json, String key, long default_value){
		try {
			if (json.has(key) && json.getString(key) != null)
				default_value = json.getLong(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return default_value;
	}
	
	public static boolean getBoolean(JSONObject json, String key, boolean default_value){
		try {
			if (json.has(key) && json.getString(key) != null)
				default_value = json.getBoolean(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return default_value;
	}
	
	public static String getString(JSONObject json, String key, String default_value){
		try {
			// A value of any type, numbers included, is returned as its text.
			if (json.has(key))
				default_value = json.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return default_value;
	}
	
	public static Date getDate(JSONObject json, String key, Date default_value){
		try {
			// Whatever StringHandler.getDate returns is used once the key exists, so the default
			// covers only a missing key or a JSONException.
			if (json.has(key))
				default_value = StringHandler.getDate(json.getString(key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return default_value;
	}
	
}
