/*
 * Robolectric tests of the login group, the account login screen, registration, the profile and
 * password screens and the upgrade prompt, run against the stub server and the local User table.
 * saved returns stored users with the highest "last" first, so tests that seed several users set
 * "last" to choose the order. Whether a password is kept depends on the 记住密码 box. Several tests
 * check that a later picture or profile save leaves an empty password empty. pickPicture answers
 * the gallery and crop requests an activity starts, in that order, with results of the kind those
 * screens return.
 */
package com.ew.mmad.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ew.mmad.ActivityMain;
import com.ew.mmad.AppTest;
import com.ew.mmad.R;
import com.ew.mmad.bean.User;
import com.ew.mmad.upgrade.UpgradeManager;
import com.google.gson.JsonObject;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import telvino.util.Session;

public class LoginTest extends AppTest {

	/**
	 * Builds the login group with no user in the session.
	 */
	private ActivityLoginGroup group() {
		sessionFromSplash(null);
		return Robolectric.buildActivity(ActivityLoginGroup.class).setup().get();
	}

	private ActivityLoginOne loginOne() {
		sessionFromSplash(null);
		return Robolectric.buildActivity(ActivityLoginOne.class).setup().get();
	}

	private List<User> saved() throws Exception {
		// orderBy with true sorts descending, so the user with the highest "last" value comes
		// first.
		return db().findAll(Selector.from(User.class).orderBy("last", true));
	}

	@Test
	public void groupOffersTheNewVersionAndLaterStopsTheAutomaticCheck() throws Exception {
		group();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The offered version's message starts with "2.0", and pressing the negative button must
		// set isTouchedUpgradeAfterBtn.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("2.0"));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(UpgradeManager.getInstance().isTouchedUpgradeAfterBtn());

		// Setting the server's version code to 1, the code StartTest expects in the session, makes
		// a manual check report this version as the newest.
		server.getStore().version.addProperty("code", 1);
		UpgradeManager.getInstance().doUpgradeCheck(group(), true);
		waitFor(() -> "此版本是目前最新版本".equals(toast()));
	}

	@Test
	public void thirdSlotLogsInTheTestAccountAndSavesIt() throws Exception {
		ActivityLoginGroup group = group();
		// With nothing saved, the third slot logs in the fixed test account and saves it with its
		// password; afterwards the server has friend1 among that account's friends.
		click(group, R.id.ImageView02);
		assertTrue(next(group) instanceof ActivityMain);
		User user = saved().get(0);
		assertEquals("test0@mail.example", user.getAccount());
		assertEquals("TEST_PASSWORD", user.getPassword());
		assertEquals(user.getAccount(), ((User) Session.getSession().get("current_user")).getAccount());
		waitFor(() -> server.getStore().friendsOf("test0@mail.example").containsKey("friend1@mail.example"));
	}

