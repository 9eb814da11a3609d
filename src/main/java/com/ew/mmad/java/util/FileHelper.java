/*
 * Static helpers for local files: take an archive's base name, create folders, empty and remove
 * folders recursively, delete single files, test existence and build timestamp file names. Removal
 * is two-step: delAllFile clears a directory's contents, recursing through delFolder, and
 * delFolder then deletes the emptied directory.
 */
package com.ew.mmad.java.util;

import android.os.Environment;

import com.ew.mmad.debug.EWLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHelper {
	/**  获取压缩包名 ，不含类型 
	 * filename dltfsj_50004540_20140202_154620-154624.tgz
	 * return strs[0] = dltfsj_50004540_20140202_154620-154624
	 * 
	 *  */
	public static String getFileNameNotType(String absFilePath )
	{
		// Only the last path segment is split, so "/x/pkg.tgz" gives "pkg.tgz".
		File f = new File(absFilePath);
		EWLog.lhloge("unzip","unzip file name=" + f.getName() + ";--absFilePath:" + absFilePath );
		EWLog.i("unzip","unzip file name=" + f.getName());
		String str = f.getName();
		String strFileName = null;
		
		// The name is split on every dot, so "a.tar.gz" yields "a"; a name with no dot leaves only
		// strs[0], the whole name.
		String[]strs = str.split("[.]");
		// The extension only feeds the logs below; a name such as ".tgz" leaves strs[0] empty.
		String type = strs.length > 1 ? strs[1] : "";
		
		EWLog.lhloge("unzip","strs [0]=" + strs[0] + " [1]=" + type);
		EWLog.i("unzip","strs [0]=" + strs[0] + " [1]=" + type);
		if(strs[0] == null)
		{
			EWLog.i("unzip","err! strFileName=" + strs[0] );
			EWLog.lhloge("unzip","err! strFileName=" + strs[0] );
		}
		else
		{
			strFileName = strs[0];
		}
		return strFileName;
	}
	
	/**
	 * Returns true when anything, file or directory, already exists at the path; otherwise returns
	 * the mkdirs result, which also creates missing parents.
	 */
	public static boolean createFolder(String strFolder)
	{
		File myFilePath = new File(strFolder);
		boolean bSuccess    = false;
        
        if(myFilePath.exists())
        {
        	bSuccess = true;
        }
        else
        {
        	bSuccess =  myFilePath.mkdirs();
        }
        
        return bSuccess;
	}
	
	public static void delFolder(String folderPath) {
		   try {
		    // Contents go first because File.delete fails on a non-empty directory; its result is
		    // not checked.
		    delAllFile(folderPath); //删除完里面所有内容
		    String filePath = folderPath;
		    filePath = filePath.toString();
		    File myFilePath = new File(filePath);
		    myFilePath.delete(); //删除空文件夹

		   } catch (Exception e) {
		    e.printStackTrace(); 
		   }
		}

	/**
	 * Keeps path itself. Returns false if path is missing or not a directory, and true only if a
	 * subdirectory was met, so a folder holding only files yields false.
	 */
	public static boolean delAllFile(String path) {
		   boolean flag = false;
		   File file = new File(path);
		   if (!file.exists()) {
		     return flag;
		   }
		   if (!file.isDirectory()) {
		     return flag;
		   }
		   String[] tempList = file.list();
		   File temp = null;
		   for (int i = 0; i < tempList.length; i++) {
		     if (path.endsWith(File.separator)) {
		       temp = new File(path + tempList[i]);
		     } else {
		       temp = new File(path + File.separator + tempList[i]);
		     }
		     if (temp.isFile()) {
		       temp.delete();
		     }
		     if (temp.isDirectory()) {
		       delAllFile(path + File.separator + tempList[i]);//先删除文件夹里面的文件
		       delFolder(path + File.separator + tempList[i]);//再删除空文件夹
		       flag = true;
		     }
		   }
		   return flag;
		}
	
	/**
	 * Directories and missing paths are left untouched.
	 */
	public static void delFile(String filePath)
	{
		File temp = new File(filePath);
		if (temp.isFile()) 
		{
			temp.delete();
		}
	}

	public static boolean exists(String filePath)
	{
		File temp = new File(filePath);
		return temp.exists();
	}
	/***
	 * 生成以当前时间命名的文件的名字( 年月日_时分秒_毫秒 )
	 */
	public static String makeNowTimeFileName()
	{
		Date date = new Date();
		// Digits are literal, so "20" precedes the two-digit year; "S" prints milliseconds
		// unpadded, one to three digits.
		SimpleDateFormat sfd = new SimpleDateFormat("20yyMMdd_HHmmss_S");
		return sfd.format(date);
	}
	
	/**
	 * Removes the "testdir" folder under external storage with its contents.
	 */
	public static void junit()
	{
		String fileDir = Environment.getExternalStorageDirectory().toString() + File.separator + "testdir";
		delFolder(fileDir);
	}
	
}
