/*
 * Shows the logged-in user's latest blood pressure reading and a suggestion, both fetched from the
 * server. onCreate reads the intent extras, and initView fills the fields with zero placeholders
 * and a time before any data arrives. onResume then calls loadBloodPressureData when a user is in
 * the shared Session, and the server reply overwrites the fields. The helper init sets up three
 * animated line views and registers a local broadcast receiver that shows a finished measurement
 * on them. httpToServer uploads one reading with the timestamp kept in measureWhen.
 */
package com.ew.mmad.measure;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.mmad.ActivityMeasure;
import com.ew.mmad.ActivityMore;
import com.ew.mmad.R;
import com.ew.mmad.bean.Blood;
import com.ew.mmad.bean.User;
import com.ew.mmad.bluetooth.BluetoothService;
import com.ew.mmad.custom.widget.MeasureBloodLine;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.java.util.SysTimeUtil;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import telvino.util.Session;
import telvino.util.StringHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 血压测量页面
 */
public class ActivityMeasureBlood extends Activity {
	private static final String TAG = "com.ew.mmad.measure.ActivityMeasureBlood";
	/**
	 * 标题栏
	 */
	private TitleView mTitle;
	private BluetoothService mConnectService = null;
	/**
	 * Process-wide session store; this class reads the user and the app version code from it and
	 * writes the fetched list under "bloods".
	 */
	private Session session = Session.getSession();
	/**
	 * 线的view 高压、低压、脉搏
	 */
	MeasureBloodLine mMeasureBloodLineHigh,mMeasureBloodLineLow,measureBloodLinePulse;

