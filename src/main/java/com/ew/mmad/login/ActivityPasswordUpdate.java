/*
 * Lets the signed-in user change their password. onCreate binds the three inputs and reads the
 * current User from the Session under SessionConfig.USER. The click listener validates the inputs
 * and calls update, which posts a JSON request carrying Md5Util.MD5 digests of the old and new
 * passwords. On status 1 the new password is written to the user object, to the session under
 * "current_user" and to the local database row for that account, and the screen closes. The submit
 * button is disabled while a request is pending, and both network callbacks re-enable it.
 */
package com.ew.mmad.login;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ew.mmad.R;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.Md5Util;
import com.ew.rochttp.util.SafeHttpUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import telvino.util.Session;
import telvino.util.StringHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPasswordUpdate extends Activity {

	/**
	 * Old password, new password and repeated new password, in that order.
	 */
	EditText update_opwd, update_npwd, update_rpwd;
	Button btn_reg;
	Session session = Session.getSession();
	User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_password_update);

		TitleView mTitle = (TitleView) findViewById(R.id.title_view);
		btn_reg = (Button) findViewById(R.id.login_btn_reg);
		update_opwd = (EditText) findViewById(R.id.update_opwd);
		update_npwd = (EditText) findViewById(R.id.update_npwd);
		update_rpwd = (EditText) findViewById(R.id.update_rpwd);

		mTitle.getTitleBackEndOrder("修改密码", null,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityPasswordUpdate.this.finish();
					}
				}, null);
		btn_reg.setOnClickListener(listener);

		// Read once here; update() dereferences user, so the session must already hold a User
		// under SessionConfig.USER when this screen opens.
		user = (User) session.get(SessionConfig.USER);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_btn_reg:

				String opwd = update_opwd.getText().toString();
				String npwd = update_npwd.getText().toString();
				String rpwd = update_rpwd.getText().toString();

				// Emptiness is checked first, then the two new entries must match; the old
				// password is not checked locally and is left for the server to judge.
				if (StringHandler.isEmpty(opwd) || StringHandler.isEmpty(npwd)
						|| StringHandler.isEmpty(rpwd)) {
					Toast.makeText(ActivityPasswordUpdate.this, "密码信息不能为空！",
							Toast.LENGTH_SHORT).show();
				} else if (!npwd.equals(rpwd)) {
					Toast.makeText(ActivityPasswordUpdate.this, "两次输入的密码不一致！",
							Toast.LENGTH_SHORT).show();
				} else {
					// Removing the listener blocks a second submission while the request is in
					// flight; onSuccess and onFailure both reattach it.
					update(opwd, npwd);
					btn_reg.setBackgroundColor(Color.parseColor("#bbbbbb"));
					btn_reg.setText("正在提交……");
					btn_reg.setOnClickListener(null);
				}
				break;
			default:
				break;
			}
		}
	};

	public void update(String opwd, String npwd) {

		JSONObject person = new JSONObject();
		try {
			// The app version code must be in the session as an Integer, because the cast unboxes
			// it.
			int version = (Integer) session
					.get(SessionConfig.APP_VERSION_CODE);
			person.put("methodName", "updatePassword");
			person.put("account", user.getAccount());
			person.put("oldPassword", Md5Util.MD5(opwd));
			person.put("newPassword", Md5Util.MD5(npwd));
			person.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SafeHttpUtil.doSafePost(person.toString(),
				new ISafeHttpUIListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						try {
							JSONObject json = new JSONObject(responseInfo.result);
							// Only status 1 counts as success; any other status shows the server's
							// "msg" text.
							int status = json.getInt("status");
							if (status == 1) {
								Toast.makeText(ActivityPasswordUpdate.this,
										user.getNickName() + "，恭喜您密码修改成功",
										Toast.LENGTH_SHORT).show();
								// The plain new password is kept locally, while only its digest
								// was sent to the server.
								user.setPassword(npwd);
								session.put("current_user", user);
								try {
									// The row is matched by account; a DbException is only
									// printed, so the session copy is updated even if the database
									// write fails.
									DbUtils.create(ActivityPasswordUpdate.this).update(user, WhereBuilder.b("account", "=", user.getAccount()));
								} catch (DbException e) {
									e.printStackTrace();
								}
								ActivityPasswordUpdate.this.finish();
							} else {
								String msg = json.getString("msg");
								Toast.makeText(ActivityPasswordUpdate.this,
										msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after both success and failure branches and after a JSON error, so
						// the button is never left disabled once a response arrives.
						btn_reg.setBackgroundColor(Color.parseColor("#ff9416"));
						btn_reg.setText("提交");
						btn_reg.setOnClickListener(listener);

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						EWLog.toastNetError();
						btn_reg.setBackgroundColor(Color.parseColor("#ff9416"));
						btn_reg.setText("提交");
						btn_reg.setOnClickListener(listener);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reports resume and pause to MobclickAgent so the analytics library can track time spent
		// on this page.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}
}
