/*
 * Robolectric tests of the friend list, adding friends, a friend's personal data, chats, friend
 * requests and the push switches, run against the stub server through AppTest. Stored messages are
 * read straight from the local database by chats, in both directions and oldest first, so a test
 * can follow one message from pending to sent. Several tests stop the server to force a failure,
 * then start a new one and point the mmad.server property at it before retrying. A chat screen is
 * built only after friends and settle have let the list's own fetches finish. Rows are made from
 * the adapter rather than read from the laid-out list.
 */
package com.ew.mmad.friends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ew.mmad.ActivityFriends;
import com.ew.mmad.ActivityPushList;
import com.ew.mmad.AppTest;
import com.ew.mmad.R;
import com.ew.mmad.bean.Chat;
import com.ew.mmad.bean.User;
import com.ew.mmad.custom.widget.SlideSwitch;
import com.ew.mmad.history.ActivityChartBlood;
import com.ew.mmad.history.ActivityChartPhysical;
import com.ew.mmad.login.ActivityLoginGroup;
import com.ew.mmad.measure.ActivityPersonalData;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import telvino.util.Session;

public class FriendsTest extends AppTest {

	/**
	 * Sets the test user's session, builds the friend list and returns only once its adapter has
	 * at least one row.
	 */
	private ActivityFriends friends() throws Exception {
		sessionFromSplash(testUser());
		ActivityFriends f = Robolectric.buildActivity(ActivityFriends.class).setup().get();
		waitFor(() -> ((ListView) f.findViewById(R.id.friend_list)).getAdapter().getCount() > 0);
		return f;
	}

	/**
	 * Asks the adapter for a fresh row with no view to recycle, so its fields can be checked even
	 * if the list has not laid out that position.
	 */
	private static View row(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	/** Lets the list's message fetches finish, so the chat screen does not fetch the same ones at once. */
	private static void settle() throws InterruptedException {
		// Twenty-five rounds of a 20 ms sleep followed by a main-looper idle give background work
		// about half a second, and each idle runs whatever that work has posted back.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Matches messages sent either way between a and b; orderBy with false sorts createDate
	 * ascending, so get(0) is the oldest message and the last index is the newest.
	 */
	private static List<Chat> chats(String a, String b) throws Exception {
		return db().findAll(Selector.from(Chat.class).where(WhereBuilder.b("sender", "=", a).and("receiver", "=", b))
				.or(WhereBuilder.b("sender", "=", b).and("receiver", "=", a)).orderBy("createDate", false));
	}

	@Test
	public void friendListShowsNewestStoredMessagesPublicAccountsInBlueAndFetchesNewOnes() throws Exception {
		ActivityFriends f = friends();
		// Position 0 is the mother's row and position 1 a public account, whose name is drawn in
		// blue while a plain friend's name is black.
		View mother = row(f, R.id.friend_list, 0), tips = row(f, R.id.friend_list, 1);
		assertEquals("妈妈", ((TextView) mother.findViewById(R.id.friend_name)).getText().toString());
		assertEquals("暂无消息", ((TextView) mother.findViewById(R.id.friend_chat)).getText().toString());
		assertEquals(Color.BLUE, ((TextView) tips.findViewById(R.id.friend_name)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) mother.findViewById(R.id.friend_name)).getCurrentTextColor());
		// On the first visit no message is stored yet, so the row shows the placeholder; the visit
		// then fetches one message from the server and stores it.
		waitFor(() -> chats("mother@mail.example", "test0@mail.example").size() == 1);

		// The rebuilt list shows the stored message, and after further idling the count is still
		// one, so fetching again does not store a duplicate.
		f = friends();
		assertEquals("今天量血压了吗？", ((TextView) row(f, R.id.friend_list, 0).findViewById(R.id.friend_chat)).getText().toString());
		ShadowLooper.idleMainLooper();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(1, chats("mother@mail.example", "test0@mail.example").size());
	}

	/**
	 * Opens the add dialog from the title menu, types the address and confirms; the idle runs the
	 * click's posted work before the caller reads the toast.
	 */
	private static void addFriend(ActivityFriends f, String email) {
		f.findViewById(R.id.title_layout_menu).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.content)).setText(email);
		d.findViewById(R.id.btn_yes).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void addFriendRefusesABadEmailAndAVisitorAndSendsAGoodOne() throws Exception {
		ActivityFriends f = friends();
		addFriend(f, "nobody");
		assertEquals("邮箱格式不正确！", toast());
		// isVisitor is static, so it is reset in finally; left true, it would carry into every
		// later test.
		ActivityLoginGroup.isVisitor = true;
		try {
			addFriend(f, "friend0@mail.example");
			// A visitor's request must not reach the server: after a short wait the stub store
			// still has no friend0 entry for test0.
			Thread.sleep(300);
			ShadowLooper.idleMainLooper();
			assertFalse(server.getStore().friendsOf("test0@mail.example").containsKey("friend0@mail.example"));
		} finally {
			ActivityLoginGroup.isVisitor = false;
		}
		addFriend(f, "friend0@mail.example");
		waitFor(() -> "已经提交成功，请等待对方同意！".equals(toast()));
		assertTrue(server.getStore().friendsOf("test0@mail.example").containsKey("friend0@mail.example"));
		// An address in a valid form but unknown to the server gets the server's refusal instead
		// of the format error.
		addFriend(f, "none@mail.example");
		waitFor(() -> "该账号不存在".equals(toast()));
	}

