/*
 * Exercises the redemption tab and the points screens reached from its card rows: a logged-in
 * user's cards, each card's points detail filtered by date, and the goods a card's points can buy.
 * The static helpers row, list and pickDate have package access so other tests reuse them to find
 * a shown row by its text, unwrap a pull-to-refresh list, or set a date through the picker dialog.
 * filterTheFirstCardsNovember is shared by two tests. It expects the filter screen to preselect
 * the first card before the date range is picked.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvidex.view.GalleryView;
import com.velvidex.vinew.httpClient.AdImageClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The redemption tab's cards and ads, points detail and the goods a card's points buy. */
public class PointsTest extends AppTest {

	/** The shown row of the list whose view "name" reads the given text. */
	static View row(ListView list, String name) {
		return row(list, R.id.name, name);
	}

	/** The shown row of the list whose view of the given id reads the given text. */
	static View row(ListView list, int id, String text) {
		// Only rows already laid out as children are searched. A row scrolled out of view is not
		// found even if the adapter holds it.
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i).findViewById(id);
			// A view with the id that is not a TextView is skipped rather than failing.
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		// The failure message includes the list's whole text, to show what was found instead.
		throw new AssertionError("no row " + text + " in\n" + AppDriver.texts(list));
	}

	static ListView list(Activity activity, int id) {
		// The pull-to-refresh widget wraps the real ListView, whose children are the rows.
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	static void pickDate(Activity filter, int layout, int year, int month, int day) {
		filter.findViewById(layout).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// month is taken as 1 to 12 and shifted to the dialog's zero-based month, so 11 becomes
		// 10, which is November.
		picker.updateDate(year, month - 1, day);
		// The positive button hands the picked date to the filter's date listener.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.passTime(10);
	}

	@Test
	public void pointsDetailOfACardAndWhatItsPointsBuy() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.openTab(2);
		ListView cards = ((PullToRefreshListView) main.findViewById(R.id.redemption_list)).getRefreshableView();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(cards).contains("星河数码"), 5000));
		String shown = AppDriver.texts(cards);
		// A card row reads shop, card number, level and points in that order, one view per line of
		// the joined text.
		assertTrue(shown, shown.contains("云朵咖啡\n卡号：\n8820010001\n等级：\n金卡会员\n1280\n积分"));
		assertTrue(shown, shown.contains("青禾书店\n卡号：\n8820020003\n等级：\n银卡会员\n360\n积分"));

		// The result is dropped, so the follow below reads only the screen this click starts.
		AppDriver.nextStarted();
		row(cards, "云朵咖啡").findViewById(R.id.btn_jf).performClick();
		Activity detail = AppDriver.follow();
		assertTrue(detail instanceof JFDetailListActivity);
		AppDriver.settle(500);
		// The detail screen gets half a second to load before the filter replaces its rows.
		filterTheFirstCardsNovember(detail);
		String points = AppDriver.texts(detail);
		assertTrue(points, points.contains("单      号:\nJF20261101004\n时      间:\n2026-11-01 00:00:00\n订单积分:\n+200"));
		assertTrue(points, points.contains("JF20261128007\n时      间:\n2026-11-28 10:00:00\n订单积分:\n-300"));
		// Rows from the months on either side of the range must be left out.
		assertTrue(points, !points.contains("JF20261015003") && !points.contains("JF20261202008"));
		// the footer: the balance after the last row of the range
		assertTrue(points, points.contains("单      号:\n期末积分\n时      间:\n2026-11-30\n订单积分:\n1094"));

		row(cards, "云朵咖啡").findViewById(R.id.btn_usercard_exchange).performClick();
		Activity goods = AppDriver.follow();
		assertTrue(goods instanceof JFRedemptionListActivity);
		ListView goodsList = list(goods, R.id.jf_redemption_list);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(goodsList).contains("冷萃咖啡礼盒"), 5000));
		String offered = AppDriver.texts(goodsList);
		assertTrue(offered, offered.contains("商品:\n经典拿铁\n积分:\n300\n备注:\n凭会员卡到店领取，限热饮"));
		assertTrue(offered, offered.contains("商品:\n抹茶千层蛋糕\n积分:\n400"));

		// 1500 points is more than the card's 1280
		View tooDear = row(goodsList, R.id.content_1, "冷萃咖啡礼盒");
		// The row view and its adapter position are passed; the id 0 is not read by these checks.
		goodsList.performItemClick(tooDear, goodsList.getPositionForView(tooDear), 0);
		// A refused good starts nothing, so the next dropped read only clears what came before.
		assertEquals("该商品不可兑换", ShadowToast.getTextOfLatestToast());
		AppDriver.nextStarted();
		View latte = row(goodsList, R.id.content_1, "经典拿铁");
		goodsList.performItemClick(latte, goodsList.getPositionForView(latte), 0);
		// A good within the balance opens the product page, with its id and its points price
		// passed as string extras.
		Intent product = AppDriver.nextStarted();
		assertEquals(ProductInfoActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("P3001", product.getStringExtra("productid"));
		assertEquals("300", product.getStringExtra("productjf"));
	}

	@Test
	public void theRedemptionTabShowsMemberAdsAndAsksALoggedOutUserToLogIn() {
		AppDriver.awaitStartup();
		MainActivity main = AppDriver.openTab(2);
		// The ad pager sits in the list's header, so it is looked up under the list view.
		GalleryView ads = (GalleryView) main.findViewById(R.id.redemption_list).findViewById(R.id.header_pager);
		// the members' ads (type 102), not the brand tab's
		assertTrue(AppDriver.waitFor(() -> ads.getAdapter().getCount() == 2, 5000));
		assertEquals("会员专享 积分兑换《小王子》", ((AdImageClient.AdImageBean) ads.getAdapter().getItem(0)).getSmemo());
		assertEquals("会员专享 积分换可颂", ((AdImageClient.AdImageBean) ads.getAdapter().getItem(1)).getSmemo());
		AppDriver.nextStarted();
		// Position 1 is the second ad, and its product id must reach the product page.
		ads.performItemClick(null, 1, 0);
		assertEquals("P3017", AppDriver.nextStarted().getStringExtra("productid"));

		// With no stored login the tab shows its login tip, and the button there starts the login
		// screen.
		assertTrue(main.findViewById(R.id.tips_login).isShown());
		assertTrue(AppDriver.texts(main).contains("登录后查看您的会员卡和积分"));
		main.findViewById(R.id.btn_login).performClick();
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	@Test
	public void pointsOpenedWithoutACardLoadTheCardChosenInTheFilter() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		// Started without a card extra, the detail screen must take its card from the filter.
		Activity detail = AppDriver.start(JFDetailListActivity.class);
		filterTheFirstCardsNovember(detail);
	}

	/** Filters the points list on the first card, for November 2026, and waits for its rows. */
	private static void filterTheFirstCardsNovember(Activity detail) {
		detail.findViewById(R.id.topbar_btn_filter).performClick();
		Activity filter = AppDriver.follow();
		// The filter loads its cards asynchronously. Picking dates before the first card appears
		// would search with no card.
		assertTrue(AppDriver.waitFor(() -> "8820010001".equals(((TextView) filter.findViewById(R.id.filter_card)).getText().toString()), 5000));
		pickDate(filter, R.id.filter_start_layout, 2026, 11, 1);
		pickDate(filter, R.id.filter_end_layout, 2026, 11, 30);
		filter.findViewById(R.id.topbar_btn_search).performClick();
		// The wait ends once a row from late in the range is shown.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(detail).contains("JF20261128007"), 5000));
	}
}
