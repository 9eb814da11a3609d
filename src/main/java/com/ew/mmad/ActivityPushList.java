/*
 * Lists the user's public accounts, meaning friends whose type is "3", each with a switch, and
 * sends every switch change to the server. onCreate builds three parallel lists (names, blocked
 * flags, account ids) and the adapter, then loadPublicFriends fills the lists from a
 * getFriendsData request and refreshes the view. The adapter reads the name and blocked flag by
 * row position. The shared switch listener uses the switch's index to update the same position in
 * the blocked list and to pass the matching account id to shutSendMsgHttp, so the three lists must
 * keep the same length and order.
 */
package com.ew.mmad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.SlideSwitch;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.umeng.analytics.MobclickAgent;

import telvino.util.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公众号推送列表
 */
public class ActivityPushList extends Activity{

	private ListView pushListView;
	PushListAdapter mAdapter;
	private User user;
	/**
	 * Both the initial load and the block request read the user and the app version from this
	 * session.
	 */
	private Session session = Session.getSession();
	private SlideSwitch mSlideSwitch1;
	private SlideSwitch mSlideSwitch2;

	/**
	 * These parallel lists are indexed by row position and appended to together only in
	 * loadPublicFriends; the switch listener also updates publicAccountBlocked in place.
	 */
	private ArrayList<String> publicAccount;
	private ArrayList<String> publicAccountBlocked;
	private ArrayList<String> publicAccountId;
    List<User> friends;

