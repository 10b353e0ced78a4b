/*
 * Exercises chats, friends, circles, letters, system messages and pushes against the server
 * through the real screens and clients. Pushes go in as broadcasts to the push receiver, and the
 * app then fetches from the server. That is why most checks poll with AppDriver.waitFor. Helpers
 * read rows from plain and pull-to-refresh lists into strings: rows, ptrRows, column and
 * listTexts. Tests that need two accounts switch logins with storeLogin between steps.
 */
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

/** Chats, friends, circles, letters, system messages and pushes. */
public class MessagesTest extends AppTest {

	/** Sends a push to the app the way the push service does: a broadcast to its receiver. */
	static void push(String description) {
		// The intent is made explicit with a component, so only the app's push receiver gets it.
		Intent intent = new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE);
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), BaiduPushMessageReceiver.class));
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_MESSAGE,
				description == null ? "{\"title\":\"微牛\"}" : "{\"title\":\"微牛\",\"description\":\"" + description + "\"}");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Runs the main looper until it is idle, so the receiver has handled the broadcast before
		// push() returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Logs alice in, opens the VIP tab and taps its message button. */
	private static MessageListActivity openRecentChats() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		// Tab 3's top bar carries the message button that opens the recent chats.
		MainActivity main = AppDriver.openTab(3);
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
		// Nothing is listed before a push, because the recent chats come from the local store,
		// which starts empty here.
		assertEquals(0, listView.getCount());

		push("Bob:别迟到哦");
		// The push makes the app fetch the account's messages. The list then holds four
		// conversations, with rows read by rows() as name, last message and unread count.
		assertTrue(AppDriver.waitFor(() -> listView.getCount() == 4, 5000));
		// newest conversation first: each with its last message and its unread count
		assertEquals("周末羽毛球 这周六场地换到5号场了 1|可可 周日上午十点书店门口见 1|博哥 别迟到哦 2|设计部同事 下周一的评审材料我放共享盘了",
				rows(listView));

		// the add menu opens, and back closes it before it closes the screen
		View menu = list.findViewById(R.id.msg_add_btn_layout);
		list.findViewById(R.id.topbar_btn_add).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Back first hides the open add menu and leaves the screen running; only a back with the
		// menu closed would finish it.
		list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(list.isFinishing());

		// a conversation opens the chat with that friend
		listView.performItemClick(listView.getChildAt(2), 2, 0);
		Intent chat = AppDriver.nextStarted();
		assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen receives its peer as a ChatMessageInfo under "linkinfo"; row 2 is the
		// conversation with U1002.
		assertEquals("U1002", ((com.velvidex.vinew.bean.ChatMessageInfo) chat.getSerializableExtra("linkinfo")).getFriendId());
	}

	/** Opens the chat with the friend of the given row of the recent chats. */
	private static ChattingActivity openChat(MessageListActivity list, int row) {
		ListView listView = (ListView) list.findViewById(R.id.message_list);
		listView.performItemClick(listView.getChildAt(row), row, 0);
		ChattingActivity chat = (ChattingActivity) AppDriver.follow();
		// Gives the chat screen time to load its stored messages.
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
		// Sending with an empty field adds no row.
		assertEquals(4, messages.getCount());

		// a face from the panel, then text, goes out as its code and comes back as its picture
		chat.findViewById(R.id.btn_chat_face).performClick();
		AppDriver.settle(200);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_face_choose_layout).getVisibility());
		android.widget.GridView faces = (android.widget.GridView) ((android.view.ViewGroup) chat
				.findViewById(R.id.viewpager_contains)).getChildAt(0);
		// Taps face 0, then face 1. The last grid item is the delete key, which removes the face
		// code just inserted, so only the first face's code stays before the typed text.
		faces.performItemClick(null, 0, 0);
		faces.performItemClick(null, 1, 1);
		faces.performItemClick(null, faces.getCount() - 1, 0); // the delete key takes the second face
		android.widget.EditText edit = (android.widget.EditText) chat.findViewById(R.id.edit_chat_message);
		edit.append("晚上见");
		assertEquals("[f000]晚上见", edit.getText().toString());
		chat.findViewById(R.id.btn_chat_send).performClick();
		// The send clears the field at once, before the reply arrives.
		assertEquals("", edit.getText().toString());
		// The new row shows a progress bar until the send completes; GONE means the server
		// accepted it.
		assertTrue(AppDriver.waitFor(() -> messages.getCount() == 5
				&& messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.chat_item_progressBar).getVisibility() == View.GONE, 5000));
		TextView sent = (TextView) messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.chat_item_content_txt);
		android.text.Spanned spanned = (android.text.Spanned) sent.getText();
		// The face code stays in the text but is drawn as one ImageSpan.
		assertEquals(1, spanned.getSpans(0, spanned.length(), android.text.style.ImageSpan.class).length);
		assertEquals("[f000]晚上见", sent.getText().toString());

		// kept in TbChatMessage: the recent chats show it as Bob's last message, nothing unread
		assertTrue(AppDriver.waitFor(() -> rows(rows).startsWith("博哥 [f000]晚上见|"), 5000));
	}

	/** The ids of messages, as "id:content" with "|" between. */
	private static String ids(java.util.List<com.velvidex.vinew.bean.ChatMessageInfo> list) {
		StringBuilder sb = new StringBuilder();
		for (com.velvidex.vinew.bean.ChatMessageInfo info : list) {
			sb.append(sb.length() == 0 ? "" : "|").append(info.getId()).append(':').append(info.getContent());
		}
		return sb.toString();
	}

	@Test
	public void storedChatIdsOfMoreDigitsCountAsLater() {
		// Works on the DAO directly, without screens, to check how ids stored as text are ordered.
		AppDriver.awaitStartup();
		com.velvidex.vinew.database.ChatMessageDAO dao = new com.velvidex.vinew.database.ChatMessageDAO(
				VinewApplication.getInstance().getDatabaseProvider());
		// ids 8 to 11 from a friend, 7 and 12 in a circle, kept as the text the server sends
		for (String id : new String[] { "8", "9", "10", "11", "7", "12" }) {
			com.velvidex.vinew.bean.ChatMessageInfo info = new com.velvidex.vinew.bean.ChatMessageInfo();
			boolean circle = id.equals("7") || id.equals("12");
			info.setId(id);
			info.setTime("2026-12-10 09:12");
			info.setUserId("U1009");
			info.setUserUrl("");
			info.setGroupId(circle ? "C5009" : "0");
			info.setFriendId(circle ? "U1003" : "U1002");
			info.setFriendUrl("");
			info.setType("0");
			info.setContent("m" + id);
			assertTrue(dao.insert(info));
		}
		// the next receive starts after 12, the recent chats show each one's latest, newest first
		assertEquals("12", dao.getMaxMsgIdByUser("U1009"));
		// One row for each conversation, with its latest message and the newest conversation
		// first: 12 from the circle, then 11 from the friend.
		assertEquals("12:m12|11:m11", ids(dao.getChatMessageList("U1009")));
		// a chat's pages go back from its newest message, each page oldest first
		assertEquals("10:m10|11:m11", ids(dao.getChatMessageList("U1009", "0", "U1002", 0, 2)));
		assertEquals("8:m8|9:m9", ids(dao.getChatMessageList("U1009", "0", "U1002", 2, 2)));
		// All four stored friend messages count as unread, oldest first; the circle's two are not
		// included.
		assertEquals("8:m8|9:m9|10:m10|11:m11", ids(dao.getUnreadedChatMessageList("U1009", "0", "U1002")));
	}

	/** The texts of a pull-to-refresh list's rows (not its empty header and footer), one row a line. */
	static String ptrRows(int listId, Activity activity) {
		// The pull-to-refresh view wraps a ListView that holds its own header and footer.
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) activity.findViewById(listId))
				.getRefreshableView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			String row = AppDriver.texts(list.getChildAt(i)).trim().replace('\n', ' ');
			// Rows with no text, such as the library's loading header and footer, are left out, so
			// an empty list gives "".
			sb.append(row.isEmpty() ? "" : row + "\n");
		}
		return sb.toString();
	}

	/** Taps the index-th row (0 = first item) of a pull-to-refresh list. */
	static void tapRow(int listId, Activity activity, int index) {
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) activity.findViewById(listId))
				.getRefreshableView();
		// ListView positions count header views, so the index is shifted past them; without this
		// the tap would land one row early.
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	@Test
	public void friendsListFiltersAndPicksAFriendToChatWith() {
		MessageListActivity list = openRecentChats();
		list.findViewById(R.id.topbar_btn_add).performClick();
		list.findViewById(R.id.btn_msg_add_by_linkman).performClick();
		LinkManListActivity friends = (LinkManListActivity) AppDriver.follow();
		// Friends show with their index letter. The server returns two, and the list waits until
		// both rows are drawn.
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.linkman_list, friends).equals("B 博哥\nC 可可\n"), 5000));

		android.widget.EditText search = (android.widget.EditText) friends.findViewById(R.id.edit_search_linkman);
		// Typing filters the loaded list locally; settle lets the filter apply.
		search.setText("可");
		AppDriver.settle(100);
		assertEquals("C 可可\n", ptrRows(R.id.linkman_list, friends));
		// a reload keeps to the search typed
		com.handmark.pulltorefresh.library.PullToRefreshListView pull = friends.findViewById(R.id.linkman_list);
		// A pull refresh reloads from the server and must apply the typed filter again rather than
		// showing everyone.
		pull.setRefreshing();
		assertTrue(AppDriver.waitFor(() -> !pull.isRefreshing(), 5000));
		AppDriver.settle(100);
		assertEquals("C 可可\n", ptrRows(R.id.linkman_list, friends));
		search.setText("没有这个人");
		AppDriver.settle(100);
		assertEquals("", ptrRows(R.id.linkman_list, friends));
		search.setText("");
		AppDriver.settle(100);

		// picking a friend closes the list and opens the chat with them
		tapRow(R.id.linkman_list, friends, 1);
		assertTrue(friends.isFinishing());
		Intent chat = AppDriver.nextStarted();
		assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
		com.velvidex.vinew.bean.ChatMessageInfo link = (com.velvidex.vinew.bean.ChatMessageInfo) chat.getSerializableExtra("linkinfo");
		// The chosen friend's id and memo name, and the logged-in user's id, are handed to the
		// chat.
		assertEquals("U1003 可可 U1001", link.getFriendId() + " " + link.getFriendMemo() + " " + link.getUserId());
	}

	@Test
	public void sideBarGivenAListBeforeItsAdapterTakesATouch() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		LinkManListActivity friends = AppDriver.start(LinkManListActivity.class);
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.linkman_list, friends).equals("B 博哥\nC 可可\n"), 5000));
		ListView shown = ((com.handmark.pulltorefresh.library.PullToRefreshListView) friends.findViewById(R.id.linkman_list))
				.getRefreshableView();
		// a list with a header that gets the friends' adapter only after the bar has it
		ListView list = new ListView(friends);
		list.addHeaderView(new View(friends));
		com.velvidex.view.ListSideBar bar = (com.velvidex.view.ListSideBar) friends.findViewById(R.id.linkman_list_sideBar);
		bar.setListView(list);
		// The shown list's adapter is wrapped because of its headers; the inner adapter is reused
		// so the new list wraps it again around its own header.
		list.setAdapter(((android.widget.HeaderViewListAdapter) shown.getAdapter()).getWrappedAdapter());
		// A touch down at the bar's top edge must be consumed without throwing.
		assertTrue(bar.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0)));
	}

	/** Posts with the app's own client and returns the reply's detail once it has come. */
	static String reply(java.util.function.Consumer<com.loopj.android.http.AsyncHttpResponseHandler> call) {
		// A one-element array lets the anonymous handler hand the reply text back to this method.
		final String[] content = new String[1];
		call.accept(new com.loopj.android.http.AsyncHttpResponseHandler() {
			// Only the success callback stores anything. On failure the slot stays null and the
			// five-second wait fails the test.
			@Override
			public void onSuccess(String c) {
				content[0] = c;
			}
		});
		assertTrue(AppDriver.waitFor(() -> content[0] != null, 5000));
		// The reply is JSON in the app's ClientResultInfo shape, and its detail message is what
		// the tests compare.
		return new com.google.gson.Gson().fromJson(content[0], com.velvidex.vinew.bean.ClientResultInfo.class).getDetail();
	}

	@Test
	public void renamedAndDeletedFriendsShowInTheFriendsList() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		// what the friend's info screen sends to rename and to delete a friend
		assertEquals("修改成功", reply(h -> com.velvidex.vinew.httpClient.FriendClient.postSaveFriendName("U1003", "小可", h)));
		// A blank memo is refused by the server, not the client.
		assertEquals("备注名不能为空", reply(h -> com.velvidex.vinew.httpClient.FriendClient.postSaveFriendName("U1002", " ", h)));
		assertEquals("删除好友成功", reply(h -> com.velvidex.vinew.httpClient.FriendClient.postManageFriend(
				com.velvidex.vinew.httpClient.FriendClient.FriendType.TYPE_PERSONAL, "U1002",
				com.velvidex.vinew.httpClient.FriendClient.OperateType.TYPE_DELETE, "", h)));
		// After the delete, renaming the same friend is refused because the friendship no longer
		// exists.
		assertEquals("对方不是您的好友", reply(h -> com.velvidex.vinew.httpClient.FriendClient.postSaveFriendName("U1002", "博哥", h)));

		LinkManListActivity friends = AppDriver.start(LinkManListActivity.class);
		// Only the renamed friend remains, listed under its new memo name.
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.linkman_list, friends).equals("C 小可\n"), 5000));
	}

	@Test
	public void searchFindsPeopleAndCircles() {
		MessageListActivity list = openRecentChats();
		list.findViewById(R.id.topbar_btn_add).performClick();
		list.findViewById(R.id.btn_msg_add_by_search).performClick();
		LinkSearchActivity search = (LinkSearchActivity) AppDriver.follow();

		((TextView) search.findViewById(R.id.edit_search_friend)).setText("o");
		search.findViewById(R.id.btn_search_friend).performClick();
		// "o" matches two friends by name, and a friend's row shows the signature next to the
		// name.
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.search_friend_list, search).equals("博哥 喜欢游戏\n可可\n"), 5000));
		((TextView) search.findViewById(R.id.edit_search_friend)).setText("nobody");
		search.findViewById(R.id.btn_search_friend).performClick();
		// A search without results gives nothing to wait for, so a fixed settle stands in for the
		// reply.
		AppDriver.settle(500);
		assertEquals("", ptrRows(R.id.search_friend_list, search));

		// someone who is no friend yet opens their info, where they can be added
		((TextView) search.findViewById(R.id.edit_search_friend)).setText("dave");
		search.findViewById(R.id.btn_search_friend).performClick();
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.search_friend_list, search).equals("Dave\n"), 5000));
		tapRow(R.id.search_friend_list, search, 0);
		Intent info = AppDriver.nextStarted();
		assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
		// A person who is not a friend opens the user info screen, which receives the person's id
		// under "usertypefriend".
		assertEquals("U1004", info.getStringExtra("usertypefriend"));

		// circles: one of mine goes back to chat in it, another opens its info to join
		((android.widget.RadioButton) search.findViewById(R.id.topbar_radio_search_circle)).setChecked(true);
		assertEquals(View.VISIBLE, search.findViewById(R.id.edit_search_circle_layout).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.edit_search_friend_layout).getVisibility());
		((TextView) search.findViewById(R.id.edit_search_circle)).setText("书");
		search.findViewById(R.id.btn_search_circle).performClick();
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.search_circle_list, search).equals("读书分享会 每月共读一本书\n"), 5000));
		// A circle the user is not in opens its info screen with its code, where it can be joined.
		tapRow(R.id.search_circle_list, search, 0);
		Intent circle = AppDriver.nextStarted();
		assertEquals(CircleInfoActivity.class.getName(), circle.getComponent().getClassName());
		assertEquals("C5004", circle.getStringExtra("circlecode"));

		((TextView) search.findViewById(R.id.edit_search_circle)).setText("C5001");
		search.findViewById(R.id.btn_search_circle).performClick();
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.search_circle_list, search).startsWith("周末羽毛球"), 5000));
		// A circle the user belongs to goes straight to its group chat, identified by the group id
		// in "linkinfo".
		tapRow(R.id.search_circle_list, search, 0);
		Intent chat = AppDriver.nextStarted();
		assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("C5001", ((com.velvidex.vinew.bean.ChatMessageInfo) chat.getSerializableExtra("linkinfo")).getGroupId());
	}

	/**
	 * Reads the current text of a TextView on the given screen.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void circlesAreListedCreatedAndGainInvitedMembers() {
		MessageListActivity list = openRecentChats();
		MyCircleListActivity mine = openMyCircles(list);
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.circle_list, mine).equals("周末羽毛球\n设计部同事\n"), 5000));

		mine.findViewById(R.id.topbar_btn_add).performClick();
		CreateCircleActivity create = (CreateCircleActivity) AppDriver.follow();
		// name first, then type: each missing one is pointed out on its field
		create.findViewById(R.id.btn_save).performClick();
		assertEquals("请输入圈子名称", String.valueOf(((TextView) create.findViewById(R.id.circle_name)).getError()));
		((TextView) create.findViewById(R.id.circle_name)).setText("夜跑团");
		create.findViewById(R.id.btn_save).performClick();
		assertEquals("请选择圈子类型", String.valueOf(((TextView) create.findViewById(R.id.circle_type)).getError()));
		create.findViewById(R.id.circle_type_layout).performClick();
		// Item 1 of the type dialog is the type the info screen later shows for this circle.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((TextView) create.findViewById(R.id.circle_memo)).setText("每晚八点西湖边");
		create.findViewById(R.id.btn_save).performClick();
		assertTrue(AppDriver.waitFor(create::isFinishing, 5000));
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

		// After creating the circle the app opens the new circle's info, where the creator is
		// master and the only member.
		CircleInfoActivity info = (CircleInfoActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> text(info, R.id.circle_man).equals("1"), 5000));
		assertEquals("夜跑团 C9001 Alice 朋友圈 每晚八点西湖边 解散圈子", text(info, R.id.circle_name) + " " + text(info, R.id.circle_code)
				+ " " + text(info, R.id.circle_master) + " " + text(info, R.id.circle_type) + " "
				+ text(info, R.id.circle_memo) + " " + text(info, R.id.btn_operate));

		// invite: the chosen friends join, and the member count follows
		info.findViewById(R.id.circle_invite).performClick();
		LinkManChooseListActivity choose = (LinkManChooseListActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.linkman_list, choose).equals("B 博哥\nC 可可\n"), 5000));
		// Checks the first friend; submit then closes the chooser and sends the invitation.
		tapRow(R.id.linkman_list, choose, 0);
		choose.findViewById(R.id.topbar_btn_submit).performClick();
		assertTrue(choose.isFinishing());
		assertTrue(AppDriver.waitFor(() -> text(info, R.id.circle_man).equals("2"), 5000));
		assertEquals("邀请成功", ShadowToast.getTextOfLatestToast());

		info.findViewById(R.id.circle_man_layout).performClick();
		CircleManListActivity members = (CircleManListActivity) AppDriver.follow();
		// The member list puts the master first, marked as such, followed by the invited friend.
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.linkman_list, members).equals("群主 Alice\n博哥\n"), 5000));

		// the new circle is among mine
		list.findViewById(R.id.topbar_btn_add).performClick();
		list.findViewById(R.id.btn_msg_add_by_group).performClick();
		MyCircleListActivity again = (MyCircleListActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.circle_list, again).equals("周末羽毛球\n设计部同事\n夜跑团\n"), 5000));
	}

	private static MyCircleListActivity openMyCircles(MessageListActivity list) {
		list.findViewById(R.id.topbar_btn_add).performClick();
		list.findViewById(R.id.btn_msg_add_by_group).performClick();
		return (MyCircleListActivity) AppDriver.follow();
	}

	/** Carol writes in the badminton circle from her phone; the push makes the app fetch it. */
	private static void carolWritesInTheBadmintonCircle() {
		// Posts the circle message as the other account through the app's client, then restores
		// the first login. The push that follows makes the app fetch as the account that receives
		// the message.
		AppDriver.storeLogin("carol", "111111");
		assertTrue(reply(h -> com.velvidex.vinew.httpClient.ChatMessageClient.postPushChatMsg("1", "C5001", "0", "我也带水", h))
				.contains("我也带水"));
		AppDriver.storeLogin("alice", "123456");
		push("Carol:我也带水");
	}

	@Test
	public void aMessageArrivingInAnOpenChatShowsAtOnceAndIsRead() {
		MessageListActivity list = openRecentChats();
		push("Bob:别迟到哦");
		ListView rows = (ListView) list.findViewById(R.id.message_list);
		assertTrue(AppDriver.waitFor(() -> rows.getCount() == 4, 5000));
		// Row 0 of the recent chats is the badminton circle.
		ChattingActivity chat = openChat(list, 0); // the badminton circle
		ListView messages = (ListView) chat.findViewById(R.id.chatting_list);
		assertTrue(AppDriver.waitFor(() -> messages.getCount() == 3, 5000));
		assertEquals("周末羽毛球", text(chat, R.id.topbar_name));

		carolWritesInTheBadmintonCircle();
		assertTrue(AppDriver.waitFor(() -> messages.getCount() == 4, 5000));
		AppDriver.settle(200);
		// The fetched message is appended to the open chat without reopening it.
		assertTrue(AppDriver.texts(messages).endsWith("我也带水\n"));
		// read while open: nothing unread in the circle, Bob's and Carol's own chats still are
		assertTrue(AppDriver.waitFor(() -> rows(rows).startsWith("周末羽毛球 我也带水|"), 5000));
		// The circle's new message is read because its chat is open; the unread count keeps the
		// other conversations' messages.
		assertEquals(3, VinewApplication.getInstance().getUnreadedChatMsgCount());
	}

	@Test
	public void aMessageArrivingInACircleOpenedFromMyCirclesShowsAtOnce() {
		MessageListActivity list = openRecentChats();
		MyCircleListActivity mine = openMyCircles(list);
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.circle_list, mine).startsWith("周末羽毛球\n"), 5000));
		// A circle opened from my circles builds its chat from the circle list row, not from a
		// recent chat, and must still receive the new message.
		tapRow(R.id.circle_list, mine, 0);
		ChattingActivity chat = (ChattingActivity) AppDriver.follow();
		ListView messages = (ListView) chat.findViewById(R.id.chatting_list);
		assertEquals("周末羽毛球", text(chat, R.id.topbar_name));

		carolWritesInTheBadmintonCircle();
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(messages).endsWith("我也带水\n"), 5000));
	}

	@Test
	public void aChatOrACircleNotYetThereTakesInputWithoutFailing() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		// Started with no "linkinfo" extra, the chat has no peer. Sending and the contact button
		// must do nothing rather than fail, and no activity is started.
		ChattingActivity chat = AppDriver.start(ChattingActivity.class);
		((TextView) chat.findViewById(R.id.edit_chat_message)).setText("你好");
		chat.findViewById(R.id.btn_chat_send).performClick();
		chat.findViewById(R.id.topbar_btn_linkman).performClick();
		assertEquals(null, AppDriver.nextStarted());

		// typed before the circle has come
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CircleInfoActivity.class);
		CircleInfoActivity info = AppDriver.start(CircleInfoActivity.class, intent.putExtra("circlecode", "C5004"));
		((TextView) info.findViewById(R.id.circle_name)).setText("羽毛球");
		assertTrue(AppDriver.waitFor(() -> text(info, R.id.circle_code).equals("C5004"), 5000));
		assertEquals("加入圈子", text(info, R.id.btn_operate));
	}

	/**
	 * Starts the circle info screen for a code and waits until the server's data has filled the
	 * code field.
	 */
	private static CircleInfoActivity circleInfo(String code) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CircleInfoActivity.class);
		intent.putExtra("circlecode", code);
		CircleInfoActivity info = AppDriver.start(CircleInfoActivity.class, intent);
		assertTrue(AppDriver.waitFor(() -> text(info, R.id.circle_code).equals(code), 5000));
		return info;
	}

	@Test
	public void theCircleButtonActsByRole() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		// not a member: asks to join, once
		CircleInfoActivity other = circleInfo("C5004");
		assertEquals("加入圈子", text(other, R.id.btn_operate));
		// For a non-member the fields are disabled, so only the button acts.
		assertFalse(other.findViewById(R.id.circle_name).isEnabled());
		other.findViewById(R.id.btn_operate).performClick();
		assertTrue(AppDriver.waitFor(() -> "您的请求已发送".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// A second join request while the first is pending is answered by the server with a
		// waiting message.
		other.findViewById(R.id.btn_operate).performClick();
		assertTrue(AppDriver.waitFor(() -> "您已申请加入该圈子，请等待圈主处理".equals(ShadowToast.getTextOfLatestToast()), 5000));

		// the master: an edit turns dissolving into saving
		CircleInfoActivity own = circleInfo("C5001");
		assertEquals("解散圈子", text(own, R.id.btn_operate));
		assertEquals(View.VISIBLE, own.findViewById(R.id.circle_invite).getVisibility());
		((TextView) own.findViewById(R.id.circle_name)).setText("周六羽毛球");
		assertEquals("保存修改", text(own, R.id.btn_operate));
		own.findViewById(R.id.btn_operate).performClick();
		assertTrue(AppDriver.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(AppDriver.waitFor(() -> text(own, R.id.btn_operate).equals("解散圈子"), 5000));
		assertEquals("周六羽毛球", text(own, R.id.circle_name));

		// a member: leaves, and then may ask to join again; a chat there is no longer sent
		CircleInfoActivity member = circleInfo("C5002");
		assertEquals("退出圈子", text(member, R.id.btn_operate));
		assertEquals(View.GONE, member.findViewById(R.id.circle_invite).getVisibility());
		member.findViewById(R.id.btn_operate).performClick();
		assertTrue(AppDriver.waitFor(() -> text(member, R.id.btn_operate).equals("加入圈子"), 5000));
		assertEquals("您已成功退出", ShadowToast.getTextOfLatestToast());

		com.velvidex.vinew.bean.ChatMessageInfo link = new com.velvidex.vinew.bean.ChatMessageInfo();
		link.setUserId("U1001");
		link.setUserUrl("");
		link.setGroupId("C5002");
		link.setGroupName("设计部同事");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChattingActivity.class);
		intent.putExtra("linkinfo", link);
		// A chat in the circle just left is opened from a hand-built "linkinfo" that carries only
		// the user and group.
		ChattingActivity chat = AppDriver.start(ChattingActivity.class, intent);
		AppDriver.settle(300);
		assertEquals("设计部同事", text(chat, R.id.topbar_name));
		((TextView) chat.findViewById(R.id.edit_chat_message)).setText("还在吗");
		chat.findViewById(R.id.btn_chat_send).performClick();
		ListView messages = (ListView) chat.findViewById(R.id.chatting_list);
		assertTrue(AppDriver.waitFor(() -> "您不是该圈子成员".equals(ShadowToast.getTextOfLatestToast()), 5000));
		AppDriver.settle(200);
		// The server refuses the message; the row stays in the list and is marked as failed.
		assertTrue(AppDriver.texts(messages).contains("还在吗\n发送失败"));
		// the circle button of a group chat opens the circle's info
		chat.findViewById(R.id.topbar_btn_linkman).performClick();
		assertEquals("C5002", AppDriver.nextStarted().getStringExtra("circlecode"));
	}

	/** The text of one view of each row of a pull-to-refresh list, "|" between rows. */
	static String column(int listId, Activity activity, int id) {
		// Rows lacking the view, such as headers and footers, are skipped. A hidden view gives
		// "-", while a visible empty one gives an empty field between the bars.
		ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) activity.findViewById(listId))
				.getRefreshableView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i).findViewById(id);
			if (view != null) {
				sb.append(sb.length() == 0 ? "" : "|").append(view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() : "-");
			}
		}
		return sb.toString();
	}

	private static MailboxActivity openMailbox() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		MainActivity main = AppDriver.openTab(5);
		main.findViewById(R.id.mine_item_letter).performClick();
		MailboxActivity box = (MailboxActivity) AppDriver.follow();
		// Waits until the inbox has its five letters, splitting the title column on the bar.
		assertTrue(AppDriver.waitFor(() -> column(R.id.inbox_list, box, R.id.title).split("\\|").length == 5, 5000));
		return box;
	}

	@Test
	public void mailboxListsLettersByStatusAndAReplyGoesOutWithAPicture() {
		MailboxActivity box = openMailbox();
		assertEquals("项目资料|会员日双倍积分|生日快乐！|周末聚餐安排|新书到店通知", column(R.id.inbox_list, box, R.id.title));
		// Only unread letters carry a status text; read ones show an empty status.
		assertEquals("未读|未读|未读||", column(R.id.inbox_list, box, R.id.status));
		assertEquals("-|-|附件|-|-", column(R.id.inbox_list, box, R.id.attach));

		// the status popup filters the inbox
		box.findViewById(R.id.inbox_type).performClick();
		// The popup window is kept and reused below, because each tap on the status label shows
		// the same window again.
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btn_popup_readed).performClick();
		assertTrue(AppDriver.waitFor(() -> column(R.id.inbox_list, box, R.id.title).equals("周末聚餐安排|新书到店通知"), 5000));
		assertEquals("已读", text(box, R.id.inbox_type));
		box.findViewById(R.id.inbox_type).performClick();
		popup.getContentView().findViewById(R.id.btn_popup_unreaded).performClick();
		assertTrue(AppDriver.waitFor(() -> column(R.id.inbox_list, box, R.id.title).equals("项目资料|会员日双倍积分|生日快乐！"), 5000));

		((android.widget.RadioButton) box.findViewById(R.id.topbar_radio_outbox)).setChecked(true);
		assertEquals(View.VISIBLE, box.findViewById(R.id.outbox_layout).getVisibility());
		assertTrue(AppDriver.waitFor(() -> column(R.id.outbox_list, box, R.id.title).equals("相册分享|耳机质量问题|回复：周末聚餐安排"), 5000));
		((android.widget.RadioButton) box.findViewById(R.id.topbar_radio_inbox)).setChecked(true);

		// a letter: read from now on, with its picture, and a reply to its sender
		tapRow(R.id.inbox_list, box, 2);
		LetterDetailActivity letter = (LetterDetailActivity) AppDriver.follow();
		assertEquals("发件人： Carol 生日快乐！ 祝你生日快乐，附上一张我们去年在海边拍的照片。", text(letter, R.id.linkman_identity) + " "
				+ text(letter, R.id.linkman) + " " + text(letter, R.id.title) + " " + text(letter, R.id.content));
		assertEquals(View.VISIBLE, letter.findViewById(R.id.layout_attach).getVisibility());
		// A reply opens the editor with the sender filled in as recipient.
		letter.findViewById(R.id.btn_letter_edit).performClick();
		LetterEditActivity edit = (LetterEditActivity) AppDriver.follow();
		assertEquals("Carol", text(edit, R.id.linkman));
		((TextView) edit.findViewById(R.id.content)).setText("照片收到啦，谢谢！");
		edit.findViewById(R.id.topbar_btn_send).performClick();
		// The content is set but the title is missing, so the send is refused with an error on the
		// title field.
		assertEquals("信件标题不能未空", String.valueOf(((TextView) edit.findViewById(R.id.title)).getError()));
		((TextView) edit.findViewById(R.id.title)).setText("谢谢你的照片");

		edit.findViewById(R.id.ic_attach_operate).performClick();
		SelectPicPopup pick = (SelectPicPopup) AppDriver.follow();
		pick.findViewById(R.id.btn_popup_pick).performClick();
		// The picker starts a content request for an image instead of opening a screen of the app.
		Intent album = shadowOf(pick).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		Intent picked = new Intent();
		// The picked result carries a bitmap in the "data" extra, which the picker takes as the
		// chosen picture.
		picked.putExtra("data", android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888));
		shadowOf(pick).receiveResult(album, Activity.RESULT_OK, picked);
		// Once the result is delivered the picker closes, and the editor shows the attachment
		// icon.
		assertTrue(pick.isFinishing());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.ic_attach).getVisibility());
		edit.findViewById(R.id.topbar_btn_send).performClick();
		assertTrue(AppDriver.waitFor(edit::isFinishing, 5000));
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		// back in the mailbox: the letter now read, the reply first in the outbox with its picture
		box.findViewById(R.id.inbox_type).performClick();
		popup.getContentView().findViewById(R.id.btn_popup_all).performClick();
		// With all statuses shown, the letter just read has lost its unread mark, leaving the
		// first two unread.
		assertTrue(AppDriver.waitFor(() -> column(R.id.inbox_list, box, R.id.status).equals("未读|未读|||"), 5000));
		((android.widget.RadioButton) box.findViewById(R.id.topbar_radio_outbox)).setChecked(true);
		((com.handmark.pulltorefresh.library.PullToRefreshListView) box.findViewById(R.id.outbox_list)).setRefreshing();
		assertTrue(AppDriver.waitFor(() -> column(R.id.outbox_list, box, R.id.title).startsWith("谢谢你的照片|相册分享"), 5000));
		// The reply's attachment shows as the first outbox entry's mark.
		assertTrue(column(R.id.outbox_list, box, R.id.attach).startsWith("附件|附件|-"));
	}

	@Test
	public void lettersAreForwardedToChosenFriendsAndDeleted() {
		MailboxActivity box = openMailbox();
		// a new letter needs a recipient first
		box.findViewById(R.id.topbar_btn_edit).performClick();
		LetterEditActivity blank = (LetterEditActivity) AppDriver.follow();
		blank.findViewById(R.id.topbar_btn_send).performClick();
		assertEquals("请至少选择一名收件人", String.valueOf(((TextView) blank.findViewById(R.id.linkman)).getError()));

		// forward a letter with a picture: title, content and picture come along
		tapRow(R.id.inbox_list, box, 2);
		LetterDetailActivity letter = (LetterDetailActivity) AppDriver.follow();
		letter.findViewById(R.id.btn_letter_forward).performClick();
		LetterEditActivity forward = (LetterEditActivity) AppDriver.follow();
		// Forwarding copies the title and the attachment into the editor; recipients are chosen
		// afresh.
		assertEquals("生日快乐！", text(forward, R.id.title));
		assertEquals(View.VISIBLE, forward.findViewById(R.id.ic_attach).getVisibility());
		forward.findViewById(R.id.btn_letter_edit_linkman_add).performClick();
		LinkManChooseListActivity choose = (LinkManChooseListActivity) AppDriver.follow();
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.linkman_list, choose).equals("B 博哥\nC 可可\n"), 5000));
		tapRow(R.id.linkman_list, choose, 0);
		tapRow(R.id.linkman_list, choose, 1);
		// a reload keeps the friends checked
		com.handmark.pulltorefresh.library.PullToRefreshListView pull = choose.findViewById(R.id.linkman_list);
		// A reload must keep both checks, or the submit below would list fewer recipients.
		pull.setRefreshing();
		assertTrue(AppDriver.waitFor(() -> !pull.isRefreshing(), 5000));
		AppDriver.settle(100);
		choose.findViewById(R.id.topbar_btn_submit).performClick();
		// The chosen friends' names fill the recipient field, separated by semicolons.
		assertEquals("博哥;可可", text(forward, R.id.linkman));
		forward.findViewById(R.id.topbar_btn_send).performClick();
		assertTrue(AppDriver.waitFor(forward::isFinishing, 5000));

		// one letter a recipient, each with the picture: bob finds it in his inbox
		AppDriver.storeLogin("bob", "654321");
		MailboxActivity bobs = AppDriver.start(MailboxActivity.class);
		assertTrue(AppDriver.waitFor(() -> column(R.id.inbox_list, bobs, R.id.title).startsWith("生日快乐！|"), 5000));
		assertTrue(column(R.id.inbox_list, bobs, R.id.attach).startsWith("附件|"));

		// delete: after the confirmation the letter leaves the box
		tapRow(R.id.inbox_list, bobs, 0);
		LetterDetailActivity bobsLetter = (LetterDetailActivity) AppDriver.follow();
		assertEquals("Alice", text(bobsLetter, R.id.linkman));
		bobsLetter.findViewById(R.id.btn_letter_delete).performClick();
		android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The delete goes out only after the confirmation dialog's submit.
		confirm.findViewById(R.id.btn_submit).performClick();
		assertTrue(AppDriver.waitFor(bobsLetter::isFinishing, 5000));
		bobs.findViewById(R.id.inbox_type).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_popup_unreaded).performClick();
		// Filtered to unread, the box now shows only the recipient's other letter.
		assertTrue(AppDriver.waitFor(() -> column(R.id.inbox_list, bobs, R.id.title).equals("健身课程预约"), 5000));
	}

	/**
	 * Unlike ptrRows, empty rows still add a line, which suits a plain ListView without the
	 * library's header and footer.
	 */
	private static String listTexts(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(AppDriver.texts(list.getChildAt(i)).trim().replace('\n', ' ')).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void systemMessagesAreAgreedRefusedAndDeleted() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		VinewApplication app = VinewApplication.getInstance();
		// getSystemMsg() fills the store the list screen reads from; without it the list would
		// stay empty.
		app.getSystemMsg(); // as the start does with a stored login
		MainActivity main = AppDriver.openTab(5);
		main.findViewById(R.id.mine_item_message).performClick();
		SystemMessageListActivity sys = (SystemMessageListActivity) AppDriver.follow();
		ListView list = (ListView) sys.findViewById(R.id.sysmsg_list);
		assertTrue(AppDriver.waitFor(() -> list.getChildCount() == 4, 5000));
		assertEquals("Dave U1004 Dave 请求添加您为好友\n周末羽毛球 C5001 Dave 申请加入圈子「周末羽毛球」\n"
				+ "Carol U1003 Carol 同意了您的好友请求\n云朵咖啡 S2001 恭喜您在云朵咖啡的会员等级升级为金卡会员\n", listTexts(list));

		// a notice can only be deleted
		list.performItemClick(list.getChildAt(2), 2, 2);
		OperateSysMsgDialog dialog = (OperateSysMsgDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Carol 同意了您的好友请求", ((TextView) dialog.findViewById(R.id.dialog_txt)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_agree).getVisibility());
		dialog.findViewById(R.id.btn_delete).performClick();
		// The same dialog instance serves every row; after each action it closes and the list
		// reloads with one row fewer.
		assertTrue(AppDriver.waitFor(() -> list.getChildCount() == 3 && !dialog.isShowing(), 5000));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());

		// a friend request agreed: Dave becomes a friend
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_agree).getVisibility());
		dialog.findViewById(R.id.btn_agree).performClick();
		assertTrue(AppDriver.waitFor(() -> list.getChildCount() == 2, 5000));
		assertEquals("已同意", ShadowToast.getTextOfLatestToast());
		// a request to join the circle refused
		list.performItemClick(list.getChildAt(0), 0, 0);
		dialog.findViewById(R.id.btn_refuse).performClick();
		assertTrue(AppDriver.waitFor(() -> list.getChildCount() == 1, 5000));
		assertEquals("已拒绝", ShadowToast.getTextOfLatestToast());
		assertEquals("云朵咖啡 S2001 恭喜您在云朵咖啡的会员等级升级为金卡会员\n", listTexts(list));
		// The one notice left still counts as unread.
		assertEquals(1, app.getUnreadedSysMsgCount());

		LinkManListActivity friends = AppDriver.start(LinkManListActivity.class);
		// The agreed request made the requester a friend, so the friends list now has a third
		// entry.
		assertTrue(AppDriver.waitFor(() -> ptrRows(R.id.linkman_list, friends).equals("B 博哥\nC 可可\nD Dave\n"), 5000));
	}

	/** Which tasks the system reports: the app's own on top, behind another app's, or none. */
	private static void tasks(boolean running, boolean onTop) {
		// The app's task is described by its main screen as both base and top activity.
		android.app.ActivityManager.RunningTaskInfo mine = new android.app.ActivityManager.RunningTaskInfo();
		mine.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
		mine.topActivity = mine.baseActivity;
		android.app.ActivityManager.RunningTaskInfo other = new android.app.ActivityManager.RunningTaskInfo();
		other.baseActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
		other.topActivity = other.baseActivity;
		java.util.List<android.app.ActivityManager.RunningTaskInfo> list = new java.util.ArrayList<>();
		// Tasks are listed most recent first, so putting the other app's task in front means the
		// app is in the background.
		if (!onTop) {
			list.add(other);
		}
		if (running) {
			list.add(mine);
		}
		// The shadow ActivityManager returns this list when the app asks for running tasks.
		shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.ACTIVITY_SERVICE)).setTasks(list);
	}

	/** The screen the notification shown last opens, or null when none is shown. */
	private static String notified() {
		android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Notifications are looked up under id 0, the id the push handling posts them under.
		android.app.Notification n = shadowOf(manager).getNotification(0);
		if (n == null) {
			return null;
		}
		// Cancelling after reading means the next call sees only a notification posted after this
		// one.
		manager.cancel(0);
		// The notification's PendingIntent keeps the intent it wraps, and its component is the
		// screen a tap would open.
		return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void forcedLogoutContactAndSystemPushesReachTheUser() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		VinewApplication app = VinewApplication.getInstance();
		AppDriver.start(MainActivity.class);
		AppDriver.settle(300);
		// Drains anything the main screen started on launch, so the later nextStarted() checks see
		// only what pushes start.
		AppDriver.nextStarted();
		// The app is reported as running and in front, so pushes act on screen instead of
		// notifying.
		tasks(true, true);

		// a system message: fetched, told, and its list opened
		push("系统:Dave 请求添加您为好友");
		assertTrue(AppDriver.waitFor(() -> app.getUnreadedSysMsgCount() == 4, 5000));
		assertEquals("Dave 请求添加您为好友", ShadowToast.getTextOfLatestToast());
		assertEquals(SystemMessageListActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		// a chat message: fetched into the store; in front, nothing else is shown
		push("Bob:别迟到哦");
		assertTrue(AppDriver.waitFor(() -> app.getUnreadedChatMsgCount() == 4, 5000));
		// A chat push while the app is in front only fetches; nothing is shown or started.
		assertEquals(null, notified());
		assertEquals(null, AppDriver.nextStarted());

		// a forced logout: the login is gone and the login screen opens
		push("系统:您的账号已经在另一个地方登录");
		assertEquals("您的账号已经在另一个地方登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		// A forced logout clears the token and the user info, so later requests go out logged out.
		assertEquals("", com.velvidex.vinew.config.VinewConfig.TOKENING);
		assertEquals(null, app.getUserInfo());

		// no description: nothing happens
		push(null);
		assertEquals(null, notified());
	}

	@Test
	public void pushesOutOfSightBecomeNotificationsThatOpenTheirScreen() {
		AppDriver.awaitStartup();
		AppDriver.storeLogin("alice", "123456");
		VinewApplication app = VinewApplication.getInstance();
		// The app is running but behind another app, so pushes post notifications instead of
		// opening screens.
		tasks(true, false);
		push("Bob:别迟到哦");
		assertEquals(MessageListActivity.class.getName(), notified());
		assertTrue(AppDriver.waitFor(() -> app.getUnreadedChatMsgCount() == 4, 5000));
		push("系统:Dave 请求添加您为好友");
		assertEquals(SystemMessageListActivity.class.getName(), notified());

		// in front but locked: a notification as well
		tasks(true, true);
		// In restricted input mode the device is locked, so even an app in front notifies rather
		// than opening the screen.
		shadowOf((android.app.KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		push("系统:Dave 请求添加您为好友");
		assertEquals(SystemMessageListActivity.class.getName(), notified());
		assertEquals(null, AppDriver.nextStarted());

		// the app not running: every kind opens the app from its start
		tasks(false, false);
		push("Carol:周日见");
		assertEquals(SplashActivity.class.getName(), notified());
		push("系统:您的账号已经在另一个地方登录");
		assertEquals(SplashActivity.class.getName(), notified());
		assertEquals(null, app.getUserInfo());
	}

	@Test
	public void customContentOpensItsOwnScreen() {
		// what the push service starts when a notification with custom content is tapped
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomActivity.class);
		// The custom screen reads the title and content from the push service's notification
		// extras.
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_NOTIFICATION_TITLE, "双十二活动");
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_NOTIFICATION_CONTENT, "全场积分翻倍");
		CustomActivity custom = AppDriver.start(CustomActivity.class, intent);
		assertEquals("双十二活动 全场积分翻倍", text(custom, R.id.msg_title) + " " + text(custom, R.id.msg_content));
	}

	/** A list's rows as "name content count|...", from the row views the list shows. */
	static String rows(ListView listView) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View row = listView.getChildAt(i);
			// Each part is empty when its view is hidden, and trim() drops trailing spaces, so a
			// row without unread messages ends with its content.
			sb.append(i == 0 ? "" : "|").append((visible(row, R.id.name) + " " + visible(row, R.id.msg_content) + " "
					+ visible(row, R.id.unreaded_count)).trim());
		}
		return sb.toString();
	}

	private static String visible(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// A hidden view reads as "", so a row without a visible count adds nothing for it.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}
}
