/*
 * Runs a diagnosis questionnaire as a chat: questions fetched from the server are posted one at a
 * time as doctor messages, the user picks a number for each, and the collected answers are sent
 * back so the returned suggestions appear as the final message. The counter num and the flag talk
 * steer the single button handler through answering, the submit prompt and submitting. The chats
 * list backs the ListView adapter, so each step appends to it, notifies the adapter and scrolls to
 * the newest entry. The current user is read from the session in onResume and is needed by both
 * requests and by the adapter for the user's avatar.
 */
package com.ew.mmad.measure;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.mmad.ActivityMore;
import com.ew.mmad.R;
import com.ew.mmad.bean.Chat;
import com.ew.mmad.bean.Question;
import com.ew.mmad.bean.Suggestion;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.diagnose.DiagnoseQuestion;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDiagnoseSecond extends Activity {
	/**
	 * Null until the first successful load, and replaced by every later load.
	 */
	List<Question> questions;
	List<Suggestion> suggestions;
	ListView chat_list;// 对话ListView
	List<Chat> chats;// 对话集合
	Session session = Session.getSession();// 定义一个session
	User user;
	Button btn_yes;// 确认键
	NumberPicker select;// 选择数字
	LinearLayout submit;
	/**
	 * Once the last question is answered this becomes questions.size() + 1, which the click
	 * handler reads as the submit phase.
	 */
	int num = 0;// 已提问的问题数
	boolean talk = false;// 是否等待回答
	/**
	 * One map per answered question, in answer order, holding the keys "id" and "anwser";
	 * submitAnwsers sends the list as-is.
	 */
	List<Map<String, Integer>> anwsers = new ArrayList<Map<String, Integer>>();
	ImageResource ir = ImageResource.instance();
	private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() { // 返回事件
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {// 菜单事件
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityDiagnoseSecond.this, ActivityMore.class);
			startActivity(intent);
		}
	};

	// 事件监听
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Example with 3 questions: loading leaves num at 1; clicks move it to 2, then 3, then
			// 4 with the picker hidden; only the next click, with 4 > 3, reaches this branch.
			if (num > questions.size()) {
				submitAnwsers();
				Chat chat = new Chat();
				chat.setMsgContent("正在加载测试结果，请稍等……");
				chat.setMsgType(0);
				chats.add(chat);
				chat_adapter.notifyDataSetChanged();
				chat_list.setSelection(chats.size() - 1);
				btn_yes.setText("正在加载……");
				// Dropping the listener stops repeated taps from sending another request; the
				// failure paths of submitAnwsers reattach it.
				btn_yes.setOnClickListener(null);
			} else if (talk) {
				talk = false;
				// 获取按钮上的文字
				String str = btn_yes.getText().toString();
				// 将回答存入集合中
				HashMap<String, Integer> map = new HashMap<String, Integer>();
				// num was incremented when the question was shown, so num - 1 indexes the question
				// now on screen.
				nowQuestionId = questions.get(num - 1).getId();
				map.put("id", questions.get(num - 1).getId());
				map.put("anwser", select.getValue());
				anwsers.add(map);
				Chat chat = new Chat();
				// The button text mirrors the picker value through the change listener, so the
				// user bubble shows the chosen number.
				chat.setMsgContent(str);
				chat.setMsgType(1);
				chats.add(chat);
				// num now equals the count of questions already shown, so it indexes the next one.
				if (num < questions.size()) {
					Chat chat1 = new Chat();
					chat1.setMsgContent(questions.get(num).getContent());
					select.setMinValue(questions.get(num).getMin());
					select.setMaxValue(questions.get(num).getMax());
					btn_yes.setText("" + select.getValue());
					chat1.setMsgType(0);
					num++;
					chats.add(chat1);
					talk = true;
				} else {
					select.setVisibility(View.GONE);
					btn_yes.setText("提交");
					// This increment is what pushes num past questions.size() for the next click;
					// talk stays false.
					num++;
				}
				chat_adapter.notifyDataSetChanged();
				chat_list.setSelection(chats.size() - 1);
			}
		}
	};
	private int nowQuestionId = 0;

	// ListView结合Bean的Adapter
	BaseAdapter chat_adapter = new BaseAdapter() {
		// Rows are recycled: a new view is inflated only when none is passed in, and its child
		// views are cached in a ViewHolder set as the tag.
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chats, null);
				holder = new ViewHolder();
				holder.left_content = (TextView) convertView.findViewById(R.id.chat_item_their_content);
				holder.right_content = (TextView) convertView.findViewById(R.id.chat_item_mine_content);
				holder.left_face = (ImageView) convertView.findViewById(R.id.chat_item_their_face);
				holder.right_face = (ImageView) convertView.findViewById(R.id.chat_item_mine_face);
				holder.layout_left = (RelativeLayout) convertView.findViewById(R.id.layout_left);
				holder.layout_right = (RelativeLayout) convertView.findViewById(R.id.layout_right);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Type 0 is a doctor message on the left; every other type is drawn as the user's
			// message on the right.
			if (chats.get(position).getMsgType() == 0) {
				holder.layout_left.setVisibility(View.VISIBLE);
				holder.left_face.setBackgroundResource(R.drawable.diagnose_doctor);
				holder.layout_right.setVisibility(View.GONE);
				holder.left_content.setText(chats.get(position).getMsgContent());
			} else {
				holder.layout_left.setVisibility(View.GONE);
				holder.layout_right.setVisibility(View.VISIBLE);
				holder.right_content.setText(chats.get(position).getMsgContent());
				// The avatar is loaded only when the user has an image URL; otherwise the recycled
				// view keeps whatever it showed.
				if (!StringHandler.isEmpty(user.getImgUrl())) {
					ir.getBitmap(holder.right_face, user.getImgUrl(), ImageResource.ROUND);
				}
			}

			return convertView;
		}

		public long getItemId(int position) {
			return position;
		}

		// This returns the index itself, not the Chat; getView reads chats directly.
		public Object getItem(int position) {
			return position;
		}

		public int getCount() {
			return chats.size();
		}
	};

	// Activity创建时调用
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnose2);
		// 组件绑定
		chat_list = (ListView) findViewById(R.id.chat_list);
		btn_yes = (Button) findViewById(R.id.btn_yes);
		select = (NumberPicker) findViewById(R.id.select);
		submit = (LinearLayout) findViewById(R.id.submit);
		TitleView mTitle = (TitleView) findViewById(R.id.title_view);
		mTitle.getTitleBackAndMenu("诊断", titleBtnLeftListener, toMoreActivityListener);
		// The list must exist before the adapter is attached, since getCount reads its size.
		chats = new ArrayList<Chat>();
		Chat chat = new Chat();
		chat.setMsgContent("正在加载诊断题目，请稍等……");
		chat.setMsgType(0);
		chats.add(chat);
		chat_list.setAdapter(chat_adapter);
		btn_yes.setOnClickListener(listener);
		// The answer bar stays hidden until questions arrive, so the button cannot be pressed
		// before questions is set.
		submit.setVisibility(View.GONE);
		// Keeps the button label equal to the picked number before the user confirms.
		select.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				btn_yes.setText("" + newVal);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// user must be set here before loadQuestions reads its account.
		user = (User) session.get("current_user");
		// This runs on every resume, not only the first; a returning user gets the question list
		// replaced and goes on with the question on screen.
		loadQuestions();
		MobclickAgent.onResume(this); // 统计时长
	}

	public void loadQuestions() {
		// The request carries the method name, the account and the app version from the session.
		JSONObject person = new JSONObject();
		try {
			person.put("methodName", "getQuestionData");
			person.put("account", user.getAccount());
			int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The callbacks touch views directly, so the listener is expected to be called on the UI
		// thread.
		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					// Status 1 means success with questions in data; any other status shows the
					// server's msg as a toast.
					if (status == 1) {
						Gson gson = new Gson();
						questions = gson.fromJson(json.getJSONArray("data").toString(), new TypeToken<List<Question>>() {
						}.getType());

						// Only the first load shows question one and makes it the current question;
						// a reload leaves the question on screen. An empty list leaves the bar hidden.
						if (num == 0 && num < questions.size()) {
							submit.setVisibility(View.VISIBLE);
							Chat chat1 = new Chat();
							chat1.setMsgContent(questions.get(num).getContent());
							select.setMinValue(questions.get(num).getMin());
							select.setMaxValue(questions.get(num).getMax());
							btn_yes.setText("" + select.getValue());
							chat1.setMsgType(0);
							num++;
							chats.add(chat1);
							talk = true;
						}
						chat_adapter.notifyDataSetChanged();
						chat_list.setSelection(chats.size() - 1);
						chat_adapter.notifyDataSetChanged();

					} else {
						String msg = json.getString("msg");
						Toast.makeText(ActivityDiagnoseSecond.this, msg, Toast.LENGTH_SHORT).show();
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

			@Override
			public void onFailure(HttpException error, String msg) {
				EWLog.toastNetError();
			}
		});
	}

	public void submitAnwsers() {
		// Serialised with Gson, so the answer maps go out as a JSON array of id/anwser objects.
		DiagnoseQuestion tmpDiagnoseQuestion = new DiagnoseQuestion();
		tmpDiagnoseQuestion.setMethodName("returnResult");
		tmpDiagnoseQuestion.setAccount(user.getAccount());
		tmpDiagnoseQuestion.setQuestionResult(anwsers);
		int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
		tmpDiagnoseQuestion.setVersion(version);
		// 以JSON传输
		String httpJson = new Gson().toJson(tmpDiagnoseQuestion);
		Log.i("rocAnwser", " httpJson=" + httpJson);
		SafeHttpUtil.doSafeGet(httpJson, new ISafeHttpUIListener() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					if (status == 1) {
						Gson gson = new Gson();
						Log.i("rocAnwser", " sug=" + json.getJSONArray("data").toString());
						suggestions = gson.fromJson(json.getJSONArray("data").toString(), new TypeToken<List<Suggestion>>() {
						}.getType());
						// Example: two suggestions give three lines, the heading then one
						// "rationName - suggestion" line each; none gives just the heading.
						String str = "测试结果：";
						if (suggestions != null && suggestions.size() > 0) {
							for (Suggestion suggestion : suggestions) {
								str += "\n" + suggestion.getRationName() + " - " + suggestion.getSuggestion();
							}
						}
						Chat chat = new Chat();
						chat.setMsgContent(str);
						chat.setMsgType(0);
						chats.add(chat);
						chat_adapter.notifyDataSetChanged();
						chat_list.setSelection(chats.size() - 1);
						// Hiding the bar ends the session; no further answers or submits are
						// possible.
						submit.setVisibility(View.GONE);
					} else {
						String msg = json.getString("msg");
						Toast.makeText(ActivityDiagnoseSecond.this, msg, Toast.LENGTH_SHORT).show();
						// Restoring the label and listener allows a retry; num still exceeds the
						// question count, so the next tap resubmits the same answers.
						btn_yes.setText("提交");
						btn_yes.setOnClickListener(listener);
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

			@Override
			public void onFailure(HttpException error, String msg) {
				// Same retry path as a rejected status: the button becomes a working submit button
				// again.
				EWLog.toastNetError();
				btn_yes.setText("提交");
				btn_yes.setOnClickListener(listener);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 统计时长
	}

	/**
	 * Holds one row's views so getView skips findViewById on recycled rows; the left and right
	 * layouts are toggled per message type.
	 */
	public class ViewHolder {
		public RelativeLayout layout_left;
		public RelativeLayout layout_right;
		public TextView left_content;
		public TextView right_content;
		public ImageView left_face;
		public ImageView right_face;
	}
}
