package com.ew.mmad.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ew.mmad.R;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.rochttp.util.SafeHttpUtil;

/**
 * The FAQ page, loaded from the server that mmad.server names.
 */
public class ActivityProblem extends Activity {

	/** The page's path on the server and the screen's title; the news page sets its own. */
	String page = "/medical/ordinary/problem.html", title = "常见问题";
	/**
	 * page, title and layout are read in onCreate, so a subclass assigns them before calling
	 * super.onCreate.
	 */
	int layout = R.layout.activity_problem;
	WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which would otherwise make it throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		TitleView mTitle = (TitleView) findViewById(R.id.title_view);
		mTitle.getTitleHasBack(title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webview = (WebView) findViewById(R.id.webview);
		// With its own WebViewClient, links open inside this WebView instead of going to a
		// browser.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(SafeHttpUtil.getServer() + page);
	}
}
