// Part of the stand-in for the app's server, which can't be had here (see StubServer.java).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The account group: login and registration, profiles and passwords, friends and circles, chat
 * messages, letters, system messages, feedback and the QR text encryption.
 *
 * Its lists (data-account.json): "friends" (one record a side: ucode, fcode, memo = the remark
 * ucode gives fcode), "circles" (cccode, ccname, cctype, ccmemo, master, members), "chats" (id,
 * time, from, to = a user or group = a circle, type, content, readby), "letters" (id, title,
 * content, time, sender or sendersid, receiver or receiversid, read, img, sdel, rdel),
 * "sysmsgs" (sid, owner, stype, scontent, sstype, sscode, ssname, from, circle) and "feedbacks".
 */
public class AccountMethods {

	private static final DateTimeFormatter CHAT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter LETTER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final DateTimeFormatter PLAIN_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** What encrypassword puts before its text, and what decryption insists on. */
	private static final String CIPHER_PREFIX = "VX";

	static void register(Map<String, StubServer.Method> methods) {
		methods.put("viplgn", AccountMethods::login);
		methods.put("vrgd", AccountMethods::registerUser);
		methods.put("loginstate", AccountMethods::loginState);
		methods.put("updatepass", AccountMethods::updatePassword);
		methods.put("encrypassword", AccountMethods::encrypt);
		methods.put("getdsuser", AccountMethods::searchUsers);
		methods.put("saveuser", AccountMethods::saveUser);
		methods.put("getuser", AccountMethods::userCards);
		methods.put("getfriend", AccountMethods::getFriends);
		methods.put("savefriendname", AccountMethods::saveFriendName);
		methods.put("managefriend", AccountMethods::manageFriend);
		methods.put("getcircle", AccountMethods::getCircles);
		methods.put("savecircle", AccountMethods::saveCircle);
		methods.put("pushmessage", AccountMethods::pushMessage);
		methods.put("receivemessage", AccountMethods::receiveMessages);
		methods.put("getvxx", AccountMethods::getLetters);
		methods.put("getvxxmx", AccountMethods::getLetter);
		methods.put("setvxx", AccountMethods::setLetter);
		methods.put("sendvxx", AccountMethods::sendLetter);
		methods.put("getsysmsg", AccountMethods::getSystemMessages);
		methods.put("opsysmsg", AccountMethods::operateSystemMessage);
		methods.put("feedback", AccountMethods::feedback);
	}

	// ---------------------------------------------------------------- login, register, password

	/** UserLgnRgsInfo: ucode, uimg, tokening. uid + pwd log in; both empty re-login by token. */
	private static JsonObject login(Request request) {
		String uid = request.get("uid");
		String pwd = request.get("pwd");
		JsonObject user;
		if (uid.isEmpty() && pwd.isEmpty()) {
			if (!request.has("tokening")) {
				return Reply.fail("用户名和密码不能为空");
			}
			user = request.user();
			if (user == null) {
				return Reply.fail("登录已失效，请重新登录");
			}
		} else {
			if (uid.isEmpty()) {
				return Reply.fail("请输入用户名");
			}
			if (pwd.isEmpty()) {
				return Reply.fail("请输入密码");
			}
			user = Store.find("users", "uid", uid);
			if (user == null) {
				return Reply.fail("用户不存在");
			}
			if (!pwd.equals(Store.text(user, "pwd"))) {
				return Reply.fail("密码错误");
			}
		}
		return Reply.data(loginInfo(user));
	}

	private static JsonObject loginInfo(JsonObject user) {
		JsonObject info = new JsonObject();
		info.addProperty("ucode", Store.text(user, "ucode"));
		info.addProperty("uimg", Store.text(user, "img"));
		info.addProperty("tokening", Store.login(user));
		return info;
	}

	/** Adds the user and logs it in: LoginActivity keeps the token of the reply. */
	private static JsonObject registerUser(Request request) {
		String uid = request.get("uid").trim();
		String pwd = request.get("pwd");
		if (uid.isEmpty()) {
			return Reply.fail("用户名不能为空");
		}
		if (pwd.isEmpty()) {
			return Reply.fail("密码不能为空");
		}
		if (Store.find("users", "uid", uid) != null) {
			return Reply.fail("用户名已存在");
		}
		String ucode = Store.newId("U");
		JsonObject user = new JsonObject();
		user.addProperty("ucode", ucode);
		user.addProperty("uid", uid);
		user.addProperty("pwd", pwd);
		user.addProperty("name", uid);
		user.addProperty("realname", "");
		user.addProperty("img", Store.IMAGE_BASE + "user_" + ucode + ".png");
		user.addProperty("sex", request.has("sex") ? request.get("sex") : "M");
		user.addProperty("phone", request.get("phone"));
		user.addProperty("qq", request.get("qq"));
		user.addProperty("email", request.get("email"));
		user.addProperty("sign", "");
		user.addProperty("birth", "");
		user.addProperty("idcode", "");
		user.addProperty("memo", "普通会员");
		user.addProperty("vinewb", "0");
		Store.list("users").add(user);
		return Reply.data(loginInfo(user));
	}

	/** LogoutClient sends type "0" (offline): the token is dropped. */
	private static JsonObject loginState(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String type = request.get("type");
		if (type.equals("0")) {
			Store.logout(request.get("tokening"));
			return Reply.data("已退出登录");
		}
		if (type.equals("1")) {
			return Reply.data("在线");
		}
		return Reply.fail("未知的状态类型");
	}

