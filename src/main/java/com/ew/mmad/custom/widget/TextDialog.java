/*
 * A dialog in the Dialog style that shows a title and a text from the dialog_text layout and
 * closes when its close button is tapped. setTitle and setContent only store strings, and onCreate
 * copies them into the views when the dialog is created, so they take effect only if called before
 * that.
 */
package com.ew.mmad.custom.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ew.mmad.R;

/**
 * Dialog showing a title and a text, closed by its button.
 */
public class TextDialog extends Dialog {

	TextView title;
	TextView content;
	TextView btn_close;
	String _title;
	String _content;

	public TextDialog(Context context) {
		super(context, R.style.Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_text);
		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
		btn_close = (TextView) findViewById(R.id.btn_close);
		// A null title or content leaves the layout's own text in place.
		if (_title != null)
			title.setText(_title);
		if (_content != null)
			content.setText(_content);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
}
