/*
 * Shows today's step count, the calories derived from it and a stored total, and links to the
 * other chart screens. While resumed it registers a refresh callback on the StepListener held in
 * the session. The callback recomputes the figures from shared preferences plus the count taken in
 * onCreate from the session Step, and onPause unregisters it. Tapping the chart image opens
 * ActivityChartWalk and leaves this activity in the session so that screen can finish it.
 */
package com.ew.mmad.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ew.mmad.ActivityMore;
import com.ew.mmad.R;
import com.ew.mmad.bean.Step;
import com.ew.mmad.java.util.SysTimeUtil;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.step.StepListener;
import com.ew.mmad.util.SessionConfig;
import com.umeng.analytics.MobclickAgent;

import telvino.tool.SharedPreferencesTool;
import telvino.util.ImageResource;
import telvino.util.Session;

public class ActivityMessageWalk extends Activity {
    //记步
    StepListener sl_refresh;
    Button btn_xueya, btn_bmi;
    //定义图表控件引用
    ImageView chart_walk, user_face;
    TextView step_today, show_kcal, total_step;
    Session session = Session.getSession();
    Step step;
    String account2;
    User user;
    ImageResource ir = ImageResource.instance();
    /**
     * Current count from the session Step at creation; it stays 0 when no Step is stored and is
     * added to the stored day count on each refresh.
     */
    long today;
    SharedPreferencesTool spt;
    /**
     * Day number used in the shared preferences key for today's steps.
     */
    long time;
    private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(ActivityMessageWalk.this, ActivityMore.class
            );
            startActivity(intent);
        }
    };
    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_xueya:
                    Intent ItnXueYa = new Intent(ActivityMessageWalk.this, ActivityChartBlood.class);
                    ItnXueYa.putExtra("account2", account2);
                    startActivity(ItnXueYa);
                    finish();
                    break;
                case R.id.btn_bmi:
                    Intent intent_bmi = new Intent(ActivityMessageWalk.this, ActivityChartPhysical.class);
                    intent_bmi.putExtra("account2", account2);
                    startActivity(intent_bmi);
                    finish();
                    break;
                // Unlike the other buttons this does not finish; it stores itself in the session
                // so ActivityChartWalk can finish it when switching to another chart.
                case R.id.chart_walk:
                    Intent intent = new Intent(ActivityMessageWalk.this, ActivityChartWalk.class);
                    intent.putExtra("account2", account2);
                    session.put("ActivityMessageWalk", ActivityMessageWalk.this);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };
    private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() {
        public void onClick(View v) {
            ActivityMessageWalk.this.finish();
        }
    };
    StepListener.Refresh refresh = new StepListener.Refresh() {
        @Override
        public void refresh() {
            // Reads the steps stored for today under step_ plus the day number, defaulting to 0.
            int st = spt.getInt("step_" + time, 0);
            // The sum is computed before the empty string is appended, so 1200 + 300 shows 1500,
            // not 1200300.
            step_today.setText(st + today + "");
            // Calories use integer division by 18: 3600 steps show 200 kcal, and 17 steps show 0.
            show_kcal.setText("卡路里" + "\n" + (st + today) / 18 + " kcal");
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spt = new SharedPreferencesTool(this);
        // Whole local days since the epoch, as StepService keys them.
        time = SysTimeUtil.localDay();
        setContentView(R.layout.activity_message_walk);
        account2 = getIntent().getStringExtra("account2");
        if (account2 == null) {
            account2 = "";
        }
        TitleView mTitle = (TitleView) findViewById(R.id.title_view);
        chart_walk = (ImageView) findViewById(R.id.chart_walk);
        step_today = (TextView) findViewById(R.id.step_today);
        show_kcal = (TextView) findViewById(R.id.show_kcal);
        user_face = (ImageView) findViewById(R.id.user_face);

        btn_xueya = (Button) findViewById(R.id.btn_xueya);
        btn_bmi = (Button) findViewById(R.id.btn_bmi);
        total_step = (TextView) findViewById(R.id.total_step);
        btn_xueya.setOnClickListener(listener);
        btn_bmi.setOnClickListener(listener);

        mTitle.getTitleBackAndMenu("记步", titleBtnLeftListener, toMoreActivityListener);
        chart_walk.setOnClickListener(listener);
        // The total and current counts are set only if a Step was stored in the session; otherwise
        // the total text stays as laid out and today stays 0.
        if (session.get("step") != null) {
            step = (Step) session.get("step");
            total_step.setText("总步数" + "\n" + step.getCount());
            today = step.getCurCount();
        }
    }

    protected void onResume() {
        super.onResume();
        // A StepListener must be stored under sl_refresh; the refresh then runs once right away so
        // the figures show before the first callback.
        sl_refresh = (StepListener) session.get("sl_refresh");
        sl_refresh.setRefresh(refresh);

        refresh.refresh();

        user = (User) session.get(SessionConfig.USER);
        // The face is drawn only when the profile URL is non-null.
        if(user.getImgUrl()!=null){
            ir.getBitmap(user_face, user.getImgUrl(), ImageResource.ROUND);
        }
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        // Undoes the registration from onResume, so the listener holds no callback into this
        // screen while it is paused.
        sl_refresh.setRefresh(null);
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