	@Test
	public void savedSlotsLogInWithSavedCredentialsAndEmptyOnesOpenLoginOne() throws Exception {
		// main gets "last" 2 and mother 1; the mother's uploaded picture address is saved so her
		// face can load, and friend0 is saved as a third user built from the mother fixture.
		User main = testUser(), mother = mother();
		main.setLast(2);
		mother.setLast(1);
		serverCall("{\"methodName\":\"upload\",\"account\":\"mother@mail.example\"}", telvino.NetTest.png(10, 10));
		mother.setImgUrl(server.getStore().user("mother@mail.example").get("imgUrl").getAsString());
		User third = mother();
		third.setAccount("friend0@mail.example");
		db().save(main);
		db().save(mother);
		db().save(third);
		ActivityLoginGroup group = group();
		android.widget.ImageView face = (android.widget.ImageView) group.findViewById(R.id.imageView01);
		// The slot is clicked only once its picture has loaded as a bitmap, and the toast confirms
		// the login as the mother.
		waitFor(() -> face.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		click(group, R.id.imageView01);
		assertTrue(next(group) instanceof ActivityMain);
		waitFor(() -> "妈妈，欢迎您登录成功".equals(toast()));

		group = group();
		group.onClickMainLoginer(null);
		assertTrue(next(group) instanceof ActivityMain);
		assertEquals("mother@mail.example", ((User) Session.getSession().get("current_user")).getAccount());

		// a saved user in the third slot logs in as herself, not as the fixed test account
		group = group();
		click(group, R.id.ImageView02);
		assertTrue(next(group) instanceof ActivityMain);
		assertEquals("friend0@mail.example", ((User) Session.getSession().get("current_user")).getAccount());

		// ImageView05 and the assist button open ActivityLoginOne instead of logging anyone in.
		group = group();
		click(group, R.id.ImageView05);
		assertTrue(next(group) instanceof ActivityLoginOne);
		group = group();
		group.onClickAssistLoginer(null);
		assertTrue(next(group) instanceof ActivityLoginOne);
	}

	@Test
	public void autoRegisterCreatesAnAccountAndLogsItIn() throws Exception {
		ActivityLoginGroup group = group();
		click(group, R.id.txt_auto_reg);
		assertTrue(next(group) instanceof ActivityMain);
		User user = saved().get(0);
		assertEquals("123456", user.getPassword());
		assertNotNull(server.getStore().user(user.getAccount()));
		assertTrue(server.getStore().friendsOf(user.getAccount()).containsKey("friend0@mail.example"));
	}

	@Test
	public void loginOneRefusesBadInputAndShowsTheServersMessage() throws Exception {
		ActivityLoginOne one = loginOne();
		// The checks come in order: both fields empty, then an account that fails the format check
		// ("test0@mail"), then a wrong password that only the server can refuse; no activity
		// starts after it.
		click(one, R.id.login_btn_login);
		assertEquals("账号和密码都不能为空", toast());
		type(one, R.id.login_edit_account, "test0@mail");
		type(one, R.id.login_edit_pwd, "x");
		click(one, R.id.login_btn_login);
		assertEquals("账号格式不正确", toast());
		type(one, R.id.login_edit_account, "test0@mail.example");
		type(one, R.id.login_edit_pwd, "wrong");
		click(one, R.id.login_btn_login);
		waitFor(() -> "密码错误".equals(toast()));
		assertNull(shadowOf(one).getNextStartedActivity());
	}

	/** Logs the test user in through ActivityLoginOne, with 记住密码 as given. */
	private void logInThroughLoginOne(boolean remember) throws Exception {
		ActivityLoginOne one = loginOne();
		((CheckBox) one.findViewById(R.id.login_cb_savepwd)).setChecked(remember);
		type(one, R.id.login_edit_account, "test0@mail.example");
		type(one, R.id.login_edit_pwd, "TEST_PASSWORD");
		click(one, R.id.login_btn_login);
		assertTrue(next(one) instanceof ActivityMain);
	}

	@Test
	public void loginOneLogsInAndRemembersThePassword() throws Exception {
		logInThroughLoginOne(false);
		// without 记住密码 the password is not kept
		assertEquals("", saved().get(0).getPassword());

		logInThroughLoginOne(true);
		assertEquals("TEST_PASSWORD", saved().get(0).getPassword());

		// After a remembered login, a new login screen opens filled with the newest saved account
		// and its password.
		ActivityLoginOne again = loginOne();
		assertEquals("test0@mail.example", text(again, R.id.login_edit_account));
		assertEquals("TEST_PASSWORD", text(again, R.id.login_edit_pwd));
	}

	@Test
	public void dropDownListsSavedUsersAndDeletes() throws Exception {
		User a = testUser(), b = mother();
		db().save(a);
		db().save(b);
		ActivityLoginOne one = loginOne();
		click(one, R.id.login_imgbtn_list);
		// popView is read by reflection with setAccessible, and its content view is the list of
		// saved users.
		java.lang.reflect.Field f = ActivityLoginOne.class.getDeclaredField("popView");
		f.setAccessible(true);
		PopupWindow pop = (PopupWindow) f.get(one);
		ListView list = (ListView) pop.getContentView();
		assertEquals(2, list.getAdapter().getCount());
		// Clicking row 1's text puts the mother's account in the field, and deleting row 0 leaves
		// one saved user.
		android.view.View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.textview).performClick();
		assertEquals("mother@mail.example", text(one, R.id.login_edit_account));
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		assertEquals(1, saved().size());
	}

