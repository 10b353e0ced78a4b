/*
 * Drives the about screen, the introduction pager and the feedback screen from the mine tab
 * through AppDriver. The tests check shown texts, started screens, toasts and what the Store
 * recorded.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** About us with the introduction, and feedback. */
public class AboutFeedbackTest extends AppTest {

	@Test
	public void aboutUsShowsItsTextsAndTheIntroductionPagesThrough() {
		// Tab 5 holds the mine items used below.
		MainActivity main = AppDriver.openTab(5);
		main.findViewById(R.id.mine_item_about).performClick();
		Activity about = AppDriver.follow();
		String shown = AppDriver.texts(about);
		assertTrue(shown, shown.contains("Vinew 是一个会员购物与消息应用") && shown.contains("Copyright © Vinew"));
		// The version line is "V", then the app's version, a line break, and the update prompt.
		assertTrue(shown, shown.contains("V" + VinewApplication.getInstance().getVersion() + "\n检查更新"));

		about.findViewById(R.id.topbar_btn_introduce).performClick();
		Activity intro = AppDriver.follow();
		assertTrue(intro instanceof IntroductionActivity);
		ViewPager pager = intro.findViewById(R.id.introduction_view_pager);
		// The introduction has exactly two pages, and the second can be selected.
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		assertEquals(1, pager.getCurrentItem());
		intro.findViewById(R.id.introduction_ok).performClick();
		assertTrue(intro.isFinishing());
	}

	@Test
	public void feedbackIsSentByTheUserAndAnEmptyOneIsRefused() {
		MainActivity main = AppDriver.openTab(5);
		// logged out: a login is asked for first
		main.findViewById(R.id.mine_item_feedback).performClick();
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		// storeLogin logs the account in without the login screen, so the next tap opens feedback.
		AppDriver.storeLogin("alice", "123456");
		main.findViewById(R.id.mine_item_feedback).performClick();
		Activity feedback = AppDriver.follow();
		EditText edit = feedback.findViewById(R.id.feedback_edit);
		feedback.findViewById(R.id.topbar_btn_submit).performClick();
		// Empty text is stopped on the screen with a field error.
		assertEquals("请输入内容", edit.getError().toString());

		// only spaces pass the screen's check; the server refuses them and the text stays
		edit.setText("   ");
		feedback.findViewById(R.id.topbar_btn_submit).performClick();
		// The refusal arrives as a toast from the reply, so the test waits up to 5 seconds for it.
		assertTrue(AppDriver.waitFor(() -> "反馈内容不能为空".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(feedback.isFinishing());

		edit.setText("扫码后希望能直接进店");
		feedback.findViewById(R.id.topbar_btn_submit).performClick();
		assertTrue(AppDriver.waitFor(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(feedback.isFinishing());
		// The spaces-only text was refused. The new feedback sits last, at index 1, so its sender
		// and content are checked there.
		assertEquals(2, Store.list("feedbacks").size());
		JsonObject sent = Store.list("feedbacks").get(1).getAsJsonObject();
		assertEquals("U1001", Store.text(sent, "ucode"));
		assertEquals("扫码后希望能直接进店", Store.text(sent, "content"));
	}
}
