package com.ew.mmad.custom.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ew.mmad.R;

/**
 * Dialog with one text input. "yes" keeps the text as the value, "close" clears it; the caller
 * reads getValue() when the dialog is dismissed.
 */
public class EditDialog extends Dialog {

	TextView title;
	EditText content;
	TextView btn_close;
	TextView btn_yes;
	String _title;
	String _content;
	String value;

	public EditDialog(Context context) {
		super(context, R.style.Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_edit);
		title = (TextView) findViewById(R.id.title);
		content = (EditText) findViewById(R.id.content);
		btn_close = (TextView) findViewById(R.id.btn_close);
		btn_yes = (TextView) findViewById(R.id.btn_yes);
		if (_title != null)
			title.setText(_title);
		if (_content != null)
			content.setHint(_content);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				value = null;
				dismiss();
			}
		});
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				value = content.getText().toString();
				dismiss();
			}
		});
	}

	public void setTitle(String title) {
		_title = title;
	}

	public void setContent(String content) {
		_content = content;
	}

	/**
	 * The text entered when "yes" was tapped, else null.
	 */
	public String getValue() {
		return value;
	}
}
