package com.ew.mmad.custom.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.ew.mmad.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Data row for the body: height and weight, and in the row's title the sex, the age (from the
 * birthday in epoch milliseconds, when known) and the BMI.
 */
public class DataPhysicalLine extends DataLine {

	public DataPhysicalLine(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.data_physical_line, R.id.date_physical_line_arrow);
	}

	public void setText(float height, float weight, String sex, String birthday) {
		text(R.id.txt_title_high_value, String.format(Locale.US, "%.0f", height));
		text(R.id.txt_title_low_value, String.format(Locale.US, "%.1f", weight));
		StringBuilder title = new StringBuilder(sex == null ? "" : sex);
		long birth = birthday == null || birthday.isEmpty() ? 0 : Long.parseLong(birthday);
		if (birth != 0) {
			Calendar c = Calendar.getInstance();
			int now = c.get(Calendar.YEAR);
			c.setTimeInMillis(birth);
			title.append(' ').append(now - c.get(Calendar.YEAR)).append("岁");
		}
		if (height > 0) {
			title.append(String.format(Locale.US, " BMI %.1f", weight / (height / 100) / (height / 100)));
		}
		text(R.id.txt_title_main, title.toString().trim());
	}
}
