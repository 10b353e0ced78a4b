/*
 * Drives the nearby-shop screens under Robolectric. The VIP tab or a direct start opens the
 * shop-type grid or the filter, and both lead to the map screen. Each test waits for that screen's
 * list to fill before reading its text. The helper listed does this wait and then switches to the
 * list, so every caller must pass the exact number of rows the server's data should yield. A test
 * that sets the location system property relies on the @After method to clear it, so the next test
 * starts without that fix.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.velvidex.utility.LocUtility;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velvidex.vinew.bean.CityInfo;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.EncryptClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Locale;

/** Nearby shops by type or filter, on the map and in the list around the user's location. */
public class NearbyShopTest extends AppTest {

	/**
	 * Runs after every test, including those that never set the property, so a failing test cannot
	 * carry its fix into the next one.
	 */
	@After
	public void forgetLocation() {
		System.clearProperty(LocationClient.LOCATION_PROPERTY);
	}

	/** What the list shows as the distance of a shop from the stand-in's default location. */
	private static String distance(double lat, double lon) {
		// getDistance gives metres, and dividing by 1000 turns them into kilometres. The fixed
		// origin 30.27,120.15 is the same fix the marker test feeds the map screen again.
		double km = LocUtility.getDistance(30.27, 120.15, lat, lon) / 1000;
		// Formatting with three decimals and parsing the result back as a float reproduces the
		// rounded value the list must print. Locale.US keeps the decimal separator a dot whatever
		// the machine's default locale is.
		float shown = Float.parseFloat(String.format(Locale.US, "%.3f", km));
		// new BigDecimal(float) takes the float's exact binary value, and HALF_UP to three places
		// then floatValue returns the same three-decimal float. String concatenation uses
		// Float.toString, which drops trailing zeros, so 1.500 is printed as 1.5.
		return "约" + new BigDecimal(shown).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() + "千米";
	}

	private static void itemClick(AdapterView<?> view, int position) {
		// Passes a null view and the adapter's own id for the position. This is enough for
		// listeners that read only the position or the id, not the clicked view.
		view.performItemClick(null, position, view.getAdapter().getItemId(position));
	}

	/** The map screen once its shops arrived, with the list shown. */
	private static AroundShopMapActivity listed(Activity activity, int shops) {
		AroundShopMapActivity map = (AroundShopMapActivity) activity;
		ListView list = map.findViewById(R.id.shop_list);
		// Waits up to 5 s for exactly the expected count. An extra or a missing shop therefore
		// fails here, before any of the caller's text checks run.
		assertTrue(AppDriver.waitFor(() -> list.getAdapter().getCount() == shops, 5000));
		// The top-bar button toggles between map and list, and the map is shown first. One click
		// brings the list up, as the marker test's visibility checks confirm.
		map.findViewById(R.id.btn_topbar_map_to_list).performClick();
		// A short settle lets the toggle's view changes apply before the caller reads the list.
		AppDriver.settle(100);
		return map;
	}

	@Test
	public void aShopTypeFromTheVipTabListsItsShopsNearestFirst() {
		AppDriver.awaitStartup();
		// No login is stored, so this also checks that the nearby entry does not ask for one.
		MainActivity main = AppDriver.openTab(3);
		// not logged in: nearby shops open anyway
		itemClick((GridView) main.findViewById(R.id.vip_item_grid), 7);
		// The eighth cell of the VIP grid must start the type screen; the instanceof check below
		// fails otherwise.
		Activity types = AppDriver.follow();
		assertTrue(types instanceof NearbyShopTypeActivity);
		String shown = AppDriver.texts(types);
		assertTrue(shown, shown.contains("餐饮美食") && shown.contains("运动健身"));

		// Cell 1 of the type grid must produce exactly two shops on the map screen.
		itemClick((GridView) types.findViewById(R.id.shop_type_grid), 1);
		AroundShopMapActivity map = listed(AppDriver.follow(), 2);
		String list = AppDriver.texts(map.findViewById(R.id.shop_list));
		// the food shops within 3 km, rated 3 stars or more: 云朵咖啡 nearer than 百味烘焙
		assertTrue(list, list.indexOf("云朵咖啡") >= 0 && list.indexOf("云朵咖啡") < list.indexOf("百味烘焙"));
		assertTrue(list, list.contains("杭州市西湖区文三路90号") && list.contains("电话：0571-86001001,13900002001"));
		// Both expected distances are rebuilt with the helper's rounding. Any change in how the
		// list formats a distance breaks these checks.
		assertTrue(list, list.contains(distance(30.2786, 120.1425)) && list.contains(distance(30.27, 120.13)));
		assertFalse(list, list.contains("青禾书店"));
	}

