/*
 * Presents a two-message chat: the signed-in user's health summary poses a question, and a doctor
 * avatar answers with an introduction. A button below moves on to ActivityDiagnoseSecond. On
 * resume it takes the report, bmi and step objects from the shared Session, or fetches them from
 * the server and caches them there when any is missing. initData turns the measurements into the
 * integer BMI and age that the first chat row prints. Until a report is available, the adapter
 * shows a loading message.
 */
package com.ew.mmad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.mmad.bean.Bmi;
import com.ew.mmad.bean.Report;
import com.ew.mmad.bean.Step;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.login.ActivityLoginGroup;
import com.ew.mmad.measure.ActivityDiagnoseSecond;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import telvino.util.ImageResource;
import telvino.util.Session;
import telvino.util.StringHandler;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDiagnose extends Activity {

    Session session = Session.getSession();
    ImageResource ir = ImageResource.instance();

    Button submit;
    ListView chat_list;

    User user;
    Report report;
    Bmi bmi;
    Step step;

    /**
     * age and bmi_value are filled in by initData and read only by the first chat row.
     */
    int age;
    int bmi_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);

        chat_list = (ListView) findViewById(R.id.chat_list);
        submit = (Button) findViewById(R.id.submit);

        TitleView mTitle = (TitleView) findViewById(R.id.title_view);
        mTitle.getTitleBackAndMenu("诊断", titleBtnLeftListener, toMoreActivityListener);


        // The diagnosis continues in ActivityDiagnoseSecond; this screen is not finished, so back
        // returns here.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityDiagnose.this, ActivityDiagnoseSecond.class);
                startActivity(intent);

            }
        });

    }

    /**
     * Requires "current_user" in the Session, since loadNewData and the adapter dereference it.
     * When data must be downloaded, the first row starts with the loading text and is redrawn by
     * notifyDataSetChanged once the response arrives.
     */
    @Override
    protected void onResume() {
        super.onResume();

        user = (User) session.get("current_user");
        if ((session.get("report") == null) || (session.get("bmi") == null) || (session.get("step") == null)) {
            loadNewData();
        } else {
            report = (Report) session.get("report");
            bmi = (Bmi) session.get("bmi");
            step = (Step) session.get("step");
            initData();
        }
        chat_list.setAdapter(chat_adapter);
        MobclickAgent.onResume(this);
    }

    /**
     * Treats height as centimetres and weight as kilograms: 70 kg and 175 cm give 70 × 10000 / 175
     * / 175 ≈ 22.86, truncated to 22. The birthday string must parse as milliseconds since the
     * epoch, or Long.parseLong throws NumberFormatException. Someone born 40 × 365.25 days ago
     * gets age 40, while a day short of that truncates to 39.
     */
    public void initData() {
        bmi_value = (int) (bmi.getWeight() * 10000 / bmi.getHeight() / bmi.getHeight());

        // 年龄按平均每年 365.25 天计算
        long ageMillis = (new Date().getTime() - Long.parseLong(user.getBirthday()));
        age = (int) (ageMillis * 1.0f / (365.25f * 24 * 3600 * 1000));
    }

    /**
     * Sends the same request as ActivityData's loadNewData, except the version field is a literal
     * rather than the Session's version code. On status 1 it caches bp, bmi and step in the
     * Session before deriving values, so the next resume takes the cached branch.
     */
    public void loadNewData() {
        JSONObject person = new JSONObject();
        try {
            person.put("methodName", "getLastUserMeasureData");
            person.put("account", user.getAccount());
            person.put("version", 16883);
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
                    if (json.getInt("status") == 1) {
                        Gson gson = new Gson();
                        report = gson.fromJson(json.getJSONObject("data").get("bp").toString(),
                                Report.class);

                        bmi = gson.fromJson(json.getJSONObject("data").get("bmi").toString(), Bmi.class);
                        step = gson.fromJson(json.getJSONObject("data").get("step").toString(), Step.class);

                        session.put("report", report);
                        session.put("bmi", bmi);
                        session.put("step", step);
                        // initData must run before notifyDataSetChanged so that the redrawn first
                        // row prints the new age and BMI.
                        initData();
                        chat_adapter.notifyDataSetChanged();
                    } else {
                        String msg = json.getString("msg");
                        Toast.makeText(ActivityDiagnose.this, msg, Toast.LENGTH_SHORT).show();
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

    private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ActivityDiagnose.this, ActivityLoginGroup.class);
            startActivity(intent);
            ActivityDiagnose.this.finish();
        }
    };

    private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // to more
            Intent intent = new Intent(ActivityDiagnose.this, ActivityMore.class);
            startActivity(intent);
        }
    };

    /**
     * Always two rows. Position 0 is the user's question in the left layout, and position 1 is the
     * doctor's fixed introduction in the right layout. Views are recycled through ViewHolder tags,
     * so each branch sets the visibility of both layouts explicitly.
     */
    BaseAdapter chat_adapter = new BaseAdapter() {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chats,
                        null);
                viewHolder = new ViewHolder();
                viewHolder.left_content = (TextView) convertView.findViewById(R.id.chat_item_their_content);
                viewHolder.right_content = (TextView) convertView.findViewById(R.id.chat_item_mine_content);
                viewHolder.left_face = (ImageView) convertView.findViewById(R.id.chat_item_their_face);
                viewHolder.right_face = (ImageView) convertView.findViewById(R.id.chat_item_mine_face);
                viewHolder.layout_left = (RelativeLayout) convertView.findViewById(R.id.layout_left);
                viewHolder.layout_right = (RelativeLayout) convertView.findViewById(R.id.layout_right);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (position == 0) {
                viewHolder.layout_left.setVisibility(View.VISIBLE);
                viewHolder.layout_right.setVisibility(View.GONE);
                // Once report is non-null, the summary reads bmi, age and bmi_value without
                // checks.
                if (report == null) {
                    viewHolder.left_content.setText("正在加载数据……");
                } else {
                    viewHolder.left_content.setText(user.getNickName() + "，年龄" + age + "，体重" + bmi.getWeight() + "kg，身高" + bmi.getHeight() + "cm，BMI值" + bmi_value
                            + "，高压" + report.getHighVal() + "，低压" + report.getLowVal() + "，我现在的身体状况是否良好？");
                }
                // The avatar is loaded, rounded, only when the user has a non-empty image URL;
                // otherwise nothing is set on the face view.
                if (!StringHandler.isEmpty(user.getImgUrl())) {
                    ir.getBitmap(viewHolder.left_face, user.getImgUrl(), ImageResource.ROUND);
                }
            } else {
                viewHolder.layout_left.setVisibility(View.GONE);
                viewHolder.layout_right.setVisibility(View.VISIBLE);
                viewHolder.right_face.setBackgroundResource(R.drawable.diagnose_doctor);
                viewHolder.right_content.setText("血压健康卫士管理致力于维护您与家人的身体健康，通过您对以下问题的回答，能够帮助您更好的了解您的身体，您准备好了吗？");
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Items are just their positions; the content comes entirely from the activity's fields,
        // not from a backing list.
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return 2;
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Holds the six child views of one item_chats row, so getView looks them up only when
     * inflating.
     */
    public class ViewHolder {

        public TextView left_content;
        public TextView right_content;

        public ImageView left_face;
        public ImageView right_face;


        public RelativeLayout layout_left;
        public RelativeLayout layout_right;
    }

}
