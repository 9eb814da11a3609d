/*
 * Shows a friend's latest health data. The friend is taken from the session's FRIENDS list by the
 * "position" extra, and a friend of type "3" is sent straight to ActivityChat. On each resume, the
 * image and arrow listeners of the three rows are wired to open the blood, physical or walk
 * history chart for the friend, and getLastUserMeasureData is requested. A status-1 reply is
 * parsed with Gson into Report, Bmi and Step, which fill the three rows; any other status shows
 * the server's msg. The chat button opens ActivityChat for the same friend, and the title buttons
 * close the screen or open ActivityMore.
 */
package com.ew.mmad.measure;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ew.mmad.ActivityMore;
import com.ew.mmad.R;
import com.ew.mmad.bean.Bmi;
import com.ew.mmad.bean.Report;
import com.ew.mmad.bean.Step;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.DataBloodLine;
import com.ew.mmad.custom.widget.DataPhysicalLine;
import com.ew.mmad.custom.widget.DataWalkLine;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.friends.ActivityChat;
import com.ew.mmad.history.ActivityChartBlood;
import com.ew.mmad.history.ActivityChartPhysical;
import com.ew.mmad.history.ActivityChartWalk;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import telvino.tool.SharedPreferencesTool;
import telvino.util.Session;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPersonalData extends Activity {
	DataBloodLine line_data_blood;
	DataPhysicalLine line_data_physical;
	DataWalkLine line_data_walk;
	Button chat;
	/**
	 * Index into the session's FRIENDS list; it is passed unchanged to ActivityChat so that screen
	 * resolves the same friend.
	 */
	int position;
	/**
	 * Taken once when the activity is constructed; every later lookup goes through this same
	 * Session instance.
	 */
	Session session = Session.getSession();
	User user;
	User friend;
	SharedPreferencesTool spt;
	Bmi bmi;
	Step step;
	Report report;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_personal);
		spt = new SharedPreferencesTool(this);

		TitleView mTitle = (TitleView) this.findViewById(R.id.title_view);

		line_data_blood = (DataBloodLine) this
				.findViewById(R.id.line_data_blood);
		line_data_physical = (DataPhysicalLine) this
				.findViewById(R.id.line_data_physical);
		line_data_walk = (DataWalkLine) this.findViewById(R.id.line_data_walk);
		chat = (Button) this.findViewById(R.id.btn_chat);

		// Falls back to 0 when the extra is missing, which selects the first friend.
		position = this.getIntent().getIntExtra("position", 0);
		List<User> friends = (List<User>) session.get(SessionConfig.FRIENDS);
		friend = friends.get(position);
		// 类型为3的好友直接进入聊天界面
		if ("3".equalsIgnoreCase(friend.getType())) {
			Intent intent = new Intent(this, ActivityChat.class);
			intent.putExtra("position", position);
			startActivity(intent);
			finish();
		}

		mTitle.getTitleBackAndMenu(friend.getNickName() + "的健康数据",
				titleBtnLeftListener, toMoreActivityListener);
		chat.setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 点击聊天，跳入到具体聊天界面
			Intent intent = new Intent(ActivityPersonalData.this,
					ActivityChat.class);
			// Only the index is passed; ActivityChat has to read the same FRIENDS list for it to
			// point at this friend.
			intent.putExtra("position", position);
			startActivity(intent);
		}
	};

	private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ActivityPersonalData.this.finish();
		}
	};

	private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityPersonalData.this,
					ActivityMore.class);
			ActivityPersonalData.this.startActivity(intent);
		}
	};

	@Override
	protected void onResume() {
		// Runs on every resume, so the latest data is requested again when returning from a chart
		// or chat screen.
		init();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void init() {
		onClickBloodHistory();
		user = (User) session.get("current_user");
		loadNewData();
	}

	/**
	 * Both the image and the arrow of each row open the same chart, each passing the friend's
	 * account as "account2" and the friend's image URL as "image".
	 */
	private void onClickBloodHistory() {
		// 跳到血压历史界面
		line_data_blood.setImgListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityPersonalData.this.startActivity(new Intent(
						ActivityPersonalData.this, ActivityChartBlood.class)
						.putExtra("account2", friend.getAccount()).putExtra(
								"image", friend.getImgUrl()));
			}
		});
		// 跳到血压历史界面
		line_data_blood.setImgArrowListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityPersonalData.this.startActivity(new Intent(
						ActivityPersonalData.this, ActivityChartBlood.class)
						.putExtra("account2", friend.getAccount()).putExtra(
								"image", friend.getImgUrl()));
			}
		});

		// 跳到体征历史界面
		line_data_physical.setImgListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityPersonalData.this.startActivity(new Intent(
						ActivityPersonalData.this,
						ActivityChartPhysical.class).putExtra("account2",
						friend.getAccount()).putExtra("image",
						friend.getImgUrl()));
			}
		});
		// 跳到体征历史界面
		line_data_physical.setImgArrowListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityPersonalData.this.startActivity(new Intent(
						ActivityPersonalData.this,
						ActivityChartPhysical.class).putExtra("account2",
						friend.getAccount()).putExtra("image",
						friend.getImgUrl()));
			}
		});

		// 跳到运动历史界面
		line_data_walk.setImgListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityPersonalData.this.startActivity(new Intent(
						ActivityPersonalData.this, ActivityChartWalk.class)
						.putExtra("account2", friend.getAccount()).putExtra(
								"image", friend.getImgUrl()));
			}
		});
		// 跳到运动历史界面
		line_data_walk.setImgArrowListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityPersonalData.this.startActivity(new Intent(
						ActivityPersonalData.this, ActivityChartWalk.class)
						.putExtra("account2", friend.getAccount()).putExtra(
								"image", friend.getImgUrl()));
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void loadNewData() {
		JSONObject myJsons = new JSONObject();
		try {
			// Unboxes the session value, so APP_VERSION_CODE must be in the session before this
			// screen loads.
			int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			myJsons.put("methodName", "getLastUserMeasureData");
			myJsons.put("account", friend.getAccount());
			myJsons.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The request asks for the selected friend's account, not the logged-in user's.
		SafeHttpUtil.doSafeGet(myJsons.toString(), new ISafeHttpUIListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Only a toast is shown; the rows keep whatever values they already had.
				EWLog.toastNetError();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jo = new JSONObject(responseInfo.result);
					// Status 1 means data is present under "data" with "bp", "bmi" and "step"
					// objects.
					if (jo.getInt("status") == 1) {
						Gson gson = new Gson();
						// 最近的血压数据
						report = gson.fromJson(jo.getJSONObject("data").get(
								"bp").toString(), Report.class);
						// The numbers are turned into strings by concatenation, e.g. highVal 120
						// becomes "120".
						line_data_blood.setText(report.getHighVal() + "",
								report.getLowVal() + "");

						// 最近的体征数据
						bmi = gson.fromJson(jo.getJSONObject("data").get("bmi")
								.toString(), Bmi.class);
						// The physical row also gets the friend's sex and birthday from the local
						// friend record, not from the reply.
						line_data_physical.setText(bmi.getHeight(),
								bmi.getWeight(), friend.getSex(), friend
										.getBirthday());

						// 最近的运动数据
						step = gson.fromJson(jo.getJSONObject("data").get(
								"step").toString(), Step.class);
						// The average is cast to int, which drops the fraction, e.g. 1234.7 is
						// shown as "1234".
						line_data_walk.setText(step.getCurCount() + "",
								step.getCount() + "", (int) step.getAvg() + "");
					} else {
						// On any status other than 1 the server's msg is shown and the rows are
						// left unchanged.
						String errMsg = jo.getString("msg");
						Toast.makeText(ActivityPersonalData.this, errMsg,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A malformed reply is only printed; no toast is shown.
					e.printStackTrace();
				}
			}
		});
	}
}
