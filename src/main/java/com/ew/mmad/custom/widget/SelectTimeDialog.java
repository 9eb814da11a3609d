/*
 * Lets the user pick a time of day on two NumberPickers, hours 0–23 and minutes 0–59, preselected
 * from the stored SptConfig.NOTIFY value. On confirm it passes the zero-padded HH:mm string from
 * getValue to OnResult.setTime, then dismisses. The dialog reads the preference but does not write
 * it. The title has to be set before the dialog is shown.
 */
package com.ew.mmad.custom.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ew.mmad.R;
import com.ew.mmad.util.SptConfig;

import telvino.tool.SharedPreferencesTool;

import net.simonvt.numberpicker.NumberPicker;

public class SelectTimeDialog extends Dialog {
	Context context;
	TextView btn_close;
	TextView btn_yes;
	NumberPicker hour;
	NumberPicker min;

	TextView title;

	String _title;
	String _content;
	OnResult onResult;
	SharedPreferencesTool spt;
	public SelectTimeDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		spt = new SharedPreferencesTool(context);
	}

	public SelectTimeDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		spt = new SharedPreferencesTool(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_time);
		title = (TextView) findViewById(R.id.title);
		btn_close = (TextView) findViewById(R.id.btn_close);
		hour = (NumberPicker) findViewById(R.id.time_hour);
		min = (NumberPicker) findViewById(R.id.time_min);
		btn_yes = (TextView) findViewById(R.id.btn_yes);
		hour.setMaxValue(23);
		hour.setMinValue(0);
		min.setMaxValue(59);
		min.setMinValue(0);
		
		// Stored value is either "HH:mm" or the "off" marker
		String time = spt.getString(SptConfig.NOTIFY, "\u5173\u95ed");
		if(time.equals("\u5173\u95ed")){
			hour.setValue(20);
			min.setValue(0);
		}else{
			String[] str = time.split(":");
			int h = Integer.parseInt(str[0]);
			int m = Integer.parseInt(str[1]);
			hour.setValue(h);
			min.setValue(m);
		}
		
		if (_title != null)
			title.setText(_title);

		btn_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onResult != null)
					onResult.close();
				dismiss();
			}
		});
		btn_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onResult != null)
					onResult.setTime(getValue());
				dismiss();
			}
		});
	}

	public void setTitle(String title) {
		_title = title;
	}

	/**
	 * Pads single digits with a leading zero, e.g. hour 7 and minute 5 give 07:05, while 14 and 30
	 * give 14:30. Valid only after onCreate, since the pickers are looked up there.
	 */
	public String getValue() {
		String value;
		if (hour.getValue() > 9) {
			value = hour.getValue() + ":";
		} else {
			value = "0" + hour.getValue() + ":";
		}
		if (min.getValue() > 9) {
			value += min.getValue();
		} else {
			value += "0" + min.getValue();
		}
		return value;
	}

	public void setOnResult(OnResult onResult) {
		this.onResult = onResult;
	}

	/**
	 * close reports a cancel; setTime receives the formatted time.
	 */
	public interface OnResult {
		public void close();

		public void setTime(String time);
	}
}
