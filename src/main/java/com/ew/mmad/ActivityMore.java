/*
 * Builds the settings screen as a column of custom row widgets. Arrow rows route through the
 * single onClick switch on their view id, and rows with a slide switch write each change straight
 * to SharedPreferencesTool. The test-prompt switch, the step switch and the notify-time text read
 * their stored values inside initView, so spt has to exist before initView runs. Taps open other
 * activities, the Umeng feedback screen, a browser page, a time-picking dialog or an upgrade
 * check. onResume and onPause report this screen to Umeng analytics.
 */
package com.ew.mmad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ew.mmad.custom.widget.MoreImgTxtArrowLine;
import com.ew.mmad.custom.widget.MoreImgTxtSwitchLine;
import com.ew.mmad.custom.widget.SelectTimeDialog;
import com.ew.mmad.custom.widget.SlideSwitch;
import com.ew.mmad.custom.widget.TextDialog;
import com.ew.mmad.custom.widget.TitleView;
import com.ew.mmad.login.ActivityUserUpdate;
import com.ew.mmad.more.ActivityProblem;
import com.ew.mmad.more.ActivitySystemNews;
import com.ew.mmad.upgrade.UpgradeManager;
import com.ew.rochttp.util.SafeHttpUtil;
import com.ew.mmad.util.SptConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import telvino.tool.SharedPreferencesTool;

public class ActivityMore extends Activity implements View.OnClickListener{
	
	private MoreImgTxtArrowLine mMoreUser;
	private MoreImgTxtArrowLine mMoreTime;
	private MoreImgTxtArrowLine mMorePush;
	private MoreImgTxtArrowLine mMoreComment;
	private MoreImgTxtArrowLine mMoreQuestion;
	private MoreImgTxtArrowLine mMoreFeedback;
	private MoreImgTxtArrowLine mMoreMessage;
	private MoreImgTxtArrowLine mMoreUpdate;
	private MoreImgTxtArrowLine mMoreAbout;
	
	private SlideSwitch mSlideSwitch1;
	private SlideSwitch mSlideSwitch2;
	private MoreImgTxtSwitchLine mMoreTestPrompt;
	private MoreImgTxtSwitchLine mMoreStep;
	
