/*
 * Reads and writes strings and ints in the context's default SharedPreferences, one key per call.
 */
package telvino.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default SharedPreferences, read and written one key at a time.
 */
public class SharedPreferencesTool {

	private SharedPreferences sp;

	public SharedPreferencesTool(Context context) {
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(String key, String def) {
		return sp.getString(key, def);
	}

	public void putString(String key, String value) {
		// commit writes synchronously, so the value is on disk when the call returns, at the cost
		// of disk work on the calling thread.
		sp.edit().putString(key, value).commit();
	}

	public int getInt(String key, int def) {
		return sp.getInt(key, def);
	}

	public void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}
}