	/** 返回按钮 */
	private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}

	};
	/** 跳转到更多按钮 */
	private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityMeasureBlood.this, ActivityMore.class);
			startActivity(intent);
		}
	};
	/** 测量用户对象 */
	private User user;
	/** 测量时间文本框 */
	private TextView mMeasureTime;
	/** 测量高压 */
	private TextView mMeasureHighValue;
	/** 测量低压 */
	private TextView mMeasureLowValue;
	/** 测量脉搏 */
	private TextView mMeasureHeartBeat;
	/** 测量建议 */
	private TextView mSuggestion;
	private Intent mIntent;
	/** 测量时间 */
	private String mTime;
	/** 测量值 */
	private float mValue;
	/** 测量时间 */
	private int mMeasuretime;
	/**
	 * Millisecond timestamp string for the current reading, sent as uploadDate by httpToServer; it
	 * is reset at creation and again whenever the receiver gets a result.
	 */
	private String measureWhen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_measure_blood);
		mTitle = (TitleView) findViewById(R.id.title_view);
		mTitle.getTitleBackAndMenu(getResources().getString(R.string.data_xtcs),
				titleBtnLeftListener, toMoreActivityListener);
		// Gives measureWhen a value even if no measurement broadcast ever arrives.
		measureWhen = SysTimeUtil.currentTimeMillisStr();
		mIntent = getIntent();
		// When the "time" extra is absent, mTime is null; the value and measureTime extras default
		// to 0 and -1.
		mTime=mIntent.getStringExtra("time");
		mValue=mIntent.getFloatExtra("value", 0);
		mMeasuretime=mIntent.getIntExtra("measureTime", -1);
		// Must run after mTime is read, because initView shows mTime in place of the current time
		// when it is present.
		initView();
		findViewById(R.id.btn_bt_measure_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityMeasureBlood.this, ActivityMeasure.class));
			}
		});
		// The user is read after initView and before onResume; with no one logged in nothing is
		// loaded.
		user = (User) session.get(SessionConfig.USER);
	}
	
	@Override
	protected void onResume() {
		// loadBloodPressureData calls user.getAccount(), so it is skipped when no one is logged
		// in; because it runs on every resume, the screen refreshes on return from
		// ActivityMeasure.
		if (user != null)
			loadBloodPressureData();
		super.onResume();
	}
	/**
	 * 加载血压测量数据
	 */
	public void loadBloodPressureData() {
		JSONObject person = new JSONObject();
        try {
        	// Only day[3] is used, giving a window of 122 days.
        	int[] day={7,30,91,122};
        	Log.v(TAG, "******* xf session = " + session);
        	// The session must hold APP_VERSION_CODE as an Integer; the cast unboxes it.
        	int mVersion = (Integer)session.get(SessionConfig.APP_VERSION_CODE);
        	person.put("methodName", "getBPData");
        	long time = System.currentTimeMillis();
        	// The long literals keep the product in long: 122 * 86,400,000 = 10,540,800,000 ms,
        	// which would overflow an int.
        	person.put("startDate",time-day[3]* 24l * 3600l * 1000l);
        	person.put("endDate", time);
        	person.put("pointNums", day[3]);
        	person.put("account", user.getAccount());
        	person.put("version", mVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request body is the JSON text built above, and the reply is handled in the listener
        // callbacks.
        SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    Log.i("test", responseInfo.result);
                    // A status of 1 means success; any other status shows the server's "msg" as a
                    // toast.
                    if (json.getInt("status") == 1) {
                    	Gson gson = new Gson();
                    	String time ="";
                    	Log.v(TAG, " xf ActivityMeasureBlood gson = "+gson.toString());
                    	// TypeToken keeps the generic List<Blood> type, so Gson builds Blood
                    	// objects and not plain maps.
                    	Type listType = new TypeToken<List<Blood>>() {}.getType();
                    	List<Blood> bloods = gson.fromJson(json.getJSONArray("data").toString(), listType);
                    	if (bloods != null && bloods.size() > 0) {
							// 只显示第一条测量数据
							for (Blood blood : bloods) {
								mMeasureHighValue.setText(String.format("%.0f", blood.getHighVal()));
								mMeasureLowValue.setText(String.format("%.0f", blood.getLowVal()));
								mMeasureHeartBeat.setText(String.format("%d", blood.getHeartBeat()));
								// When the first record has no uploadDate, time stays "" and the
								// time label keeps the value set by initView.
								if (blood.getUploadDate()!=null){
									time = blood.getUploadDate();
								}
								
								break;
							}

							if (!(time.equals(""))) {
								// uploadDate is parsed as epoch milliseconds and then formatted by
								// SysTimeUtil.
								long longtime = Long.parseLong(time);
								mMeasureTime.setText(SysTimeUtil.currentTimeMillisStr(longtime));
							}

							// Replaces any earlier list in the session with the whole list, not
							// only the first record shown.
							session.put("bloods", bloods);
							
						}
                        // Runs even when the data list is empty; if the "suggestion" key is
                        // missing, getString throws and the catch below leaves the label
                        // unchanged.
                        String suggestion = json.getString("suggestion");
                        if (suggestion != null && !suggestion.equals("")) {
                        	mSuggestion.setText(suggestion);
                		} else {
                			mSuggestion.setText(getString(R.string.string_measure_nodate_prompt));
        				}
                    } else {
                        String msg = json.getString("msg");
                        Toast.makeText(ActivityMeasureBlood.this, msg, Toast.LENGTH_SHORT).show();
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
				// The listener's message is preferred; the exception code is shown only when that
				// message is empty.
				if (!StringHandler.isEmpty(msg)) {
					Toast.makeText(ActivityMeasureBlood.this, msg, Toast.LENGTH_SHORT).show();
				} else if (error != null) {
                    Toast.makeText(ActivityMeasureBlood.this, "error : " + error.getExceptionCode(), Toast.LENGTH_SHORT).show();
				}
			}
        });
	}
	
	/**
	 * Titles the three line views, starts their animations with placeholder values 100, 60 and 50,
	 * and then starts listening for results so the receiver finds the views ready.
	 */
	private void init() {
		mMeasureBloodLineHigh = (MeasureBloodLine) findViewById(R.id.line_blood_high);
		mMeasureBloodLineHigh.setTxtTitle(getResources().getString(R.string.data_canqian));
		mMeasureBloodLineLow = (MeasureBloodLine) findViewById(R.id.line_blood_low);
		mMeasureBloodLineLow.setTxtTitle(getResources().getString(R.string.data_canhou));
		measureBloodLinePulse = (MeasureBloodLine) findViewById(R.id.line_blood_pulse);
		measureBloodLinePulse.setTxtTitle(getResources().getString(R.string.data_shuiqian));
		mMeasureBloodLineHigh.setStopAni(false);
		mMeasureBloodLineLow.setStopAni(false);
		measureBloodLinePulse.setStopAni(false);
		mMeasureBloodLineHigh.setTxtValue("100");
		mMeasureBloodLineLow.setTxtValue("60");
		measureBloodLinePulse.setTxtValue("50");
		registerBoradcastReceiver();
		
	}
	
	private void initView() {
		/** 测量时间文本框 */
		this.mMeasureTime = (TextView)this.findViewById(R.id.measure_glucose_time);
		/** 测量高压 */
		this.mMeasureHighValue = (TextView)this.findViewById(R.id.measure_higher_value);
		/** 测量低压 */
		this.mMeasureLowValue = (TextView)this.findViewById(R.id.measure_lower_value);
		/** 测量脉搏 */
		this.mMeasureHeartBeat = (TextView)this.findViewById(R.id.measure_heart_beat);
		/** 测量建议 */
		this.mSuggestion = (TextView)this.findViewById(R.id.measure_suggestion);
		// Placeholders that stay until the server returns a record.
		mMeasureHighValue.setText("0");
		mMeasureLowValue.setText("0");
		mMeasureHeartBeat.setText("0"); 
		mSuggestion.setText("");
		String measureTime = SysTimeUtil.currentTimeMillisStr();
		if (mTime != null){
			mMeasureTime.setText(mTime);
		}else{
			mMeasureTime.setText(measureTime);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The action string must match the one the sender broadcasts; LocalBroadcastManager delivers
	 * only within this app's process.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.ew.mmad.measure.ActivityMeasureSecond.mBtMeasureBdReceiver");
		// 注册广播
		LocalBroadcastManager.getInstance(this).registerReceiver(mBtMeasureBdReceiver, myIntentFilter);
	}

	/**
	 * Stops the three animations and shows the systolic, diastolic and pulse strings from the
	 * extras "bpHight", "bpLow" and "bpHeartRate".
	 */
	private BroadcastReceiver mBtMeasureBdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.ew.mmad.measure.ActivityMeasureSecond.mBtMeasureBdReceiver")) {
				mMeasureBloodLineHigh.setStopAni(true);
				mMeasureBloodLineLow.setStopAni(true);
				measureBloodLinePulse.setStopAni(true);
				String bloodHigh = intent.getStringExtra("bpHight");
				String bloodLow = intent.getStringExtra("bpLow");
				String bloodPulse = intent.getStringExtra("bpHeartRate");
				mMeasureBloodLineHigh.setTxtValue(bloodHigh);
				mMeasureBloodLineLow.setTxtValue(bloodLow);
				measureBloodLinePulse.setTxtValue(bloodPulse);
				Log.i("Roc", "测试结果 高压：" + bloodHigh + " 低压：" + bloodLow + " 脉搏："
						+ bloodPulse);

				// Stamps the time of this reading so a later upload carries it, not the activity's
				// creation time.
				measureWhen = SysTimeUtil.currentTimeMillisStr();

				Toast.makeText(getApplicationContext(), "本次测试完毕！",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Sends one reading as a one-element "data" list; each string argument must be an integer,
	 * since Integer.parseInt throws NumberFormatException on null or non-numeric text.
	 */
	private void httpToServer(String highVal, String lowVal, String heartBeat){
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> person = new HashMap<String, Object>();
        Session session = Session.getSession();
        // Looks the user up under the key "current_user", not SessionConfig.USER as onCreate does;
        // when nothing is found, only a not-logged-in toast is shown.
        User user = (User) session.get("current_user");
        if (user != null) {
            person.put("userAccount", user.getAccount());
            int mVersion = (Integer)session.get(SessionConfig.APP_VERSION_CODE);
            person.put("highVal", Integer.parseInt(highVal));
            person.put("lowVal", Integer.parseInt(lowVal));
            person.put("heartBeat", Integer.parseInt(heartBeat));
            person.put("comment", "ceshi");
            person.put("uploadDate",measureWhen);
            list.add(person);
            Map<String,Object> data = new HashMap<String, Object>();
            data.put("methodName", "setBPData");
            data.put("version", mVersion);
            data.put("data", list);
            // The payload has the shape
            // {"methodName":"setBPData","version":v,"data":[{userAccount, highVal, lowVal,
            // heartBeat, comment, uploadDate}]}.
            SafeHttpUtil.doSafeGet(new Gson().toJson(data), new ISafeHttpUIListener() {
				
				@Override
				public void onStart() {
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
	                try {
	                    JSONObject json = new JSONObject(responseInfo.result);
	                    if (json.getInt("status") == 1) {
	                        EWLog.toast(ActivityMeasureBlood.this.getApplicationContext(), "测试数据保存成功！");
	                        // After a successful save, the session entry under "report" is
	                        // removed.
	                        Session.getSession().remove("report");
	                    } else {
	                        String msg = json.getString("msg");
	                        Toast.makeText(ActivityMeasureBlood.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	                    }
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	                // Closes the screen after any reply, whether it reports success, an error
	                // status or unparseable JSON; on onFailure the screen stays open.
	                ActivityMeasureBlood.this.finish();
				}
				
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					// Shows a toast for each progress callback during the upload.
					EWLog.toast(ActivityMeasureBlood.this.getApplicationContext(), "正在保存您的数据");
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					if (!StringHandler.isEmpty(msg)) {
						Toast.makeText(ActivityMeasureBlood.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} else if (error != null) {
						Toast.makeText(ActivityMeasureBlood.this.getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
					}
				}
            });
        } else {
            EWLog.toast(getApplicationContext(), "对不起！你没登陆账号。不能云端保存！");
        }
	
	}

}