	private View.OnClickListener toBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ActivityPushList.this.finish();
		}

	};
	
	/**
	 * One listener serves every row and relies on the index that getView sets. Status 0 writes "0"
	 * to the local flag and sends "0"; any other status writes and sends "1". The local flag
	 * changes before the request goes out, whatever the server answers.
	 */
	private SlideSwitch.OnSwitchChangedListener onSwitchChangedListener = new SlideSwitch.OnSwitchChangedListener() {
		
		@Override
		public void onSwitchChanged(SlideSwitch obj, int status, int index) {
			Log.i("test", " onSwitchChanged= "+status+" index="+index);
			publicAccountBlocked.set(index, status==0 ? "0" : "1");
			if(status==0)
			shutSendMsgHttp(publicAccountId.get(index),"0");
			else 
			shutSendMsgHttp(publicAccountId.get(index),"1");	
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pushlist);

		// initView must run first, since it creates the lists and the adapter that the load
		// callback appends to and refreshes.
		initView();
		loadPublicFriends();
		

	}

	private void initView() {
		// Read here because loadPublicFriends calls getAccount on it right after initView.
		user = (User)session.get(SessionConfig.USER);
		
		TitleView mTitle = (TitleView) findViewById(R.id.title_view);
		mTitle.getTitleHasBack(
				"\u516C\u4F17\u53F7\u6D88\u606F\u63A8\u9001",//公众号消息推送
				toBackListener);

		pushListView = (ListView) findViewById(R.id.push_list);
		
		publicAccount = new ArrayList<String>();
		publicAccountBlocked = new ArrayList<String>();
		publicAccountId = new ArrayList<String>();
		
		mAdapter=new PushListAdapter(this);
		pushListView.setAdapter(mAdapter);
		
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	  /**
     * 向服务器提交公众号消息推送开关
     */
    private void shutSendMsgHttp(String publicAccount,String blocked) {
		User mUser;
		Map<String, Object> person_list;
		Map<String, Object> map;
		List<Map<String, Object>> objectMapList= null;
		objectMapList= new ArrayList<Map<String, Object>>();
		person_list = new HashMap<String, Object>();
		// Unboxing needs the session to hold an Integer under APP_VERSION_CODE. The body is a JSON
		// map holding methodName, version and a one-entry friendsList; for example, account "a1"
		// switched off is sent as friendsList [{friendAccount:"a1", blocked:"0"}].
		int version = (Integer) session.get(SessionConfig.APP_VERSION_CODE);
		person_list.put("friendAccount", publicAccount);
		person_list.put("blocked", blocked);
		objectMapList.add(person_list);
		map = new HashMap<String, Object>();
		map.put("methodName", "blockFriendsMessage");
		map.put("version", version);
		map.put("friendsList", objectMapList);
		// The account comes from the session key current_user rather than from the user field;
		// with no user stored there, nothing is sent and only a not-logged-in toast appears.
		mUser = (User) Session.getSession().get("current_user");
		if (mUser != null) {
			map.put("account", mUser.getAccount());
			Gson gson = new Gson();
			String json = gson.toJson(map);
			SafeHttpUtil.doSafeGet(json, new ISafeHttpUIListener() {
				@Override
				public void onLoading(long total, long current, boolean isUploading) {

				}

				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject json = new JSONObject(responseInfo.result);
						int status = json.getInt("status");
						String msg = "";
						// Status 1 means success. For other statuses msg is shown; the switch is
						// not reset.
						if (status == 1) {
							return;
						}
						msg = json.getString("msg");
						EWLog.toastShortRelease(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// A transport failure shows the generic network error toast, and the switch
					// stays where the user left it.
					EWLog.toastNetError();
				}
			});
		} else {
			EWLog.toast(getApplicationContext(), "对不起！你没登陆账号。不能云端保存！");
		}
	}
    
    /**
     * Requests getFriendsData for the current user. On status 1 it decodes the data array into
     * User objects with Gson and appends the type "3" entries to the three lists before
     * refreshing. Any other status, or JSON that fails to parse, leaves the list as it was. The
     * lists are never cleared, so this relies on running once per activity.
     */
    private void loadPublicFriends() {

		JSONObject json = new JSONObject();
		String url = null;
		try {
			json.put("methodName", "getFriendsData");
			json.put("account", user.getAccount());
			int version = (Integer) session
					.get(SessionConfig.APP_VERSION_CODE);
			json.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		url=json.toString();

		SafeHttpUtil.doSafeGet(url, new ISafeHttpUIListener() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				Log.i("test", "responseInfo.result : "+ responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					
					if (status == 1) {
						Gson gson = new Gson();
					Log.i("rocpublic", "json="+json.getJSONArray("data").toString());
					friends = gson
					.fromJson(
					json.getJSONArray("data").toString(),
					new TypeToken<List<User>>() {}.getType());
					
    				Log.i("rocpublic", "size="+friends.size());
    				if(friends.size()>0){
	    				for(User user:friends){
	    					
	    					Log.i("rocpublic", "user="+user.getAccount());
		    				Log.i("rocpublic", "user.Type="+user.getType());
							Log.i("rocpublic", "user.Blocked="+user.getBlocked());
							//公众号
							if("3".equalsIgnoreCase(user.getType())){
								publicAccount.add(user.getNickName());
			    				publicAccountBlocked.add(user.getBlocked());
			    				publicAccountId.add(user.getAccount());
							}
	    				}
    				}else{
    					// This toast fires only when the server returned no friends at all;
    					// friends that exist with none of type "3" leave an empty list and show no
    					// toast.
    					EWLog.toastLongRelease("你没添加任何公众号");
    				}
					
    				// Runs for every status-1 reply, including an empty one.
    				mAdapter.notifyDataSetChanged();
    				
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
	
	//公众号列表适配器
	class PushListAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		/**
		 * Reassigned at the start of every getView, so it carries no state from one call to the
		 * next.
		 */
		private ViewHolder holder;
		private Context mContext;
		
		public PushListAdapter(Context ctx) {
			this.mInflater = LayoutInflater.from(ctx);
			this.mContext = ctx;
		}
		
		@Override
		public int getCount() {
			// publicAccount is created in initView before the adapter, so this check only matters
			// if that order changes.
			return publicAccount == null ? 0 : publicAccount.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, so row data has to be read from the parallel lists.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the holder stored in the view's tag; a recycled switch
			// still has its old state and index, which is why each field below is reset on every
			// call.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.more_img_txt_switch_line, null);
				holder.imgBegin = (ImageView) convertView.findViewById(R.id.img_begin);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title_high);
				holder.slideSwitch = (SlideSwitch) convertView.findViewById(R.id.switch_end);
				convertView.setTag(holder);
			}
			
			holder.txtTitle.setText(publicAccount.get(position));
			
			
			// A flag of "1", in any case, shows the switch on and anything else shows it off,
			// matching the listener, which stores "1" for any non-zero status.
			if("1".equalsIgnoreCase(publicAccountBlocked.get(position))){
				Log.i("test", " setStatus true");
				holder.slideSwitch.setStatus(true);
			}else{
				Log.i("test", " setStatus false");
				holder.slideSwitch.setStatus(false);
			}
			
			
			// The index must be reset on every bind, or a recycled switch would report the
			// position it was first bound to.
			holder.slideSwitch.setIndex(position);
			holder.slideSwitch.setOnSwitchChangedListener(onSwitchChangedListener);
			
			return convertView;
		}
		
	} 
	
	//视图holder
	class ViewHolder {
		private ImageView imgBegin;
		private TextView txtTitle;
		private SlideSwitch slideSwitch;
	}
	
}
