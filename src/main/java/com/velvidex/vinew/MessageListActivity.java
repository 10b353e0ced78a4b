/*
 * Shows the logged-in user's conversation list and opens ChattingActivity for a tapped row. The
 * list is loaded from the local chat database on each resume and whenever the application reports
 * a chat change. A top-bar add button toggles an animated menu with three ways to start a chat:
 * from contacts, by search, or from a circle. Each option registers this activity in the picker
 * screen's static callback slot. The picker's choice comes back through the matching callback,
 * which builds a ChatMessageInfo and opens ChattingActivity with it under the key "linkinfo".
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.velvidex.vinew.adapter.MessageListAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ChatMessageInfo;
import com.velvidex.vinew.bean.UserInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.database.ChatMessageDAO;
import com.velvidex.vinew.httpClient.FriendClient.CircleInfo;
import com.velvidex.vinew.httpClient.FriendClient.FriendInfo;
import com.velvidex.vinew.impl.OnChatMessageChangeListener;
import com.velvidex.vinew.impl.OnCircleClickCallBackListener;
import com.velvidex.vinew.impl.OnFriendClickCallBackListener;
import com.velvidex.vinew.impl.OnUserClickCallBackListener;
import com.velvidex.vinew.utility.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends Activity implements OnClickListener, OnChatMessageChangeListener, OnFriendClickCallBackListener, OnCircleClickCallBackListener, OnUserClickCallBackListener {

	private View mMsgAddBackground;
	private View mMsgAddBtnLayout;
	/**
	 * Backing list handed to the adapter in onCreate. Reloads replace its contents in place rather
	 * than the reference, so the adapter keeps reading the same list object.
	 */
	private List<ChatMessageInfo> mChatMessageInfoList = new ArrayList<ChatMessageInfo>();

	private AlphaAnimation mHideAnimation = null;
	private AlphaAnimation mShowAnimation = null;
	/**
	 * Shared by hide and show, so a new rotation of the add button first cancels the one that may
	 * still be running.
	 */
	private RotateAnimation mRotateAnimation = null;
	private MessageListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_message_list));
		((VinewApplication) getApplication()).setOnChatMessageChangeListener(this);

		ListView listView = (ListView) findViewById(R.id.message_list);
		mAdapter = new MessageListAdapter(mChatMessageInfoList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MessageListActivity.this, ChattingActivity.class);
				Bundle bundle = new Bundle();
				// The tapped row's ChatMessageInfo travels under the same "linkinfo" key the three
				// pick callbacks use. No position offset is applied because this plain ListView
				// has no header row.
				bundle.putSerializable("linkinfo", mAdapter.getItem(position));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		mMsgAddBackground = findViewById(R.id.msg_add_btn_background);
		mMsgAddBtnLayout = findViewById(R.id.msg_add_btn_layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up conversations that changed while another screen was
		// in front.
		getChatMessageInfoList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((VinewApplication) getApplication()).deleteOnChatMessageChangeListener(this);
	}

	/**
	 * Reads the logged-in user's conversations from the database. With no user, or when the DAO
	 * returns null, the list and adapter keep their previous rows.
	 */
	private void getChatMessageInfoList() {
		UserLgnRgsInfo userLgnRgsInfo = ((VinewApplication) getApplication()).getUserInfo();
		if (userLgnRgsInfo != null) {
			ChatMessageDAO dao = new ChatMessageDAO(((VinewApplication) getApplication()).getDatabaseProvider());
			List<ChatMessageInfo> list = dao.getChatMessageList(userLgnRgsInfo.getUcode());
			if (list != null) {
				mChatMessageInfoList.clear();
				mChatMessageInfoList.addAll(list);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.topbar_btn_back:
				onBackPressed();
				break;

			case R.id.topbar_btn_add:
				// The menu layout's visibility is the only record of whether the menu is open, so
				// the add button toggles on it.
				if (mMsgAddBtnLayout.getVisibility() == View.VISIBLE) {
					hideMsgAddView();
				} else {
					showMsgAddView();
				}
				break;

			// Each pick option closes the menu, then registers this activity in the target
			// screen's static callback slot before starting it. The choice then returns through
			// the matching callback method below.
			case R.id.btn_msg_add_by_linkman:
				hideMsgAddView();
				LinkManListActivity.setOnCallBackListener(this);
				startActivity(new Intent(this, LinkManListActivity.class));
				break;
			case R.id.btn_msg_add_by_search:
				hideMsgAddView();
				LinkSearchActivity.setOnCallBackListener(this);
				LinkSearchActivity.setOnUserClickCallBackListener(this);
				startActivity(new Intent(this, LinkSearchActivity.class));
				break;
			case R.id.btn_msg_add_by_group:
				hideMsgAddView();
				MyCircleListActivity.setOnCallBackListener(this);
				startActivity(new Intent(this, MyCircleListActivity.class));
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open menu and consumes the key. Only when the menu is already
		// hidden does the key reach the default handling that leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hideMsgAddView()) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true only when the menu was open and is now hidden, which tells onKeyDown whether
	 * the back key was used up.
	 */
	private boolean hideMsgAddView() {
		if (mMsgAddBtnLayout.getVisibility() == View.VISIBLE) {

			mMsgAddBtnLayout.clearAnimation();
			mMsgAddBtnLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
			mMsgAddBtnLayout.setVisibility(View.GONE);

			setHideAnimation(mMsgAddBackground, 500);
			mMsgAddBackground.setVisibility(View.GONE);

			if (mRotateAnimation != null) {
				mRotateAnimation.cancel();
			}
			// Turns the add button from 45 degrees back to 0 about its centre (pivot 0.5 of its
			// own width and height). Fill-after keeps the end angle once the 500 ms run ends.
			mRotateAnimation = new RotateAnimation(45, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
					0.5f);
			mRotateAnimation.setDuration(500);
			mRotateAnimation.setFillAfter(true);
			findViewById(R.id.topbar_btn_add).startAnimation(mRotateAnimation);
			return true;
		}
		return false;
	}

	private boolean showMsgAddView() {
		if (mMsgAddBtnLayout.getVisibility() != View.VISIBLE) {
			mMsgAddBtnLayout.clearAnimation();
			mMsgAddBtnLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
			mMsgAddBtnLayout.setVisibility(View.VISIBLE);

			setShowAnimation(mMsgAddBackground, 500);
			mMsgAddBackground.setVisibility(View.VISIBLE);

			if (mRotateAnimation != null) {
				mRotateAnimation.cancel();
			}
			// Mirror of the hide path: the button goes from 0 to 45 degrees and fill-after holds
			// it at 45 while the menu stays open.
			mRotateAnimation = new RotateAnimation(0, 45, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
					0.5f);
			mRotateAnimation.setDuration(500);
			mRotateAnimation.setFillAfter(true);
			findViewById(R.id.topbar_btn_add).startAnimation(mRotateAnimation);
			return true;
		}
		return false;
	}

	private void setHideAnimation(View view, int duration) {
		// A null view or a negative duration is ignored, while a duration of 0 is accepted.
		if (view == null || duration < 0) {
			return;
		}

		// The previous fade is cancelled before the field is replaced, so quick toggles do not
		// leave an older fade running on the view.
		if (mHideAnimation != null) {
			mHideAnimation.cancel();
		}
		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mHideAnimation.setDuration(duration);
		view.startAnimation(mHideAnimation);
	}

	private void setShowAnimation(View view, int duration) {
		if (view == null || duration < 0) {
			return;
		}

		if (mShowAnimation != null) {
			mShowAnimation.cancel();
		}
		mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
		mShowAnimation.setDuration(duration);
		view.startAnimation(mShowAnimation);
	}

	/**
	 * Called by the application while this activity is registered, from onCreate to onDestroy. The
	 * count argument is not used; the whole list is reloaded instead.
	 */
	@Override
	public void onChatMessageChangeListener(int chatMessageCount) {
		getChatMessageInfoList();
	}

	@Override
	public void onFriendClickCallBackListener(FriendInfo friendInfo) {
		// Builds a contact chat record. Group id "0" is used here, whereas the circle path puts
		// the circle's code there, and the friend fields come from the picked contact.
		ChatMessageInfo messageInfo = new ChatMessageInfo();
		// The user identity here comes from SharedPreferencesUtil, not from the application object
		// that getChatMessageInfoList reads.
		UserLgnRgsInfo userLgnRgsInfo = SharedPreferencesUtil.getUserInfo(this);
		messageInfo.setUserId(userLgnRgsInfo.getUcode());
		messageInfo.setUserUrl(userLgnRgsInfo.getUimg());
		messageInfo.setFriendId(friendInfo.getCode());
		messageInfo.setFriendMemo(friendInfo.getMemo());
		messageInfo.setFriendUrl(friendInfo.getImg());
		messageInfo.setGroupId("0");

		Intent intent = new Intent(this, ChattingActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("linkinfo", messageInfo);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onCircleClickCallBackListener(CircleInfo circleInfo) {
		// Circle chat: only the group id and name are set here, with no friend fields.
		ChatMessageInfo messageInfo = new ChatMessageInfo();
		UserLgnRgsInfo userLgnRgsInfo = SharedPreferencesUtil.getUserInfo(this);
		messageInfo.setUserId(userLgnRgsInfo.getUcode());
		messageInfo.setUserUrl(userLgnRgsInfo.getUimg());
		messageInfo.setGroupId(circleInfo.getCode());
		messageInfo.setGroupName(circleInfo.getName());

		Intent intent = new Intent(this, ChattingActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("linkinfo", messageInfo);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onUserClickCallBackListener(UserInfo userInfo) {
		// Builds the same record as onFriendClickCallBackListener, filled from a search result's
		// UserInfo.
		ChatMessageInfo messageInfo = new ChatMessageInfo();
		UserLgnRgsInfo userLgnRgsInfo = SharedPreferencesUtil.getUserInfo(this);
		messageInfo.setUserId(userLgnRgsInfo.getUcode());
		messageInfo.setUserUrl(userLgnRgsInfo.getUimg());
		messageInfo.setFriendId(userInfo.getCode());
		messageInfo.setFriendMemo(userInfo.getMemo());
		messageInfo.setFriendUrl(userInfo.getImg());
		messageInfo.setGroupId("0");

		Intent intent = new Intent(this, ChattingActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("linkinfo", messageInfo);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
