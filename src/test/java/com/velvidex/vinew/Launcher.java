/*
 * Walks the app from the splash screen as Robolectric hosts it, printing each screen's texts. It
 * starts the server once, then lets the splash timer fire and follows every activity started in
 * turn until none is left.
 */
package com.velvidex.vinew;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Robolectric hosts it: VinewApplication is created, SplashActivity opens, the
 * splash time passes, and each screen reached is printed with the texts it shows. Run it with the
 * README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@BeforeClass
	public static void startServer() {
		AppDriver.startServer();
	}

	@Test
	public void start() {
		Activity screen = AppDriver.start(SplashActivity.class);
		System.out.println(AppDriver.describe(screen));
		// One second is enough for the splash timer; settle then lets the next screen build.
		AppDriver.passTime(1000);
		AppDriver.settle(3000);
		// follow() returns null once no further activity was started, which ends the walk.
		while ((screen = AppDriver.follow()) != null) {
			AppDriver.settle(3000);
			System.out.println(AppDriver.describe(screen));
		}
	}
}
