/*
 * Holds key names for user, friend list, notify time, two switches, screen width and device type;
 * USER and FRIENDS share SessionConfig's values.
 */
package com.ew.mmad.util;

public class SptConfig {

	public static String USER = "current_user";

	public static String FRIENDS = "friend_list";

	/** remind notify time */
	public static String NOTIFY = "notify_time";

	public static String STEP_SWITCH = "STEP_switch";

	/** 测量提醒 switch: 0 off, 1 on */
	public static String TEST_PROMPT_SWITCH = "TEST_PROMPT_switch";

	public static String WIDTH = "screen_width";

	public static String DEVICE_TYPE = "devict_type";
}
