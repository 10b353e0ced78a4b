/*
 * Lets the user take a photo or pick one from the gallery, runs it through a 1:1 system crop of
 * CROP_SIZE, and hands the decoded bitmap to the static mCallBack. A button click starts the
 * camera (CAPTURE) or the picker (ALBUM). onActivityResult sends either result to startPhotoCrop,
 * and the CROP result is decoded from mCropPic, delivered, and the screen closed. Both temp files
 * are named per instance in onCreate and shared across those steps. mCallBack must be set through
 * setClickCallBack, or the buttons only close the screen.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.velvidex.utility.FileUtility;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

import java.io.File;

/**
 * 选择照片
 */
public class SelectCropPicPopup extends Activity implements OnClickListener {
	public interface OnClickCallBack {
		public void onCallBackListener(Bitmap bm);
	}

	/**
	 * Static, so one callback serves every instance; while it is null, clicks and results just
	 * close the screen.
	 */
	public static OnClickCallBack mCallBack;

	private View mBtnCapture;
	private View mBtnPick;
	private View mBtnCancel;
	private View mLayout;
	/**
	 * Full photo written by the camera app; deleted when cropping returns or the screen is closed
	 * with back.
	 */
	private File mCapturePic;
	/**
	 * Square crop written by the crop activity and read back in the CROP branch, then deleted.
	 */
	private File mCropPic;

	public final static int CROP_SIZE = 480;
	public final static int CAPTURE = 16;
	public final static int ALBUM = 17;
	public final static int CROP = 18;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.popup_select_picture));

		LayoutParams lay = getWindow().getAttributes();
		lay.height = LayoutParams.MATCH_PARENT;
		lay.width = LayoutParams.MATCH_PARENT;

		mBtnCapture = findViewById(R.id.btn_popup_capture);
		mBtnPick = findViewById(R.id.btn_popup_pick);
		mBtnCancel = findViewById(R.id.btn_popup_cancel);
		mLayout = findViewById(R.id.layout);

		// The empty listener makes the panel consume its own taps, so only touches outside it
		// reach onTouchEvent and close the screen.
		mLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mBtnCancel.setOnClickListener(this);
		mBtnCapture.setOnClickListener(this);
		mBtnPick.setOnClickListener(this);

		// The instance hash code is appended to both names so the capture and crop files of one
		// instance pair up: for hash 1234 they end in temp_capture_1234 and temp_crop_1234.
		String code = String.valueOf(hashCode());
		mCapturePic = new File(FileUtility.getPicCachePath(this)
				+ "temp_capture_" + code);
		mCropPic = new File(FileUtility.getPicCachePath(this) + "temp_crop_"
				+ code);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		// Without a callback the bitmap would have no receiver, so no other app is started.
		if (mCallBack == null) {
			onBackPressed();
			return;
		}
		switch (v.getId()) {
		case R.id.btn_popup_capture: {
			// The camera writes to mCapturePic rather than returning a thumbnail, so the full
			// image can be cropped.
			Intent takephoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takephoto.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCapturePic));
			startActivityForResult(takephoto, CAPTURE);
			break;
		}
		case R.id.btn_popup_pick: {
			Intent album = new Intent(Intent.ACTION_PICK);
			album.setData(Images.Media.EXTERNAL_CONTENT_URI);
			album.setType("image/*");
			startActivityForResult(album, ALBUM);
			break;
		}
		case R.id.btn_popup_cancel:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	public static void setClickCallBack(OnClickCallBack clickCallBack) {
		mCallBack = clickCallBack;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed step at any stage closes the screen and delivers nothing.
		if (resultCode != RESULT_OK || (mCallBack == null)) {
			onBackPressed();
			return;
		}
		switch (requestCode) {
		case CAPTURE:
			// A missing or zero-length file means the camera wrote nothing usable.
			if (!mCapturePic.exists() || mCapturePic.length() == 0) {
				Toast.makeText(this, "相机获取相片出错!", Toast.LENGTH_SHORT).show();
				onBackPressed();
				mCapturePic.delete();
				return;
			}
			startPhotoCrop(Uri.fromFile(mCapturePic));
			break;
		case ALBUM:
			if (data == null) {
				onBackPressed();
				return;
			}
			// The picker's URI is handed to the crop step directly; no copy is made first.
			startPhotoCrop(data.getData());
			break;
		case CROP:
			if (mCapturePic.exists() || mCapturePic != null) {
				mCapturePic.delete();
			}
			if (!mCropPic.exists() || mCropPic.length() == 0) {
				Toast.makeText(this, "相机获取相片出错!", Toast.LENGTH_SHORT).show();
				onBackPressed();
				mCropPic.delete();
				return;
			}
			// Because startPhotoCrop sets return-data to false, the bitmap is read from mCropPic
			// rather than from data.
			Bitmap bm = BitmapFactory.decodeFile(mCropPic.getAbsolutePath());
			mCallBack.onCallBackListener(bm);
			// The file is deleted only after the callback has received the decoded bitmap.
			mCropPic.delete();
			onBackPressed();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the system crop activity for a square crop scaled to CROP_SIZE on each side, 480 by
	 * 480, saved as PNG to mCropPic; its result comes back under request code CROP.
	 */
	private void startPhotoCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX , aspectY :宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 输出图片大小
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCropPic));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		intent.putExtra("noFaceDetection", false);
		startActivityForResult(intent, CROP);
	}

	@Override
	public void onBackPressed() {
		// Back, cancel and the result branches all pass through here, so the capture file is
		// removed on those exits.
		if (mCapturePic != null)
			mCapturePic.delete();
		super.onBackPressed();
	}
}
