package com.ew.mmad.custom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the data screens: its layout, a history icon (img_history) and an arrow, both opening
 * the row's chart.
 */
class DataLine extends LinearLayout {

	private final View arrow;

	DataLine(Context context, AttributeSet attrs, int layout, int arrowId) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(layout, this, true);
		arrow = findViewById(arrowId);
	}

	public void setImgListener(View.OnClickListener listener) {
		findViewById(com.ew.mmad.R.id.img_history).setOnClickListener(listener);
	}

	public void setImgArrowListener(View.OnClickListener listener) {
		arrow.setOnClickListener(listener);
	}

	void text(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
