package com.ew.mmad.custom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ew.mmad.R;

/**
 * Settings row: an icon, a title and a SlideSwitch.
 */
public class MoreImgTxtSwitchLine extends LinearLayout {

	ImageView img_begin;
	TextView txt_title_high;
	SlideSwitch switch_end;

	public MoreImgTxtSwitchLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.more_img_txt_switch_line, this, true);
		img_begin = (ImageView) findViewById(R.id.img_begin);
		txt_title_high = (TextView) findViewById(R.id.txt_title_high);
		switch_end = (SlideSwitch) findViewById(R.id.switch_end);
	}

	public void setResource(int icon, int title) {
		img_begin.setImageResource(icon);
		txt_title_high.setText(title);
	}

	public SlideSwitch getSlideSwitch() {
		return switch_end;
	}
}
