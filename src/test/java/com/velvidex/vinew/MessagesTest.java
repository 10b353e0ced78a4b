package com.velvidex.vinew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.zalvivel.push.BaiduPushMessageReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 27-33: chats, friends, circles, letters, system messages and pushes. */
public class MessagesTest extends AppTest {

	/** Sends a push to the app the way the push service does: a broadcast to its receiver. */
	static void push(String description) {
		Intent intent = new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE);
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), BaiduPushMessageReceiver.class));
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_MESSAGE,
				"{\"title\":\"微牛\",\"description\":\"" + description + "\"}");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/** Logs alice in, opens the VIP tab and taps its message button. */
	private static MessageListActivity openRecentChats() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.start(MainActivity.class);
		main.setCheckedTab(3);
		AppDriver.settle(300);
		AppDriver.nextStarted();
		main.findViewById(R.id.topbar_btn_msg).performClick();
		return (MessageListActivity) AppDriver.follow();
	}

	private static boolean shows(Activity activity, String text) {
		return AppDriver.texts(activity).contains(text);
	}

	@Test
	public void recentChatsShowWhatAContactPushBrings() {
		MessageListActivity list = openRecentChats();
		ListView listView = (ListView) list.findViewById(R.id.message_list);
		assertEquals(0, listView.getCount());

		push("Bob:别迟到哦");
		assertTrue(AppDriver.waitFor(() -> listView.getCount() == 4, 5000));
		// newest conversation first: each with its last message and its unread count
		assertEquals("周末羽毛球 这周六场地换到5号场了 1|可可 周日上午十点书店门口见 1|博哥 别迟到哦 2|设计部同事 下周一的评审材料我放共享盘了",
				rows(listView));

		// the add menu opens, and back closes it before it closes the screen
		View menu = list.findViewById(R.id.msg_add_btn_layout);
		list.findViewById(R.id.topbar_btn_add).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(list.isFinishing());

		// a conversation opens the chat with that friend
		listView.performItemClick(listView.getChildAt(2), 2, 0);
		Intent chat = AppDriver.nextStarted();
		assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("U1002", ((com.velvidex.vinew.bean.ChatMessageInfo) chat.getSerializableExtra("linkinfo")).getFriendId());
	}

	/** Opens the chat with the friend of the given row of the recent chats. */
	private static ChattingActivity openChat(MessageListActivity list, int row) {
		ListView listView = (ListView) list.findViewById(R.id.message_list);
		listView.performItemClick(listView.getChildAt(row), row, 0);
		ChattingActivity chat = (ChattingActivity) AppDriver.follow();
		AppDriver.settle(300);
		return chat;
	}

	@Test
	public void aChatShowsItsMessagesAndSendsTextWithFaces() {
		MessageListActivity list = openRecentChats();
		push("Bob:别迟到哦");
		ListView rows = (ListView) list.findViewById(R.id.message_list);
		assertTrue(AppDriver.waitFor(() -> rows.getCount() == 4, 5000));
		ChattingActivity chat = openChat(list, 2);
		ListView messages = (ListView) chat.findViewById(R.id.chatting_list);
		assertTrue(AppDriver.waitFor(() -> messages.getCount() == 4, 5000));
		assertEquals("博哥", ((TextView) chat.findViewById(R.id.topbar_name)).getText().toString());
		assertTrue(AppDriver.texts(messages).contains("早啊，周末聚餐定在哪家？\n2026-12-10 09:20\n去云朵咖啡楼上那家吧，环境不错"));
		// opening the chat read Bob's two messages: two unread remain (Carol and the circle)
		assertEquals(2, VinewApplication.getInstance().getUnreadedChatMsgCount());

		// an empty message is not sent
		chat.findViewById(R.id.btn_chat_send).performClick();
		assertEquals(4, messages.getCount());

		// a face from the panel, then text, goes out as its code and comes back as its picture
		chat.findViewById(R.id.btn_chat_face).performClick();
		AppDriver.settle(200);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_face_choose_layout).getVisibility());
		android.widget.GridView faces = (android.widget.GridView) ((android.view.ViewGroup) chat
				.findViewById(R.id.viewpager_contains)).getChildAt(0);
		faces.performItemClick(null, 0, 0);
		faces.performItemClick(null, 1, 1);
		faces.performItemClick(null, faces.getCount() - 1, 0); // the delete key takes the second face
		android.widget.EditText edit = (android.widget.EditText) chat.findViewById(R.id.edit_chat_message);
		edit.append("晚上见");
		assertEquals("[f000]晚上见", edit.getText().toString());
		chat.findViewById(R.id.btn_chat_send).performClick();
		assertEquals("", edit.getText().toString());
		assertTrue(AppDriver.waitFor(() -> messages.getCount() == 5
				&& messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.chat_item_progressBar).getVisibility() == View.GONE, 5000));
		TextView sent = (TextView) messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.chat_item_content_txt);
		android.text.Spanned spanned = (android.text.Spanned) sent.getText();
		assertEquals(1, spanned.getSpans(0, spanned.length(), android.text.style.ImageSpan.class).length);
		assertEquals("[f000]晚上见", sent.getText().toString());

		// kept in TbChatMessage: the recent chats show it as Bob's last message, nothing unread
		assertTrue(AppDriver.waitFor(() -> rows(rows).startsWith("博哥 [f000]晚上见|"), 5000));
	}

	/** A list's rows as "name content count|...", from the row views the list shows. */
	static String rows(ListView listView) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View row = listView.getChildAt(i);
			sb.append(i == 0 ? "" : "|").append((visible(row, R.id.name) + " " + visible(row, R.id.msg_content) + " "
					+ visible(row, R.id.unreaded_count)).trim());
		}
		return sb.toString();
	}

	private static String visible(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}
}
