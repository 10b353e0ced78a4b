/*
 * Checks what the app does as it starts, by driving activities and the clock through AppDriver.
 * Results are read back from the database tables, shared preferences, VinewConfig's static fields
 * and the VinewApplication singleton. Most tests first call awaitStartup, so their own setup comes
 * after the start's work. They then change one stored value and replay the start, either by
 * calling onCreate again or by starting SplashActivity. Server answers arrive asynchronously, so
 * checks poll with waitFor under a time limit, while settle and passTime advance time so that
 * delayed steps run.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.GridView;

import com.google.gson.Gson;
import com.velvidex.vinew.bean.ChatMessageInfo;
import com.velvidex.vinew.bean.CityInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.database.ChatMessageDAO;
import com.velvidex.vinew.database.CityDAO;
import com.velvidex.vinew.httpClient.ShopTypeClient;
import com.velvidex.vinew.utility.SharedPreferencesUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.UUID;

/** The start, and the rules it rests on. */
public class StartTest extends AppTest {

	/**
	 * The same singleton whose onCreate some tests call again to replay the start with changed
	 * stored values.
	 */
	private final VinewApplication app = VinewApplication.getInstance();

	@Test
	public void splashLeadsToMainActivityListingTheMallsProducts() {
		AppDriver.start(SplashActivity.class);
		// The splash moves on only after a delay; advancing 1000 ms lets it start its next
		// activity.
		AppDriver.passTime(1000);
		Intent next = AppDriver.nextStarted();
		assertNotNull("splash started nothing", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// MainActivity is started with the splash's own Intent, so it sees whatever extras the
		// splash put there.
		MainActivity main = AppDriver.start(MainActivity.class, next);
		// the stand-in's mall lists 耶加雪菲手冲 first among its boutique products
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(main).contains("耶加雪菲手冲"), 5000));
	}

	@Test
	public void startFillsTheCityTableAndCachesTheShopTypes() {
		CityDAO dao = new CityDAO(app.getDatabaseProvider());
		// the stand-in sends its 12 cities, the newest at version 2, to the app as it starts
		assertTrue(AppDriver.waitFor(() -> dao.selectAll().size() == 12, 5000));
		// getMaxVersion returns the highest version as a String, not a number.
		assertEquals("2", dao.getMaxVersion());
		assertTrue(AppDriver.waitFor(() -> !SharedPreferencesUtil.getShopType(app).isEmpty(), 5000));
		// The list is read from the application after the cache is filled; index 1 is the second
		// type in the server's order.
		assertEquals(6, app.getShopTypeList().size());
		assertEquals("餐饮美食", app.getShopTypeList().get(1).getFuncName());
	}

	/**
	 * Builds a city with fixed province fields, so that only the id, name and version differ
	 * between rows.
	 */
	private static CityInfo city(String id, String name, String version) {
		CityInfo city = new CityInfo();
		city.setId(id);
		city.setProvince("测试省");
		city.setCity(name);
		city.setProvinceFirst("C");
		city.setVersion(version);
		return city;
	}

	@Test
	public void beforeAnyShopTypesAreCachedTheTypeScreenOpensEmpty() {
		AppDriver.awaitStartup();
		// An empty string as the cache leaves the type screen nothing to parse, so its grid
		// adapter holds zero items.
		SharedPreferencesUtil.saveShopType(app, "");
		NearbyShopTypeActivity types = AppDriver.start(NearbyShopTypeActivity.class);
		assertEquals(0, ((GridView) types.findViewById(R.id.shop_type_grid)).getAdapter().getCount());
	}

	@Test
	public void theMachineCodeKeepsTheDeviceIdWhenTheSimSerialHashIsNegative() {
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("860000000000001");
		// this serial's hash is negative
		shadowOf(tm).setSimSerialNumber("89860112345678901234");
		// MACHINE_CODE is static, so it is reset here; the code is then derived from the telephony
		// values just set, not left over from an earlier test.
		VinewConfig.MACHINE_CODE = null;
		// The UUID's low 64 bits carry both hashes: (int) (low >>> 32) takes bits 63 to 32, the
		// device id hash, and (int) low takes bits 31 to 0, the serial hash. If a negative int
		// were widened to long with its sign, its upper 32 one-bits would cover the device id
		// half; the first assertion shows that half survives.
		long low = UUID.fromString(app.getMachineCode()).getLeastSignificantBits();
		assertEquals("860000000000001".hashCode(), (int) (low >>> 32));
		assertEquals("89860112345678901234".hashCode(), (int) low);
	}

	@Test
	public void cityVersionsCompareAsNumbersAndACitySentAgainReplacesTheStoredOne() {
		CityDAO dao = new CityDAO(app.getDatabaseProvider());
		// Waits for the start's 12 cities, so the rows added below come on top of them.
		AppDriver.waitFor(() -> dao.selectAll().size() == 12, 5000);

		// As strings "9" sorts above "12", so a maximum of "12" shows the versions are compared as
		// numbers.
		dao.update(Arrays.asList(city("900001", "甲市", "9"), city("900002", "乙市", "12")));
		assertEquals("12", dao.getMaxVersion());

		dao.update(Arrays.asList(city("900002", "乙市", "13")));
		// Sending id 900002 again replaced its row: 12 + 2 = 14 rows, not 15.
		assertEquals(14, dao.selectAll().size());
		assertEquals("13", dao.getMaxVersion());
	}

	@Test
	public void shopTypesAreAskedFromVersionZeroUnlessACachedVersionIsKept() {
		AppDriver.awaitStartup();
		// a cache without a version asks for version "0", which the stand-in answers in full
		SharedPreferencesUtil.saveShopType(app, "{\"typeList\":[]}");
		// Calling onCreate on the running application repeats the start's shop-type request
		// against the cache just saved.
		app.onCreate();
		assertTrue(AppDriver.waitFor(() -> SharedPreferencesUtil.getShopType(app).contains("运动健身"), 5000));
		// Lets the rest of this start finish before the cache is replaced for the second case.
		AppDriver.settle(300);

		// a cache of the current version asks for it, and the stand-in leaves the cache alone
		String cached = "{\"version\":\"2\",\"typeList\":[{\"id\":\"9\",\"funcName\":\"缓存的类型\"}]}";
		SharedPreferencesUtil.saveShopType(app, cached);
		app.onCreate();
		AppDriver.settle(1500);
		// After 1500 ms the cache is still exactly the saved string: its version "2" matches the
		// server's, so the server's answer leaves the single cached entry in place.
		assertEquals(cached, SharedPreferencesUtil.getShopType(app));
	}

	@Test
	public void aStoredTokenLogsInAgainAndTheNewTokenAndUserAreSaved() {
		AppDriver.awaitStartup();
		String oldToken = AppDriver.storeLogin("alice", "123456");
		// The stored user is removed, so the user checked below can only have come from the new
		// login.
		SharedPreferencesUtil.clearUserInfo(app);

		AppDriver.start(SplashActivity.class);
		AppDriver.passTime(1000);
		// Polls until the static TOKENING no longer holds the old token, which means the login
		// with the stored token has finished.
		assertTrue(AppDriver.waitFor(() -> !oldToken.equals(VinewConfig.TOKENING), 5000));
		assertEquals(VinewConfig.TOKENING, SharedPreferencesUtil.getTokenValue(app));
		assertEquals("U1001", SharedPreferencesUtil.getUserInfo(app).getUcode());
		AppDriver.settle(200);
		assertEquals(MainActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aTokenTheServerNoLongerKnowsStillLeadsToTheMainScreen() {
		AppDriver.awaitStartup();
		VinewConfig.TOKENING = "expired";
		// Both the static token and the stored one are set, so the splash tries to log in with a
		// token the server rejects.
		SharedPreferencesUtil.saveTokenValue(app, "expired");

		AppDriver.start(SplashActivity.class);
		AppDriver.passTime(1000);
		// A one-element array lets the lambda, which needs an effectively final variable, keep the
		// Intent it found while polling.
		Intent[] next = new Intent[1];
		assertTrue(AppDriver.waitFor(() -> (next[0] = AppDriver.nextStarted()) != null, 5000));
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// A rejected login leaves the stored token unchanged.
		assertEquals("expired", SharedPreferencesUtil.getTokenValue(app));
	}

	/**
	 * Builds an incoming chat with fixed fields; only the id, the friend and the read flag vary.
	 */
	private static ChatMessageInfo chat(String id, String friend, boolean readed) {
		ChatMessageInfo info = new ChatMessageInfo();
		info.setId(id);
		info.setTime("2026-12-15 09:00:00");
		info.setUserId("U1001");
		info.setUserUrl("u.png");
		info.setGroupId("0");
		info.setFriendId(friend);
		info.setFriendUrl("f.png");
		info.setType("0");
		info.setContent("你好");
		info.setIsFromMe(false);
		info.setHasReaded(readed);
		return info;
	}

	@Test
	public void withALoginTheStartFetchesSystemMessagesAndCountsUnreadChats() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		// Two unread messages come from the same friend and one read message from another, so a
		// count of 2 shows messages are counted, not friends.
		new ChatMessageDAO(app.getDatabaseProvider()).insert(Arrays.asList(chat("200001", "U1002", false),
				chat("200002", "U1002", false), chat("200003", "U1003", true)));

		app.onCreate();
		// Checked at once, without waitFor: the unread chat count is already set when onCreate
		// returns.
		assertEquals(2, app.getUnreadedChatMsgCount());
		// alice has four open system messages at the stand-in, a friend request from dave first
		assertTrue(AppDriver.waitFor(() -> app.getSystemMessageList().size() == 4, 5000));
		assertEquals(4, app.getUnreadedSysMsgCount());
		// Gson turns the whole list into one string, so the text can be found in any field of any
		// message.
		assertTrue(new Gson().toJson(app.getSystemMessageList()).contains("Dave 请求添加您为好友"));
	}
}
