/*
 * Shows blood-pressure history as four line charts, one per range of 7, 30, 91 and 122 days, paged
 * in a ViewPager with matching tab labels and marker images. onResume picks the account to show,
 * loads its face image, then rebuilds each range's chart from the session cache until it reaches
 * the first range with no cache entry. There it starts a request chain: getLastBPData fetches one
 * range, caches it, fills its chart and calls itself for the next range. The fields index, last,
 * reports and data are shared between these steps and callbacks.
 */
package com.ew.mmad.history;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.mmad.ActivityMore;
import com.ew.mmad.R;
import com.ew.mmad.bean.Report;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.custom.widget.chart.LineChartView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import telvino.util.ImageResource;
import telvino.util.Session;
import telvino.util.StringHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//血压图表
public class ActivityChartBlood extends Activity {
	
	private static final String TAG = "com.ew.mmad.history.ActivityChartBlood";
	
	/**
	 * Shared store that this class reads for the current user and app version and writes for
	 * cached report lists and the latest suggestion.
	 */
	Session session = Session.getSession();
	User user;
	
	ViewPager pager;
	
	/**
	 * Each label and marker below shares its position with a page, a chart and an entry of day.
	 */
	TextView time_01,time_02,time_03,time_04;
	ImageView tag_01,tag_02,tag_03,tag_04;
	ImageView user_face;
	Button btn_xueya,btn_bushu,btn_bmi;
	TextView blood_suggest;
	ImageResource ir = ImageResource.instance();
	
