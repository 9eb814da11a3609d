/*
 * Shows step-count history as four bar charts, one per period of 7, 30, 91 and 122 days, paged in
 * a ViewPager with a label and radio-style tag under each page. onResume draws every period
 * already cached in the session and hands the first uncached one to getLastStepData. That method
 * requests the period from the server, caches and draws it, then chains to the next period. Each
 * list is reduced to at most 30 bars before it reaches its BarChartView. One shared click listener
 * switches pages from the labels, and its two buttons open the blood-pressure or physical charts
 * for the same account.
 */
package com.ew.mmad.history;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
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
import com.ew.mmad.bean.Step;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.custom.widget.chart.BarChartView;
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

/**
 * 记步Activity详情
 */
public class ActivityChartWalk extends Activity {
    TextView blood_suggest; //血压建议
    ViewPager pager;       // 柱形统计图
    /**
     * The list last read from the cache or parsed from a reply; it is overwritten for each period
     * in turn.
     */
    List<Step> steps;
    String account2;
    /** The account whose charts are shown and cached: the friend's account2, else the user's. */
    String shown;
    int[] data;       //Step数据集合
    Button btn_bmi, btn_xueya;
    List<BarChartView> charts;       //自定义柱形图集合
    /**
     * Index of the highlighted label and tag, starting at 0; onPageSelected reads it to reset the
     * old highlight and then stores the new page.
     */
    int last;
    //底部时间显示集合
    List<TextView> times;
    List<ImageView> tags;
    TextView time_01, time_02, time_03, time_04;
    ImageView tag_01, tag_02, tag_03, tag_04;
    ImageView user_face;
    User user;
    Session session = Session.getSession();

