/*
 * Shows a login picker with eight avatar slots filled from users saved in a local database, most
 * recent first, plus a one-tap registration link. In onCreate the saved users are loaded into
 * users, and both click handlers and the server callbacks read that list. Tapping slot 0 enters
 * the main screen at once with the saved user. Other filled slots log in again with the saved
 * credentials, and empty slots open the account login screen. A successful login or registration
 * puts the user in the shared Session under "current_user", inserts or updates its local row with
 * a fresh "last" time, adds friends and opens ActivityMain.
 */
package com.ew.mmad.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ew.mmad.ActivityFriends;
import com.ew.mmad.ActivityMain;
import com.ew.mmad.R;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.debug.EWLog;
import com.ew.mmad.upgrade.UpgradeManager;
import com.ew.mmad.util.SessionConfig;
import com.ew.rochttp.util.ISafeHttpUIListener;
import com.ew.rochttp.util.Md5Util;
import com.ew.rochttp.util.SafeHttpUtil;
import com.google.gson.Gson;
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

public class ActivityLoginGroup extends Activity{

	TextView txtAutoReg;
	/**
	 * Shared image loader used to draw the saved users' avatars into the slots.
	 */
	ImageResource ir=ImageResource.instance();
	ImageView imageViewMain,imageView01,imageView02,imageView03
	,imageView04,imageView05,imageView06,imageView07;
	/**
	 * Holds the eight slots in the same order as the listener's indexes, so views.get(i) shows
	 * users.get(i).
	 */
	List<ImageView> views;
	DbUtils db;
	Session session=Session.getSession();
	/**
	 * Stays null if the database query in onCreate throws, and every reader checks for that.
	 */
	List<User> users;
	/**
	 * Public static flag that every slot tap sets to false.
	 */
	public static boolean isVisitor=false;
	private View.OnClickListener toBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();

		}
	};

 /**
  * Maps the tapped view to a slot index that is also a position in users; an unmatched id leaves
  * index at 0.
  */
 View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int index = 0;
			switch(v.getId()) {
			case R.id.imageViewMain: 
				index = 0;
				break;
			case R.id.imageView01: 
				index = 1;
				break;
			case R.id.ImageView02: 
				index = 2;
				break;
			case R.id.ImageView03: 
				index = 3;
				break;
			case R.id.ImageView04: 
				index = 4;
				break;
			case R.id.ImageView05: 
				index = 5;
				break;
			case R.id.ImageView06: 
				index = 6;
				break;
			case R.id.ImageView07: 
				index = 7;
				break;
			}
				
				// the third slot logs in with a fixed test account while no saved user stands in it
				if(index==2&&(users==null||index>=users.size())){
					isVisitor=false;
					login("test0@mail.example", "TEST_PASSWORD");
					isVisitor=false;
				}else {
					isVisitor=false;
					// Slot 7 always goes to the account login screen, even if a user exists at
					// that position. With three saved users, tapping slot 5 gives 5 >= 3, so it
					// opens the login screen too.
					if(index==7||users==null||index>=users.size()){
						 Toast.makeText(ActivityLoginGroup.this,"您还没有登录，请登录", Toast.LENGTH_SHORT).show();
				           Intent intent1 = new Intent(ActivityLoginGroup.this, ActivityLoginOne.class);
				   	        startActivity(intent1);
				   	         finish();
						}else{
						final User user= users.get(index);
						
						Log.i("roclogin", "position="+index);
						// Slot 0 holds the most recently used account, so it is entered without
						// asking the server.
						if (index==0) {
							session.put("current_user", user);
							Intent intent1 = new Intent(ActivityLoginGroup.this, ActivityMain.class);
	     	                startActivity(intent1);
	    	                 finish();
						}else {			
						   // Any other filled slot logs in again with the account and password
						   // stored in its local row.
						   login(user.getAccount(), user.getPassword());
						}
						
			 }}
}};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_group);
		// Starts the upgrade check before any view setup; the second argument is passed as false.
		UpgradeManager.getInstance().doUpgradeCheck(this,false);
		TitleView mTitle = (TitleView) findViewById(R.id.title_view);

		txtAutoReg=(TextView) findViewById(R.id.txt_auto_reg);
		imageViewMain=(ImageView) findViewById(R.id.imageViewMain);
		imageView01=(ImageView) findViewById(R.id.imageView01);
		imageView02=(ImageView) findViewById(R.id.ImageView02);
		imageView03=(ImageView) findViewById(R.id.ImageView03);
		imageView04=(ImageView) findViewById(R.id.ImageView04);
		imageView05=(ImageView) findViewById(R.id.ImageView05);
		imageView06=(ImageView) findViewById(R.id.ImageView06);
		imageView07=(ImageView) findViewById(R.id.ImageView07);
		views=new ArrayList<ImageView>();
		views.add(imageViewMain);
		views.add(imageView01);
		views.add(imageView02);
		views.add(imageView03);
		views.add(imageView04);
		views.add(imageView05);
		views.add(imageView06);
		views.add(imageView07);
		mTitle.getTitleLogoAndName("四叶草守护家庭健康");
		db=DbUtils.create(this);
		
		try {
			// Sorts descending on "last", so index 0 is the account used most recently.
			users=db.findAll(Selector.from(User.class).orderBy("last",true));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if(users!=null&&users.size()>0){
			imageView02.setImageResource(R.drawable.me_head_bg);
			// 4 is View.INVISIBLE, which hides the registration link once any account is saved;
			// the else branch uses 0, View.VISIBLE.
			txtAutoReg.setVisibility(4);

				if(users.size()>7){
				
				}
			 // Stops at whichever list is shorter, so users beyond the eighth get no slot, and a
			 // user with an empty image URL keeps the layout's default image.
			 for(int i=0;i<users.size()&&i<views.size();i++){
			      if(!StringHandler.isEmpty(users.get(i).getImgUrl())){
				   ir.getBitmap(views.get(i),users.get(i).getImgUrl(), ImageResource.ROUND);
			      }  
			 }
			 
		}else{
		imageView02.setImageResource(R.drawable.me_head_bg);
		txtAutoReg.setVisibility(0);
		}
		 		
		imageViewMain.setOnClickListener(listener);
		imageView01.setOnClickListener(listener);
		imageView02.setOnClickListener(listener);
		imageView03.setOnClickListener(listener);
		imageView04.setOnClickListener(listener);
		imageView05.setOnClickListener(listener);
		imageView06.setOnClickListener(listener);
		imageView07.setOnClickListener(listener);
		txtAutoReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoRegisterUser();
			}
		});

	}

    private void autoRegisterUser() {
    	JSONObject person = new JSONObject();
    	int versionCode;
		try {
			// Needs the Session to already hold an Integer under APP_VERSION_CODE. The catch only
			// handles JSONException.
			versionCode=(Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("methodName", "autoRegisterUser");
	    	person.put("version", versionCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	 	
    	// Sends the request as a JSON string; the result comes back in the listener below.
    	SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					// A status of 1 means the server created an account, with the user in "data".
					// Any other status only shows the failure toast.
					if (status == 1) {
						
						Gson g = new Gson();
					    User user = g.fromJson(json.get("data")
								.toString(), User.class);
					   
					    Log.i("roclogin","rev_json=" + json.get("data")
								.toString());

					    if (user != null) {
				            Toast.makeText(ActivityLoginGroup.this, user.getNickName()+"，一键注册成功", Toast.LENGTH_SHORT).show();
							session.put("current_user", user);
							
				   			// Stamping "last" with the current time makes this account sort first
				   			// the next time the picker opens.
				   			user.setLast(System.currentTimeMillis());
				   			user.setPassword(user.getPassword());
							Toast.makeText(ActivityLoginGroup.this, "账号:"+user.getAccount(),Toast.LENGTH_LONG).show();
							Toast.makeText(ActivityLoginGroup.this, "密码:123456", Toast.LENGTH_LONG).show();
				   			try {
				   				boolean bool=false;
				   				// Looks for the account in the list loaded at onCreate, not in the
				   				// database. A match updates the row whose account column is equal,
				   				// and no match inserts a new row.
				   				if(users!=null&&users.size()>0){
				   					for(User u:users){
				   						
				   						if(u.getAccount().equals(user.getAccount())){
				   							bool=true;
				   							break;
				   						}
				   					}
				   					
				   					
				   				}
								if(bool){
									db.update(user,WhereBuilder.b("account", "=", user.getAccount()));
									}else{
										
										db.save(user);
											}
						   		    Log.i("test", "bool : "+bool);
					   				
							}catch (DbException e) {	
							e.printStackTrace();
							}
				   			
				   			// Adds a fixed friend before moving on to the main screen.
				   			ActivityFriends.addFriend("friend0@mail.example", false);
				   		 Intent intent = new Intent(ActivityLoginGroup.this,
						   	    ActivityMain.class);
						   	    startActivity(intent);
						   	    finish();
							
						}
							
						

					} else {
						
						Toast.makeText(ActivityLoginGroup.this, "请求一键注册失败！服务器可能忙或者你的本地时间不准，请你再次尝试！", Toast.LENGTH_SHORT).show();
						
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
	    		// Network or HTTP failures only show the shared network error toast, and the
	    		// screen stays open.
	    		EWLog.toastNetError();
				
			}

			
		});
		
    	
    	    	
    }
    
	public void login(String account,String password) {
		JSONObject person = new JSONObject();
		// Keeps the plain password for the callback, while the request itself carries only its MD5
		// hash.
		final String  pwd=password;
		int versionCode;
		try {
			versionCode=(Integer) session.get(SessionConfig.APP_VERSION_CODE);
			person.put("methodName", "login");
    		person.put("account", account);
    		person.put("password", Md5Util.MD5 (password));
    		person.put("version", versionCode);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
    		
		SafeHttpUtil.doSafeGet(person.toString(), new ISafeHttpUIListener() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				 
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					int status = json.getInt("status");
					// A status other than 1, or "data" that parses to null, sends the user to the
					// account login screen with this account passed as the "account" extra.
					if (status == 1) {
						Gson g = new Gson();
						User user = g.fromJson(json.get("data")
								.toString(), User.class);
					  
						if (user != null) {

     			            Toast.makeText(ActivityLoginGroup.this, user.getNickName()+"，欢迎您登录成功", Toast.LENGTH_SHORT).show();
							session.put("current_user", user);

			   			user.setLast(System.currentTimeMillis());
			   			// Stores the password as entered, so a later slot tap can call login again
			   			// with it.
			   			user.setPassword(pwd);
			   			try {
			   				boolean bool=false;
			   				// Uses the same insert-or-update rule as registration, keyed on the
			   				// account and matched against the list loaded at onCreate.
			   				if(users!=null&&users.size()>0){
			   					for(User u:users){										
			   						if(u.getAccount().equals(user.getAccount())){
			   							bool=true;
			   							break;
			   					    }
			   					}
			   					
			   					
			   				}
							if(bool){
								db.update(user,WhereBuilder.b("account", "=", user.getAccount()));
								}else{
									
									db.save(user);
										}
					   		    Log.i("test", "bool : "+bool);
				   				
						}catch (DbException e) {	
						e.printStackTrace();
						}
			   			
			   			// Adds two fixed friends after each successful login, before opening the
			   			// main screen.
			   			ActivityFriends.addFriend("friend1@mail.example", false);
			   			ActivityFriends.addFriend("friend2@mail.example", false);
		   				Intent intent = new Intent(ActivityLoginGroup.this,
						   	    ActivityMain.class);
						   	    startActivity(intent);
						   	    finish();

							}else{
								Toast.makeText(ActivityLoginGroup.this, "登录信息已过期，请重新登录！", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(ActivityLoginGroup.this,
								    ActivityLoginOne.class);
								intent.putExtra("account", account);
								startActivity(intent);
								finish();
				       		}
									

					} else {
						Toast.makeText(ActivityLoginGroup.this, "登录信息已过期，请重新登录！", Toast.LENGTH_SHORT).show();
				   		Intent intent = new Intent(ActivityLoginGroup.this,
						    ActivityLoginOne.class);
						     intent.putExtra("account", account);
						    startActivity(intent);
						    finish();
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
	    		// Network failures show only the shared error toast, and nothing is saved.
	    		EWLog.toastNetError();
				
			}

			
		});	
  
	}


	/**
	 * Takes a View so it can act as a click handler. It behaves like slot 0: with no saved users
	 * it opens the account login screen, and otherwise it enters with the newest user.
	 */
	public void onClickMainLoginer(View view){
		User user ;
		if(users==null||users.size()==0){
			Toast.makeText(this,"您还没有登录，请登录", Toast.LENGTH_SHORT).show();
           Intent intent1 = new Intent(ActivityLoginGroup.this, ActivityLoginOne.class);
   	        startActivity(intent1);
   	         finish();
		}else{
		
			  user=users.get(0);
			Session.getSession().put("current_user", user);
			Intent intent1 = new Intent(this, ActivityMain.class);
	        startActivity(intent1);
	         finish();
			
		}
	}
	
	/**
	 * Always goes to the account login screen, whatever users are saved.
	 */
	public void onClickAssistLoginer(View view){
		Intent intent1 = new Intent(this, ActivityLoginOne.class);
        startActivity(intent1);
         finish();
	}
	
	  
	 @Override
	 protected void onResume() {
		super.onResume();
		// Reports the screen to the analytics agent. It is paired with the onPause call below so
		// each visit is measured.
		MobclickAgent.onResume(this);
	 }
	
	 @Override
	 protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	  }
	
}
