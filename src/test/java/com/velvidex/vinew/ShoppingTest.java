/*
 * End-to-end tests of the shopping screens. Each test starts its own activities against the test
 * server's data and asserts on their joined visible text. waitText polls for a text fragment for
 * up to 5 s. started turns the next started intent into a short "Class:extras" string. refreshable
 * unwraps a pull-to-refresh list. Most tests drop earlier intents with a discarded nextStarted
 * before the click they check. Logins are stored before the screens that need them start. Tests
 * that change server data, such as carts, collections, addresses and orders, read back the change
 * within the same test.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;

/** Shopping and a shop's VIP: mall, brands, search, products, shops, cart, orders. */
public class ShoppingTest extends AppTest {

	private static boolean waitText(Activity screen, String text) {
		// The whole screen's text is rebuilt on each poll, so the check holds only once the
		// fragment shows in that exact order.
		return AppDriver.waitFor(() -> AppDriver.texts(screen).contains(text), 5000);
	}

	private static String started() {
		Intent next = AppDriver.nextStarted();
		// getShortClassName gives ".ShopCenterActivity" for a class in the app's package, and
		// removing the dots leaves the bare name. The Bundle's toString follows, for example
		// "Bundle[{shopid=S2001}]". No extras give "LoginActivity:null", and no intent gives null.
		return next == null ? null : next.getComponent().getShortClassName().replace(".", "") + ":" + next.getExtras();
	}

	/** The mall tab's products by channel and its ads; the Vinew B mall of a shop. */
	@Test
	public void mallListsProductsByChannelAndOpensThem() {
		MainActivity main = AppDriver.start(MainActivity.class);
		// boutique goods come first: the stand-in flags 耶加雪菲手冲 and 冷萃咖啡礼盒 "jp"
		assertTrue(waitText(main, "耶加雪菲手冲"));
		assertTrue(AppDriver.texts(main).contains("冷萃咖啡礼盒"));
		// The boutique channel must not include the best seller.
		assertFalse(AppDriver.texts(main).contains("快充数据线套装"));
		// hot sellers: 快充数据线套装 has sold most
		((RadioButton) main.findViewById(R.id.radio_type_hot_sell)).setChecked(true);
		AppDriver.settle(200);
		assertTrue(AppDriver.texts(main).contains("快充数据线套装"));
		assertFalse(AppDriver.texts(main).contains("冷萃咖啡礼盒"));
		// the centre ads (type 203) carry their product ids
		View centerAd = main.findViewById(R.id.btn_center_ad1);
		assertTrue(centerAd.isShown());
		// Dropped so the next read is the intent the ad click starts.
		AppDriver.nextStarted();
		centerAd.performClick();
		Intent info = AppDriver.nextStarted();
		assertEquals(ProductInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("P3011", info.getStringExtra("productid"));

		// the shop's Vinew B mall shows the same channels; a product opens its page
		MallActivity mall = AppDriver.start(MallActivity.class);
		assertTrue(waitText(mall, "耶加雪菲手冲"));
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) mall.findViewById(R.id.mall_list))
				.getRefreshableView();
		AppDriver.nextStarted();
		((View) list.findViewById(R.id.item_goods_img_1).getParent()).performClick();
		info = AppDriver.nextStarted();
		assertEquals(ProductInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("P3003", info.getStringExtra("productid"));
	}

	/** The ad pagers' parts: auto switch turned on again, and an indicator made in code shows its dots. */
	@Test
	public void adPagerSwitchesOnAgainAndCodeMadeDotsShow() {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		com.velvidex.view.GalleryView pager = new com.velvidex.view.GalleryView(context);
		// Auto switching is turned on twice, off, on again and off. The test checks only that
		// repeated and renewed switching raises nothing.
		pager.setAutoSwitch(true, 5000, 5000);
		pager.setAutoSwitch(true, 5000, 5000);
		pager.setAutoSwitch(false, 0, 0);
		pager.setAutoSwitch(true, 5000, 5000);
		pager.setAutoSwitch(false, 0, 0);

		com.velvidex.view.PageIndicator dots = new com.velvidex.view.PageIndicator(context);
		// With one page, the indicator draws one dot.
		dots.setTotal(1);
		// Laying out at 30 by 30 gives the view a size before it draws.
		dots.layout(0, 0, 30, 30);
		android.graphics.Canvas canvas = new android.graphics.Canvas();
		dots.draw(canvas);
		// The first circle drawn must have radius 6, within 0.01.
		assertEquals(6f, org.robolectric.Shadows.shadowOf(canvas).getDrawnCircle(0).radius, 0.01f);
	}

