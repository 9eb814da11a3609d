/*
 * Asks the user whether to install a new client, then downloads the package and opens the system
 * installer. install(url, ...) records the URL and shows a confirm dialog, and its positive button
 * starts the UpdateVersion task. That task shows a progress dialog, downloads into temp.apk under
 * the shared storage folder on a worker thread, and polls progress every 500 ms on the main
 * thread. When it ends it either shows errorMessage or calls install(path), which opens the file
 * with an install intent.
 */
package telvino.tool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import telvino.util.StringHandler;

import java.io.File;
import java.io.IOException;

public class InstallPackage {
	Handler handler;
	Context context;
	/**
	 * These are the texts shown to the user; the setters replace errorMessage and downloadMessage
	 * before the task reads them.
	 */
	String url, errorMessage = "服务器繁忙，请稍后再试", downloadMessage = "正在下载新版本客户端……", url_null = "下载地址为空";
	ToastTool toast;
	
	public InstallPackage(Context context) {
		this.context = context;
		toast = ToastTool.getToast(context);
	}
	
	public void install(String url, String title, String message, String install_button, String cancel_button) {
		// A null or empty URL shows url_null and returns before any dialog, leaving the previous
		// url in place.
		if (null == url || StringHandler.isEmpty(url)) {
			toast.showMessage(url_null, Toast.LENGTH_SHORT);
			return;
		} else {
			this.url = url;
		}
		
		// Each null text falls back to its default, so callers may pass null for any of the four.
		message = (null == message) ? "是否立即安装？" : message;
		title = (null == title) ? "安装提示" : title;
		install_button = (null == install_button) ? "立即安装" : install_button;
		cancel_button = (null == cancel_button) ? "稍后安装" : cancel_button;
		
		AlertDialog.Builder version_builder = new AlertDialog.Builder(context);
		version_builder.setTitle(title);
		version_builder.setMessage(message);
		version_builder.setPositiveButton(install_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Started only after the dialog closes; the task reads this.url set above.
				new UpdateVersion().execute();
			}
		});
		version_builder.setNegativeButton(cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			
		});
		version_builder.show();
	}
	
	/**
	 * Runs chmod 777 on the file in a separate process without waiting for it, then hands the file
	 * to the installer with the package MIME type.
	 */
	public void install(String path) {
		String cmd = "chmod 777 " + path;
		Runtime runtime = Runtime.getRuntime();
		try {
			@SuppressWarnings("unused")
			Process process = runtime.exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}
	
	public void setDownloadMessage(String message) {
		this.downloadMessage = message;
	}
	
	private class UpdateVersion extends AsyncTask<Object, Object, Object> {
		/**
		 * pd is made in onPreExecute on the main thread; value stays 0 on success and becomes -1
		 * on any failure, which onPostExecute checks.
		 */
		ProgressDialog pd;
		int value = 0;
		String path;
		
		@Override
		protected Object doInBackground(Object... params) {
			// Built first so that the static FileHandler.SDPATH is set before it is read below.
			FileHandler fh = new FileHandler(context);
			try {
				File temp = new File(FileHandler.SDPATH + FileHandler.Path);
				if (!temp.exists()) {
					temp.mkdirs();
				}
				// Always the same file name, so each download replaces the previous package.
				path = FileHandler.SDPATH + FileHandler.Path + "temp.apk";
				// deleteFile expects a path relative to the storage folder
				fh.deleteFile("temp.apk");
				File file = new File(path);
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The poll runs on the main-thread handler made in onPreExecute, while the
				// download itself runs below on this worker thread.
				final FileDownloadThread fdt = new FileDownloadThread(url, file);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Sends the downloaded and total sizes to onProgressUpdate, then
						// reschedules itself every 500 ms until the download is finished or
						// stopped.
						publishProgress(fdt.getDownloadSize(), fdt.getFileSize());
						if(fdt.isFinished() || fdt.isStop()){
				            handler.removeCallbacks(this);
			            } else{
				            handler.postDelayed(this, 500);
			            }
					}
				});
				// Calls run, not start, so the download executes synchronously here and
				// doInBackground returns only after it ends.
				fdt.run();
				// The download has ended: the progress poll stops, and only a whole file is installed.
				fdt.stop();
				// Anything other than a finished download with flag 0 counts as a failure.
				if (!fdt.isFinished() || fdt.getFlag() != 0) {
					value = -1;
				}
	        } catch (Exception e) {
	        	value = -1;
	        }
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Both values must be Long, as published by the poll above.
			long c = (Long) values[0];
			long s = (Long) values[1];
			pd.setMessage(downloadMessage + "\n" + StringHandler.getVolume(c) + " / " + StringHandler.getVolume(s));
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Made cancelable again so that cancel can close the dialog that onPreExecute locked.
			pd.setCancelable(true);
			pd.cancel();
			if (-1 == value) {
				toast.showMessage(errorMessage, Toast.LENGTH_SHORT);
			} else {
				install(path);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// Created here because onPreExecute runs on the main thread, so the posted progress
			// polls run there too.
			handler = new Handler();
			pd = new ProgressDialog(context);
			pd.setMessage(downloadMessage);
			pd.show();
			// Blocks back-button dismissal for the whole download.
			pd.setCancelable(false);
			super.onPreExecute();
		}
	}
}
