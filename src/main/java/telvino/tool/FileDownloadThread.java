/*
 * Downloads a URL into a local file, resuming near the file's current length with an HTTP Range
 * request. The constructor reads the server's content length and picks the start offset. run
 * copies the stream in 1024-byte chunks on the calling thread until it is stopped, the end is
 * reached, or the file disappears. Other threads can poll isFinished, getDownloadSize and getFlag,
 * where 1 means storage not mounted, 2 out of memory, and 3 size unknown or read failure.
 */
package telvino.tool;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadThread {
	private static final int BUFFER_SIZE = 1024;

	private String                  path              ; 					// 文件路径

	private File                    file              ;					// 本地文件

	private long 					curPosition       ;					//	下载进度
	private long					endPosition       ;					//	文件大小
	
	/**
	 * Volatile because stop() and the progress getters run on threads other than the one running
	 * run.
	 */
	private volatile boolean        finished          = false;			// 是否下载完成

	private volatile boolean        stop              = false;			// 是否停止下载

	/**
	 * Stays 0 unless one of the error codes is set.
	 */
	int flag;
	
	public FileDownloadThread(String path, File file) {
		this.path = path;
		this.file = file;
		// Starts one buffer before the end of the file, rewriting up to its last 1024 bytes: a
		// 5000-byte file gives 3976.
		this.curPosition = file.length()-BUFFER_SIZE; 
		URL url;
		try {
			url = new URL(path);
			URLConnection conn = url.openConnection();
			endPosition = conn.getContentLength();
			
			// getContentLength returns -1 when the server sends no length.
			if(-1 == endPosition) {
				flag = 3; //无法获取文件大小
				return;
			}
		} catch (MalformedURLException e) {
			flag = 3;
			e.printStackTrace();
		} catch (IOException e) {
			flag = 3;
			e.printStackTrace();
		}
		// A complete file (3976 + 1024 == 5000) jumps to the end so run's loop never reads; a file
		// shorter than 1024 bytes gives a negative start, clamped to 0.
		if(curPosition + BUFFER_SIZE == endPosition) {
			curPosition = endPosition;
		} else if(curPosition < 0){
			curPosition = 0;
		}
	}

	public void run() {
		
		URL url = null;
		RandomAccessFile output = null;
		BufferedInputStream input = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			url = new URL(path);
			URLConnection conn = url.openConnection();
			conn.setAllowUserInteraction(true);

			// 设置下载的起点，终点
			conn.setRequestProperty("Range", "bytes=" + curPosition + "-"
					+ endPosition);
			// 使用java中的RandomAccessFile 对文件进行随机读写操作
			output = new RandomAccessFile(file, "rw");
			// 设置开始点
			output.seek(curPosition);
			input = new BufferedInputStream(conn.getInputStream());

			int len;
			// The loop also ends if the file is deleted while downloading.
			while(!stop && curPosition < endPosition && file.exists()) {	
				try{
					len = input.read(buffer, 0, BUFFER_SIZE);
					if(len == -1) break;
				} catch(IOException e){
					flag = 3;
					break;
				}
				output.write(buffer, 0, len);
				curPosition += len;
				
			}
			
			// Finished only when the length on disk exactly equals the server's length.
			if(file.length() == endPosition) this.finished = true;
		} catch (OutOfMemoryError oom) {
			flag = 2;
			oom.printStackTrace();
		}catch (IOException e) {
			
			// Keeps a read-failure code 3; otherwise it sets 1 only when external storage is not
			// mounted.
			if(flag != 3){
				// 存储卡不可用
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					flag = 1;
				}
				
			}
			e.printStackTrace();
		}finally {
			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 *  判断是否下载完毕
	 */
	public boolean isFinished() {
		return finished;
	}
	/**
	 * 返回当前下载的文件大小
	 */
	public long getDownloadSize() {
		return file.length();
	}
	/**
	 * 返回文件大小
	 */
	public long getFileSize() {
		return endPosition;
	}
	/**
	 * 停止下载
	 */
	public void stop() {
		this.stop = true;
	}
	/**
	 * 是否停止下载
	 */
	public boolean isStop(){
		return this.stop;
	}
	/**
	 * 返回下载状态标志
	 */
	public int getFlag(){
		return flag;
	}
}