	@Test
	public void personalDataShowsTheFriendsValuesAndOpensTheirChartsAndChat() throws Exception {
		ActivityFriends f = friends();
		shadowOf((ListView) f.findViewById(R.id.friend_list)).performItemClick(0);
		Activity personal = next(f);
		assertTrue(personal instanceof ActivityPersonalData);
		// 142 is the mother's blood value, not the test user's, so this wait proves the screen
		// loaded her readings.
		waitFor(() -> "142".equals(text(personal.findViewById(R.id.line_data_blood), R.id.txt_title_high_value)));
		// her sex and age, not the user's
		int age = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1955;
		assertTrue(text(personal.findViewById(R.id.line_data_physical), R.id.txt_title_main).startsWith("女 " + age + "岁"));
		personal.findViewById(R.id.line_data_blood).findViewById(R.id.img_history).performClick();
		// Both chart links carry the friend's account in the "account2" extra, and a chart started
		// with that extra loads her readings.
		Intent blood = shadowOf(personal).getNextStartedActivity();
		assertEquals(ActivityChartBlood.class.getName(), blood.getComponent().getClassName());
		assertEquals("mother@mail.example", blood.getStringExtra("account2"));
		personal.findViewById(R.id.line_data_physical).findViewById(R.id.img_history).performClick();
		assertEquals("mother@mail.example", shadowOf(personal).getNextStartedActivity().getStringExtra("account2"));
		click(personal, R.id.btn_chat);
		assertTrue(next(personal) instanceof ActivityChat);

		// The public account at position 1 opens an activity that itself starts ActivityChat, so
		// two next calls are needed.
		shadowOf((ListView) f.findViewById(R.id.friend_list)).performItemClick(1);
		Activity publicAccount = next(f);
		assertTrue(next(publicAccount) instanceof ActivityChat);
	}

