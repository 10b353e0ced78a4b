/*
 * Lets the user pick one filter item, a start date and an end date, then hands all three to a
 * statically registered callback and closes. onCreate seeds the range from the first of the
 * current month to today, and getData loads the item list from one of two clients chosen by
 * mClass; the first item returned becomes the default selection. The radio buttons ask the server
 * for a date some months away and reset the range to run from that date to today. Two request
 * flags share one progress dialog, so it stays visible until both overlapping requests finish.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.utility.TimeUtil;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.AccountBalanceInfo;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.DataCanFilterInfo;
import com.velvidex.vinew.bean.UserCardInfo;
import com.velvidex.vinew.httpClient.AccountBalanceClient;
import com.velvidex.vinew.httpClient.DateClient;
import com.velvidex.vinew.httpClient.UserClient;
import com.velvidex.vinew.impl.OnFilterClickCallBackListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FilterActivity extends Activity implements View.OnClickListener {

	/**
	 * Both fields are static and the last caller wins; the listener is cleared when the activity
	 * closes. They must be set before the activity starts, because getData reads mClass in
	 * onCreate.
	 */
	private static OnFilterClickCallBackListener mOnFilterClickCallBackListener;
	private static String mClass = "";
	/**
	 * The selected item; it stays null until a load returns at least one entry or the user picks
	 * one, and search does nothing while it is null.
	 */
	private DataCanFilterInfo mFilterData;
	/**
	 * Dates are kept as "yyyy-MM-dd" strings, the same form shown in the labels and passed to the
	 * callback.
	 */
	private String mStartDate = "";
	private String mEndDate = "";
	private Toast mToast;
	/**
	 * Each flag is true from its request's onStart to its onFinish, and each handler checks the
	 * other flag before showing or hiding the shared progress dialog.
	 */
	private boolean isLoadData = false;
	private boolean isLoadGapDate = false;
	private ProgressDialog mProgressDialog;

	private TextView mFilterCardTv;
	private TextView mFilterStartDateTv;
	private TextView mFilterEndDateTv;
	private RadioGroup mChannelView;

	private DatePickerDialog mStartDatePickerDialog;
	private DatePickerDialog mEndDatePickerDialog;

	/**
	 * Loaded items in server order; each successful non-null load replaces them, and index 0
	 * becomes the default selection.
	 */
	private List<DataCanFilterInfo> mDataCanFilterInfoList = new ArrayList<DataCanFilterInfo>();

	/**
	 * The three buttons request a month gap of -1, -3 or -6; the range changes only when the reply
	 * arrives, not when the button is checked.
	 */
	private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.btn_filter_radio_left) {
				getGapDate(-1);
			} else if (checkedId == R.id.btn_filter_radio_center) {
				getGapDate(-3);
			} else if (checkedId == R.id.btn_filter_radio_right) {
				getGapDate(-6);
			}
		}
	};

	/**
	 * The class name decides in getData which list is requested; a class other than the two
	 * handled there leaves the list empty, so search never fires.
	 */
	public static void setOnFilterClickCallBackListener(
			OnFilterClickCallBackListener onFilterClickCallBackListener,
			Class<?> _class) {
		mClass = _class.getName();
		mOnFilterClickCallBackListener = onFilterClickCallBackListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_filter));

		mFilterCardTv = (TextView) findViewById(R.id.filter_card);
		mFilterStartDateTv = (TextView) findViewById(R.id.filter_start);
		mFilterEndDateTv = (TextView) findViewById(R.id.filter_end);
		mChannelView = (RadioGroup) findViewById(R.id.group_filter_radio);
		mChannelView.setOnCheckedChangeListener(mCheckedChangeListener);

		// Empty strings make onDateChange fall back to its defaults, and the picker dialogs are
		// built here before any click can open them.
		onDateChange("", "");

		getData();
	}

	@Override
	protected void onPause() {
		// Kept while the screen is only paused or recreated, dropped as it closes, before the
		// caller resumes and may set it again.
		if (isFinishing()) {
			mOnFilterClickCallBackListener = null;
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.filter_card_layout:
			showFilterDataChoseList(mDataCanFilterInfoList);
			break;
		case R.id.filter_start_layout:
			if (mStartDatePickerDialog != null) {
				mStartDatePickerDialog.show();
			}
			break;
		case R.id.filter_end_layout:
			if (mEndDatePickerDialog != null) {
				mEndDatePickerDialog.show();
			}
			break;
		case R.id.topbar_btn_search:
			// Search needs both a registered listener and a selected item; otherwise the tap is
			// ignored and the screen stays open.
			if (mOnFilterClickCallBackListener != null && mFilterData != null) {
				mOnFilterClickCallBackListener.onFilterClickCallBackListener(
						mFilterData, mStartDate, mEndDate);
				onBackPressed();
			}
			break;
		}
	}

	/**
	 * Stores the item and shows its name; callers must pass a non-null item because getFilterName
	 * is called on it.
	 */
	private void onDataChange(DataCanFilterInfo dataCanFilterInfo) {
		this.mFilterData = dataCanFilterInfo;
		mFilterCardTv.setText(mFilterData.getFilterName());
	}

	/**
	 * Stores both dates and replaces a null or empty start with the first day of the current month
	 * and a null or empty end with today, then updates the labels and builds new pickers opened on
	 * those dates. For example, on the 17th of a month, the start becomes day 1 of that month. A
	 * date that fails to parse makes its picker open on the current day instead.
	 */
	private void onDateChange(String startDate, String endDate) {
		this.mStartDate = startDate;
		this.mEndDate = endDate;
		if (mStartDate == null || mStartDate.equals("")) {
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			// Only the day is changed to 1, and the year and month are kept.
			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), 1);
			mStartDate = TimeUtil.format(calendar.getTime(), "yyyy-MM-dd");
		}
		if (mEndDate == null || mEndDate.equals("")) {
			mEndDate = TimeUtil.getNow("yyyy-MM-dd");
		}

		mFilterStartDateTv.setText(mStartDate);
		mFilterEndDateTv.setText(mEndDate);

		Calendar calendar = null;
		try {
			calendar = TimeUtil.formatFrom(mStartDate, "yyyy-MM-dd");
		} catch (ParseException e) {
			e.printStackTrace();
			calendar = Calendar.getInstance(Locale.CHINA);
		}
		mStartDatePickerDialog = new DatePickerDialog(this, mStartDateListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		try {
			calendar = TimeUtil.formatFrom(mEndDate, "yyyy-MM-dd");
		} catch (ParseException e) {
			e.printStackTrace();
			calendar = Calendar.getInstance(Locale.CHINA);
		}
		mEndDatePickerDialog = new DatePickerDialog(this, mEndDateListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The picker gives a zero-based month, which is the form Calendar.set expects, so it is passed
	 * through unchanged; only the start string and label are updated.
	 */
	private DatePickerDialog.OnDateSetListener mStartDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker datePicker, int year, int month,
				int dayOfMonth) {
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			calendar.set(year, month, dayOfMonth);
			mStartDate = TimeUtil.format(calendar.getTime(), "yyyy-MM-dd");
			mFilterStartDateTv.setText(mStartDate);
		}
	};
	/**
	 * Mirrors the start listener for the end date.
	 */
	private DatePickerDialog.OnDateSetListener mEndDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker datePicker, int year, int month,
				int dayOfMonth) {
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			calendar.set(year, month, dayOfMonth);
			mEndDate = TimeUtil.format(calendar.getTime(), "yyyy-MM-dd");
			mFilterEndDateTv.setText(mEndDate);
		}
	};

	/**
	 * Sends gapNum (negative from the radio buttons) to DateClient with a month unit, and on a
	 * successful reply carrying a date makes it the start and today the end through onDateChange,
	 * which also rebuilds both pickers.
	 */
	private void getGapDate(int gapNum) {
		DateClient.postGetGapDate(DateClient.DateType.MONTH, gapNum,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						Gson gson = new Gson();
						// An empty body counts as an access error and is rejected before parsing.
						if (null == content || content.length() == 0) {
							showToast("数据访问异常");
							return;
						}
						// The reply is decoded in two steps: first an envelope with a success flag
						// and a detail message, then its jsonDetail string into the payload.
						// Malformed JSON at either step ends in the catch.
						try {
							ClientResultInfo resultInfo = gson
									.fromJson(
											content,
											new TypeToken<ClientResultInfo>() {
											}.getType());
							if (resultInfo.isSuccess()) {
								if (resultInfo.getJsonDetail() != null) {
									DateClient.DateValue dateValue = gson
											.fromJson(
													resultInfo
															.getJsonDetail(),
													new TypeToken<DateClient.DateValue>() {
													}.getType());
									if (dateValue != null) {
										onDateChange(
												dateValue.getDateValue(),
												TimeUtil.getNow("yyyy-MM-dd"));
									}
								}
							} else {
								// Shows the server's own detail message when one is present and a
								// generic message otherwise.
								showToast(resultInfo.getDetail() == null ? "数据访问异常"
										: resultInfo.getDetail());
							}
						} catch (JsonSyntaxException e) {
							showToast("数据解析失败");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
					}

					@Override
					public void onStart() {
						super.onStart();
						// Only the first request to start shows the dialog, and only the last to
						// finish hides it.
						isLoadGapDate = true;
						if (!isLoadData) {
							showProgressDialog(true, null);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						isLoadGapDate = false;
						if (!isLoadData) {
							showProgressDialog(false, null);
						}
					}
				});
	}

	/**
	 * Chooses the request from mClass: user cards for UserCardInfo, account balances for
	 * AccountBalanceInfo, and nothing otherwise. Both branches parse the same envelope and pass a
	 * typed list to the matching change method.
	 */
	private void getData() {
		if (mClass.equals(UserCardInfo.class.getName())) {
			UserClient.postGetUserCard("", new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
					Gson gson = new Gson();
					if (null == content || content.length() == 0) {
						showToast("数据访问异常");
						return;
					}
					try {
						ClientResultInfo resultInfo = gson
								.fromJson(
										content,
										new TypeToken<ClientResultInfo>() {
										}.getType());
						if (resultInfo.isSuccess()) {
							if (resultInfo.getJsonDetail() != null) {
								List<UserCardInfo> userCardList = gson
										.fromJson(
												resultInfo
														.getJsonDetail(),
												new TypeToken<List<UserCardInfo>>() {
												}.getType());
								onUserCardInfoListChange(userCardList);
							}
						} else {
							showToast(resultInfo.getDetail() == null ? "数据访问异常"
									: resultInfo.getDetail());
						}
					} catch (JsonSyntaxException e) {
						showToast("数据解析失败");
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					showToast("网络请求失败");
				}

				@Override
				public void onStart() {
					// The flag is set before the other flag is checked, so a gap request that is
					// already running keeps control of the dialog.
					isLoadData = true;
					if (!isLoadGapDate) {
						showProgressDialog(true, null);
					}
				}

				@Override
				public void onFinish() {
					isLoadData = false;
					if (!isLoadGapDate) {
						showProgressDialog(false, null);
					}
				}
			});
		} else if (mClass.equals(AccountBalanceInfo.class.getName())) {
			AccountBalanceClient.postGetAccountBalance("",
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String content) {
							Gson gson = new Gson();
							if (null == content || content.length() == 0) {
								showToast("数据访问异常");
								return;
							}
							try {
								ClientResultInfo resultInfo = gson
										.fromJson(
												content,
												new TypeToken<ClientResultInfo>() {
												}.getType());
								if (resultInfo.isSuccess()) {
									if (resultInfo.getJsonDetail() != null) {
										List<AccountBalanceInfo> accountBalanceInfoList = gson
												.fromJson(
														resultInfo
																.getJsonDetail(),
														new TypeToken<List<AccountBalanceInfo>>() {
														}.getType());
										onAccountBalanceListChange(accountBalanceInfoList);
									}
								} else {
									showToast(resultInfo.getDetail() == null ? "数据访问异常"
											: resultInfo.getDetail());
								}
							} catch (JsonSyntaxException e) {
								showToast("数据解析失败");
							}
						}

						@Override
						public void onFailure(Throwable error,
								String content) {
							showToast("网络请求失败");
						}

						@Override
						public void onStart() {
							isLoadData = true;
							if (!isLoadGapDate) {
								showProgressDialog(true, null);
							}
						}

						@Override
						public void onFinish() {
							isLoadData = false;
							if (!isLoadGapDate) {
								showProgressDialog(false, null);
							}
						}
					});
		}
	}

	/**
	 * A null list leaves the earlier items and selection unchanged. An empty list clears the items
	 * but keeps the old selection, and any other list replaces the items and selects its first
	 * entry.
	 */
	private void onAccountBalanceListChange(
			List<AccountBalanceInfo> accountBalanceInfoList) {
		if (accountBalanceInfoList == null) {
			return;
		}
		mDataCanFilterInfoList.clear();
		for (AccountBalanceInfo accountBalanceInfo : accountBalanceInfoList) {
			mDataCanFilterInfoList.add(accountBalanceInfo);
		}
		onDataCanFilterInfoListChange();
	}

	/**
	 * Works the same way as the account balance version, for user cards.
	 */
	private void onUserCardInfoListChange(List<UserCardInfo> userCardList) {
		if (userCardList == null) {
			return;
		}
		mDataCanFilterInfoList.clear();
		for (UserCardInfo userCardInfo : userCardList) {
			mDataCanFilterInfoList.add(userCardInfo);
		}
		onDataCanFilterInfoListChange();
	}

	/**
	 * Does nothing for an empty list, so mFilterData keeps its previous value, which is null on
	 * the first load.
	 */
	private void onDataCanFilterInfoListChange() {
		if (mDataCanFilterInfoList.size() > 0) {
			onDataChange(mDataCanFilterInfoList.get(0));
		}
	}

	/**
	 * Builds the toast from the application context, not the activity; a NullPointerException
	 * while building or showing it is swallowed, so the message is dropped silently.
	 */
	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(this.getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * 显示进度条
	 */
	private void showProgressDialog(boolean isShow, String msg) {
		// The dialog is created once on first use and then reused; the user cannot cancel it, so
		// only the request handlers dismiss it.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		// A show request while the dialog is already visible is ignored, so overlapping starts
		// don't reset its message.
		if (isShow && !mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		} else if (!isShow) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Lists item names in list order, and a tap selects the item at the same index. Nothing opens
	 * before the list has loaded, and the dialog can't be cancelled, so the user has to pick an
	 * item.
	 */
	private void showFilterDataChoseList(final List<DataCanFilterInfo> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		final CharSequence[] items = new CharSequence[list.size()];
		for (int i = 0; i < list.size(); i++) {
			items[i] = list.get(i).getFilterName();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(FilterActivity.this);
		builder.setTitle("请选择").setCancelable(false)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mFilterCardTv.setText(items[which]);
						onDataChange(list.get(which));
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}
}
