/*
 * Lists the user's receiving addresses in a pull-to-refresh list whose rows slide open to show
 * delete, edit and set-default buttons. A row tap either hands the address to a registered
 * callback or opens it in an edit screen. Each refresh, including the one started on every resume,
 * clears the list, posts a request, unwraps the server's result envelope and appends the decoded
 * addresses. Delete passes through a confirmation dialog first, and a successful delete or
 * set-default starts a new refresh rather than changing rows locally. A caller that wants a pick
 * registers through setOnCallBackListener before the user taps; with none registered, a tap opens
 * the editor.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvidex.SlideExpandableList.adapter.SlideExpandableListAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.adapter.ReceivingInfoListAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.ReceivingInfoClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class ReceivingInfoListActivity extends Activity implements
		View.OnClickListener,
		ReceivingInfoListAdapter.OnExpandableBtnClickListener,
		DeleteDialog.OnDeleteItemClickListener<ReceivingInfoClient.ReceivingInfo> {
	/**
	 * This is static, so it outlives any one instance of this screen. It is cleared after its
	 * first use, or when the screen is left without a pick, so each registration delivers at most
	 * one pick.
	 */
	private static OnCallBackListener mBackListener;

	/**
	 * Receives the address that was tapped while a listener was registered, called from the list's
	 * item click handler.
	 */
	public interface OnCallBackListener {
		public void onCallBackListener(
				ReceivingInfoClient.ReceivingInfo receingInfo);
	}

	private PullToRefreshListView mRefreshListView;
	private ReceivingInfoListAdapter mAdapter;
	private Toast mToast;

	/**
	 * Never reassigned: it is cleared and filled in place, and every change is followed by
	 * notifyDataSetChanged on mAdapter, which was built on this same list.
	 */
	private List<ReceivingInfoClient.ReceivingInfo> mReceivingInfoList = new ArrayList<ReceivingInfoClient.ReceivingInfo>();
	private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			// Clearing first matters because the response handler only appends, so without it each
			// refresh would repeat the old rows.
			mReceivingInfoList.clear();
			mAdapter.notifyDataSetChanged();
			getReceivingInfo(true);
		}
	};

	private DeleteDialog<ReceivingInfoClient.ReceivingInfo> mDeleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter
				.computeLayout(this, R.layout.activity_receiving_info_list));
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.receiving_info_list);
		ListView listView = mRefreshListView.getRefreshableView();
		mAdapter = new ReceivingInfoListAdapter(mReceivingInfoList, this);
		// The adapter is wrapped so the expandable_toggle_button view in each row opens that row's
		// expandable area. The ListView gets the wrapper, while data changes are still announced
		// on mAdapter.
		SlideExpandableListAdapter slideExpandableListAdapter = new SlideExpandableListAdapter(
				mAdapter, R.id.expandable_toggle_button, R.id.expandable);
		listView.setAdapter(slideExpandableListAdapter);
		mRefreshListView.setOnRefreshListener(mOnRefreshListener);
		mDeleteDialog = new DeleteDialog<ReceivingInfoClient.ReceivingInfo>(
				this, this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position counts the leading row the pull-to-refresh list puts before the data,
				// so position - 1 is the index into mAdapter.
				if (mBackListener != null) {
					// 做回调，获取Item数据
					mBackListener.onCallBackListener(mAdapter
							.getItem(position - 1));
					mBackListener = null;
					onBackPressed();
				} else {
					// 打开进入编辑页面
					Intent intent = new Intent(ReceivingInfoListActivity.this,
							ReceivingInfoActivity.class);
					// receivingtypeupdate asks ReceivingInfoActivity to edit the address carried
					// in receivinginfo; the add button sends receivingtypeadd with no address.
					intent.putExtra("receivingtype", "receivingtypeupdate");
					intent.putExtra("receivinginfo",
							mAdapter.getItem(position - 1));
					startActivity(intent);
				}
			}
		
		});
	}

	public static void setOnCallBackListener(OnCallBackListener listener) {
		mBackListener = listener;
	}

	@Override
	protected void onPause() {
		// Left without a pick, the caller is not kept and a later visit opens the editor.
		// Kept while the screen is only paused or recreated, dropped as it closes, before the
		// caller resumes and may set it again.
		if (isFinishing()) {
			mBackListener = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starting a refresh here runs mOnRefreshListener, so the list loads on first show and
		// reloads after returning from the add or edit screen.
		mRefreshListView.setRefreshing();
	}

	private void onReceivingInfoChange(
			List<ReceivingInfoClient.ReceivingInfo> list) {
		// A null result, such as Gson gives for a null detail, changes nothing; otherwise the
		// items are appended after what the list already holds.
		if (list != null) {
			mReceivingInfoList.addAll(list);
			mAdapter.notifyDataSetChanged();
		}
	}

	/*
	 * 获取收货信息
	 */
	private void getReceivingInfo(boolean isAll) {
		// isAll true is sent as "0" and false as "1"; the refresh listener always passes true. The
		// reply is a ClientResultInfo envelope, and its jsonDetail is decoded as the address list
		// only when the envelope reports success.
		ReceivingInfoClient.postGet(isAll ? "0" : "1",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// An empty body is treated like a failed call, with a generic error toast.
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
						} else {
							Gson gson = new Gson();
							try {
								ClientResultInfo info = gson
										.fromJson(
												content,
												new TypeToken<ClientResultInfo>() {
												}.getType());
								if (info.isSuccess()) {
									List<ReceivingInfoClient.ReceivingInfo> receivingInfoList = gson
											.fromJson(
													info.getJsonDetail(),
													new TypeToken<List<ReceivingInfoClient.ReceivingInfo>>() {
													}.getType());
									onReceivingInfoChange(receivingInfoList);
								} else {
									// The server's own detail text is shown when it sends one,
									// otherwise the generic error.
									showToast(info.getDetail() == null ? "数据访问异常"
											: info.getDetail());
								}
							} catch (JsonSyntaxException e) {
								// Malformed JSON in either the envelope or the detail ends here,
								// and nothing is appended.
								showToast("数据解析失败");
							}
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
					}

					@Override
					public void onFinish() {
						// Runs after either success or failure, so the pull-to-refresh indicator
						// stops in every case.
						mRefreshListView.onRefreshComplete();
					}
				});
	}

	/*
	 * 设置默认收货地址
	 */
	private void setDefaultReceivingInfo(String xid) {
		// getXid identifies the address. On success the list is reloaded through a new refresh so
		// the new default shows, with no local edit.
		ReceivingInfoClient.postSetDefault(xid,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
						} else {
							Gson gson = new Gson();
							try {
								ClientResultInfo info = gson
										.fromJson(
												content,
												new TypeToken<ClientResultInfo>() {
												}.getType());
								if (info.isSuccess()) {
									showToast("操作成功");
									mRefreshListView.setRefreshing();
								} else {
									showToast(info.getDetail() == null ? "数据访问异常"
											: info.getDetail());
								}
							} catch (JsonSyntaxException e) {
								showToast("数据解析失败");
							}
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
					}
				});
	}

	/*
	 * 删除收货地址
	 */
	private void deleteReceivingInfo(ReceivingInfoClient.ReceivingInfo info) {
		// Deletion goes through the save call with the delete save type.
		ReceivingInfoClient.postSave(info, ReceivingInfoClient.SaveType.SAVE_DELETE,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
						} else {
							Gson gson = new Gson();
							try {
								ClientResultInfo info = gson
										.fromJson(
												content,
												new TypeToken<ClientResultInfo>() {
												}.getType());
								if (info.isSuccess()) {
									showToast("删除成功");
									mRefreshListView.setRefreshing();
								} else {
									showToast(info.getDetail() == null ? "数据访问异常"
											: info.getDetail());
								}
							} catch (JsonSyntaxException e) {
								showToast("数据解析失败");
							}
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
					}
				});
	}

	private void showToast(String msg) {
		// A NullPointerException while building or showing the toast is caught and ignored, so the
		// message is simply not shown.
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_add:
			Intent intent = new Intent(ReceivingInfoListActivity.this,
					ReceivingInfoActivity.class);
			intent.putExtra("receivingtype", "receivingtypeadd");
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onExpandableBtnClickListener(View view, ReceivingInfoClient.ReceivingInfo info) {
		// A null address ignores the click, whichever button it came from.
		if (info != null) {
			switch (view.getId()) {
			case R.id.btn_expandable_delete:
				// The dialog keeps the address and hands it back to onSubmitListener if confirmed,
				// or calls onCancleListener.
				mDeleteDialog.show(info);
				break;
			case R.id.btn_expandable_edit:
				Intent intent = new Intent(ReceivingInfoListActivity.this,
						ReceivingInfoActivity.class);
				intent.putExtra("receivingtype", "receivingtypeupdate");
				intent.putExtra("receivinginfo", info);
				startActivity(intent);
				break;
			case R.id.btn_expandable_set_default:
				setDefaultReceivingInfo(info.getXid());
				break;
			}
		}
	}

	@Override
	public void onCancleListener() {
		mDeleteDialog.dismiss();
	}

	@Override
	public void onSubmitListener(ReceivingInfoClient.ReceivingInfo t) {
		mDeleteDialog.dismiss();
		// Only a confirmed, non-null address is deleted; the dialog is closed either way.
		if (t != null) {
			deleteReceivingInfo(t);
		}
	}
}