	/** keyword = the old password, pwd = the new one. */
	private static JsonObject updatePassword(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		if (!request.has("keyword")) {
			return Reply.fail("请输入当前密码");
		}
		if (!request.has("pwd")) {
			return Reply.fail("请输入新密码");
		}
		if (!request.get("keyword").equals(Store.text(user, "pwd"))) {
			return Reply.fail("当前密码错误");
		}
		user.addProperty("pwd", request.get("pwd"));
		return Reply.data("密码修改成功");
	}

	/** type "10" encrypts value, "18" decrypts it; the detail is the plain resulting text. */
	private static JsonObject encrypt(Request request) {
		String value = request.get("value");
		if (value.isEmpty()) {
			return Reply.fail("内容不能为空");
		}
		String type = request.get("type");
		if (type.equals("10")) {
			return Reply.data(CIPHER_PREFIX + Base64.getUrlEncoder().withoutPadding()
					.encodeToString(value.getBytes(StandardCharsets.UTF_8)));
		}
		if (type.equals("18")) {
			String text = decrypt(value);
			return text == null ? Reply.fail("无法识别的二维码信息") : Reply.data(text);
		}
		return Reply.fail("未知的加密类型");
	}

	/** The text encrypassword encrypted into value, or null when value is not such a text. */
	static String decrypt(String value) {
		if (!value.startsWith(CIPHER_PREFIX) || value.length() == CIPHER_PREFIX.length()) {
			return null;
		}
		String body = value.substring(CIPHER_PREFIX.length());
		try {
			byte[] plain = Base64.getUrlDecoder().decode(body);
			String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
			// Only what encryption itself could have written is accepted.
			return Base64.getUrlEncoder().withoutPadding().encodeToString(plain).equals(body) ? text : null;
		} catch (IllegalArgumentException | CharacterCodingException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- users

	/**
	 * List of UserInfo. The keyword is this user's token (own profile), a user code (that user),
	 * or text searched in login name, nickname, real name and phone (others; "" lists everyone).
	 */
	private static JsonObject searchUsers(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String keyword = request.get("keyword").trim();
		JsonArray found = new JsonArray();
		JsonObject exact = keyword.equals(request.get("tokening")) ? me : Store.find("users", "ucode", keyword);
		if (exact != null) {
			found.add(userInfo(me, exact));
		} else {
			String key = keyword.toLowerCase();
			for (JsonElement e : Store.list("users")) {
				JsonObject u = e.getAsJsonObject();
				if (u == me) {
					continue;
				}
				if (key.isEmpty() || contains(u, key, "uid", "name", "realname", "phone")) {
					found.add(userInfo(me, u));
				}
			}
		}
		return Reply.data(Store.page(found, request.getInt("start", 0), request.getInt("limit", 0)));
	}

	private static boolean contains(JsonObject item, String lowerKey, String... keys) {
		for (String k : keys) {
			if (Store.text(item, k).toLowerCase().contains(lowerKey)) {
				return true;
			}
		}
		return false;
	}

	/** The UserInfo bean as viewer sees user: private fields only for oneself. */
	private static JsonObject userInfo(JsonObject viewer, JsonObject user) {
		String code = Store.text(user, "ucode");
		boolean self = code.equals(Store.text(viewer, "ucode"));
		JsonObject info = new JsonObject();
		info.addProperty("code", code);
		info.addProperty("name", Store.text(user, "name"));
		info.addProperty("memo", self ? Store.text(user, "name") : memoOf(viewer, user));
		info.addProperty("img", Store.text(user, "img"));
		info.addProperty("sign", Store.text(user, "sign"));
		info.addProperty("sex", sexCode(Store.text(user, "sex")));
		if (self) {
			for (String key : new String[] { "realname", "qq", "birth", "email", "idcode", "phone" }) {
				info.addProperty(key, Store.text(user, key));
			}
		}
		info.addProperty("isMyFriend", !self && friendRecord(Store.text(viewer, "ucode"), code) != null ? "1" : "0");
		return info;
	}

	/** The app speaks "M"/"F"; the seed data's "1"/"0" are read as male/female. */
	private static String sexCode(String sex) {
		if (sex.equals("1")) {
			return "M";
		}
		if (sex.equals("0")) {
			return "F";
		}
		return sex;
	}

	/**
	 * UserClient.postSaveUserInfo's fields: phone, sex, qq, email, uid = real name, ucode = ID card
	 * number, value = birthday, setky = signature, src = the avatar as base64 PNG.
	 */
	private static JsonObject saveUser(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String sex = request.get("sex");
		if (!sex.isEmpty() && !sex.equals("M") && !sex.equals("F")) {
			return Reply.fail("性别无效");
		}
		String birth = request.get("value").trim();
		if (!birth.isEmpty()) {
			try {
				birth = LocalDate.parse(birth, DateTimeFormatter.ofPattern("yyyy-M-d")).toString();
			} catch (RuntimeException e) {
				return Reply.fail("生日格式不正确");
			}
		}
		String img = null;
		if (request.has("src")) {
			byte[] png = decodeBase64(request.get("src"));
			if (png == null) {
				return Reply.fail("头像图片无效");
			}
			img = Store.saveUpload(png);
		}
		me.addProperty("phone", request.get("phone"));
		if (!sex.isEmpty()) {
			me.addProperty("sex", sex);
		}
		me.addProperty("qq", request.get("qq"));
		me.addProperty("email", request.get("email"));
		me.addProperty("realname", request.get("uid"));
		me.addProperty("idcode", request.get("ucode"));
		me.addProperty("birth", birth);
		me.addProperty("sign", request.get("setky"));
		if (img != null) {
			me.addProperty("img", img);
		}
		return Reply.data("保存成功");
	}

	private static byte[] decodeBase64(String text) {
		try {
			byte[] bytes = Base64.getDecoder().decode(text.replaceAll("\\s", ""));
			return bytes.length == 0 ? null : bytes;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * "根据会员号查询": its callers (FilterActivity, TabRedemptionFragment) send ucard "" and read a
	 * List of UserCardInfo, this user's VIP cards (the vip group's list "cards": ucode, sid, card,
	 * level, points) with their shops; a card number keeps that card alone.
	 */
	private static JsonObject userCards(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String ucard = request.get("ucard").trim();
		JsonArray cards = new JsonArray();
		for (JsonElement e : Store.filter("cards", "ucode", Store.text(me, "ucode"))) {
			JsonObject card = e.getAsJsonObject();
			String number = Store.text(card, "card");
			if (!ucard.isEmpty() && !ucard.equals(number)) {
				continue;
			}
			String sid = Store.text(card, "sid");
			JsonObject shop = Store.find("shops", "sid", sid);
			JsonObject info = new JsonObject();
			info.addProperty("url", shop == null ? "" : Store.text(shop, "logo"));
			info.addProperty("company", shop == null ? sid : Store.text(shop, "name"));
			info.addProperty("companyID", sid);
			info.addProperty("companyMemo", shop == null ? "" : Store.text(shop, "memo"));
			info.addProperty("card", number);
			info.addProperty("level", Store.text(card, "level"));
			info.addProperty("tjf", Store.text(card, "points"));
			cards.add(info);
		}
		if (!ucard.isEmpty() && cards.size() == 0) {
			return Reply.fail("会员卡不存在");
		}
		return Reply.data(cards);
	}

	// ---------------------------------------------------------------- friends

	private static JsonObject user(String ucode) {
		return Store.find("users", "ucode", ucode);
	}

	/** The record in which ucode keeps fcode as a friend, or null. */
	private static JsonObject friendRecord(String ucode, String fcode) {
		for (JsonElement e : Store.list("friends")) {
			JsonObject f = e.getAsJsonObject();
			if (Store.text(f, "ucode").equals(ucode) && Store.text(f, "fcode").equals(fcode)) {
				return f;
			}
		}
		return null;
	}

	/** How viewer names user: the remark given to a friend, else the user's nickname. */
	private static String memoOf(JsonObject viewer, JsonObject user) {
		JsonObject f = friendRecord(Store.text(viewer, "ucode"), Store.text(user, "ucode"));
		String memo = f == null ? "" : Store.text(f, "memo");
		return memo.isEmpty() ? Store.text(user, "name") : memo;
	}

	private static JsonObject friendInfo(String title, JsonObject viewer, JsonObject user) {
		JsonObject info = new JsonObject();
		info.addProperty("ftitle", title);
		info.addProperty("fcode", Store.text(user, "ucode"));
		info.addProperty("fmemo", memoOf(viewer, user));
		info.addProperty("fphone", Store.text(user, "phone"));
		info.addProperty("fimg", Store.text(user, "img"));
		return info;
	}

	/** The index letter of a friend: the first letter of nickname or login name, else "#". */
	private static String indexLetter(JsonObject user) {
		for (String key : new String[] { "name", "uid" }) {
			String text = Store.text(user, key);
			if (!text.isEmpty() && Character.isLetter(text.charAt(0)) && text.charAt(0) < 128) {
				return String.valueOf(Character.toUpperCase(text.charAt(0)));
			}
		}
		return "#";
	}

	/**
	 * type "0": List of PersonalFriendGroup (ftitle = index letter, data = FriendInfo list);
	 * type "1": List of FriendInfo, the members of circle sid (ftitle "1" for its master).
	 */
	private static JsonObject getFriends(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String type = request.get("type");
		if (type.equals("0")) {
			Map<String, List<JsonObject>> groups = new TreeMap<>();
			for (JsonElement e : Store.filter("friends", "ucode", Store.text(me, "ucode"))) {
				JsonObject friend = user(Store.text(e.getAsJsonObject(), "fcode"));
				if (friend != null) {
					groups.computeIfAbsent(indexLetter(friend), k -> new ArrayList<>()).add(friend);
				}
			}
			JsonArray out = new JsonArray();
			for (Map.Entry<String, List<JsonObject>> g : groups.entrySet()) {
				g.getValue().sort(Comparator.comparing(u -> memoOf(me, u)));
				JsonArray data = new JsonArray();
				for (JsonObject friend : g.getValue()) {
					data.add(friendInfo(g.getKey(), me, friend));
				}
				JsonObject group = new JsonObject();
				group.addProperty("ftitle", g.getKey());
				group.add("data", data);
				out.add(group);
			}
			return Reply.data(out);
		}
		if (type.equals("1")) {
			JsonObject circle = Store.find("circles", "cccode", request.get("sid"));
			if (circle == null) {
				return Reply.fail("圈子不存在");
			}
			String master = Store.text(circle, "master");
			JsonArray out = new JsonArray();
			JsonObject masterUser = user(master);
			if (masterUser != null) {
				out.add(friendInfo("1", me, masterUser));
			}
			for (JsonElement m : circle.getAsJsonArray("members")) {
				JsonObject member = user(m.getAsString());
				if (member != null && !m.getAsString().equals(master)) {
					out.add(friendInfo("0", me, member));
				}
			}
			return Reply.data(out);
		}
		return Reply.fail("未知的好友类型");
	}

	/** ucode = the friend, value = the new remark. */
	private static JsonObject saveFriendName(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		JsonObject f = friendRecord(Store.text(me, "ucode"), request.get("ucode"));
		if (f == null) {
			return Reply.fail("对方不是您的好友");
		}
		String memo = request.get("value").trim();
		if (memo.isEmpty()) {
			return Reply.fail("备注名不能为空");
		}
		f.addProperty("memo", memo);
		return Reply.data("修改成功");
	}

	/**
	 * type "0" (a person, sid = the user): level "0" sends a friend request (a system message for
	 * the other user), "1" ends the friendship. type "1" (a circle, sid = its code): level "0"
	 * with value "" asks to join (a system message for the master), with value = user codes
	 * "a,b" the master invites them; level "1" with value "" leaves the circle, or dissolves it
	 * when the master sends it, with codes the master removes those members.
	 */
	private static JsonObject manageFriend(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String level = request.get("level");
		if (!level.equals("0") && !level.equals("1")) {
			return Reply.fail("未知的操作类型");
		}
		String type = request.get("type");
		if (type.equals("0")) {
			return managePerson(me, request.has("sid") ? request.get("sid") : request.get("value"), level.equals("0"));
		}
		if (type.equals("1")) {
			JsonObject circle = Store.find("circles", "cccode", request.get("sid"));
			if (circle == null) {
				return Reply.fail("圈子不存在");
			}
			List<String> codes = new ArrayList<>();
			for (String c : request.get("value").split(",")) {
				if (!c.trim().isEmpty()) {
					codes.add(c.trim());
				}
			}
			return level.equals("0") ? addToCircle(me, circle, codes) : removeFromCircle(me, circle, codes);
		}
		return Reply.fail("未知的好友类型");
	}

	private static JsonObject managePerson(JsonObject me, String code, boolean add) {
		String myCode = Store.text(me, "ucode");
		JsonObject other = user(code);
		if (other == null) {
			return Reply.fail("用户不存在");
		}
		if (code.equals(myCode)) {
			return Reply.fail("不能添加自己为好友");
		}
		if (!add) {
			if (friendRecord(myCode, code) == null) {
				return Reply.fail("对方不是您的好友");
			}
			Store.list("friends").remove(friendRecord(myCode, code));
			JsonObject back = friendRecord(code, myCode);
			if (back != null) {
				Store.list("friends").remove(back);
			}
			return Reply.data("删除好友成功");
		}
		if (friendRecord(myCode, code) != null) {
			return Reply.fail("对方已经是您的好友");
		}
		for (JsonElement e : Store.filter("sysmsgs", "owner", code)) {
			JsonObject m = e.getAsJsonObject();
			if (Store.text(m, "stype").equals("0") && Store.text(m, "sstype").equals("0")
					&& Store.text(m, "from").equals(myCode)) {
				return Reply.fail("您已发送过好友请求，请等待对方处理");
			}
		}
		JsonObject m = systemMessage(code, "0", Store.text(me, "name") + " 请求添加您为好友", "0", myCode, Store.text(me, "name"));
		m.addProperty("from", myCode);
		return Reply.data("您的请求已发送");
	}

	private static JsonObject addToCircle(JsonObject me, JsonObject circle, List<String> codes) {
		String myCode = Store.text(me, "ucode");
		String code = Store.text(circle, "cccode");
		String name = Store.text(circle, "ccname");
		JsonArray members = circle.getAsJsonArray("members");
		if (codes.isEmpty()) {
			if (isMember(circle, myCode)) {
				return Reply.fail("您已是该圈子成员");
			}
			String master = Store.text(circle, "master");
			for (JsonElement e : Store.filter("sysmsgs", "owner", master)) {
				JsonObject m = e.getAsJsonObject();
				if (Store.text(m, "stype").equals("0") && Store.text(m, "circle").equals(code)
						&& Store.text(m, "from").equals(myCode)) {
					return Reply.fail("您已申请加入该圈子，请等待圈主处理");
				}
			}
			JsonObject m = systemMessage(master, "0", Store.text(me, "name") + " 申请加入圈子「" + name + "」", "1", code, name);
			m.addProperty("from", myCode);
			m.addProperty("circle", code);
			return Reply.data("您的请求已发送");
		}
		if (!Store.text(circle, "master").equals(myCode)) {
			return Reply.fail("只有圈主可以邀请成员");
		}
		int added = 0;
		for (String c : codes) {
			if (user(c) == null) {
				return Reply.fail("用户不存在：" + c);
			}
		}
		for (String c : codes) {
			if (!isMember(circle, c)) {
				members.add(c);
				systemMessage(c, "7", Store.text(me, "name") + " 邀请您加入了圈子「" + name + "」", "1", code, name);
				added++;
			}
		}
		if (added == 0) {
			return Reply.fail("所选好友已在圈子中");
		}
		return Reply.data("邀请成功");
	}

	private static JsonObject removeFromCircle(JsonObject me, JsonObject circle, List<String> codes) {
		String myCode = Store.text(me, "ucode");
		String code = Store.text(circle, "cccode");
		String name = Store.text(circle, "ccname");
		boolean master = Store.text(circle, "master").equals(myCode);
		if (codes.isEmpty()) {
			if (!isMember(circle, myCode)) {
				return Reply.fail("您不是该圈子成员");
			}
			if (master) {
				for (JsonElement m : circle.getAsJsonArray("members")) {
					if (!m.getAsString().equals(myCode)) {
						systemMessage(m.getAsString(), "7", "圈子「" + name + "」已被圈主解散", "1", code, name);
					}
				}
				Store.list("circles").remove(circle);
				return Reply.data("您已成功解散该圈子");
			}
			removeMember(circle, myCode);
			return Reply.data("您已成功退出");
		}
		if (!master) {
			return Reply.fail("只有圈主可以移除成员");
		}
		for (String c : codes) {
			if (c.equals(myCode)) {
				return Reply.fail("圈主不能移除自己");
			}
			if (!isMember(circle, c)) {
				return Reply.fail("该用户不是圈子成员：" + c);
			}
		}
		for (String c : codes) {
			removeMember(circle, c);
			systemMessage(c, "7", "您已被移出圈子「" + name + "」", "1", code, name);
		}
		return Reply.data("移除成功");
	}

	private static boolean isMember(JsonObject circle, String ucode) {
		for (JsonElement m : circle.getAsJsonArray("members")) {
			if (m.getAsString().equals(ucode)) {
				return true;
			}
		}
		return false;
	}

	private static void removeMember(JsonObject circle, String ucode) {
		JsonArray members = circle.getAsJsonArray("members");
		for (int i = members.size() - 1; i >= 0; i--) {
			if (members.get(i).getAsString().equals(ucode)) {
				members.remove(i);
			}
		}
	}

	// ---------------------------------------------------------------- circles

	/** The CircleInfo bean as viewer sees the circle. */
	private static JsonObject circleInfo(JsonObject viewer, JsonObject circle) {
		String myCode = Store.text(viewer, "ucode");
		JsonObject master = user(Store.text(circle, "master"));
		JsonObject info = new JsonObject();
		info.addProperty("ccismy", isMember(circle, myCode) ? "1" : "0");
		info.addProperty("ccmaster", Store.text(circle, "master").equals(myCode) ? "1" : "0");
		info.addProperty("cctype", Store.text(circle, "cctype"));
		info.addProperty("cccode", Store.text(circle, "cccode"));
		info.addProperty("ccname", Store.text(circle, "ccname"));
		info.addProperty("ccman", String.valueOf(circle.getAsJsonArray("members").size()));
		info.addProperty("ccmemo", Store.text(circle, "ccmemo"));
		info.addProperty("ccmastercode", Store.text(circle, "master"));
		info.addProperty("ccmastername", master == null ? "" : Store.text(master, "name"));
		return info;
	}

	/**
	 * List of CircleInfo. type "0": all circles; a keyword that is a circle code gives that one,
	 * else circles whose name holds it. type "1": the circles this user belongs to, filtered the
	 * same way. Paged by start and limit.
	 */
	private static JsonObject getCircles(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String type = request.get("type");
		if (!type.equals("0") && !type.equals("1")) {
			return Reply.fail("未知的查询类型");
		}
		String keyword = request.get("keyword").trim();
		JsonArray out = new JsonArray();
		for (JsonElement e : Store.list("circles")) {
			JsonObject circle = e.getAsJsonObject();
			if (type.equals("1") && !isMember(circle, Store.text(me, "ucode"))) {
				continue;
			}
			if (keyword.isEmpty() || Store.text(circle, "cccode").equalsIgnoreCase(keyword)
					|| Store.text(circle, "ccname").toLowerCase().contains(keyword.toLowerCase())) {
				out.add(circleInfo(me, circle));
			}
		}
		return Reply.data(Store.page(out, request.getInt("start", 0), request.getInt("limit", 0)));
	}

	/**
	 * level = circle type, value = name, setky = memo, sid = the circle's code ("" creates one,
	 * this user as master). Replies CircleCode {ccode}.
	 */
	private static JsonObject saveCircle(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String type = request.get("level");
		if (!type.isEmpty() && !type.equals("0") && !type.equals("1") && !type.equals("2")) {
			return Reply.fail("圈子类型无效");
		}
		String name = request.get("value").trim();
		if (name.isEmpty()) {
			return Reply.fail("圈子名称不能为空");
		}
		JsonObject circle;
		if (request.has("sid")) {
			circle = Store.find("circles", "cccode", request.get("sid"));
			if (circle == null) {
				return Reply.fail("圈子不存在");
			}
			if (!Store.text(circle, "master").equals(Store.text(me, "ucode"))) {
				return Reply.fail("只有圈主可以修改圈子");
			}
		} else {
			circle = new JsonObject();
			circle.addProperty("cccode", Store.newId("C"));
			circle.addProperty("master", Store.text(me, "ucode"));
			JsonArray members = new JsonArray();
			members.add(Store.text(me, "ucode"));
			circle.add("members", members);
			Store.list("circles").add(circle);
		}
		circle.addProperty("ccname", name);
		circle.addProperty("cctype", type);
		circle.addProperty("ccmemo", request.get("setky"));
		JsonObject code = new JsonObject();
		code.addProperty("ccode", Store.text(circle, "cccode"));
		return Reply.data(code);
	}

	// ---------------------------------------------------------------- chat

	/** A new chat id: numeric, one more than the largest, six digits so text order is numeric order. */
	private static String newChatId() {
		long max = 100000;
		for (JsonElement e : Store.list("chats")) {
			max = Math.max(max, Long.parseLong(Store.text(e.getAsJsonObject(), "id")));
		}
		return String.valueOf(max + 1);
	}

	/** The ChatMessageInfo bean of a stored message as viewer sees it. */
	private static JsonObject chatInfo(JsonObject viewer, JsonObject msg) {
		String myCode = Store.text(viewer, "ucode");
		String from = Store.text(msg, "from");
		boolean fromMe = from.equals(myCode);
		String groupId = Store.text(msg, "group");
		JsonObject info = new JsonObject();
		info.addProperty("id", Store.text(msg, "id"));
		info.addProperty("time", Store.text(msg, "time"));
		info.addProperty("userId", myCode);
		info.addProperty("userUrl", Store.text(viewer, "img"));
		JsonObject other;
		if (groupId.isEmpty()) {
			info.addProperty("groupId", "0");
			info.addProperty("groupName", "");
			other = user(fromMe ? Store.text(msg, "to") : from);
		} else {
			JsonObject circle = Store.find("circles", "cccode", groupId);
			info.addProperty("groupId", groupId);
			info.addProperty("groupName", circle == null ? Store.text(msg, "groupname") : Store.text(circle, "ccname"));
			other = user(from);
		}
		info.addProperty("friendId", other == null ? "" : Store.text(other, "ucode"));
		info.addProperty("friendUrl", other == null ? "" : Store.text(other, "img"));
		info.addProperty("friendMemo", other == null ? "" : memoOf(viewer, other));
		info.addProperty("type", Store.text(msg, "type"));
		info.addProperty("content", Store.text(msg, "content"));
		info.addProperty("isFromMe", fromMe);
		boolean read = fromMe;
		JsonArray readBy = msg.getAsJsonArray("readby");
		if (readBy != null) {
			for (JsonElement r : readBy) {
				read |= r.getAsString().equals(myCode);
			}
		}
		info.addProperty("hasReaded", read);
		return info;
	}

	/**
	 * type "0": to the friend sid, "1": to the circle sid; level = message type ("0" text, "1"
	 * picture URL), value = the content. Replies a List holding the stored message.
	 */
	private static JsonObject pushMessage(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String myCode = Store.text(me, "ucode");
		String level = request.get("level");
		if (!level.equals("0") && !level.equals("1")) {
			return Reply.fail("消息类型无效");
		}
		if (request.get("value").trim().isEmpty()) {
			return Reply.fail("消息内容不能为空");
		}
		String sid = request.get("sid");
		JsonObject msg = new JsonObject();
		String type = request.get("type");
		if (type.equals("0")) {
			if (user(sid) == null) {
				return Reply.fail("用户不存在");
			}
			if (friendRecord(myCode, sid) == null) {
				return Reply.fail("对方不是您的好友");
			}
			msg.addProperty("to", sid);
		} else if (type.equals("1")) {
			JsonObject circle = Store.find("circles", "cccode", sid);
			if (circle == null) {
				return Reply.fail("圈子不存在");
			}
			if (!isMember(circle, myCode)) {
				return Reply.fail("您不是该圈子成员");
			}
			msg.addProperty("group", sid);
			msg.addProperty("groupname", Store.text(circle, "ccname"));
		} else {
			return Reply.fail("未知的接收方类型");
		}
		msg.addProperty("id", newChatId());
		msg.addProperty("time", LocalDateTime.now().format(CHAT_TIME));
		msg.addProperty("from", myCode);
		msg.addProperty("type", level);
		msg.addProperty("content", request.get("value"));
		msg.add("readby", new JsonArray());
		Store.list("chats").add(msg);
		JsonArray out = new JsonArray();
		out.add(chatInfo(me, msg));
		return Reply.data(out);
	}

	/** sid = the largest message id the app holds; replies this user's messages after it, oldest first. */
	private static JsonObject receiveMessages(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		long after;
		try {
			after = Long.parseLong(request.get("sid").trim());
		} catch (NumberFormatException e) {
			return Reply.fail("消息编号无效");
		}
		String myCode = Store.text(me, "ucode");
		List<JsonObject> mine = new ArrayList<>();
		for (JsonElement e : Store.list("chats")) {
			JsonObject msg = e.getAsJsonObject();
			if (Long.parseLong(Store.text(msg, "id")) <= after) {
				continue;
			}
			String group = Store.text(msg, "group");
			boolean involved;
			if (group.isEmpty()) {
				involved = Store.text(msg, "from").equals(myCode) || Store.text(msg, "to").equals(myCode);
			} else {
				JsonObject circle = Store.find("circles", "cccode", group);
				involved = circle != null && isMember(circle, myCode);
			}
			if (involved) {
				mine.add(msg);
			}
		}
		mine.sort(Comparator.comparingLong(m -> Long.parseLong(Store.text(m, "id"))));
		JsonArray out = new JsonArray();
		for (JsonObject msg : mine) {
			out.add(chatInfo(me, msg));
		}
		return Reply.data(out);
	}

	// ---------------------------------------------------------------- letters

	private static boolean isReceiver(JsonObject letter, String ucode) {
		return Store.text(letter, "receiver").equals(ucode) && (!letter.has("rdel") || !letter.get("rdel").getAsBoolean());
	}

	private static boolean isSender(JsonObject letter, String ucode) {
		return Store.text(letter, "sender").equals(ucode) && (!letter.has("sdel") || !letter.get("sdel").getAsBoolean());
	}

	private static String shopName(String sid, JsonObject letter, String fallbackKey) {
		JsonObject shop = Store.find("shops", "sid", sid);
		String name = shop == null ? Store.text(letter, fallbackKey) : Store.text(shop, "name");
		return name.isEmpty() ? sid : name;
	}

	private static String shopLogo(String sid) {
		JsonObject shop = Store.find("shops", "sid", sid);
		String logo = shop == null ? "" : Store.text(shop, "logo");
		return logo.isEmpty() ? Store.IMAGE_BASE + "shop_" + sid + ".png" : logo;
	}

	/** The LetterInfo bean; company is the logo of the shop the letter comes from or goes to. */
	private static JsonObject letterInfo(JsonObject letter) {
		JsonObject info = new JsonObject();
		info.addProperty("id", Store.text(letter, "id"));
		info.addProperty("title", Store.text(letter, "title"));
		info.addProperty("content", Store.text(letter, "content"));
		info.addProperty("time", Store.text(letter, "time"));
		info.addProperty("type", Store.text(letter, "read").equals("1") ? "1" : "0");
		String company = "";
		String senderShop = Store.text(letter, "sendersid");
		if (!senderShop.isEmpty()) {
			info.addProperty("send", shopName(senderShop, letter, "sendername"));
			info.addProperty("sendCode", senderShop);
			company = shopLogo(senderShop);
		} else {
			JsonObject sender = user(Store.text(letter, "sender"));
			info.addProperty("send", sender == null ? "" : Store.text(sender, "name"));
			info.addProperty("sendCode", Store.text(letter, "sender"));
		}
		String receiverShop = Store.text(letter, "receiversid");
		if (!receiverShop.isEmpty()) {
			info.addProperty("rcv", shopName(receiverShop, letter, "receivername"));
			company = shopLogo(receiverShop);
		} else {
			JsonObject receiver = user(Store.text(letter, "receiver"));
			info.addProperty("rcv", receiver == null ? "" : Store.text(receiver, "name"));
		}
		info.addProperty("company", company);
		info.addProperty("imgurl", Store.text(letter, "img"));
		return info;
	}

	/** level "0" inbox (type "0" all, "1" unread, "2" read), "1" outbox; newest first, paged. */
	private static JsonObject getLetters(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String myCode = Store.text(me, "ucode");
		String level = request.get("level");
		String type = request.get("type");
		if (!level.equals("0") && !level.equals("1")) {
			return Reply.fail("未知的信箱类型");
		}
		if (!type.isEmpty() && !type.equals("0") && !type.equals("1") && !type.equals("2")) {
			return Reply.fail("未知的信件状态");
		}
		List<JsonObject> letters = new ArrayList<>();
		for (JsonElement e : Store.list("letters")) {
			JsonObject letter = e.getAsJsonObject();
			boolean read = Store.text(letter, "read").equals("1");
			if (level.equals("0") ? isReceiver(letter, myCode) && (type.equals("1") ? !read : !type.equals("2") || read)
					: isSender(letter, myCode)) {
				letters.add(letter);
			}
		}
		letters.sort(Comparator.comparing((JsonObject l) -> Store.text(l, "time")).reversed());
		JsonArray out = new JsonArray();
		for (JsonObject letter : letters) {
			out.add(letterInfo(letter));
		}
		return Reply.data(Store.page(out, request.getInt("start", 0), request.getInt("limit", 0)));
	}

	/** The letter sid, as a List of one LetterInfo. */
	private static JsonObject getLetter(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		JsonObject letter = Store.find("letters", "id", request.get("sid"));
		String myCode = Store.text(me, "ucode");
		if (letter == null || !isReceiver(letter, myCode) && !isSender(letter, myCode)) {
			return Reply.fail("信件不存在");
		}
		JsonArray out = new JsonArray();
		out.add(letterInfo(letter));
		return Reply.data(out);
	}

	/** type "1" marks the letter read (for its receiver), "2" deletes it from this user's box. */
	private static JsonObject setLetter(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		JsonObject letter = Store.find("letters", "id", request.get("sid"));
		String myCode = Store.text(me, "ucode");
		boolean receiver = letter != null && isReceiver(letter, myCode);
		boolean sender = letter != null && isSender(letter, myCode);
		if (!receiver && !sender) {
			return Reply.fail("信件不存在");
		}
		String type = request.get("type");
		if (type.equals("1")) {
			if (receiver) {
				letter.addProperty("read", "1");
			}
			return Reply.data("已读");
		}
		if (type.equals("2")) {
			if (receiver) {
				letter.addProperty("rdel", true);
			}
			if (sender) {
				letter.addProperty("sdel", true);
			}
			return Reply.data("删除成功");
		}
		return Reply.fail("未知的操作类型");
	}

	/**
	 * setky = receivers' codes "a,b" (users, or a shop's sid), level "0" letter / "1" complaint
	 * (setky = the shop), sid = title, value = content, type "png" (src = base64 picture) or
	 * "url" (src = picture URL) or "" (none). One letter a receiver.
	 */
	private static JsonObject sendLetter(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String level = request.get("level");
		if (!level.equals("0") && !level.equals("1")) {
			return Reply.fail("未知的信件类型");
		}
		List<String> receivers = new ArrayList<>();
		for (String c : request.get("setky").split(",")) {
			if (!c.trim().isEmpty()) {
				receivers.add(c.trim());
			}
		}
		if (receivers.isEmpty()) {
			return Reply.fail("请至少选择一名收件人");
		}
		if (request.get("sid").trim().isEmpty()) {
			return Reply.fail("信件标题不能为空");
		}
		if (request.get("value").trim().isEmpty()) {
			return Reply.fail("信件内容不能为空");
		}
		for (String c : receivers) {
			boolean shop = Store.find("shops", "sid", c) != null;
			if (level.equals("1") ? !shop : !shop && user(c) == null) {
				return Reply.fail(level.equals("1") ? "商户不存在" : "收件人不存在：" + c);
			}
		}
		String img = "";
		String type = request.get("type");
		if (type.equals("png")) {
			byte[] png = decodeBase64(request.get("src"));
			if (png == null) {
				return Reply.fail("附件图片无效");
			}
			img = Store.saveUpload(png);
		} else if (type.equals("url")) {
			img = request.get("src").trim();
			if (img.isEmpty()) {
				return Reply.fail("附件地址不能为空");
			}
		} else if (!type.isEmpty()) {
			return Reply.fail("未知的附件类型");
		}
		String time = LocalDateTime.now().format(LETTER_TIME);
		for (String c : receivers) {
			JsonObject letter = new JsonObject();
			letter.addProperty("id", Store.newId("L"));
			letter.addProperty("title", request.get("sid"));
			letter.addProperty("content", request.get("value"));
			letter.addProperty("time", time);
			letter.addProperty("sender", Store.text(me, "ucode"));
			letter.addProperty(user(c) != null ? "receiver" : "receiversid", c);
			letter.addProperty("read", "0");
			letter.addProperty("img", img);
			Store.list("letters").add(letter);
		}
		return Reply.data("发送成功");
	}

	// ---------------------------------------------------------------- system messages, feedback

	/** Adds a system message for owner and returns it. */
	private static JsonObject systemMessage(String owner, String stype, String content, String sstype, String scode, String sname) {
		JsonObject m = new JsonObject();
		m.addProperty("sid", Store.newId("M"));
		m.addProperty("owner", owner);
		m.addProperty("stype", stype);
		m.addProperty("scontent", content);
		m.addProperty("sstype", sstype);
		m.addProperty("sscode", scode);
		m.addProperty("ssname", sname);
		Store.list("sysmsgs").add(m);
		return m;
	}

	/**
	 * This user's open system messages (SystemMessage: sid, stype, scontent, sstype, sscode,
	 * ssname). The app asks at start-up whether or not anyone is logged in: without a token the
	 * answer is an empty list; a token that is no longer valid fails.
	 */
	private static JsonObject getSystemMessages(Request request) {
		if (!request.has("tokening")) {
			return Reply.data(new JsonArray());
		}
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		JsonArray out = new JsonArray();
		for (JsonElement e : Store.filter("sysmsgs", "owner", Store.text(me, "ucode"))) {
			out.add(Store.pick(e.getAsJsonObject(), "sid", "stype", "scontent", "sstype", "sscode", "ssname"));
		}
		return Reply.data(out);
	}

	/**
	 * sid = the message, value "1" refuse / "2" agree (requests only) / "3" delete. Answering a
	 * request removes it and tells the asker in a notice of its own.
	 */
	private static JsonObject operateSystemMessage(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String myCode = Store.text(me, "ucode");
		JsonObject m = Store.find("sysmsgs", "sid", request.get("sid"));
		if (m == null || !Store.text(m, "owner").equals(myCode)) {
			return Reply.fail("消息不存在");
		}
		String value = request.get("value");
		if (value.equals("3")) {
			Store.list("sysmsgs").remove(m);
			return Reply.data("删除成功");
		}
		if (!value.equals("1") && !value.equals("2")) {
			return Reply.fail("未知的操作类型");
		}
		if (!Store.text(m, "stype").equals("0")) {
			return Reply.fail("该消息无需处理");
		}
		boolean agree = value.equals("2");
		String from = Store.text(m, "from");
		JsonObject asker = user(from);
		if (asker == null) {
			Store.list("sysmsgs").remove(m);
			return Reply.fail("申请人不存在");
		}
		String myName = Store.text(me, "name");
		if (Store.text(m, "sstype").equals("1")) {
			JsonObject circle = Store.find("circles", "cccode", Store.text(m, "circle"));
			if (circle == null) {
				Store.list("sysmsgs").remove(m);
				return Reply.fail("圈子不存在");
			}
			String name = Store.text(circle, "ccname");
			if (agree && !isMember(circle, from)) {
				circle.getAsJsonArray("members").add(from);
			}
			systemMessage(from, "7", myName + (agree ? " 同意了您加入圈子「" : " 拒绝了您加入圈子「") + name + "」的申请",
					"1", Store.text(circle, "cccode"), name);
		} else {
			if (agree) {
				// Whichever of the two asked, no request between them is left open.
				for (JsonElement e : Store.filter("sysmsgs", "owner", from)) {
					JsonObject other = e.getAsJsonObject();
					if (Store.text(other, "stype").equals("0") && Store.text(other, "sstype").equals("0")
							&& Store.text(other, "from").equals(myCode)) {
						Store.list("sysmsgs").remove(other);
					}
				}
				if (friendRecord(myCode, from) == null) {
					addFriendRecord(myCode, from);
				}
				if (friendRecord(from, myCode) == null) {
					addFriendRecord(from, myCode);
				}
			}
			systemMessage(from, "7", myName + (agree ? " 同意了您的好友请求" : " 拒绝了您的好友请求"), "0", myCode, myName);
		}
		Store.list("sysmsgs").remove(m);
		return Reply.data(agree ? "已同意" : "已拒绝");
	}

	private static void addFriendRecord(String ucode, String fcode) {
		JsonObject f = new JsonObject();
		f.addProperty("ucode", ucode);
		f.addProperty("fcode", fcode);
		f.addProperty("memo", "");
		Store.list("friends").add(f);
	}

	/** setky = the text. */
	private static JsonObject feedback(Request request) {
		JsonObject me = request.user();
		if (me == null) {
			return Reply.notLoggedIn();
		}
		String text = request.get("setky").trim();
		if (text.isEmpty()) {
			return Reply.fail("反馈内容不能为空");
		}
		JsonObject f = new JsonObject();
		f.addProperty("id", Store.newId("F"));
		f.addProperty("ucode", Store.text(me, "ucode"));
		f.addProperty("content", text);
		f.addProperty("time", LocalDateTime.now().format(PLAIN_TIME));
		Store.list("feedbacks").add(f);
		return Reply.data("感谢您的反馈");
	}
}