	/** The brand tab's ads and shops open a shop, its goods and its product list. */
	@Test
	public void brandTabListsShopsWithTheirGoods() {
		MainActivity main = AppDriver.start(MainActivity.class);
		// Tab 1 is the brand tab; the shops arrive asynchronously.
		main.setCheckedTab(1);
		assertTrue(waitText(main, "云朵咖啡"));
		assertTrue(AppDriver.texts(main).contains("青禾书店"));
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) main.findViewById(R.id.brand_list))
				.getRefreshableView();
		AppDriver.nextStarted();
		list.findViewById(R.id.item_brand_shop_name).performClick();
		// The Bundle text holds only the shop id, so no other extra is passed.
		assertEquals("ShopCenterActivity:Bundle[{shopid=S2001}]", started());
		// the shop's best seller first
		list.findViewById(R.id.item_brand_goods_first).performClick();
		// The first goods slot of a shop row opens that shop's best seller.
		assertEquals("ProductInfoActivity:Bundle[{productid=P3001}]", started());
		list.findViewById(R.id.btn_tab_brand_item_more).performClick();
		assertEquals("ProductListActivity:Bundle[{shopid=S2001}]", started());
		// the brand ads (type 201) name products
		android.widget.AdapterView<?> pager = (android.widget.AdapterView<?>) list.findViewById(R.id.header_pager);
		// The header pager fills asynchronously with three ads. Position 1 is the second ad, and
		// it opens its named product.
		assertTrue(AppDriver.waitFor(() -> pager.getAdapter().getCount() == 3, 5000));
		pager.performItemClick(null, 1, 1);
		assertEquals("ProductInfoActivity:Bundle[{productid=P3013}]", started());
	}

	private static ListView refreshable(Activity screen, int id) {
		return ((com.handmark.pulltorefresh.library.PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	/** Search goods and shops, browse by type; a shop's goods by type. */
	@Test
	public void searchBrowsesGoodsShopsAndTypes() {
		MainActivity main = AppDriver.start(MainActivity.class);
		AppDriver.settle(300);
		AppDriver.nextStarted();
		main.findViewById(R.id.topbar_btn_category).performClick();
		// The category button opens the search list.
		SearchListActivity search = (SearchListActivity) AppDriver.follow();
		// all goods, best sellers first; the type menu opened at once
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(search).contains("快充数据线套装")
				&& AppDriver.texts(search).contains("经典拿铁") && AppDriver.texts(search).contains("数码电子"), 5000));
		android.widget.ExpandableListView types = (android.widget.ExpandableListView) search.findViewById(R.id.pdtype_list);
		types.expandGroup(0);
		AppDriver.settle(100);
		// With group 0 expanded, child view 0 is the group row and 1 and 2 are its two types, so
		// index 2 is the second type.
		View cakes = types.getChildAt(2); // 餐饮美食 > 咖啡饮品, 面包糕点
		assertEquals("面包糕点", ((android.widget.TextView) cakes).getText());
		types.performItemClick(cakes, 2, 0);
		// Choosing the type must replace the list: the previous best seller goes and a good of
		// that type appears.
		assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(search).contains("快充数据线套装")
				&& AppDriver.texts(search).contains("抹茶千层蛋糕"), 5000));

		// a keyword; one that matches nothing leaves the list empty
		android.widget.EditText edit = (android.widget.EditText) search.findViewById(R.id.edit_search_product);
		edit.setText("不存在的东西");
		search.findViewById(R.id.btn_product_search).performClick();
		AppDriver.settle(500);
		// The adapter holds two entries besides the results, so a count minus 2 of 0 means no
		// result rows.
		assertEquals(0, refreshable(search, R.id.sort_product_list).getAdapter().getCount() - 2);

		// shops by keyword, through the popup; a shop opens its centre
		search.findViewById(R.id.txt_search_type).performClick();
		// The search-type popup is found as the latest popup window Robolectric recorded.
		android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(search.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btn_popup_shop).performClick();
		// Choosing shops closes the popup.
		assertFalse(popup.isShowing());
		edit.setText("书");
		AppDriver.settle(500);
		search.findViewById(R.id.btn_product_search).performClick();
		assertTrue(waitText(search, "青禾书店"));
		assertFalse(AppDriver.texts(search).contains("云朵咖啡"));
		ListView list = refreshable(search, R.id.sort_product_list);
		AppDriver.nextStarted();
		// Child 1 is the first result; child 0 is not a result row.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals("ShopCenterActivity:Bundle[{shopid=S2002}]", started());

		// a shop's goods by its own types
		Intent intent = new Intent(search, ProductListActivity.class).putExtra("shopid", "S2001");
		ProductListActivity shopGoods = AppDriver.start(ProductListActivity.class, intent);
		assertTrue(waitText(shopGoods, "经典拿铁"));
		assertTrue(AppDriver.texts(shopGoods).contains("抹茶千层蛋糕"));
		assertFalse(AppDriver.texts(shopGoods).contains("快充数据线套装"));
		shopGoods.findViewById(R.id.btn_product_type).performClick();
		AppDriver.settle(300);
		// The type menu's list uses the platform id android.R.id.list.
		ListView shopTypes = (ListView) shopGoods.findViewById(android.R.id.list);
		assertEquals("咖啡饮品\n面包糕点\n", AppDriver.texts(shopTypes));
		// Row 1 is the second type; choosing it replaces the list with that type's goods.
		shopTypes.performItemClick(shopTypes.getChildAt(1), 1, 0);
		assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(shopGoods).contains("经典拿铁")
				&& AppDriver.texts(shopGoods).contains("抹茶千层蛋糕"), 5000));
		list = refreshable(shopGoods, R.id.sort_product_list);
		// The first result after the type change opens its product page.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals("ProductInfoActivity:Bundle[{productid=P3004}]", started());
	}

	private static <T extends Activity> T open(Class<T> cls, String key, String value) {
		// Starts the screen with a single string extra.
		return AppDriver.start(cls, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls).putExtra(key, value));
	}

	private static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/** A product's page, its related goods, collecting it, the cart and the browsing history. */
	@Test
	public void productPageCollectsAddsToCartAndKeepsHistory() {
		// not logged in: collecting asks for a login first
		ProductInfoActivity guest = open(ProductInfoActivity.class, "productid", "P3002");
		assertTrue(waitText(guest, "耶加雪菲手冲"));
		AppDriver.nextStarted();
		guest.findViewById(R.id.btn_add_collect).performClick();
		// Without a login, collecting starts the login screen, with no extras.
		assertEquals("LoginActivity:null", started());

		AppDriver.storeLogin("alice", "123456");
		ProductInfoActivity page = open(ProductInfoActivity.class, "productid", "P3002");
		assertTrue(waitText(page, "埃塞俄比亚豆，柑橘花香明显"));
		String shown = AppDriver.texts(page);
		assertTrue(shown.contains("38.00\n35\n"));
		// No productjf extra was given, so the points price stays hidden.
		assertFalse(page.findViewById(R.id.product_price_vjf).isShown());
		// related goods: the shop's other three (no other shop has coffee)
		android.view.ViewGroup related = (android.view.ViewGroup) page.findViewById(R.id.product_xgtj_layout);
		// Three related goods, each carrying its product id as its content description, which the
		// checks below read.
		assertEquals(3, related.getChildCount());
		assertEquals("P3001", related.getChildAt(0).getContentDescription());
		related.getChildAt(1).performClick();
		assertEquals("ProductInfoActivity:Bundle[{productid=P3003}]", started());
		page.findViewById(R.id.btn_go_shop).performClick();
		assertEquals("ShopCenterActivity:Bundle[{shopid=S2001}]", started());
		page.findViewById(R.id.btn_view_details).performClick();
		// The details button opens the web page with the product's detail image link as its only
		// extra.
		assertEquals("WebActivity:Bundle[{urlkey=https://www.vendor.example:35158/img/detail_P3002.png}]", started());
		// the page viewed before is in the history strip
		android.view.ViewGroup history = (android.view.ViewGroup) page.findViewById(R.id.product_zjll_layout);
		// The history strip fills asynchronously, so its one entry is polled for rather than read
		// at once.
		assertTrue(AppDriver.waitFor(() -> history.getChildCount() == 1, 3000));
		assertEquals("P3002", history.getChildAt(0).getContentDescription());

		// alice collected it before: a tap removes it, the next adds it again
		android.widget.TextView collect = (android.widget.TextView) page.findViewById(R.id.btn_add_collect);
		// The spaces inside the labels are part of the button text and must match exactly.
		assertEquals("已 收 藏", collect.getText().toString());
		collect.performClick();
		// Each tap toggles the collection on the server. The label changes only after the reply,
		// which the wait covers.
		assertTrue(AppDriver.waitFor(() -> "收    藏".equals(collect.getText().toString()), 5000));
		assertEquals("成功移除收藏", toast());
		collect.performClick();
		assertTrue(AppDriver.waitFor(() -> "已 收 藏".equals(collect.getText().toString()), 5000));
		assertEquals("成功添加收藏", toast());

		page.findViewById(R.id.btn_add_shopcart).performClick();
		assertTrue(AppDriver.waitFor(() -> "成功添加到购物车".equals(toast()), 5000));
		page.findViewById(R.id.btn_buy_now).performClick();
		// Buy now must start some screen; which one is not checked.
		assertTrue(AppDriver.waitFor(() -> AppDriver.nextStarted() != null, 5000));

		// a product given with points shows its points price
		ProductInfoActivity points = AppDriver.start(ProductInfoActivity.class, new Intent(page, ProductInfoActivity.class)
				.putExtra("productid", "P3006").putExtra("productjf", "500"));
		assertTrue(waitText(points, "《小王子》双语绘本"));
		assertTrue(AppDriver.texts(points).contains("500\n"));
		assertTrue(AppDriver.texts(points).contains("加入积分兑换"));
		// The history strip fills on this page too, with one entry.
		assertTrue(AppDriver.waitFor(() -> ((android.view.ViewGroup) points.findViewById(R.id.product_zjll_layout)).getChildCount() == 1, 3000));
	}

	/** A shop's centre, its goods by channel and type, collecting it, becoming its VIP. */
	@Test
	public void shopCentreShowsGoodsCollectsAndMakesAVip() {
		ShopCenterActivity guest = open(ShopCenterActivity.class, "shopid", "S2004");
		assertTrue(waitText(guest, "拾光服饰"));
		AppDriver.nextStarted();
		// Applying without a login opens the login screen, with no extras.
		guest.findViewById(R.id.topbar_btn_apply).performClick();
		assertEquals("LoginActivity:null", started());

		AppDriver.storeLogin("alice", "123456");
		ShopCenterActivity shop = open(ShopCenterActivity.class, "shopid", "S2004");
		// hot sellers first: 高腰阔腿裤 (160 sold), then 纯棉条纹衬衫 (132)
		assertTrue(waitText(shop, "高腰阔腿裤\n199.00\n180\n纯棉条纹衬衫"));
		((RadioButton) shop.findViewById(R.id.radio_type_new_goods)).setChecked(true);
		AppDriver.settle(100);
		assertTrue(AppDriver.texts(shop).contains("针织开衫\n229.00\n210\n羊毛混纺大衣"));
		// special offers: 羊毛混纺大衣 7.5折, 高腰阔腿裤 8折
		((RadioButton) shop.findViewById(R.id.radio_type_special_offer)).setChecked(true);
		AppDriver.settle(100);
		assertTrue(AppDriver.texts(shop).contains("羊毛混纺大衣\n699.00\n650\n高腰阔腿裤"));
		// Goods without a discount drop out of the special-offer list.
		assertFalse(AppDriver.texts(shop).contains("纯棉条纹衬衫"));
		ListView list = (ListView) shop.findViewById(R.id.shop_center_list);
		AppDriver.nextStarted();
		((View) list.findViewById(R.id.item_goods_img_1).getParent()).performClick();
		// The first goods cell of the special-offer list opens the coat at the head of that list.
		assertEquals("ProductInfoActivity:Bundle[{productid=P3015}]", started());
		shop.findViewById(R.id.btn_func_vinewb_shop).performClick();
		// The Vinew B button opens the mall, with no extras.
		assertEquals("MallActivity:null", started());

		// the shop's types in the menu open its goods of that type
		shop.findViewById(R.id.fonction_btn_product_category).performClick();
		ListView types = (ListView) shop.findViewById(android.R.id.list);
		assertEquals("女装\n男装\n", AppDriver.texts(types));
		// Row 1 is the shop's second type. Its id and the shop id go to the product list as
		// extras.
		types.performItemClick(types.getChildAt(1), 1, 0);
		Intent typed = AppDriver.nextStarted();
		assertEquals(ProductListActivity.class.getName(), typed.getComponent().getClassName());
		assertEquals("S2004/T42", typed.getStringExtra("shopid") + "/" + typed.getStringExtra("typeid"));

		// collect the shop: the server keeps it
		shop.findViewById(R.id.btn_func_collect).performClick();
		assertTrue(AppDriver.waitFor(() -> "成功添加收藏".equals(toast()), 5000));
		// A new centre screen for the same shop must already know it is collected, so the same
		// button now removes it.
		ShopCenterActivity again = open(ShopCenterActivity.class, "shopid", "S2004");
		assertTrue(waitText(again, "拾光服饰"));
		again.findViewById(R.id.btn_func_collect).performClick();
		assertTrue(AppDriver.waitFor(() -> "成功移除收藏".equals(toast()), 5000));

		// apply to be the shop's VIP; a second application is refused
		shop.findViewById(R.id.topbar_btn_apply).performClick();
		// The first wait looks only for the prefix; the full message, including the new card
		// number, is compared next.
		assertTrue(AppDriver.waitFor(() -> String.valueOf(toast()).startsWith("申请成功"), 5000));
		assertEquals("申请成功，您已成为拾光服饰的会员，卡号8820040001", toast());
		shop.findViewById(R.id.topbar_btn_apply).performClick();
		// Applying again is refused by name, so membership is kept on the server between taps.
		assertTrue(AppDriver.waitFor(() -> "您已经是拾光服饰的会员了".equals(toast()), 5000));
	}

	/** The collected goods and shops, and removing one through its page. */
	@Test
	public void collectionsListGoodsAndShopsAndLoseRemovedOnes() {
		MainActivity guestMain = AppDriver.start(MainActivity.class);
		guestMain.setCheckedTab(5);
		AppDriver.settle(200);
		AppDriver.nextStarted();
		guestMain.findViewById(R.id.mine_item_goods_collect).performClick();
		// Without a login, the goods collection opens the login screen.
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.start(MainActivity.class);
		main.setCheckedTab(5);
		AppDriver.settle(200);
		AppDriver.nextStarted();
		main.findViewById(R.id.mine_item_goods_collect).performClick();
		CollectActivity collect = (CollectActivity) AppDriver.follow();
		// newest first
		assertTrue(waitText(collect, "无线降噪耳机\n耶加雪菲手冲\n"));
		((RadioButton) collect.findViewById(R.id.collect_type_shop)).setChecked(true);
		assertTrue(waitText(collect, "星河数码\n云朵咖啡\n"));
		assertFalse(AppDriver.texts(collect).contains("耶加雪菲手冲"));
		ListView shops = refreshable(collect, R.id.collect_list_shop);
		// Child 2 is the second shop in the newest-first order.
		shops.performItemClick(shops.getChildAt(2), 2, 0);
		assertEquals("ShopCenterActivity:Bundle[{shopid=S2001}]", started());

		((RadioButton) collect.findViewById(R.id.collect_type_product)).setChecked(true);
		ListView goods = refreshable(collect, R.id.collect_list_product);
		// Child 2 is the second collected good, which the opened page must show as collected.
		goods.performItemClick(goods.getChildAt(2), 2, 0);
		ProductInfoActivity page = (ProductInfoActivity) AppDriver.follow();
		assertTrue(waitText(page, "已 收 藏"));
		page.findViewById(R.id.btn_add_collect).performClick();
		assertTrue(AppDriver.waitFor(() -> "成功移除收藏".equals(toast()), 5000));

		// Reopened straight onto the goods list, the collection must no longer hold the removed
		// good.
		CollectActivity after = open(CollectActivity.class, "collecttype", "collecttypeproduct");
		assertTrue(waitText(after, "无线降噪耳机\n"));
		assertFalse(AppDriver.texts(after).contains("耶加雪菲手冲"));
	}

	private static android.app.Dialog dialog() {
		return org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	/** The cart: its goods and total, a count changed, an item deleted, the order placed. */
	@Test
	public void cartChangesCountsDeletesAndOrders() {
		AppDriver.storeLogin("alice", "123456");
		ShopcartActivity cart = AppDriver.start(ShopcartActivity.class);
		// the stand-in's cart of alice: 经典拿铁 2 x 25, 快充数据线套装 1 x 35
		assertTrue(waitText(cart, "经典拿铁\n25\n数量\n2\n"));
		assertTrue(AppDriver.texts(cart).contains("快充数据线套装\n35\n数量\n1\n"));
		// The total is 25 x 2 + 35 = 85.00.
		assertTrue(AppDriver.texts(cart).contains("合计：\n85.00\n"));

		ListView list = refreshable(cart, R.id.shopcart_list);
		// Child 1 is the first cart row. Its count opens a dialog preset to the current count.
		list.getChildAt(1).findViewById(R.id.shopcart_item_count).performClick();
		android.app.Dialog count = dialog();
		assertEquals("2", ((android.widget.TextView) count.findViewById(R.id.dialog_count)).getText().toString());
		count.findViewById(R.id.shopcart_dialog_count_plus).performClick();
		count.findViewById(R.id.btn_submit).performClick();
		// One more raises the total to 25 x 3 + 35 = 110.00, shown only after the server's reply.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(cart).contains("合计：\n110.00\n"), 5000));
		assertEquals("操作成功", toast());
		assertTrue(AppDriver.texts(cart).contains("经典拿铁\n25\n数量\n3\n"));

		// delete: cancelling keeps the item, confirming removes it
		list.getChildAt(2).findViewById(R.id.btn_shopcart_item_delete).performClick();
		// Cancelling sends nothing, and the row is still there after a moment.
		dialog().findViewById(R.id.btn_cancle).performClick();
		AppDriver.settle(300);
		assertTrue(AppDriver.texts(cart).contains("快充数据线套装"));
		list.getChildAt(2).findViewById(R.id.btn_shopcart_item_delete).performClick();
		dialog().findViewById(R.id.btn_submit).performClick();
		// With the second item gone, the total is 25 x 3 = 75.00.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(cart).contains("合计：\n75.00\n"), 5000));
		assertFalse(AppDriver.texts(cart).contains("快充数据线套装"));

		// order: the popup shows the default address; submitting opens the unpaid orders
		AppDriver.nextStarted();
		cart.findViewById(R.id.btn_shopcart_place_order).performClick();
		// The place-order button opens the address popup as its own activity.
		OrderReceivingPopup popup = (OrderReceivingPopup) AppDriver.follow();
		assertTrue(waitText(popup, "李爱丽\n13800000001\n默认\n浙江省杭州市 西湖区文三路100号华星大厦1201室\n310012"));
		popup.findViewById(R.id.btn_popup_submit).performClick();
		// Submitting closes the popup at once. The cart closes only after the order's reply, and
		// the order list follows.
		assertTrue(popup.isFinishing());
		assertTrue(AppDriver.waitFor(() -> cart.isFinishing(), 5000));
		// the new order, 3 x 经典拿铁 at 25, waits to be paid
		OrderListActivity orders = (OrderListActivity) AppDriver.follow();
		assertTrue(waitText(orders, "待支付订单"));
		assertTrue(waitText(orders, "经典拿铁\n25\nX3\n收货人:李爱丽\n13800000001\n"));
		assertTrue(AppDriver.texts(orders).contains("共\n3\n件 合计\n75.00\n"));

		// A newly started cart must now be empty.
		ShopcartActivity empty = AppDriver.start(ShopcartActivity.class);
		assertTrue(waitText(empty, "购物车还是空的"));
		assertFalse(AppDriver.texts(empty).contains("经典拿铁"));
	}

	@Test
	public void aCartLeftForTheAddressPopupReloadsForTheNextUser() {
		AppDriver.storeLogin("alice", "123456");
		org.robolectric.android.controller.ActivityController<ShopcartActivity> controller =
				org.robolectric.Robolectric.buildActivity(ShopcartActivity.class).setup();
		ShopcartActivity cart = controller.get();
		// The wait makes sure the first user's rows have loaded before the popup is opened.
		assertTrue(waitText(cart, "经典拿铁"));
		cart.findViewById(R.id.btn_shopcart_place_order).performClick();
		// back from the popup without ordering, then bob logs in and comes back to the cart
		controller.pause().resume();
		AppDriver.storeLogin("bob", "654321");
		// The second resume runs under the new login and must reload the new user's empty cart
		// instead of keeping the first user's rows.
		controller.pause().resume();
		assertTrue(waitText(cart, "购物车还是空的"));
		assertFalse(AppDriver.texts(cart).contains("经典拿铁"));
	}

	@Test
	public void anAddressListLeftWithoutAPickOpensTheEditorNextTime() {
		AppDriver.storeLogin("alice", "123456");
		// A listener set before the screen opens must not be called once the screen is left
		// without a pick. Throwing makes any such call fail the test.
		ReceivingInfoListActivity.setOnCallBackListener(info -> {
			throw new AssertionError("the caller left before");
		});
		org.robolectric.android.controller.ActivityController<ReceivingInfoListActivity> chooser =
				org.robolectric.Robolectric.buildActivity(ReceivingInfoListActivity.class).setup();
		assertTrue(waitText(chooser.get(), "李爱丽"));
		chooser.get().onBackPressed();
		// Destroying the chooser after backing out must drop the listener, so the next start
		// treats a row tap as an edit.
		chooser.pause().stop().destroy();

		ReceivingInfoListActivity list = AppDriver.start(ReceivingInfoListActivity.class);
		assertTrue(waitText(list, "李爱丽"));
		ListView rows = refreshable(list, R.id.receiving_info_list);
		AppDriver.nextStarted();
		// Child 1 is the first address. With no listener, a tap opens the editor.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		assertEquals(ReceivingInfoActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	/** Receiving addresses: the list, adding one with an area from TbCity, editing, the default, deleting. */
	@Test
	public void addressesAreAddedEditedMadeDefaultAndDeleted() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.start(MainActivity.class);
		main.setCheckedTab(5);
		AppDriver.settle(200);
		AppDriver.nextStarted();
		main.findViewById(R.id.mine_item_addr).performClick();
		ReceivingInfoListActivity list = (ReceivingInfoListActivity) AppDriver.follow();
		assertTrue(waitText(list, "李爱丽\n13800000001\n默认\n浙江省杭州市 西湖区文三路100号华星大厦1201室\n310012\n"));
		assertTrue(AppDriver.texts(list).contains("李爱丽\n13800000001\n浙江省杭州市 滨江区江南大道588号恒鑫大厦8楼\n310051\n"));

		// add: the area is checked first, then chosen from the city list
		list.findViewById(R.id.topbar_btn_add).performClick();
		ReceivingInfoActivity add = (ReceivingInfoActivity) AppDriver.follow();
		add.findViewById(R.id.btn_expandable_save).performClick();
		// Saving with no area is refused with an error on the area field.
		assertEquals("请选择收件地区", String.valueOf(((android.widget.TextView) add.findViewById(R.id.txt_area)).getError()));
		add.findViewById(R.id.txt_area).performClick();
		SeleteAreaActivity area = (SeleteAreaActivity) AppDriver.follow();
		assertTrue(AppDriver.texts(area).contains("浙江省 杭州市"));
		((android.widget.EditText) area.findViewById(R.id.edit_search_area)).setText("宁波");
		AppDriver.settle(100);
		ListView cities = (ListView) area.findViewById(R.id.area_list);
		// Typing filters the city list down to one match.
		assertEquals(1, cities.getAdapter().getCount());
		cities.performItemClick(cities.getChildAt(0), 0, 0);
		// Choosing the city closes the area screen and fills the area with province and city
		// joined.
		assertTrue(area.isFinishing());
		assertEquals("浙江省宁波市", ((android.widget.TextView) add.findViewById(R.id.txt_area)).getText().toString());
		((android.widget.EditText) add.findViewById(R.id.edit_addr)).setText("海曙区中山西路8号");
		((android.widget.EditText) add.findViewById(R.id.edit_name)).setText("李爱丽");
		((android.widget.EditText) add.findViewById(R.id.edit_phone)).setText("13800000009");
		((android.widget.EditText) add.findViewById(R.id.edit_zipcode)).setText("315000");
		add.findViewById(R.id.btn_expandable_save).performClick();
		assertTrue(AppDriver.waitFor(add::isFinishing, 5000));
		assertEquals("操作成功", toast());

		ReceivingInfoListActivity again = AppDriver.start(ReceivingInfoListActivity.class);
		// The added address is listed third, after the two older ones.
		assertTrue(waitText(again, "13800000009\n浙江省宁波市 海曙区中山西路8号\n315000\n"));
		ListView rows = refreshable(again, R.id.receiving_info_list);
		// edit the new one: a tap opens it filled in
		AppDriver.nextStarted();
		// Child 3 is the address just added. A tap opens it with its fields filled in.
		rows.performItemClick(rows.getChildAt(3), 3, 0);
		ReceivingInfoActivity edit = (ReceivingInfoActivity) AppDriver.follow();
		assertEquals("315000", ((android.widget.EditText) edit.findViewById(R.id.edit_zipcode)).getText().toString());
		((android.widget.EditText) edit.findViewById(R.id.edit_name)).setText("李小丽");
		edit.findViewById(R.id.btn_expandable_save).performClick();
		assertTrue(AppDriver.waitFor(edit::isFinishing, 5000));

		// make it the default; then delete the old default's sibling
		ReceivingInfoListActivity third = AppDriver.start(ReceivingInfoListActivity.class);
		assertTrue(waitText(third, "李小丽\n13800000009\n"));
		ListView rows3 = refreshable(third, R.id.receiving_info_list);
		// The toggle expands the row so its set-default and delete buttons can be clicked.
		rows3.getChildAt(3).findViewById(R.id.expandable_toggle_button).performClick();
		rows3.getChildAt(3).findViewById(R.id.btn_expandable_set_default).performClick();
		// The text must start with the top bar's labels followed by the renamed address marked as
		// default, so the new default moves to the top.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(third).startsWith("返回\n收货地址\n新增\n李小丽\n13800000009\n默认\n"), 5000));
		// After the reorder, child 3 is the older non-default address.
		rows3.getChildAt(3).findViewById(R.id.btn_expandable_delete).performClick();
		dialog().findViewById(R.id.btn_submit).performClick();
		assertTrue(AppDriver.waitFor(() -> "删除成功".equals(toast()), 5000));
		assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(third).contains("滨江区"), 5000));
		// The former default stays after the delete.
		assertTrue(AppDriver.texts(third).contains("西湖区文三路100号"));
	}

	/** Orders: unpaid and paid lists, paying with Vinew B (and too little of it), an order's QR code. */
	@Test
	public void ordersArePaidWithVinewBAndShowTheirQrCode() {
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.start(MainActivity.class);
		main.setCheckedTab(5);
		AppDriver.settle(200);
		AppDriver.nextStarted();
		main.findViewById(R.id.mine_item_pending_orders).performClick();
		OrderListActivity pending = (OrderListActivity) AppDriver.follow();
		// alice's two unpaid orders, newest first; she holds 500 Vinew B
		assertTrue(waitText(pending, "订单号:O2026120001\n2026-12-12 14:30:00\n"));
		assertTrue(AppDriver.texts(pending).contains("订单号:O2026120002"));
		ListView list = refreshable(pending, R.id.order_list);
		// 1020.00 is more than she has: the recharge dialog shows the stand-in's address
		list.getChildAt(2).findViewById(R.id.btn_pay).performClick();
		assertTrue(AppDriver.waitFor(() -> dialog() != null && dialog().isShowing()
				&& AppDriver.texts(dialog().getWindow().getDecorView()).contains("请到https://www.vendor.example:35158/recharge充值"), 5000));
		// The dialog is closed by hand, and the order stays unpaid.
		dialog().dismiss();
		assertTrue(waitText(pending, "订单号:O2026120002"));
		// Child 1 is the newer order, which the balance covers.
		list.getChildAt(1).findViewById(R.id.btn_pay).performClick();
		assertTrue(AppDriver.waitFor(() -> "支付成功".equals(toast()), 5000));
		// The paid order leaves the unpaid list once the server replies.
		assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(pending).contains("O2026120001"), 5000));
		assertTrue(waitText(pending, "订单号:O2026120002"));

		// orderlisttype 1 lists paid orders; the later test opens the unpaid list with 0.
		OrderListActivity paid = open(OrderListActivity.class, "orderlisttype", "1");
		assertTrue(waitText(paid, "已支付订单"));
		assertTrue(waitText(paid, "订单号:O2026120001"));
		assertTrue(AppDriver.texts(paid).contains("订单号:O2026120003"));
		assertFalse(AppDriver.texts(paid).contains("O2026120002"));
		ListView paidList = refreshable(paid, R.id.order_list);
		// Paid rows hide their pay button.
		assertFalse(paidList.getChildAt(1).findViewById(R.id.btn_pay).isShown());
		// the QR code of an order
		paidList.getChildAt(1).findViewById(R.id.ic_qrcode).performClick();
		// The code dialog is waited for until its image view exists.
		assertTrue(AppDriver.waitFor(() -> dialog() != null && dialog().isShowing()
				&& dialog().findViewById(R.id.img) != null, 5000));
		android.graphics.drawable.Drawable code = ((android.widget.ImageView) dialog().findViewById(R.id.img)).getDrawable();
		assertTrue(code instanceof android.graphics.drawable.BitmapDrawable);
	}

	/** The list's sort buttons: price up then down, newest, promotions; shops have no sort. */
	@Test
	public void sortsOrderTheShopsGoods() {
		ProductListActivity goods = open(ProductListActivity.class, "shopid", "S2001");
		// by sales: 经典拿铁 356, 抹茶千层蛋糕 210, 耶加雪菲手冲 128, 冷萃咖啡礼盒 64
		assertTrue(waitText(goods, "分类\n经典拿铁\n28.00\n25\n抹茶千层蛋糕\n"));
		// The first tap on price sorts ascending.
		goods.findViewById(R.id.btn_sort_price).performClick();
		assertTrue(waitText(goods, "分类\n经典拿铁\n28.00\n25\n抹茶千层蛋糕\n32.00\n30\n耶加雪菲手冲"));
		// A second tap on the same button reverses to descending, most expensive first.
		goods.findViewById(R.id.btn_sort_price).performClick();
		assertTrue(waitText(goods, "分类\n冷萃咖啡礼盒\n98.00\n90\n耶加雪菲手冲\n"));
		// The newest sort puts the gift box first here.
		goods.findViewById(R.id.btn_sort_new).performClick();
		assertTrue(waitText(goods, "分类\n冷萃咖啡礼盒\n98.00\n90\n耶加雪菲手冲\n38.00\n35\n抹茶千层蛋糕\n"));
		// promotions: 冷萃咖啡礼盒 8.5折, 耶加雪菲手冲 9折, then the rest
		goods.findViewById(R.id.btn_sort_promotions).performClick();
		assertTrue(waitText(goods, "分类\n冷萃咖啡礼盒\n98.00\n90\n耶加雪菲手冲\n38.00\n35\n经典拿铁\n"));
		// a keyword within the shop
		((android.widget.EditText) goods.findViewById(R.id.edit_search_product)).setText("拿铁");
		goods.findViewById(R.id.btn_product_search).performClick();
		// Three adapter entries are one result plus the two extra list entries, the same offset as
		// in the search test.
		assertTrue(AppDriver.waitFor(() -> refreshable(goods, R.id.sort_product_list).getAdapter().getCount() == 3, 5000));
		assertTrue(AppDriver.texts(goods).contains("经典拿铁"));

		// the search list in shop mode ignores the sort buttons
		SearchListActivity search = AppDriver.start(SearchListActivity.class);
		assertTrue(waitText(search, "快充数据线套装"));
		search.findViewById(R.id.txt_search_type).performClick();
		org.robolectric.Shadows.shadowOf(search.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_popup_shop).performClick();
		assertTrue(waitText(search, "店铺\n"));
		assertTrue(waitText(search, "云朵咖啡\n青禾书店\n星河数码\n"));
		search.findViewById(R.id.btn_sort_price).performClick();
		AppDriver.settle(300);
		// In shop mode, the price button leaves the shop order unchanged.
		assertTrue(AppDriver.texts(search).contains("云朵咖啡\n青禾书店\n星河数码\n"));

		// the product types are kept: with the current version cached the stand-in sends none
		assertTrue(com.velvidex.vinew.utility.SharedPreferencesUtil.getProductType(search).contains("\"tvs\":\"3\""));
		SearchListActivity cached = AppDriver.start(SearchListActivity.class);
		// A newly started search list must still show all five top-level types, read from the
		// stored copy.
		assertTrue(AppDriver.waitFor(() -> "餐饮美食\n图书音像\n数码电子\n服饰鞋包\n运动健康\n"
				.equals(AppDriver.texts(cached.findViewById(R.id.pdtype_list))), 5000));
	}

	/** Ordering from the cart: no address yet (one is added from the popup), points goods, another address. */
	@Test
	public void cartOrdersWithANewAddressAndWithPoints() {
		// carol has no address: the popup asks for one and submits nothing until it has it
		AppDriver.awaitStartup();
		AppDriver.storeLogin("carol", "111111");
		ProductInfoActivity page = open(ProductInfoActivity.class, "productid", "P3009");
		assertTrue(waitText(page, "快充数据线套装"));
		// The settle lets the page finish loading before the add.
		AppDriver.settle(100);
		page.findViewById(R.id.btn_add_shopcart).performClick();
		assertTrue(AppDriver.waitFor(() -> "成功添加到购物车".equals(toast()), 5000));
		ShopcartActivity cart = AppDriver.start(ShopcartActivity.class);
		assertTrue(waitText(cart, "合计：\n35.00\n"));
		AppDriver.nextStarted();
		cart.findViewById(R.id.btn_shopcart_place_order).performClick();
		OrderReceivingPopup popup = (OrderReceivingPopup) AppDriver.follow();
		assertTrue(waitText(popup, "还没有收货地址，点击添加"));
		popup.findViewById(R.id.btn_popup_submit).performClick();
		// With no address, submitting leaves the popup open.
		assertFalse(popup.isFinishing());
		popup.findViewById(R.id.receiving_empty_layout).performClick();
		ReceivingInfoActivity add = (ReceivingInfoActivity) AppDriver.follow();
		// The editor opened from the popup is in add mode, with no delete button.
		assertFalse(add.findViewById(R.id.btn_expandable_delete).isShown());
		((android.widget.TextView) add.findViewById(R.id.txt_area)).setText("浙江省宁波市");
		((android.widget.EditText) add.findViewById(R.id.edit_addr)).setText("鄞州区天童南路1号");
		((android.widget.EditText) add.findViewById(R.id.edit_name)).setText("陈可");
		((android.widget.EditText) add.findViewById(R.id.edit_phone)).setText("13800000003");
		((android.widget.EditText) add.findViewById(R.id.edit_zipcode)).setText("315100");
		add.findViewById(R.id.btn_expandable_save).performClick();
		assertTrue(AppDriver.waitFor(add::isFinishing, 5000));
		// Saving closes the editor, and the popup shows the new address at once, without being
		// reopened.
		assertTrue(AppDriver.texts(popup).contains("陈可\n13800000003\n浙江省宁波市 鄞州区天童南路1号\n315100"));
		popup.findViewById(R.id.btn_popup_submit).performClick();
		// Placing the order closes the cart and opens the order list.
		assertTrue(AppDriver.waitFor(cart::isFinishing, 5000));
		OrderListActivity carols = (OrderListActivity) AppDriver.follow();
		assertTrue(waitText(carols, "快充数据线套装\n35\nX1\n收货人:陈可\n13800000003\n收货地址:浙江省宁波市 鄞州区天童南路1号\n"));

		// bob exchanges points of his card at 云朵咖啡 (520) for 耶加雪菲手冲 (300), sent to his other address
		AppDriver.storeLogin("bob", "654321");
		ProductInfoActivity points = AppDriver.start(ProductInfoActivity.class, new Intent(page, ProductInfoActivity.class)
				.putExtra("productid", "P3002").putExtra("productjf", "300"));
		// the page takes no tap until the product has loaded
		assertTrue(waitText(points, "加入积分兑换") && waitText(points, "埃塞俄比亚豆，柑橘花香明显"));
		AppDriver.settle(100);
		// carol's add showed the same toast: it is cleared, so the wait below is for bob's
		org.robolectric.shadows.ShadowToast.reset();
		points.findViewById(R.id.btn_add_shopcart).performClick();
		assertTrue(AppDriver.waitFor(() -> "成功添加到购物车".equals(toast()), 5000));
		ShopcartActivity bobsCart = AppDriver.start(ShopcartActivity.class);
		// The points good shows its points, 300, as both price and total.
		assertTrue(waitText(bobsCart, "耶加雪菲手冲\n300\n数量\n1\n删除\n合计：\n300.00\n"));
		bobsCart.findViewById(R.id.btn_shopcart_place_order).performClick();
		android.app.AlertDialog tips = (android.app.AlertDialog) dialog();
		// A cart of points goods asks for confirmation before the address popup opens.
		assertTrue(AppDriver.texts(tips.getWindow().getDecorView()).contains("是否用您现有的积分来换购购物车商品？"));
		AppDriver.nextStarted();
		tips.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
		OrderReceivingPopup bobsPopup = (OrderReceivingPopup) AppDriver.follow();
		assertTrue(waitText(bobsPopup, "王博\n13800000002\n默认\n浙江省杭州市 拱墅区莫干山路100号"));
		// The other-address button opens the address list as a chooser. Child 1 is picked, which
		// closes it and returns to the popup.
		bobsPopup.findViewById(R.id.btn_popup_other).performClick();
		ReceivingInfoListActivity choose = (ReceivingInfoListActivity) AppDriver.follow();
		assertTrue(waitText(choose, "王博"));
		ListView rows = refreshable(choose, R.id.receiving_info_list);
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		assertTrue(choose.isFinishing());
		bobsPopup.findViewById(R.id.btn_popup_submit).performClick();
		assertTrue(AppDriver.waitFor(bobsCart::isFinishing, 5000));
		AppDriver.nextStarted();
		// a points order is paid at once: it shows among the paid ones, without a pay button
		OrderListActivity paid = open(OrderListActivity.class, "orderlisttype", "1");
		assertTrue(waitText(paid, "耶加雪菲手冲\n300\nX1\n收货人:王博\n"));
		// Child 1, the points order, has its pay button hidden.
		assertFalse(refreshable(paid, R.id.order_list).getChildAt(1).findViewById(R.id.btn_pay).isShown());
	}

	/** A row reused for an order or a shop without goods shows none of the last one's goods. */
	@Test
	public void aReusedRowWithoutGoodsShowsNone() {
		AppDriver.storeLogin("alice", "123456");
		// Removing the order's detail field on the server before the list loads leaves the second
		// order with no goods.
		server.Store.find("orders", "code", "O2026120002").remove("detail");
		OrderListActivity pending = open(OrderListActivity.class, "orderlisttype", "0");
		assertTrue(waitText(pending, "订单号:O2026120002"));
		ListView orders = refreshable(pending, R.id.order_list);
		android.widget.Adapter rows = ((android.widget.HeaderViewListAdapter) orders.getAdapter()).getWrappedAdapter();
		// Row 0 is built fresh, then passed as convertView for position 1, the order with no
		// goods. Any goods left over from row 0 would show.
		View row = rows.getView(0, null, orders);
		rows.getView(1, row, orders);
		assertTrue(AppDriver.texts(row).contains("订单号:O2026120002"));
		android.widget.Adapter goods = ((ListView) row.findViewById(R.id.order_item_list)).getAdapter();
		// No adapter or an empty one both count as showing no goods.
		assertTrue(goods == null || goods.getCount() == 0);

		MainActivity main = AppDriver.start(MainActivity.class);
		main.setCheckedTab(1);
		assertTrue(waitText(main, "青禾书店"));
		ListView shops = refreshable(main, R.id.brand_list);
		rows = ((android.widget.HeaderViewListAdapter) shops.getAdapter()).getWrappedAdapter();
		((com.velvidex.vinew.httpClient.ShopListClient.ShopBean) rows.getItem(1)).setDcontent(null);
		row = rows.getView(0, null, shops);
		rows.getView(1, row, shops);
		// All goods slots of the reused row must be gone.
		assertEquals(View.GONE, row.findViewById(R.id.item_brand_goods_layout_first).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.item_brand_goods_fourth).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.item_brand_goods_fifth).getVisibility());
	}

	/** A sort tapped while the next page loads waits for it, so the tap after shows that sort. */
	@Test
	public void aSortTappedWhileAPageLoadsWaitsForIt() {
		SearchListActivity search = AppDriver.start(SearchListActivity.class);
		assertTrue(waitText(search, "法式可颂"));
		// the next page, as a finger pulls the list up
		com.handmark.pulltorefresh.library.PullToRefreshListView list = search.findViewById(R.id.sort_product_list);
		// The end mode plus setRefreshing starts the next page's load, as a pull up would.
		list.setCurrentMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
		list.setRefreshing();
		// This first tap lands while that page is still loading.
		search.findViewById(R.id.btn_sort_price).performClick();
		AppDriver.settle(500);
		// Half a second later a second tap must still act, and the list then shows the price
		// order.
		search.findViewById(R.id.btn_sort_price).performClick();
		assertTrue(waitText(search, "法式可颂\n12.00\n10\n全麦吐司\n"));
	}
}