	List<LineChartView> charts;
	/**
	 * Day counts for the pages; index i of day, charts, times and tags all refer to the same
	 * range.
	 */
	int[] day = {7,30,91,122};
	/**
	 * Range the next request fetches; onResume sets it and the success callback advances it.
	 */
	int index;
	/**
	 * Row 0 holds high values and row 1 low values, one column per report.
	 */
	float[][] data;
	List<Report> reports; 
	/**
	 * Page whose label is highlighted; starts at 0, so the first page change clears label 0.
	 */
	int last;
	List<TextView> times;
	List<ImageView> tags;
	/**
	 * The friend's account from the intent, or "" when absent, so it is never null once onCreate
	 * has run.
	 */
	String account2;
	/** The account whose charts are shown and cached: the friend's account2, else the user's. */
	String shown;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_chart_blood);
		
		account2 = getIntent().getStringExtra("account2");
		if (account2 == null) {
			account2 = "";
		}
		
		TitleView mTitle = (TitleView) findViewById(R.id.title_view);
		blood_suggest = (TextView)findViewById(R.id.blood_suggest);
		
		pager = (ViewPager)findViewById(R.id.chart_blood);
		user_face = (ImageView)findViewById(R.id.user_face);
		time_01 = (TextView)findViewById(R.id.time_01);
		time_02 = (TextView)findViewById(R.id.time_02);
		time_03 = (TextView)findViewById(R.id.time_03);
		time_04 = (TextView)findViewById(R.id.time_04);
		
		tag_01 = (ImageView)findViewById(R.id.tag_01);
		tag_02 = (ImageView)findViewById(R.id.tag_02);
		tag_03 = (ImageView)findViewById(R.id.tag_03);
		tag_04 = (ImageView)findViewById(R.id.tag_04);
		
		btn_xueya = (Button)findViewById(R.id.btn_xueya);
		btn_bushu = (Button)findViewById(R.id.btn_bushu);
		btn_bmi = (Button)findViewById(R.id.btn_bmi);
		btn_bushu.setOnClickListener(listener);
		btn_bmi.setOnClickListener(listener);
		
		times = new ArrayList<TextView>();
		times.add(time_01);
		times.add(time_02);
		times.add(time_03);
		times.add(time_04);
		
		tags = new ArrayList<ImageView>();
		tags.add(tag_01);
		tags.add(tag_02);
		tags.add(tag_03);
		tags.add(tag_04);

		
		mTitle.getTitleBackAndMenu(getString(R.string.data_xueya), titleBtnLeftListener, toMoreActivityListener);
		charts = new ArrayList<LineChartView>();
		// One chart per range, built before the adapter is set because getCount returns
		// charts.size().
		for(int i=0;i<day.length;i++){
			LineChartView chartView = new LineChartView(this,null);
			charts.add(chartView);
		}
		pager.setAdapter(adapter);
		//设置滑动监听
		pager.setOnPageChangeListener(page_listener);
		time_01.setOnClickListener(listener);
		time_02.setOnClickListener(listener);
		time_03.setOnClickListener(listener);
		time_04.setOnClickListener(listener);
	}
	
	ViewPager.OnPageChangeListener page_listener = new ViewPager.OnPageChangeListener(){
		@Override
		public void onPageSelected(int position) {
			// The previous page's label and marker go back to the plain look before the new page
			// gets the highlight.
			times.get(last).setBackgroundResource(0);
			times.get(last).setTextColor(0xFF585858);
			tags.get(last).setImageResource(R.drawable.ic_radio_sex_unselected);
			
			times.get(position).setBackgroundResource(R.drawable.boold_time_bg);
			times.get(position).setTextColor(0xFFFFFFFF);
			tags.get(position).setImageResource(R.drawable.ic_radio_sex_selected);
			
			last = position;
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
		@Override
		public void onPageScrollStateChanged(int state) { }
	};
	
	/**
	 * Needs user to be set and index to be below day.length, as onResume ensures before its first
	 * call.
	 */
	public void getLastBPData() {
		// The range this request fills, kept for its reply.
		final int at = index;
		JSONObject person = new JSONObject();
		try {
			int version = (Integer)session.get(SessionConfig.APP_VERSION_CODE);
			person.put("methodName", "getBPData");
			long time = System.currentTimeMillis();
			// Range start in milliseconds, computed in long arithmetic: for 30 days it is 30 ×
			// 86,400,000 = 2,592,000,000 ms before now.
			person.put("startDate", time - 1000L * 60 * 60 * 24 * day[index]);
			person.put("endDate", time);
			person.put("pointNums", day[index]);
			person.put("account", user.getAccount());
			person.put("account2", account2);
			person.put("version", version);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject json;
				try {
					json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					if (status == 1) {
						Gson gson = new Gson();
						reports = gson.fromJson(json.getJSONArray("data").toString(), new TypeToken<List<Report>>() {}.getType());
						// Cached under the account shown and the day count, e.g. "report_list<account>30";
						// onResume reuses these entries and refetches none of them.
						session.put("report_list"+shown+day[at], reports);
						
						data = new float[2][reports.size()];
						
						for(int i=0;i<reports.size();i++){
							data[0][i] = reports.get(i).getHighVal();
							data[1][i] = reports.get(i).getLowVal();
						}
						
						// Fills the chart for the range this reply belongs to, not whatever index
						// now holds.
						charts.get(at).SetInfo(data);
						// Advance only on success, and only where no later onResume started a new
						// chain at this range; a status other than 1 shows the server message and
						// ends the chain at this range.
						if(index == at && ++index < day.length){
							getLastBPData();
						}
						
					} else {
						String msg = json.getString("msg");
						Toast.makeText(ActivityChartBlood.this, msg, Toast.LENGTH_SHORT).show();
					}
					// Read for both status branches; a missing "suggestion" key throws
					// JSONException into the catch below, after any chain step has already
					// started.
					String suggestion = json.getString("suggestion").toString();
					Log.v(TAG, "suggestion =" + suggestion);
					if (suggestion != null && !suggestion.equals("")) {
						blood_suggest.setText(suggestion);
						// Stored so onResume can show it again when every chart comes from the
						// cache.
						session.put("suggestion", suggestion);					
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// The chain stops here with no cache entry for this range, so the next onResume
				// requests it again.
				EWLog.toastNetError();
			}
		});
	}
	
	private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityChartBlood.this, ActivityMore.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActivityChartBlood.this.finish();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Read on every resume, so the request and the cache key use the user current at that
		// time.
		user = (User) session.get("current_user");
		shown = account2.length() > 0 ? account2 : user.getAccount();
		//设置用户图像
		if(account2 != null && account2.length() > 0) {
			String image = this.getIntent().getStringExtra("image");
			if (image != null && image.length() > 0) {
				ir.getBitmap(user_face,image,2);
			}
		} else {
			if(!StringHandler.isEmpty(user.getImgUrl())){
				ir.getBitmap(user_face,user.getImgUrl(),2);
			}
		}
		//设置pagerview
		for(int i=0;i<day.length;i++){
			if(session.get("report_list"+shown+day[i])==null){
				index = i;
				getLastBPData();
				break;
			}else{
				reports = (List<Report>) session.get("report_list"+shown+day[i]);
				
				data = new float[2][reports.size()];
				
				for(int j=0;j<reports.size();j++){
					data[0][j] = reports.get(j).getHighVal();
					data[1][j] = reports.get(j).getLowVal();
				}
				
				charts.get(i).SetInfo(data);
				
				// Cached ranges show the last stored suggestion, because they get no reply to read
				// one from.
				Object suggestion = session.get("suggestion");
				if (suggestion != null) {
					blood_suggest.setText(suggestion.toString());
				}
			}
		}
		
		MobclickAgent.onResume(this); 
	}
	
	/**
	 * Pages are the prebuilt chart views themselves, so instantiateItem returns the view and
	 * isViewFromObject compares by identity.
	 */
	PagerAdapter adapter = new PagerAdapter() {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(charts.get(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(charts.get(position));

			return charts.get(position);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getCount() {
			return charts.size();
		}
	};
	
	/**
	 * The metric buttons open another chart with the same account2 and image extras, then finish
	 * this one so it is replaced rather than stacked. The range labels only move the pager, and
	 * onPageSelected then updates the highlight.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		     
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_bushu:
				Intent intent_bushu = new Intent(ActivityChartBlood.this,ActivityMessageWalk.class);
				intent_bushu.putExtra("account2", account2);
				String image1 = ActivityChartBlood.this.getIntent().getStringExtra("image");
				intent_bushu.putExtra("image", image1);
				startActivity(intent_bushu);
				finish();
				break;
			case R.id.btn_bmi:
				Intent intent_bmi = new Intent(ActivityChartBlood.this,ActivityChartPhysical.class);
				intent_bmi.putExtra("account2", account2);
				String image = ActivityChartBlood.this.getIntent().getStringExtra("image");
				intent_bmi.putExtra("image", image);
				startActivity(intent_bmi);
				finish();
				break;

			case R.id.time_01:
				pager.setCurrentItem(0);
				break;
			case R.id.time_02:
				pager.setCurrentItem(1);
				break;
			case R.id.time_03:
				pager.setCurrentItem(2);
				break;
			case R.id.time_04:
				pager.setCurrentItem(3);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Puts "_ " before the text and then replaces the underscore (span 0 to 1) with the bulb
	 * image, aligned to the baseline and sized to its intrinsic bounds; the space keeps the icon
	 * apart from the text.
	 */
	public static void loadSmileySpans(TextView tv){
    	String text = "_ "+tv.getText().toString();
    	SpannableString ss = new SpannableString(text);
		Drawable drawable = tv.getResources().getDrawable(R.drawable.suggest_bulb);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
		ss.setSpan(span,0,1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
    }
	
	/**
	 * Pairs with the MobclickAgent.onResume call in onResume so the analytics session is closed
	 * each time the page leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); 
	}
}
