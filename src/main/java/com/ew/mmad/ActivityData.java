/*
 * Shows the signed-in user's latest blood pressure, body measurement and walking figures on three
 * summary rows, and each row opens its own history screen when tapped. Every resume first draws
 * whatever report, bmi and step objects the shared Session already holds. It then requests fresh
 * values from the server and, on success, overwrites both the rows and the Session entries. The
 * walking row adds today's locally saved step count to the server's current count. A StepListener
 * kept in the Session calls back to redraw that row, attached in init and detached in onPause.
 */
package com.ew.mmad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ew.mmad.bean.Bmi;
import com.ew.mmad.bean.Report;
import com.ew.mmad.bean.Step;
import com.ew.mmad.java.util.SysTimeUtil;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.DataBloodLine;
import com.ew.mmad.custom.widget.DataPhysicalLine;
import com.ew.mmad.custom.widget.DataWalkLine;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.history.ActivityChartBlood;
import com.ew.mmad.history.ActivityChartPhysical;
import com.ew.mmad.history.ActivityMessageWalk;
import com.ew.mmad.login.ActivityLoginGroup;
import com.ew.mmad.step.StepListener;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import telvino.tool.SharedPreferencesTool;
import telvino.util.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityData extends Activity {

    private static final String TAG = "com.ew.glucose.ActivityData";
    /**
     * Step counter shared through the Session under "sl_refresh"; it holds this screen's refresh
     * callback only between init and onPause.
     */
    StepListener sl_refresh;
    User user;
    DataBloodLine line_data_blood;
    DataPhysicalLine line_data_physical;
    DataWalkLine line_data_walk;
    Report report;
    Bmi bmi;
    Step step;
    /**
     * Today's saved step count as last read in the network success handler.
     */
    int st;

    SharedPreferencesTool spt;
    long time;

    /**
     * Process-wide store shared with other screens; this class reads "current_user", "report",
     * "bmi", "step", "sl_refresh" and the app version code from it, and writes back the three
     * measurement objects.
     */
    Session session = Session.getSession();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        spt = new SharedPreferencesTool(this);
        // Whole local days since the epoch, used to key the per-day step count stored as
        // "step_<day>".
        time = SysTimeUtil.localDay();

        TitleView mTitle = (TitleView) findViewById(R.id.title_view);

        line_data_blood = (DataBloodLine) findViewById(R.id.line_data_blood);
        line_data_physical = (DataPhysicalLine) findViewById(R.id.line_data_physical);
        line_data_walk = (DataWalkLine) findViewById(R.id.line_data_walk);

        mTitle.getTitleBackAndMenu("数据", titleBtnLeftListener, toMoreActivityListener);

    }

    /**
     * All loading happens here rather than in onCreate, so the rows are redrawn and refetched
     * every time the screen comes back into view.
     */
    @Override
    protected void onResume() {
        init();
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Draws cached values, starts a fresh download, then attaches the step callback. Requires the
     * Session to hold a User under "current_user" and a StepListener under "sl_refresh", since
     * both are dereferenced without checks.
     */
    private void init() {

        onClickBloodHistory();

        user = (User) session.get("current_user");
        if ((session.get("report") != null) || (session.get("bmi") == null) || (session.get("step") == null)) {
            report = (Report) session.get("report");

            if (report != null) {
                line_data_blood.setText(report.getHighVal() + "", report.getLowVal() + "");
            }

        }


        if (session.get("bmi") != null) {
            bmi = (Bmi) session.get("bmi");
            if (line_data_physical != null) {
                // Height and weight come from the cached measurement, while sex and birthday come
                // from the user object.
                line_data_physical.setText(bmi.getHeight(), bmi.getWeight(), user.getSex(), user.getBirthday());
            }

        }

        if (session.get("step") != null) {
            step = (Step) session.get("step");

            // The displayed total is the locally saved count for today plus the server's current
            // count: with 1200 saved and a current count of 300 the row shows "1500". The average
            // is cast to int, so 82.9 shows as "82".
            int st = spt.getInt("step_" + time, 0);
            line_data_walk.setText((st + step.getCurCount()) + "", step.getCount() + "", (int) step.getAvg() + "");
        }
        // Runs after the cached draw, so the rows show old values until the response arrives and
        // replaces them.
        loadNewData();

        sl_refresh = (StepListener) session.get("sl_refresh");
        sl_refresh.setRefresh(refresh);

    }

    /**
     * Despite its name, wires both the icon and the arrow of all three rows: blood pressure opens
     * ActivityChartBlood, body data opens ActivityChartPhysical and walking opens
     * ActivityMessageWalk. Called on every resume, so each listener is replaced rather than added.
     */
    private void onClickBloodHistory() {
        line_data_blood.setImgListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityData.this, ActivityChartBlood.class));
            }
        });

        line_data_blood.setImgArrowListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityData.this, ActivityChartBlood.class));
            }
        });

        line_data_physical.setImgListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityData.this, ActivityChartPhysical.class));
            }
        });

        line_data_physical.setImgArrowListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityData.this, ActivityChartPhysical.class));
            }
        });

        line_data_walk.setImgListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityData.this, ActivityMessageWalk.class));
            }
        });

        line_data_walk.setImgArrowListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityData.this, ActivityMessageWalk.class));
            }
        });

    }

    @Override
    protected void onPause() {
        // Detaches the callback set in init, so the step listener stops redrawing this screen
        // while it is paused.
        sl_refresh.setRefresh(null);
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Back button goes to ActivityLoginGroup and finishes this screen, removing it from the back
     * stack.
     */
    private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ActivityData.this, ActivityLoginGroup.class);
            startActivity(intent);
            ActivityData.this.finish();
        }
    };

    /**
     * Menu button opens ActivityMore without finishing, so back returns here.
     */
    private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // to more
            Intent intent = new Intent(ActivityData.this, ActivityMore.class);
            startActivity(intent);
        }
    };

    /**
     * Asks the server for the user's most recent measurements with a JSON request naming the
     * method, account and app version. A status other than 1 shows the server's msg as a toast,
     * and a network failure shows the generic network-error toast.
     */
    public void loadNewData() {
        JSONObject person = new JSONObject();
        try {
            // The version code is unboxed from the Session, so it must have been stored there as
            // an Integer before this screen opens.
            int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
            person.put("methodName", "getLastUserMeasureData");
            person.put("account", user.getAccount());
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
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    // Only status 1 counts as success. The data object must contain "bp", "bmi"
                    // and "step"; otherwise a JSONException is thrown and only printed, leaving
                    // the rows drawn so far updated and the rest unchanged.
                    if (json.getInt("status") == 1) {
                        Gson gson = new Gson();
                        report = gson.fromJson(json.getJSONObject("data").get("bp").toString(),
                                Report.class);

                        line_data_blood.setText(report.getHighVal() + "",
                                report.getLowVal() + "");

                        bmi = gson.fromJson(json.getJSONObject("data").get("bmi").toString(), Bmi.class);

                        line_data_physical.setText(bmi.getHeight(), bmi.getWeight(), user.getSex(),
                                user.getBirthday());

                        step = gson.fromJson(json.getJSONObject("data").get("step").toString(), Step.class);
                        Log.i("rocstep", "httpRe ****load=" + json.getJSONObject("data").get("step").toString());

                        // Read at response time rather than reusing init's value, so the total
                        // reflects whatever is saved when the data arrives.
                        st = spt.getInt("step_" + time, 0);
                        Log.i("test", "report : " + report.getHighVal());

                        line_data_walk.setText((st + step.getCurCount()) + "", step.getCount() + "",
                                (int) step.getAvg() + "");

                        Log.i("rocstep",
                                "httpRe ****" + (st + step.getCurCount()) + " " + step.getCount() + " " + (int) step.getAvg());

                        // Caching the three objects lets the next resume, and other screens such
                        // as ActivityDiagnose, use them without waiting for the network.
                        session.put("report", report);
                        session.put("bmi", bmi);
                        session.put("step", step);

                    } else {
                        String msg = json.getString("msg");
                        Toast.makeText(ActivityData.this, msg, Toast.LENGTH_SHORT).show();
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
     * Invoked by the StepListener while attached. It redraws only the walking row, using today's
     * saved count plus the last loaded current count, and does nothing until a step object has
     * come from cache or network.
     */
    StepListener.Refresh refresh = new StepListener.Refresh() {

        @Override
        public void refresh() {
            if (step != null) {
                int st = spt.getInt("step_" + time, 0);
                line_data_walk.setText((st + step.getCurCount()) + "", step.getCount() + "",
                        (int) step.getAvg() + "");
            }
        }
    };

}
