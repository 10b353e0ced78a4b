/*
 * Exercises the account screens end to end under Robolectric: login, registration, password
 * change, logout, own and others' profiles, the QR card, the picture popup and a file copy helper.
 * Tests log in either through storeLogin or by typing into LoginActivity. They then click real
 * views and check field errors, toasts, started intents and the records the Store keeps. The
 * helpers type, toastAfter and registerError drive one field or button. userInfo and passedIn open
 * a profile in its two modes, and decode reads a QR bitmap back to text.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velvidex.vinew.bean.UserInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.utility.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/** The account screens and the rules they rest on. */
public class AccountTest extends AppTest {

	/**
	 * Sets the whole text at once; text watchers on the field still see the change.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Clicks the view and returns the first toast shown after the click, or null if none appears
	 * within 5 seconds.
	 */
	private static String toastAfter(Activity screen, int id) {
		// Clearing first keeps a toast from an earlier step from being taken as this click's
		// result.
		ShadowToast.reset();
		screen.findViewById(id).performClick();
		// The wait is not asserted. On timeout the null result goes to the caller's assertEquals,
		// which then reports the missing toast.
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginFromTheMineTabOpensTheProfileAsked() {
		// Built by hand instead of with openTab, so the test holds the controller and can pause
		// and resume the main screen around the login.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.setCheckedTab(5);
		AppDriver.settle(300);
		// Drains any start queued by opening the tab, so follow below picks up the login screen.
		AppDriver.nextStarted();
		// With no login, the mine button reads 登录.
		assertEquals("登录", ((TextView) main.findViewById(R.id.btn_mine_quit)).getText());
		main.findViewById(R.id.mine_item_info).performClick();
		Activity login = AppDriver.follow();
		// Paused as it would be under the login screen, and resumed after it, when the button is
		// checked again.
		controller.pause();

		login.findViewById(R.id.btn_login).performClick();
		// Submitting with an empty user name stops at a field error.
		assertEquals("请输入用户名", ((EditText) login.findViewById(R.id.login_edtxt_user)).getError().toString());
		type(login, R.id.login_edtxt_user, "alice");
		type(login, R.id.login_edtxt_pwd, "654321");
		// A wrong password comes back as a toast, and the same screen takes the next try.
		assertEquals("密码错误", toastAfter(login, R.id.btn_login));
		type(login, R.id.login_edtxt_pwd, "123456");
		assertEquals("登录成功", toastAfter(login, R.id.btn_login));
		assertTrue(login.isFinishing());
		controller.resume();
		assertEquals("退出", ((TextView) main.findViewById(R.id.btn_mine_quit)).getText());

		// After the login, the profile tapped before it is the screen opened next.
		Activity info = AppDriver.follow();
		assertEquals(UserInfoActivity.class, info.getClass());
		// The real name arrives from the server, so the check waits for it.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("李爱丽"), 5000));
	}

	@Test
	public void registerAfterTheAgreementLogsTheNewUserIn() {
		// A one-cell array, since the lambda cannot change a local int.
		int[] called = new int[1];
		// The listener and intent are handed over before the login screen opens.
		LoginActivity.setOnLoginCallBackListener(intent -> called[0]++, new Intent());
		Activity login = AppDriver.start(LoginActivity.class);
		login.findViewById(R.id.topbar_btn_register).performClick();
		assertEquals("注册", ((TextView) login.findViewById(R.id.topbar_title)).getText());
		// The register button switches the same activity to its register layout and title.
		assertTrue(login.findViewById(R.id.user_register_layout).isShown());

		login.findViewById(R.id.btn_agreement).performClick();
		Activity agreement = AppDriver.follow();
		WebView page = agreement.findViewById(R.id.webView_agreement);
		// The agreement screen loads a fixed page in its WebView.
		assertEquals("https://www.app-site.example/agreement.asp", shadowOf(page).getLastLoadedUrl());

		type(login, R.id.register_edtxt_user, "Erin");
		login.findViewById(R.id.topbar_btn_submit).performClick();
		// A capital letter fails the name rule, while the lowercase form passes later.
		assertEquals("用户名只能为英文或英文加数字", ((EditText) login.findViewById(R.id.register_edtxt_user)).getError().toString());
		type(login, R.id.register_edtxt_user, "alice");
		type(login, R.id.register_edtxt_pwd, "erin99");
		type(login, R.id.register_edtxt_pwd2, "erin99");
		type(login, R.id.register_edtxt_phone, "13900000009");
		// Checks after the fields come one at a time: sex, then the agreement box, then the
		// server's answer for a taken name.
		assertEquals("请选择你的性别", toastAfter(login, R.id.topbar_btn_submit));
		((RadioButton) login.findViewById(R.id.radio_sex_f)).setChecked(true);
		assertEquals("请阅读并同意《用户注册协议》后提交", toastAfter(login, R.id.topbar_btn_submit));
		((CheckBox) login.findViewById(R.id.checkBox_agreement)).setChecked(true);
		// A seeded account already has this name, so the server refuses it.
		assertEquals("用户名已存在", toastAfter(login, R.id.topbar_btn_submit));
		type(login, R.id.register_edtxt_user, "erin");
		type(login, R.id.register_edtxt_pwd2, "erin99");
		assertEquals("注册成功", toastAfter(login, R.id.topbar_btn_submit));
		// A successful registration closes the screen and leaves the new user logged in.
		assertTrue(login.isFinishing());

		// the new user is logged in: her own profile shows what she registered
		Activity info = AppDriver.start(UserInfoActivity.class);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("13900000009"), 5000));
		// The sex icon's content description carries the code chosen on the radio, here "F".
		assertEquals("F", info.findViewById(R.id.ic_user_sex).getContentDescription());

