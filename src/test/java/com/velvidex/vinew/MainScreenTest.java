/*
 * Checks the main screen's tab switching, top bar, click routing and unread badges on the tabs.
 * TAB_VIEWS and TAB_TITLES are indexed by tab number, so entry i must belong to tab i for the
 * loops to hold.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velvidex.vinew.bean.ChatMessageInfo;
import com.velvidex.vinew.database.ChatMessageDAO;

import org.junit.Test;

import java.util.Collections;

/** The main screen, its tabs and the clicks it hands to them. */
public class MainScreenTest extends AppTest {

	/**
	 * One view found only in each tab's screen, in tab order. Showing exactly one of them proves
	 * which tab is on screen.
	 */
	private static final int[] TAB_VIEWS = { R.id.mall_list, R.id.brand_list, R.id.redemption_list,
			R.id.vip_item_grid, R.id.btn_mode_promotion, R.id.mine_item_info };
	private static final String[] TAB_TITLES = { "商城", "品牌", "兑换", "VIP", "微币", "我的" };

	/**
	 * A view missing from the hierarchy counts as not shown, so tabs that are not inflated yet do
	 * not throw.
	 */
	private static boolean shown(MainActivity main, int id) {
		View view = main.findViewById(id);
		return view != null && view.isShown();
	}

	@Test
	public void eachTabShowsItsOwnScreenAndTopBar() {
		MainActivity main = AppDriver.start(MainActivity.class);
		for (int tab = 0; tab < TAB_VIEWS.length; tab++) {
			// Every tab is checked against all six views: only its own view is visible, and the
			// top bar takes the tab's title.
			main.setCheckedTab(tab);
			AppDriver.settle(300);
			for (int other = 0; other < TAB_VIEWS.length; other++) {
				assertEquals("tab " + tab + " view of tab " + other, other == tab, shown(main, TAB_VIEWS[other]));
			}
			assertEquals(TAB_TITLES[tab], ((android.widget.TextView) main.findViewById(R.id.topbar_name)).getText());
		}
		main.setCheckedTab(0);
		AppDriver.settle(300);
		assertTrue(shown(main, R.id.mall_list) && shown(main, R.id.topbar_btn_search));
		// Tab 0's top bar shows search, while the message and shopping cart buttons belong to
		// other tabs.
		assertTrue(!shown(main, R.id.topbar_btn_msg) && !shown(main, R.id.topbar_btn_shopcart));
	}

	@Test
	public void theBrandTabListsTheServersShops() {
		MainActivity main = AppDriver.start(MainActivity.class);
		main.setCheckedTab(1);
		// The brand list fills from the server's shops, so the test waits for a shop name.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(main).contains("云朵咖啡"), 5000));
	}

	@Test
	public void clicksGoToTheCurrentTab() {
		MainActivity main = AppDriver.start(MainActivity.class);
		AppDriver.settle(300);
		// Drains whatever the main screen started on launch, so the next assertion sees only the
		// search click.
		AppDriver.nextStarted();
		main.findViewById(R.id.topbar_btn_search).performClick();
		assertEquals(SearchListActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		main.setCheckedTab(3);
		AppDriver.settle(300);
		// not logged in: the message button asks for a login first
		main.findViewById(R.id.topbar_btn_msg).performClick();
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		main.setCheckedTab(5);
		AppDriver.settle(300);
		main.findViewById(R.id.mine_item_about).performClick();
		assertEquals(AboutUsActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	@Test
	public void unreadChatsAndSystemMessagesShowOnTheirTabs() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.start(MainActivity.class);
		assertTrue(!shown(main, R.id.ic_has_msg_3) && !shown(main, R.id.ic_has_msg_5));

		ChatMessageInfo chat = new ChatMessageInfo();
		chat.setId("200001");
		chat.setTime("2026-12-15 09:00:00");
		chat.setUserId("U1001");
		chat.setUserUrl("u.png");
		chat.setGroupId("0");
		chat.setFriendId("U1002");
		chat.setFriendUrl("f.png");
		chat.setType("0");
		chat.setContent("晚上打球吗");
		VinewApplication app = VinewApplication.getInstance();
		// A chat row is written straight into the store, and onMsgChange() makes the screen
		// recount. The badge on tab 3 shows at once, without a wait.
		new ChatMessageDAO(app.getDatabaseProvider()).insert(Collections.singletonList(chat));
		app.onMsgChange();
		assertTrue(shown(main, R.id.ic_has_msg_3));

		// getSystemMsg() fetches from the server, so the tab 5 badge is awaited.
		app.getSystemMsg();
		assertTrue(AppDriver.waitFor(() -> shown(main, R.id.ic_has_msg_5), 5000));
	}
}
