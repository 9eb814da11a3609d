package com.ew.mmad.custom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ew.mmad.R;

/**
 * Settings row: an icon, a title, and on the right either an arrow icon or a text.
 */
public class MoreImgTxtArrowLine extends LinearLayout {

	ImageView img_begin;
	TextView txt_title_high;
	ImageView img_end;
	TextView txt_end;

	public MoreImgTxtArrowLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.more_img_txt_arrow_line, this, true);
		img_begin = (ImageView) findViewById(R.id.img_begin);
		txt_title_high = (TextView) findViewById(R.id.txt_title_high);
		img_end = (ImageView) findViewById(R.id.img_end);
		txt_end = (TextView) findViewById(R.id.txt_end);
	}

	public void setIsImageResource(int icon, int endIcon, int title) {
		img_begin.setImageResource(icon);
		img_end.setImageResource(endIcon);
		img_end.setVisibility(View.VISIBLE);
		txt_end.setVisibility(View.GONE);
		txt_title_high.setText(title);
	}

	public void setIsTxtResource(int icon, String endText, int title) {
		img_begin.setImageResource(icon);
		txt_end.setText(endText);
		txt_end.setVisibility(View.VISIBLE);
		img_end.setVisibility(View.GONE);
		txt_title_high.setText(title);
	}
}
