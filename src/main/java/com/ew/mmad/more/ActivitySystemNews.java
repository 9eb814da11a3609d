package com.ew.mmad.more;

import android.os.Bundle;

import com.ew.mmad.R;

/**
 * The system news page: the FAQ screen with the news page.
 */
public class ActivitySystemNews extends ActivityProblem {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which reads page, title and layout.
		page = "/medical/ordinary/news.html";
		title = "系统消息";
		layout = R.layout.activity_system_news;
		super.onCreate(savedInstanceState);
	}
}