		// the callback set for that visit is gone: a later login calls nobody
		AppDriver.logIn(AppDriver.start(LoginActivity.class), "alice", "123456");
		// Zero also shows that registration itself never called the listener, since a call from
		// either would be counted.
		assertEquals(0, called[0]);
	}

	@Test
	public void changePasswordThenLogInWithTheNewOne() {
		// Logs in the account whose password is changed below.
		AppDriver.storeLogin("bob", "654321");
		MainActivity main = AppDriver.openTab(5);
		main.findViewById(R.id.mine_item_update_password).performClick();
		Activity reset = AppDriver.follow();
		reset.findViewById(R.id.topbar_btn_submit).performClick();
		// The current password is checked first.
		assertEquals("请输入当前密码", ((EditText) reset.findViewById(R.id.old_password)).getError().toString());
		type(reset, R.id.old_password, "111111");
		type(reset, R.id.new_password, "bob2027");
		type(reset, R.id.sure_password, "bob2026");
		reset.findViewById(R.id.topbar_btn_submit).performClick();
		// A mismatch is caught on the screen, with the error on the confirmation field.
		assertEquals("密码两次输入不一致", ((EditText) reset.findViewById(R.id.sure_password)).getError().toString());
		type(reset, R.id.sure_password, "bob2027");
		// Only the server knows the current password, so a wrong one comes back as a toast.
		assertEquals("当前密码错误", toastAfter(reset, R.id.topbar_btn_submit));
		type(reset, R.id.old_password, "654321");
		assertEquals("修改成功", toastAfter(reset, R.id.topbar_btn_submit));
		assertTrue(reset.isFinishing());

		Activity login = AppDriver.start(LoginActivity.class);
		type(login, R.id.login_edtxt_user, "bob");
		type(login, R.id.login_edtxt_pwd, "654321");
		// The old password no longer works after the change.
		assertEquals("密码错误", toastAfter(login, R.id.btn_login));
		type(login, R.id.login_edtxt_pwd, "bob2027");
		assertEquals("登录成功", toastAfter(login, R.id.btn_login));

		login = AppDriver.start(LoginActivity.class);
		login.findViewById(R.id.btn_forget_password).performClick();
		Activity repair = AppDriver.follow();
		WebView page = repair.findViewById(R.id.webView_repair_password);
		// Forgot password opens a screen that loads a fixed page in its WebView.
		assertEquals("https://www.shop.example/repairpass.asp", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void logOutFromTheMineTab() {
		// storeLogin returns the token, used below to check that the server dropped it.
		String token = AppDriver.storeLogin("carol", "111111");
		MainActivity main = AppDriver.openTab(5);
		TextView quit = main.findViewById(R.id.btn_mine_quit);
		assertEquals("退出", quit.getText());
		assertEquals("退出成功", toastAfter(main, R.id.btn_mine_quit));
		assertEquals("登录", quit.getText());
		// Logged out means an empty token, not null.
		assertEquals("", VinewConfig.TOKENING);
		// The saved login info is cleared as well.
		assertEquals(null, SharedPreferencesUtil.getUserInfo(main));
		assertEquals(null, server.Store.userByToken(token));
		// Drains any start, so the next check sees only what the tap opens.
		AppDriver.nextStarted();
		// logged out, the same button opens the login screen
		quit.performClick();
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		// a logout whose reply comes after the main screen closed still logs out
		AppDriver.storeLogin("carol", "111111");
		// Keeps the controller so the main screen can be destroyed while the logout request is
		// still out.
		ActivityController<MainActivity> closed = AppDriver.openTabToClose(5);
		closed.get().findViewById(R.id.btn_mine_quit).performClick();
		closed.pause().stop().destroy();
		// The reply still clears the token after the screen is gone.
		assertTrue(AppDriver.waitFor(() -> "".equals(VinewConfig.TOKENING), 5000));
	}

	@Test
	public void editOwnProfileSexBirthdayAndAvatar() throws Exception {
		// a phone with its card mounted: the popup's pictures go to the app's external Pictures
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.openTab(5);
		main.findViewById(R.id.mine_item_info).performClick();
		Activity info = AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("爱逛街"), 5000));
		// The saved sex is shown through the icon's content description.
		assertEquals("F", info.findViewById(R.id.ic_user_sex).getContentDescription());

		info.findViewById(R.id.ic_user_sex).performClick();
		// The sex choice opens a PopupWindow, found through the application's shadow.
		PopupWindow sexes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(sexes.isShowing());
		sexes.getContentView().findViewById(R.id.btn_popup_male).performClick();
		assertEquals("M", info.findViewById(R.id.ic_user_sex).getContentDescription());

		info.findViewById(R.id.user_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero here, so month 2 shows as 03 in the saved date.
		picker.updateDate(1991, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(info, R.id.user_sign, "周末爬山");
		type(info, R.id.user_phone, "13800000011");

		info.findViewById(R.id.user_img).performClick();
		Activity popup = AppDriver.follow();
		assertEquals(SelectCropPicPopup.class, popup.getClass());
		// the camera hands back no picture: the popup says so and closes
		popup.findViewById(R.id.btn_popup_capture).performClick();
		// This is the camera intent the popup started; it is needed to send a result back.
		Intent camera = shadowOf(popup).getNextStartedActivityForResult().intent;
		ShadowToast.reset();
		// A success result with no data intent means no picture, which gives the error toast.
		shadowOf(popup).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("相机获取相片出错!", ShadowToast.getTextOfLatestToast());
		assertTrue(popup.isFinishing());

		info.findViewById(R.id.user_img).performClick();
		Activity popup2 = AppDriver.follow();
		popup2.findViewById(R.id.btn_popup_pick).performClick();
		Intent album = shadowOf(popup2).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, album.getAction());
		shadowOf(popup2).receiveResult(album, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(popup2).getNextStartedActivityForResult().intent;
		// A picked image is sent on to a crop step rather than used directly.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request names the file it should write.
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picked = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.RED);
		// The test writes a 48 by 48 red PNG at that path before reporting the crop done.
		try (FileOutputStream file = new FileOutputStream(out.getPath())) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		// With the cropped file in place, a success result finishes the popup.
		shadowOf(popup2).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertTrue(popup2.isFinishing());

		assertEquals("修改成功", toastAfter(info, R.id.btn_operate));
		// The profile reloads after saving, so the check waits for the new date.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("1991-03-05"), 5000));
		String shown = AppDriver.texts(info);
		assertTrue(shown.contains("周末爬山") && shown.contains("13800000011"));
		assertEquals("M", info.findViewById(R.id.ic_user_sex).getContentDescription());
		String img = server.Store.text(server.Store.find("users", "ucode", "U1001"), "img");
		// The server stored a new image path for U1001, ending in the uploaded file's name.
		assertTrue(img, img.endsWith("/img/upload1.png"));
	}

	@Test
	public void qrCardScannedByAFriendOpensTheCardOwnersInfo() throws Exception {
		AppDriver.storeLogin("bob", "654321");
		// Tab 3 holds the grid of member items.
		MainActivity main = AppDriver.openTab(3);
		GridView grid = main.findViewById(R.id.vip_item_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Items are matched by id, not position, so the grid order may change without breaking
			// the test.
			if (grid.getAdapter().getItemId(i) == 5) {
				grid.performItemClick(null, i, 5);
			}
		}
		Activity card = AppDriver.follow();
		assertEquals(UserQRCodeCardActivity.class, card.getClass());
		ImageView qr = card.findViewById(R.id.qrcode);
		// The QR bitmap appears only after loading, so the test waits for it.
		assertTrue(AppDriver.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable, 5000));
		assertTrue(AppDriver.texts(card).contains("Bob\n喜欢游戏"));
		String scanned = decode(((BitmapDrawable) qr.getDrawable()).getBitmap());
		// The card encodes a link with a uid parameter that is not the plain user code.
		assertTrue(scanned, scanned.startsWith("vinew/personcard?uid="));
		assertTrue(!scanned.contains("U1002"));

		// dave, a friend of bob, scans the card from the mine tab: bob's public info, no private fields
		AppDriver.storeLogin("dave", "222222");
		main.setCheckedTab(5);
		AppDriver.settle(300);
		main.findViewById(R.id.mine_item_scan).performClick();
		assertEquals(CaptureActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		// Reads the listener that CaptureActivity keeps in a static field, so a scan result can be
		// delivered without a camera.
		CaptureActivity.OnCaptureCallBackListener scan = ReflectionHelpers.getStaticField(CaptureActivity.class,
				"onCaptureCallBackListener");
		scan.onCaptureCallBackListener(scanned);
		// A one-cell array lets the lambda hand back the intent it saw.
		Intent[] next = new Intent[1];
		assertTrue(AppDriver.waitFor(() -> (next[0] = AppDriver.nextStarted()) != null, 5000));
		// The scanned text resolves to the card owner's code, passed under USER_TYPE_FRIEND.
		assertEquals("U1002", next[0].getStringExtra(UserInfoActivity.USER_TYPE_FRIEND));
		Activity info = AppDriver.start(UserInfoActivity.class, next[0]);
		// The two accounts are friends, so the button offers removal.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("删除该好友"), 5000));
		assertTrue(AppDriver.texts(info).contains("Bob\nU1002\n备注名\nBob\n个性签名\n喜欢游戏"));
		// Private fields stay hidden on another user's profile.
		assertTrue(!info.findViewById(R.id.user_info_private_layout).isShown());
	}

	/**
	 * Reads ARGB pixels, turns them into luminance, binarizes them and decodes with the ZXing QR
	 * reader; it throws if no QR code is found.
	 */
	private static String decode(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
				.getText();
	}

	@Test
	public void aFriendsInfoRenameAndRemove() {
		AppDriver.storeLogin("alice", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class);
		// Opening with USER_TYPE_FRIEND and a code makes the screen load that user.
		intent.putExtra(UserInfoActivity.USER_TYPE_FRIEND, "U1002");
		Activity info = AppDriver.start(UserInfoActivity.class, intent);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("删除该好友"), 5000));
		String shown = AppDriver.texts(info);
		// The remark saved for this friend is shown above the sign.
		assertTrue(shown, shown.contains("Bob\nU1002\n备注名\n博哥\n个性签名\n喜欢游戏"));
		assertTrue(!shown.contains("13800000002"));

		type(info, R.id.user_memo, "");
		// Editing the remark, even to empty, turns the button into a save button.
		assertEquals("保存备注名", ((TextView) info.findViewById(R.id.btn_operate)).getText());
		type(info, R.id.user_memo, "阿博");
		assertEquals("修改成功", toastAfter(info, R.id.btn_operate));
		// reloaded from the server, the new remark is the saved one again
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("阿博\n个性签名\n喜欢游戏\n删除该好友"), 5000));

		// With the remark saved, the same button deletes and asks for confirmation first.
		info.findViewById(R.id.btn_operate).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof DeleteDialog && confirm.isShowing());
		// Cancel only closes the dialog.
		confirm.findViewById(R.id.btn_cancle).performClick();
		assertTrue(!confirm.isShowing());
		info.findViewById(R.id.btn_operate).performClick();
		ShadowToast.reset();
		confirm.findViewById(R.id.btn_submit).performClick();
		assertTrue(AppDriver.waitFor(() -> "删除好友成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Once the user is removed, the button offers adding them as a friend again.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("添加到好友"), 5000));
	}

	/**
	 * Submits the register form and returns the error shown on one field, or null if that field
	 * has none.
	 */
	private static String registerError(Activity login, int id) {
		login.findViewById(R.id.topbar_btn_submit).performClick();
		CharSequence error = ((EditText) login.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void registerFormChecksEachFieldInTurnAndBackReturnsToLogin() {
		Activity login = AppDriver.start(LoginActivity.class);
		login.findViewById(R.id.topbar_btn_register).performClick();
		assertEquals("请输入用户名", registerError(login, R.id.register_edtxt_user));
		type(login, R.id.register_edtxt_user, "12345");
		// Checks run in order (user name, password, confirmation, phone) and stop at the first
		// failing field.
		assertEquals("用户名不能为纯数字", registerError(login, R.id.register_edtxt_user));
		type(login, R.id.register_edtxt_user, "ab_c");
		assertEquals("用户名只能为英文或英文加数字", registerError(login, R.id.register_edtxt_user));
		// 51 characters, one over the limit of 50.
		type(login, R.id.register_edtxt_user, "a234567890b234567890c234567890d234567890e234567890f");
		assertEquals("用户名长度不能大于50", registerError(login, R.id.register_edtxt_user));
		type(login, R.id.register_edtxt_user, "abc123");
		type(login, R.id.register_edtxt_pwd2, "x1");
		assertEquals("请输入密码", registerError(login, R.id.register_edtxt_pwd));
		// The failed check also empties the confirmation field.
		assertEquals("", ((EditText) login.findViewById(R.id.register_edtxt_pwd2)).getText().toString());
		type(login, R.id.register_edtxt_pwd, "x1");
		assertEquals("请确认密码", registerError(login, R.id.register_edtxt_pwd2));
		type(login, R.id.register_edtxt_pwd2, "x2");
		assertEquals("与密码不一致，请重新输入", registerError(login, R.id.register_edtxt_pwd2));
		// A mismatch empties the confirmation again.
		assertEquals("", ((EditText) login.findViewById(R.id.register_edtxt_pwd2)).getText().toString());
		type(login, R.id.register_edtxt_pwd2, "x1");
		assertEquals("请输入手机号", registerError(login, R.id.register_edtxt_phone));

		// Back from registration returns to the login layout without closing; a second back closes
		// the screen.
		login.onBackPressed();
		assertTrue(!login.isFinishing() && login.findViewById(R.id.user_login_layout).isShown());
		assertEquals("用户登录", ((TextView) login.findViewById(R.id.topbar_title)).getText());
		assertTrue(login.findViewById(R.id.topbar_btn_register).isShown());
		login.onBackPressed();
		assertTrue(login.isFinishing());
	}

	@Test
	public void theScreenAskedBeforeALoginOpensOnlyIfTheLoginFollowsAtOnce() {
		MainActivity main = AppDriver.openTab(5);
		// asked for the addresses, the user backs out of the login screen
		main.findViewById(R.id.mine_item_addr).performClick();
		Activity login = AppDriver.follow();
		// Backing out here is what makes the later login open nothing.
		login.onBackPressed();
		// a later login from the quit/login button opens nothing but closes
		main.findViewById(R.id.btn_mine_quit).performClick();
		login = AppDriver.follow();
		type(login, R.id.login_edtxt_user, "dave");
		type(login, R.id.login_edtxt_pwd, "222222");
		assertEquals("登录成功", toastAfter(login, R.id.btn_login));
		assertTrue(login.isFinishing());
		// No screen starts after this login, since the addresses were asked for in an earlier
		// visit.
		assertEquals(null, AppDriver.nextStarted());
		assertEquals("U1004", SharedPreferencesUtil.getUserInfo(main).getUcode());
		// The token in memory matches the one saved in preferences.
		assertEquals(VinewConfig.TOKENING, SharedPreferencesUtil.getTokenValue(main));
	}

	@Test
	public void aTokenTheServerNoLongerKnowsIsRefusedAndTheSessionKept() {
		AppDriver.storeLogin("carol", "111111");
		MainActivity main = AppDriver.openTab(5);
		// The token held before a second login elsewhere.
		String stale = VinewConfig.TOKENING;
		// carol logs in on another phone: the server keeps one token a user
		AppDriver.storeLogin("carol", "111111");
		// Put back so that this client keeps sending the old token.
		VinewConfig.TOKENING = stale;

		Activity reset = AppDriver.start(ResetPasswordActivity.class);
		type(reset, R.id.old_password, "111111");
		type(reset, R.id.new_password, "222");
		type(reset, R.id.sure_password, "222");
		assertEquals("请先登录", toastAfter(reset, R.id.topbar_btn_submit));
		// The refused request leaves the screen open.
		assertTrue(!reset.isFinishing());

		assertEquals("请先登录", toastAfter(main, R.id.btn_mine_quit));
		assertEquals("退出", ((TextView) main.findViewById(R.id.btn_mine_quit)).getText());
		// The refused logout keeps the session, with the button and token unchanged.
		assertEquals(stale, VinewConfig.TOKENING);
	}

	/**
	 * Opens another user's profile by code and waits until it offers 添加到好友, so it fits only users
	 * who are not friends.
	 */
	private static Activity userInfo(String code) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class);
		intent.putExtra(UserInfoActivity.USER_TYPE_FRIEND, code);
		Activity info = AppDriver.start(UserInfoActivity.class, intent);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(info).contains("添加到好友"), 5000));
		return info;
	}

	/**
	 * Opens UserInfoActivity with a whole UserInfo under USER_TYPE_SEARCH, filled with code, name,
	 * image and birth but no sex or remark. It relies on UserInfo being Serializable.
	 */
	private static Activity passedIn(String code, String name) {
		UserInfo user = new UserInfo();
		user.setCode(code);
		user.setName(name);
		user.setImg(server.Store.IMAGE_BASE + "user_carol.png");
		user.setBirth("1995-02-20");
		return AppDriver.start(UserInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				UserInfoActivity.class).putExtra(UserInfoActivity.USER_TYPE_SEARCH, user));
	}

	@Test
	public void aUserPassedInWithoutSexOrRemarkIsAskedAndOnesOwnIsReloadedAfterSaving() {
		AppDriver.storeLogin("carol", "111111");
		// U1004 is not a friend here, so the passed-in user can be asked.
		Activity dave = passedIn("U1004", "Dave");
		assertEquals("添加到好友", ((TextView) dave.findViewById(R.id.btn_operate)).getText());
		assertEquals("您的请求已发送", toastAfter(dave, R.id.btn_operate));

		// Passes one's own code with a stale name; after saving, the screen reloads and shows the
		// server's name.
		Activity own = passedIn("U1003", "旧名");
		assertEquals("修改成功", toastAfter(own, R.id.btn_operate));
		assertTrue(AppDriver.waitFor(() -> "Carol".equals(((TextView) own.findViewById(R.id.user_name)).getText().toString()), 5000));
	}

	@Test
	public void aStrangerIsAskedOnceAndTheAvatarPopupClosesWithoutAPicture() {
		// dave has asked alice already, seeded
		AppDriver.storeLogin("dave", "222222");
		// A request from this account to U1001 is already in the Store.
		Activity info = userInfo("U1001");
		// another's avatar is not for changing
		info.findViewById(R.id.user_img).performClick();
		// Tapping another user's avatar starts nothing.
		assertEquals(null, AppDriver.nextStarted());
		assertEquals("您已发送过好友请求，请等待对方处理", toastAfter(info, R.id.btn_operate));

		AppDriver.storeLogin("carol", "111111");
		info = userInfo("U1004");
		assertEquals("您的请求已发送", toastAfter(info, R.id.btn_operate));
		// The request leaves a system message for U1004 in the Store.
		assertTrue(server.Store.filter("sysmsgs", "owner", "U1004").toString().contains("Carol 请求添加您为好友"));

		Activity popup = AppDriver.start(SelectCropPicPopup.class);
		// The callback throws if any picture reaches it, so the cancelled pick below must deliver
		// none.
		SelectCropPicPopup.setClickCallBack(bm -> {
			throw new AssertionError("no picture was chosen");
		});
		popup.findViewById(R.id.btn_popup_pick).performClick();
		Intent album = shadowOf(popup).getNextStartedActivityForResult().intent;
		// A cancelled album result closes the popup.
		shadowOf(popup).receiveResult(album, Activity.RESULT_CANCELED, null);
		assertTrue(popup.isFinishing());
		popup = AppDriver.start(SelectCropPicPopup.class);
		popup.findViewById(R.id.btn_popup_cancel).performClick();
		assertTrue(popup.isFinishing());
		// with no one to take the picture, a tap on pick closes the popup and opens no album
		SelectCropPicPopup.setClickCallBack(null);
		popup = AppDriver.start(SelectCropPicPopup.class);
		popup.findViewById(R.id.btn_popup_pick).performClick();
		assertTrue(popup.isFinishing());
		assertEquals(null, shadowOf(popup).getNextStartedActivityForResult());
	}

	@Test
	public void aFileCopyKeepsAnExistingTargetUnlessToldToOverwrite() throws Exception {
		java.io.File dir = RuntimeEnvironment.getApplication().getCacheDir();
		java.io.File from = new java.io.File(dir, "from.jpg");
		java.io.File to = new java.io.File(dir, "to.jpg");
		java.nio.file.Files.write(from.toPath(), "new".getBytes());
		java.nio.file.Files.write(to.toPath(), "old".getBytes());
		// With overwrite false, an existing target is kept and the copy returns false.
		assertEquals(false, com.velvidex.utility.FileUtility.copyFile(from, to, false));
		assertEquals("old", new String(java.nio.file.Files.readAllBytes(to.toPath())));
		// With overwrite true, the target is replaced and the copy returns true.
		assertEquals(true, com.velvidex.utility.FileUtility.copyFile(from, to, true));
		assertEquals("new", new String(java.nio.file.Files.readAllBytes(to.toPath())));
	}
}
