/*
 * Shows a user's height, weight and BMI with a chart of recent BMI values, and lets the user enter
 * new measurements. On resume it fills the labels from the session "bmi" object. If a user is
 * logged in, it also fetches up to 20 records from the server, caches them under "bmi_list" and
 * plots at most the first seven. Tapping a value opens a two-field dialog whose checked input goes
 * to updateBMI. updateBMI shows the numbers, posts them and refetches the chart on success; on
 * network failure it saves the record to the local database. The optional "account2" and "image"
 * extras select another account and picture, and they are passed on when switching to the blood
 * pressure or walking screens.
 */
package com.ew.mmad.history;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.mmad.ActivityMore;
import com.ew.mmad.R;
import com.ew.mmad.bean.Bmi;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.EditDialog3;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.custom.widget.chart.CubeChartView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import telvino.util.ImageResource;
import telvino.util.Session;
import telvino.util.StringHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChartPhysical extends Activity
{
	/**
	 * Plots one value per BMI record, paired with a weekday index, through SetInfo.
	 */
	CubeChartView chartView;
	/**
	 * Local database for measurements whose post failed; created in onCreate.
	 */
	DbUtils db;
	/**
	 * Account viewed besides the logged-in user; never null after onCreate, and empty when the
	 * intent has no such extra.
	 */
	String account2;

	ImageView user_face;

	TextView chart_height, chart_weight, chart_bmi, bmi_suggest;;
	Button btn_xueya, btn_bushu, btn_bmi;

	Session session = Session.getSession();
	ImageResource ir = ImageResource.instance();
	User user;
	/**
	 * Records from the last successful fetch, in the order the server sent them; the same list is
	 * put in the session as "bmi_list".
	 */
	List<Bmi> bmis;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chart_physical);
		db = DbUtils.create(this);
		account2 = getIntent().getStringExtra("account2");
		// Normalised to empty so later length checks and the request field never see null.
		if (account2 == null)
		{
			account2 = "";
		}

		TitleView mTitle = (TitleView) findViewById(R.id.title_view);
		// The left title button closes this screen; the menu button opens ActivityMore.
		mTitle.getTitleBackAndMenu("身体指标", titleBtnLeftListener, toMoreActivityListener);

		chartView = (CubeChartView) findViewById(R.id.chart_blood);

		user_face = (ImageView) findViewById(R.id.user_face);
		chart_height = (TextView) findViewById(R.id.chart_height);
		chart_weight = (TextView) findViewById(R.id.chart_weight);
		chart_bmi = (TextView) findViewById(R.id.chart_bmi);

		bmi_suggest = (TextView) findViewById(R.id.bmi_suggest);
		btn_xueya = (Button) findViewById(R.id.btn_xueya);
		btn_bushu = (Button) findViewById(R.id.btn_bushu);
		btn_bmi = (Button) findViewById(R.id.btn_bmi);
		btn_xueya.setOnClickListener(listener);
		btn_bushu.setOnClickListener(listener);
		chart_height.setOnClickListener(listener);
		chart_weight.setOnClickListener(listener);
		chart_bmi.setOnClickListener(listener);

	}

	@Override
	protected void onResume()
	{
		// The user is read again on every resume; with no one logged in nothing is loaded.
		user = (User) session.get("current_user");

		// When another account is viewed, its picture comes only from the "image" extra; otherwise
		// the logged-in user's own picture is loaded.
		if (account2!=null&&account2.length()>0)
		{

			String image = getIntent().getStringExtra("image");
			if (image != null && image.length() > 0)
			{
				ir.getBitmap(user_face, image, ImageResource.ROUND);
			}

		}
		else if (user != null)
		{
			if (!StringHandler.isEmpty(user.getImgUrl()))
			{
				ir.getBitmap(user_face, user.getImgUrl(), ImageResource.ROUND);
			}
		}

		// Without a session "bmi" the labels keep their layout text; height and weight are
		// truncated to whole numbers for display.
		if (session.get("bmi") != null)
		{
			Bmi bmi = (Bmi) session.get("bmi");
			chart_height.setText(((int) bmi.getHeight()) + "cm");
			chart_weight.setText(((int) bmi.getWeight()) + "kg");

			DecimalFormat df = new DecimalFormat("0.#");
			float sBmi = 0;
			// height is in cm, so scale to kg/m²
			if (bmi.getHeight() > 1)
			{
				// For 170 cm and 65 kg: 65 × 10000 / 170 / 170 ≈ 22.49, which the "0.#" format
				// shows as "22.5". A height of 1 or less leaves 0 instead of dividing by it.
				sBmi = bmi.getWeight() * 10000 / bmi.getHeight() / bmi.getHeight();
			}

			chart_bmi.setText(df.format(sBmi));
		}

		super.onResume();
		// Fetching needs the logged-in account, so it runs only when a user is present.
		if (user != null)
			getLastBmiData();
		MobclickAgent.onResume(this);
	}

	private View.OnClickListener toMoreActivityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(ActivityChartPhysical.this, ActivityMore.class);
			startActivity(intent);
		}
	};

	/**
	 * Asks for up to 20 records for the user, plus account2 when set. On status 1 it replaces the
	 * chart with at most seven of them; any other status shows the server's message.
	 */
	public void getLastBmiData()
	{
		JSONObject person = new JSONObject();
		try
		{
			// The app version code is read from the session as an Integer and sent with each
			// request.
			int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("methodName", "getBmiData");
			person.put("count", 20);
			person.put("account", user.getAccount());
			person.put("account2", this.account2);
			person.put("version", version);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		Log.i("roc", "bmi=" + person.toString());

		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener()
		{
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				try
				{
					JSONObject json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");

					if (status == 1)
					{
						Gson gson = new Gson();
						Log.i("roc", "bmi data=" + json.getJSONArray("data").toString());
						bmis = gson.fromJson(json.getJSONArray("data").toString(), new TypeToken<List<Bmi>>()
						{
						}.getType());

						session.put("bmi_list", bmis);

						int len = bmis.size();

						// Up to 20 records are cached but only the first seven are plotted; e.g.
						// 12 records give arrays of length 7.
						if (len > 7)
						{
							len = 7;
						}

						float[] data = new float[len];

						int[] day = new int[len];
						for (int i = 0; i < len; i++)
						{
							// Same cm-to-kg/m² formula as onResume; a record with height 1 or less
							// plots as 0.
							if (bmis.get(i).getHeight() > 1)
							{
								data[i] = bmis.get(i).getWeight() * 10000 / bmis.get(i).getHeight() / bmis.get(i).getHeight();
							}
							else
							{
								data[i] = 0;
							}
							// uploadDate is parsed as epoch milliseconds; Date.getDay gives the
							// weekday, 0 for Sunday through 6 for Saturday, stored next to each
							// value.
							Date date = new Date(Long.parseLong(bmis.get(i).getUploadDate()));
							day[i] = date.getDay();
						}
						chartView.SetInfo(day, data);

					}
					else
					{
						String msg = json.getString("msg");
						Toast.makeText(ActivityChartPhysical.this, msg, 0).show();

					}

				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onStart()
			{

			}

			@Override
			public void onLoading(long total, long current, boolean isUploading)
			{
			}

			@Override
			public void onFailure(HttpException error, String msg)
			{
				// A network error only shows a generic toast; the chart keeps what it showed
				// before.
				EWLog.toastNetError();
			}
		});

	}

	View.OnClickListener listener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			Intent intent_xueya, intent_bushu;
			String image;
			switch (v.getId())
			{
			// Both navigation buttons pass the same account2 and image extras on and call finish,
			// so this screen is replaced rather than kept underneath.
			case R.id.btn_xueya:
				intent_xueya = new Intent(ActivityChartPhysical.this, ActivityChartBlood.class);
				intent_xueya.putExtra("account2", account2);
				image = getIntent().getStringExtra("image");
				intent_xueya.putExtra("image", image);
				startActivity(intent_xueya);
				finish();
				break;
			case R.id.btn_bushu:
				intent_bushu = new Intent(ActivityChartPhysical.this, ActivityMessageWalk.class);
				intent_bushu.putExtra("account2", account2);
				image = getIntent().getStringExtra("image");
				intent_bushu.putExtra("image", image);
				startActivity(intent_bushu);
				finish();
				break;
			case R.id.chart_weight:
			case R.id.chart_height:
			case R.id.chart_bmi:

				// Each of the three value labels opens the same editor, which asks for both height
				// and weight.
				final EditDialog3 dialog = new EditDialog3(ActivityChartPhysical.this);
				dialog.setTitle("修改BMI");
				dialog.setHint("请输入身高(cm)", "\t请输入体重(kg)");
				// Input is read when the dialog is dismissed, so every dismissal runs these
				// checks; if either field is empty, only a toast is shown.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialogInterface)
					{
						String _h = dialog.getValue(0);
						String _w = dialog.getValue(1);
						if (_h.length() == 0 || _w.length() == 0)
						{
							Toast.makeText(ActivityChartPhysical.this, "没有可处理的数据", 0).show();
							return;
						}
						float h;
						try
						{
							h = Float.parseFloat(_h);
						} catch (Exception e)
						{
							Toast.makeText(ActivityChartPhysical.this, "您的身高信息格式不正确！", 0).show();
							return;
						}
						// Accepted ranges are 20–280 cm and 5–240 kg, bounds included. A height
						// typed in metres, such as 1.75, is rejected here with a hint about units.
						if (h < 20 || h > 280)
						{
							Toast.makeText(ActivityChartPhysical.this, "您的身高信息不准确，注意单位是厘米哦！", 0).show();
							return;
						}

						float w;
						try
						{
							w = Float.parseFloat(_w);
						} catch (Exception e)
						{
							Toast.makeText(ActivityChartPhysical.this, "您的体重信息格式不正确！", 0).show();
							return;
						}
						if (w < 5 || w > 240)
						{
							Toast.makeText(ActivityChartPhysical.this, "您的体重信息不准确，注意单位是公斤哦！", 0).show();
							return;
						}

						updateBMI(h, w);
					}
				});
				dialog.show();

				break;
			}
		}
	};

	private View.OnClickListener titleBtnLeftListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};

	/**
	 * Shows h and w at once, then posts one record for the logged-in user as JSON: a "data" list
	 * holding a single map of account, weight, height and upload date. Without a login only the
	 * labels change, and a toast says nothing was saved to the cloud.
	 */
	@SuppressWarnings("rawtypes")
	public void updateBMI(final float h, final float w)
	{

		chart_height.setText(((int) h) + "cm");
		chart_weight.setText(((int) w) + "kg");

		DecimalFormat df = new DecimalFormat("0.#");
		float sBmi = 0;
		// For h 160 and w 50: 50 × 10000 / 160 / 160 ≈ 19.53, shown as "19.5". If either value is
		// 10 or less, the label shows 0.
		if (h > 10 && w > 10)
		{
			sBmi = w * 10000 / h / h;
		}

		chart_bmi.setText(df.format(sBmi));

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> person = new HashMap<String, Object>();

		Session session = Session.getSession();
		User user = (User) session.get("current_user");
		if (user != null)
		{
			person.put("userAccount", user.getAccount());
			int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			// Weight and height are sent as strings, e.g. 65f becomes "65.0".
			person.put("weight", "" + w);
			person.put("height", "" + h);
			person.put("uploadDate", StringHandler.formatDate(null));
			person.put("comment", "ceshi");

			list.add(person);

			Map<String, Object> data = new HashMap<String, Object>();
			data.put("methodName", "setBmiData");
			data.put("version", version);
			data.put("data", list);
			Log.i("rocbmi", "bmi mmm=" + StringHandler.formatDate(null));
			Log.i("rocbmi", "bmi data=" + data);

			Log.i("rocbmi", "bmi data.toString()=" + data.toString());

			String httpStr = new Gson().toJson(data);
			Log.i("rocbmi", "bmi httpStr=" + httpStr);

			SafeHttpUtil.doSafePost(new Gson().toJson(data), new ISafeHttpUIListener()
			{
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo)
				{
					try
					{
						JSONObject json = new JSONObject(responseInfo.result);
						int status = json.getInt("status");

						if (status == 1)
						{
							EWLog.toast(getApplicationContext(), "数据保存成功！");
							// The refetch redraws the chart with the new record. The session "bmi"
							// is changed in place, so the labels keep the new values on the next
							// onResume.
							getLastBmiData();
							if (Session.getSession().get("bmi") != null)
							{
								Bmi bmi = (Bmi) Session.getSession().get("bmi");
								bmi.setWeight(w);
								bmi.setHeight(h);
							}
						}
						else
						{
							String msg = json.getString("msg");
							Toast.makeText(getApplicationContext(), msg, 0).show();
						}

					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void onStart()
				{
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading)
				{
					EWLog.toast(getApplicationContext(), "正在保存您的数据");
				}

				@Override
				public void onFailure(HttpException error, String msg)
				{
					EWLog.toast(getApplicationContext(), "数据提交失败，稍后会为您再次提交");

					// keep the record locally so it can be submitted later
					Bmi bmi = new Bmi();

					User user = (User) Session.getSession().get("current_user");
					bmi.setUserAccount(user.getAccount());
					bmi.setComment("手动记录");
					bmi.setUploadDate(StringHandler.formatDate(null));
					bmi.setWeight(w);
					bmi.setHeight(h);

					// A false submit flag marks the saved row as not yet sent to the server.
					bmi.setSubmit(false);

					try
					{
						db.save(bmi);
					} catch (DbException e)
					{
						e.printStackTrace();
					}
				}
			});

		}
		else
		{
			EWLog.toast(getApplicationContext(), "对不起！你没登陆账号。不能云端保存！");
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with MobclickAgent.onResume, so analytics time covers only the period the screen
		// is visible.
		MobclickAgent.onPause(this);
	}
}