	/**
	 * Lets the list's fetches settle before building the chat, which gets the friend's list
	 * position from the "position" extra; the returned list is not used.
	 */
	private ActivityChat chat(int position) throws Exception {
		friends();
		settle();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityChat.class).putExtra("position", position);
		return Robolectric.buildActivity(ActivityChat.class, i).setup().get();
	}

	@Test
	public void chatSendsAPendingMessageThatBecomesSentAndReceivesNewOnes() throws Exception {
		ActivityChat chat = chat(0);
		// The chat opens with the one message already fetched for the mother.
		waitFor(() -> ((ListView) chat.findViewById(R.id.chat_list)).getAdapter().getCount() == 1);
		click(chat, R.id.btn_send);
		assertEquals("聊天消息不能为空！", toast());
		// With the server stopped the send fails with a connection toast, yet the message is
		// stored, as index 1 by date, with msgType -1.
		server.stop();
		type(chat, R.id.edit_content, "在吗");
		click(chat, R.id.btn_send);
		waitFor(() -> toast() != null && toast().contains("Connect"));
		assertEquals(-1, chats("mother@mail.example", "test0@mail.example").get(1).getMsgType());
		// A new stub server is started and mmad.server is pointed at its base, so the next send
		// reaches it; that message, index 2, becomes msgType 1, and the server holds its text as
		// its newest message.
		server = com.ew.mmad.server.StubServer.start(0);
		System.setProperty("mmad.server", server.getBase());
		type(chat, R.id.edit_content, "量过了，正常");
		click(chat, R.id.btn_send);
		waitFor(() -> chats("mother@mail.example", "test0@mail.example").get(2).getMsgType() == 1);
		assertEquals("量过了，正常", chats("mother@mail.example", "test0@mail.example").get(2).getMsgContent());
		assertEquals("量过了，正常", server.getStore().messages.get(server.getStore().messages.size() - 1).get("msgContent").getAsString());

		// The mother's reply goes straight to the server, and reopening the chat with the same
		// intent fetches it; the last row shows it on the other party's side with layout_right
		// gone.
		serverCall("{\"methodName\":\"sendMessage\",\"sender\":\"mother@mail.example\",\"receiver\":\"test0@mail.example\",\"msgType\":1,\"msgContent\":\"好的\"}", null);
		ActivityChat again = Robolectric.buildActivity(ActivityChat.class, chat.getIntent()).setup().get();
		ListView list = (ListView) again.findViewById(R.id.chat_list);
		waitFor(() -> "好的".equals(chats("mother@mail.example", "test0@mail.example").get(list.getAdapter().getCount() - 1).getMsgContent()));
		View last = row(again, R.id.chat_list, list.getAdapter().getCount() - 1);
		assertEquals("好的", ((TextView) last.findViewById(R.id.chat_item_their_content)).getText().toString());
		assertEquals(View.GONE, last.findViewById(R.id.layout_right).getVisibility());
	}

	/** A newcomer registers and asks test0 to be friends. */
	private void newcomerAsksTest0() {
		serverCall("{\"methodName\":\"registerUser\",\"account\":\"new@mail.example\",\"password\":\"x\",\"nickName\":\"新朋友\"}", null);
		serverCall("{\"methodName\":\"addFriends\",\"account\":\"new@mail.example\",\"friendsAccount\":\"test0@mail.example\"}", null);
	}

	/** A newcomer asks test0 to be friends; test0 opens the chat with the request. */
	private ActivityChat request() throws Exception {
		// The request arrives as a stored message from new to test0, and its chat is opened at
		// position 2; while it is unanswered, the answer bar shows and the send bar does not.
		newcomerAsksTest0();
		ActivityFriends f = friends();
		waitFor(() -> chats("new@mail.example", "test0@mail.example").size() == 1);
		settle();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityChat.class).putExtra("position", 2);
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, i).setup().get();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.add_friend).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.send_submit).getVisibility());
		return chat;
	}

	@Test
	public void acceptingARequestShowsTheSendBarAndMakesThemFriends() throws Exception {
		ActivityChat chat = request();
		// Accepting shows the send bar, sets the friendship type on the server to "2" and marks
		// the stored request msgType 1.
		click(chat, R.id.add_yes);
		waitFor(() -> chat.findViewById(R.id.send_submit).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, chat.findViewById(R.id.add_friend).getVisibility());
		assertEquals("2", server.getStore().friendsOf("new@mail.example").get("test0@mail.example").get("type").getAsString());
		assertEquals(1, chats("new@mail.example", "test0@mail.example").get(0).getMsgType());
	}

	@Test
	public void rejectingARequestHidesTheInputAndAFailedAnswerCanBeRepeated() throws Exception {
		ActivityChat chat = request();
		// The first refusal fails against a stopped server; a new server is started, the newcomer
		// registers and asks again there, and mmad.server is redirected before the same button is
		// pressed again.
		server.stop();
		click(chat, R.id.add_no);
		waitFor(() -> toast() != null && toast().contains("Connect"));
		server = com.ew.mmad.server.StubServer.start(0);
		newcomerAsksTest0();
		System.setProperty("mmad.server", server.getBase());
		click(chat, R.id.add_no);
		// After the refusal succeeds the whole input area is gone, no friendship exists on the
		// server and the stored request has msgType 0.
		waitFor(() -> chat.findViewById(R.id.submit).getVisibility() == View.GONE);
		assertFalse(server.getStore().friendsOf("test0@mail.example").containsKey("new@mail.example"));
		assertEquals(0, chats("new@mail.example", "test0@mail.example").get(0).getMsgType());
	}

	@Test
	public void aTypeOneFriendGetsNoInput() throws Exception {
		serverCall("{\"methodName\":\"registerUser\",\"account\":\"new@mail.example\",\"password\":\"x\",\"nickName\":\"新朋友\"}", null);
		// Here test0 sends the request to the newcomer instead of receiving one, and that chat, at
		// position 2, shows no input at all.
		serverCall("{\"methodName\":\"addFriends\",\"account\":\"test0@mail.example\",\"friendsAccount\":\"new@mail.example\"}", null);
		ActivityChat chat = chat(2);
		assertEquals(View.GONE, chat.findViewById(R.id.submit).getVisibility());
	}

	@Test
	public void pushListShowsPublicAccountsAndASwitchSendsItsRow() throws Exception {
		// Adding friend1 gives the push list its second row, whose switch starts on.
		serverCall("{\"methodName\":\"addFriends\",\"account\":\"test0@mail.example\",\"friendsAccount\":\"friend1@mail.example\"}", null);
		sessionFromSplash(testUser());
		ActivityPushList push = Robolectric.buildActivity(ActivityPushList.class).setup().get();
		waitFor(() -> ((ListView) push.findViewById(R.id.push_list)).getAdapter().getCount() == 2);
		View second = row(push, R.id.push_list, 1);
		assertEquals("家庭医生", ((TextView) second.findViewById(R.id.txt_title_high)).getText().toString());
		SlideSwitch s = (SlideSwitch) second.findViewById(R.id.switch_end);
		assertTrue(s.isOn());
		// Turning it off sets friend1's blocked field to "0" on the server and leaves friend2's at
		// "1", so a switch changes only its own row.
		s.performClick();
		waitFor(() -> "0".equals(server.getStore().friendsOf("test0@mail.example").get("friend1@mail.example").get("blocked").getAsString()));
		assertEquals("1", server.getStore().friendsOf("test0@mail.example").get("friend2@mail.example").get("blocked").getAsString());

		// a public account's push switched off is not delivered; switched on again, it is
		SlideSwitch tips = (SlideSwitch) row(push, R.id.push_list, 0).findViewById(R.id.switch_end);
		// Row 0 belongs to friend2: while its field is "0", a visit to the friend list stores no
		// message from it, and once it is back at "1", a visit stores one.
		tips.performClick();
		waitFor(() -> "0".equals(server.getStore().friendsOf("test0@mail.example").get("friend2@mail.example").get("blocked").getAsString()));
		friends();
		settle();
		assertTrue(chats("friend2@mail.example", "test0@mail.example").isEmpty());
		tips.performClick();
		waitFor(() -> "1".equals(server.getStore().friendsOf("test0@mail.example").get("friend2@mail.example").get("blocked").getAsString()));
		friends();
		waitFor(() -> chats("friend2@mail.example", "test0@mail.example").size() == 1);
	}
}
