package telvino.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The app-wide in-memory store: values put by one screen are read by the others.
 */
public class Session {

	private static Session session;
	private final Map<String, Object> map = new HashMap<String, Object>();

	private Session() {
	}

	/**
	 * One instance per process; every access locks it, so screens on other threads see the same
	 * values.
	 */
	public static synchronized Session getSession() {
		if (null == session) {
			session = new Session();
		}
		return session;
	}

	public synchronized Object get(String key) {
		return map.get(key);
	}

	public synchronized void put(String key, Object value) {
		// A null value is stored, and get cannot tell it from a missing key.
		map.put(key, value);
	}

	public synchronized Object remove(String key) {
		return map.remove(key);
	}
}
