/*
 * Feeds the scan screen synthetic camera frames and checks what each caller does with the decoded
 * text. frame draws a QR code into a greyscale NV21 buffer. showPreview fires the preview
 * surface's callbacks so the screen opens its camera. scan combines the two and must be called
 * right after a click that starts the scan screen; it returns once that screen is finishing.
 * Encrypted codes are made with the server's own encrypt call, so the tests cover the full round
 * trip through its decrypt.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.EncryptClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

/** Scanning a QR code with the camera, and what each tab does with its text. */
public class ScanTest extends AppTest {

	private static final int WIDTH = 640, HEIGHT = 480; // the camera shadow's preview size

	/** A preview frame (NV21) showing the text as a QR code, or a plain grey frame for null. */
	static byte[] frame(String text) throws Exception {
		// NV21 holds a full-size luminance plane followed by chroma at a quarter of the pixels, so
		// the buffer is 640 x 480 x 3 / 2 = 460800 bytes.
		byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
		// 128 is mid grey for luminance and neutral for chroma. The frame has no colour and no
		// contrast for a reader to find.
		Arrays.fill(data, (byte) 128);
		if (text != null) {
			// A 360 by 360 code fits inside the 480 rows with room to spare. UTF-8 is requested so
			// the Chinese text decodes back unchanged.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			// When the writer returns exactly 360, this leaves (640 - 360) / 2 = 140 columns and
			// (480 - 360) / 2 = 60 rows of grey on each side.
			int left = (WIDTH - code.getWidth()) / 2, top = (HEIGHT - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					// Only the luminance plane is written, at the row times the full width plus
					// the column. Dark modules become 0 and light ones 255.
					data[(top + y) * WIDTH + left + x] = code.get(x, y) ? 0 : (byte) 255;
				}
			}
		}
		return data;
	}

	/** The device makes the preview surface of the scan screen; returns its open camera. */
	static Camera showPreview(CaptureActivity capture) throws Exception {
		SurfaceView preview = capture.findViewById(R.id.preview_view);
		SurfaceHolder holder = preview.getHolder();
		// The fake holder keeps the callbacks the screen registered. Calling surfaceCreated on
		// each plays the system's part of making the surface, which lets the screen open its
		// camera.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The camera is kept in a private field and read by reflection, so the test can drive its
		// preview callback.
		Field field = CaptureActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		// The settle lets the screen start its preview before any frame is sent.
		AppDriver.settle(50);
		return camera;
	}

	/** Opens the scan screen the tab started and points its camera at the text's QR code. */
	static CaptureActivity scan(String text) throws Exception {
		Activity started = AppDriver.follow();
		assertTrue(String.valueOf(started), started instanceof CaptureActivity);
		CaptureActivity capture = (CaptureActivity) started;
		// One frame holding a code is enough for the screen to decode and finish.
		shadowOf(showPreview(capture)).invokePreviewCallback(frame(text));
		assertTrue(AppDriver.waitFor(capture::isFinishing, 5000));
		return capture;
	}

	/**
	 * Asks the server to encrypt the text and returns the detail of its reply, waiting up to 5 s
	 * for it.
	 */
	static String encrypted(String text) {
		String[] code = new String[1];
		EncryptClient.post(EncryptClient.EncryptType.ENCRYPT, text, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				code[0] = new Gson().fromJson(content, ClientResultInfo.class).getDetail();
			}
		});
		assertTrue(AppDriver.waitFor(() -> code[0] != null, 5000));
		return code[0];
	}

	@Test
	public void theMineTabOpensAScannedProductAndShowsUnknownTextInADialog() throws Exception {
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.openTab(5);
		main.findViewById(R.id.mine_item_scan).performClick();
		CaptureActivity capture = (CaptureActivity) AppDriver.follow();
		Camera camera = showPreview(capture);
		// a frame without a code is passed over and the next frame asked for
		shadowOf(camera).invokePreviewCallback(frame(null));
		AppDriver.settle(300);
		// The grey frame decodes to nothing, so the screen stays open and the preview keeps
		// running.
		assertTrue(!capture.isFinishing() && shadowOf(camera).isPreviewing());
		shadowOf(camera).invokePreviewCallback(frame("http://www.qrshop.example/productshow.asp?pid=P3005"));
		assertTrue(AppDriver.waitFor(capture::isFinishing, 5000));
		// Once a code is handled, the camera is released as the screen finishes.
		assertTrue(shadowOf(camera).isReleased());
		Intent product = AppDriver.nextStarted();
		assertEquals(ProductInfoActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("P3005", product.getStringExtra("productid"));

		main.findViewById(R.id.mine_item_scan).performClick();
		scan("周六下午三点，老地方见");
		// Text that matches no known link is shown in a dialog, and nothing is started.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("二维码信息", shadowOf(dialog).getTitle().toString());
		assertEquals("周六下午三点，老地方见", shadowOf(dialog).getMessage().toString());
		assertNull(AppDriver.nextStarted());

		// a link among them is opened in the app's web page on request
		main.findViewById(R.id.mine_item_scan).performClick();
		scan("http://www.vendor.example:35158/img/shop_S2001_cover.png");
		// The positive button opens the link in the app's web page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle(50);
		WebActivity web = (WebActivity) AppDriver.follow();
		assertEquals("http://www.vendor.example:35158/img/shop_S2001_cover.png",
				shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void encryptedShopPersonCircleAndIntroduceCodesAreDecryptedByTheServer() throws Exception {
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.openTab(5);

		// a shop card: the server decrypts "a<user>|b<shop>" and the shop's centre opens
		String shopKey = encrypted("aU1002|bS2003");
		main.findViewById(R.id.mine_item_scan).performClick();
		scan("http://www.qrshop.example/shopdetail.asp?sid=" + shopKey);
		// The application keeps the scanned key, still encrypted, before the shop opens.
		assertTrue(AppDriver.waitFor(() -> VinewApplication.getInstance().getVipIntroduceKey().equals(shopKey), 5000));
		// The shop opens only after the server's decrypt reply arrives, so the intent is polled
		// for.
		Intent shop = waitStarted();
		assertEquals(ShopCenterActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("S2003", shop.getStringExtra("shopid"));

		// a person's card opens that user's info
		main.findViewById(R.id.mine_item_scan).performClick();
		scan("vinew/personcard?uid=" + encrypted("U1002"));
		Intent person = waitStarted();
		assertEquals(UserInfoActivity.class.getName(), person.getComponent().getClassName());
		assertEquals("U1002", person.getStringExtra("usertypefriend"));

		// a circle's card opens that circle
		main.findViewById(R.id.mine_item_scan).performClick();
		scan("vinew/gourp?uid=" + encrypted("C5001"));
		Intent circle = waitStarted();
		assertEquals(CircleInfoActivity.class.getName(), circle.getComponent().getClassName());
		assertEquals("C5001", circle.getStringExtra(CircleInfoActivity.CIRCLE_CODE));

		// an introduction: decrypted, tagged with this user, encrypted again and opened as a page
		main.findViewById(R.id.mine_item_scan).performClick();
		scan("http://www.qrshop.example/introduce.asp?cid=" + encrypted("I7"));
		Intent page = waitStarted();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		// The expected page link is built by encrypting the decrypted id joined by a bar to the
		// scanning user's id with prefix c.
		assertEquals("http://www.qrshop.example/introduce.asp?cid=" + encrypted("I7|cU1001"),
				page.getStringExtra(WebActivity.URL_KEY));

		// an order's code is opened as a page as it is
		main.findViewById(R.id.mine_item_scan).performClick();
		// This link is opened without a server call, so a single read after scan is enough.
		scan("http://www.qrshop.example/order?orderid=O2026120001");
		assertEquals("http://www.qrshop.example/order?orderid=O2026120001",
				AppDriver.nextStarted().getStringExtra(WebActivity.URL_KEY));

		// a code the server can't decrypt does nothing
		main.findViewById(R.id.mine_item_scan).performClick();
		scan("vinew/personcard?uid=nonsense");
		// The decrypt fails on the server, and half a second later nothing has started.
		AppDriver.settle(500);
		assertNull(AppDriver.nextStarted());
	}

	private static Intent waitStarted() {
		Intent[] next = new Intent[1];
		// Each poll consumes the next started intent; the first non-null one is kept in the array
		// and returned.
		assertTrue(AppDriver.waitFor(() -> (next[0] = AppDriver.nextStarted()) != null, 5000));
		return next[0];
	}

	@Test
	public void otherTabsSearchTheTextOrToastItAndLeavingForgetsTheListener() throws Exception {
		MainActivity main = AppDriver.start(MainActivity.class);
		AppDriver.settle(300);
		// Drops what started while the main screen opened, so later reads see only the scans'
		// effects.
		AppDriver.nextStarted();
		// the mall tab registers no listener: the text is only toasted
		main.findViewById(R.id.topbar_btn_scan).performClick();
		scan("青禾书店");
		assertEquals("青禾书店", ShadowToast.getTextOfLatestToast());
		assertNull(AppDriver.nextStarted());

		// Tab 1 is the brand tab, whose listener sends the scanned text to the search list as its
		// keyword.
		main.setCheckedTab(1);
		AppDriver.settle(300);
		main.findViewById(R.id.topbar_btn_scan).performClick();
		scan("咖啡");
		Intent search = AppDriver.nextStarted();
		assertEquals(SearchListActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("咖啡", search.getStringExtra("keyword"));

		// backing out of a scan drops the brand tab's listener, so a later scan from the mall tab toasts
		main.findViewById(R.id.topbar_btn_scan).performClick();
		((CaptureActivity) AppDriver.follow()).onBackPressed();
		main.setCheckedTab(0);
		AppDriver.settle(300);
		main.findViewById(R.id.topbar_btn_scan).performClick();
		scan("云朵咖啡");
		assertEquals("云朵咖啡", ShadowToast.getTextOfLatestToast());
		assertNull(AppDriver.nextStarted());

		// logged out, the mine tab asks for a login first; the scan opened after it still opens a product
		main.setCheckedTab(5);
		AppDriver.settle(300);
		main.findViewById(R.id.mine_item_scan).performClick();
		Activity login = AppDriver.follow();
		assertTrue(login instanceof LoginActivity);
		// After the login the scan screen opens without another tap, so scan follows it directly.
		AppDriver.logIn(login, "dave", "222222");
		scan("http://www.qrshop.example/productshow.asp?pid=P3002");
		Activity product = AppDriver.follow();
		assertTrue(String.valueOf(product), product instanceof ProductInfoActivity);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(product).contains("耶加雪菲手冲"), 5000));
	}
}
