/*
 * Holds the string key names for the current user, friend list, screen density and size, device
 * model and id, OS version and app version values.
 */
package com.ew.mmad.util;

public class SessionConfig {

	/**
	 * The fields are public and not final, so any code can reassign a key at runtime.
	 */
	public static String USER = "current_user";

	public static String FRIENDS = "friend_list";

	public static String DENSITY = "screen_density";

	public static String DENSITY_DPI = "screen_density_dpi";

	public static String WIDTH = "screen_width";

	public static String HEIGHT = "screen_height";

	public static String MODEL = "MODEL";

	public static String DEVICE_ID = "deviceId";

	public static String OS_VERSION = "osversion";

	/** android verion name */
	public static String APP_VERSION = "appversion";

	/** android verion code */
	public static String APP_VERSION_CODE = "APP_VERSION_CODE";
}
