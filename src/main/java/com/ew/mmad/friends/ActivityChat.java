/*
 * Shows a one-to-one conversation with a friend picked by index from the session's friend list.
 * Messages are kept as Chat rows in a local xUtils SQLite database and synced with the server.
 * onCreate loads both directions of the conversation from the database, marks them read and
 * chooses between the send bar and the add-friend confirmation panel. onResume asks the server for
 * messages newer than the friend's latest stored one, saves them and reloads the list. Sending
 * saves and shows the message first, then posts it. The shared chats field backs the adapter, so
 * changes to its contents are followed by notifyDataSetChanged.
 */
package com.ew.mmad.friends;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.mmad.R;
import com.ew.mmad.bean.Chat;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.TitleView;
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

public class ActivityChat extends Activity {
	ListView chat_list;
	/**
	 * Conversation rows in ascending createDate order, so the newest is last. The adapter reads
	 * this field at call time, so it must be a non-null list before the list view draws.
	 */
	List<Chat> chats;
	Session session = Session.getSession();
	DbUtils db;
	/**
	 * user is the logged-in user from session key "current_user"; friend is the entry at position
	 * in the session friend list.
	 */
	User user,friend;
	EditText edit_content;
	TextView btn_send,add_yes,add_no;
	ImageResource ir = ImageResource.instance();
	LinearLayout submit,send_submit;
	RelativeLayout add_friend;
	/**
	 * Index into the session FRIENDS list taken from the intent extra "position", default 0.
	 */
	int position;
	/**
	 * Handles the send button and the two answers on the add-friend panel.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_send:
				String talk = edit_content.getText().toString();
				// Only the length is checked, so an empty field shows a toast and sends nothing,
				// while text made only of spaces is still sent.
				if(talk.length() > 0){
					final Chat chat = new Chat();
					chat.setSender(user.getAccount());
					chat.setReceiver(friend.getAccount());
					chat.setCreateDate(System.currentTimeMillis()+"");
					chat.setMsgContent(talk);
					// The row keeps msgType -1 until sendChatData's success callback sets 1 on
					// this same object and updates it.
					chat.setMsgType(-1);
					// The message is saved before the network call. A save failure is only
					// printed, and the message is still shown and sent.
					try {
						db.save(chat);
					} catch (DbException e) {
						e.printStackTrace();
					}
					chats.add(chat);
					chat_adapter.notifyDataSetChanged();
					chat_list.setSelection(chats.size()-1);
					edit_content.setText("");
					sendChatData(chat);
				}else{
					Toast.makeText(ActivityChat.this, "聊天消息不能为空！", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.add_yes:
				// 1 accepts and 0 declines. Both listeners are removed to block repeated taps;
				// addFriend puts them back only when the request fails or the server returns a
				// non-1 status.
				addFriend(friend.getAccount(),1);
				add_yes.setOnClickListener(null);
				add_no.setOnClickListener(null);
				break;
			case R.id.add_no:
				addFriend(friend.getAccount(),0);
				add_yes.setOnClickListener(null);
				add_no.setOnClickListener(null);
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		chat_list = (ListView)findViewById(R.id.chat_list);
		btn_send = (TextView)findViewById(R.id.btn_send);
		edit_content = (EditText)findViewById(R.id.edit_content);
		TitleView mTitle = (TitleView)findViewById(R.id.title_view);
		submit = (LinearLayout)findViewById(R.id.submit);
		send_submit = (LinearLayout)findViewById(R.id.send_submit);
		add_friend = (RelativeLayout)findViewById(R.id.add_friend);
		add_yes = (TextView)findViewById(R.id.add_yes);
		add_no = (TextView)findViewById(R.id.add_no);
		
		position = getIntent().getIntExtra("position", 0);
		
		@SuppressWarnings("unchecked")
		List<User> users = (List<User>) session.get(SessionConfig.FRIENDS);
		// The session must already hold the friend list, and position must fall inside it.
		friend = users.get(position);
		user = (User)session.get("current_user");
		// A friend of type "1" gets no submit area.
		if(friend.getType().equals("1")){
			submit.setVisibility(View.GONE);
		}
		mTitle.getTitleBackEndOrder(friend.getNickName(), null, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		}, null);
		db = DbUtils.create(this);
		try {
			// Reads both directions of the conversation, friend to user or user to friend,
			// ascending by createDate.
			chats = db.findAll(Selector.from(Chat.class).where(WhereBuilder.b("sender", "=", friend.getAccount()).and("receiver", "=", user.getAccount()))
					.or(WhereBuilder.b("sender", "=", user.getAccount()).and("receiver", "=", friend.getAccount())).orderBy("createDate",false));
			
			if(chats != null && chats.size() > 0){
				// Each unread row (read == 0) is set to 1 and updated one at a time.
				for (Chat chat : chats) {
					if(chat.getRead() == 0){
						chat.setRead(1);
						db.update(chat);
					}
				}
				// If the newest message has msgType 2, the send bar is replaced by the add-friend
				// panel. For example, three rows whose last has type 2 show add_yes and add_no
				// instead of the text box.
				if(chats.get(chats.size()-1).getMsgType() == 2){
					send_submit.setVisibility(View.GONE);
					add_friend.setVisibility(View.VISIBLE);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The fallback lets the adapter and setSelection work when nothing is stored; with an
		// empty list the selection call gets -1.
		if(chats == null){
			chats = new ArrayList<Chat>();
		}
		chat_list.setAdapter(chat_adapter);
		chat_list.setSelection(chats.size()-1);
		btn_send.setOnClickListener(listener);
		add_yes.setOnClickListener(listener);
		add_no.setOnClickListener(listener);
	}
	@Override  
	protected void onResume() {  
	   super.onResume();  
	   // Runs on every resume, including right after onCreate, so user, friend and db are already
	   // set.
	   loadChatData();
	   MobclickAgent.onResume(this);
	}  
  
	public void loadChatData(){
		JSONObject person = new JSONObject();
		try {
			person.put("methodName","getLastMessage");
			person.put("account", user.getAccount());//账户  
			person.put("friendsAccount", friend.getAccount());//好友账户  
			// This local list shadows the chats field and is used only to find a timestamp.
			List<Chat> chats = null;
			try {
				// Descending order with limit 1 gives the newest message sent by the friend to the
				// user. Its createDate becomes lastDatetime, or "0" when none is stored.
				chats = db.findAll(Selector.from(Chat.class).where(WhereBuilder.b("sender", "=", friend.getAccount()).and("receiver", "=", user.getAccount()))
						.orderBy("createDate",true).limit(1));
			} catch (DbException e) {
				e.printStackTrace();
			}
			String time = "0";
			if(chats != null && chats.size() > 0){
				time = chats.get(0).getCreateDate();
			}
			person.put("lastDatetime", time);  
			// The session value is unboxed here, so a missing APP_VERSION_CODE would throw.
			int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("version", version);  
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					if(status == 1){
						Gson gson = new Gson();
						// The server rows briefly replace the field. They are marked read and
						// saved, then the field is reloaded from the database, so the list again
						// holds the whole conversation in order, not only the new rows.
						chats = gson.fromJson(json.getJSONArray("data").toString(), new TypeToken<List<Chat>>(){}.getType());
						try {
							for (Chat chat : chats) chat.setRead(1);
							db.saveAll(chats);
							chats = db.findAll(Selector.from(Chat.class).where(WhereBuilder.b("sender", "=", friend.getAccount()).and("receiver", "=", user.getAccount()))
									.or(WhereBuilder.b("sender", "=", user.getAccount()).and("receiver", "=", friend.getAccount())).orderBy("createDate",false));
							chat_adapter.notifyDataSetChanged();
							if(chats != null && chats.size() > 0)
								chat_list.setSelection(chats.size()-1);
						} catch (DbException e) {
							e.printStackTrace();
						}
						
					}else{
						// A status other than 1 shows the server's msg text.
						String msg = json.getString("msg");
						Toast.makeText(ActivityChat.this, msg, Toast.LENGTH_SHORT).show();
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
				// The server message is shown first, then the exception text; if both are missing,
				// nothing is shown.
				if(!StringHandler.isEmpty(msg)){
					Toast.makeText(ActivityChat.this, msg, Toast.LENGTH_SHORT).show();
				}else if(error != null){
					Toast.makeText(ActivityChat.this, error.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	public void sendChatData(final Chat chat){
		JSONObject person = new JSONObject();
		try {
			person.put("methodName","sendMessage");
			person.put("sender", user.getAccount());
			person.put("receiver", friend.getAccount());
			// The request's msgType comes from the friend type: "2" sends 1, "3" sends 0, and any
			// other type sends no msgType.
			if(friend.getType().equals("2")){
				person.put("msgType", 1);
			}else if(friend.getType().equals("3")){
				person.put("msgType", 0);
			}
			person.put("msgContent", chat.getMsgContent()); 
			int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("version", version);  
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					if(status == 1){
						try {
							// On success the local row goes from -1 to 1.
							chat.setMsgType(1);
							db.update(chat);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}else{
						String msg = json.getString("msg");
						Toast.makeText(ActivityChat.this, msg, Toast.LENGTH_SHORT).show();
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
				if(!StringHandler.isEmpty(msg)){
					Toast.makeText(ActivityChat.this, msg, Toast.LENGTH_SHORT).show();
				}else if(error != null){
					Toast.makeText(ActivityChat.this, error.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	
	}
	public void addFriend(String value,final int result){
		JSONObject person = new JSONObject();
		try {
			person.put("methodName","confirmAddFriends");
			person.put("account", user.getAccount());
			person.put("friendsAccount", value); 
			// The answer is sent as the string "1" or "0" under the key "confrim".
			person.put("confrim", ""+result);
			int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("version", version);  
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i("test", "responseInfo.result : " + responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					if(status == 1){
						// On accept, the send bar returns and the newest row gets msgType 1, so
						// onCreate no longer sees 2 and will not show the panel again.
						if(result == 1){
							Toast.makeText(ActivityChat.this, "已经提交成功，您可以和对方聊天了！", Toast.LENGTH_SHORT).show();
							send_submit.setVisibility(View.VISIBLE);
							add_friend.setVisibility(View.GONE);
							
							if(chats != null && chats.size() > 0){
								chats.get(chats.size()-1).setMsgType(1);
								try {
									db.update(chats.get(chats.size()-1));
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						}else{
							// On decline, the submit area is hidden and the newest row gets
							// msgType 0, which also keeps the panel from showing on the next open.
							Toast.makeText(ActivityChat.this, "已经提交成功！", Toast.LENGTH_SHORT).show();
							submit.setVisibility(View.GONE);
							if(chats != null && chats.size() > 0){
								chats.get(chats.size()-1).setMsgType(0);
								try {
									db.update(chats.get(chats.size()-1));
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						}
					}else{
						String msg = json.getString("msg");
						Toast.makeText(ActivityChat.this, msg, Toast.LENGTH_SHORT).show();
						// Restoring the listeners lets the user answer again after a refused
						// request.
						add_yes.setOnClickListener(listener);
						add_no.setOnClickListener(listener);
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
				// Network failure also restores both answer listeners below, so the choice can be
				// retried.
				Log.i("test", "responseInfo.msg : " + msg);
				if(!StringHandler.isEmpty(msg)){
					Toast.makeText(ActivityChat.this, msg, Toast.LENGTH_SHORT).show();
				}else if(error != null){
					Toast.makeText(ActivityChat.this, error.toString(), Toast.LENGTH_SHORT).show();
				}
				add_yes.setOnClickListener(listener);
				add_no.setOnClickListener(listener);
			}
		});
	}
	/**
	 * Count and content come from the chats field at call time, so reassigning the field and then
	 * calling notifyDataSetChanged shows the new list.
	 */
	BaseAdapter chat_adapter = new BaseAdapter() {
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Chat at that position.
			return position;
		}
		
