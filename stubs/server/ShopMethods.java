// Part of the stand-in for the app's server, which can't be had here (see StubServer.java).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The shop group: cities, shop and product types, ads, shops and their products, collections, the
 * cart, orders, paying with Vinew B, receiving addresses and shops nearby. Its data are the lists of
 * data-shop.json ("cities", "shopTypes", "productTypes", "ads", "shops", "products", "carts",
 * "orders", "addresses", "collects"); it reads the users' "vinewb" and the vip group's "cards".
 */
public class ShopMethods {

	/** Where a user without enough Vinew B is sent to recharge. */
	private static final String RECHARGE_URL = "https://www.vendor.example:" + StubServer.PORT + "/recharge";

	static void register(Map<String, StubServer.Method> methods) {
		methods.put("getcity", ShopMethods::getCity);
		methods.put("getshoptype", ShopMethods::getShopType);
		methods.put("getpdtype", ShopMethods::getProductType);
		methods.put("getadimage", ShopMethods::getAdImage);
		methods.put("vvinewshop", ShopMethods::vinewShop);
		methods.put("getshoplist", ShopMethods::shopList);
		methods.put("vgetshopinfo", ShopMethods::shopInfo);
		methods.put("vgetshoppdtype", ShopMethods::shopProductTypes);
		methods.put("vgetshoppd", ShopMethods::shopProducts);
		methods.put("vselpd", ShopMethods::searchProducts);
		methods.put("vpdinfo", ShopMethods::productInfo);
		methods.put("vcolshop", ShopMethods::collect);
		methods.put("vcolshoplist", ShopMethods::collectList);
		methods.put("vsavepdcart", ShopMethods::saveCart);
		methods.put("vshowpdcart", ShopMethods::showCart);
		methods.put("vgetrvinfo", ShopMethods::receivingList);
		methods.put("vsavervinfo", ShopMethods::saveReceiving);
		methods.put("vsetdefaultrv", ShopMethods::setDefaultReceiving);
		methods.put("vgetmyorder", ShopMethods::myOrders);
		methods.put("vsendorder", ShopMethods::sendOrder);
		methods.put("vpayvinewb", ShopMethods::payVinewb);
		methods.put("getaround", ShopMethods::around);
		methods.put("vgetaround", ShopMethods::aroundForOrder);
	}

	// ---- cities and types ----

	/** Cities newer than the largest version the app holds ("appvs"). */
	private static JsonObject getCity(Request request) {
		int known = request.getInt("appvs", 0);
		JsonArray out = new JsonArray();
		for (JsonObject city : Store.objects(Store.list("cities"))) {
			if (intOf(city, "version") > known) {
				out.add(Store.pick(city, "id", "province", "city", "provinceFirst", "version"));
			}
		}
		return Reply.data(out);
	}

	/**
	 * ShopTypeData. When the app already holds the current version it gets the version alone:
	 * with no typeList it keeps its cache.
	 */
	private static JsonObject getShopType(Request request) {
		JsonObject types = Store.object("shopTypes");
		String version = Store.text(types, "version");
		if (version.equals(request.get("appvs"))) {
			JsonObject same = new JsonObject();
			same.addProperty("version", version);
			return Reply.data(same);
		}
		return Reply.data(Store.pick(types, "version", "typeList"));
	}

	/** ProductTypeParent list; no detail when the app's cached version is current (it keeps its cache). */
	private static JsonObject getProductType(Request request) {
		JsonObject types = Store.object("productTypes");
		String version = Store.text(types, "version");
		if (version.equals(request.get("appvs"))) {
			return Reply.data(JsonNull.INSTANCE);
		}
		JsonArray out = new JsonArray();
		for (JsonObject parent : Store.objects(types.getAsJsonArray("parents"))) {
			JsonObject item = new JsonObject();
			item.addProperty("tvs", version);
			item.addProperty("tname", Store.text(parent, "tname"));
			item.add("tlist", parent.get("tlist").deepCopy());
			out.add(item);
		}
		return Reply.data(out);
	}

	// ---- ads and the Vinew B mall ----

	private static JsonObject getAdImage(Request request) {
		if (!request.has("type")) {
			return Reply.fail("缺少广告类型");
		}
		JsonArray out = new JsonArray();
		for (JsonObject ad : Store.objects(Store.filter("ads", "type", request.get("type")))) {
			out.add(Store.pick(ad, "sid", "sadurl", "smemo"));
		}
		return Reply.data(out);
	}

