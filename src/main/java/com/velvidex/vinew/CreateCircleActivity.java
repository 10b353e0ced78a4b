/*
 * Collects a circle name, a type picked from a list dialog, and a memo, then posts them through
 * FriendClient and opens CircleInfoActivity for the code the server returns. onClick routes the
 * back, type and save buttons, and save runs checkCircleEditInfo first. The type dialog writes
 * both the visible label and mCircleType, which keeps the two in step. Replies are JSON wrapped in
 * ClientResultInfo, whose detail holds a second JSON document.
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
import android.widget.Toast;

import com.velvidex.view.TextViewMarquee;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.FriendClient;
import com.velvidex.vinew.httpClient.FriendClient.CircleCode;
import com.velvidex.vinew.httpClient.FriendClient.CircleType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class CreateCircleActivity extends Activity implements
		android.view.View.OnClickListener {

	private EditText mCircleNameEdt;
	private TextViewMarquee mCircleTypeTv;
	private EditText mCircleMemoEdt;

	/**
	 * Sent as is when no dialog item has been picked; only the dialog's item listener changes it.
	 */
	private CircleType mCircleType = CircleType.TYPE_OTHER;
	/**
	 * Built on first use and then reused, so the item listener and its items array are created
	 * once.
	 */
	private AlertDialog mCircleTypeDialog;
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_create_circle));
		mCircleNameEdt = (EditText) findViewById(R.id.circle_name);
		mCircleTypeTv = (TextViewMarquee) findViewById(R.id.circle_type);
		mCircleMemoEdt = (EditText) findViewById(R.id.circle_memo);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.circle_type_layout:
			showCircleTypeDialog();
			break;
		case R.id.btn_save:
			// Posts only when the name and the type label are both non-empty; otherwise the
			// failing field already shows its error.
			if (checkCircleEditInfo()) {
				createCircle(mCircleNameEdt.getText().toString(), mCircleType,
						mCircleMemoEdt.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	private void showCircleTypeDialog() {
		if (mCircleTypeDialog == null) {
			final CharSequence[] items = { "同事圈", "朋友圈", "家人圈" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("圈子类型")
					.setIcon(R.drawable.ic_launcher)
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCircleTypeTv.setText(items[which]);
							// Maps the list position to the enum, with 0 to TYPE_COLLEAGUE, 1 to
							// TYPE_FIREND and 2 to TYPE_FAMILY; any other index falls back to
							// TYPE_OTHER. Reordering items means changing this switch too.
							switch (which) {
							case 0:
								mCircleType = CircleType.TYPE_COLLEAGUE;
								break;
							case 1:
								mCircleType = CircleType.TYPE_FIREND;
								break;
							case 2:
								mCircleType = CircleType.TYPE_FAMILY;
								break;
							default:
								mCircleType = CircleType.TYPE_OTHER;
								break;
							}
						}
					});
			mCircleTypeDialog = builder.create();
		}

		mCircleTypeDialog.show();
	}

	private void createCircle(String name, CircleType circleType, String memo) {
		FriendClient.postSaveCircle(circleType, name, memo, "",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						// An empty body is reported like a server error and nothing is parsed.
						if (content == null || content.length() == 0) {
							showToast("数据访问异常");
							return;
						}
						Gson gson = new Gson();
						ClientResultInfo result;
						try {
							result = gson.fromJson(content,
									new TypeToken<ClientResultInfo>() {
									}.getType());
							if (result.isSuccess()) {
								showToast("操作成功");
								// The success payload is itself JSON inside getJsonDetail, decoded
								// as a CircleCode; a malformed payload lands in the same
								// JsonSyntaxException catch as the outer reply.
								CircleCode cCode = gson.fromJson(
										result.getJsonDetail(), new TypeToken<CircleCode> () {
										}.getType());
								// Without a code there is no circle to open, so the info screen is
								// skipped, but this screen still closes.
								if (cCode != null && cCode.getCode() != null) {
									Intent intent = new Intent(
											CreateCircleActivity.this,
											CircleInfoActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString(CircleInfoActivity.CIRCLE_CODE,
											cCode.getCode());
									intent.putExtras(bundle);
									startActivity(intent);
								}
								// Runs after startActivity, so the info screen is already launched
								// when this one goes away; it also runs when no code came back.
								onBackPressed();
							} else {
								// Uses the generic error text when the server sent no detail
								// message.
								showToast(result.getDetail() == null ? "数据访问异常" : result
										.getDetail());
							}

						} catch (JsonSyntaxException e) {
							showToast("数据解析失败");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						showToast("网络请求失败");
					}
				});
	}

	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (java.lang.NullPointerException e) {

		}
	}

	private boolean checkCircleEditInfo() {

		// Fields are checked in order and the method returns at the first empty one, so only one
		// error is shown at a time.
		if (mCircleNameEdt.getText() == null
				|| mCircleNameEdt.getText().length() == 0) {
			setError(mCircleNameEdt, "请输入圈子名称");
			return false;
		}

		// The type is judged by its label text, not by mCircleType, which always holds a value.
		if (mCircleTypeTv.getText() == null
				|| mCircleTypeTv.getText().length() == 0) {
			setError(mCircleTypeTv, "请选择圈子类型");
			return false;
		}

		return true;
	}

	private void setError(TextView view, CharSequence msg) {
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(
				Color.RED);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(msg);
		// Colours the message red over its full length.
		ssbuilder.setSpan(fgcspan, 0, msg.length(), 0);
		// Making the view focusable first lets requestFocus move to it, including the type label,
		// so the error popup shows there.
		view.setFocusable(true);
		view.setError(ssbuilder);
		view.requestFocus();
	}
}
