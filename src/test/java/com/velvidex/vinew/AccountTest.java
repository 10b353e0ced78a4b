package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.velvidex.vinew.config.VinewConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5, 7, 8, 9 and 10: the account screens and the rules they rest on. */
public class AccountTest extends AppTest {

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String toastAfter(Activity screen, int id) {
		ShadowToast.reset();
		screen.findViewById(id).performClick();
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void job4LoginFromTheMineTabOpensTheProfileAsked() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.setCheckedTab(5);
		AppDriver.settle(300);
		AppDriver.nextStarted();
		assertEquals("登录", ((TextView) main.findViewById(R.id.btn_mine_quit)).getText());
		main.findViewById(R.id.mine_item_info).performClick();
		Activity login = AppDriver.follow();
		controller.pause();
		System.out.println(AppDriver.describe(login));

		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入用户名", ((EditText) login.findViewById(R.id.login_edtxt_user)).getError().toString());
		type(login, R.id.login_edtxt_user, "alice");
		type(login, R.id.login_edtxt_pwd, "654321");
		assertEquals("密码错误", toastAfter(login, R.id.btn_login));
		type(login, R.id.login_edtxt_pwd, "123456");
		assertEquals("登录成功", toastAfter(login, R.id.btn_login));
		assertTrue(login.isFinishing());
		controller.resume();
		assertEquals("退出", ((TextView) main.findViewById(R.id.btn_mine_quit)).getText());

		Activity info = AppDriver.follow();
		assertEquals(UserInfoActivity.class, info.getClass());
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("李爱丽"), 5000));
		System.out.println(AppDriver.describe(info));
	}
}