	@Test
	public void forgotPasswordAsksTheServerAndRegisterOpens() throws Exception {
		ActivityLoginOne one = loginOne();
		click(one, R.id.forget_btn_password);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText("nobody");
		// An address in the wrong form is refused locally, while a valid one is sent to the
		// server, whose reply comes back as a toast.
		dialog.findViewById(R.id.btn_yes).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("邮箱格式不正确", toast());
		click(one, R.id.forget_btn_password);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText("test0@mail.example");
		dialog.findViewById(R.id.btn_yes).performClick();
		ShadowLooper.idleMainLooper();
		waitFor(() -> "服务器已经给您发了密码重置邮件，请查收".equals(toast()));

		click(one, R.id.login_btn_reg);
		assertTrue(next(one) instanceof ActivityRegister);
	}

	/** Picks a picture through ClipPicture as the gallery and the crop screen would answer. */
	public static void pickPicture(Activity a) throws Exception {
		// Each request is taken with getNextStartedActivityForResult, and getNextStartedActivity
		// then takes the same start from the plain queue so it is not left there for later checks.
		ShadowActivity s = shadowOf(a);
		Intent pick = s.getNextStartedActivityForResult().intent;
		s.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery answers with a content URI and the crop answers with a 20 by 20 bitmap in
		// the "data" extra; receiveResult hands each one to the activity's onActivityResult.
		s.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = s.getNextStartedActivityForResult().intent;
		s.getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		s.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
	}

	@Test
	public void registerWithAPictureLogsTheNewUserIn() throws Exception {
		sessionFromSplash(null);
		ActivityRegister reg = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		// The picture dialog is opened from the face and its gallery option chosen before
		// pickPicture answers.
		click(reg, R.id.imageView_login_user_pic_c);
		click(reg, R.id.get_image_pics);
		pickPicture(reg);
		type(reg, R.id.login_edit_account, "new@mail.example");
		type(reg, R.id.login_edit_nickname, "新人");
		type(reg, R.id.login_edit_pwd, "abc");
		type(reg, R.id.login_edit_repwd, "abd");
		click(reg, R.id.login_btn_reg);
		// Mismatched passwords are refused before anything is sent; once they match, the new user
		// is logged in and the picture reaches the server as imgUrl.
		assertEquals("两次输入的密码不一致！", toast());
		type(reg, R.id.login_edit_repwd, "abc");
		click(reg, R.id.login_btn_reg);
		assertTrue(next(reg) instanceof ActivityMain);
		waitFor(() -> server.getStore().user("new@mail.example").has("imgUrl"));
		// 记住密码 is off: the password is not kept
		assertEquals("", saved().get(0).getPassword());
		assertEquals("new@mail.example", ((User) Session.getSession().get("current_user")).getAccount());

		// Registering the same account a second time gets the server's already-registered message.
		ActivityRegister again = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		type(again, R.id.login_edit_account, "new@mail.example");
		type(again, R.id.login_edit_nickname, "x");
		type(again, R.id.login_edit_pwd, "abc");
		type(again, R.id.login_edit_repwd, "abc");
		click(again, R.id.login_btn_reg);
		waitFor(() -> "该账号已经注册".equals(toast()));
	}

	/** Picks a new picture in the profile screen and waits until the saved user carries the server's address for it. */
	private ActivityUserUpdate newPictureReachesTheSavedUser() throws Exception {
		ActivityUserUpdate picture = Robolectric.buildActivity(ActivityUserUpdate.class).setup().get();
		click(picture, R.id.imageView_login_user_pic_c);
		click(picture, R.id.get_image_pics);
		pickPicture(picture);
		// The server gets the picture first, and the saved user takes the address later, so the
		// second wait compares against the server's value.
		waitFor(() -> server.getStore().user("test0@mail.example").has("imgUrl"));
		String url = server.getStore().user("test0@mail.example").get("imgUrl").getAsString();
		waitFor(() -> url.equals(saved().get(0).getImgUrl()));
		return picture;
	}