	/** VinewShopInfo: boutique (flagged "jp"), hot sellers (by sales) and special offers (by discount). */
	private static JsonObject vinewShop(Request request) {
		List<JsonObject> all = new ArrayList<>();
		for (JsonObject p : Store.objects(Store.list("products"))) {
			if (num(p, "pvinewb") > 0) {
				all.add(p);
			}
		}
		List<JsonObject> boutique = new ArrayList<>();
		List<JsonObject> offers = new ArrayList<>();
		for (JsonObject p : all) {
			if ("1".equals(Store.text(p, "jp"))) {
				boutique.add(p);
			}
			if (discount(p) < 10) {
				offers.add(p);
			}
		}
		List<JsonObject> hot = new ArrayList<>(all);
		hot.sort(BY_SALES);
		offers.sort(BY_DISCOUNT);
		JsonObject info = new JsonObject();
		info.add("psrcjp", mallProducts(boutique, 8));
		info.add("psrcrx", mallProducts(hot, 8));
		info.add("psrcth", mallProducts(offers, 8));
		return Reply.data(info);
	}

	private static JsonArray mallProducts(List<JsonObject> products, int max) {
		JsonArray out = new JsonArray();
		for (int i = 0; i < products.size() && i < max; i++) {
			JsonObject p = products.get(i);
			JsonObject item = Store.pick(p, "pid", "pname", "pvinewb");
			item.addProperty("psrc", productImage(p));
			out.add(item);
		}
		return out;
	}

	// ---- shops ----

	/** ShopBean list: type 0 recommended brands, 1 recommended mall shops, 2 search by "setky". */
	private static JsonObject shopList(Request request) {
		String type = request.get("type");
		String keyword = request.get("setky").trim();
		List<JsonObject> shops = new ArrayList<>();
		for (JsonObject shop : Store.objects(Store.list("shops"))) {
			boolean match;
			if (type.equals("0")) {
				match = "1".equals(Store.text(shop, "brand"));
			} else if (type.equals("1")) {
				match = "1".equals(Store.text(shop, "mall"));
			} else if (type.equals("2")) {
				match = keyword.isEmpty() || contains(shop, keyword, "name", "memo", "addr")
						|| shopTypeName(Store.text(shop, "type")).contains(keyword);
			} else {
				return Reply.fail("未知的店铺列表类型");
			}
			if (match) {
				shops.add(shop);
			}
		}
		JsonArray out = new JsonArray();
		for (JsonElement e : Store.page(Store.array(shops), request.getInt("start", 0), request.getInt("limit", 0))) {
			JsonObject shop = e.getAsJsonObject();
			JsonObject bean = new JsonObject();
			bean.addProperty("dcode", Store.text(shop, "sid"));
			bean.addProperty("dname", Store.text(shop, "name"));
			bean.addProperty("dsrc", Store.text(shop, "logo"));
			JsonArray goods = new JsonArray();
			List<JsonObject> products = productsOf(Store.text(shop, "sid"));
			products.sort(BY_SALES);
			for (int i = 0; i < products.size() && i < 5; i++) {
				JsonObject content = new JsonObject();
				content.addProperty("pid", Store.text(products.get(i), "pid"));
				content.addProperty("psrc", productImage(products.get(i)));
				goods.add(content);
			}
			bean.add("dcontent", goods);
			out.add(bean);
		}
		return Reply.data(out);
	}

	/** ShopInfo: the shop, whether the user collected it, its new, hot and discounted goods. */
	private static JsonObject shopInfo(Request request) {
		if (!request.has("value")) {
			return Reply.fail("请指定店铺");
		}
		JsonObject shop = Store.find("shops", "sid", request.get("value"));
		if (shop == null) {
			return Reply.fail("店铺不存在");
		}
		String sid = Store.text(shop, "sid");
		JsonObject info = new JsonObject();
		info.addProperty("sid", sid);
		info.addProperty("mc", Store.text(shop, "name"));
		info.addProperty("slogo", Store.text(shop, "logo"));
		info.addProperty("sback", Store.text(shop, "back"));
		info.addProperty("smemo", Store.text(shop, "memo"));
		info.addProperty("smaster", Store.text(shop, "master"));
		info.addProperty("scol", collected(request.user(), "0", sid) ? "1" : "0");
		List<JsonObject> products = productsOf(sid);
		List<JsonObject> newest = new ArrayList<>(products);
		newest.sort(BY_NEW);
		List<JsonObject> hot = new ArrayList<>(products);
		hot.sort(BY_SALES);
		List<JsonObject> offers = new ArrayList<>();
		for (JsonObject p : products) {
			if (discount(p) < 10) {
				offers.add(p);
			}
		}
		offers.sort(BY_DISCOUNT);
		info.add("sxp", shopProducts(newest));
		info.add("srx", shopProducts(hot));
		info.add("scx", shopProducts(offers));
		return Reply.data(info);
	}

	/** ProduceTypeBean list: the product types the shop's goods belong to. */
	private static JsonObject shopProductTypes(Request request) {
		if (Store.find("shops", "sid", request.get("value")) == null) {
			return Reply.fail("店铺不存在");
		}
		Map<String, String> types = new LinkedHashMap<>();
		for (JsonObject p : productsOf(request.get("value"))) {
			String tid = Store.text(p, "ptype");
			types.put(tid, productTypeName(tid));
		}
		JsonArray out = new JsonArray();
		for (Map.Entry<String, String> type : types.entrySet()) {
			JsonObject bean = new JsonObject();
			bean.addProperty("tid", type.getKey());
			bean.addProperty("tname", type.getValue());
			out.add(bean);
		}
		return Reply.data(out);
	}

