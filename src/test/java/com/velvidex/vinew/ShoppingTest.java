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

/** Jobs 11-19 (shopping) and job 6 (a shop's VIP): mall, brands, search, products, shops, cart, orders. */
public class ShoppingTest extends AppTest {

	private static boolean waitText(Activity screen, String text) {
		return AppDriver.waitFor(() -> AppDriver.texts(screen).contains(text), 5000);
	}

	private static String started() {
		Intent next = AppDriver.nextStarted();
		return next == null ? null : next.getComponent().getShortClassName().replace(".", "") + ":" + next.getExtras();
	}

	/** Job 11: the mall tab's products by channel and its ads; the Vinew B mall of a shop. */
	@Test
	public void mallListsProductsByChannelAndOpensThem() {
		MainActivity main = AppDriver.start(MainActivity.class);
		// boutique goods come first: the stand-in flags 耶加雪菲手冲 and 冷萃咖啡礼盒 "jp"
		assertTrue(waitText(main, "耶加雪菲手冲"));
		assertTrue(AppDriver.texts(main).contains("冷萃咖啡礼盒"));
		assertFalse(AppDriver.texts(main).contains("快充数据线套装"));
		// hot sellers: 快充数据线套装 has sold most
		((RadioButton) main.findViewById(R.id.radio_type_hot_sell)).setChecked(true);
		AppDriver.settle(200);
		assertTrue(AppDriver.texts(main).contains("快充数据线套装"));
		assertFalse(AppDriver.texts(main).contains("冷萃咖啡礼盒"));
		// the centre ads (type 203) carry their product ids
		View centerAd = main.findViewById(R.id.btn_center_ad1);
		assertTrue(centerAd.isShown());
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

	/** Job 12: the brand tab's ads and shops open a shop, its goods and its product list. */
	@Test
	public void brandTabListsShopsWithTheirGoods() {
		MainActivity main = AppDriver.start(MainActivity.class);
		main.setCheckedTab(1);
		assertTrue(waitText(main, "云朵咖啡"));
		assertTrue(AppDriver.texts(main).contains("青禾书店"));
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) main.findViewById(R.id.brand_list))
				.getRefreshableView();
		AppDriver.nextStarted();
		list.findViewById(R.id.item_brand_shop_name).performClick();
		assertEquals("ShopCenterActivity:Bundle[{shopid=S2001}]", started());
		// the shop's best seller first
		list.findViewById(R.id.item_brand_goods_first).performClick();
		assertEquals("ProductInfoActivity:Bundle[{productid=P3001}]", started());
		list.findViewById(R.id.btn_tab_brand_item_more).performClick();
		assertEquals("ProductListActivity:Bundle[{shopid=S2001}]", started());
		// the brand ads (type 201) name products
		android.widget.AdapterView<?> pager = (android.widget.AdapterView<?>) list.findViewById(R.id.header_pager);
		assertTrue(AppDriver.waitFor(() -> pager.getAdapter().getCount() == 3, 5000));
		pager.performItemClick(null, 1, 1);
		assertEquals("ProductInfoActivity:Bundle[{productid=P3013}]", started());
	}
}
