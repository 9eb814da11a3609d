/*
 * Appends timestamped lines to a log file, creating its directory first. Each write opens its own
 * append stream and closes it in finally, so several instances can share one file, as junit shows.
 */
package com.ew.mmad.java.util;

import android.annotation.SuppressLint;

import com.ew.mmad.setting.StorageDirectoryPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 写日志到文件,用于代替打印
 *  */
@SuppressLint("SimpleDateFormat")
public class LogFile {
	/**
	 * Opened as given, not joined to dirPath, so callers pass a full path.
	 */
	private String fileName;
	private String dirPath;

	public LogFile(String filePath,String fileNm)
	{
		fileName =  fileNm;
		dirPath = filePath;
	}
	
	public void write(String val)
	{
		File fp = new File(dirPath);
		if( !fp.exists() )
		{
			fp.mkdirs();
		}
		PrintStream out = null;
		try
		{
			
		    // The second argument true appends instead of truncating.
		    out = new PrintStream(new FileOutputStream(new File(fileName),true)); 
		    SimpleDateFormat sfd = new SimpleDateFormat("20yy-MM-dd HH:mm:ss SSS");
			Date date = new Date();
		    // The message follows the milliseconds with no space between.
		    out.println(sfd.format(date) +  val);
		}
		catch(FileNotFoundException e)
		{
		    e.printStackTrace();
		}
		finally
		{
			if(out != null)
		    {
		    	out.close();
		    }
		}
	}
	
	public static void junit()
	{
		String dirPath =  StorageDirectoryPath.getStorageDirectoryPath() + File.separator + "TrackData";
		LogFile sum = new LogFile(dirPath,dirPath + File.separator + "track.log");
		sum.write("LogFile class junit 开始");
				
		LogFile sum1 = new LogFile(dirPath,dirPath + File.separator + "track.log");
		sum1.write("LogFile class junit ...");
		
		LogFile sum2 = new LogFile(dirPath,dirPath + File.separator + "track.log");
		sum2.write("LogFile class junit 结束");
		
	}
}
