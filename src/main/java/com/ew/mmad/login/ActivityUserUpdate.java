/*
 * Shows the signed-in user's profile and lets them edit sex, birth year, nickname, height and
 * weight, and change their avatar. Changes are sent to the server and then copied into the session
 * and the local database. onCreate reads the User from the shared Session and fills the form, and
 * one shared click listener routes every button. Submitting validates the form, locks the submit
 * button and calls update, whose callbacks unlock it and, on success, store the changes before
 * closing. A picked picture goes through ClipPicture, whose result arrives via onActivityResult
 * and ends in upload, which calls login after success to refresh the stored user row.
 */
package com.ew.mmad.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.mmad.R;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.SelectTableDialog;
import com.ew.mmad.custom.widget.SelectTableDialog.OnFinish;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.Md5Util;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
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
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserUpdate extends Activity {
    /**
     * The two buttons inside the picture-source panel; the shared listener decides from their id
     * whether the gallery or the camera is used.
     */
    ImageButton image_camera, image_pics;

    /**
     * Local database handle created in onCreate; update and login both write the user row through
     * it, matching on account.
     */
    DbUtils db;
    /**
     * 图片
     */
    ImageView image;
    /**
     * Shared image loader that draws avatars in round form, both from the stored URL and from a
     * freshly clipped picture's cache name.
     */
    ImageResource ir = ImageResource.instance();
    /**
     * Picture-source panel: shown when the avatar is tapped, and hidden by cancel, by tapping the
     * panel itself, or once a picture is finished.
     */
    RelativeLayout get_image;
    LinearLayout layout_image;
    Button cancel;


    /**
     * 选择图片
     */
    ClipPicture clip;
    /**
     * 性别
     */
    RadioButton man, woman;
    /**
     * 昵称
     */
    EditText edit_nickname;
    /**
     * 体重
     */
    EditText edit_weight;
    /**
     * 身高
     */
    EditText edit_height;
    /**
     * 生日 出生年份
     */
    RelativeLayout edit_birth;
    /**
     * 出生年份
     */
    TextView birth_text;
    /**
     * 提交
     */
    Button btn_reg;
    /**
     * 账号
     */
    TextView account_text;
    /**
     * 修改密码
     */
    Button update_password;
    /**
     * Process-wide session that supplies the current user and the app version code sent with every
     * request.
     */
    Session session = Session.getSession();

    /**
     * Profile being edited, taken from the session in onCreate; update changes it in place on
     * success, and upload changes its image URL.
     */
    User user;


    /**
     * Single listener for every clickable view, dispatching on view id, so a new button must be
     * registered in onCreate and also given a case here.
     */
    OnClickListener listener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.get_image_cancel:
                    get_image.setVisibility(View.GONE);
                    break;
                case R.id.get_image_pics:
                    // ClipPicture is built lazily once and then reused; whichever source button is
                    // pressed first builds it, and both builds carry the same onFinish.
                    if (clip == null) {
                        clip = new ClipPicture(ActivityUserUpdate.this, null, 1) {

                            @Override
                            public void onFinish(Bitmap bitmap, File picture, String cache_name) {
                                // Shows the clipped picture at once from its cache name, closes
                                // the panel and sends the file, so the avatar on screen changes
                                // before the upload result is known.
                                ir.getBitmap(image, cache_name, ImageResource.ROUND);
                                get_image.setVisibility(View.GONE);
                                upload(picture, cache_name);
                            }
                        };
                    }
                    // The gallery button passes 0 and the camera button passes 1; the chosen
                    // picture comes back through onActivityResult.
                    clip.clipPicture(0);
                    break;
                case R.id.get_image_camera:
                    if (clip == null) {
                        clip = new ClipPicture(ActivityUserUpdate.this, null, 1) {

                            @Override
                            public void onFinish(Bitmap bitmap, File picture, String cache_name) {
                                ir.getBitmap(image, cache_name, ImageResource.ROUND);
                                get_image.setVisibility(View.GONE);
                                upload(picture, cache_name);
                            }
                        };
                    }
                    clip.clipPicture(1);
                    break;
                case R.id.imageView_login_user_pic_c:
                    get_image.setVisibility(View.VISIBLE);
                    break;
                case R.id.get_image:
                    get_image.setVisibility(View.GONE);
                    break;
                case R.id.login_btn_reg:
                    // Sex stays empty when neither radio button is checked, and isValidUserInfo
                    // then refuses it with the incomplete-info toast.
                    String sex = "";
                    if (man.isChecked()) {
                        sex += "男";
                    } else if (woman.isChecked()) {
                        sex += "女";
                    }
                    String birth = birth_text.getText().toString();
                    String nickname = edit_nickname.getText().toString();
                    String height = edit_height.getText().toString();
                    String weight = edit_weight.getText().toString();

                    // Validation runs before the visitor check, so a visitor with a bad form sees
                    // the validation toast, not the guest refusal; the parses below only run after
                    // validation proved they succeed.
                    if (isValidUserInfo(sex, height, weight, birth)) {
                        if (ActivityLoginGroup.isVisitor) {
                            EWLog.toastToGuestSayNo();
                        } else {
                            // After the request starts, the button gets a different colour and a
                            // waiting label and loses its listener; only the callbacks in update
                            // give them back.
                            update(nickname, sex, birth, Float.parseFloat(height), Float.parseFloat(weight));
                            //--------------------------防止多次点提交-------------------------------
                            btn_reg.setBackgroundColor(0xffbbbbbb);
                            btn_reg.setText("正在提交……");
                            // Dropping the listener is what blocks repeat taps; a visitor never
                            // reaches these lines, so their button stays live.
                            btn_reg.setOnClickListener(null);
                            //-------------------------------------------------------------------
                        }
                    }
                    break;
                case R.id.login_edit_birth:
                    // A new dialog is built on each tap; the picked value replaces the birth text,
                    // which update later sends as the year.
                    SelectTableDialog dialog = new SelectTableDialog(ActivityUserUpdate.this);
                    dialog.setOnFinish(new OnFinish() {

                        @Override
                        public void onFinish(String value) {
                            birth_text.setText(value);
                        }
                    });
                    dialog.show();
                    break;
                case R.id.login_btn_pwd:
                    // The password change is a separate screen; this one stays beneath it and is
                    // resumed on return.
                    Intent intent = new Intent(ActivityUserUpdate.this, ActivityPasswordUpdate.class);
                    startActivity(intent);
                    break;


            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_user_update);
        //　初始化数据库工具类
        db = DbUtils.create(this);
        TitleView mTitle = (TitleView) findViewById(R.id.title_view);

        image = (ImageView) findViewById(R.id.imageView_login_user_pic_c);
        get_image = (RelativeLayout) findViewById(R.id.get_image);
        layout_image = (LinearLayout) findViewById(R.id.layout_image);
        cancel = (Button) findViewById(R.id.get_image_cancel);
        image_camera = (ImageButton) findViewById(R.id.get_image_camera);
        image_pics = (ImageButton) findViewById(R.id.get_image_pics);

        btn_reg = (Button) findViewById(R.id.login_btn_reg);

        man = (RadioButton) findViewById(R.id.sex_man);
        woman = (RadioButton) findViewById(R.id.sex_woman);

        birth_text = (TextView) findViewById(R.id.birth_text);
        account_text = (TextView) findViewById(R.id.account_text);
        edit_nickname = (EditText) findViewById(R.id.login_input_nickname);
        edit_weight = (EditText) findViewById(R.id.login_input_weight);
        edit_height = (EditText) findViewById(R.id.login_input_height);

        edit_birth = (RelativeLayout) findViewById(R.id.login_edit_birth);

        update_password = (Button) findViewById(R.id.login_btn_pwd);

        // The title bar's back action only closes the screen, so unsaved edits are dropped.
        mTitle.getTitleBackEndOrder("个人基本信息", null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, null);

        image.setOnClickListener(listener);
        get_image.setOnClickListener(listener);
        layout_image.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        image_camera.setOnClickListener(listener);
        image_pics.setOnClickListener(listener);
        btn_reg.setOnClickListener(listener);
        edit_birth.setOnClickListener(listener);
        update_password.setOnClickListener(listener);

        //------------------------------显示个人信息--------------------------------------------------
        user = (User) session.get(SessionConfig.USER);

        account_text.setText(user.getAccount());

        // The avatar is loaded only when an image URL is stored; otherwise the view keeps what it
        // already shows.
        if (!StringHandler.isEmpty(user.getImgUrl())) {
            ir.getBitmap(image, user.getImgUrl(), ImageResource.ROUND);
        }
        // Sex is stored as the same single character the form writes, so only those two exact
        // values check a radio button.
        if (user.getSex() != null && user.getSex().equals("男")) {
            man.setChecked(true);
        } else if (user.getSex() != null && user.getSex().equals("女")) {
            woman.setChecked(true);
        }
        if (!StringHandler.isEmpty(user.getBirthday())) {
            // The birthday is stored as epoch milliseconds in a string, and only the first four
            // characters of the formatted date are shown as the year. A stored 0 shows 未知, which
            // the validator refuses, so the user must pick a year before submitting.
            long year = Long.parseLong(user.getBirthday());
            String str = StringHandler.formatDate(new Date(year));
            if (year != 0) {
                birth_text.setText(str.substring(0, 4));
            }else{
                birth_text.setText("未知");
            }
        }
        if (user.getNickName() != null) edit_nickname.setText(user.getNickName());
        // Height and weight are truncated for display, so a stored 172.6 shows as 172. A stored 0
        // is treated as unset and leaves the field as it is.
        if (user.getHeight() != 0) edit_height.setText((int) user.getHeight() + "");
        if (user.getWeight() != 0) edit_weight.setText((int) user.getWeight() + "");
        //--------------------------------------------------------------------------------------------

    }

    //------------------------------------------信息有效性验证----------------------------------------------

    /**
     * 检查用户的输入信息，如果有效返回真，无效返回假，并弹出Toast提示。
     */
    private boolean isValidUserInfo(String sex, String height, String weight, String birth) {

        // Checks run in order: emptiness, weight format, weight range, height format, height
        // range. Each stops at its first failure with its own toast. Nickname is never checked,
        // and birth is refused only when it is exactly 未知.
        if (StringHandler.isEmpty(sex) || StringHandler.isEmpty(height) ||
                StringHandler.isEmpty(weight) || "未知".equals(birth)) {
            Toast.makeText(ActivityUserUpdate.this, "请将个人信息补充完整！", Toast.LENGTH_SHORT).show();
        } else {
            float w,h;
            try{
                w = Float.parseFloat(weight);
            }catch (Exception e){
                Toast.makeText(ActivityUserUpdate.this, "您的体重信息格式不正确！", Toast.LENGTH_SHORT).show();
                return false;
            }
            // Bounds are inclusive, so 5 and 240 pass. For example, "3" parses to 3.0, is below 5,
            // and shows the kilogram hint.
            if(w<5 || w>240){
                Toast.makeText(ActivityUserUpdate.this, "您的体重信息不准确，注意单位是公斤哦！", Toast.LENGTH_SHORT).show();
                return false;
            }
            try{
                h = Float.parseFloat(height);
            }catch (Exception e){
                Toast.makeText(ActivityUserUpdate.this, "您的身高信息格式不正确！", Toast.LENGTH_SHORT).show();
                return false;
            }
            // Also inclusive, from 20 to 280; a height typed in metres such as 1.75 fails here
            // with the centimetre hint.
            if(h<20 || h>280){
                Toast.makeText(ActivityUserUpdate.this, "您的身高信息不准确，注意单位是厘米哦！", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        return false;
    }
    //--------------------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picture results reach ClipPicture only once it exists, that is, after a source button
        // was tapped; it then calls the onFinish set up in the listener.
        if (clip != null) {
            clip.dealPictureResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //------------------------------------上传个人信息数据到服务器---------------------------------------------
    public void update(final String nickname, final String sex, final String birth, final float height, final float weight) {
        // Validation runs again with the floats turned back into strings. For example, a height of
        // 170 becomes "170.0", which still parses and stays in range, so values that passed on
        // submit pass again.
        if (isValidUserInfo(sex, height+"", weight+"", birth)) {
            Log.i("rochw", "update  weight=" + weight + " birth=" + birth);
            JSONObject person = new JSONObject();
            try {
                // The version code must be in the session as an Integer, which the cast unboxes. A
                // JSONException while filling the object is only logged, and the object built so
                // far is still sent.
                int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
                person.put("methodName", "updateUser");
                person.put("account", user.getAccount());
                person.put("nickName", nickname);
                person.put("sex", sex);
                // The server receives the birthday as the first day of the chosen year, so "1990"
                // becomes "1990-01-01".
                person.put("birthday", birth + "-01-01");
                person.put("height", height);
                person.put("weight", weight);
                person.put("version", version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request is the JSON text. In the answer, status 1 means success; otherwise msg
            // holds the text to toast.
            SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    JSONObject data;
                    try {
                        data = new JSONObject(responseInfo.result);
                        int status = data.getInt("status");
                        // On success the in-memory user is changed field by field, then put in the
                        // session, written to the database, and the screen closes.
                        if (status == 1) {
                            user.setNickName(nickname);
                            Toast.makeText(ActivityUserUpdate.this, user.getNickName() + "，恭喜您修改资料成功", Toast.LENGTH_SHORT).show();
                            user.setSex(sex);
                            // Locally the birthday is kept as the epoch milliseconds of midnight
                            // on January 1 of that year, the same form onCreate reads back into a
                            // year.
                            long time = StringHandler.getDate(birth + "-01-01 00:00:00").getTime();
                            user.setBirthday(time + "");
                            user.setHeight(height);
                            user.setWeight(weight);
                            // The updated user is stored under the literal key "current_user", so
                            // other screens reading that key see the new values.
                            session.put("current_user", user);
                            try {
                                // only what is edited here: the session's password stays out of the database
                                db.update(user, WhereBuilder.b("account", "=", user.getAccount()), "nickName", "sex", "birthday", "height", "weight");
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            ActivityUserUpdate.this.finish();
                        } else {
                            String msg = data.getString("msg");
                            Toast.makeText(ActivityUserUpdate.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //--------------------------防止多次点提交-------------------------------
                    btn_reg.setBackgroundColor(0xffff9416);
                    btn_reg.setText("提交");
                    btn_reg.setOnClickListener(listener);
                    //-------------------------------------------------------------------
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {

                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A network failure shows a generic error and unlocks the button; the entered
                    // values stay on screen for another try.
                    EWLog.toastNetError();
                    //--------------------------防止多次点提交-------------------------------
                    btn_reg.setBackgroundColor(0xffff9416);
                    btn_reg.setText("提交");
                    btn_reg.setOnClickListener(listener);
                    //-------------------------------------------------------------------
                }


            });
        }
    }

    //-----------------------------------------上传用户头像到服务器------------------------------------------------------------

    public void upload(File file, final String path) {
        // Only the method name, account and version go into the JSON; the picture goes to the
        // server as the file argument of the post.
        JSONObject person = new JSONObject();
        try {
            int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
            person.put("methodName", "upload");
            person.put("account", user.getAccount());
            person.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logs the request text, the file name and the local cache name for tracing the upload.
        Log.i("rocimg", "url=" + person.toString());
        Log.i("rocimg", "file=" + file.getName());
        Log.i("rocimg", "path=" + path);
        // Status handling matches update: 1 is success, and anything else toasts the server's msg.
        SafeHttpUtil.doSafePostWithFile(person.toString(), file, new ISafeHttpUIListener() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject data;
                try {
                    data = new JSONObject(responseInfo.result);
                    int status = data.getInt("status");
                    if (status == 1) {
                        Toast.makeText(ActivityUserUpdate.this, user.getNickName()+ "，恭喜您修改头像成功", Toast.LENGTH_SHORT).show();
                        // On success the user keeps the local cache name as its image URL, and
                        // then logs in again with the password held on that user.
                        user.setImgUrl(path);
                        // The re-login fetches the server's copy of the user and writes only the
                        // database row; it does not touch the session or the field user.
                        login(user.getAccount(), user.getPassword());
                    } else {
                        String msg = data.getString("msg");
                        Toast.makeText(ActivityUserUpdate.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //--------------------------防止多次点提交-------------------------------
                btn_reg.setBackgroundColor(0xffff9416);
                btn_reg.setText("提交");
                btn_reg.setOnClickListener(listener);
                //-------------------------------------------------------------------
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                EWLog.toastNetError();
                //--------------------------防止多次点提交-------------------------------
                btn_reg.setBackgroundColor(0xffff9416);
                btn_reg.setText("提交");
                btn_reg.setOnClickListener(listener);
                //-------------------------------------------------------------------
            }

        });
    }
    //----------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------登录---------------------------------------------------

    public void login(final String account, final String password) {

        JSONObject person = new JSONObject();
        try {
            int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
            person.put("methodName", "login");
            person.put("account", account);
            // Only the MD5 hash of the password is sent, never the plain text.
            person.put("password", Md5Util.MD5(password));
            person.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject data;
                try {
                    data = new JSONObject(responseInfo.result);
                    int status = data.getInt("status");
                    if (status == 1) {
                        // This local variable hides the field user, so the server's record reaches
                        // only the database row and not the profile edited on this screen.
                        User user = new Gson().fromJson(data.get("data").toString(), User.class);

                        if (user != null) {
                            user.setLast(System.currentTimeMillis());
                            // kept only when 记住密码 is on, as on the login screen
                            user.setPassword(new SharedPreferencesTool(ActivityUserUpdate.this).getInt("checkFlag", 0) == 1 ? password : "");
                            try {
                                // With no column list, every mapped column of the row is
                                // overwritten, including the last-login time and the password
                                // chosen above.
                                db.update(user, WhereBuilder.b("account", "=", user.getAccount()));
                            } catch (DbException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            // Failures here are ignored without a message, since the avatar upload has already
            // reported success.
            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }

    //---------------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; it pairs with the onPause call, and both
        // must stay in step with the lifecycle.
        MobclickAgent.onResume(this);
    }//友盟统计


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }//友盟统计
}