	/** ShopProduct list of one shop ("value"), by keyword, type and sort. */
	private static JsonObject shopProducts(Request request) {
		if (Store.find("shops", "sid", request.get("value")) == null) {
			return Reply.fail("店铺不存在");
		}
		return productSearch(request, productsOf(request.get("value")));
	}

	/** ShopProduct list over all shops, by keyword, type and sort. */
	private static JsonObject searchProducts(Request request) {
		return productSearch(request, Store.objects(Store.list("products")));
	}

	private static JsonObject productSearch(Request request, List<JsonObject> products) {
		String keyword = request.get("keyword").trim();
		String type = request.get("type");
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject p : products) {
			if ((keyword.isEmpty() || contains(p, keyword, "pname", "pmemo"))
					&& (type.isEmpty() || type.equals(Store.text(p, "ptype")))) {
				found.add(p);
			}
		}
		switch (request.get("setky")) {
		case "1":
			found.sort(Comparator.comparingDouble(p -> num(p, "pprice")));
			break;
		case "2":
			found.sort(Comparator.comparingDouble((JsonObject p) -> num(p, "pprice")).reversed());
			break;
		case "3":
			found.sort(BY_NEW);
			break;
		case "5":
			found.sort(BY_DISCOUNT);
			break;
		default:
			found.sort(BY_SALES);
			break;
		}
		List<JsonObject> page = Store.objects(Store.page(Store.array(found), request.getInt("start", 0), request.getInt("limit", 0)));
		return Reply.data(shopProducts(page));
	}

	/** ProductInfo: the product with its pictures, whether the user collected it and related goods. */
	private static JsonObject productInfo(Request request) {
		if (!request.has("value")) {
			return Reply.fail("请指定商品");
		}
		JsonObject p = Store.find("products", "pid", request.get("value"));
		if (p == null) {
			return Reply.fail("商品不存在");
		}
		String pid = Store.text(p, "pid");
		JsonObject info = new JsonObject();
		info.addProperty("pcid", Store.text(p, "sid"));
		info.addProperty("pid", pid);
		info.addProperty("pname", Store.text(p, "pname"));
		info.addProperty("pprice", Store.text(p, "pprice"));
		info.addProperty("pvinewb", Store.text(p, "pvinewb"));
		info.addProperty("pmemo", Store.text(p, "pmemo"));
		info.addProperty("pmastersrc", productImage(p));
		info.addProperty("phavedsc", collected(request.user(), "1", pid) ? "1" : "0");
		info.addProperty("pdetail", Store.IMAGE_BASE + "detail_" + pid + ".png");
		JsonArray pictures = new JsonArray();
		for (int i = 1; i <= 3; i++) {
			JsonObject src = new JsonObject();
			src.addProperty("src", i == 1 ? productImage(p) : Store.IMAGE_BASE + "product_" + pid + "_" + i + ".png");
			pictures.add(src);
		}
		info.add("psrc", pictures);
		// related: the shop's other goods first, then goods of the same type elsewhere
		List<JsonObject> related = new ArrayList<>();
		for (JsonObject other : Store.objects(Store.list("products"))) {
			if (!pid.equals(Store.text(other, "pid")) && Store.text(p, "sid").equals(Store.text(other, "sid"))) {
				related.add(other);
			}
		}
		for (JsonObject other : Store.objects(Store.list("products"))) {
			if (!pid.equals(Store.text(other, "pid")) && !related.contains(other)
					&& Store.text(p, "ptype").equals(Store.text(other, "ptype"))) {
				related.add(other);
			}
		}
		JsonArray recommend = new JsonArray();
		for (int i = 0; i < related.size() && i < 4; i++) {
			JsonObject item = new JsonObject();
			item.addProperty("sid", Store.text(related.get(i), "pid"));
			item.addProperty("src", productImage(related.get(i)));
			item.addProperty("stime", Store.text(related.get(i), "ptime"));
			recommend.add(item);
		}
		info.add("psrctj", recommend);
		return Reply.data(info);
	}

	// ---- collections ----

	/** Collects ("setky" 1) or uncollects (2) a shop (type 0) or product (type 1); CollectResult. */
	private static JsonObject collect(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String type = request.get("type");
		String id = request.get("value");
		if (!type.equals("0") && !type.equals("1")) {
			return Reply.fail("未知的收藏类型");
		}
		if (collectName(type, id) == null) {
			return Reply.fail(type.equals("0") ? "店铺不存在" : "商品不存在");
		}
		String ucode = Store.text(user, "ucode");
		JsonObject existing = findCollect(ucode, type, id);
		if (request.get("setky").equals("1")) {
			if (existing == null) {
				JsonObject item = new JsonObject();
				item.addProperty("ucode", ucode);
				item.addProperty("cstype", type);
				item.addProperty("csid", id);
				Store.list("collects").add(item);
			}
		} else if (request.get("setky").equals("2")) {
			if (existing != null) {
				Store.list("collects").remove(existing);
			}
		} else {
			return Reply.fail("未知的收藏操作");
		}
		JsonObject result = new JsonObject();
		result.addProperty("csresult", request.get("setky").equals("1") ? "1" : "0");
		return Reply.data(result);
	}

	/** CollectListItem list of the user's collections of one type, newest first. */
	private static JsonObject collectList(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String type = request.get("type");
		if (!type.equals("0") && !type.equals("1")) {
			return Reply.fail("未知的收藏类型");
		}
		List<JsonObject> mine = Store.objects(Store.filter("collects", "ucode", Store.text(user, "ucode")));
		JsonArray out = new JsonArray();
		for (int i = mine.size() - 1; i >= 0; i--) {
			JsonObject c = mine.get(i);
			String name = collectName(Store.text(c, "cstype"), Store.text(c, "csid"));
			if (type.equals(Store.text(c, "cstype")) && name != null) {
				JsonObject item = Store.pick(c, "cstype", "csid");
				item.addProperty("csname", name);
				out.add(item);
			}
		}
		return Reply.data(out);
	}

	// ---- cart ----

	/**
	 * Adds a product (type 0; "level" not "0" means bought with points), changes an item's count
	 * (type 1, "setky" the new count) or removes it (type 2). Answers the cart.
	 */
	private static JsonObject saveCart(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		JsonObject product = Store.find("products", "pid", request.get("value"));
		if (product == null) {
			return Reply.fail("商品不存在");
		}
		JsonObject cart = cartOf(user);
		JsonArray items = cart.getAsJsonArray("items");
		JsonObject item = null;
		for (JsonObject i : Store.objects(items)) {
			if (Store.text(i, "pid").equals(Store.text(product, "pid"))) {
				item = i;
			}
		}
		int count = request.getInt("setky", 0);
		switch (request.get("type")) {
		case "0": {
			String level = request.get("level").trim();
			boolean points = !level.isEmpty() && !level.equals("0");
			String price;
			if (points) {
				price = product.has("pjf") ? Store.text(product, "pjf") : level;
				if (num(price) <= 0) {
					return Reply.fail("该商品不能用积分兑换");
				}
			} else {
				price = Store.text(product, "pvinewb");
				if (num(price) <= 0) {
					return Reply.fail("该商品不能用牛币购买");
				}
			}
			int add = Math.max(count, 1);
			if (item == null) {
				item = new JsonObject();
				item.addProperty("pid", Store.text(product, "pid"));
				item.addProperty("quantity", "0");
				items.add(item);
			}
			// one line a product: adding again adds to its count, paid the way chosen last
			item.addProperty("quantity", String.valueOf(intOf(item, "quantity") + add));
			item.addProperty("payType", points ? "2" : "1");
			item.addProperty("price", price);
			break;
		}
		case "1":
			if (item == null) {
				return Reply.fail("购物车中没有该商品");
			}
			if (count < 1) {
				return Reply.fail("商品数量至少为1");
			}
			item.addProperty("quantity", String.valueOf(count));
			break;
		case "2":
			if (item == null) {
				return Reply.fail("购物车中没有该商品");
			}
			items.remove(item);
			break;
		default:
			return Reply.fail("未知的购物车操作");
		}
		return Reply.data(cartInfo(cart));
	}

	private static JsonObject showCart(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		return Reply.data(cartInfo(cartOf(user)));
	}

	/** ShopcartInfo: totals of the Vinew B items and of the points items, as "#.00" (none is ".00"). */
	private static JsonObject cartInfo(JsonObject cart) {
		double coins = 0;
		double points = 0;
		JsonArray detail = new JsonArray();
		for (JsonObject i : Store.objects(cart.getAsJsonArray("items"))) {
			JsonObject product = Store.find("products", "pid", Store.text(i, "pid"));
			if (product == null) {
				continue;
			}
			double sum = num(i, "price") * intOf(i, "quantity");
			if (Store.text(i, "payType").equals("2")) {
				points += sum;
			} else {
				coins += sum;
			}
			JsonObject item = new JsonObject();
			item.addProperty("id", Store.text(i, "pid"));
			item.addProperty("src", productImage(product));
			item.addProperty("name", Store.text(product, "pname"));
			item.addProperty("price", Store.text(i, "price"));
			item.addProperty("quantity", Store.text(i, "quantity"));
			item.addProperty("payType", Store.text(i, "payType"));
			detail.add(item);
		}
		JsonObject info = new JsonObject();
		info.addProperty("cartId", Store.text(cart, "cartId"));
		info.addProperty("totalPrice", new DecimalFormat("#.00").format(coins));
		info.addProperty("totalJF", new DecimalFormat("#.00").format(points));
		info.add("detail", detail);
		return info;
	}

	private static JsonObject cartOf(JsonObject user) {
		JsonObject cart = Store.find("carts", "ucode", Store.text(user, "ucode"));
		if (cart == null) {
			cart = new JsonObject();
			cart.addProperty("cartId", Store.newId("C"));
			cart.addProperty("ucode", Store.text(user, "ucode"));
			cart.add("items", new JsonArray());
			Store.list("carts").add(cart);
		}
		return cart;
	}

	// ---- receiving addresses ----

	/** ReceivingInfo list: all ("value" 0, default first) or only the default one ("value" 1). */
	private static JsonObject receivingList(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		List<JsonObject> mine = Store.objects(Store.filter("addresses", "ucode", Store.text(user, "ucode")));
		mine.sort(Comparator.comparing((JsonObject a) -> !"1".equals(Store.text(a, "xdefault"))));
		if (request.get("value").equals("1") && mine.size() > 1) {
			mine = mine.subList(0, 1);
		}
		JsonArray out = new JsonArray();
		for (JsonObject a : mine) {
			out.add(receivingInfo(a));
		}
		return Reply.data(out);
	}

	/** Adds (type 0), edits (1) or deletes (2) one of the user's addresses. */
	private static JsonObject saveReceiving(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String ucode = Store.text(user, "ucode");
		String type = request.get("type");
		JsonObject address = null;
		if (type.equals("1") || type.equals("2")) {
			address = Store.find("addresses", "xid", request.get("value"));
			if (address == null || !ucode.equals(Store.text(address, "ucode"))) {
				return Reply.fail("收货地址不存在");
			}
		} else if (!type.equals("0")) {
			return Reply.fail("未知的操作类型");
		}
		if (type.equals("2")) {
			Store.list("addresses").remove(address);
			JsonArray rest = Store.filter("addresses", "ucode", ucode);
			if ("1".equals(Store.text(address, "xdefault")) && rest.size() > 0) {
				rest.get(0).getAsJsonObject().addProperty("xdefault", "1");
			}
			return Reply.data("删除成功");
		}
		if (!request.has("smid") || !request.has("sid") || !request.has("phone") || !request.has("setky")) {
			return Reply.fail("请填写完整的收货信息");
		}
		if (address == null) {
			address = new JsonObject();
			address.addProperty("xid", Store.newId("R"));
			address.addProperty("ucode", ucode);
			address.addProperty("xdefault", Store.filter("addresses", "ucode", ucode).size() == 0 ? "1" : "0");
			Store.list("addresses").add(address);
		}
		address.addProperty("xman", request.get("smid"));
		address.addProperty("xarea", request.get("sid"));
		address.addProperty("xphone", request.get("phone"));
		address.addProperty("xpcode", request.get("keyword"));
		address.addProperty("xadress", request.get("setky"));
		return Reply.data(receivingInfo(address));
	}

	private static JsonObject setDefaultReceiving(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String ucode = Store.text(user, "ucode");
		JsonObject address = Store.find("addresses", "xid", request.get("value"));
		if (address == null || !ucode.equals(Store.text(address, "ucode"))) {
			return Reply.fail("收货地址不存在");
		}
		for (JsonObject a : Store.objects(Store.filter("addresses", "ucode", ucode))) {
			a.addProperty("xdefault", a == address ? "1" : "0");
		}
		return Reply.data(receivingInfo(address));
	}

	private static JsonObject receivingInfo(JsonObject address) {
		return Store.pick(address, "xid", "xman", "xarea", "xphone", "xpcode", "xadress", "xdefault");
	}

	// ---- orders ----

	/**
	 * OrderInfo list, newest first. "level" is the state: 0 unpaid, 1 paid (states 1 to 3), other
	 * states as sent, -1 or empty all. "value" other than 0 keeps orders with goods of that shop.
	 */
	private static JsonObject myOrders(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		String level = request.get("level");
		String shop = request.get("value");
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject o : Store.objects(Store.filter("orders", "ucode", Store.text(user, "ucode")))) {
			String state = Store.text(o, "state");
			boolean stateMatch;
			if (level.isEmpty() || level.equals("-1")) {
				stateMatch = true;
			} else if (level.equals("1")) {
				stateMatch = state.equals("1") || state.equals("2") || state.equals("3");
			} else {
				stateMatch = state.equals(level);
			}
			if (stateMatch && (shop.isEmpty() || shop.equals("0") || orderHasShop(o, shop))) {
				found.add(o);
			}
		}
		found.sort(Comparator.comparing((JsonObject o) -> Store.text(o, "time")).reversed());
		JsonArray out = new JsonArray();
		for (JsonElement e : Store.page(Store.array(found), request.getInt("start", 0), request.getInt("limit", 0))) {
			out.add(Store.pick(e.getAsJsonObject(), "code", "time", "man", "phone", "address", "totalmoney",
					"totalsl", "state", "detail"));
		}
		return Reply.data(out);
	}

	/**
	 * Orders the cart "value" names: its Vinew B goods become an unpaid order, its points goods an
	 * order paid at once with points of the user's card at each shop. The cart is emptied.
	 */
	private static JsonObject sendOrder(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		JsonObject cart = cartOf(user);
		if (!request.get("value").equals(Store.text(cart, "cartId"))) {
			return Reply.fail("购物车已变化，请刷新后再下单");
		}
		if (!request.has("smid") || !request.has("phone") || !request.has("setky")) {
			return Reply.fail("请填写完整的收货信息");
		}
		List<JsonObject> coinItems = new ArrayList<>();
		List<JsonObject> pointItems = new ArrayList<>();
		for (JsonObject i : Store.objects(cart.getAsJsonArray("items"))) {
			if (Store.find("products", "pid", Store.text(i, "pid")) != null) {
				(Store.text(i, "payType").equals("2") ? pointItems : coinItems).add(i);
			}
		}
		if (coinItems.isEmpty() && pointItems.isEmpty()) {
			return Reply.fail("购物车里还没有商品");
		}
		// points are checked for every shop before anything is taken
		Map<String, Double> pointsByShop = new LinkedHashMap<>();
		for (JsonObject i : pointItems) {
			String sid = Store.text(Store.find("products", "pid", Store.text(i, "pid")), "sid");
			pointsByShop.merge(sid, num(i, "price") * intOf(i, "quantity"), Double::sum);
		}
		Map<String, JsonObject> cards = new LinkedHashMap<>();
		for (Map.Entry<String, Double> need : pointsByShop.entrySet()) {
			JsonObject card = VipMethods.cardAt(Store.text(user, "ucode"), need.getKey());
			String shopName = Store.text(Store.find("shops", "sid", need.getKey()), "name");
			if (card == null) {
				return Reply.fail("您还没有" + shopName + "的会员卡，不能用积分兑换");
			}
			if (num(card, "points") < need.getValue()) {
				return Reply.fail(shopName + "会员卡积分不足");
			}
			cards.put(need.getKey(), card);
		}
		for (Map.Entry<String, JsonObject> card : cards.entrySet()) {
			setNumber(card.getValue(), "points", num(card.getValue(), "points") - pointsByShop.get(card.getKey()));
		}
		JsonArray codes = new JsonArray();
		if (!coinItems.isEmpty()) {
			codes.add(Store.text(newOrder(user, request, coinItems, "1", "0"), "code"));
		}
		if (!pointItems.isEmpty()) {
			codes.add(Store.text(newOrder(user, request, pointItems, "2", "1"), "code"));
		}
		cart.add("items", new JsonArray());
		cart.addProperty("cartId", Store.newId("C"));
		return Reply.data(codes);
	}

	private static JsonObject newOrder(JsonObject user, Request request, List<JsonObject> items, String payType,
			String state) {
		double total = 0;
		int count = 0;
		JsonArray detail = new JsonArray();
		for (JsonObject i : items) {
			JsonObject product = Store.find("products", "pid", Store.text(i, "pid"));
			total += num(i, "price") * intOf(i, "quantity");
			count += intOf(i, "quantity");
			JsonObject line = new JsonObject();
			line.addProperty("id", Store.text(i, "pid"));
			line.addProperty("src", productImage(product));
			line.addProperty("name", Store.text(product, "pname"));
			line.addProperty("price", Store.text(i, "price"));
			line.addProperty("quantity", Store.text(i, "quantity"));
			line.addProperty("paytype", payType);
			detail.add(line);
		}
		JsonObject order = new JsonObject();
		order.addProperty("code", Store.newId("O"));
		order.addProperty("ucode", Store.text(user, "ucode"));
		order.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
		order.addProperty("man", request.get("smid"));
		order.addProperty("phone", request.get("phone"));
		order.addProperty("address", (request.get("sid") + " " + request.get("setky")).trim());
		order.addProperty("totalmoney", String.format(Locale.US, "%.2f", total));
		order.addProperty("totalsl", String.valueOf(count));
		order.addProperty("state", state);
		order.add("detail", detail);
		order.addProperty("zipcode", request.get("keyword"));
		order.addProperty("remark", request.get("src"));
		Store.list("orders").add(order);
		return order;
	}

	/**
	 * Pays with the user's Vinew B: type 3 an unpaid order ("code") for its total, other types
	 * (game rebirth, pause, delay, adventure) the amount "value". Not enough: failure of type URL
	 * carrying where to recharge, as the callers expect.
	 */
	private static JsonObject payVinewb(Request request) {
		JsonObject user = request.user();
		if (user == null) {
			return Reply.notLoggedIn();
		}
		JsonObject order = null;
		double amount;
		if (request.get("type").equals("3")) {
			order = Store.find("orders", "code", request.get("code"));
			if (order == null || !Store.text(order, "ucode").equals(Store.text(user, "ucode"))) {
				return Reply.fail("订单不存在");
			}
			if (!Store.text(order, "state").equals("0")) {
				return Reply.fail("该订单已支付");
			}
			if (order.getAsJsonArray("detail").size() > 0
					&& "2".equals(Store.text(order.getAsJsonArray("detail").get(0).getAsJsonObject(), "paytype"))) {
				return Reply.fail("积分订单不能用牛币支付");
			}
			amount = num(order, "totalmoney");
		} else {
			amount = num(request.get("value"));
			if (amount <= 0) {
				return Reply.fail("支付金额不正确");
			}
		}
		double balance = num(user, "vinewb");
		if (balance < amount) {
			JsonObject reply = new JsonObject();
			reply.addProperty("result", "99");
			reply.addProperty("type", "1");
			reply.addProperty("detail", RECHARGE_URL);
			return reply;
		}
		setNumber(user, "vinewb", balance - amount);
		if (order != null) {
			order.addProperty("state", "1");
		}
		return Reply.data(Store.text(user, "vinewb"));
	}

	// ---- shops nearby ----

	/**
	 * AroundShopInfo list nearest first from "wd" (latitude) and "jd" (longitude), kept to the
	 * shop type ("type", 0 all), range in km ("fw"), rating ("level" 1 best .. 5, at least 6 - level
	 * stars), "keyword" and "city".
	 */
	private static JsonObject around(Request request) {
		double[] here = position(request);
		if (here == null) {
			return Reply.fail("无法获取您的位置");
		}
		String type = request.get("type");
		double range = request.has("fw") ? num(request.get("fw")) : 0;
		int level = request.getInt("level", 0);
		String keyword = request.get("keyword").trim();
		String city = request.get("city").trim();
		List<JsonObject> shops = new ArrayList<>();
		for (JsonObject shop : Store.objects(Store.list("shops"))) {
			double distance = distance(here, shop);
			if ((type.isEmpty() || type.equals("0") || type.equals(Store.text(shop, "type")))
					&& (range <= 0 || distance <= range)
					&& (level < 1 || level > 5 || intOf(shop, "stars") >= 6 - level)
					&& (keyword.isEmpty() || contains(shop, keyword, "name", "addr", "memo"))
					&& (city.isEmpty() || sameCity(city, Store.text(shop, "city")))) {
				shops.add(shop);
			}
		}
		return Reply.data(aroundInfos(here, shops, request.getInt("start", 0), request.getInt("limit", 0)));
	}

	/**
	 * The shops where an order can be picked up, nearest first. "sid" is the order's
	 * "code|ucode" (or bare code) as encrypassword encrypted it.
	 */
	private static JsonObject aroundForOrder(Request request) {
		double[] here = position(request);
		if (here == null) {
			return Reply.fail("无法获取您的位置");
		}
		JsonObject order = orderFromKey(request.get("sid"));
		if (order == null) {
			return Reply.fail("订单不存在");
		}
		List<JsonObject> shops = new ArrayList<>();
		for (JsonObject line : Store.objects(order.getAsJsonArray("detail"))) {
			JsonObject product = Store.find("products", "pid", Store.text(line, "id"));
			JsonObject shop = product == null ? null : Store.find("shops", "sid", Store.text(product, "sid"));
			if (shop != null && !shops.contains(shop)) {
				shops.add(shop);
			}
		}
		return Reply.data(aroundInfos(here, shops, 0, 0));
	}

	private static JsonObject orderFromKey(String key) {
		String text = AccountMethods.decrypt(key.trim());
		if (text == null) {
			return null;
		}
		String[] parts = text.split("\\|");
		JsonObject order = Store.find("orders", "code", parts[0]);
		return order != null && (parts.length < 2 || parts[1].equals(Store.text(order, "ucode"))) ? order : null;
	}

	private static JsonArray aroundInfos(double[] here, List<JsonObject> shops, int start, int limit) {
		shops.sort(Comparator.comparingDouble(s -> distance(here, s)));
		JsonArray out = new JsonArray();
		for (JsonElement e : Store.page(Store.array(shops), start, limit)) {
			JsonObject shop = e.getAsJsonObject();
			JsonObject info = new JsonObject();
			info.addProperty("name", Store.text(shop, "name"));
			info.addProperty("addr", Store.text(shop, "addr"));
			info.addProperty("tel", Store.text(shop, "tel"));
			info.addProperty("latitude", Store.text(shop, "latitude"));
			info.addProperty("longitude", Store.text(shop, "longitude"));
			info.addProperty("distance", String.format(Locale.US, "%.3f", distance(here, shop)));
			out.add(info);
		}
		return out;
	}

	/** {latitude, longitude} from "wd" and "jd", or null. */
	private static double[] position(Request request) {
		try {
			double lat = Double.parseDouble(request.get("wd").trim());
			double lon = Double.parseDouble(request.get("jd").trim());
			return lat < -90 || lat > 90 || lon < -180 || lon > 180 ? null : new double[] { lat, lon };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Great-circle distance in km (haversine). */
	private static double distance(double[] here, JsonObject shop) {
		double lat1 = Math.toRadians(here[0]);
		double lat2 = Math.toRadians(num(shop, "latitude"));
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(num(shop, "longitude") - here[1]);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static boolean sameCity(String a, String b) {
		return a.replaceAll("市$", "").equals(b.replaceAll("市$", ""));
	}

	// ---- helpers ----

	private static final Comparator<JsonObject> BY_SALES = Comparator.comparingDouble((JsonObject p) -> num(p, "sales")).reversed();
	private static final Comparator<JsonObject> BY_NEW = Comparator.comparing((JsonObject p) -> Store.text(p, "ptime")).reversed();
	private static final Comparator<JsonObject> BY_DISCOUNT = Comparator.comparingDouble(ShopMethods::discount);

	/** The discount in 折 (10 = none). */
	private static double discount(JsonObject product) {
		double d = num(product, "pdiscount");
		return d <= 0 ? 10 : d;
	}

	private static JsonArray shopProducts(List<JsonObject> products) {
		JsonArray out = new JsonArray();
		for (JsonObject p : products) {
			JsonObject item = new JsonObject();
			item.addProperty("spid", Store.text(p, "pid"));
			item.addProperty("spsrc", productImage(p));
			item.addProperty("spname", Store.text(p, "pname"));
			item.addProperty("spprice", Store.text(p, "pprice"));
			item.addProperty("svinewb", Store.text(p, "pvinewb"));
			out.add(item);
		}
		return out;
	}

	private static List<JsonObject> productsOf(String sid) {
		return Store.objects(Store.filter("products", "sid", sid));
	}

	private static String productImage(JsonObject product) {
		return Store.IMAGE_BASE + "product_" + Store.text(product, "pid") + ".png";
	}

	private static String shopTypeName(String id) {
		for (JsonObject t : Store.objects(Store.object("shopTypes").getAsJsonArray("typeList"))) {
			if (id.equals(Store.text(t, "id"))) {
				return Store.text(t, "funcName");
			}
		}
		return "";
	}

	private static String productTypeName(String tid) {
		for (JsonObject parent : Store.objects(Store.object("productTypes").getAsJsonArray("parents"))) {
			for (JsonObject child : Store.objects(parent.getAsJsonArray("tlist"))) {
				if (tid.equals(Store.text(child, "tid"))) {
					return Store.text(child, "tdname");
				}
			}
		}
		return tid;
	}

	private static boolean orderHasShop(JsonObject order, String sid) {
		for (JsonObject line : Store.objects(order.getAsJsonArray("detail"))) {
			JsonObject product = Store.find("products", "pid", Store.text(line, "id"));
			if (product != null && sid.equals(Store.text(product, "sid"))) {
				return true;
			}
		}
		return false;
	}

	/** The name of the collected shop (type 0) or product (type 1), or null when there is none. */
	private static String collectName(String type, String id) {
		JsonObject item = type.equals("0") ? Store.find("shops", "sid", id) : Store.find("products", "pid", id);
		return item == null ? null : Store.text(item, type.equals("0") ? "name" : "pname");
	}

	private static JsonObject findCollect(String ucode, String type, String id) {
		for (JsonObject c : Store.objects(Store.filter("collects", "ucode", ucode))) {
			if (type.equals(Store.text(c, "cstype")) && id.equals(Store.text(c, "csid"))) {
				return c;
			}
		}
		return null;
	}

	private static boolean collected(JsonObject user, String type, String id) {
		return user != null && findCollect(Store.text(user, "ucode"), type, id) != null;
	}

	/** The vip group's card of the user at the shop, or null. */
	private static boolean contains(JsonObject item, String keyword, String... keys) {
		for (String key : keys) {
			if (Store.text(item, key).contains(keyword)) {
				return true;
			}
		}
		return false;
	}

	private static double num(JsonObject item, String key) {
		return num(Store.text(item, key));
	}

	private static double num(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int intOf(JsonObject item, String key) {
		return (int) num(item, key);
	}

	/** Writes a number back the way the key held it: a JSON number stays one, text stays text. */
	private static void setNumber(JsonObject item, String key, double value) {
		double rounded = Math.round(value * 100) / 100.0;
		boolean whole = rounded == Math.rint(rounded);
		if (item.has(key) && item.get(key).isJsonPrimitive() && item.get(key).getAsJsonPrimitive().isNumber()) {
			if (whole) {
				item.addProperty(key, (long) rounded);
			} else {
				item.addProperty(key, rounded);
			}
		} else {
			item.addProperty(key, whole ? String.valueOf((long) rounded) : String.format(Locale.US, "%.2f", rounded));
		}
	}
}