		@Override
		public int getCount() {
			return chats == null ? 0 : chats.size();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			// A new row inflates item_chats and caches its views in a ViewHolder tag; a recycled
			// row reuses them.
			if(convertView == null){
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chats, null);
				holder = new ViewHolder();
				holder.left_content = (TextView)convertView.findViewById(R.id.chat_item_their_content);
				holder.right_content = (TextView)convertView.findViewById(R.id.chat_item_mine_content);
				holder.left_face = (ImageView)convertView.findViewById(R.id.chat_item_their_face);
				holder.right_face = (ImageView)convertView.findViewById(R.id.chat_item_mine_face);
				holder.layout_left = (RelativeLayout)convertView.findViewById(R.id.layout_left);
				holder.layout_right = (RelativeLayout)convertView.findViewById(R.id.layout_right);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows sent by the friend's account use the left layout and the friend's avatar; all
			// others use the right layout and the user's avatar.
			if(chats.get(position).getSender().equals(friend.getAccount())){
				holder.layout_left.setVisibility(View.VISIBLE);
				holder.layout_right.setVisibility(View.GONE);
				holder.left_content.setText(chats.get(position).getMsgContent());
				// An avatar is loaded only when its URL is non-empty, drawn round through
				// ImageResource.
				if(!StringHandler.isEmpty(friend.getImgUrl()))
					ir.getBitmap(holder.left_face, friend.getImgUrl(), ImageResource.ROUND);
			}else{
				holder.layout_left.setVisibility(View.GONE);
				holder.layout_right.setVisibility(View.VISIBLE);
				holder.right_content.setText(chats.get(position).getMsgContent());
				if(!StringHandler.isEmpty(user.getImgUrl()))
					ir.getBitmap(holder.right_face, user.getImgUrl(), ImageResource.ROUND);

			}
			return convertView;
		}
	};
	/**
	 * The views of one item_chats row, stored in the row's tag so findViewById runs once per
	 * inflated row.
	 */
	public class ViewHolder{
		public TextView left_content;
		public TextView right_content;
		public ImageView left_face;
		public ImageView right_face;
		public RelativeLayout layout_left;
		public RelativeLayout layout_right;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the MobclickAgent.onResume call in onResume.
		MobclickAgent.onPause(this);
	}

}
