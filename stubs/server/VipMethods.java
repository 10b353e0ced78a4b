// Part of the stand-in for the app's server, which can't be had here (see StubServer.java).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The vip group: VIP cards with their balances, transactions and points, point redemptions,
 * coupons, shop discounts and their receipts, VIP introductions, date arithmetic, the quiz game and
 * app versions.
 *
 * Its data (data-vip.json): "cards" (ucode, sid, card, level, points, balance, since, src),
 * "vipTransactions" (card, serialNum, time, type, amount, balance), "vipPoints" (card, odCode,
 * time, value, nowValue), "vipGoods" (sid, goodId, goodsName, value = points needed, memo),
 * "vipCoupons" (id, ucode, sid, voucher, value, begin, end, used, memo), "vipDiscounts" (tsoid,
 * sid, stsoname, sstday, slstday, surl), "vipReceipts" (tsoid, name, price, amount, format),
 * "vipIntros" (sid, text; sid "" is the app's own), "gameLevels" (levelid, name, reward),
 * "gameQuestions" (id, level, type, title, overTime, adurl, options), "gameAdventure" (questions,
 * bonus), "gamePlayers" (ucode, cleared, step, totaltime, and while playing round, mode,
 * roundstart, adventure) and "appVersions" (type, version, vmemo, vurl, date). It reads the shop
 * group's "shops" and "products", the account group's "friends", and changes users' "vinewb".
 */
public class VipMethods {

	/** Questions a promotion round serves; a level is cleared when all its questions are passed. */
	private static final int ROUND_SIZE = 3;
	/** Vinew B for each right answer of a passed promotion round. */
	private static final int ROUND_REWARD_EACH = 2;
	private static final String MODE_PROMOTION = "81";
	private static final String MODE_ADVENTURE = "83";

	static void register(Map<String, StubServer.Method> methods) {
		methods.put("vregvip", VipMethods::registerVip);
		methods.put("getzhye", VipMethods::balances);
		methods.put("getzhjy", VipMethods::transactions);
		methods.put("getjfmx", VipMethods::pointDetails);
		methods.put("gethgmx", VipMethods::pointGoods);
		methods.put("getdt", VipMethods::gapDate);
		methods.put("getdxmx", VipMethods::coupons);
		methods.put("getshopdiscount", VipMethods::shopDiscounts);
		methods.put("getdiscountmx", VipMethods::discountDetail);
		methods.put("getxpmx", VipMethods::receipts);
		methods.put("vgetvipintc", VipMethods::vipIntroduce);
		methods.put("vmyquestion", VipMethods::gameLevels);
		methods.put("vgetquestion", VipMethods::gameQuestions);
		methods.put("vsendmychoice", VipMethods::gameChoice);
		methods.put("vgetmylevel", VipMethods::ranking);
		methods.put("vmyappversion", VipMethods::appVersion);
	}

	// ---------------------------------------------------------------- cards

	/** Makes the user a VIP of shop "sid" (src: the introducer's key, kept); the reply is a message. */
	private static JsonObject registerVip(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String sid = request.get("sid").trim();
		if (sid.isEmpty()) {
			return Reply.fail("请选择要加入的商家");
		}
		JsonObject shop = Store.find("shops", "sid", sid);
		if (shop == null) {
			return Reply.fail("商家不存在");
		}
		if (cardAt(Store.text(user, "ucode"), sid) != null) {
			return Reply.fail("您已经是" + Store.text(shop, "name") + "的会员了");
		}
		String prefix = "88" + sid.replaceAll("\\D", "");
		int seq = 1;
		while (Store.find("cards", "card", prefix + String.format("%04d", seq)) != null) {
			seq++;
		}
		JsonObject card = new JsonObject();
		card.addProperty("ucode", Store.text(user, "ucode"));
		card.addProperty("sid", sid);
		card.addProperty("card", prefix + String.format("%04d", seq));
		card.addProperty("level", "普通会员");
		card.addProperty("points", "0");
		card.addProperty("balance", "0.00");
		card.addProperty("since", LocalDate.now().toString());
		card.addProperty("src", request.get("src"));
		Store.list("cards").add(card);
		return Reply.data("申请成功，您已成为" + Store.text(shop, "name") + "的会员，卡号" + Store.text(card, "card"));
	}

	/** AccountBalanceInfo list (url, company, card, balance) of the user's cards, or of card "ucard". */
	private static JsonObject balances(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String ucard = request.get("ucard").trim();
		JsonArray out = new JsonArray();
		for (JsonObject card : cardsOf(user)) {
			if (ucard.isEmpty() || ucard.equals(Store.text(card, "card"))) {
				JsonObject info = new JsonObject();
				info.addProperty("url", shopText(card, "logo"));
				info.addProperty("company", shopText(card, "name"));
				info.addProperty("card", Store.text(card, "card"));
				info.addProperty("balance", Store.text(card, "balance"));
				out.add(info);
			}
		}
		if (!ucard.isEmpty() && out.size() == 0) {
			return Reply.fail("会员卡不存在");
		}
		return Reply.data(out);
	}

	/**
	 * AccountTransactionInfo list (url, company, serialNum, balance, amount, time, type), oldest
	 * first, of the user's card "ucard" and/or shop "company", from "startdate" to "enddate" (days,
	 * both included), paged by start and limit.
	 */
	private static JsonObject transactions(Request request) {
		return cardLedger(request, "vipTransactions", "serialNum", "balance", "amount", "time", "type");
	}

	/** JFDetailInfo list (odCode, time, value, nowValue), oldest first, filtered as getzhjy. */
	private static JsonObject pointDetails(Request request) {
		return cardLedger(request, "vipPoints", "odCode", "time", "value", "nowValue");
	}

	private static JsonObject cardLedger(Request request, String list, String... keys) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String ucard = request.get("ucard").trim();
		String company = request.get("company").trim();
		LocalDate from;
		LocalDate to;
		try {
			from = request.has("startdate") ? LocalDate.parse(request.get("startdate").trim()) : LocalDate.MIN;
			to = request.has("enddate") ? LocalDate.parse(request.get("enddate").trim()) : LocalDate.MAX;
		} catch (DateTimeParseException e) {
			return Reply.fail("日期格式不正确");
		}
		if (from.isAfter(to)) {
			return Reply.fail("开始日期不能晚于结束日期");
		}
		List<JsonObject> cards = new ArrayList<>();
		for (JsonObject card : cardsOf(user)) {
			if ((ucard.isEmpty() || ucard.equals(Store.text(card, "card")))
					&& (company.isEmpty() || company.equals(shopText(card, "name")))) {
				cards.add(card);
			}
		}
		if (!ucard.isEmpty() && cards.isEmpty()) {
			return Reply.fail("会员卡不存在");
		}
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject card : cards) {
			for (JsonObject row : Store.objects(Store.filter(list, "card", Store.text(card, "card")))) {
				LocalDate day = day(Store.text(row, "time"));
				if (day != null && !day.isBefore(from) && !day.isAfter(to)) {
					JsonObject info = Store.pick(row, keys);
					if (list.equals("vipTransactions")) {
						info.addProperty("url", shopText(card, "logo"));
						info.addProperty("company", shopText(card, "name"));
					}
					rows.add(info);
				}
			}
		}
		rows.sort(Comparator.comparing((JsonObject r) -> Store.text(r, "time")));
		return Reply.data(Store.page(Store.array(rows), request.getInt("start", 0), request.getInt("limit", 0)));
	}

	/**
	 * JFRedemptionInfo list (goodId, goodsName, value, memo, canUse) of the goods the shop of the
	 * user's card "ucard" offers for points; canUse "1" when the card has the points, else "0".
	 */
	private static JsonObject pointGoods(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String ucard = request.get("ucard").trim();
		if (ucard.isEmpty()) {
			return Reply.fail("请选择会员卡");
		}
		JsonObject card = null;
		for (JsonObject c : cardsOf(user)) {
			if (ucard.equals(Store.text(c, "card"))) {
				card = c;
			}
		}
		if (card == null) {
			return Reply.fail("会员卡不存在");
		}
		double points = number(Store.text(card, "points"));
		JsonArray out = new JsonArray();
		for (JsonObject good : Store.objects(Store.filter("vipGoods", "sid", Store.text(card, "sid")))) {
			JsonObject info = Store.pick(good, "goodId", "goodsName", "value", "memo");
			JsonObject product = Store.find("products", "pid", Store.text(good, "goodId"));
			if (product != null) {
				info.addProperty("goodsName", Store.text(product, "pname"));
			}
			info.addProperty("canUse", points >= number(Store.text(good, "value")) ? "1" : "0");
			out.add(info);
		}
		return Reply.data(Store.page(out, request.getInt("start", 0), request.getInt("limit", 0)));
	}

	// ---------------------------------------------------------------- dates

	/** DateValue {dtvalue}: today moved by "value" months ("type" month) or days ("type" day). */
	private static JsonObject gapDate(Request request) {
		int value;
		try {
			value = Integer.parseInt(request.get("value").trim());
		} catch (NumberFormatException e) {
			return Reply.fail("日期间隔不正确");
		}
		LocalDate today = LocalDate.now();
		LocalDate date;
		switch (request.get("type")) {
		case "month":
			date = today.plusMonths(value);
			break;
		case "day":
			date = today.plusDays(value);
			break;
		default:
			return Reply.fail("日期类型不正确");
		}
		JsonObject out = new JsonObject();
		out.addProperty("dtvalue", date.toString());
		return Reply.data(out);
	}

	// ---------------------------------------------------------------- coupons

	/**
	 * CouponInfo list (url, companyName, voucher, value, time, memo) of the user's coupons: "type"
	 * "1" valid (unused and not expired), "0" invalid, "2" or "" all; newest first, paged.
	 */
	private static JsonObject coupons(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String type = request.get("type").trim();
		if (!type.isEmpty() && !type.equals("0") && !type.equals("1") && !type.equals("2")) {
			return Reply.fail("代金券状态不正确");
		}
		LocalDate today = LocalDate.now();
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject coupon : Store.objects(Store.filter("vipCoupons", "ucode", Store.text(user, "ucode")))) {
			boolean used = Store.text(coupon, "used").equals("1");
			LocalDate end = day(Store.text(coupon, "end"));
			boolean expired = end != null && end.isBefore(today);
			boolean valid = !used && !expired;
			if (type.equals("1") && !valid || type.equals("0") && valid) {
				continue;
			}
			JsonObject shop = Store.find("shops", "sid", Store.text(coupon, "sid"));
			JsonObject info = new JsonObject();
			info.addProperty("url", Store.text(shop == null ? coupon : shop, "logo"));
			info.addProperty("companyName", shop == null ? Store.text(coupon, "sid") : Store.text(shop, "name"));
			info.addProperty("voucher", Store.text(coupon, "voucher"));
			info.addProperty("value", Store.text(coupon, "value"));
			info.addProperty("time", Store.text(coupon, "begin") + "至" + Store.text(coupon, "end"));
			info.addProperty("memo", (used ? "【已使用】" : expired ? "【已过期】" : "") + Store.text(coupon, "memo"));
			info.addProperty("begin", Store.text(coupon, "begin"));
			rows.add(info);
		}
		rows.sort(Comparator.comparing((JsonObject r) -> Store.text(r, "begin")).reversed());
		JsonArray out = new JsonArray();
		for (JsonObject r : rows) {
			r.remove("begin");
			out.add(r);
		}
		return Reply.data(Store.page(out, request.getInt("start", 0), request.getInt("limit", 0)));
	}

	// ---------------------------------------------------------------- discounts

	/**
	 * ShopDiscountItem list, one row a shop with its newest discount (sid, sname, surl = the shop's
	 * logo, stsoname, tsoid, sstday, slstday, sisvip "0" member / "1" not). "level" "0": the user's
	 * member shops; "1": the shops with discounts the user is no member of. Kept to "city", shop
	 * type "type" ("0" or "" all) and "keyword" (shop or discount name); paged.
	 */
	private static JsonObject shopDiscounts(Request request) {
		JsonObject user = request.user();
		String level = request.get("level");
		if (!level.equals("0") && !level.equals("1")) {
			return Reply.fail("优惠类别不正确");
		}
		if (level.equals("0") && user == null) {
			return Reply.notLoggedIn();
		}
		String city = request.get("city").trim();
		String type = request.get("type").trim();
		String keyword = request.get("keyword").trim();
		JsonArray out = new JsonArray();
		for (JsonObject shop : Store.objects(Store.list("shops"))) {
			String sid = Store.text(shop, "sid");
			boolean member = user != null && cardAt(Store.text(user, "ucode"), sid) != null;
			List<JsonObject> discounts = discountsOf(sid);
			if (level.equals("0") ? !member : member || discounts.isEmpty()) {
				continue;
			}
			if (!city.isEmpty() && !city.equals(Store.text(shop, "city"))
					|| !type.isEmpty() && !type.equals("0") && !type.equals(Store.text(shop, "type"))) {
				continue;
			}
			if (!keyword.isEmpty() && !Store.text(shop, "name").contains(keyword)) {
				boolean found = false;
				for (JsonObject d : discounts) {
					found |= Store.text(d, "stsoname").contains(keyword);
				}
				if (!found) {
					continue;
				}
			}
			JsonObject row = discounts.isEmpty() ? new JsonObject() : discountItem(discounts.get(0), shop, member);
			row.addProperty("sid", sid);
			row.addProperty("sname", Store.text(shop, "name"));
			row.addProperty("surl", Store.text(shop, "logo"));
			row.addProperty("sisvip", member ? "0" : "1");
			out.add(row);
		}
		return Reply.data(Store.page(out, request.getInt("start", 0), request.getInt("limit", 0)));
	}

	/**
	 * ShopDiscount {sid, sname, clogo, smemo, smx = its discounts newest first}. "type" "0": sid is
	 * a shop; "1" (from an ad): a shop, or one discount whose shop comes with that discount alone.
	 */
	private static JsonObject discountDetail(Request request) {
		String type = request.get("type");
		String sid = request.get("sid").trim();
		if (!type.equals("0") && !type.equals("1")) {
			return Reply.fail("详情类型不正确");
		}
		if (sid.isEmpty()) {
			return Reply.fail("请选择商家");
		}
		JsonObject shop = Store.find("shops", "sid", sid);
		List<JsonObject> discounts;
		if (shop != null) {
			discounts = discountsOf(sid);
		} else {
			JsonObject discount = type.equals("1") ? Store.find("vipDiscounts", "tsoid", sid) : null;
			if (discount == null) {
				return Reply.fail("商家不存在");
			}
			shop = Store.find("shops", "sid", Store.text(discount, "sid"));
			if (shop == null) {
				return Reply.fail("商家不存在");
			}
			discounts = List.of(discount);
		}
		JsonObject user = request.user();
		boolean member = user != null && cardAt(Store.text(user, "ucode"), Store.text(shop, "sid")) != null;
		JsonArray items = new JsonArray();
		for (JsonObject d : discounts) {
			items.add(discountItem(d, shop, member));
		}
		JsonObject out = new JsonObject();
		out.addProperty("sid", Store.text(shop, "sid"));
		out.addProperty("sname", Store.text(shop, "name"));
		out.addProperty("clogo", Store.text(shop, "logo"));
		out.addProperty("smemo", Store.text(shop, "memo"));
		out.add("smx", items);
		return Reply.data(out);
	}

	/** ReceiptInfo list (name, price, amount, format) of discount "sid" of shop "company"; paged. */
	private static JsonObject receipts(Request request) {
		if (!request.get("type").equals("0")) {
			return Reply.fail("小票类型不正确");
		}
		JsonObject discount = Store.find("vipDiscounts", "tsoid", request.get("sid").trim());
		if (discount == null) {
			return Reply.fail("优惠活动不存在");
		}
		String company = request.get("company").trim();
		JsonArray out = new JsonArray();
		if (company.isEmpty() || company.equals(Store.text(Store.find("shops", "sid", Store.text(discount, "sid")), "name"))) {
			for (JsonObject line : Store.objects(Store.filter("vipReceipts", "tsoid", Store.text(discount, "tsoid")))) {
				out.add(Store.pick(line, "name", "price", "amount", "format"));
			}
		}
		return Reply.data(Store.page(out, request.getInt("start", 0), request.getInt("limit", 0)));
	}

	/** The VIP introduction of shop "sid" ("" the app's own) as plain text. */
	private static JsonObject vipIntroduce(Request request) {
		String sid = request.get("sid").trim();
		if (!sid.isEmpty() && Store.find("shops", "sid", sid) == null) {
			return Reply.fail("商家不存在");
		}
		JsonObject intro = Store.find("vipIntros", "sid", sid);
		if (intro == null) {
			intro = Store.find("vipIntros", "sid", "");
		}
		return intro == null ? Reply.fail("暂无会员介绍") : Reply.data(Store.text(intro, "text"));
	}

	/** The shop's discounts, newest start first. */
	private static List<JsonObject> discountsOf(String sid) {
		List<JsonObject> discounts = Store.objects(Store.filter("vipDiscounts", "sid", sid));
		discounts.sort(Comparator.comparing((JsonObject d) -> Store.text(d, "sstday")).reversed());
		return discounts;
	}

	private static JsonObject discountItem(JsonObject discount, JsonObject shop, boolean member) {
		JsonObject item = Store.pick(discount, "surl", "stsoname", "tsoid", "sstday", "slstday");
		item.addProperty("sid", Store.text(shop, "sid"));
		item.addProperty("sname", Store.text(shop, "name"));
		item.addProperty("sisvip", member ? "0" : "1");
		return item;
	}

	// ---------------------------------------------------------------- game

	/** The levels [{mlevelid, mlocked}]: "1" (open) up to the one after the cleared ones, else "0". */
	private static JsonObject gameLevels(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		int cleared = intOf(record(user), "cleared");
		JsonArray out = new JsonArray();
		for (JsonObject level : Store.objects(Store.list("gameLevels"))) {
			JsonObject item = new JsonObject();
			item.addProperty("mlevelid", Store.text(level, "levelid"));
			item.addProperty("mlocked", intOf(level, "levelid") <= cleared + 1 ? "1" : "0");
			out.add(item);
		}
		return Reply.data(out);
	}

	/**
	 * GameQuestionInfo list (id, type, title, overTime, rate, adurl, options). "type" 81: the next
	 * round of the user's first uncleared level; 83: the next question of the user's adventure
	 * (a new one after the last was finished). rate is the progress in percent at each question.
	 */
	private static JsonObject gameQuestions(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String mode = request.get("type");
		JsonObject player = player(user);
		List<JsonObject> round = new ArrayList<>();
		List<Integer> rates = new ArrayList<>();
		if (mode.equals(MODE_PROMOTION)) {
			JsonObject level = currentLevel(player);
			if (level == null) {
				return Reply.fail("恭喜你已通过全部关卡，敬请期待新关卡");
			}
			List<JsonObject> questions = levelQuestions(level);
			int step = Math.min(intOf(player, "step"), questions.size());
			for (int i = step; i < Math.min(step + ROUND_SIZE, questions.size()); i++) {
				round.add(questions.get(i));
				rates.add(i * 100 / questions.size());
			}
		} else if (mode.equals(MODE_ADVENTURE)) {
			List<JsonObject> questions = adventureQuestions();
			if (questions.isEmpty()) {
				return Reply.fail("冒险题目还没有准备好");
			}
			if (!player.has("adventure")) {
				JsonObject adventure = new JsonObject();
				adventure.addProperty("index", "0");
				adventure.addProperty("gained", "0");
				adventure.addProperty("time", "0");
				player.add("adventure", adventure);
			}
			int index = intOf(player.getAsJsonObject("adventure"), "index");
			round.add(questions.get(index));
			rates.add(index * 100 / questions.size());
		} else {
			return Reply.fail("游戏模式不正确");
		}
		JsonArray ids = new JsonArray();
		JsonArray out = new JsonArray();
		for (int i = 0; i < round.size(); i++) {
			JsonObject q = Store.pick(round.get(i), "id", "type", "title", "overTime", "adurl", "options");
			q.addProperty("rate", String.valueOf(rates.get(i)));
			out.add(q);
			ids.add(Store.text(round.get(i), "id"));
		}
		player.add("round", ids);
		player.addProperty("mode", mode);
		player.addProperty("roundstart", String.valueOf(System.currentTimeMillis()));
		return Reply.data(out);
	}

	/**
	 * Scores "setky" ([{qid, oid, oright}], the answers of the round served last) against the
	 * questions' right options. Promotion ("type" 81): a round answered all right moves the level
	 * on and replies (type "0") the GameResultInfo (man, manSrc, time, rate = level progress, 100
	 * when cleared, count, vinewb, position, level, memo), with 2 Vinew B a right answer and the
	 * level's reward on clearing; a wrong answer replies type "1" with the GameResultInfo and no
	 * reward. Adventure ("type" 83): right replies type "0" with the Vinew B won as text, and after
	 * the last question type "1" with the GameResultInfo of the whole adventure; wrong replies type
	 * "0" with "0" and keeps the question for a rebirth. Vinew B go to the user's "vinewb".
	 */
	private static JsonObject gameChoice(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String mode = request.get("type");
		if (!mode.equals(MODE_PROMOTION) && !mode.equals(MODE_ADVENTURE)) {
			return Reply.fail("游戏模式不正确");
		}
		JsonArray answers;
		try {
			JsonElement parsed = JsonParser.parseString(request.get("setky"));
			answers = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
		} catch (JsonParseException e) {
			return Reply.fail("答案格式不正确");
		}
		if (answers.size() == 0) {
			return Reply.fail("请先作答");
		}
		JsonObject player = player(user);
		if (!player.has("round") || !mode.equals(Store.text(player, "mode"))) {
			return Reply.fail("请先开始答题");
		}
		List<String> round = new ArrayList<>();
		for (JsonElement e : player.getAsJsonArray("round")) {
			round.add(e.getAsString());
		}
		int count = 0;
		for (JsonObject answer : Store.objects(answers)) {
			String qid = Store.text(answer, "qid");
			if (!round.contains(qid)) {
				return Reply.fail("题目已过期，请重新开始");
			}
			JsonObject question = Store.find("gameQuestions", "id", qid);
			boolean right = false;
			for (JsonObject option : Store.objects(question.getAsJsonArray("options"))) {
				right |= Store.text(option, "id").equals(Store.text(answer, "oid")) && Store.text(option, "right").equals("1");
			}
			if (right) {
				count++;
			}
		}
		boolean allRight = count == round.size() && answers.size() == round.size();
		long seconds = Math.max(1, (System.currentTimeMillis() - number(Store.text(player, "roundstart")).longValue()) / 1000);
		player.remove("round");
		player.remove("roundstart");
		return mode.equals(MODE_PROMOTION) ? promotionResult(user, player, count, allRight, seconds)
				: adventureResult(user, player, allRight, seconds);
	}

	private static JsonObject promotionResult(JsonObject user, JsonObject player, int count, boolean allRight,
			long seconds) {
		JsonObject level = currentLevel(player);
		int total = level == null ? 1 : levelQuestions(level).size();
		int levelNo = level == null ? intOf(player, "cleared") : intOf(level, "levelid");
		player.addProperty("totaltime", String.valueOf(intOf(player, "totaltime") + seconds));
		if (!allRight) {
			int rate = intOf(player, "step") * 100 / total;
			return reply("1", result(user, seconds, rate, count, 0, levelNo, "很遗憾答错了，本轮没有奖励，再接再厉！"));
		}
		int step = intOf(player, "step") + count;
		int reward = count * ROUND_REWARD_EACH;
		String memo;
		int rate;
		if (level != null && step >= total) {
			player.addProperty("cleared", String.valueOf(intOf(player, "cleared") + 1));
			player.addProperty("step", "0");
			reward += intOf(level, "reward");
			rate = 100;
			memo = currentLevel(player) == null ? "太厉害了，全部关卡都已通过！"
					: "恭喜通过第" + levelNo + "关，第" + (levelNo + 1) + "关已解锁！";
		} else {
			player.addProperty("step", String.valueOf(step));
			rate = step * 100 / total;
			memo = "全部答对，继续下一轮吧！";
		}
		addVinewb(user, reward);
		return Reply.data(result(user, seconds, rate, count, reward, levelNo, memo));
	}

	private static JsonObject adventureResult(JsonObject user, JsonObject player, boolean right, long seconds) {
		JsonObject adventure = player.getAsJsonObject("adventure");
		adventure.addProperty("time", String.valueOf(intOf(adventure, "time") + seconds));
		if (!right) {
			return Reply.data("0");
		}
		int index = intOf(adventure, "index") + 1;
		int reward = index;
		int total = adventureQuestions().size();
		if (index >= total) {
			reward += intOf(Store.object("gameAdventure"), "bonus");
		}
		int gained = intOf(adventure, "gained") + reward;
		addVinewb(user, reward);
		if (index < total) {
			adventure.addProperty("index", String.valueOf(index));
			adventure.addProperty("gained", String.valueOf(gained));
			return Reply.data(String.valueOf(reward));
		}
		player.remove("adventure");
		return reply("1", result(user, intOf(adventure, "time"), 100, total, gained, intOf(player, "cleared"),
				"冒险成功！" + total + "道题全部闯过，共赢得" + gained + "牛币"));
	}

	/** GameResultInfo; position is the user's place in the level ranking of all players. */
	private static JsonObject result(JsonObject user, long seconds, int rate, int count, int vinewb, int level,
			String memo) {
		JsonObject out = new JsonObject();
		out.addProperty("man", Store.text(user, "name"));
		out.addProperty("manSrc", Store.text(user, "img"));
		out.addProperty("time", String.valueOf(seconds));
		out.addProperty("rate", String.valueOf(rate));
		out.addProperty("count", String.valueOf(count));
		out.addProperty("vinewb", String.valueOf(vinewb));
		out.addProperty("position", String.valueOf(rankedUsers("0", Store.objects(Store.list("users"))).indexOf(user) + 1));
		out.addProperty("level", String.valueOf(level));
		out.addProperty("memo", memo);
		return out;
	}

	/**
	 * RankingList {toplist: [{uid = ucode, uname, uimg, uisme, uvalue}], umytop}: "type" 0 by levels
	 * cleared (less time first on a tie), 1 by Vinew B, 3 by total time (least first, players who
	 * never played last); "level" 0 all users, 1 the user and the user's friends.
	 */
	private static JsonObject ranking(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String type = request.get("type");
		String range = request.get("level");
		if (!type.equals("0") && !type.equals("1") && !type.equals("3")) {
			return Reply.fail("排行类型不正确");
		}
		if (!range.equals("0") && !range.equals("1")) {
			return Reply.fail("排行范围不正确");
		}
		List<JsonObject> users = new ArrayList<>();
		String me = Store.text(user, "ucode");
		for (JsonObject u : Store.objects(Store.list("users"))) {
			String ucode = Store.text(u, "ucode");
			if (range.equals("0") || ucode.equals(me) || isFriend(me, ucode)) {
				users.add(u);
			}
		}
		List<JsonObject> ranked = rankedUsers(type, users);
		JsonArray top = new JsonArray();
		for (JsonObject u : ranked) {
			JsonObject player = record(u);
			JsonObject item = new JsonObject();
			item.addProperty("uid", Store.text(u, "ucode"));
			item.addProperty("uname", Store.text(u, "name"));
			item.addProperty("uimg", Store.text(u, "img"));
			item.addProperty("uisme", Store.text(u, "ucode").equals(me) ? "1" : "0");
			item.addProperty("uvalue", type.equals("0") ? "通过" + intOf(player, "cleared") + "关"
					: type.equals("1") ? Store.text(u, "vinewb") : intOf(player, "totaltime") + "秒");
			top.add(item);
		}
		JsonObject out = new JsonObject();
		out.add("toplist", top);
		out.addProperty("umytop", String.valueOf(ranked.indexOf(user) + 1));
		return Reply.data(out);
	}

	private static List<JsonObject> rankedUsers(String type, List<JsonObject> users) {
		List<JsonObject> ranked = new ArrayList<>(users);
		Comparator<JsonObject> order;
		if (type.equals("1")) {
			order = Comparator.comparingDouble((JsonObject u) -> number(Store.text(u, "vinewb"))).reversed();
		} else if (type.equals("3")) {
			order = Comparator.comparing((JsonObject u) -> intOf(record(u), "totaltime") == 0)
					.thenComparingInt(u -> intOf(record(u), "totaltime"));
		} else {
			order = Comparator.comparingInt((JsonObject u) -> -intOf(record(u), "cleared"))
					.thenComparing(u -> intOf(record(u), "totaltime") == 0)
					.thenComparingInt(u -> intOf(record(u), "totaltime"));
		}
		ranked.sort(order.thenComparing(u -> Store.text(u, "ucode")));
		return ranked;
	}

	private static boolean isFriend(String ucode, String other) {
		for (JsonObject f : Store.objects(Store.filter("friends", "ucode", ucode))) {
			if (other.equals(Store.text(f, "fcode"))) {
				return true;
			}
		}
		return false;
	}

	/** The user's game record; an empty one (nothing cleared) when missing. */
	private static JsonObject record(JsonObject user) {
		JsonObject player = Store.find("gamePlayers", "ucode", Store.text(user, "ucode"));
		return player == null ? new JsonObject() : player;
	}

	/** The user's game record; a new one (nothing cleared) is added when missing. */
	private static JsonObject player(JsonObject user) {
		JsonObject player = Store.find("gamePlayers", "ucode", Store.text(user, "ucode"));
		if (player == null) {
			player = new JsonObject();
			player.addProperty("ucode", Store.text(user, "ucode"));
			player.addProperty("cleared", "0");
			player.addProperty("step", "0");
			player.addProperty("totaltime", "0");
			Store.list("gamePlayers").add(player);
		}
		return player;
	}

	/** The first level the player has not cleared, or null when all are. */
	private static JsonObject currentLevel(JsonObject player) {
		return Store.find("gameLevels", "levelid", String.valueOf(intOf(player, "cleared") + 1));
	}

	private static List<JsonObject> levelQuestions(JsonObject level) {
		return Store.objects(Store.filter("gameQuestions", "level", Store.text(level, "levelid")));
	}

	private static List<JsonObject> adventureQuestions() {
		List<JsonObject> questions = new ArrayList<>();
		JsonObject adventure = Store.object("gameAdventure");
		if (adventure.has("questions")) {
			for (JsonElement id : adventure.getAsJsonArray("questions")) {
				JsonObject q = Store.find("gameQuestions", "id", id.getAsString());
				if (q != null) {
					questions.add(q);
				}
			}
		}
		return questions;
	}

	private static void addVinewb(JsonObject user, int amount) {
		double balance = number(Store.text(user, "vinewb")) + amount;
		user.addProperty("vinewb", balance == Math.rint(balance) ? String.valueOf((long) balance) : String.valueOf(balance));
	}

	/** A success reply of the given type ("0" data, "1" the other kind) carrying detail. */
	private static JsonObject reply(String type, JsonElement detail) {
		JsonObject out = new JsonObject();
		out.addProperty("result", "10");
		out.addProperty("type", type);
		out.add("detail", detail);
		return out;
	}

	// ---------------------------------------------------------------- app version

	/**
	 * NewVersionInfo {version, vmemo, vurl} of the newest version of "type" (AV) when it is newer
	 * than "value" (dotted numbers); the same or a newer "value" is a success with no detail.
	 */
	private static JsonObject appVersion(Request request) {
		String current = request.get("value").trim();
		if (current.isEmpty()) {
			return Reply.fail("版本号不能为空");
		}
		String type = request.has("type") ? request.get("type") : "AV";
		JsonObject newest = null;
		for (JsonObject v : Store.objects(Store.filter("appVersions", "type", type))) {
			if (newest == null || compareVersions(Store.text(v, "version"), Store.text(newest, "version")) > 0) {
				newest = v;
			}
		}
		if (newest == null || compareVersions(Store.text(newest, "version"), current) <= 0) {
			return Reply.data(null);
		}
		return Reply.data(Store.pick(newest, "version", "vmemo", "vurl"));
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
		String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return Long.compare(p, q);
			}
		}
		return 0;
	}

	// ---------------------------------------------------------------- helpers

	private static List<JsonObject> cardsOf(JsonObject user) {
		return Store.objects(Store.filter("cards", "ucode", Store.text(user, "ucode")));
	}

	/** The user's card at the shop, or null. */
	static JsonObject cardAt(String ucode, String sid) {
		for (JsonObject card : Store.objects(Store.filter("cards", "ucode", ucode))) {
			if (sid.equals(Store.text(card, "sid"))) {
				return card;
			}
		}
		return null;
	}

	/** A field of the card's shop ("name", "logo", "memo"); the shop id for a missing shop's name. */
	private static String shopText(JsonObject card, String key) {
		JsonObject shop = Store.find("shops", "sid", Store.text(card, "sid"));
		if (shop == null) {
			return key.equals("name") ? Store.text(card, "sid") : "";
		}
		return Store.text(shop, key);
	}

	/** The day of a "yyyy-MM-dd..." text, or null. */
	private static LocalDate day(String time) {
		try {
			return LocalDate.parse(time.length() > 10 ? time.substring(0, 10) : time);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	private static Double number(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	private static int intOf(JsonObject item, String key) {
		return number(Store.text(item, key)).intValue();
	}
}
