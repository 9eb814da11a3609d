/*
 * Stand-in for the app's backend: the in-memory state of the stub server (accounts, friends,
 * messages, readings, questions, the app version) and one method for each call the app makes.
 * Every reply is computed from this state.
 */
package com.ew.mmad.server;

import com.ew.rochttp.util.Md5Util;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Store {

	final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
	/** account -> friend account -> {type, blocked} as the account sees the friend */
	final Map<String, Map<String, JsonObject>> friends = new LinkedHashMap<String, Map<String, JsonObject>>();
	public final List<JsonObject> messages = new ArrayList<JsonObject>();
	public final List<JsonObject> bp = new ArrayList<JsonObject>();
	public final List<JsonObject> bmi = new ArrayList<JsonObject>();
	/** account -> day (yyyy-MM-dd) -> steps */
	final Map<String, TreeMap<String, Long>> steps = new LinkedHashMap<String, TreeMap<String, Long>>();
	final List<JsonObject> questions;
	public final JsonObject version;
	private final StubServer server;
	private int registered;

	Store(StubServer server) {
		this.server = server;
		JsonObject seed;
		try {
			seed = StubServer.seed();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		long now = System.currentTimeMillis();
		for (JsonObject u : StubServer.objects(seed.get("users"))) {
			u.addProperty("password", Md5Util.MD5(u.get("password").getAsString()));
			u.addProperty("birthday", u.has("birthday") ? StubServer.parseDate(u.get("birthday").getAsString()) + "" : "0");
			users.put(u.get("account").getAsString(), u);
		}
		for (JsonElement pair : seed.getAsJsonArray("friends")) {
			befriend(pair.getAsJsonArray().get(0).getAsString(), pair.getAsJsonArray().get(1).getAsString());
		}
		for (JsonObject m : StubServer.objects(seed.get("messages"))) {
			m.addProperty("createDate", (now - m.remove("daysAgo").getAsLong() * StubServer.DAY) + "");
			messages.add(m);
		}
		for (JsonObject r : StubServer.objects(seed.get("bp"))) {
			r.addProperty("userAccount", r.remove("account").getAsString());
			r.addProperty("uploadDate", (now - r.remove("daysAgo").getAsLong() * StubServer.DAY) + "");
			r.addProperty("comment", "手动记录");
			bp.add(r);
		}
		for (JsonObject r : StubServer.objects(seed.get("bmi"))) {
			r.addProperty("userAccount", r.remove("account").getAsString());
			r.addProperty("uploadDate", (now - r.remove("daysAgo").getAsLong() * StubServer.DAY) + "");
			r.addProperty("comment", "手动记录");
			bmi.add(r);
		}
		for (JsonObject s : StubServer.objects(seed.get("steps"))) {
			stepsOf(s.get("account").getAsString()).put(StubServer.day(now - s.get("daysAgo").getAsLong() * StubServer.DAY), s.get("count").getAsLong());
		}
		questions = StubServer.objects(seed.get("questions"));
		version = seed.getAsJsonObject("version");
	}

	public JsonObject call(JsonObject q, byte[] file) {
		String method = str(q, "methodName");
		switch (method) {
		case "login": return login(q);
		case "autoRegisterUser": return autoRegisterUser();
		case "registerUser": return registerUser(q);
		case "resetPassword": return user(str(q, "account")) == null ? fail("该账号不存在") : ok();
		case "updateUser": return updateUser(q);
		case "updatePassword": return updatePassword(q);
		case "upload": return upload(q, file);
		case "getLastUserMeasureData": return lastMeasure(q);
		case "getBPData": return getBPData(q);
		case "setBPData": return setBPData(q);
		case "getBmiData": return getBmiData(q);
		case "setBmiData": return setBmiData(q);
		case "getStepData": return getStepData(q);
		case "setStepData": return setStepData(q);
		case "addFriends": return addFriends(q);
		case "confirmAddFriends": return confirmAddFriends(q);
		case "getFriendsData": return getFriendsData(q);
		case "blockFriendsMessage": return blockFriendsMessage(q);
		case "sendMessage": return sendMessage(q);
		case "getLastMessage": return getLastMessage(q);
		case "getQuestionData": return data(array(questions, "id", "content", "min", "max"));
		case "returnResult": return returnResult(q);
		case "updateApk": return updateApk(q);
		default: return fail("未知的方法：" + method);
		}
	}

	// ---- accounts

	private JsonObject login(JsonObject q) {
		JsonObject u = user(str(q, "account"));
		if (u == null) {
			return fail("该账号不存在");
		}
		if (!u.get("password").getAsString().equalsIgnoreCase(str(q, "password"))) {
			return fail("密码错误");
		}
		return data(userJson(u, null));
	}

	private JsonObject autoRegisterUser() {
		String account;
		do {
			account = "user" + (++registered) + "@mail.example";
		} while (users.containsKey(account));
		JsonObject u = newUser(account, Md5Util.MD5("123456"), "用户" + registered);
		JsonObject reply = userJson(u, null);
		reply.addProperty("password", "123456");
		return data(reply);
	}

	private JsonObject registerUser(JsonObject q) {
		String account = str(q, "account");
		if (account.isEmpty() || str(q, "password").isEmpty()) {
			return fail("账号和密码不能为空");
		}
		if (users.containsKey(account)) {
			return fail("该账号已经注册");
		}
		return data(userJson(newUser(account, str(q, "password"), str(q, "nickName")), null));
	}

	private JsonObject newUser(String account, String password, String nickName) {
		JsonObject u = new JsonObject();
		u.addProperty("account", account);
		u.addProperty("password", password);
		u.addProperty("nickName", nickName);
		u.addProperty("type", "2");
		u.addProperty("sex", "");
		u.addProperty("birthday", "0");
		users.put(account, u);
		return u;
	}

	private JsonObject updateUser(JsonObject q) {
		JsonObject u = user(str(q, "account"));
		if (u == null) {
			return fail("该账号不存在");
		}
		u.addProperty("nickName", str(q, "nickName"));
		u.addProperty("sex", str(q, "sex"));
		u.addProperty("birthday", StubServer.parseDate(str(q, "birthday")) + "");
		u.addProperty("height", Math.round(num(q, "height") * 10) / 10.0);
		u.addProperty("weight", Math.round(num(q, "weight") * 10) / 10.0);
		return ok();
	}

	private JsonObject updatePassword(JsonObject q) {
		JsonObject u = user(str(q, "account"));
		if (u == null) {
			return fail("该账号不存在");
		}
		if (!u.get("password").getAsString().equalsIgnoreCase(str(q, "oldPassword"))) {
			return fail("原密码错误");
		}
		u.addProperty("password", str(q, "newPassword"));
		return ok();
	}

	private JsonObject upload(JsonObject q, byte[] file) {
		JsonObject u = user(str(q, "account"));
		if (u == null) {
			return fail("该账号不存在");
		}
		if (file == null || file.length == 0) {
			return fail("没有收到图片");
		}
		u.addProperty("imgUrl", server.storePicture(file));
		return ok();
	}

	// ---- readings

	private JsonObject lastMeasure(JsonObject q) {
		String account = str(q, "account");
		JsonObject u = user(account);
		if (u == null) {
			return fail("该账号不存在");
		}
		JsonObject result = new JsonObject();
		JsonObject lastBp = newest(bp, account);
		JsonObject report = new JsonObject();
		for (String k : new String[] { "highVal", "lowVal", "heartBeat" }) {
			report.addProperty(k, lastBp == null ? 0 : lastBp.get(k).getAsInt());
		}
		result.add("bp", report);
		JsonObject lastBmi = newest(bmi, account);
		JsonObject b = new JsonObject();
		b.addProperty("height", lastBmi != null ? lastBmi.get("height").getAsFloat() : u.has("height") ? u.get("height").getAsFloat() : 0);
		b.addProperty("weight", lastBmi != null ? lastBmi.get("weight").getAsFloat() : u.has("weight") ? u.get("weight").getAsFloat() : 0);
		result.add("bmi", b);
		TreeMap<String, Long> days = stepsOf(account);
		long total = 0;
		for (long c : days.values()) {
			total += c;
		}
		Long today = days.get(StubServer.day(System.currentTimeMillis()));
		JsonObject step = new JsonObject();
		step.addProperty("count", total);
		step.addProperty("curCount", today == null ? 0 : today);
		step.addProperty("avg", days.isEmpty() ? 0 : total / days.size());
		result.add("step", step);
		return data(result);
	}

	private JsonObject getBPData(JsonObject q) {
		String account = target(q);
		long start = (long) num(q, "startDate"), end = (long) num(q, "endDate");
		int max = (int) num(q, "pointNums");
		JsonArray list = new JsonArray();
		long high = 0, low = 0;
		List<JsonObject> mine = byAccount(bp, account);
		for (int i = mine.size() - 1; i >= 0 && list.size() < max; i--) {
			long date = Long.parseLong(mine.get(i).get("uploadDate").getAsString());
			if (date >= start && date <= end) {
				list.add(mine.get(i));
				high += mine.get(i).get("highVal").getAsLong();
				low += mine.get(i).get("lowVal").getAsLong();
			}
		}
		JsonObject reply = data(list);
		reply.addProperty("suggestion", list.size() == 0 ? "" : suggestion(high / list.size(), low / list.size()));
		return reply;
	}

	/** Advice from the average of the readings, by the usual blood-pressure grades. */
	static String suggestion(long high, long low) {
		String grade;
		if (high >= 160 || low >= 100) {
			grade = "血压偏高较多（平均" + high + "/" + low + "），请尽快就医，遵医嘱服药。";
		} else if (high >= 140 || low >= 90) {
			grade = "血压偏高（平均" + high + "/" + low + "），请少盐饮食、规律作息，并定期测量。";
		} else if (high < 90 || low < 60) {
			grade = "血压偏低（平均" + high + "/" + low + "），注意营养，起身时动作放慢。";
		} else {
			grade = "血压正常（平均" + high + "/" + low + "），请继续保持健康的生活习惯。";
		}
		return grade;
	}

	private JsonObject setBPData(JsonObject q) {
		for (JsonObject item : StubServer.objects(q.get("data"))) {
			JsonObject r = new JsonObject();
			r.addProperty("userAccount", str(item, "userAccount"));
			for (String k : new String[] { "highVal", "lowVal", "heartBeat" }) {
				r.addProperty(k, (int) num(item, k));
			}
			r.addProperty("uploadDate", StubServer.parseDate(str(item, "uploadDate")) + "");
			r.addProperty("comment", str(item, "comment"));
			insertByDate(bp, r);
		}
		return ok();
	}

	private JsonObject getBmiData(JsonObject q) {
		List<JsonObject> mine = byAccount(bmi, target(q));
		JsonArray list = new JsonArray();
		for (int i = mine.size() - 1; i >= 0 && list.size() < (int) num(q, "count"); i--) {
			list.add(mine.get(i));
		}
		return data(list);
	}

	private JsonObject setBmiData(JsonObject q) {
		for (JsonObject item : StubServer.objects(q.get("data"))) {
			JsonObject r = new JsonObject();
			r.addProperty("userAccount", str(item, "userAccount"));
			r.addProperty("height", (float) num(item, "height"));
			r.addProperty("weight", (float) num(item, "weight"));
			r.addProperty("uploadDate", StubServer.parseDate(str(item, "uploadDate")) + "");
			r.addProperty("comment", str(item, "comment"));
			insertByDate(bmi, r);
		}
		return ok();
	}

	private JsonObject getStepData(JsonObject q) {
		TreeMap<String, Long> days = stepsOf(target(q));
		long end = (long) num(q, "endDate");
		int points = (int) num(q, "pointNums");
		JsonArray list = new JsonArray();
		for (int i = points - 1; i >= 0; i--) {
			String day = StubServer.day(end - i * StubServer.DAY);
			JsonObject s = new JsonObject();
			s.addProperty("count", days.containsKey(day) ? days.get(day) : 0);
			s.addProperty("uploadDate", day);
			list.add(s);
		}
		return data(list);
	}

	private JsonObject setStepData(JsonObject q) {
		for (JsonObject item : StubServer.objects(q.get("data"))) {
			String day = StubServer.day(StubServer.parseDate(str(item, "uploadDate")));
			stepsOf(str(item, "userAccount")).put(day, (long) num(item, "count"));
		}
		return ok();
	}

	// ---- friends and messages

	private JsonObject addFriends(JsonObject q) {
		String account = str(q, "account"), other = str(q, "friendsAccount");
		JsonObject target = user(other);
		if (user(account) == null || target == null) {
			return fail("该账号不存在");
		}
		if (account.equals(other)) {
			return fail("不能添加自己为好友");
		}
		if (friendsOf(account).containsKey(other)) {
			return fail("对方已经是您的亲友");
		}
		if ("3".equals(target.get("type").getAsString())) {
			befriend(account, other);
			return ok();
		}
		friendsOf(account).put(other, relation("1"));
		friendsOf(other).put(account, relation("2"));
		message(account, other, user(account).get("nickName").getAsString() + "请求添加您为亲友", 2);
		return ok();
	}

	private JsonObject confirmAddFriends(JsonObject q) {
		String account = str(q, "account"), requester = str(q, "friendsAccount");
		JsonObject pending = friendsOf(requester).get(account);
		if (pending == null || !"1".equals(pending.get("type").getAsString())) {
			return fail("没有待确认的亲友请求");
		}
		if ("1".equals(str(q, "confrim"))) {
			befriend(requester, account);
		} else {
			friendsOf(requester).remove(account);
			friendsOf(account).remove(requester);
		}
		return ok();
	}

	private JsonObject getFriendsData(JsonObject q) {
		String account = str(q, "account");
		if (user(account) == null) {
			return fail("该账号不存在");
		}
		JsonArray list = new JsonArray();
		for (Map.Entry<String, JsonObject> e : friendsOf(account).entrySet()) {
			JsonObject f = userJson(user(e.getKey()), e.getValue());
			list.add(f);
		}
		return data(list);
	}

	private JsonObject blockFriendsMessage(JsonObject q) {
		Map<String, JsonObject> mine = friendsOf(str(q, "account"));
		for (JsonObject item : StubServer.objects(q.get("friendsList"))) {
			JsonObject relation = mine.get(str(item, "friendAccount"));
			if (relation != null) {
				relation.addProperty("blocked", str(item, "blocked"));
			}
		}
		return ok();
	}

	private JsonObject sendMessage(JsonObject q) {
		String sender = str(q, "sender"), receiver = str(q, "receiver");
		if (user(sender) == null || user(receiver) == null) {
			return fail("该账号不存在");
		}
		if (!friendsOf(sender).containsKey(receiver)) {
			return fail("对方还不是您的亲友");
		}
		if (str(q, "msgContent").isEmpty()) {
			return fail("消息不能为空");
		}
		message(sender, receiver, str(q, "msgContent"), q.has("msgType") ? (int) num(q, "msgType") : 1);
		return ok();
	}

	private JsonObject getLastMessage(JsonObject q) {
		String account = str(q, "account"), friend = str(q, "friendsAccount");
		long after = q.has("lastDatetime") ? (long) num(q, "lastDatetime") : 0;
		JsonArray list = new JsonArray();
		JsonObject relation = friendsOf(account).get(friend);
		// push switched off ("0") in ActivityPushList: nothing is delivered while it stays off
		if (relation != null && "0".equals(relation.get("blocked").getAsString())) {
			return data(list);
		}
		for (JsonObject m : messages) {
			if (m.get("sender").getAsString().equals(friend) && m.get("receiver").getAsString().equals(account)
					&& Long.parseLong(m.get("createDate").getAsString()) > after) {
				list.add(m);
			}
		}
		return data(list);
	}

	// ---- diagnosis and version

	private JsonObject returnResult(JsonObject q) {
		JsonArray list = new JsonArray();
		for (JsonObject answer : StubServer.objects(q.get("questionResult"))) {
			for (JsonObject question : questions) {
				if (question.get("id").getAsInt() == (int) num(answer, "id")) {
					JsonObject s = new JsonObject();
					s.addProperty("rationName", question.get("rationName").getAsString());
					boolean over = num(answer, "anwser") > question.get("limit").getAsInt();
					s.addProperty("suggestion", question.get(over ? "over" : "within").getAsString());
					list.add(s);
				}
			}
		}
		return list.size() == 0 ? fail("没有收到答案") : data(list);
	}

	private JsonObject updateApk(JsonObject q) {
		JsonObject d = new JsonObject();
		boolean older = (int) num(q, "apkVersion") < version.get("code").getAsInt();
		d.addProperty("url", older ? server.getBase() + "/medical/apk/mmad.apk" : "no");
		d.addProperty("forced", version.get("forced").getAsBoolean());
		d.addProperty("readme", version.get("readme").getAsString());
		return data(d);
	}

	// ---- helpers

	public JsonObject user(String account) {
		return account == null ? null : users.get(account);
	}

	public Map<String, JsonObject> friendsOf(String account) {
		return friends.computeIfAbsent(account, k -> new LinkedHashMap<String, JsonObject>());
	}

	public TreeMap<String, Long> stepsOf(String account) {
		return steps.computeIfAbsent(account, k -> new TreeMap<String, Long>());
	}

	private void befriend(String a, String b) {
		String typeOfB = "3".equals(users.get(b).get("type").getAsString()) ? "3" : "2";
		friendsOf(a).put(b, relation(typeOfB));
		if (!"3".equals(typeOfB)) {
			friendsOf(b).put(a, relation("3".equals(users.get(a).get("type").getAsString()) ? "3" : "2"));
		}
	}

	private static JsonObject relation(String type) {
		JsonObject r = new JsonObject();
		r.addProperty("type", type);
		r.addProperty("blocked", "1");
		return r;
	}

	private void message(String sender, String receiver, String content, int type) {
		long last = messages.isEmpty() ? 0 : Long.parseLong(messages.get(messages.size() - 1).get("createDate").getAsString());
		JsonObject m = new JsonObject();
		m.addProperty("sender", sender);
		m.addProperty("receiver", receiver);
		m.addProperty("createDate", Math.max(System.currentTimeMillis(), last + 1) + "");
		m.addProperty("msgContent", content);
		m.addProperty("msgType", type);
		messages.add(m);
	}

	private JsonObject userJson(JsonObject u, JsonObject relation) {
		JsonObject r = new JsonObject();
		for (String k : new String[] { "account", "nickName", "imgUrl", "sex", "birthday", "height", "weight", "type" }) {
			if (u.has(k)) {
				r.add(k, u.get(k));
			}
		}
		if (relation != null) {
			r.add("type", relation.get("type"));
			r.add("blocked", relation.get("blocked"));
		}
		return r;
	}

	private String target(JsonObject q) {
		String other = str(q, "account2");
		return other.isEmpty() ? str(q, "account") : other;
	}

	private static List<JsonObject> byAccount(List<JsonObject> all, String account) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject r : all) {
			if (account.equals(r.get("userAccount").getAsString())) {
				list.add(r);
			}
		}
		return list;
	}

	private static JsonObject newest(List<JsonObject> all, String account) {
		List<JsonObject> mine = byAccount(all, account);
		return mine.isEmpty() ? null : mine.get(mine.size() - 1);
	}

	/** Keeps the records in date order, oldest first. */
	private static void insertByDate(List<JsonObject> all, JsonObject r) {
		long date = Long.parseLong(r.get("uploadDate").getAsString());
		int i = all.size();
		while (i > 0 && Long.parseLong(all.get(i - 1).get("uploadDate").getAsString()) > date) {
			i--;
		}
		all.add(i, r);
	}

	private static JsonArray array(List<JsonObject> items, String... keys) {
		JsonArray a = new JsonArray();
		for (JsonObject item : items) {
			JsonObject o = new JsonObject();
			for (String k : keys) {
				o.add(k, item.get(k));
			}
			a.add(o);
		}
		return a;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static double num(JsonObject o, String key) {
		String s = str(o, key);
		return s.isEmpty() ? 0 : Double.parseDouble(s);
	}

	static JsonObject ok() {
		JsonObject r = new JsonObject();
		r.addProperty("status", 1);
		r.addProperty("msg", "成功");
		return r;
	}

	static JsonObject data(JsonElement data) {
		JsonObject r = ok();
		r.add("data", data);
		return r;
	}

	static JsonObject fail(String msg) {
		JsonObject r = new JsonObject();
		r.addProperty("status", 0);
		r.addProperty("msg", msg);
		return r;
	}
}
