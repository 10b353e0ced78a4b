/*
 * Static helpers that let the Robolectric tests run the app end to end against server.StubServer.
 * waitFor is the core, and settle, awaitStartup, storeLogin and logIn are built on it. It
 * alternately advances the main looper's clock and sleeps real time, so replies arriving from
 * network threads and delayed posts both get processed. Moving between screens goes through the
 * application shadow's queue of started intents: nextStarted pops one, and follow pops one and
 * builds that activity. A test that wants the next screen must therefore drain older intents
 * first. texts and describe flatten a view tree into newline-separated text for assertions.
 */
package com.velvidex.vinew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.database.CityDAO;
import com.velvidex.vinew.httpClient.LoginRegisterClient;
import com.velvidex.vinew.utility.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app the way a user meets it under Robolectric: starts activities, lets time pass on
 * the main looper while requests to the server run, follows the activity each screen starts, and
 * reads the texts a screen shows.
 */
public class AppDriver {

	/** Starts the stand-in server, once for the whole run. */
	public static void startServer() {
		// The IOException is rethrown unchecked so that callers, such as AppTest's @BeforeClass
		// method, need no throws clause.
		try {
			server.StubServer.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Seeds the stand-in server's store afresh. */
	public static void resetServer() {
		try {
			// AppTest calls this after every test, so each test begins on the same seeded data
			// whatever the one before changed.
			server.StubServer.reset();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Logs the user in at the server through the app's own client and keeps the login the way the
	 * login screen does (token and user in preferences and in VinewConfig); returns the token.
	 */
	public static String storeLogin(String uid, String pwd) {
		// A one-slot array, because the anonymous handler may only write to an effectively final
		// local. Null means no reply yet, and that is what waitFor polls.
		final String[] reply = new String[1];
		// Only uid and pwd are filled; the other four parameters are passed as empty strings.
		LoginRegisterClient.postLogin(new LoginRegisterClient.LoginRegisterParams(uid, pwd, "", "", "", ""),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						reply[0] = content;
					}
				});
		// waitFor runs the main looper, which is where the handler's callback is delivered; a
		// plain sleep here would never see the reply.
		if (!waitFor(() -> reply[0] != null, 5000)) {
			throw new IllegalStateException("no login reply");
		}
		// Two-stage parse: the reply is a ClientResultInfo whose jsonDetail is itself JSON for the
		// UserLgnRgsInfo.
		ClientResultInfo info = new Gson().fromJson(reply[0], ClientResultInfo.class);
		UserLgnRgsInfo user = new Gson().fromJson(info.getJsonDetail(), UserLgnRgsInfo.class);
		// The static token is what the app's clients read in this same process; forgetStatics
		// clears it again after each test.
		VinewConfig.TOKENING = user.getTokening();
		SharedPreferencesUtil.saveTokenValue(RuntimeEnvironment.getApplication(), user.getTokening());
		SharedPreferencesUtil.saveUserInfo(RuntimeEnvironment.getApplication(), info.getJsonDetail());
		return user.getTokening();
	}

	/** Forgets the login and device values the app keeps in statics between tests. */
	public static void forgetStatics() {
		VinewConfig.TOKENING = null;
		VinewConfig.MACHINE_CODE = null;
		VinewConfig.VINEW_PUSH_KEY = null;
	}

	/**
	 * Runs the main looper, its clock keeping pace with the wall clock (so animations and delayed
	 * posts go on), until the condition holds or the time is up; returns the condition.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		// Deadline in wall time, not looper time, because replies come from real threads.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Runs every post due within the next 20 ms of looper time. Together with the 20 ms
			// sleep below, the looper clock roughly keeps pace with the wall clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Checked after the looper has run, so a condition that is already true still costs
			// one 20 ms idle.
			if (condition.getAsBoolean()) {
				return true;
			}
			// The deadline is tested only after the condition, so the condition always gets one
			// last check; a timeout of 0 still runs one round.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption ends the wait as if the time had run out.
				return false;
			}
		}
	}

	/** Lets requests in flight answer: runs the main looper for the given wall time. */
	public static void settle(long ms) {
		// The condition never holds, so this always runs the full time, plus up to one 20 ms step,
		// and the false result is dropped.
		waitFor(() -> false, ms);
	}

	/**
	 * Waits until the app's own start requests (cities, shop types, system messages) have been
	 * answered, so that a test's steps don't cross them.
	 */
	public static void awaitStartup() {
		VinewApplication app = VinewApplication.getInstance();
		CityDAO cities = new CityDAO(app.getDatabaseProvider());
		// A filled cities table and saved shop types mark the start requests as answered. The
		// result is ignored, so if they never arrive the test simply goes on after 5 s.
		waitFor(() -> !cities.selectAll().isEmpty() && !SharedPreferencesUtil.getShopType(app).isEmpty(), 5000);
		// Extra time for the remaining start work, which has no signal checked here.
		settle(300);
	}

	/** Lets the clock of the main looper run, for delayed posts such as the splash wait. */
	public static void passTime(long ms) {
		// Unlike waitFor, no wall time passes, so replies from network threads are not awaited;
		// only the looper clock jumps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() drives the activity through create, start, resume and visible, so the returned
		// activity is on screen.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static <T extends Activity> T start(Class<T> cls) {
		// Explicit intent naming the class, with no extras.
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Starts the main screen and switches to the given tab; what the start asked to open is dropped. */
	public static MainActivity openTab(int tab) {
		return openTabToClose(tab).get();
	}

	/** Like openTab, but hands back the controller, so that a test can close the main screen. */
	public static ActivityController<MainActivity> openTabToClose(int tab) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().setCheckedTab(tab);
		settle(300);
		// The main screen's start may queue an intent. Popping it keeps a later follow() on the
		// test's own screen, but only one intent is popped.
		nextStarted();
		return main;
	}

	/** Logs in on the login screen the app opened, as a user types and taps; waits until it closes. */
	public static void logIn(Activity login, String uid, String pwd) {
		((EditText) login.findViewById(R.id.login_edtxt_user)).setText(uid);
		((EditText) login.findViewById(R.id.login_edtxt_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
		// The login screen finishes itself on a successful reply; 5 s of looper-driven waiting
		// allows for the request.
		if (!waitFor(login::isFinishing, 5000)) {
			throw new IllegalStateException("login screen still open");
		}
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextStarted() {
		// Each call removes the intent it returns, so a second call sees the next one, or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity the app asked for last and returns it, or null when none was asked for. */
	public static Activity follow() {
		Intent intent = nextStarted();
		// An implicit intent, such as one for the picture album, has no component. It is consumed
		// here and null is returned.
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			// The activity class is rebuilt from the intent's component and started with that same
			// intent, so its extras reach the new screen.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The visible texts of a screen, one a line, in view order. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	/**
	 * The decor view covers the whole window, title bar and content alike.
	 */
	public static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/**
	 * Depth-first and pre-order. A view that is not VISIBLE drops its whole subtree; for example,
	 * a visible LinearLayout holding TextViews "A" and "B" gives "A\nB\n".
	 */
	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews too, so button labels and typed text appear, while
		// empty texts add no line.
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				sb.append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}

	/** What a user sees of a screen: the activity's name, its texts, and a dialog shown over it. */
	public static String describe(Activity activity) {
		String screen = "== " + activity.getClass().getSimpleName() + "\n" + texts(activity);
		// The latest dialog counts only while it still shows; a dismissed one adds nothing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen += "-- dialog\n" + texts(dialog.getWindow().getDecorView());
		}
		return screen;
	}
}