	/**
	 * Used as the title bar's back action; finishing closes only this screen.
	 */
	private View.OnClickListener toBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ActivityMore.this.finish();
		}
    };
    
    /**
     * Created in onCreate ahead of initView; every switch listener and the time dialog callbacks
     * read and write preferences through it.
     */
    SharedPreferencesTool spt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);

    spt = new SharedPreferencesTool(this);
    
    initView();
		
	}
	
	/**
	 * Binds every row once: looks up each widget by id, sets its icon and title, and registers
	 * this activity as the click listener; switch rows also take their starting state from
	 * preferences.
	 */
	private void initView(){

		TitleView mTitle = (TitleView) findViewById(R.id.title_view);
		mTitle.getTitleHasBack(getString(R.string.moe_title_more), toBackListener);
		
		mMoreUser = (MoreImgTxtArrowLine) findViewById(R.id.more_user);
		mMoreUser.setIsImageResource(R.drawable.more_user_new,
				R.drawable.more_right_arrow_new, R.string.moe_title_user);
		mMoreUser.setOnClickListener(this);
		
    mMoreTestPrompt = (MoreImgTxtSwitchLine) findViewById(R.id.more_test_prompt);
    mMoreTestPrompt.setResource(R.drawable.more_test_prompt, R.string.moe_title_tesp_prompt);
    // Saved like the step switch: on when nothing is stored; StepService reminds only while on.
    mSlideSwitch1 = mMoreTestPrompt.getSlideSwitch();
    // Any stored value other than 1, not just 0, shows this switch off.
    mSlideSwitch1.setStatus(spt.getInt(SptConfig.TEST_PROMPT_SWITCH, 1) == 1);
    mSlideSwitch1.setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {
      @Override
      public void onSwitchChanged(SlideSwitch obj, int status, int index) {
        // Only status 0 stores 0 and every other status stores 1, so the stored flag only ever
        // holds 0 or 1.
        switch (status) {
          case 0:
            spt.putInt(SptConfig.TEST_PROMPT_SWITCH, 0);
            break;
          default:
            spt.putInt(SptConfig.TEST_PROMPT_SWITCH, 1);
            break;
        }
        
      }
    });
		
		mMoreTime = (MoreImgTxtArrowLine) findViewById(R.id.more_time);
		// The stored text is shown as it is; with no saved value the row shows the off label 关闭,
		// which is the same text the dialog's close callback writes back.
		String time = spt.getString(SptConfig.NOTIFY, "关闭");
		mMoreTime.setIsTxtResource(R.drawable.more_time_new, time, R.string.moe_title_time);
		mMoreTime.setOnClickListener(this);
		
	  mMoreStep = (MoreImgTxtSwitchLine) findViewById(R.id.more_step);
    mMoreStep.setResource(R.drawable.more_step_new, R.string.moe_title_step);
    mMoreStep.setOnClickListener(this);
    mSlideSwitch2 = mMoreStep.getSlideSwitch();
    // Uses the same 0/1 encoding and default of 1 as the test-prompt switch; the state is set
    // before the listener is attached, so setting it here cannot reach that listener.
    int step = spt.getInt(SptConfig.STEP_SWITCH, 1);
    if (step == 1) {
      mSlideSwitch2.setStatus(true);
    } else {
      mSlideSwitch2.setStatus(false);
    }
    mSlideSwitch2.setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {

      @Override
      public void onSwitchChanged(SlideSwitch obj, int status, int index) {
        
        switch(status) {
        case 0:
          spt.putInt(SptConfig.STEP_SWITCH, 0);
          break;
        default:
          spt.putInt(SptConfig.STEP_SWITCH, 1);
          break;
        }
      }
    });
		
		mMorePush = (MoreImgTxtArrowLine) findViewById(R.id.more_push);
		mMorePush.setIsImageResource(R.drawable.more_push_new,
				R.drawable.more_right_arrow_new, R.string.moe_title_push);
		mMorePush.setOnClickListener(this);
		
		mMoreComment = (MoreImgTxtArrowLine) findViewById(R.id.more_comment);
		mMoreComment.setIsImageResource(R.drawable.more_comment_new,
				R.drawable.more_right_arrow_new, R.string.moe_title_comment);
		mMoreComment.setOnClickListener(this);

		mMoreQuestion = (MoreImgTxtArrowLine) findViewById(R.id.more_question);
		mMoreQuestion.setIsImageResource(R.drawable.more_question,
				R.drawable.more_right_arrow_new, R.string.moe_title_question);
		mMoreQuestion.setOnClickListener(this);

		mMoreFeedback = (MoreImgTxtArrowLine) findViewById(R.id.more_feedback);
		mMoreFeedback.setIsImageResource(R.drawable.more_feedback_new,
				R.drawable.more_right_arrow_new, R.string.moe_title_feedback);
		mMoreFeedback.setOnClickListener(this);
		
		mMoreMessage = (MoreImgTxtArrowLine) findViewById(R.id.more_message);
		mMoreMessage.setIsImageResource(R.drawable.more_message_new,
				R.drawable.more_right_arrow_new, R.string.moe_title_message);
		mMoreMessage.setOnClickListener(this);
		
		mMoreUpdate = (MoreImgTxtArrowLine) findViewById(R.id.more_update);
		// The update icon is chosen only while the row is built; initView runs only from onCreate,
		// so returning to this screen does not refresh it.
		if (UpgradeManager.getInstance().isTouchedUpgradeAfterBtn()) {
		  mMoreUpdate.setIsImageResource(R.drawable.more_update_new_prompt,
		      R.drawable.more_right_arrow_new, R.string.moe_title_update);
		} else {
		  mMoreUpdate.setIsImageResource(R.drawable.more_update_new,
                R.drawable.more_right_arrow_new, R.string.moe_title_update);
		}
		mMoreUpdate.setOnClickListener(this);
		
		mMoreAbout = (MoreImgTxtArrowLine) findViewById(R.id.more_about);
		mMoreAbout.setIsImageResource(R.drawable.more_about_new,
				R.drawable.more_right_arrow_new, R.string.moe_title_about);
		mMoreAbout.setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; an id with no matching case does nothing.
		switch(v.getId()){
		case R.id.more_user:
			Intent intent_user = new Intent(this, ActivityUserUpdate.class);
			startActivity(intent_user);
			break;
		case R.id.more_time:
			// A new dialog is built on each tap, and both callbacks update the row text and the
			// stored NOTIFY value together: setTime stores the chosen string and close stores the
			// off label.
			SelectTimeDialog time_dialog = new SelectTimeDialog(this);
			time_dialog.setOnResult(new SelectTimeDialog.OnResult() {
				@Override
				public void setTime(String value) {
					mMoreTime.setIsTxtResource(R.drawable.more_time_new, value, R.string.moe_title_time);
					spt.putString(SptConfig.NOTIFY, value);
				}

				@Override
				public void close() {
					mMoreTime.setIsTxtResource(R.drawable.more_time_new, "关闭", R.string.moe_title_time);
					spt.putString(SptConfig.NOTIFY, "关闭");
				}
			});
			time_dialog.show();
			break;
		case R.id.more_push:
			Intent mIntent = new Intent();
			mIntent.setClass(this, ActivityPushList.class);
			this.startActivity(mIntent);
			break;
		case R.id.more_comment:
			// startActivity throws ActivityNotFoundException when no app can handle the VIEW
			// intent; the catch turns that into a short toast instead of a crash.
			try{
				Uri uri = Uri.parse("http://zhushou.360.cn/detail/index/soft_id/1902903");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}catch(Exception e){
				Toast.makeText(this, "访问网络错误", Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.more_question:
			// The long toast goes up before the activity starts, so it is still showing as the
			// next screen opens.
			Toast.makeText(this, "请保持网络畅通，正在加载……", Toast.LENGTH_LONG).show();
			Intent intent_problem = new Intent(this, ActivityProblem.class);
			startActivity(intent_problem);
			break;
		case R.id.more_feedback:
			Toast.makeText(this, "正在加载……", Toast.LENGTH_SHORT)
					.show();
			// The Umeng agent opens its own feedback activity, and nothing is returned to this
			// screen.
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
			break;
		case R.id.more_message:
			Toast.makeText(this, "请保持网络畅通，正在加载……", Toast.LENGTH_LONG).show();
			Intent intent_system_news = new Intent(this, ActivitySystemNews.class);
			startActivity(intent_system_news);
			break;
		case R.id.more_update:
			// The check and any dialog it leads to are handled inside UpgradeManager; this row
			// only triggers it.
			UpgradeManager.getInstance().doUpgradeCheck(this, true);
			break;
		case R.id.more_about:
		  // When offline, or when opening the server page throws, the about text from the string
		  // resources is shown instead, so a tap on this row leads to one of the two.
		  if (BaseApplication.isNetworkConnected()) {
		    try{
          Uri uri = Uri.parse(SafeHttpUtil.getServer() + "/medical/ordinary/");
          Intent it = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(it);
        }catch(Exception e){
          showLocalAboutDlg();
        }
		  } else {
		    showLocalAboutDlg();
		  }
			
			break;
		}
	}
	
	/**
	 * Builds a new dialog on every call from the intros_about string resource.
	 */
	private void showLocalAboutDlg() {
	  TextDialog dialog = new TextDialog(this);
    dialog.setTitle("关于");
    dialog.setContent(getResources().getString(R.string.intros_about));
    dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so Umeng can measure time spent on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