	@Test
	public void profileIsSavedToTheServerAndLocally() throws Exception {
		User user = testUser();
		user.setBirthday("0");
		db().save(user);
		sessionFromSplash(user);
		ActivityUserUpdate update = Robolectric.buildActivity(ActivityUserUpdate.class).setup().get();
		// A birthday of "0" is shown as the placeholder text, not as a date.
		assertEquals("未知", text(update, R.id.birth_text));
		click(update, R.id.sex_woman);
		type(update, R.id.login_input_height, "165");
		type(update, R.id.login_input_weight, "300");
		click(update, R.id.login_btn_reg);
		// Before a year is picked the form is refused as incomplete; once row 30 of the year list
		// is picked, the weight of 300 is refused next.
		assertEquals("请将个人信息补充完整！", toast());
		click(update, R.id.login_edit_birth);
		ListView years = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.birth_year);
		shadowOf(years).performItemClick(30);
		String year = text(update, R.id.birth_text);
		click(update, R.id.login_btn_reg);
		assertEquals("您的体重信息不准确，注意单位是公斤哦！", toast());
		type(update, R.id.login_input_weight, "60");
		type(update, R.id.login_input_nickname, "改名");
		click(update, R.id.login_btn_reg);
		// A valid save finishes the screen: the server gets the sex and height, and the local user
		// gets the nickname, the weight and a millisecond birthday string whose formatted year
		// must match the picked one.
		waitFor(() -> update.isFinishing());
		JsonObject onServer = server.getStore().user("test0@mail.example");
		assertEquals("女", onServer.get("sex").getAsString());
		assertEquals(165.0, onServer.get("height").getAsDouble(), 0.01);
		User local = saved().get(0);
		assertEquals("改名", local.getNickName());
		assertEquals(60f, local.getWeight(), 0.01);
		assertEquals(year, telvino.util.StringHandler.formatDate(new java.util.Date(Long.parseLong(local.getBirthday()))).substring(0, 4));

		click(update, R.id.login_btn_pwd);
		assertTrue(next(update) instanceof ActivityPasswordUpdate);

		newPictureReachesTheSavedUser();
	}

	@Test
	public void aNewPictureAfterLoggingInWithoutRememberingReachesTheSavedUser() throws Exception {
		logInThroughLoginOne(false);
		ActivityUserUpdate picture = newPictureReachesTheSavedUser();
		// The address and the empty password are read here, before the profile is saved, so they
		// can be compared after it.
		String url = saved().get(0).getImgUrl();
		assertEquals("", saved().get(0).getPassword());
		// saving the profile afterwards keeps both
		click(picture, R.id.sex_woman);
		type(picture, R.id.login_input_height, "165");
		type(picture, R.id.login_input_weight, "60");
		click(picture, R.id.login_edit_birth);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.birth_year)).performItemClick(30);
		click(picture, R.id.login_btn_reg);
		waitFor(() -> picture.isFinishing());
		assertEquals("", saved().get(0).getPassword());
		assertEquals(url, saved().get(0).getImgUrl());
	}

	@Test
	public void passwordUpdateChecksTheOldPasswordAndTheRepeatAndIsSavedForTheLoginGroup() throws Exception {
		User me = testUser(), mother = mother();
		me.setLast(1);
		mother.setLast(2);
		db().save(me);
		db().save(mother);
		sessionFromSplash(me);
		ActivityPasswordUpdate p = Robolectric.buildActivity(ActivityPasswordUpdate.class).setup().get();
		type(p, R.id.update_opwd, "TEST_PASSWORD");
		type(p, R.id.update_npwd, "n1");
		type(p, R.id.update_rpwd, "n2");
		click(p, R.id.login_btn_reg);
		// The repeat is checked locally before anything is sent, while a wrong old password is
		// refused only after the server answers.
		assertEquals("两次输入的密码不一致！", toast());
		type(p, R.id.update_opwd, "wrong");
		type(p, R.id.update_rpwd, "n1");
		click(p, R.id.login_btn_reg);
		waitFor(() -> "原密码错误".equals(toast()));
		type(p, R.id.update_opwd, "TEST_PASSWORD");
		click(p, R.id.login_btn_reg);
		waitFor(() -> p.isFinishing());
		// The session user holds the new plain password, and the server stores its MD5 hex digest,
		// compared ignoring case.
		assertEquals("n1", ((User) Session.getSession().get("current_user")).getPassword());
		// In saved(), get(1) is the test user, because the mother's "last" of 2 sorts ahead of the
		// test user's 1.
		assertTrue(server.getStore().user("test0@mail.example").get("password").getAsString().equalsIgnoreCase(com.ew.rochttp.util.Md5Util.MD5("n1")));
		// the saved copy has it too: the user's face in the login group logs in with it
		assertEquals("n1", saved().get(1).getPassword());
		ActivityLoginGroup group = group();
		click(group, R.id.imageView01);
		assertTrue(next(group) instanceof ActivityMain);
		waitFor(() -> "测试用户，欢迎您登录成功".equals(toast()));
	}
}
