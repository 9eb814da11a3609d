package com.ew.mmad.custom.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ew.mmad.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Dialog listing the birth years, from this year back 100 years; tapping one hands "yyyy" to
 * OnFinish.
 */
public class SelectTableDialog extends Dialog {

	public interface OnFinish {
		void onFinish(String value);
	}

	ListView birth_year;
	OnFinish onFinish;

	public SelectTableDialog(Context context) {
		super(context, R.style.Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_table);
		birth_year = (ListView) findViewById(R.id.birth_year);
		final List<String> years = new ArrayList<String>();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 0; i <= 100; i++) {
			years.add(String.valueOf(year - i));
		}
		birth_year.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.dialog_select_table_item, years));
		birth_year.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onFinish != null)
					onFinish.onFinish(years.get(position));
				dismiss();
			}
		});
	}

	public void setOnFinish(OnFinish onFinish) {
		this.onFinish = onFinish;
	}
}
