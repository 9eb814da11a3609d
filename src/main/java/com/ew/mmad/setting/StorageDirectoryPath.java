/*
 * Returns the external storage root directory as a path string from Environment.
 */
package com.ew.mmad.setting;

import android.os.Environment;

/**
 * 获取SD卡的全路径
 */
public class StorageDirectoryPath {
public static String getStorageDirectoryPath(){
	return Environment.getExternalStorageDirectory().toString();
}
}
