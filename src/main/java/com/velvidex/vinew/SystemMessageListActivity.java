/*
 * Lists the system messages held by VinewApplication and lets the user act on one through
 * OperateSysMsgDialog. The adapter wraps the application's own list, and the activity is
 * registered as the application's change listener from onCreate until onDestroy, so each change
 * only needs notifyDataSetChanged. Every dialog callback goes to operateSysMsg, which posts the
 * chosen action and reports the outcome with a toast.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.config.MyLog;
import com.velvidex.vinew.httpClient.SystemMessageClient;
import com.velvidex.vinew.httpClient.SystemMessageClient.SystemMessage;
import com.velvidex.vinew.impl.OnSystemMessageChangeListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

/**
 * 系统消息列表：显示 VinewApplication 里的系统消息，消息变化时刷新。点一条消息弹出
 * OperateSysMsgDialog，同意/拒绝/删除经 SystemMessageClient 提交，成功后重新获取系统消息。
 */
public class SystemMessageListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		OnSystemMessageChangeListener, OperateSysMsgDialog.OnOperateSysMsgClickListener {
	private static final String TAG = "SystemMessageListActivity";
	/**
	 * Wraps the list object owned by VinewApplication and is never replaced after onCreate.
	 */
	private SysMsgListAdapter mAdapter;
	/**
	 * Created on the first tap and reused for later taps.
	 */
	private OperateSysMsgDialog mOpDialog;
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_sysmsg_list));

		ListView listView = (ListView) findViewById(R.id.sysmsg_list);
		// The application replaces the contents of this list in place, so the adapter keeps the
		// same reference and only needs notifyDataSetChanged.
		mAdapter = new SysMsgListAdapter(VinewApplication.getInstance()
				.getSystemMessageList());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		VinewApplication.getInstance().setOnSystemMessageChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering first keeps the application from refreshing the adapter of a finished
		// activity. A dialog that is still showing is dismissed so its window does not outlive the
		// activity.
		VinewApplication.getInstance().deleteOnSystemMessageChangeListener(this);
		if (mOpDialog != null && mOpDialog.isShowing()) {
			mOpDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onSystemMessageChangeListener(int number) {
		// The number argument is not used here; the adapter simply reads the shared list again.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SystemMessage message = mAdapter.getItem(position);
		if (message == null) {
			return;
		}
		if (mOpDialog == null) {
			mOpDialog = new OperateSysMsgDialog(this, this);
		}
		// show() runs the dialog's onCreate, which setSystemMessage needs for its text view.
		mOpDialog.show();
		mOpDialog.setSystemMessage(message);
		// Only a friend request can be agreed to or refused; any message can be deleted.
		int requestVisibility = message.getSysMsgType()
				.equals(SystemMessage.SysMsgType.ADD_REQUEST) ? View.VISIBLE : View.GONE;
		mOpDialog.findViewById(R.id.btn_agree).setVisibility(requestVisibility);
		mOpDialog.findViewById(R.id.btn_refuse).setVisibility(requestVisibility);
	}

	@Override
	public void onOperateAgreeClickListener(String msgId) {
		// The three dialog callbacks differ only in the OperateType they pass.
		operateSysMsg(msgId, SystemMessageClient.OperateType.OPERATE_AGREE);
	}

	@Override
	public void onOperateRefuseClickListener(String msgId) {
		operateSysMsg(msgId, SystemMessageClient.OperateType.OPERATE_REFUSE);
	}

	@Override
	public void onOperateDeleteClickListener(String msgId) {
		operateSysMsg(msgId, SystemMessageClient.OperateType.OPERATE_DELETE);
	}

	/**
	 * On success the dialog closes and the system messages are fetched again; the application
	 * then notifies every listener, this list included.
	 */
	private void operateSysMsg(String msgId, SystemMessageClient.OperateType type) {
		SystemMessageClient.postGetOperateSysMsg(msgId, type,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						// An empty body counts as a failure because there is nothing to parse.
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
							return;
						}
						Gson gson = new Gson();
						try {
							// The body is parsed as ClientResultInfo. isSuccess picks the branch,
							// and getDetail, when present, replaces the default toast text.
							ClientResultInfo info = gson.fromJson(content,
									new TypeToken<ClientResultInfo>() {
									}.getType());
							// Only a successful result closes the dialog, so after the server
							// rejects an action the user can try again from the same dialog.
							if (info.isSuccess()) {
								if (mOpDialog != null && mOpDialog.isShowing()) {
									mOpDialog.dismiss();
								}
								showToast(info.getDetail() == null ? "操作成功"
										: info.getDetail());
								VinewApplication.getInstance().getSystemMsg();
							} else {
								showToast(info.getDetail() == null ? "数据访问异常"
										: info.getDetail());
							}
						} catch (JsonSyntaxException e) {
							MyLog.e(TAG, "数据解析失败");
							showToast("数据解析失败");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		default:
			break;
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
	 * 系统消息列表适配器：发送方名称、编号和消息内容
	 */
	private class SysMsgListAdapter extends BaseAdapter {
		private List<SystemMessage> mList;

		public SysMsgListAdapter(List<SystemMessage> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			// Reads the shared list on every call, so a change in size shows up after
			// notifyDataSetChanged.
			return mList.size();
		}

		@Override
		public SystemMessage getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id; onItemClick looks items up by position, not by
			// id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row is inflated only when no recycled view is offered. Inflating against the
				// parent gives it ListView layout params, and a recycled convertView is simply
				// refilled below.
				convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(),
						parent, R.layout.list_item_sysmsg);
			}
			SystemMessage message = getItem(position);
			((TextView) convertView.findViewById(R.id.msg_side_name)).setText(message.getSname());
			((TextView) convertView.findViewById(R.id.msg_side_code)).setText(message.getScode());
			((TextView) convertView.findViewById(R.id.content)).setText(message.getContent());
			return convertView;
		}
	}
}
