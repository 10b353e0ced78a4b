/*
 * Shows the points-card tab: a list of the user's cards under an auto-switching ad banner, both
 * loaded from the server on pull-to-refresh. onResume compares the application's login token with
 * the one last seen and starts a refresh when it changed. onRefresh clears the card list, requests
 * the ads and, when logged in, the cards. Each reply is parsed with Gson as a ClientResultInfo
 * whose JSON detail holds the list, and two loading flags decide when the refresh spinner stops.
 * Callbacks from the card rows and the banner open the shop, detail, redemption, referral and
 * product screens.
 */
package com.velvidex.vinew.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvidex.SlideExpandableList.adapter.SlideExpandableListAdapter;
import com.velvidex.view.GalleryView;
import com.velvidex.view.PageIndicator;
import com.velvidex.vinew.IntroduceQRCodeCardActivity;
import com.velvidex.vinew.JFDetailListActivity;
import com.velvidex.vinew.JFRedemptionListActivity;
import com.velvidex.vinew.LoginActivity;
import com.velvidex.vinew.MainActivity;
import com.velvidex.vinew.ProductInfoActivity;
import com.velvidex.vinew.R;
import com.velvidex.vinew.ShopCenterActivity;
import com.velvidex.vinew.VinewApplication;
import com.velvidex.vinew.adapter.HeaderAdPagerAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.adapter.UserCardListAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserCardInfo;
import com.velvidex.vinew.httpClient.AdImageClient;
import com.velvidex.vinew.httpClient.UserClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class TabRedemptionFragment extends Fragment implements
		MainActivity.OnFragmentsItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
		AdapterView.OnItemClickListener, UserCardListAdapter.OnUserCardListItemClickListener {

	private PullToRefreshListView mRefreshListView;
	private View mTipsLayout;

	private GalleryView mHeaderPager;
	private PageIndicator mHeaderIndicator;
	private UserCardListAdapter mListAdapter;
	private HeaderAdPagerAdapter mHeaderAdapter;
	private Toast mToast;
	/**
	 * Each request's onStart sets its flag and onFinish clears it, so the refresh ends only once
	 * both flags are false.
	 */
	private boolean isLoadingAd = false;
	private boolean isLoadingCards = false;
	/**
	 * Handed to the adapters once and then edited in place with the adapters notified, so these
	 * lists must never be reassigned.
	 */
	private List<AdImageClient.AdImageBean> mAdImageBeanList = new ArrayList<AdImageClient.AdImageBean>();
	private List<UserCardInfo> mUserCardInfoList = new ArrayList<UserCardInfo>();
	/**
	 * Token seen at the last refresh; it is null until the first onResume, so the first resume
	 * always loads, and an empty token means logged out.
	 */
	private String mTokening = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return PhoneDisplayAdapter.computeLayout(container.getContext(),
				inflater, R.layout.fragment_tab_redemption);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mRefreshListView = (PullToRefreshListView) getView()
				.findViewById(R.id.redemption_list);
		// The header is added before setAdapter because older ListView versions reject
		// addHeaderView once an adapter is set.
		View headerView = initListHeader();
		ListView listView = mRefreshListView.getRefreshableView();
		listView.addHeaderView(headerView);
		mListAdapter = new UserCardListAdapter(mUserCardInfoList);
		mListAdapter.setOnUserCardListItemClickListener(this);
		// Wraps the card adapter so that tapping a row's expandable_toggle_layout view slides its
		// expandable view open or shut.
		SlideExpandableListAdapter slideExpandableListAdapter = new SlideExpandableListAdapter(
				mListAdapter, R.id.expandable_toggle_layout, R.id.expandable);
		listView.setAdapter(slideExpandableListAdapter);
		mRefreshListView.setOnRefreshListener(this);
		mTipsLayout = getView().findViewById(R.id.tips_login);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reload only when the login token has changed since the last refresh
		if (mTokening == null || mTokening
				.equals(((VinewApplication) getActivity().getApplication())
						.getTokening()) == false) {
			mTokening = ((VinewApplication) getActivity().getApplication())
					.getTokening();
			// setRefreshing shows the refresh header and runs onRefresh through the listener set
			// in onActivityCreated, which reloads ads and cards.
			mRefreshListView.setRefreshing();
			// An empty token shows the login tips layout; any other token hides it.
			if (mTokening.equals("")) {
				mTipsLayout.setVisibility(View.VISIBLE);
			} else {
				mTipsLayout.setVisibility(View.GONE);
			}
		}
	}

	private View initListHeader() {
		View headerView = PhoneDisplayAdapter.computeLayout(getActivity()
				.getApplicationContext(), R.layout.header_ad_pager);
		mHeaderPager = (GalleryView) headerView
				.findViewById(R.id.header_pager);
		mHeaderIndicator = (PageIndicator) headerView
				.findViewById(R.id.header_pager_indicator);
		// The header adapter reads mAdImageBeanList directly, so it starts empty and is filled by
		// onAdImgDataChange.
		mHeaderAdapter = new HeaderAdPagerAdapter(mAdImageBeanList);
		mHeaderPager.setAdapter(mHeaderAdapter);
		mHeaderIndicator.setDefaultStyle(Paint.Style.STROKE, 2);
		mHeaderIndicator.setCursor(0);
		// Set again in onAdImgDataChange once the ads arrive.
		mHeaderIndicator.setTotal(mHeaderAdapter.getCount());
		mHeaderPager.setOnItemSelectedListener(mOnAdItemSelectedListener);
		mHeaderPager.setAutoSwitch(true, 5000, 5000);
		// Banner clicks go to onItemClick, which uses the gallery position as an index into the
		// header adapter.
		mHeaderPager.setOnItemClickListener(this);
		return headerView;
	}

	/**
	 * Keeps the page indicator's cursor on the gallery's selected position.
	 */
	private AdapterView.OnItemSelectedListener mOnAdItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			mHeaderIndicator.setCursor(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Replaces the ads with the new list and resets the indicator to the first page with the new
	 * total; a null list leaves the old ads showing.
	 */
	private void onAdImgDataChange(List<AdImageClient.AdImageBean> adImageList) {
		if (adImageList != null) {
			mAdImageBeanList.clear();
			mAdImageBeanList.addAll(adImageList);
			mHeaderAdapter.notifyDataSetChanged();
			mHeaderIndicator.setCursor(0);
			mHeaderIndicator.setTotal(mHeaderAdapter.getCount());
		}
	}

	/**
	 * Appends rather than replaces, so onRefresh must clear the list first; a null list changes
	 * nothing.
	 */
	private void onUserCardListChange(List<UserCardInfo> userCardList) {
		if (userCardList != null) {
			mUserCardInfoList.addAll(userCardList);
			mListAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Fetches the logged-in user's cards. A reply counts as data only when success is set, the
	 * type is TYPE_SUCCESS_DATA and the JSON detail is not null; a success of any other type shows
	 * nothing, and a failed reply shows its detail or a generic message.
	 */
	private void getUserCards() {
		UserClient.postGetUserCard("", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
				} else {
					try {
						ClientResultInfo clientResultInfo = gson.fromJson(
								content,
								new TypeToken<ClientResultInfo>() {
								}.getType());
						if (clientResultInfo.isSuccess()) {
							if (clientResultInfo.getType().equals(
									ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)
									&& clientResultInfo.getJsonDetail() != null) {
								// The TypeToken subclass keeps the element type
								// List<UserCardInfo>, which a plain class literal would lose to
								// erasure.
								List<UserCardInfo> userCardList = gson
										.fromJson(
												clientResultInfo.getJsonDetail(),
												new TypeToken<List<UserCardInfo>>() {
												}.getType());
								onUserCardListChange(userCardList);
							}
						} else {
							showToast(clientResultInfo.getDetail() == null ? "数据访问异常"
									: clientResultInfo.getDetail());
						}
					} catch (JsonSyntaxException e) {
						// Malformed JSON in either the outer reply or its detail ends up here.
						showToast("数据解析失败");
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				showToast("网络请求失败");
			}

			@Override
			public void onStart() {
				// Set at start so that an ad reply finishing first cannot end the refresh while
				// cards are still loading.
				isLoadingCards = true;
			}

			@Override
			public void onFinish() {
				// Example: when the ad request finishes first it clears isLoadingAd while
				// isLoadingCards is still true, so nothing ends; when this then runs both are
				// false and the spinner stops.
				isLoadingCards = false;
				// The pull-to-refresh ends only after both requests are done
				if (!isLoadingAd && !isLoadingCards)
					mRefreshListView.onRefreshComplete();
			}
		});
	}

	/**
	 * Fetches the AD_MEMBER_TOP banner ads with the same reply checks as getUserCards, replacing
	 * the header's list when data arrives.
	 */
	private void getAdImage() {
		AdImageClient.post(AdImageClient.AdImgType.AD_MEMBER_TOP, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				if (content == null || content.length() == 0) {
					showToast("数据访问异常");
				} else {
					try {
						ClientResultInfo clientResultInfo = gson.fromJson(
								content,
								new TypeToken<ClientResultInfo>() {
								}.getType());
						if (clientResultInfo.isSuccess()) {
							if (clientResultInfo.getType().equals(
									ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)
									&& clientResultInfo.getJsonDetail() != null) {
								List<AdImageClient.AdImageBean> adImageList = gson
										.fromJson(
												clientResultInfo.getJsonDetail(),
												new TypeToken<List<AdImageClient.AdImageBean>>() {
												}.getType());
								onAdImgDataChange(adImageList);
							}
						} else {
							showToast(clientResultInfo.getDetail() == null ? "数据访问异常"
									: clientResultInfo.getDetail());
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

			@Override
			public void onStart() {
				isLoadingAd = true;
			}

			@Override
			public void onFinish() {
				// Mirrors the card request's onFinish; whichever of the two requests finishes last
				// calls onRefreshComplete.
				isLoadingAd = false;
				if (!isLoadingAd && !isLoadingCards)
					mRefreshListView.onRefreshComplete();
			}
		});
	}

	/**
	 * getActivity returns null once the fragment is detached; the NullPointerException from a late
	 * reply is swallowed and the message is dropped.
	 */
	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getActivity().getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {

		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Cleared first because onUserCardListChange appends, and the adapter told at once. When
		// logged out the list stays empty. isLoadingCards then stays false, so the ad request alone
		// ends the refresh.
		mUserCardInfoList.clear();
		mListAdapter.notifyDataSetChanged();
		// Ads are requested whatever the login state.
		getAdImage();
		if (mTokening == null || mTokening.equals("")) {
			mListAdapter.notifyDataSetChanged();
		} else {
			getUserCards();
		}
	}

	@Override
	public void onFragmentsItemClickListener(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			getActivity().startActivity(
					new Intent(getActivity().getApplicationContext(),
							LoginActivity.class));
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position comes from the header gallery, not the card list, so it indexes
		// mHeaderAdapter.
		AdImageClient.AdImageBean adImageBean = mHeaderAdapter.getItem(position);
		Intent intent = new Intent(getActivity().getApplicationContext(),
				ProductInfoActivity.class);
		// ProductInfoActivity opens even when the ad has no sid; productid is added only for a
		// non-null, non-empty sid.
		if (adImageBean != null && adImageBean.getSid() != null
				&& !adImageBean.getSid().equals("")) {
			intent.putExtra("productid", adImageBean.getSid());
		}
		getActivity().startActivity(intent);
	}

	@Override
	public void onShopBouttomClickListener(UserCardInfo userCardInfo) {
		if (userCardInfo != null) {
			Intent intent = new Intent(getActivity().getApplicationContext(),
					ShopCenterActivity.class);
			intent.putExtra("shopid", userCardInfo.getCompanyID());
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onDetailBouttomClickListener(UserCardInfo userCardInfo) {
		if (userCardInfo != null) {
			Intent intent = new Intent(getActivity().getApplicationContext(),
					JFDetailListActivity.class);
			Bundle bundleObject = new Bundle();
			bundleObject.putSerializable("usercard", userCardInfo);
			intent.putExtras(bundleObject);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onRedemptionBouttomClickListener(UserCardInfo userCardInfo) {
		if (userCardInfo != null) {
			Intent intent = new Intent(getActivity().getApplicationContext(),
					JFRedemptionListActivity.class);
			Bundle bundleObject = new Bundle();
			bundleObject.putSerializable("usercard", userCardInfo);
			intent.putExtras(bundleObject);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onReferralsBouttomClickListener(UserCardInfo userCardInfo) {
		if (userCardInfo != null) {
			Intent intent = new Intent(getActivity().getApplicationContext(),
					IntroduceQRCodeCardActivity.class);
			intent.putExtra("imgkey", userCardInfo.getUrl());
			intent.putExtra("namekey", userCardInfo.getCompany());
			intent.putExtra("memokey", userCardInfo.getCompanyMemo());
			intent.putExtra("companyidkey", userCardInfo.getCompanyID());
			getActivity().startActivity(intent);
		}
	}

}
