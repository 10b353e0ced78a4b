/*
 * Checks WebActivity through the VIP tab's member activities. The page address is built from the
 * current login token, and a login is asked for first when there is none. The top bar shows a
 * default title until the page reports a non-empty one. Without an address, or with an empty one,
 * nothing is loaded and a toast explains why.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Web pages in the app (WebActivity). */
public class WebPageTest extends AppTest {

	private static void tapMemberActivities(MainActivity main) {
		GridView grid = main.findViewById(R.id.vip_item_grid);
		// Item 6 is the member activities service in the grid's order of services.
		grid.performItemClick(null, 6, grid.getAdapter().getItemId(6));
	}

	@Test
	public void theVipTabsMemberActivitiesOpenTheUsersPageAndShowItsTitle() {
		MainActivity main = AppDriver.openTab(3);
		// logged out: a login is asked for first, and the page opened after it is the new user's
		tapMemberActivities(main);
		Activity login = AppDriver.follow();
		assertTrue(login instanceof LoginActivity);
		AppDriver.logIn(login, "bob", "654321");
		// The address is built after the login, from the static TOKENING, so it carries the token
		// of the user who just logged in.
		assertEquals("https://www.member.example/memberact.asp?uid=" + com.velvidex.vinew.config.VinewConfig.TOKENING,
				AppDriver.nextStarted().getStringExtra(WebActivity.URL_KEY));

		String token = AppDriver.storeLogin("alice", "123456");
		tapMemberActivities(main);
		Activity web = AppDriver.follow();
		assertTrue(web instanceof WebActivity);
		WebView view = web.findViewById(R.id.webView);
		// the page of the token the server handed out at login
		assertEquals("https://www.member.example/memberact.asp?uid=" + token, shadowOf(view).getLastLoadedUrl());

		TextView title = web.findViewById(R.id.topbar_name);
		// This default title stays until the page reports one of its own.
		assertEquals("网页", title.getText().toString());
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "会员活动");
		assertEquals("会员活动", title.getText().toString());
		// a page without a title keeps the one shown
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "");
		assertEquals("会员活动", title.getText().toString());
	}

	@Test
	public void withoutAnAddressNothingLoadsAndBackLeaves() {
		WebActivity web = AppDriver.start(WebActivity.class);
		// No URL extra at all: a toast appears and the WebView never loads anything.
		assertEquals("网址为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		web.findViewById(R.id.topbar_btn_back).performClick();
		assertTrue(web.isFinishing());

		// An empty address is treated like a missing one, so nothing is loaded either.
		WebActivity empty = AppDriver.start(WebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra(WebActivity.URL_KEY, ""));
		assertNull(shadowOf((WebView) empty.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
