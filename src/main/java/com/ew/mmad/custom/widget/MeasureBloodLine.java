package com.ew.mmad.custom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ew.mmad.R;

/**
 * One reading of a measurement: its title and value. While the animation runs (a measurement is
 * in progress) the value shows a running count of dots; stopping it shows the value.
 */
public class MeasureBloodLine extends LinearLayout {

	TextView txt_title_high;
	TextView txt_title_high_value;
	String value = "";
	boolean stopAni = true;
	int frame;

	private final Runnable animation = new Runnable() {
		@Override
		public void run() {
			if (!stopAni) {
				frame = (frame + 1) % 4;
				txt_title_high_value.setText("...".substring(0, frame));
				postDelayed(this, 400);
			}
		}
	};

	public MeasureBloodLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.measure_blood_data_line, this, true);
		txt_title_high = (TextView) findViewById(R.id.txt_title_high);
		txt_title_high_value = (TextView) findViewById(R.id.txt_title_high_value);
	}

	public void setTxtTitle(String title) {
		txt_title_high.setText(title);
	}

	public void setTxtValue(String value) {
		this.value = value;
		if (stopAni)
			txt_title_high_value.setText(value);
	}

	public String getTxtValue() {
		return value;
	}

	public void setStopAni(boolean stop) {
		stopAni = stop;
		removeCallbacks(animation);
		if (stop) {
			txt_title_high_value.setText(value);
		} else {
			post(animation);
		}
	}
}
