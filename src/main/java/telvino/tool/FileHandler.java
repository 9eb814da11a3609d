/*
 * Stores and reads files in a folder on external storage, built from the storage root, the shared
 * Path segment and a caller's sub-folder. The constructor fills the static root paths once, and
 * every instance reuses them. Each instance also records whether storage was mounted when it was
 * built. store and storeWithExtension copy a stream into a newly named file and return its path
 * relative to the storage folder, which is the same form that getFileStream and deleteFile take
 * back.
 */
package telvino.tool;

import android.content.Context;
import android.os.Environment;

import telvino.util.StringHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHandler {
	/**
	 * Static and filled only by the first constructor call, so code that reads SDPATH directly
	 * must have built a FileHandler first.
	 */
	public static String SDPATH;
	private static String FILESPATH;
	public static String CACHE;
	private Context context;
	/**
	 * Shared by all instances; setPath("app") makes it "/app/", so files land under SDPATH +
	 * "/app/" + dir.
	 */
	public static String Path = "/.klcz/";
	
	/**
	 * Fixed at construction; when false, store, storeWithExtension and getFileStream return null
	 * without touching the disk, while deleteFile still runs.
	 */
	private boolean hasSD = false;
	
	public FileHandler(Context context){
		this.context = context;
		hasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (null == SDPATH) {
			SDPATH = Environment.getExternalStorageDirectory().getPath();
		}
		if (null == FILESPATH) {
			FILESPATH = this.context.getFilesDir().getPath();
		}
		if (null == CACHE) {
			CACHE = this.context.getCacheDir().getPath();
		}
	}
	
	/**
	 * Keeps the extension of fileName and returns "dir/name" on success, or null when storage is
	 * missing or the copy throws. The input stream is read to its end but not closed here, so the
	 * caller still owns it.
	 */
	public String storeWithExtension(String dir, InputStream inputStream, String fileName) {
		String name = null;
		String savePath = SDPATH + Path + dir;
		if (this.hasSD) {
			File file = new File(savePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// Takes the text from the last dot on: "photo.v2.png" gives ".png", and a name with no
			// dot gives an empty extension.
			String s = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
			name = StringHandler.getcode(3) + s;
			
			File f = new File(savePath + "/" + name);
			OutputStream outputStream = null;
			try {
				f.createNewFile();
				outputStream = new FileOutputStream(f);
				byte[] buffer = new byte[1024];
				int len;
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
				outputStream.flush();
			} catch (IOException e) {
				// A null name makes the final return null, so callers get no path for a failed
				// copy.
				name = null;
				e.printStackTrace();
			} finally {
				try {
					if (null != outputStream) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null == name ? null : dir + "/" + name;
	}
	
	/**
	 * Does the same copy as storeWithExtension, but the stored name has no extension and the
	 * relative path is built only after the copy and flush succeed.
	 */
	public String store(String dir, InputStream inputStream) {
		String r = null;
		
		String savePath = SDPATH + Path + dir;
		if (this.hasSD) {
			//有SD卡
			File file = new File(savePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			r = StringHandler.getcode(3);
			File f = new File(savePath + "/" + r);
			OutputStream outputStream = null;
			try {
				f.createNewFile();
				outputStream = new FileOutputStream(f);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
				outputStream.flush();
				// Set only here, after the whole stream is written; the catch resets r to null.
				r = dir + "/" + r;
			} catch (IOException e) {
				r = null;
				e.printStackTrace();
			} finally {
				try {
					if (null != outputStream) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return r;
	}
	
	/**
	 * Takes the relative path returned by store and returns null when storage was not mounted at
	 * construction or the file cannot be opened; the caller must close the stream.
	 */
	public InputStream getFileStream(String fileName) {
		InputStream r = null;
		String savePath = SDPATH + Path + fileName;
		if (this.hasSD) {
			//有SD卡
			try {
				r = new FileInputStream(savePath);
			} catch (FileNotFoundException e) {
				r = null;
				e.printStackTrace();
			}
		}
		
		return r;
	}
	
	
	/**
	 * Resolves the same relative path as getFileStream; a missing file is ignored, and the result
	 * of delete is not reported.
	 */
	public void deleteFile(String fileName) {
		String savePath = SDPATH + Path + fileName;
		File file = new File(savePath);
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Wraps s in slashes and replaces the shared segment, so files written under the old segment
	 * are not found by later reads.
	 */
	public static void setPath(String s) {
		Path = ("/" + s + "/");
	}
}
