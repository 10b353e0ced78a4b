/*
 * Checks the coupon list under both statuses, a coupon's page, and the messages shown with no
 * login or no coupon. Before the list loads, dates() writes the begin and end of seed coupons in
 * server.Store relative to today, so the rows can be asserted whatever the run date. It returns
 * the range in the begin至end form a list row shows. chooseStatus opens the status popup and taps
 * one of its buttons.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** The user's coupons by status, and a coupon's page. */
public class CouponTest extends AppTest {

	private static PopupWindow chooseStatus(Activity coupons, int button) {
		coupons.findViewById(R.id.topbar_btn_status).performClick();
		// The popup is fetched from the application shadow, as the latest one shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(button).performClick();
		return popup;
	}

	/** Sets a seed coupon's dates, days from today, and returns them as the list shows them. */
	private static String dates(String id, int begin, int end) {
		JsonObject coupon = Store.find("vipCoupons", "id", id);
		LocalDate today = LocalDate.now();
		coupon.addProperty("begin", today.plusDays(begin).toString());
		coupon.addProperty("end", today.plusDays(end).toString());
		// For example, begin -14 and end 47 give today minus 14 days, 至, today plus 47 days, both
		// in ISO form, which matches what addProperty stored.
		return today.plusDays(begin) + "至" + today.plusDays(end);
	}

	@Test
	public void couponsByStatusAndACouponsPage() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		// Q6001 runs from two weeks ago into the future, and Q6005 ended 15 days ago; the range
		// for Q6002 is set but not kept.
		String current = dates("Q6001", -14, 47);
		dates("Q6002", -30, 75);
		String past = dates("Q6005", -75, -15);
		MainActivity main = AppDriver.openTab(3);
		// the first service: 现金券
		((android.widget.GridView) main.findViewById(R.id.vip_item_grid)).performItemClick(null, 0, 0);
		Activity coupons = AppDriver.follow();
		assertTrue(coupons instanceof CouponListActivity);
		ListView list = PointsTest.list(coupons, R.id.coupon_list);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("饮品立减券"), 5000));
		String all = AppDriver.texts(list);
		// A row reads shop, currency sign, amount, title, date range, then note, each on its own
		// line.
		assertTrue(all, all.contains("云朵咖啡\n￥\n20\n满100减20代金券\n" + current + "\n限云朵咖啡门店使用，不找零，不兑换现金"));
		assertTrue(all, all.contains("50元图书代金券") && all.contains("配件满199减30代金券"));

		PopupWindow popup = chooseStatus(coupons, R.id.btn_popup_invalid);
		// Tapping a choice closes the popup and relabels the status button.
		assertFalse(popup.isShowing());
		assertEquals("无效", ((TextView) coupons.findViewById(R.id.topbar_btn_status)).getText().toString());
		assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(list).contains("50元图书代金券")
				&& AppDriver.texts(list).contains("饮品立减券"), 5000));
		// Waiting only for the texts isn't enough: the settle lets later replies land before the
		// snapshot is taken.
		AppDriver.settle(300);
		String invalid = AppDriver.texts(list);
		assertTrue(invalid, invalid.contains("星河数码\n￥\n30\n配件满199减30代金券\n" + past + "\n【已过期】限手机配件类商品"));
		// This used coupon keeps its seeded dates, since dates() was not applied to it.
		assertTrue(invalid, invalid.contains("饮品立减券\n2026-10-01至2026-12-31\n【已使用】限饮品类商品使用，每单限用一张"));

		// the status already chosen: the popup only closes
		popup = chooseStatus(coupons, R.id.btn_popup_invalid);
		assertFalse(popup.isShowing());
		// Picking the status already shown reloads nothing, so the texts equal the earlier
		// snapshot.
		assertEquals(invalid, AppDriver.texts(list));

		chooseStatus(coupons, R.id.btn_popup_effective);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("50元图书代金券"), 5000));
		AppDriver.settle(300);
		String valid = AppDriver.texts(list);
		assertTrue(valid, !valid.contains("饮品立减券") && !valid.contains("配件满199减30代金券"));

		// a status chosen while the one before is still loading: the list is the last one's
		chooseStatus(coupons, R.id.btn_popup_invalid);
		chooseStatus(coupons, R.id.btn_popup_effective);
		assertTrue(AppDriver.waitFor(() -> valid.equals(AppDriver.texts(list)), 5000));
		// The extra half second shows that no late reply for the first choice overwrites the
		// second one's list.
		AppDriver.settle(500);
		assertEquals(valid, AppDriver.texts(list));

		// Drains any queued intent so that follow() gets the coupon page.
		AppDriver.nextStarted();
		View first = list.getChildAt(1);
		// The same child and position 1 are passed together, so the row clicked is the one whose
		// texts are compared below.
		list.performItemClick(first, 1, 0);
		Activity coupon = AppDriver.follow();
		assertTrue(coupon instanceof CouponActivity);
		String page = AppDriver.texts(coupon);
		String name = ((TextView) first.findViewById(R.id.voucher)).getText().toString();
		// The page shows shop, price and coupon title in that order, taken from the tapped row.
		assertTrue(page, page.contains(((TextView) first.findViewById(R.id.name)).getText() + "\n"
				+ ((TextView) first.findViewById(R.id.price)).getText() + "\n" + name));
	}

	@Test
	public void withoutALoginOrACouponTheScreensSaySo() {
		CouponListActivity coupons = AppDriver.start(CouponListActivity.class);
		assertTrue(AppDriver.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// No row holds a price sign, so nothing was listed.
		assertFalse(AppDriver.texts(PointsTest.list(coupons, R.id.coupon_list)).contains("￥"));

		// No extras, so the page has no coupon to show.
		AppDriver.start(CouponActivity.class);
		assertEquals("代金券信息为空", ShadowToast.getTextOfLatestToast());
	}
}
