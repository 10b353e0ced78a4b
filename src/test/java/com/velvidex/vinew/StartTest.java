package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velvidex.vinew.bean.CityInfo;
import com.velvidex.vinew.database.CityDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLeadsToMainActivityShowingTheMallTab() {
		AppDriver.start(SplashActivity.class);
		AppDriver.passTime(1000);
		Intent next = AppDriver.nextStarted();
		assertNotNull("splash started nothing", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = AppDriver.start(MainActivity.class, next);
		AppDriver.settle(200);
		assertNotNull(main.findViewById(R.id.mall_list));
		assertTrue(AppDriver.texts(main).contains("商城"));
	}

	private static CityInfo city(String id, String name, String version) {
		CityInfo city = new CityInfo();
		city.setId(id);
		city.setProvince("浙江");
		city.setCity(name);
		city.setProvinceFirst("Z");
		city.setVersion(version);
		return city;
	}

	@Test
	public void cityListIsStoredAndReadBackAsItsLargestVersion() {
		CityDAO dao = new CityDAO(VinewApplication.getInstance().getDatabaseProvider());
		assertEquals("0", dao.getMaxVersion());

		dao.update(Arrays.asList(city("1", "杭州", "9"), city("2", "宁波", "12")));
		// versions compare as numbers, not as text
		assertEquals("12", dao.getMaxVersion());

		// a city sent again replaces the stored one
		dao.update(Arrays.asList(city("2", "宁波市", "13")));
		assertEquals(2, dao.selectAll().size());
		assertEquals("13", dao.getMaxVersion());
	}
}
