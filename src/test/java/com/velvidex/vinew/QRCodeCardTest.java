/*
 * Checks the two QR card screens by reading back what they draw. qrText decodes the bitmap in the
 * qrcode view with ZXing. decrypted sends the part of the decoded link after sid= to the server's
 * decrypt call. shared reads the text handed to the share chooser. The tests compare the plain
 * text the server returns: ids joined by a bar, each with a one-letter prefix, in an order that
 * differs between the shop card and the referral card.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.EncryptClient;
import com.velvidex.vinew.httpClient.ShopDiscountClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A shop's and a referral's QR card encode the server's encrypted text, and share it. */
public class QRCodeCardTest extends AppTest {

	/** The text of the QR code the card shows, once it is drawn. */
	private static String qrText(Activity card) {
		ImageView view = (ImageView) card.findViewById(R.id.qrcode);
		// The card draws its code asynchronously; until then the view holds no BitmapDrawable.
		assertTrue(AppDriver.waitFor(() -> view.getDrawable() instanceof BitmapDrawable, 5000));
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// getPixels fills ARGB ints row by row with a stride equal to the width, the layout
		// RGBLuminanceSource reads.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		try {
			// HybridBinarizer reduces luminance to black and white before the reader locates and
			// decodes the code.
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		} catch (Exception e) {
			// Any decode failure, such as no code being found, becomes a test failure that keeps
			// the cause.
			throw new AssertionError(e);
		}
	}

	/** What the server decrypts the text after "sid=" of a card's link to. */
	private static String decrypted(String url) {
		String[] reply = new String[1];
		// indexOf plus 4 skips the four characters of sid=, and everything after them is sent.
		// Without sid=, the -1 would make the text start at index 3.
		EncryptClient.post(EncryptClient.EncryptType.DENCRYPT, url.substring(url.indexOf("sid=") + 4),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// The raw reply is only stored here; it is parsed on the test thread after
						// the wait.
						reply[0] = content;
					}
				});
		assertTrue(AppDriver.waitFor(() -> reply[0] != null, 5000));
		return new Gson().fromJson(reply[0], ClientResultInfo.class).getDetail();
	}

	/** The text the share chooser was asked to send. */
	private static String shared(Activity card) {
		// The earlier result is dropped, so the next read is the intent the share button starts.
		AppDriver.nextStarted();
		card.findViewById(R.id.topbar_btn_share).performClick();
		Intent chooser = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT, whose EXTRA_TEXT is the shared
		// text.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void theShopCardFromTheShopsDiscountsEncodesTheShopAndTheUser() {
		AppDriver.storeLogin("alice", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDiscountAllActivity.class);
		intent.putExtra(ShopDiscountAllActivity.GET_DETAIL_FUNC_TYPE_KEY, ShopDiscountClient.GetShopDiscountDetailType.DISCOUNT_LIST.value);
		intent.putExtra(ShopDiscountAllActivity.SHOP_DISCOUNT_ITEM_ID_KEY, "S2001");
		ShopDiscountAllActivity discounts = AppDriver.start(ShopDiscountAllActivity.class, intent);
		AppDriver.nextStarted();
		// The shop image does nothing until the discounts arrive, so it is clicked until a click
		// starts something. It is then clicked once more, so there is a card to follow.
		assertTrue(AppDriver.waitFor(() -> {
			discounts.findViewById(R.id.shop_img).performClick();
			return AppDriver.nextStarted() != null;
		}, 5000));
		discounts.findViewById(R.id.shop_img).performClick();
		Activity card = AppDriver.follow();
		assertTrue(card instanceof ShopQRCodeCardActivity);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(card).contains("点击查看全部优惠"), 5000));
		assertTrue(AppDriver.texts(card).contains("云朵咖啡\n手冲咖啡与轻食，安静的街角小店\n云朵咖啡会员：每消费1元积1分，每月会员日全场九折，点击查看全部优惠"));
		assertTrue(AppDriver.texts(card).contains("好友扫描二维码，快速进入心水店铺"));

		String url = qrText(card);
		assertTrue(url, url.startsWith("http://www.shop.example/shopdetail.asp?sid="));
		// Logged in, the shop card encodes the shop id first, with prefix b, and the user id
		// second, with prefix a.
		assertEquals("bS2001|aU1001", decrypted(url));
		// The shared text is the shop's name and summary, followed directly by the card's link.
		assertEquals("【云朵咖啡-微牛店】手冲咖啡与轻食，安静的街角小店" + url, shared(card));

		// The text under the card opens all of the shop's discounts, keyed by the same shop id.
		card.findViewById(R.id.msg).performClick();
		Intent all = AppDriver.nextStarted();
		assertEquals(ShopDiscountAllActivity.class.getName(), all.getComponent().getClassName());
		assertEquals("S2001", all.getStringExtra(ShopDiscountAllActivity.SHOP_DISCOUNT_ITEM_ID_KEY));
	}

	@Test
	public void theReferralCardOfAUsersCardEncodesTheUserAndTheShop() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.openTab(2);
		ListView cards = ((com.handmark.pulltorefresh.library.PullToRefreshListView) main.findViewById(R.id.redemption_list)).getRefreshableView();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(cards).contains("青禾书店"), 5000));
		View row = PointsTest.row(cards, "青禾书店");
		// The toggle expands the row and reveals its hidden buttons, the referral button among
		// them.
		row.findViewById(R.id.expandable_toggle_layout).performClick();
		AppDriver.nextStarted();
		row.findViewById(R.id.btn_company_referrals).performClick();
		Activity card = AppDriver.follow();
		assertTrue(card instanceof IntroduceQRCodeCardActivity);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(card).contains("青禾书店会员"), 5000));
		assertTrue(AppDriver.texts(card).contains("青禾书店\n人文社科与童书，周末有读书会\n青禾书店会员：购书享积分"));

		String url = qrText(card);
		assertTrue(url, url.startsWith("http://www.shop-portal.example/shopdetail.asp?sid="));
		// The referral card puts the user first and the shop second, the reverse of the shop card.
		assertEquals("aU1001|bS2002", decrypted(url));
		// The referral's shared text is only the shop's summary, followed by the link.
		assertEquals("人文社科与童书，周末有读书会" + url, shared(card));
	}

	@Test
	public void loggedOutTheShopCardEncodesTheShopAloneAndShowsNoIntroduction() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopQRCodeCardActivity.class);
		intent.putExtra(ShopQRCodeCardActivity.KEY_NAME, "青禾书店");
		intent.putExtra(ShopQRCodeCardActivity.KEY_COMPANY_ID, "S2002");
		ShopQRCodeCardActivity card = AppDriver.start(ShopQRCodeCardActivity.class, intent);
		// Without a login, only the shop part is encoded and the link to all discounts is hidden.
		assertEquals("bS2002", decrypted(qrText(card)));
		assertFalse(card.findViewById(R.id.msg).isShown());
	}
}
