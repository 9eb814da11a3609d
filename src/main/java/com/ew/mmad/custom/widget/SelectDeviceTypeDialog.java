/*
 * Shows a two-option device-type picker whose radio buttons are preselected from the stored
 * SptConfig.DEVICE_TYPE name. On confirm it hands the localized name of the checked option to
 * OnResult.setTime, then dismisses. The checked-change listener keeps the int type and the name
 * typeName in step. setDeviceType writes type back to preferences, which the dialog itself does
 * not call. The title has to be set before the dialog is shown, because onCreate reads it only
 * once.
 */
package com.ew.mmad.custom.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ew.mmad.R;
import com.ew.mmad.util.SptConfig;

import telvino.tool.SharedPreferencesTool;

public class SelectDeviceTypeDialog extends Dialog {
	private final static String TAG = "com.ew.mmad.custom.widget.SelectDeviceTypeDialog";
	Context context;
	TextView mClose;
	TextView mYes;
	RadioButton mDeviceTypeGsmRbn;
	RadioButton mDeviceTypeBtRbn;
	TextView title;
	RadioGroup mRadioGroup;
	/**
	 * Selected option: 0 for GSM, 1 for BT, as set by the checked-change listener and read by
	 * setDeviceType.
	 */
	int type;
	String typeName;

	String _title;
	String _content;
	OnResult onResult;
	SharedPreferencesTool spt;
	public SelectDeviceTypeDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		spt = new SharedPreferencesTool(context);
	}

	public SelectDeviceTypeDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		spt = new SharedPreferencesTool(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_device_type);
		title = (TextView) findViewById(R.id.title);
		mClose = (TextView) findViewById(R.id.dialog_device_type_close);
		mYes = (TextView) findViewById(R.id.dialog_device_type_yes);
		mDeviceTypeGsmRbn = (RadioButton) findViewById(R.id.dialog_device_type_gsm);
		mDeviceTypeBtRbn = (RadioButton) findViewById(R.id.dialog_device_type_bt);
		mRadioGroup = (RadioGroup) findViewById(R.id.dialog_device_type_radiogroup);
		// The listener is registered before the preselection below, so the setChecked call there
		// fires it. As a result, type and typeName already hold the stored choice when the user
		// confirms without touching the buttons.
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(checkedId == R.id.dialog_device_type_gsm){
							type = 0;
							typeName = context.getString(R.string.moe_title_device_type_gsm);
						}else if(checkedId == R.id.dialog_device_type_bt){
							type = 1;
							typeName = context.getString(R.string.moe_title_device_type_bt);
						}
					}
				});
		mDeviceTypeGsmRbn.setText("  "+context.getString(R.string.moe_title_device_type_gsm));
		mDeviceTypeBtRbn.setText("  "+context.getString(R.string.moe_title_device_type_bt));
		// Preselect the stored device type
		String type = spt.getString(SptConfig.DEVICE_TYPE, context.getString(R.string.moe_title_device_type_gsm));
		Log.v(TAG, "type = "+type);
		if(type.equals(context.getString(R.string.moe_title_device_type_gsm))){
			mDeviceTypeGsmRbn.setChecked(true);
		}else{
			mDeviceTypeBtRbn.setChecked(true);
		}
		
		if (_title != null)
			title.setText(_title);

		mClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onResult != null)
					onResult.close();
				dismiss();
			}
		});
		mYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onResult != null)
					onResult.setTime(typeName);
				Log.v(TAG, "typeName = "+typeName);
				dismiss();
			}
		});
	}

	public void setTitle(String title) {
		// Only onCreate reads this value, so it takes effect only if called before the dialog is
		// first shown.
		_title = title;
	}
	
	public void setDeviceType(){
		// Any type other than 0 stores the BT name.
		if(type == 0){
			spt.putString(SptConfig.DEVICE_TYPE, context.getString(R.string.moe_title_device_type_gsm));
		}else{
			spt.putString(SptConfig.DEVICE_TYPE, context.getString(R.string.moe_title_device_type_bt));
		}
	}

	public void setOnResult(OnResult onResult) {
		this.onResult = onResult;
	}

	/**
	 * close reports a cancel; setTime receives the chosen device-type name, not a time.
	 */
	public interface OnResult {
		public void close();

		public void setTime(String time);
	}
}
