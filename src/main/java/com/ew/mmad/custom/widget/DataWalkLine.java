package com.ew.mmad.custom.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ew.mmad.R;

/**
 * Data row for steps: today's, the total and the daily average.
 */
public class DataWalkLine extends DataLine {

	public DataWalkLine(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.data_walk_line, R.id.date_walk_line_arrow);
	}

	public void setText(String today, String total, String avg) {
		text(R.id.txt_title_high_value, today);
		text(R.id.txt_title_low_value, total);
		text(R.id.txt_title_avg_value, avg);
	}
}
