package com.ew.roc.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.ew.roc.R;
import com.ew.roc.ui.annotation.view.RocUi;

public class MainActivity extends Activity {

	@RocUi(id = R.id.info)
	TextView info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must run after setContentView and before info is used. Nothing else in this class
		// assigns info.
		RocUiAnnotation.init(this);
		info.setText("hi roc");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
