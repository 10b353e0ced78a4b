package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velvidex.vinew.bean.CityInfo;
import com.velvidex.vinew.database.CityDAO;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTest {

	@Test
	public void splashLeadsToMainActivityListingTheMallsProducts() {
		AppDriver.start(SplashActivity.class);
		AppDriver.passTime(1000);
		Intent next = AppDriver.nextStarted();
		assertNotNull("splash started nothing", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = AppDriver.start(MainActivity.class, next);
		// the stand-in's mall lists 耶加雪菲手冲 first among its boutique products
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(main).contains("耶加雪菲手冲"), 5000));
	}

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
	public void cityListIsStoredAndReadBackAsItsLargestVersion() {
		CityDAO dao = new CityDAO(VinewApplication.getInstance().getDatabaseProvider());
		// the stand-in sends its 12 cities, the newest at version 2, to the app as it starts
		assertTrue(AppDriver.waitFor(() -> dao.selectAll().size() == 12, 5000));
		assertEquals("2", dao.getMaxVersion());

		dao.update(Arrays.asList(city("900001", "甲市", "9"), city("900002", "乙市", "12")));
		// versions compare as numbers, not as text
		assertEquals("12", dao.getMaxVersion());

		// a city sent again replaces the stored one
		dao.update(Arrays.asList(city("900002", "乙市", "13")));
		assertEquals(14, dao.selectAll().size());
		assertEquals("13", dao.getMaxVersion());
	}
}
