/*
 * Shows the game tab, whose mode buttons MainActivity forwards to onFragmentsItemClickListener.
 * Each mode needs a non-empty VinewConfig.TOKENING and otherwise opens the login screen instead.
 * The adventure mode first shows a tips dialog, and its play button pays 10 through
 * PayVinewbClient. A successful payment starts GameContentActivity in adventure mode, a
 * TYPE_SUCCESS_URL reply offers a recharge page, and other replies show their detail as a toast.
 */
package com.velvidex.vinew.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velvidex.vinew.GameAdventureTipsDialog;
import com.velvidex.vinew.GameContentActivity;
import com.velvidex.vinew.GameLevelsActivity;
import com.velvidex.vinew.LoginActivity;
import com.velvidex.vinew.MainActivity;
import com.velvidex.vinew.R;
import com.velvidex.vinew.RankingActivity;
import com.velvidex.vinew.WebActivity;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.PayVinewbClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class TabVinewBFragment extends Fragment implements
		MainActivity.OnFragmentsItemClickListener,GameAdventureTipsDialog.OnAdventureTipsItemClickListener {

	private GameAdventureTipsDialog mAdventureTipsDialog;
	private Toast mToast;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return PhoneDisplayAdapter.computeLayout(container.getContext(),
				inflater, R.layout.fragment_tab_vinewb);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built once the activity exists, with this fragment as the listener for the dialog's play
		// and cancel buttons.
		mAdventureTipsDialog = new GameAdventureTipsDialog(getActivity(),this);
	}
	
	private void payVinewb() {
		// Pays 10 for the adventure mode; the game starts only from the success reply, not from
		// this call.
		PayVinewbClient.post(PayVinewbClient.VinewbPayType.PAY_ADVENTURE, "10", "",
				new AsyncHttpResponseHandler() {
					public void onSuccess(String content) {
						// The screen may be gone by the time the reply comes.
						if (getActivity() == null)
							return;
						if (content == null || content.length() == 0)
							showToast("数据访问异常");
						else {
							Gson gson = new Gson();
							try {
								ClientResultInfo clientResultInfo = gson
										.fromJson(
												content,
												new TypeToken<ClientResultInfo>() {
												}.getType());
								// isSuccess is checked before the type, so a URL-type reply is
								// acted on only when the payment did not succeed.
								if (clientResultInfo.isSuccess()) {
									Intent intent = new Intent(getActivity()
											.getApplicationContext(),
											GameContentActivity.class);
									intent.putExtra("gamemode",
											GameContentActivity.MODE_ADVENTURE);
									startActivity(intent);
								} else if (clientResultInfo.getType().equals(
										ClientResultInfo.ClientType.TYPE_SUCCESS_URL))
									// Not enough balance: the detail carries the recharge URL
									showRechargeVinewDialog(clientResultInfo
											.getDetail());
								else
									showToast(clientResultInfo.getDetail() == null ? "支付异常"
											: clientResultInfo.getDetail());
							} catch (JsonSyntaxException e) {
								showToast("数据解析失败");
							}
						}
					};

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						// showToast swallows the null activity here, since this path has no
						// detached check.
						showToast("网络请求失败");
					}
				});
	}

	private void showRechargeVinewDialog(final String url) {
		// The message embeds the recharge URL, and the positive button opens that same URL in
		// WebActivity under urlkey.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("温馨提示")
				.setIcon(R.drawable.ic_launcher)
				.setMessage(
						"您的牛币不足，请到" + url + "充值后再继续购买，建议使用电脑登陆操作。")
				.setPositiveButton("立即充值",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(getActivity(),
										WebActivity.class);
								intent.putExtra("urlkey", url);
								startActivity(intent);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

	/**
	 * A late reply after detach makes getActivity return null; the NullPointerException is caught
	 * and no toast shows.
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
	public void onFragmentsItemClickListener(View v) {
		// Read at click time, so a null or empty token sends each of the three mode buttons to
		// LoginActivity instead.
		boolean isOnLine = VinewConfig.TOKENING != null
				&& !VinewConfig.TOKENING.equals("");
		switch (v.getId()) {
		case R.id.btn_mode_promotion:
			// Built before the login check but started only when online.
			Intent modePromotion = new Intent(getActivity()
					.getApplicationContext(), GameLevelsActivity.class);
			if (isOnLine) {
				getActivity().startActivity(modePromotion);
			} else {
				getActivity().startActivity(
						new Intent(getActivity().getApplicationContext(),
								LoginActivity.class));
			}
			break;
		case R.id.btn_mode_adventure:
			if (isOnLine) {
				mAdventureTipsDialog.show();
			} else {
				getActivity().startActivity(
						new Intent(getActivity().getApplicationContext(),
								LoginActivity.class));
			}
			break;
		case R.id.btn_mode_ranking:
			if (isOnLine) {
				getActivity().startActivity(
						new Intent(getActivity().getApplicationContext(),
								RankingActivity.class));
			} else {
				getActivity().startActivity(
						new Intent(getActivity().getApplicationContext(),
								LoginActivity.class));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPlayClick() {
		// The dialog closes as soon as the payment request is sent; the game opens later from the
		// reply.
		payVinewb();
		mAdventureTipsDialog.dismiss();
	}

	@Override
	public void onCancleClick() {
		mAdventureTipsDialog.dismiss();
	}

}
