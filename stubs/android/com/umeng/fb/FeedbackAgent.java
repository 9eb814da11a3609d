/*
 * Stand-in for Umeng's feedback service (not served by any registry here; the service is not
 * rebuilt). It opens nothing and says so in the log.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void startFeedbackActivity() {
		Log.i("FeedbackAgent", "feedback service stand-in: no feedback screen to open");
	}
}
