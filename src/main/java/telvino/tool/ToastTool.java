/*
 * Keeps one ToastTool and the last Toast it made, cancelling that toast before showing the next so
 * that messages never queue up.
 */
package telvino.tool;

import android.content.Context;
import android.widget.Toast;

/**
 * One shared Toast: a new message replaces the one still showing.
 */
public class ToastTool {

	private static ToastTool instance;
	private Toast toast;
	private Context context;

	private ToastTool(Context context) {
		// The application context, when there is one, is kept so the long-lived singleton does not
		// hold an activity.
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}

	public static ToastTool getToast(Context context) {
		// Only the first caller's context is kept.
		if (null == instance) {
			instance = new ToastTool(context);
		}
		return instance;
	}

	public void showMessage(String message, int duration) {
		if (null != toast) {
			toast.cancel();
		}
		toast = Toast.makeText(context, message, duration);
		toast.show();
	}
}
