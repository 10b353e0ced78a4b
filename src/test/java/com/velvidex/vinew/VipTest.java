package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.velvidex.vinew.bean.VipGridItem;

import org.junit.Test;

/** Jobs 20 and 21: the VIP tab's services, account balances and transactions filtered by date. */
public class VipTest extends AppTest {

	private static GridView vipTab(MainActivity main) {
		main.setCheckedTab(3);
		AppDriver.settle(300);
		AppDriver.nextStarted();
		return (GridView) main.findViewById(R.id.vip_item_grid);
	}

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
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		AppDriver.storeLogin("alice", "123456");
		tapService(grid, "账号余额");
		Activity balances = AppDriver.follow();
		assertTrue(balances instanceof AccountBalanceListActivity);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(balances).contains("云朵咖啡\n8820010001\n余额：\n356.00"), 5000));
		String cards = AppDriver.texts(balances);
		assertTrue(cards, cards.contains("青禾书店\n8820020003\n余额：\n120.00") && cards.contains("星河数码\n8820030002\n余额：\n0.00"));
	}
}
