/*
 * Base class for the app's Robolectric tests: it starts the server before any app code runs, and
 * after each test it reseeds the server's data and clears the login statics.
 */
package com.velvidex.vinew;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: the stand-in server runs before the app starts (VinewApplication asks
 * it for cities, shop types and system messages at once), and after each test its store is seeded
 * afresh and no login is left for the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() {
		AppDriver.startServer();
	}

	@After
	public void forgetTest() {
		AppDriver.resetServer();
		AppDriver.forgetStatics();
	}
}