	@Test
	public void theFilterAsksForACityThenSearchesByKeywordTypeRatingAndRange() {
		AppDriver.awaitStartup();
		// Opened directly rather than through the VIP tab, after startup has finished as in the
		// first test.
		NearbyShopTypeActivity types = AppDriver.start(NearbyShopTypeActivity.class);
		types.findViewById(R.id.topbar_btn_filter).performClick();
		Activity filter = AppDriver.follow();
		assertTrue(filter instanceof NearbyShopFilterActivity);

		// no city chosen yet: the search is refused with the city field's error
		filter.findViewById(R.id.topbar_btn_search).performClick();
		assertEquals("请选择城市", ((TextView) filter.findViewById(R.id.filter_city)).getError().toString());
		// While the city is missing, the search must start no activity at all.
		assertEquals(null, AppDriver.nextStarted());

		filter.findViewById(R.id.filter_city_layout).performClick();
		Activity area = AppDriver.follow();
		ListView cities = area.findViewById(R.id.area_list);
		// Every row is scanned instead of a fixed position, so the city's place in the list does
		// not matter. Clicking the match must return the city to the filter, as the next check
		// shows.
		for (int i = 0; i < cities.getAdapter().getCount(); i++) {
			if ("杭州市".equals(((CityInfo) cities.getAdapter().getItem(i)).getCity())) {
				itemClick(cities, i);
			}
		}
		assertEquals("杭州市", ((TextView) filter.findViewById(R.id.filter_city)).getText().toString());

		filter.findViewById(R.id.filter_shop_type_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 全部商铺
		filter.findViewById(R.id.filter_appraisal_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // four stars or more
		filter.findViewById(R.id.filter_range_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 5 km
		((EditText) filter.findViewById(R.id.filter_keyword)).setText("杭州市");
		filter.findViewById(R.id.topbar_btn_search).performClick();

		// The rating and range chosen above must leave exactly four rows.
		AroundShopMapActivity map = listed(AppDriver.follow(), 4);
		String list = AppDriver.texts(map.findViewById(R.id.shop_list));
		// four stars or more within 5 km, nearest first; 拾光服饰 has three stars, 悦动健身 is 9 km off
		int cafe = list.indexOf("云朵咖啡"), bakery = list.indexOf("百味烘焙"), books = list.indexOf("青禾书店");
		assertTrue(list, 0 <= cafe && cafe < bakery && bakery < books && books < list.indexOf("星河数码"));
		assertFalse(list, list.contains("拾光服饰") || list.contains("悦动健身"));
	}

	@Test
	public void aTappedMarkerShowsItsPopupWhoseDialButtonOffersEachNumberAndTheListDialsTheWholeOne() {
		AroundShopMapActivity map = listed(AppDriver.start(AroundShopMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AroundShopMapActivity.class).putExtra("type", "1")), 2);
		MapView mapView = map.findViewById(R.id.mapView);
		// another fix lists the shops again in place of the first markers
		map.onReceiveLocation(new com.baidu.location.BDLocation(30.27, 120.15));
		AppDriver.settle(500);
		// Still two rows after the second fix, so the list is replaced rather than appended to.
		assertEquals(2, ((ListView) map.findViewById(R.id.shop_list)).getAdapter().getCount());
		// Only one MyOverlay remains, so the first overlay was removed before the new one was
		// added.
		assertEquals(1, mapView.getOverlays().stream().filter(o -> o instanceof AroundShopMapActivity.MyOverlay).count());
		// The list is still the visible part after the refresh. One click swaps back to the map
		// and hides the list.
		assertEquals(View.INVISIBLE, mapView.getVisibility());
		map.findViewById(R.id.btn_topbar_map_to_list).performClick();
		assertEquals(View.VISIBLE, mapView.getVisibility());
		assertEquals(View.INVISIBLE, map.findViewById(R.id.shop_list).getVisibility());

		// The markers are taken as the last overlay added, so the screen must add its item overlay
		// after any other overlay.
		Overlay markers = mapView.getOverlays().get(mapView.getOverlays().size() - 1);
		assertEquals(2, ((ItemizedOverlay) markers).getAllItem().size());
		((ItemizedOverlay) markers).onTap(0); // 云朵咖啡
		// The popup is read as the map view's most recently added child.
		ViewGroup popup = (ViewGroup) mapView.getChildAt(mapView.getChildCount() - 1);
		assertEquals(3, popup.getChildCount()); // icon, name and address, dial button
		popup.getChildAt(2).performClick();
		AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("拨打电话", shadowOf(dial).getTitle().toString());
		// Item 1 is the second number of the comma-joined phone field, so the popup splits the
		// field on commas and offers each part separately.
		assertEquals("13900002001", shadowOf(dial).getItems()[1].toString());
		shadowOf(dial).clickOnItem(1);
		assertEquals("tel:13900002001", AppDriver.nextStarted().getData().toString());

		itemClick((ListView) map.findViewById(R.id.shop_list), 0);
		// The list row, unlike the popup, dials the whole field, comma included.
		assertEquals("tel:0571-86001001,13900002001", AppDriver.nextStarted().getData().toString());
	}

	@Test
	public void anOrderCodeListsTheShopsOfItsProductsAndAPlaceOffTheMapIsRefused() throws Exception {
		// The map screen takes only the encrypted order code, so the server encrypts it first. The
		// one-slot array lets the callback hand back its result.
		String[] code = new String[1];
		EncryptClient.post(EncryptClient.EncryptType.ENCRYPT, "O2026120003|U1001", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				code[0] = new Gson().fromJson(content, ClientResultInfo.class).getDetail();
			}
		});
		assertTrue(AppDriver.waitFor(() -> code[0] != null, 5000));
		// the order's one product, 冷萃咖啡礼盒, is sold at 云朵咖啡; the type extra is not sent
		ActivityController<AroundShopMapActivity> screen = Robolectric.buildActivity(AroundShopMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AroundShopMapActivity.class)
						.putExtra(AroundShopMapActivity.KEY_ENCRYPT_ORDER_CODE_STRING, code[0]).putExtra("type", "2"));
		// This order must list exactly one shop.
		AroundShopMapActivity map = listed(screen.setup().get(), 1);
		assertTrue(AppDriver.texts(map.findViewById(R.id.shop_list)).contains("云朵咖啡"));

