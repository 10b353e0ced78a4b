/*
 * Collects nearby-shop search criteria (keyword, city, shop type, appraisal level, range) and
 * starts AroundShopMapActivity with them as string extras. The city comes back through the
 * SeleteAreaActivity callback. Shop type, appraisal and range come from single-choice dialogs,
 * each writing a visible label into a TextView's text and the value to send into its content
 * description. The search button first runs chackEdit; only when all four fields have text are the
 * extras built, with keyword and city read from text and the rest from content descriptions.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.CityInfo;
import com.velvidex.vinew.httpClient.ShopTypeClient.ShopTypeBean;

import java.util.ArrayList;
import java.util.List;

public class NearbyShopFilterActivity extends Activity implements
		View.OnClickListener, SeleteAreaActivity.OnCallBackListener {
	private EditText mKeywordEdt;
	private TextView mCityTv;
	private TextView mShopTypeTv;
	private TextView mAppraisalTv;
	private TextView mRangeTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter
				.computeLayout(this, R.layout.activity_filter_nearby_shop));
		mKeywordEdt = (EditText) findViewById(R.id.filter_keyword);
		mCityTv = (TextView) findViewById(R.id.filter_city);
		mShopTypeTv = (TextView) findViewById(R.id.filter_shop_type);
		mAppraisalTv = (TextView) findViewById(R.id.filter_appraisal);
		mRangeTv = (TextView) findViewById(R.id.filter_range);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_search:
			if (chackEdit()) {
				Intent intent = new Intent(NearbyShopFilterActivity.this,
						AroundShopMapActivity.class);
				// The keyword is optional: chackEdit never checks it, so an empty string may be
				// sent.
				intent.putExtra("keyword", mKeywordEdt.getText().toString());
				intent.putExtra("city", mCityTv.getText().toString());
				// Content descriptions hold the codes the dialogs set, not the shown labels, and
				// are read with toString(). Every dialog sets text and description together, so
				// the non-empty text check in chackEdit is what ensures a description was filled
				// before this read.
				intent.putExtra("type", mShopTypeTv.getContentDescription()
						.toString());
				intent.putExtra("appraisal", mAppraisalTv.getContentDescription().toString());
				intent.putExtra("range", mRangeTv.getContentDescription().toString());
				startActivity(intent);
			}
			break;
		case R.id.filter_city_layout:
			// Registers this activity with SeleteAreaActivity before starting it, so the chosen
			// city arrives in onCallBackListener rather than as an activity result.
			SeleteAreaActivity.setCallBackListener(false, this);
			startActivity(new Intent(this, SeleteAreaActivity.class));
			break;
		case R.id.filter_shop_type_layout:
			showFilterShopType();
			break;
		case R.id.filter_appraisal_layout:
			showFilterAppraisal();
			break;
		case R.id.filter_range_layout:
			showFilterRange();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks city, type, appraisal and range in that order and stops at the first empty one, so
	 * only one error is flagged per tap; returns true only when all four have text.
	 */
	private boolean chackEdit() {
		boolean valid = false;
		if (mCityTv.getText() == null || mCityTv.getText().toString().equals("")) {
			setError(mCityTv, "请选择城市");
		} else if (mShopTypeTv.getText() == null || mShopTypeTv.getText().toString().equals("")) {
			setError(mShopTypeTv, "请选择商铺类型");
		} else if (mAppraisalTv.getText() == null || mAppraisalTv.getText().toString().equals("")) {
			setError(mAppraisalTv, "请选择评价等级");
		} else if (mRangeTv.getText() == null || mRangeTv.getText().toString().equals("")) {
			setError(mRangeTv, "请选择范围");
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Wraps the message in a red span over its full length and sets it as the view's error, then
	 * moves focus there so the error shows on that field.
	 */
	private void setError(TextView view, CharSequence message) {
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
		ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
		view.setError(ssbuilder);
		view.requestFocus();
	}

	// 选择商铺类型
	private void showFilterShopType() {
		// Copies the application's list so that a null list just gives an empty dialog; items and
		// list share indexes, so which maps a picked label back to its bean.
		final List<ShopTypeBean> list = new ArrayList<ShopTypeBean>();
		List<ShopTypeBean> shopTypeList = ((VinewApplication) getApplication())
				.getShopTypeList();
		if (shopTypeList != null) {
			list.addAll(shopTypeList);
		}
		final CharSequence[] items = new CharSequence[list.size()];
		for (int i = 0; i < list.size(); i++) {
			items[i] = list.get(i).getFuncName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only when an item is picked and the field is always
		// filled afterwards.
		builder.setTitle("请选择商铺类型").setCancelable(false)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mShopTypeTv.setText(items[which]);
						mShopTypeTv.setError(null, null);
						// The shop type id becomes the value sent under type.
						mShopTypeTv
								.setContentDescription(list.get(which).getId());
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	// 选择评价
	private void showFilterAppraisal() {
		final CharSequence[] items = { "★★★★★(优秀)", "★★★★(较好)", "★★★(普通)",
				"★★(凑合)", "★(较差)" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("评价等级").setCancelable(false)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAppraisalTv.setText(items[which]);
						mAppraisalTv.setError(null, null);
						// The code is the index plus one, so the first item (five stars) sends 1
						// and the last (one star) sends 5.
						mAppraisalTv.setContentDescription(String
								.valueOf(which + 1));
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	// 选择范围
	private void showFilterRange() {
		final CharSequence[] items = { "500米", "1千米", "3千米", "5千米", "全部" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("范围").setCancelable(false)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mRangeTv.setText(items[which]);
						mRangeTv.setError(null, null);
						// Maps the index to the distance in the labels, in kilometres: index 0
						// gives 0.5 and index 2 gives 3. The last choice sends an empty string,
						// while its label still leaves the text non-empty so validation passes.
						String contentDescription = "";
						if (which == 0) {
							contentDescription = "0.5";
						} else if (which == 1) {
							contentDescription = "1";
						} else if (which == 2) {
							contentDescription = "3";
						} else if (which == 3) {
							contentDescription = "5";
						} else if (which == 4) {
							contentDescription = "";
						}
						mRangeTv.setContentDescription(contentDescription);
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	@Override
	public void onCallBackListener(CityInfo cityInfo) {
		// Called by SeleteAreaActivity after a city is picked; clearing the error undoes any flag
		// chackEdit set earlier.
		this.mCityTv.setText(cityInfo.getCity());
		this.mCityTv.setError(null, null);
	}
}
