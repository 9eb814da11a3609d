/*
 * Registration screen with an optional avatar. The click listener shows or hides the picture panel
 * get_image, starts a ClipPicture capture from the camera or the gallery, and validates the form
 * before calling register. onActivityResult forwards results to the ClipPicture, whose onFinish
 * shows the round avatar and records file and path. register sends the account data and, on status
 * 1, parses the server's User from "data". It stores that user in the session, uploads the chosen
 * picture, opens ActivityMain, closes the login activity held in the session, saves the user
 * locally and finishes. A picture only gets uploaded if onFinish ran before the registration
 * response arrives.
 */
package com.ew.mmad.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ew.mmad.ActivityMain;
import com.ew.mmad.R;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.rochttp.util.Md5Util;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import telvino.tool.ClipPicture;
import telvino.tool.SharedPreferencesTool;
import telvino.util.ImageResource;
import telvino.util.Session;
import telvino.util.StringHandler;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends Activity {

	EditText edit_account, edit_nickname, edit_pwd, edit_repwd;

	// 本地图片
	RelativeLayout get_image;
	Button cancel;

	ImageButton image_camera, image_pics;
	/**
	 * Created lazily by whichever picture button is tapped first and then reused by both; the two
	 * anonymous subclasses have the same onFinish, so it does not matter which one created it.
	 */
	ClipPicture clip;

	Button btn_reg;
	ImageView image;

	Session session = Session.getSession();
	ImageResource ir = ImageResource.instance();
	/**
	 * Set by onFinish; a non-null file makes the registration success path call upload.
	 */
	File file;
	/**
	 * Cache name of the clipped picture, used to show the avatar and copied into imgUrl after a
	 * successful upload.
	 */
	String path;
	LinearLayout layout_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);

		TitleView mTitle = (TitleView) findViewById(R.id.title_view);
		image = (ImageView) findViewById(R.id.imageView_login_user_pic_c);

		get_image = (RelativeLayout) findViewById(R.id.get_image);
		layout_image = (LinearLayout) findViewById(R.id.layout_image);
		cancel = (Button) findViewById(R.id.get_image_cancel);
		image_camera = (ImageButton) findViewById(R.id.get_image_camera);
		image_pics = (ImageButton) findViewById(R.id.get_image_pics);

		edit_account = (EditText) findViewById(R.id.login_edit_account);
		edit_nickname = (EditText) findViewById(R.id.login_edit_nickname);
		edit_pwd = (EditText) findViewById(R.id.login_edit_pwd);
		edit_repwd = (EditText) findViewById(R.id.login_edit_repwd);
		btn_reg = (Button) findViewById(R.id.login_btn_reg);

		mTitle.getTitleBackEndOrder("注册", null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityRegister.this.finish();
			}
		}, null);
		image.setOnClickListener(listener);
		get_image.setOnClickListener(listener);
		layout_image.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
		image_camera.setOnClickListener(listener);
		image_pics.setOnClickListener(listener);
		btn_reg.setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Tapping the avatar opens the picture panel; tapping the panel itself or its cancel
			// button closes it again.
			case R.id.imageView_login_user_pic_c:
				get_image.setVisibility(View.VISIBLE);
				break;
			case R.id.get_image:
				get_image.setVisibility(View.GONE);
				break;
			case R.id.get_image_camera:
				if (clip == null) {
					clip = new ClipPicture(ActivityRegister.this, null, 1) {

						@Override
						public void onFinish(Bitmap bitmap, File picture,
								String cache_name) {
							ir.getBitmap(image, cache_name, ImageResource.ROUND);
							get_image.setVisibility(View.GONE);
							file = picture;
							path = cache_name;
						}
					};
				}
				// Argument 1 here and 0 on the gallery button choose the picture source.
				clip.clipPicture(1);
				break;
			case R.id.get_image_pics:
				if (clip == null) {
					clip = new ClipPicture(ActivityRegister.this, null, 1) {

						@Override
						public void onFinish(Bitmap bitmap, File picture,
								String cache_name) {
							ir.getBitmap(image, cache_name, ImageResource.ROUND);
							get_image.setVisibility(View.GONE);
							file = picture;
							path = cache_name;
						}
					};
				}
				clip.clipPicture(0);
				break;
			case R.id.get_image_cancel:
				get_image.setVisibility(View.GONE);
				break;
			case R.id.login_btn_reg:

				String account = edit_account.getText().toString();
				String nickName = edit_nickname.getText().toString();
				String pwd = edit_pwd.getText().toString();
				String repwd = edit_repwd.getText().toString();

				// Checks run in order (all four fields filled, account passes testEmail, passwords
				// match) and only the first failing check is reported.
				if (StringHandler.isEmpty(account)
						|| StringHandler.isEmpty(nickName)
						|| StringHandler.isEmpty(pwd)
						|| StringHandler.isEmpty(repwd)) {
					Toast.makeText(ActivityRegister.this, "请将注册信息填写完整！",
							Toast.LENGTH_SHORT).show();
				} else if (!StringHandler.testEmail(account)) {
					Toast.makeText(ActivityRegister.this, "邮箱账号格式不正确！",
							Toast.LENGTH_SHORT).show();
				} else if (!pwd.equals(repwd)) {
					Toast.makeText(ActivityRegister.this, "两次输入的密码不一致！",
							Toast.LENGTH_SHORT).show();
				} else {
					// Same guard as the password screen: the listener is removed until a callback
					// restores it.
					register(account, pwd, nickName);
					btn_reg.setBackgroundColor(Color.parseColor("#bbbbbb"));
					btn_reg.setText("正在提交注册信息……");
					btn_reg.setOnClickListener(null);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// clip stays null until a picture button has been tapped; otherwise the result is handed
		// over so ClipPicture can finish and call onFinish.
		if (clip != null)
			clip.dealPictureResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void register(String account, String password, String nickName) {

		JSONObject person = new JSONObject();

		User user = new User();
		user.setAccount(account);
		user.setPassword(password);
		user.setNickName(nickName);

		try {

			int version = (Integer) session
					.get(SessionConfig.APP_VERSION_CODE);
			person.put("methodName", "registerUser");
			person.put("account", account);
			person.put("password", Md5Util.MD5(password));
			person.put("nickName", nickName);
			person.put("version", version);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Registration goes out with doSafeGet, while the avatar upload below uses a file post.
		SafeHttpUtil.doSafeGet(person.toString(),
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
							int status = json.getInt("status");
							if (status == 1) {
								Gson gson = new Gson();
								// The user saved and shown comes from the server's "data" field;
								// if Gson yields null, the generic registration-error toast is
								// shown.
								User user = gson.fromJson(
										json.get("data").toString(), User.class);
								if (user != null) {
									Toast.makeText(
											ActivityRegister.this,
											user.getNickName() + "，恭喜您注册成功",
											Toast.LENGTH_SHORT).show();
									// The session holds this same object, so the later setLast and
									// setPassword calls change the session copy too.
									session.put("current_user", user);

									// Runs independently; the screen finishes before the upload
									// reports back, and its result only touches the in-memory
									// user.
									if (file != null) {
										upload(user, file, path);
									}
									Intent mainIntent = new Intent(
											ActivityRegister.this,
											ActivityMain.class);
									startActivity(mainIntent);
									// 关闭登录页面
									if (session.get("ActivityLoginOne") != null) {
										Activity activity = (Activity) session
												.get("ActivityLoginOne");
										activity.finish();
									}
									// Records the login time in milliseconds before the first
									// save.
									user.setLast(System.currentTimeMillis());
									DbUtils db = DbUtils
											.create(ActivityRegister.this);
									// kept only when 记住密码 is on, as on the login screen
									user.setPassword(new SharedPreferencesTool(ActivityRegister.this).getInt("checkFlag", 0) == 1 ? password : "");
									// A save failure is only printed; the user is still
									// registered, logged in and sent to the main screen.
									try {
										db.save(user);
									} catch (DbException e) {
										e.printStackTrace();
									}
									// the session keeps it, as on the login screen
									user.setPassword(password);
									ActivityRegister.this.finish();
								} else {
									Toast.makeText(ActivityRegister.this,
											"注册错误", Toast.LENGTH_SHORT).show();
								}
							} else {
								String msg = json.getString("msg");
								Toast.makeText(ActivityRegister.this, msg,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Restores the button after any response, including after finish, a server
						// error or a JSON error.
						btn_reg.setBackgroundColor(Color.parseColor("#ff9416"));
						btn_reg.setText("注册");
						btn_reg.setOnClickListener(listener);

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						EWLog.toastNetError();
						btn_reg.setBackgroundColor(Color.parseColor("#ff9416"));
						btn_reg.setText("注册");
						btn_reg.setOnClickListener(listener);
					}
				});
	}

	// 上传文件
	public void upload(final User user, File file, final String path) {
		// The upload request carries only the method name, the account and the version; the
		// picture file itself travels as the post body.
		JSONObject person = new JSONObject();
		try {
			int version = (Integer) session
					.get(SessionConfig.APP_VERSION_CODE);
			person.put("methodName", "upload");
			person.put("account", user.getAccount());
			person.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SafeHttpUtil.doSafePostWithFile(person.toString(), file,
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
							int status = json.getInt("status");
							if (status == 1) {
								Toast.makeText(ActivityRegister.this,
										user.getNickName() + "，恭喜您修改头像成功",
										Toast.LENGTH_SHORT).show();
								// Only the in-memory user, which is also the session's user, gets
								// the new imgUrl; the database row saved during registration is
								// not updated here.
								user.setImgUrl(path);
							} else {
								String msg = json.getString("msg");
								Toast.makeText(ActivityRegister.this, msg,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failed upload only shows the network-error toast; registration has
						// already completed by then.
						EWLog.toastNetError();

					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page resume and pause are reported to the MobclickAgent analytics library.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