    ImageResource ir = ImageResource.instance();
    /**
     * Period lengths in days; entry i matches pager page i, label i and the day suffix of its
     * cache key, and the count of entries sets how many charts onCreate builds.
     */
    int[] day = {7, 30, 91, 122};      //时间点
    private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(ActivityChartWalk.this, ActivityMore.class
            );
            startActivity(intent);
        }
    };
    /**
     * Moves the highlight from the page last selected to the new one: the old label gets grey
     * text, no background and the unselected image, and the new one gets white text on the time
     * background and the selected image.
     */
    ViewPager.OnPageChangeListener page_listener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            times.get(last).setBackgroundResource(0);
            times.get(last).setTextColor(0xff585858);
            tags.get(last).setImageResource(R.drawable.ic_radio_sex_unselected);
            times.get(position).setBackgroundResource(R.drawable.boold_time_bg);
            times.get(position).setTextColor(0xffffffff);
            tags.get(position).setImageResource(R.drawable.ic_radio_sex_selected);
            last = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {


        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() {
        public void onClick(View v) {
            ActivityChartWalk.this.finish();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_walk);
        // A missing account2 becomes the empty string, which means the signed-in user's own data;
        // later length checks and cache keys rely on it never being null.
        account2 = getIntent().getStringExtra("account2");
        if (account2 == null) {
            account2 = "";
        }
        TitleView mTitle = (TitleView) findViewById(R.id.title_view);
        blood_suggest = (TextView) findViewById(R.id.blood_suggest);
        pager = (ViewPager) findViewById(R.id.chart_blood);
        user_face = (ImageView) findViewById(R.id.user_face);
        time_01 = (TextView) findViewById(R.id.time_01);
        time_02 = (TextView) findViewById(R.id.time_02);
        time_03 = (TextView) findViewById(R.id.time_03);
        time_04 = (TextView) findViewById(R.id.time_04);
        tag_01 = (ImageView) findViewById(R.id.tag_01);
        tag_02 = (ImageView) findViewById(R.id.tag_02);
        tag_03 = (ImageView) findViewById(R.id.tag_03);
        tag_04 = (ImageView) findViewById(R.id.tag_04);

        btn_xueya = (Button) findViewById(R.id.btn_xueya);
        btn_bmi = (Button) findViewById(R.id.btn_bmi);
        btn_xueya.setOnClickListener(listener);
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

        mTitle.getTitleBackAndMenu("记步", titleBtnLeftListener, toMoreActivityListener);
        loadSmileySpans(blood_suggest);    //血压建议图片设置
        // One chart per entry of day, created once and reused as the pager's pages; onResume and
        // the replies fill them by index.
        charts = new ArrayList<BarChartView>();
        for (int i = 0; i < day.length; i++) {
            BarChartView chartView = new BarChartView(this, null);
            charts.add(chartView);
        }
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(page_listener);
        time_01.setOnClickListener(listener);
        time_02.setOnClickListener(listener);
        time_03.setOnClickListener(listener);
        time_04.setOnClickListener(listener);
    }

    protected void onResume() {
        super.onResume();
        // Requires a User under current_user in the session; shown then decides whose cache keys
        // are read and written.
        user = (User) session.get("current_user");
        shown = account2.length() > 0 ? account2 : user.getAccount();
        // A friend's face comes from the image extra passed by the caller, and the user's own from
        // the profile URL; either is drawn rounded.
        if (account2 != null && account2.length() > 0) {
            String image = getIntent().getStringExtra("image");
            if (image != null && image.length() > 0) {
                ir.getBitmap(user_face, image, ImageResource.ROUND);
            }
        } else {
            if (!StringHandler.isEmpty(user.getImgUrl()))
                ir.getBitmap(user_face, user.getImgUrl(), ImageResource.ROUND);
        }
        // Each period's list is cached in the session under "step_list" plus the account shown
        // and its day count. At the
        // first period with no cached list, a chained fetch starts and the loop stops.
        // getLastStepData then loads that period and every later one in order, even later ones
        // that are already cached.
        for (int i = 0; i < day.length; i++) {
            if (session.get("step_list" + shown + day[i]) == null) {
                index = i;
                getLastStepData();
                break;
            } else {
                steps = (List<Step>) session.get("step_list" + shown + day[i]);
                int len = steps.size();
                data = new int[len];
                float n = 1;
                // With more than 30 entries, bar j takes entry (int)(j * n) with n = len / 30. For
                // 91 entries n is about 3.03, so bar 29 reads entry 87; j stays below 30, so the
                // index stays below the list size.
                if (len > 30) {
                    n = len * 1f / 30;
                    len = 30;
                }
                data = new int[len];
                for (int j = 0; j < len; j++) {
                    int m = (int) (j * n);
                    data[j] = (int) steps.get(m).getCount();
                }
                charts.get(i).SetInfo(data);
            }
        }
        // Paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    /**
     * Period the next request covers; set by onResume and advanced by the reply chain.
     */
    int index;

    /**
     * Builds a getStepData request that covers day[index] days back from now and asks for as many
     * points as there are days. It then caches and draws the reply for that same period.
     */
    public void getLastStepData() {
        // The period this request fills, kept for its reply.
        final int at = index;
        JSONObject person = new JSONObject();
        try {
            // Expects the app version code in the session as an Integer.
            int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
            person.put("methodName", "getStepData");
            long time = System.currentTimeMillis();
            // The long literal keeps the product in 64 bits: for 122 days it is 10,540,800,000 ms,
            // beyond the int range.
            long startDate = time - 24 * 60 * 60 * 1000L * day[index];
            person.put("startDate", startDate);
            person.put("endDate", time);
            person.put("pointNums", day[index]);
            // account is always the signed-in user; account2 names the friend being viewed and is
            // empty for the user's own data.
            person.put("account", user.getAccount());
            person.put("account2", account2);
            person.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A network failure shows an error toast and nothing else; index does not advance,
                // so the chain stops here.
                EWLog.toastNetError();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    Log.i("test", responseInfo.result);
                    // Only status 1 carries data; any other status shows the server's msg text.
                    if (json.getInt("status") == 1) {
                        Gson gson = new Gson();
                        steps = gson.fromJson(json.getJSONArray("data")
                                .toString(), new TypeToken<List<Step>>() {
                        }.getType());
                        // The cache key uses at, not index, so the list lands under the period
                        // this request was sent for even if onResume has since moved index.
                        session.put("step_list" + shown + day[at], steps);
                        int len = steps.size();
                        float n = 1;
                        if (len > 30) {
                            n = len * 1f / 30;
                            len = 30;
                        }
                        data = new int[len];
                        for (int i = 0; i < len; i++) {
                            int m = (int) (i * n);
                            data[i] = (int) steps.get(m).getCount();
                        }
                        charts.get(at).SetInfo(data);
                        // Stops after the last period, or where a later onResume started a new
                        // chain at this period. A failure or a non-1 status also ends the chain,
                        // leaving the later charts without data.
                        if (index == at && ++index < day.length) {
                            getLastStepData();
                        }
                    } else {
                        String msg = json.getString("msg");
                        Toast.makeText(ActivityChartWalk.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //血压建议图片设置
    public static void loadSmileySpans(TextView tv) {
        // The leading underscore is a placeholder that the image span below replaces, followed by
        // a space before the original text; the span covers only index 0.
        String text = "_ " + tv.getText().toString();
        SpannableString ss = new SpannableString(text);
        Drawable drawable = tv.getResources().getDrawable(R.drawable.suggest_bulb);
        // ImageSpan sizes and draws the drawable from its bounds, so they are set to its intrinsic
        // size first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
        ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
    }

    /**
     * Pages are the prebuilt chart views themselves: instantiateItem adds the chart to the
     * container and returns it as the page key, which is why isViewFromObject is an identity
     * check.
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
     * Shared by the two chart buttons and the four time labels.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // Opens the blood-pressure charts for the same account and face image. It then
                // finishes this screen and, if one was stored in the session, the
                // ActivityMessageWalk that opened it, so back returns to neither.
                case R.id.btn_xueya:
                    Intent intent_xueya = new Intent(ActivityChartWalk.this, ActivityChartBlood.class);
                    intent_xueya.putExtra("account2", account2);
                    String image = getIntent().getStringExtra("image");
                    intent_xueya.putExtra("image", image);
                    startActivity(intent_xueya);
                    if (session.get("ActivityMessageWalk") != null) {
                        Activity activity = (Activity) session.get("ActivityMessageWalk");
                        activity.finish();
                    }
                    finish();
                    break;
                // Same flow as above, for the physical charts.
                case R.id.btn_bmi:
                    Intent intent_bmi = new Intent(ActivityChartWalk.this, ActivityChartPhysical.class);
                    intent_bmi.putExtra("account2", account2);
                    String image1 = getIntent().getStringExtra("image");
                    intent_bmi.putExtra("image", image1);
                    startActivity(intent_bmi);
                    if (session.get("ActivityMessageWalk") != null) {
                        Activity activity = (Activity) session.get("ActivityMessageWalk");
                        activity.finish();
                    }
                    finish();
                    break;
                // When this changes the page, onPageSelected moves the label highlight.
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

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
