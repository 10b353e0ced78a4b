/*
 * Four tests drive the shop discount screen, reached as the VIP tab's second service. They cover
 * the mine and more tabs, keyword search, filtering by shop type and by city, a discount's
 * receipt, and a shop's page of discounts with its QR code. They also cover applying first as a
 * guest and then as a logged-in user, and the ad gallery. openDiscounts logs alice in and follows
 * into the screen. search waits on the pull-to-refresh list's refreshing flag both before and
 * after the click, and several checks rely on the server refusing unknown ids.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.velvidex.view.GalleryView;
import com.velvidex.vinew.bean.CityInfo;
import com.velvidex.vinew.httpClient.AdImageClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shop discounts (mine and more), a shop's discounts and a discount's receipt. */
public class DiscountTest extends AppTest {

	private static ShopDiscountActivity openDiscounts() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.openTab(3);
		// the second service: 商户特惠
		((GridView) main.findViewById(R.id.vip_item_grid)).performItemClick(null, 1, 1);
		return (ShopDiscountActivity) AppDriver.follow();
	}

	/** Waits until the list has ended its load, ads included: only then is a search taken. */
	private static void awaitLoaded(Activity discounts) {
		com.handmark.pulltorefresh.library.PullToRefreshListView pull = discounts.findViewById(R.id.shop_discount_list);
		// Once the handmark PullToRefreshListView is no longer refreshing, its load, ads included,
		// has ended.
		assertTrue(AppDriver.waitFor(() -> !pull.isRefreshing(), 5000));
	}

	private static void search(Activity discounts, String keyword) {
		awaitLoaded(discounts);
		((EditText) discounts.findViewById(R.id.edit_search)).setText(keyword);
		discounts.findViewById(R.id.btn_search).performClick();
		// The settle gives the search's refresh time to start, so the wait after it does not
		// return on the idle state from before the click.
		AppDriver.settle(300);
		awaitLoaded(discounts);
	}

	@Test
	public void discountsOfMyShopsAndOthersAndAReceipt() {
		ShopDiscountActivity discounts = openDiscounts();
		ListView list = PointsTest.list(discounts, R.id.shop_discount_list);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("星河数码"), 5000));
		String mine = AppDriver.texts(list);
		// Rows read shop, discount title and status; all three of alice's shops are listed as
		// applied.
		assertTrue(mine, mine.contains("云朵咖啡\n冬日第二杯半价\n已申请\n青禾书店\n读书月满100减20\n已申请\n星河数码\n耳机以旧换新立减200\n已申请"));
		assertFalse(mine, mine.contains("拾光服饰"));

		discounts.findViewById(R.id.shop_discount_radio_more).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("百味烘焙"), 5000));
		String more = AppDriver.texts(list);
		assertTrue(more, more.contains("拾光服饰\n换季全场八折\n未申请\n百味烘焙\n周末面包买一送一\n未申请"));
		// More holds only shops that are not the user's; the second absent name belongs to neither
		// list.
		assertFalse(more, more.contains("云朵咖啡") || more.contains("悦动健身"));

		search(discounts, "火锅");
		// A keyword with no match leaves no row in the not-applied state.
		assertFalse(AppDriver.texts(list).contains("未申请"));
		search(discounts, "面包");
		assertTrue(AppDriver.texts(list).contains("百味烘焙") && !AppDriver.texts(list).contains("拾光服饰"));
		// An empty keyword brings back the full list before the switch back to mine.
		search(discounts, "");

		// mine again, kept to the shop type 图书文娱
		discounts.findViewById(R.id.shop_discount_radio_mine).performClick();
		discounts.findViewById(R.id.btn_filter_shop).performClick();
		// Item 2 of the shop-type dialog is the type named in the comment above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AppDriver.settle(600);
		String books = AppDriver.texts(list);
		// The header shows both filters, city first and then shop type.
		assertTrue(AppDriver.texts(discounts).contains("全部城市\n图书文娱"));
		assertTrue(books, books.contains("青禾书店\n读书月满100减20") && !books.contains("云朵咖啡"));

		View row = PointsTest.row(list, R.id.title, "青禾书店");
		// The toggle opens the row's hidden panel, which holds the receipt and shop buttons.
		row.findViewById(R.id.expandable_toggle_layout).performClick();
		assertTrue(row.findViewById(R.id.expandable).isShown());
		// Drains any queued intent so that follow() gets the receipt.
		AppDriver.nextStarted();
		row.findViewById(R.id.btn_detail_discount).performClick();
		Activity receipt = AppDriver.follow();
		assertTrue(receipt instanceof DiscountDetailActivity);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(receipt).contains("满100减20"), 5000));
		String lines = AppDriver.texts(receipt);
		// Each line reads item, unit, price and count. The three books total 45 + 36 + 68 =
		// 149.00, which passes the discount's threshold of 100, so the last line takes off 20.00.
		assertTrue(lines, lines.contains("《城南旧事》精装版\n本\n45.00\n1\n《小王子》双语绘本\n本\n36.00\n1\n诗词日历2027\n本\n68.00\n1\n满100减20\n优惠\n-20.00\n1"));

		row.findViewById(R.id.btn_all_discount).performClick();
		Activity shop = AppDriver.follow();
		assertTrue(shop instanceof ShopDiscountAllActivity);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(shop).contains("童书专区八五折"), 5000));
		String all = AppDriver.texts(shop);
		// The shop's name and a tip come first, then each discount with its begin, 至 and end on
		// separate lines.
		assertTrue(all, all.contains("青禾书店\n点击显示或隐藏商家二维码\n读书月满100减20\n2026-12-01\n 至 \n2027-01-15\n童书专区八五折\n2026-11-15\n 至 \n2026-12-31"));
		ListView shopList = PointsTest.list(shop, R.id.ranking_list);
		View second = PointsTest.row(shopList, "童书专区八五折");
		shopList.performItemClick(second, shopList.getPositionForView(second), 0);
		Intent opened = AppDriver.nextStarted();
		// Clicking the second discount queues a receipt intent that carries that discount's id and
		// the shop's name; it is checked, not started.
		assertEquals("D4005", opened.getStringExtra(DiscountDetailActivity.SHOP_DISCOUNT_ITEM_ID_KEY));
		assertEquals("青禾书店", opened.getStringExtra(DiscountDetailActivity.SHOP_DISCOUNT_ITEM_COMPANY_KEY));

		// the shop's QR code shows once the server has encrypted the shop's id
		View code = shop.findViewById(R.id.shop_2dcode);
		assertTrue(AppDriver.waitFor(() -> {
			// Each round clicks the tip. Until the encrypted id has arrived the click shows
			// nothing, so the loop repeats until the code is visible.
			shop.findViewById(R.id.tips).performClick();
			return code.isShown();
		}, 5000));
		// A second click hides the code again.
		shop.findViewById(R.id.tips).performClick();
		assertFalse(code.isShown());
	}

	@Test
	public void moreLoadsWhenPickedWhileMineIsReloadingAndAnUnknownShopsImageOpensNothing() {
		ShopDiscountActivity discounts = openDiscounts();
		ListView list = PointsTest.list(discounts, R.id.shop_discount_list);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("星河数码"), 5000));
		// a search reloads mine, and more is picked before the reply
		discounts.findViewById(R.id.btn_search).performClick();
		// More is picked before the reply to the search reloading mine arrives, and that late
		// reply must not replace the more list, which the absent mine shop below confirms.
		discounts.findViewById(R.id.shop_discount_radio_more).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("百味烘焙"), 5000));
		assertFalse(AppDriver.texts(list).contains("云朵咖啡"));

		// the stand-in knows no shop D9999, but encrypts its id all the same
		Activity shop = AppDriver.start(ShopDiscountAllActivity.class, new Intent(discounts, ShopDiscountAllActivity.class)
				.putExtra(ShopDiscountAllActivity.SHOP_DISCOUNT_ITEM_ID_KEY, "D9999"));
		View code = shop.findViewById(R.id.shop_2dcode);
		assertTrue(AppDriver.waitFor(() -> {
			shop.findViewById(R.id.tips).performClick();
			return code.isShown();
		}, 5000));
		AppDriver.nextStarted();
		shop.findViewById(R.id.shop_img).performClick();
		// The image of a shop the server doesn't know starts no screen.
		assertEquals(null, AppDriver.nextStarted());
	}

	@Test
	public void applyingAsAGuestAsksForALoginAndAsAUserMakesTheShopMine() {
		AppDriver.awaitStartup();
		// the VIP tab asks a guest to log in first, so the guest's list is opened directly
		ShopDiscountActivity discounts = AppDriver.start(ShopDiscountActivity.class);
		ListView list = PointsTest.list(discounts, R.id.shop_discount_list);
		discounts.findViewById(R.id.shop_discount_radio_more).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("拾光服饰"), 5000));
		// The apply button in the row of a shop that is not yet the user's.
		PointsTest.row(list, R.id.title, "拾光服饰").findViewById(R.id.btn).performClick();
		// As a guest, applying opens the login screen instead.
		Activity login = AppDriver.follow();
		assertTrue(String.valueOf(login), login instanceof LoginActivity);
		AppDriver.logIn(login, "carol", "111111");

		// Reset so that an earlier toast can't satisfy the wait below.
		ShadowToast.reset();
		PointsTest.row(list, R.id.title, "拾光服饰").findViewById(R.id.btn).performClick();
		// The success toast names the shop and the new card number.
		assertTrue(AppDriver.waitFor(() -> "申请成功，您已成为拾光服饰的会员，卡号8820040001".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Once the user belongs to the shop, it leaves the more list and shows up in mine as
		// applied.
		assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(list).contains("拾光服饰"), 5000));
		discounts.findViewById(R.id.shop_discount_radio_mine).performClick();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("拾光服饰\n换季全场八折\n已申请"), 5000));
	}

	@Test
	public void anAdOpensItsShopsDiscountsTheCityFiltersAndUnknownDiscountsAreRefused() {
		ShopDiscountActivity discounts = openDiscounts();
		GalleryView ads = (GalleryView) discounts.findViewById(R.id.header_pager);
		// All three ads have loaded, and item 1 is the bakery's.
		assertTrue(AppDriver.waitFor(() -> ads.getAdapter().getCount() == 3, 5000));
		assertEquals("百味烘焙 周末面包买一送一", ((AdImageClient.AdImageBean) ads.getAdapter().getItem(1)).getSmemo());
		// Tapping the ad opens the page of that shop's discounts.
		ads.performItemClick(null, 1, 0);
		Activity shop = AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(shop).contains("生日蛋糕预订立减20"), 5000));
		assertTrue(AppDriver.texts(shop).contains("百味烘焙\n点击显示或隐藏商家二维码\n周末面包买一送一"));

		// the city the area screen hands back keeps the list to its shops: none in 宁波市, all in 杭州市
		ListView list = PointsTest.list(discounts, R.id.shop_discount_list);
		CityInfo city = new CityInfo();
		city.setCity("宁波市");
		// Calling the callback directly stands for the area screen handing a city back; the list
		// then reloads for that city.
		discounts.onCallBackListener(city);
		AppDriver.settle(300);
		awaitLoaded(discounts);
		assertTrue(AppDriver.texts(discounts).contains("宁波市\n全部商铺"));
		// No shops in that city, so no applied rows.
		assertFalse(AppDriver.texts(list).contains("已申请"));
		city.setCity("杭州市");
		discounts.onCallBackListener(city);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("云朵咖啡\n冬日第二杯半价\n已申请"), 5000));

		Intent unknown = new Intent(discounts, DiscountDetailActivity.class);
		unknown.putExtra(DiscountDetailActivity.SHOP_DISCOUNT_ITEM_ID_KEY, "D9999");
		AppDriver.start(DiscountDetailActivity.class, unknown);
		// The server refuses the unknown discount, and the receipt screen reports it in a toast.
		assertTrue(AppDriver.waitFor(() -> "优惠活动不存在".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5000));
	}
}
