/*
 * Shows the signed-in user's friend list, each row with the newest locally stored message from
 * that friend, and lets the user send friend requests by email. Every onResume calls loadFriends,
 * which fetches the list from the server, fills the parallel friends and chats lists and refreshes
 * the adapter. For each friend it also calls loadChatData, which asks the server for messages
 * newer than the last stored one and saves them to the local database. Those saved messages only
 * show up in the rows on the next loadFriends, because the chats list is built before the replies
 * arrive.
 */
package com.ew.mmad;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.mmad.bean.Chat;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.EditDialog;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.login.ActivityLoginGroup;
import com.ew.mmad.measure.ActivityPersonalData;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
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
 * Rows are read from two lists by the same index, so chats must hold one entry for each entry in
 * friends.
 */
public class ActivityFriends extends Activity {
	ListView friend_list;
	BaseAdapter friend_adapter;
	// 存储好友信息
	List<User> friends;
	/**
	 * Newest stored message text for each friend, in the same order as friends; it is rebuilt only
	 * when the server returns a non-empty friend list.
	 */
	List<String> chats;
	Session session = Session.getSession();
	ImageResource ir = ImageResource.instance();
	/**
	 * Signed-in user read from the session in onCreate; loadFriends and loadChatData need it to
	 * have been set by then.
	 */
	User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);
		TitleView mTitle = (TitleView) findViewById(R.id.title_view);
		friend_list = (ListView) findViewById(R.id.friend_list);
		mTitle.getTitleBackAndMenu("好友", titleBtnLeftListener,
				toMoreActivityListener, R.drawable.title_add_selector);
		// Row count follows friends alone, so before the first successful load the list is empty
		// and chats is never read.
		friend_adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.item_friends, null);
					holder = new ViewHolder();
					holder.name = (TextView) convertView
							.findViewById(R.id.friend_name);
					holder.chat = (TextView) convertView
							.findViewById(R.id.friend_chat);
					holder.time = (TextView) convertView
							.findViewById(R.id.friend_time);
					holder.face = (ImageView) convertView
							.findViewById(R.id.friend_face);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				// Fields are reset on every call, including the text color, so a recycled row
				// never keeps a previous friend's values.
				holder.name.setText(friends.get(position).getNickName());
				//设置用户名颜色
				String type = friends.get(position).getType();
				// Friends whose type is "3" get a blue name and all others black; setting both
				// branches matters because rows are reused.
				if ("3".equalsIgnoreCase(type)){
					holder.name.setTextColor(Color.BLUE);
				}else{
					holder.name.setTextColor(Color.BLACK);
				}
				
				holder.chat.setText(chats.get(position));
				// The time field is always cleared and never filled.
				holder.time.setText("");
				
				if (!StringHandler.isEmpty(friends.get(position).getImgUrl())) {
					ir.getBitmap(holder.face, friends.get(position)
							.getImgUrl(), 2);
				} else {
					// 设置默认的头像
					holder.face.setImageResource(R.drawable.me_head_bg);
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			// Returns the position itself, not the User object.
			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public int getCount() {
				return friends == null ? 0 : friends.size();
			}
		};
		friend_list.setAdapter(friend_adapter);
		friend_list.setOnItemClickListener(itemClickListener);

		// Runs after the adapter is attached; this is safe only because the first load happens
		// later in onResume.
		user = (User) session.get(SessionConfig.USER);
	}

	/**
	 * Sends a friend request for the given account and reports the result in a toast. isUerClicked
	 * only silences the success and server-message toasts; a network failure shows a toast either
	 * way. The sender is read from the session key "current_user".
	 */
	public static void addFriend(String value, final boolean isUerClicked) {
		Session session = Session.getSession();
		User user = (User) session.get("current_user");
		JSONObject person = new JSONObject();
		try {
			person.put("methodName", "addFriends");
			person.put("account", user.getAccount());
			person.put("friendsAccount", value);
			int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i("test", "responseInfo.result : " + responseInfo.result);
				JSONObject json;
				try {
					json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					// status 1 means the request was accepted; any other status carries a server
					// text in msg.
					if (status == 1) {
						if(isUerClicked)
						Toast.makeText(BaseApplication.getAppContext(), "已经提交成功，请等待对方同意！", Toast.LENGTH_SHORT)
								.show();
					} else {
						String msg = json.getString("msg");
						if(isUerClicked)
						Toast.makeText(BaseApplication.getAppContext(), msg, Toast.LENGTH_SHORT)
								.show();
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

	/**
	 * Fetches the friend list, publishes it in the session under FRIENDS, and rebuilds chats
	 * before refreshing the adapter. If the status is not 1 or the JSON cannot be parsed, friends
	 * stays unchanged.
	 */
	public void loadFriends() {
		// 获得好友列表
		JSONObject person = new JSONObject();
		try {
			person.put("methodName", "getFriendsData");
			person.put("account", user.getAccount());
			int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 数据处理放在onSuccess中
		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i("test", "responseInfo.result : " + responseInfo.result);
				JSONObject json;
				try {
					json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					if (status == 1) {
						Gson gson = new Gson();
						friends = gson.fromJson(
								json.getJSONArray("data").toString(),
								new TypeToken<List<User>>() {
								}.getType());
						session.put(SessionConfig.FRIENDS, friends);
						// An empty list still replaces friends, so the refresh below clears the
						// rows while the old chats is left in place.
						if (friends == null || friends.size() == 0) {
							Toast.makeText(ActivityFriends.this, "您还没有添加亲友信息！",
									Toast.LENGTH_SHORT).show();
						} else {
							// 更新视图
							chats = new ArrayList<String>();
							// Example: with three friends, three lookups run and chats gets three
							// entries; a friend with no stored message gets the "暂无消息"
							// placeholder.
							DbUtils db = DbUtils.create(ActivityFriends.this);
							for (int i = 0; i < friends.size(); i++) {
								// 更新聊天信息
								List<Chat> chat = null;
								try {
									// Looks for the single newest message sent by this friend to
									// the current user, sorted by createDate in descending order.
									chat = db.findAll(Selector
											.from(Chat.class)
											.where(WhereBuilder
													.b("sender", "=",
															friends.get(i)
																	.getAccount())
													.and("receiver", "=",
															user.getAccount()))
											.orderBy("createDate", true)
											.limit(1));

								} catch (DbException e) {
									e.printStackTrace();
								}
								if (chat != null && chat.size() > 0) {
									chats.add(chat.get(0).getMsgContent());
								} else {
									chats.add("暂无消息");
								}
								// 异步获得聊天信息
								loadChatData(friends.get(i));
							}
						}
						// Runs for an empty list as well, so the rows match the new count of zero.
						friend_adapter.notifyDataSetChanged();

					} else {
						String msg = json.getString("msg");
						Toast.makeText(ActivityFriends.this, msg,
								Toast.LENGTH_SHORT).show();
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

	/**
	 * Asks the server for messages from friend to the user that are newer than the newest stored
	 * one and saves them. It does not touch chats or the adapter.
	 */
	public void loadChatData(User friend) {
		// 加载聊天信息
		// 异步请求最新的聊天数据
		JSONObject person = new JSONObject();
		try {
			person.put("methodName", "getLastMessage");
			person.put("account", user.getAccount());
			person.put("friendsAccount", friend.getAccount());
			// 查询最后一次的聊天记录
			List<Chat> chat = null;
			String time;
			try {
				DbUtils db = DbUtils.create(this);
				chat = db.findAll(Selector.from(Chat.class)
						.where(WhereBuilder
								.b("sender", "=", friend.getAccount())
								.and("receiver", "=", user.getAccount()))
						.orderBy("createDate", true).limit(1));

			} catch (DbException e) {
				e.printStackTrace();
			}
			// With no stored message the cutoff is "0", which asks for messages from the very
			// start.
			if (chat != null && chat.size() > 0) {
				time = chat.get(0).getCreateDate();
			} else {
				time = "0";
			}
			person.put("lastDatetime", time);
			int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 获得网络返回后保存数据
		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject json;
				try {
					json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					// Any status other than 1 is ignored, with no toast.
					if (status == 1) {
						Gson gson = new Gson();
						List<Chat> chat = gson.fromJson(
								json.getJSONArray("data").toString(),
								new TypeToken<List<Chat>>() {
								}.getType());
						// 保存数据
						try {
							DbUtils db = DbUtils.create(ActivityFriends.this);
							// The new messages are only written to the database; the next
							// loadFriends reads them into the rows.
							db.saveAll(chat);
						} catch (DbException e) {
							e.printStackTrace();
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

			@Override
			public void onFailure(HttpException error, String msg) {
				EWLog.toastNetError();
			}
		});
	}

	// 左上角按钮监听
	private View.OnClickListener titleBtnLeftListener = new View.OnClickListener() {
		// Opens the login screen and closes this one, so back does not return here.
		public void onClick(View v) {
			Intent intent = new Intent(ActivityFriends.this,
					ActivityLoginGroup.class);
			startActivity(intent);
			finish();
		}
	};

	private View.OnClickListener toMoreActivityListener = new View.OnClickListener() {
		public void onClick(View v) {
			final EditDialog dialog = new EditDialog(ActivityFriends.this);
			dialog.setTitle("添加好友");
			dialog.setContent("请输入好友的登录邮箱");
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// The value is read when the dialog is dismissed, whichever way it closes.
					String value = dialog.getValue();
					// A valid email sends a request, unless the user is a visitor, who gets a
					// refusal toast. A non-empty invalid entry gets a format error, and empty
					// input does nothing.
					if (!StringHandler.isEmpty(value)
							&& StringHandler.testEmail(value)) {
						// 向服务器请求添加该好友
						if (ActivityLoginGroup.isVisitor) {
							EWLog.toastToGuestSayNo();
						} else {
							ActivityFriends.addFriend(value, true);
						}
					} else {
						if (!StringHandler.isEmpty(value)) {
							Toast.makeText(ActivityFriends.this, "邮箱格式不正确！",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			dialog.show();
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Passes only the row index as "position", not the friend's data.
			Intent intent = new Intent(ActivityFriends.this,
					ActivityPersonalData.class);
			intent.putExtra("position", position);
			startActivity(intent);
		}
	};

	/**
	 * Caches the row's child views in the row's tag so findViewById runs only when a row is first
	 * inflated.
	 */
	public class ViewHolder {
		public TextView name;
		public TextView chat;
		public TextView time;
		public ImageView face;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the friends list each time the screen returns to the foreground, so it picks up
		// messages saved by the previous round's loadChatData calls.
		loadFriends();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
