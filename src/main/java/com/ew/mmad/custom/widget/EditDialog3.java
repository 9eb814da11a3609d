package com.ew.mmad.custom.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ew.mmad.R;

/**
 * Dialog with two inputs, height (0) and weight (1). "yes" keeps both texts, "close" leaves them
 * empty; the caller reads getValue(index) when the dialog is dismissed.
 */
public class EditDialog3 extends Dialog {

	TextView title;
	EditText content1;
	EditText content2;
	TextView btn_close;
	TextView btn_yes;
	String _title;
	String[] hints = new String[2];
	String[] values = { "", "" };

	public EditDialog3(Context context) {
		super(context, R.style.Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_edit3);
		title = (TextView) findViewById(R.id.title);
		content1 = (EditText) findViewById(R.id.content1);
		content2 = (EditText) findViewById(R.id.content2);
		btn_close = (TextView) findViewById(R.id.btn_close);
		btn_yes = (TextView) findViewById(R.id.btn_yes);
		if (_title != null)
			title.setText(_title);
		content1.setHint(hints[0]);
		content2.setHint(hints[1]);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				values[0] = content1.getText().toString().trim();
				values[1] = content2.getText().toString().trim();
				dismiss();
			}
		});
	}

	public void setTitle(String title) {
		_title = title;
	}

	public void setHint(String hint0, String hint1) {
		hints[0] = hint0;
		hints[1] = hint1;
	}

	/**
	 * 0 = height, 1 = weight; "" until "yes" is tapped.
	 */
	public String getValue(int index) {
		return values[index];
	}
}
