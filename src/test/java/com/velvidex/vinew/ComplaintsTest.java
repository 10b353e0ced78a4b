/*
 * The first test walks a complaint end to end through the UI, then reads the outbox with
 * LetterClient directly. It goes from the VIP tab's service grid to the shop list and its search,
 * then to the edit screen, its checks, a picture attached through the picker, and the send. The
 * second test opens the edit screen straight from an intent naming a shop the server doesn't know.
 * It checks that a picture can be taken off again and that the server refuses the complaint. Both
 * tests store a login first, so the app's clients carry the token.
 */
package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velvidex.vinew.httpClient.LetterClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A complaint to one of the user's shops, its picture included, reaches the mailbox. */
public class ComplaintsTest extends AppTest {

	@Test
	public void aComplaintWithAPictureGoesToTheShopAndShowsInTheOutbox() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.openTab(3);
		// the fifth service: 意见反馈
		((GridView) main.findViewById(R.id.vip_item_grid)).performItemClick(null, 4, 4);
		Activity shops = AppDriver.follow();
		assertTrue(shops instanceof ComplaintsShopActivity);
		ListView list = PointsTest.list(shops, R.id.search_shop_list);
		// Waiting for the last of the three shops means the load has ended; the next line then
		// checks their order.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("星河数码"), 5000));
		assertTrue(AppDriver.texts(list).contains("云朵咖啡\n青禾书店\n星河数码"));
		((EditText) shops.findViewById(R.id.edit_search_shop)).setText("书");
		shops.findViewById(R.id.btn_search_shop).performClick();
		// The search reloads the list; the wait ends once the non-matching shop has gone and the
		// matching one remains.
		assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(list).contains("云朵咖啡")
				&& AppDriver.texts(list).contains("青禾书店"), 5000));
		View row = PointsTest.row(list, "青禾书店");
		// The row's position is taken from the list itself, so the click reaches the listener at
		// the row the test found.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Activity edit = AppDriver.follow();
		assertTrue(edit instanceof ComplaintsEditActivity);
		assertTrue(AppDriver.texts(edit).contains("投诉信"));
		// The edit screen is addressed to the shop that was tapped.
		assertEquals("青禾书店", ((TextView) edit.findViewById(R.id.linkman)).getText().toString());

		// no title yet: the field says so and nothing is sent
		EditText title = (EditText) edit.findViewById(R.id.title);
		edit.findViewById(R.id.topbar_btn_send).performClick();
		assertEquals("投诉标题不能未空", title.getError().toString());
		title.setText("预订的书迟迟未到");
		((EditText) edit.findViewById(R.id.content)).setText("十二月初预订的精装版到现在还没有通知取书。");

		edit.findViewById(R.id.ic_attach_operate).performClick();
		Activity picker = AppDriver.follow();
		assertTrue(picker instanceof SelectPicPopup);
		picker.findViewById(R.id.btn_popup_pick).performClick();
		// peek leaves the request queued, because receiveResult looks the request up by this
		// intent to find its request code.
		Intent album = shadowOf(picker).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		Intent picked = new Intent();
		// The bitmap goes in the "data" extra. The picker hands it on to the edit screen, whose
		// attachment view then shows.
		picked.putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		shadowOf(picker).receiveResult(album, Activity.RESULT_OK, picked);
		assertTrue(edit.findViewById(R.id.ic_attach).isShown());
		// a picker with no one to take the picture closes without opening the album
		SelectPicPopup.setClickCallBack(null);
		Activity unbound = AppDriver.start(SelectPicPopup.class);
		// An empty loop drains every queued for-result intent, so the check below sees only what
		// the click starts.
		while (shadowOf(unbound).getNextStartedActivityForResult() != null) {
		}
		unbound.findViewById(R.id.btn_popup_pick).performClick();
		assertTrue(unbound.isFinishing());
		assertEquals(null, shadowOf(unbound).getNextStartedActivityForResult());

		edit.findViewById(R.id.topbar_btn_send).performClick();
		// The send is asynchronous; the success toast marks the server's reply, and the screen
		// closes after it.
		assertTrue(AppDriver.waitFor(() -> "投诉成功，可在“信件”查看".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(edit.isFinishing());

		// the mailbox's own request: the outbox holds the complaint to the shop with its picture
		String[] outbox = new String[1];
		LetterClient.postGetLetter("1", "0", 0, 20, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				outbox[0] = content;
			}
		});
		assertTrue(AppDriver.waitFor(() -> outbox[0] != null, 5000));
		assertTrue(outbox[0], outbox[0].contains("\"title\":\"预订的书迟迟未到\""));
		// (?s) lets "." span newlines. The pattern needs title, then rcv, then imgurl in that
		// order, and the picture's URL must be an http one ending in upload plus digits and
		// ".png", which shows the picture was uploaded.
		assertTrue(outbox[0], outbox[0].matches("(?s).*\"title\":\"预订的书迟迟未到\".*\"rcv\":\"青禾书店\".*\"imgurl\":\"http[^\"]+/upload\\d+\\.png\".*"));
	}

	@Test
	public void aPictureCanBeTakenOffAgainAndAnUnknownShopIsRefused() {
		AppDriver.storeLogin("alice", "123456");
		// Passing the shop's id and name as extras skips the search screen entirely.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ComplaintsEditActivity.class);
		intent.putExtra(ComplaintsEditActivity.COMPLAINTS_INFO_LINKMAN_ID, "S9999");
		intent.putExtra(ComplaintsEditActivity.COMPLAINTS_INFO_LINKMAN_NAME, "已关闭的店");
		ComplaintsEditActivity edit = AppDriver.start(ComplaintsEditActivity.class, intent);
		// With a recipient given in the intent, the button for adding one stays hidden.
		assertFalse(edit.findViewById(R.id.btn_letter_edit_linkman_add).isShown());
		// Calling the callback directly stands for the picker delivering a picture.
		edit.onCallBackListener(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		assertTrue(edit.findViewById(R.id.ic_attach).isShown());
		// While a picture is attached, this control removes it rather than opening the picker, as
		// the empty intent queue below confirms.
		edit.findViewById(R.id.ic_attach_operate).performClick();
		assertFalse(edit.findViewById(R.id.ic_attach).isShown());
		assertEquals(null, AppDriver.nextStarted());

		EditText content = (EditText) edit.findViewById(R.id.content);
		((EditText) edit.findViewById(R.id.title)).setText("服务态度");
		edit.findViewById(R.id.topbar_btn_send).performClick();
		// The title is set but the content is not, so this time the content field carries the
		// error.
		assertEquals("投诉内容不能未空", content.getError().toString());
		content.setText("店员态度很差");
		edit.findViewById(R.id.topbar_btn_send).performClick();
		assertTrue(AppDriver.waitFor(() -> "商户不存在".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// After the refusal the screen stays open, so the user can still edit.
		assertFalse(edit.isFinishing());
	}
}
