/*
 * Runs a measurement screen for a high, a low and a pulse value. On opening and on each Measure
 * press, the three MeasureBloodLine widgets show placeholder values with their animation running.
 * A local broadcast carrying the result then stops the animation, fills in the values and stamps
 * measureWhen. The measured flag ties the receiver to the Save button, so an upload starts only
 * after a result has arrived. The upload sends a setBPData JSON request for the session user; an
 * HTTP failure stores the values in the local database as an unsubmitted Report.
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
import android.widget.Toast;

import com.ew.mmad.ActivityMore;
import com.ew.mmad.R;
import com.ew.mmad.bean.Report;
import com.ew.mmad.bean.User;
import com.ew.mmad.bluetooth.data.Agreement;
import com.ew.mmad.custom.widget.MeasureBloodLine;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.java.util.SysTimeUtil;
import com.ew.mmad.login.ActivityLoginGroup;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import telvino.util.Session;
import telvino.util.StringHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMeasureSecond extends Activity {
    private TitleView mTitle;
    private TitleView mTitleBottom;
    /**
     * Time stamp from SysTimeUtil.currentTimeMillisStr; it is sent as uploadDate and also copied
     * into the Report saved on failure.
     */
    private String measureWhen ;
    /** A result has arrived since the screen opened or the meter was started again. */
    private boolean measured;
    /**
     * Created in onCreate and used only by the upload failure path to store a Report.
     */
    DbUtils db;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_measure_second);
        mTitle = (TitleView) this.findViewById(R.id.title_view);
        mTitle.getTitleBackAndMenu(this
                .getResources().getString(R.string.data_xtcs),
                titleBtnLeftListener,
                toMoreActivityListener);

        mTitleBottom = (TitleView) this.findViewById(R.id.title_view_bottom);
        // The save handler and the measure handler are passed in the order getIfBottomButton takes
        // them.
        mTitleBottom.getIfBottomButton(
                onSaveBtnListener,
                onMeasureBtnListener);
        // Created before init so the database handle exists before any result can arrive.
        db =  DbUtils.create(this);
        init();
        // Initial stamp only: Save needs measured, and the receiver overwrites this stamp when it
        // sets measured.
        measureWhen = SysTimeUtil.currentTimeMillisStr();//测试时间
    }

    MeasureBloodLine mMeasureBloodLineHigh;
    MeasureBloodLine mMeasureBloodLineLow;
    MeasureBloodLine measureBloodLinePulse;

    /**
     * Must run after setContentView because it looks up the three lines by id; it also registers
     * the receiver, which onDestroy later removes.
     */
    private void init() {
        mMeasureBloodLineHigh = (MeasureBloodLine) this
                .findViewById(R.id.line_blood_high);
        mMeasureBloodLineHigh.setTxtTitle(this.getResources().getString(
                R.string.data_canqian));
        mMeasureBloodLineLow = (MeasureBloodLine) this
                .findViewById(R.id.line_blood_low);
        mMeasureBloodLineLow.setTxtTitle(this.getResources().getString(
                R.string.data_canhou));
        measureBloodLinePulse = (MeasureBloodLine) this
                .findViewById(R.id.line_blood_pulse);
        measureBloodLinePulse.setTxtTitle(this.getResources().getString(
                R.string.data_shuiqian));

        // false keeps each line animating while waiting; the receiver passes true once real values
        // arrive.
        mMeasureBloodLineHigh.setStopAni(false);
        mMeasureBloodLineLow.setStopAni(false);
        measureBloodLinePulse.setStopAni(false);

        // Placeholder values, the same ones the Measure button restores; Save refuses to upload
        // them because measured is still false.
        mMeasureBloodLineHigh.setTxtValue("100");
        mMeasureBloodLineLow.setTxtValue("60");
        measureBloodLinePulse.setTxtValue("50");
        registerBoradcastReceiver();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in init; without it LocalBroadcastManager would keep holding
        // this receiver after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBtMeasureBdReceiver);
        super.onDestroy();
    }
    private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ActivityMeasureSecond.this.finish();
        }
    };

    private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ActivityMeasureSecond.this,
                    ActivityMore.class);
            ActivityMeasureSecond.this.startActivity(intent);
        }
    };

    private View.OnClickListener onSaveBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checked first, so a guest gets the refusal toast even after a completed measurement.
            if (ActivityLoginGroup.isVisitor) {//游客不能保存数据
                EWLog.toastToGuestSayNo();
            } else if (!measured) {
                Toast.makeText(getApplicationContext(), "测试还未完毕！", Toast.LENGTH_SHORT).show();
            } else {
                // The values are read back from the widgets, so the upload sends exactly what the
                // receiver displayed, e.g. "120", "80", "72".
                String bloodhighStr = mMeasureBloodLineHigh.getTxtValue();
                String bloodlowStr = mMeasureBloodLineLow.getTxtValue();
                String bloodpulseStr = measureBloodLinePulse.getTxtValue();
                httpToServer(bloodhighStr, bloodlowStr, bloodpulseStr);
            }
        }
    };

    private View.OnClickListener onMeasureBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
           // Puts the screen back into its waiting state, as init does, before the next reading.
           mMeasureBloodLineHigh.setStopAni(false);
            mMeasureBloodLineLow.setStopAni(false);
            measureBloodLinePulse.setStopAni(false);

            mMeasureBloodLineHigh.setTxtValue("100");
            mMeasureBloodLineLow.setTxtValue("60");
            measureBloodLinePulse.setTxtValue("50");
            // Cleared so that, while a new reading is running, Save cannot upload the previous
            // result still shown.
            measured = false;
            // Command 5 is handed to Agreement.sendCmdToBT after the UI reset, so a fast reply
            // cannot be overwritten by the placeholders.
            Agreement.sendCmdToBT(5);
            Toast.makeText(getApplicationContext(),
                    "开始测试,注意保持良好的姿态和安静下来!", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 接收测试结果的广播
     */
    private BroadcastReceiver mBtMeasureBdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled; any other intent delivered here is ignored.
            if (intent
                    .getAction()
                    .equals("com.ew.mmad.measure.ActivityMeasureSecond.mBtMeasureBdReceiver")) {
                mMeasureBloodLineHigh.setStopAni(true);
                mMeasureBloodLineLow.setStopAni(true);
                measureBloodLinePulse.setStopAni(true);

                // The extra keys must match the names used by the sender, including the spelling
                // "bpHight".
                String bloodHigh = intent.getStringExtra("bpHight");
                String bloodLow = intent.getStringExtra("bpLow");
                String bloodPulse = intent.getStringExtra("bpHeartRate");

                mMeasureBloodLineHigh.setTxtValue(bloodHigh);
                mMeasureBloodLineLow.setTxtValue(bloodLow);
                measureBloodLinePulse.setTxtValue(bloodPulse);

                Log.i("Roc", "测试结果 高压：" + bloodHigh + " 低压：" + bloodLow
                        + " 脉搏：" + bloodPulse);
                // Re-stamped when the result arrives, so the upload date is the reading time and
                // not the time the screen opened.
                measureWhen = SysTimeUtil.currentTimeMillisStr();//测试时间
                // Unlocks the Save button.
                measured = true;
                Toast.makeText(getApplicationContext(), "本次测试完毕！",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 注册广播接收.用来接收测量结果
     */
    public void registerBoradcastReceiver() {
        // The action string must stay identical to the one checked in onReceive and the one the
        // sender broadcasts.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter
                .addAction("com.ew.mmad.measure.ActivityMeasureSecond.mBtMeasureBdReceiver");
        // only this app's own broadcasts, from ActivityMeasure, reach it
        LocalBroadcastManager.getInstance(this).registerReceiver(mBtMeasureBdReceiver, myIntentFilter);
    }

    /**
     * Builds a request with one reading and sends it; it stays a no-op with a toast when no user
     * is logged in.
     */
    private void httpToServer(final String bloodhighStr, final String bloodlowStr, final String bloodpulseStr) {
        List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
        Map<String, Object> myOneMmap = new HashMap<String, Object>();
        Session session = Session.getSession();
        User user = (User) session.get("current_user");
        // Without a current_user in the session no request is made and nothing is stored locally.
        if(user != null){
            myOneMmap.put("userAccount", user.getAccount());
            // Unboxes the session value to int, so the app version code must already be in the
            // session.
            int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);

            // The displayed strings are turned into numbers, e.g. "120" becomes 120; the data list
            // holds only this one map.
            myOneMmap.put("highVal", Integer.parseInt(bloodhighStr));
            myOneMmap.put("lowVal", Integer.parseInt(bloodlowStr));
            myOneMmap.put("heartBeat", Integer.parseInt(bloodpulseStr));
            myOneMmap.put("comment", "ceshi");
            myOneMmap.put("uploadDate", measureWhen);
            lst.add(myOneMmap);

            // Gson turns this map into JSON with methodName, version and a data array holding the
            // single reading map.
            Map<String, Object> myJsons = new HashMap<>();
            myJsons.put("methodName", "setBPData");
            myJsons.put("version", version);
            myJsons.put("data", lst);

            SafeHttpUtil.doSafeGet(new Gson().toJson(myJsons), new ISafeHttpUIListener() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject jo = new JSONObject(responseInfo.result);
                        // Status 1 means success; any other status shows the server's msg text.
                        if(jo.getInt("status") == 1) {//返回1为成功
                            EWLog.toast(getApplicationContext(), "测试数据保存成功！");
                            // Drops the "report" entry from the shared session after a successful
                            // save.
                            Session.getSession().remove("report");
                        }else{
                            String errMsg = jo.getString("msg");
                            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after either status branch and after a JSON parse error, so any reply
                    // from the server closes the screen.
                    finish();
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    // Shown on each progress callback while the request is in flight.
                    EWLog.toast(getApplicationContext(), "正在保存您的数据");
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // On an HTTP failure the screen stays open, and the reading is kept locally
                    // with submit false so it can be told apart from uploaded data.
                    EWLog.toast(getApplicationContext(), "数据提交失败，稍后会为您再次提交");
                    Report report = new Report();
                    User user = (User) Session.getSession().get("current_user");
                    report.setUserAccount(user.getAccount());
                    report.setComment("手动记录");
                    report.setUploadDate(measureWhen);
                    report.setHighVal(Integer.parseInt(bloodhighStr));
                    report.setLowVal(Integer.parseInt(bloodlowStr));
                    report.setHeartBeat(Integer.parseInt(bloodpulseStr));
                    report.setSubmit(false);
                    try {
                        // A database error is only printed; the user has already been told the
                        // data will be submitted later.
                        db.save(report);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            });

        }else{
            // Reached when the session has no current_user.
            EWLog.toast(getApplicationContext(), "对不起！你没登陆账号。不能云端保存！");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen's resume and pause to Umeng analytics; each onResume call is matched
        // by the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
