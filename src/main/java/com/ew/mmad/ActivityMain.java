/*
 * Main screen: a tab host whose five tabs each run their own activity, switched by five radio
 * buttons. onCreate builds the tabs in setupIntent before checking the middle button, because
 * onCheckedChanged uses mainTabHost to change tabs. Checking a button selects the tab with the
 * matching tag and calls setTextColorGroup, which turns that button orange and the rest white.
 */
package com.ew.mmad;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.ew.mmad.measure.ActivityMeasureBlood;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class ActivityMain extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	
	private RadioGroup mRadioGroup;
	private RadioButton radio_button0;
	private RadioButton radio_button1;
	private RadioButton radio_button2;
	private RadioButton radio_button3;
	private RadioButton radio_button4;
	private TabHost mainTabHost;
	private Intent aIntent;
	private Intent bIntent;
	private Intent cIntent;
	private Intent dIntent;
	private Intent eIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengUpdateAgent.update(this);//检测更新
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_main);
		
		aIntent = new Intent(this, ActivityData.class);
		bIntent = new Intent(this, ActivityFriends.class);
		cIntent = new Intent(this, ActivityMeasureBlood.class);
		dIntent = new Intent(this, ActivityDiagnose.class);
		eIntent = new Intent(this, ActivityServe.class);
		
		mRadioGroup = (RadioGroup)findViewById(R.id.main_radio);
		radio_button0 = (RadioButton)findViewById(R.id.radio_button0);
		radio_button0.setOnCheckedChangeListener(this);
		radio_button1 = (RadioButton)findViewById(R.id.radio_button1);
		radio_button1.setOnCheckedChangeListener(this);
		radio_button2 = (RadioButton)findViewById(R.id.radio_button2);
		radio_button2.setOnCheckedChangeListener(this);
		radio_button3 = (RadioButton)findViewById(R.id.radio_button3);
		radio_button3.setOnCheckedChangeListener(this);
		radio_button4 = (RadioButton)findViewById(R.id.radio_button4);
		radio_button4.setOnCheckedChangeListener(this);
		
		// Must run before setChecked below, since the check fires onCheckedChanged, which needs
		// mainTabHost.
		setupIntent();
		setTextColorGroup(2);
		// Starts on tab C_TAB by checking the middle button, which triggers onCheckedChanged
		// instead of selecting the tab directly.
		radio_button2.setChecked(true);
		
	}
	
	/**
	 * Highlights only the button at index i (0 to 4). For example i=2 turns button2 orange and the
	 * other four white, and any value outside 0 to 4 leaves all five white.
	 */
	@SuppressWarnings("deprecation")
	private void setTextColorGroup(int i){
		if(i==0){
			radio_button0.setTextColor(getResources().getColor(R.color.orange));
		}else{
			radio_button0.setTextColor(getResources().getColor(R.color.white));
		}
		if(i==1){
			radio_button1.setTextColor(getResources().getColor(R.color.orange));
		}else{
			radio_button1.setTextColor(getResources().getColor(R.color.white));
		}
		if(i==2){
			radio_button2.setTextColor(getResources().getColor(R.color.orange));
		}else{
			radio_button2.setTextColor(getResources().getColor(R.color.white));
		}
		if(i==3){
			radio_button3.setTextColor(getResources().getColor(R.color.orange));
		}else{
			radio_button3.setTextColor(getResources().getColor(R.color.white));
		}
		if(i==4){
			radio_button4.setTextColor(getResources().getColor(R.color.orange));
		}else{
			radio_button4.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		// Calls with isChecked false are ignored, so only a newly checked button switches the tab.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				mainTabHost.setCurrentTabByTag("A_TAB");
				setTextColorGroup(0);
				break;
			case R.id.radio_button1:
				mainTabHost.setCurrentTabByTag("B_TAB");
				setTextColorGroup(1);
				break;

			case R.id.radio_button2:
				mainTabHost.setCurrentTabByTag("C_TAB");
				setTextColorGroup(2);
				break;

			case R.id.radio_button3:
				mainTabHost.setCurrentTabByTag("D_TAB");
				setTextColorGroup(3);
				break;

			case R.id.radio_button4:
				mainTabHost.setCurrentTabByTag("E_TAB");
				setTextColorGroup(4);
				break;
			}
		}
	}
	
	/**
	 * Adds five tabs tagged A_TAB to E_TAB in order; these tags must match the ones used in
	 * onCheckedChanged.
	 */
	private void setupIntent() {
		this.mainTabHost = getTabHost();

        mainTabHost.addTab(buildTabSpec("A_TAB", R.string.map, R.drawable.tab_bottom_icon_1_n, this.aIntent));
        mainTabHost.addTab(buildTabSpec("B_TAB", R.string.db, R.drawable.tab_bottom_icon_2_n, this.bIntent));
        mainTabHost.addTab(buildTabSpec("C_TAB", R.string.union, R.drawable.tab_bottom_icon_3_n, this.cIntent));
        mainTabHost.addTab(buildTabSpec("D_TAB", R.string.mailbox, R.drawable.tab_bottom_icon_4_n, this.dIntent));
        mainTabHost.addTab(buildTabSpec("E_TAB", R.string.more, R.drawable.tab_bottom_icon_5_n, this.eIntent));
	}
	
	/**
	 * Builds a tab with a label, an icon and an Intent as content, so the tab host starts that
	 * activity inside the tab.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
	    return this.mainTabHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon)).setContent(content);
	} 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
