package com.ew.mmad.custom.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ew.mmad.R;

/**
 * Data row for blood pressure: the latest high and low values.
 */
public class DataBloodLine extends DataLine {

	public DataBloodLine(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.data_blood_line, R.id.date_blood_line_arrow);
	}

	public void setText(String high, String low) {
		text(R.id.txt_title_high_value, high);
		text(R.id.txt_title_low_value, low);
	}
}
