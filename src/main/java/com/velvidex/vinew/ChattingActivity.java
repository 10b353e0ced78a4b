/*
 * Shows one conversation, with either a friend or a group, as described by the ChatMessageInfo
 * passed under LINK_INFO. Messages come from the local database in pages of MSG_LIST_LIMIT. An
 * older page is fetched and prepended when the list is scrolled to its top, and unread messages
 * are appended when the application reports a message change. Sent text appears in the list at
 * once with a sending status, is handed to the application to push, and the push callbacks redraw
 * the list. The isDBLoading flag is shared by the background tasks and stops a new page load from
 * starting while any of them runs.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.utility.KeyboardUtility;
import com.velvidex.utility.TimeUtil;
import com.velvidex.view.FaceRelativeLayout;
import com.velvidex.vinew.adapter.ChattingListAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ChatMessageInfo;
import com.velvidex.vinew.database.ChatMessageDAO;
import com.velvidex.vinew.httpClient.ChatMessageClient;
import com.velvidex.vinew.impl.OnChatMessageChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面
 */
public class ChattingActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener, OnChatMessageChangeListener,
		ChatMessageClient.PushChatMsgResultListener {

	/**
	 * Key of the intent extra that holds the serialized ChatMessageInfo naming the user, group and
	 * friend of this conversation.
	 */
	public static final String LINK_INFO = "linkinfo";

	/**
	 * 数据每组加载条数
	 */
	private static final int MSG_LIST_LIMIT = 20;

	private EditText mEditText;
	private ListView mListView;
	private ChattingListAdapter mAdapter;

	/**
	 * Backing list shared with the adapter, in display order from top to bottom: older pages go in
	 * at index 0 and new messages at the end. Its size is also the database offset for the next
	 * page.
	 */
	private List<ChatMessageInfo> mChatMessageInfoList = new ArrayList<ChatMessageInfo>();
	private FaceRelativeLayout mFaceRelativeLayout;

	private ChatMessageDAO mChatMessageDAO;
	/**
	 * Set in onPreExecute and cleared in onPostExecute by the paging, group-name and friend-memo
	 * tasks. Both callbacks run on the UI thread.
	 */
	private boolean isDBLoading = false;
	/**
	 * Stays null when no LINK_INFO extra is given; sending, paging and the title lookups then do
	 * nothing.
	 */
	private ChatMessageInfo mInfo;

	/**
	 * Group id used to open the circle info screen; set only when mInfo is present.
	 */
	private String mCircleCode = null;

	private Toast mToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_chatting));

		((VinewApplication) getApplication())
				.setOnChatMessageChangeListener(this);

		findViewById(R.id.btn_chat_send).setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.edit_chat_message);
		mListView = (ListView) findViewById(R.id.chatting_list);
		mAdapter = new ChattingListAdapter(mChatMessageInfoList);
		mListView.setAdapter(mAdapter);
		mListView.setOnTouchListener(this);

		mFaceRelativeLayout = (FaceRelativeLayout) findViewById(R.id.face_layout);
		mFaceRelativeLayout.setActivity(this);

		mChatMessageDAO = new ChatMessageDAO(((VinewApplication) getApplication())
				.getDatabaseProvider());

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey(LINK_INFO)) {
			mInfo = (ChatMessageInfo) bundle.getSerializable(LINK_INFO);
			// First page request: the list is empty, so the offset is 0 and the limit is 20.
			getMoreChatMsgByLimit();

			if(mInfo != null)
			{
				mCircleCode = mInfo.getGroupId();
			}
		}

		// Registered after the first load has started, so the immediate onScroll call finds
		// isDBLoading true and does not queue a second load.
		mListView.setOnScrollListener(mListViewScrollListener);
	}

	@Override
	protected void onResume() {

		if (mInfo != null) {
			// A group id of "0" selects the friend path: friend icon and memo title. Any other id
			// selects the group path. This runs on every resume, so the title is read again each
			// time the screen returns.
			if (mInfo.getGroupId().equals("0")) {
				findViewById(R.id.topbar_btn_linkman)
						.setBackgroundResource(R.drawable.btn_topbar_link);
				new GetFriendMemo().execute();
			} else {
				findViewById(R.id.topbar_btn_linkman)
						.setBackgroundResource(R.drawable.btn_topbar_group);
				new GetGroupName().execute();
			}

		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate so the application stops calling back into a
		// destroyed activity.
		super.onDestroy();
		((VinewApplication) getApplication())
				.deleteOnChatMessageChangeListener(this);
	}

	/**
	 * 滑动到顶部时分页加载
	 */
	private AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Fires on every scroll callback while the top row is visible. Only the isDBLoading
			// check stops repeats, and an empty page still clears the flag, so further scrolling
			// at the top queries again.
			if (firstVisibleItem == 0) {
				getMoreChatMsgByLimit();
			}
		}
	};

	/**
	 * 滑动获得更多数据
	 */
	private void getMoreChatMsgByLimit() {
		if (!isDBLoading) {
			new GetChatMsgByLimitTask().execute();
		}
	}

	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}
	
	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;

		case R.id.btn_chat_send:
			// Empty input is ignored, as is a send when no conversation was passed in.
			if (mInfo != null && mEditText.getText() != null
					&& mEditText.getText().length() != 0) {
				ChatMessageInfo chatMessageInfo = new ChatMessageInfo();
				chatMessageInfo.setUserId(mInfo.getUserId());
				chatMessageInfo.setUserUrl(mInfo.getUserUrl());
				chatMessageInfo.setContent(mEditText.getText().toString());
				chatMessageInfo.setGroupId(mInfo.getGroupId());
				chatMessageInfo.setGroupName(mInfo.getGroupName());
				chatMessageInfo.setFriendId(mInfo.getFriendId());
				chatMessageInfo.setFriendMemo(mInfo.getFriendMemo());
				chatMessageInfo.setFriendUrl(mInfo.getFriendUrl());
				chatMessageInfo.setType("0");
				// The row shows the sending status until a later redraw reflects whatever the
				// message object then holds.
				chatMessageInfo.setStatus(ChatMessageInfo.SendStatus.SEND_ING);
				chatMessageInfo.setTime(TimeUtil.getNow("yyyy-MM-dd HH:mm"));
				chatMessageInfo.setIsFromMe(true);
				mChatMessageInfoList.add(chatMessageInfo);
				mAdapter.notifyDataSetChanged();
				// Jumps to the message just added at the end.
				mListView.setSelection(mAdapter.getCount() - 1);
				((VinewApplication) getApplication()).pushChatMsg(
						chatMessageInfo, chatMessageInfo.getContent(), this);

				// Safe to clear here because the content was already copied into a String for the
				// push.
				mEditText.setText("");
			}

			break;

		case R.id.topbar_btn_linkman:
			// A friend chat opens the friend's profile. A group chat opens circle info only if a
			// group id was recorded.
			if (mInfo != null && mInfo.getGroupId().equals("0")) {
				Intent intent = new Intent(this, UserInfoActivity.class);
				intent.putExtra(UserInfoActivity.USER_TYPE_FRIEND,
						mInfo.getFriendId());
				startActivity(intent);
			} else {
				if (mCircleCode != null) {
					Intent intent = new Intent(this, CircleInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(CircleInfoActivity.CIRCLE_CODE,
							mCircleCode);
					intent.putExtras(bundle);
					startActivity(intent);
				}

			}
			break;

		default:
			break;
		}
	}

	/**
	 * 分发触摸事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (v.getId() == R.id.chatting_list
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			KeyboardUtility.closeKeyboard(this);
			mFaceRelativeLayout.hideFaceView();
		}
		// Returning false lets the list still handle the touch, so it scrolls normally after the
		// keyboard and face panel close.
		return false;
	}

	/**
	 * 分发按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open face panel and consumes the key; only a back press with
			// the panel closed reaches the default handling.
			if (mFaceRelativeLayout.hideFaceView()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 接口，有消息变化
	 */
	@Override
	public void onChatMessageChangeListener(int chatMessageCount) {
		// The count is not used; every change triggers a fresh read of this conversation's unread
		// messages.
		new GetTheNewChatMsgTask().execute();
	}

	/**
	 * 异步加载数据任务
	 */
	class GetChatMsgByLimitTask extends
			AsyncTask<Void, Void, List<ChatMessageInfo>> {
		@Override
		protected void onPreExecute() {
			isDBLoading = true;
			super.onPreExecute();
		}

		@Override
		protected List<ChatMessageInfo> doInBackground(Void... params) {
			// 获取消息数据
			if (mInfo != null) {
				// Null ids are passed as empty strings. The offset is the current list size, so
				// after two full pages (40 rows) the next query asks for 20 rows from offset 40.
				return mChatMessageDAO
						.getChatMessageList(
								mInfo.getUserId(),
								mInfo.getGroupId() == null ? "" : mInfo
										.getGroupId(),
								mInfo.getFriendId() == null ? "" : mInfo
										.getFriendId(),
								mChatMessageInfoList.size(),
								MSG_LIST_LIMIT);
			} else {
				return new ArrayList<ChatMessageInfo>();
			}
		}

		@Override
		protected void onPostExecute(List<ChatMessageInfo> result) {
			if (result != null && result.size() != 0) {
				// Marks the conversation read and tells the application only when the DAO reports
				// that something changed.
				if(mChatMessageDAO.setReadedByLinkId(mInfo.getUserId(),
						mInfo.getGroupId() == null ? "" : mInfo.getGroupId(),
						mInfo.getFriendId() == null ? "" : mInfo.getFriendId()))
				{
					((VinewApplication) getApplication()).onMsgChange();
				}
				mChatMessageInfoList.addAll(0, result);
				mAdapter.notifyDataSetChanged();
				// With 20 rows prepended, position 21 is placed at the top. The view stays near
				// the rows seen before instead of resting on row 0, which would fire another load.
				mListView.setSelectionFromTop(result.size() + 1, 0);
			}
			super.onPostExecute(result);
			// Cleared only after the list is updated, so the scroll triggered by the selection
			// change cannot start an overlapping load.
			isDBLoading = false;
		}
	}

	/**
	 * 异步加载数据任务
	 */
	class GetTheNewChatMsgTask extends
			AsyncTask<Void, Void, List<ChatMessageInfo>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ChatMessageInfo> doInBackground(Void... params) {
			// 获取消息数据
			if (mInfo != null) {
				return mChatMessageDAO.getUnreadedChatMessageList(
						mInfo.getUserId(), mInfo.getGroupId() == null ? "" : mInfo.getGroupId(),
						mInfo.getFriendId() == null ? "" : mInfo.getFriendId());
			} else {
				return new ArrayList<ChatMessageInfo>();
			}
		}

		@Override
		protected void onPostExecute(List<ChatMessageInfo> result) {
			if (result != null && result.size() != 0) {
				if(mChatMessageDAO.setReadedByLinkId(mInfo.getUserId(),
						mInfo.getGroupId() == null ? "" : mInfo.getGroupId(),
						mInfo.getFriendId() == null ? "" : mInfo.getFriendId()))
				{
					((VinewApplication) getApplication()).onMsgChange();
				}
				// Unread messages are appended, and the list then jumps to the last row.
				mChatMessageInfoList.addAll(result);
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mAdapter.getCount() - 1);

			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 服务器推送消息发送监听
	 */
	@Override
	public void onSuccess() {
		// Redraws the rows so the current state of the listed message objects is shown.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoading() {
	}

	@Override
	public void onFailure(String error) {
		// Shows the error text, then redraws the same rows as on success.
		showToast(error);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 异步获取圈名称
	 */
	class GetGroupName extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// This task also holds isDBLoading, so paging waits while the group name is fetched.
			isDBLoading = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// 获取圈名称
			return mChatMessageDAO.getGroupName(mInfo.getUserId(),
					mInfo.getGroupId());
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or empty lookup keeps the group name from the intent, which the title shows
			// either way.
			if (result != null && !result.equals("")) {
				mInfo.setGroupName(result);
			}
			((TextView) findViewById(R.id.topbar_name)).setText(mInfo
					.getGroupName());
			super.onPostExecute(result);
			isDBLoading = false;
		}
	}

	/**
	 * 异步获取好友备注
	 */
	class GetFriendMemo extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// Holds isDBLoading as well, blocking paging until the memo lookup finishes.
			isDBLoading = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// 获取好友备注
			return mChatMessageDAO.getFriendMemo(mInfo.getUserId(),
					mInfo.getFriendId());
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or empty memo leaves the value from the intent in place for the title.
			if (result != null && !result.equals("")) {
				mInfo.setFriendMemo(result);
			}
			((TextView) findViewById(R.id.topbar_name)).setText(mInfo
					.getFriendMemo());
			super.onPostExecute(result);
			isDBLoading = false;
		}
	}
}