		// leaving the screen stops its location client
		Field utility = AroundShopMapActivity.class.getDeclaredField("mLocUtility");
		// Reflection reaches the screen's private LocUtility, then that object's LocationClient,
		// then the client's started flag; none of them is exposed otherwise.
		utility.setAccessible(true);
		Field client = LocUtility.class.getDeclaredField("mLocClient");
		client.setAccessible(true);
		Field started = LocationClient.class.getDeclaredField("mStarted");
		started.setAccessible(true);
		Object locationClient = client.get(utility.get(map));
		// The client must be running while the screen is live, or the later false would prove
		// nothing.
		assertTrue((Boolean) started.get(locationClient));
		// The screen is taken through pause, stop and destroy, and after that the same client
		// object must report that it has stopped.
		screen.pause().stop().destroy();
		assertFalse((Boolean) started.get(locationClient));

		// The property places the next fix at 95,120.15, which is off the map. The screen must
		// toast and leave its list empty.
		System.setProperty(LocationClient.LOCATION_PROPERTY, "95,120.15");
		AroundShopMapActivity far = AppDriver.start(AroundShopMapActivity.class);
		assertTrue(AppDriver.waitFor(() -> "无法获取您的位置".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(0, ((ListView) far.findViewById(R.id.shop_list)).getAdapter().getCount());
	}
}
