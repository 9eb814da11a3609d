/*
 * Runs an email-and-password login screen. onCreate loads previously logged-in users from the
 * local database, newest first. initLoginUserName then fills the account field and avatar from the
 * first of them, and also the password when the remember flag is set. The login button validates
 * the input and sends a JSON request carrying the MD5 of the password; on status 1 it puts the
 * returned user in the session, inserts or updates its database row and opens the main screen. A
 * popup list built on the same users list lets the user pick or delete saved accounts, and a
 * dialog requests a password-reset email.
 */
package com.ew.mmad.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.mmad.ActivityMain;
import com.ew.mmad.R;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.EditDialog;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.Md5Util;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

import telvino.tool.SharedPreferencesTool;
import telvino.util.ImageResource;
import telvino.util.Session;
import telvino.util.StringHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLoginOne extends Activity {

	Session session = Session.getSession();
	private Button btn_reg;
	private Button btn_login;
	private EditText edit_account;
	private EditText edit_pwd;
	private Button btn_forget;
	// 记住密码的复选框
	private CheckBox mCheckBox;

	/**
	 * Saved users sorted by last login time, newest first, so index 0 is the most recent account.
	 * The dropdown adapter, login and the delete handler all read this list directly, so a removal
	 * must happen here and in the database together.
	 */
	List<User> users;
	private ImageButton dropdown_button;
	/**
	 * Built lazily on the first dropdown click and set back to null when the last saved user is
	 * deleted, so the next click rebuilds it.
	 */
	private PopupWindow popView;
	private DropDownAdapter dropDownAdapter;
	private LinearLayout otherLogin;
	private UMSocialService controller;

	SharedPreferencesTool spt;
	/**
	 * Account passed in the starting Intent under "account"; when non-empty it takes priority over
	 * the most recent saved user in initLoginUserName.
	 */
	String account;

	ImageView user_face;

	ImageResource ir = ImageResource.instance();

	DbUtils db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_one);
		spt = new SharedPreferencesTool(this);

		// The database handle must exist before the findAll query below and before
		// initLoginUserName, which both read saved users.
		db = DbUtils.create(this);

		account = getIntent().getStringExtra("account");
		TitleView mTitle = (TitleView) findViewById(R.id.title_view);
		btn_reg = (Button) findViewById(R.id.login_btn_reg);
		btn_login = (Button) findViewById(R.id.login_btn_login);
		edit_account = (EditText) findViewById(R.id.login_edit_account);
		edit_pwd = (EditText) findViewById(R.id.login_edit_pwd);
		btn_forget = (Button) findViewById(R.id.forget_btn_password);
		// 记住密码
		mCheckBox = (CheckBox) findViewById(R.id.login_cb_savepwd);
		dropdown_button = (ImageButton) findViewById(R.id.login_imgbtn_list);
		otherLogin = (LinearLayout) findViewById(R.id.other_btn_login);
		// 用户头像
		user_face = (ImageView) findViewById(R.id.imageView_login_user_pic);

		mTitle.getTitleBackEndOrder("登录", null, titleBtnLeftListener, null);
		// 事件监听
		btn_reg.setOnClickListener(listener);
		btn_login.setOnClickListener(listener);
		dropdown_button.setOnClickListener(listener);
		otherLogin.setOnClickListener(listener);
		btn_forget.setOnClickListener(listener);
		// 从数据库获取登录过的用户列表，按最近登录时间排序
		try {
			// The second argument asks for descending order on the "last" column, which login sets
			// to the current time in milliseconds.
			users = db.findAll(Selector.from(User.class).orderBy("last", true));
		} catch (DbException e) {
			e.printStackTrace();
		}

		// A DbException leaves users null; an empty list instead lets the size checks and the
		// adapter run without a null case.
		if (users == null)
			users = new ArrayList<User>();
		Log.i("test", "size : " + users.size());
		// Must run after users is loaded, because it reads users.get(0) to prefill the form.
		initLoginUserName();
	}

	/**
	 * 获取授权信息
	 */
	public void getAccesstoken() {
		// Requests QQ platform data through controller and reports the result only as a log entry
		// and a toast.
		controller.getPlatformInfo(ActivityLoginOne.this, SHARE_MEDIA.QQ,
				new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						// Only status 200 with a non-null map counts as success; each entry
						// becomes a "key=value" line, so a map {uid=7, name=x} gives
						// "uid=7\r\nname=x\r\n" in map iteration order.
						if (status == 200 && info != null) {
							StringBuilder sb = new StringBuilder();
							Set<String> keys = info.keySet();
							for (String key : keys) {
								sb.append(key
										+ "="
										+ info.get(key).toString()
										+ "\r\n");
							}
							Log.i("tag", "sb--->" + sb.toString());
							Toast.makeText(ActivityLoginOne.this,
									"QQ返回值--->" + sb.toString(),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ActivityLoginOne.this, "网络异常",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * 各按钮的点击监听
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_btn_reg:
				// 将当前实例保存到会话
				session.put("ActivityLoginOne", ActivityLoginOne.this);
				Intent inr = new Intent(ActivityLoginOne.this,
						ActivityRegister.class);
				startActivity(inr);
				break;
			case R.id.login_btn_login:
				String account = edit_account.getText().toString();
				String password = edit_pwd.getText().toString();
				// Empty input is rejected before the email check, and both checks return before
				// the button is disabled, so a rejected tap leaves the button usable.
				if (StringHandler.isEmpty(account)
						|| StringHandler.isEmpty(password)) {
					Toast.makeText(ActivityLoginOne.this, "账号和密码都不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (!StringHandler.testEmail(account)) {
					Toast.makeText(ActivityLoginOne.this, "账号格式不正确",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Right after the request is issued the button is greyed, relabelled and loses its
				// listener, so repeated taps cannot send a second login. Both login callbacks
				// restore the orange background, the label and the listener.
				login(account, password);
				btn_login.setBackgroundResource(R.drawable.btn_bg_gray_select);
				btn_login.setText("登录...");
				btn_login.setOnClickListener(null);
				break;
			case R.id.login_imgbtn_list:
				// When the popup already exists, a click toggles it. On the first click it is
				// built, and shown only if at least one saved user exists, so with none it is
				// created but stays hidden.
				if (popView != null) {
					if (!popView.isShowing()) {
						popView.showAsDropDown(edit_account);
					} else {
						popView.dismiss();
					}
				} else {
					initPopView(users);
					if (users != null && users.size() > 0) {
						if (!popView.isShowing()) {
							popView.showAsDropDown(edit_account);
						} else {
							popView.dismiss();
						}
					}
				}
				break;
			case R.id.other_btn_login:
				Toast.makeText(ActivityLoginOne.this, "正在施工，敬请期待",
						Toast.LENGTH_SHORT).show();
				break;
			case R.id.forget_btn_password:
				final EditDialog dialog = new EditDialog(ActivityLoginOne.this);
				dialog.setTitle("找回密码");
				dialog.setContent("请输入您的注册邮箱");

				// The value is read when the dialog is dismissed, so the check runs however it
				// closes. Empty or non-email input only shows a toast and sends nothing.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface d) {
						String account = dialog.getValue();
						if (StringHandler.isEmpty(account)
								|| !StringHandler.testEmail(account)) {
							Toast.makeText(ActivityLoginOne.this, "邮箱格式不正确",
									Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(ActivityLoginOne.this, "正在提交数据，请稍等",
								Toast.LENGTH_SHORT).show();
						resetPassword(account);
					}
				});
				dialog.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 登录，成功后将用户信息保存到数据库
	 * 
	 * @param account
	 * @param password
	 */
	public void login(final String account, final String password) {

		JSONObject person = new JSONObject();
		try {
			// The cast unboxes the session value, so the session must already hold an Integer
			// under APP_VERSION_CODE before login is called.
			final int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("methodName", "login");
			person.put("account", account);
			// Only the MD5 of the password goes into the request; the plain value stays in the
			// final parameter for the local save and the session copy.
			person.put("password", Md5Util.MD5(password));
			person.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 发送请求
		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {
			// 开始
			@Override
			public void onStart() {
			}

			// 加载中
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			// 返回成功
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					// Status 1 means success; any other status shows the server's "msg" text
					// instead.
					if (json.getInt("status") == 1) {
						// 登录成功后获取用户信息
						User user = new Gson().fromJson(json.get("data")
								.toString(), User.class);
						if (user != null) {
							Toast.makeText(ActivityLoginOne.this,
									user.getNickName() + "，欢迎您登录成功",
									Toast.LENGTH_SHORT).show();
							// 将当前用户信息保存到会话
							session.put("current_user", user);
							user.setLast(System.currentTimeMillis());
							// the password is kept only when 记住密码 is checked
							user.setPassword(mCheckBox.isChecked() ? password : "");
							// 判断是新增还是更新数据库中的用户数据
							try {
								boolean bool = false;
								if (users != null && users.size() > 0)
									for (User us : users)
										if (us.getAccount().equals(
												user.getAccount())) {
											bool = true;
											break;
										}
								if (bool)
									db.update(user, WhereBuilder.b("account", "=",
											user.getAccount()));
								else
									db.save(user);
								Log.i("test", "bool : " + bool);
							} catch (DbException e) {
								e.printStackTrace();
							}
							// the session keeps the password: the picture step logs in again with it
							user.setPassword(password);
							// 跳转到主界面
							Intent mainIntent = new Intent(ActivityLoginOne.this, ActivityMain.class);
							startActivity(mainIntent);
							// Finishing removes the login screen from the back stack, so pressing
							// back on the main screen does not return here.
							finish();
						} else
							Toast.makeText(ActivityLoginOne.this, "登录错误", Toast.LENGTH_SHORT).show();
					} else {
						String msg = json.getString("msg");
						Toast.makeText(ActivityLoginOne.this, msg,
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached after the status branches and after a JSONException as well, so the
				// button is re-enabled whatever the response body held.
				btn_login
						.setBackgroundResource(R.drawable.btn_bg_orange_selector);
				btn_login.setText("登 录");
				btn_login.setOnClickListener(listener);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure only toasts and re-enables the button; no user data is saved
				// or changed.
				EWLog.toastNetError();
				btn_login
						.setBackgroundResource(R.drawable.btn_bg_orange_selector);
				btn_login.setText("登 录");
				btn_login.setOnClickListener(listener);
			}
		});

	}

	/**
	 * 命令服务器给指定账号发送密码重置邮件
	 * 
	 * @param account
	 */
	public void resetPassword(final String account) {

		JSONObject person = new JSONObject();
		try {
			final int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("methodName", "resetPassword");
			person.put("account", account);
			person.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 发送请求
		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {
			// 开始
			@Override
			public void onStart() {
			}

			// 加载中
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			// 返回成功
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					// Unlike login, the reset request does not disable any control, so each dialog
					// submission sends its own request.
					if (json.getInt("status") == 1) {
						Toast.makeText(ActivityLoginOne.this,
								"服务器已经给您发了密码重置邮件，请查收",
								Toast.LENGTH_SHORT).show();
					} else {
						String msg = json.getString("msg");
						Toast.makeText(ActivityLoginOne.this, msg,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				EWLog.toastNetError();
			}
		});
	}

	/**
	 * 初始化记住密码选项和账号输入框
	 */
	private void initLoginUserName() {
		// 是否记住密码
		int checkFlag = spt.getInt("checkFlag", 0);
		// Only 0 and 1 change the checkbox; any other stored value leaves it in the state set by
		// the layout.
		if (checkFlag == 0) {
			mCheckBox.setChecked(false);
		} else if (checkFlag == 1) {
			mCheckBox.setChecked(true);
		}

		// The listener is attached after the initial state is set, so restoring the checkbox does
		// not write the preference back.
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					spt.putInt("checkFlag", 1);
				} else {
					spt.putInt("checkFlag", 0);
				}
			}
		});

		// 传入了账号
		if (!StringHandler.isEmpty(account)) {
			// A passed-in account fills only the account field; the avatar and password are left
			// untouched.
			edit_account.setText(account);
		} else if (users != null && users.size() > 0) {
			// 取出最近登录的用户信息
			String tempName = users.get(0).getAccount();
			edit_account.setText(tempName);
			if (!StringHandler.isEmpty(users.get(0).getImgUrl()))
				ir.getBitmap(user_face, users.get(0).getImgUrl(), ImageResource.ROUND);
			edit_account.setSelection(tempName.length());
			// The stored password is an empty string when the checkbox was off at the last login,
			// so this may fill an empty value.
			if (checkFlag == 1) {
				edit_pwd.setText(users.get(0).getPassword());
			}
		}
		// Added after the prefill above, so filling the saved password is not undone. From now on
		// any change to the account text clears the password, including setText calls from the
		// dropdown.
		edit_account.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				edit_pwd.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The back button on the title bar opens ActivityLoginGroup and finishes this screen
			// instead of simply popping it.
			Intent intent = new Intent(ActivityLoginOne.this, ActivityLoginGroup.class);
			startActivity(intent);
			ActivityLoginOne.this.finish();
		}
	};

	/**
	 * 点击下拉键时显示本地保存的登录的用户信息
	 * 
	 * @param users
	 */
	private void initPopView(List<User> users) {
		dropDownAdapter = new DropDownAdapter();
		ListView listView = new ListView(this);
		listView.setAdapter(dropDownAdapter);
		// The popup width is the account field's width at the time of the first dropdown click,
		// when the layout has already been measured.
		popView = new PopupWindow(listView, edit_account.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popView.setFocusable(true);
		popView.setOutsideTouchable(true);
		popView.setBackgroundDrawable(getResources()
				.getDrawable(R.color.white));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to the Sina single-sign-on handler from controller's config when
		// one is present.
		UMSsoHandler ssoHandler = controller.getConfig().getSinaSsoHandler();
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	class DropDownAdapter extends BaseAdapter {

		public DropDownAdapter() {
		}

		@Override
		public int getCount() {
			// Reads the activity's users list on every call, so removals in the delete handler are
			// seen after notifyDataSetChanged.
			return users == null ? 0 : users.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the User; the row handlers read users directly by
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ActivityLoginOne.this)
						.inflate(R.layout.dropdown_item, null);
				holder.btn = (ImageButton) convertView
						.findViewById(R.id.delete);
				holder.tv = (TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The text and both listeners are bound again on every call, because a recycled row
			// still holds the previous position's handlers.
			holder.tv.setText(users.get(position).getAccount());
			holder.tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The account is set before the password, because the text watcher on
					// edit_account clears the password field.
					edit_account.setText(users.get(position).getAccount());
					if (!StringHandler.isEmpty(users.get(position).getImgUrl()))
						ir.getBitmap(user_face, users.get(position).getImgUrl(),
								2);
					if (spt.getInt("checkFlag", 0) == 1)
						edit_pwd.setText(users.get(position).getPassword());
					popView.dismiss();
				}
			});

			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The database row is deleted before the list entry. If the delete throws,
						// the list keeps the user and the popup simply refreshes.
						db.delete(User.class,
								WhereBuilder.b("account", "=", users.get(position)
										.getAccount()));
						users.remove(position);
					} catch (DbException e) {
						e.printStackTrace();
					}
					// With users left, the popup refreshes and is shown again. After the last
					// removal it is dismissed and dropped, so a later click builds a new one.
					if (users != null && users.size() > 0) {
						dropDownAdapter.notifyDataSetChanged();
						popView.showAsDropDown(edit_account);
					} else {
						popView.dismiss();
						popView = null;
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * Caches the delete button and text view of a dropdown row so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private ImageButton btn;
		private TextView tv;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so analytics can time the screen's visible
		// session.
		MobclickAgent.onResume(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(getApplicationContext());
	}
}
