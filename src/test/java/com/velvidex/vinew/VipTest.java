/*
 * Drives the VIP tab of MainActivity. Services are looked up by name in its grid. The balance and
 * transaction screens open only after a login. The transaction list is filtered through
 * FilterActivity: the test picks a card and a date range there, and searching finishes the filter
 * and reloads the list behind it. Dates are set through the real DatePickerDialog, so month
 * numbers must be shifted to its zero-based form.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvidex.vinew.bean.AccountBalanceInfo;

import com.velvidex.vinew.bean.VipGridItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** The VIP tab's services, account balances and transactions filtered by date. */
public class VipTest extends AppTest {

	/**
	 * Tab index 3 is the VIP tab. settle lets the tab build its grid, and nextStarted drops any
	 * start the tab switch caused, so later checks see only the taps' starts.
	 */
	private static GridView vipTab(MainActivity main) {
		main.setCheckedTab(3);
		AppDriver.settle(300);
		AppDriver.nextStarted();
		return (GridView) main.findViewById(R.id.vip_item_grid);
	}

	/**
	 * Finds a service by its shown name, not its position, and clicks it as the user would. A
	 * missing name fails the test with an AssertionError.
	 */
	private static void tapService(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (name.equals(((VipGridItem) grid.getAdapter().getItem(i)).getName())) {
				grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no service " + name);
	}

	@Test
	public void theVipTabOpensTheUsersCardBalancesOnceLoggedIn() {
		AppDriver.awaitStartup();
		MainActivity main = AppDriver.start(MainActivity.class);
		GridView grid = vipTab(main);
		String shown = AppDriver.texts(main);
		for (String service : new String[] { "现金券", "商户特惠", "账号余额", "账号交易", "意见反馈", "我的名片", "会员活动", "附近商家" }) {
			assertTrue(service, shown.contains(service));
		}

		// not logged in: the balances ask for a login first
		tapService(grid, "账号余额");
		// With no stored login, the balance service opens LoginActivity instead of the balances.
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		AppDriver.storeLogin("alice", "123456");
		tapService(grid, "账号余额");
		Activity balances = AppDriver.follow();
		assertTrue(balances instanceof AccountBalanceListActivity);
		// texts joins the screen's texts with newlines, so a card row reads company, card number,
		// balance label and balance in that order.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(balances).contains("云朵咖啡\n8820010001\n余额：\n356.00"), 5000));
		String cards = AppDriver.texts(balances);
		assertTrue(cards, cards.contains("青禾书店\n8820020003\n余额：\n120.00") && cards.contains("星河数码\n8820030002\n余额：\n0.00"));
	}

	/**
	 * month is 1-based here, while DatePickerDialog counts from 0, so month - 1 is passed; for
	 * example, 10 becomes 9 for October. passTime(10) lets the dialog's result reach the filter's
	 * text view.
	 */
	private static void pickDate(Activity filter, int layout, int year, int month, int day) {
		filter.findViewById(layout).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month - 1, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.passTime(10);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void transactionsOfTheChosenCardAndDates() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.start(MainActivity.class);
		tapService(vipTab(main), "账号交易");
		Activity transactions = AppDriver.follow();
		assertTrue(transactions instanceof AccountTransactionActivity);
		// no card chosen yet: the filter opens at once, its card the first of the user's cards
		Activity filter = AppDriver.follow();
		assertTrue(filter instanceof FilterActivity);
		assertTrue(AppDriver.waitFor(() -> text(filter, R.id.filter_card).equals("8820010001"), 5000));
		// The end date defaults to today in ISO form, the same form LocalDate.toString gives.
		String today = LocalDate.now().toString();
		assertEquals(today, text(filter, R.id.filter_end));

		filter.findViewById(R.id.filter_card_layout).performClick();
		// Item 1 is the second of the user's cards, which replaces the first card shown by
		// default.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("8820020003", text(filter, R.id.filter_card));
		pickDate(filter, R.id.filter_start_layout, 2026, 10, 20);
		pickDate(filter, R.id.filter_end_layout, 2026, 11, 30);
		assertEquals("2026-10-20", text(filter, R.id.filter_start));
		filter.findViewById(R.id.topbar_btn_search).performClick();
		// Searching finishes the filter and hands the chosen card and dates back to the
		// transaction screen.
		assertTrue(filter.isFinishing());

		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(transactions).contains("LS20261121016"), 5000));
		String rows = AppDriver.texts(transactions);
		assertTrue(rows, rows.contains("青禾书店\n消费\n-45.00\nLS20261024015\n2026-10-24 16:40:00\n余额：\n155.00"));
		// Rows before the start, rows after the end and rows of the first card are all absent, so
		// both the dates and the card filtered the list.
		assertTrue(rows, !rows.contains("LS20261010014") && !rows.contains("LS20261205017") && !rows.contains("8820010001"));

		// a start after the end: the server's message; the list was cleared before the request and stays empty
		transactions.findViewById(R.id.topbar_btn_filter).performClick();
		Activity again = AppDriver.follow();
		// The reopened filter loads its card again; waiting for it keeps that load from
		// overwriting the dates picked next.
		AppDriver.waitFor(() -> text(again, R.id.filter_card).length() > 0, 5000);
		// The start is set after the end, so the server refuses the request and its message
		// appears as a toast.
		pickDate(again, R.id.filter_start_layout, 2026, 12, 10);
		pickDate(again, R.id.filter_end_layout, 2026, 12, 1);
		again.findViewById(R.id.topbar_btn_search).performClick();
		assertTrue(AppDriver.waitFor(() -> "开始日期不能晚于结束日期".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void theDateRangeButtonsTakeTheServersDateAndABalanceRowOpensItsTransactions() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		// The listener is static; setting it to null here means no earlier test's listener
		// receives this filter's result.
		FilterActivity.setOnFilterClickCallBackListener(null, AccountBalanceInfo.class);
		FilterActivity filter = AppDriver.start(FilterActivity.class);
		String today = LocalDate.now().toString();
		// The three buttons go back 1, 3 and 6 months; for the centre button the expected start is
		// LocalDate.now().plusMonths(-3), and the end stays today each time.
		String[] months = { "-1", "-3", "-6" };
		int[] buttons = { R.id.btn_filter_radio_left, R.id.btn_filter_radio_center, R.id.btn_filter_radio_right };
		for (int i = 0; i < buttons.length; i++) {
			String from = LocalDate.now().plusMonths(Integer.parseInt(months[i])).toString();
			filter.findViewById(buttons[i]).performClick();
			assertTrue(from, AppDriver.waitFor(() -> text(filter, R.id.filter_start).equals(from), 5000));
			assertEquals(today, text(filter, R.id.filter_end));
		}

		AccountBalanceListActivity balances = AppDriver.start(AccountBalanceListActivity.class);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(balances).contains("8820030002"), 5000));
		ListView list = ((PullToRefreshListView) balances.findViewById(R.id.ranking_list)).getRefreshableView();
		// Drops earlier starts, so the next nextStarted returns the one the row click causes.
		AppDriver.nextStarted();
		// Position 3 is the third card, because the pull-to-refresh list puts its own header at
		// position 0.
		list.performItemClick(null, 3, 0);
		Intent opened = AppDriver.nextStarted();
		// The clicked card reaches the transaction screen as a Serializable extra under
		// ACCOUNT_BALANCE.
		AccountBalanceInfo card = (AccountBalanceInfo) opened.getSerializableExtra(AccountTransactionActivity.ACCOUNT_BALANCE);
		assertEquals("8820030002", card.getCard());
		assertEquals("星河数码", card.getCompany());
	}
}
