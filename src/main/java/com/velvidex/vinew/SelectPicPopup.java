/*
 * Lets the user take a photo or pick an image and hands a Bitmap straight to the static mCallBack,
 * with no crop step. A button click starts the camera (CAPTURE) or a content chooser (ALBUM).
 * onActivityResult decodes the result, passes it to the callback and closes the screen. Camera
 * photos go through a temp file created per click and are down-sampled before decoding, while
 * gallery images are loaded whole through the ContentResolver. mCallBack must be set through
 * setClickCallBack before use, and onPause clears it once the activity finishes.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.utility.FileUtility;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 选择照片
 */
public class SelectPicPopup extends Activity implements OnClickListener {
	public interface OnClickCallBack {
		public void onCallBackListener(Bitmap bm);
	}

	/**
	 * Static, so every instance shares one callback. Set it with setClickCallBack before starting
	 * this activity, because results are dropped while it is null; it is cleared when the
	 * activity closes.
	 */
	public static OnClickCallBack mCallBack;

	private TextView mBtnCapture;
	private TextView mBtnPick;
	private TextView mBtnCancel;
	private View mLayout;
	/**
	 * Created only when the capture button is clicked, so it stays null on the gallery path;
	 * onBackPressed checks for that.
	 */
	private File mCapturePic;

	public final static int CAPTURE = 16;
	public final static int ALBUM = 17;
	/** The callers scale the picture to at most 480 on its longer side. */
	private final static int SAMPLE_SIZE = 480;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.popup_select_picture));

		LayoutParams lay = getWindow().getAttributes();
		lay.height = LayoutParams.MATCH_PARENT;
		lay.width = LayoutParams.MATCH_PARENT;

		mBtnCapture = (TextView) findViewById(R.id.btn_popup_capture);
		mBtnPick = (TextView) findViewById(R.id.btn_popup_pick);
		mBtnCancel = (TextView) findViewById(R.id.btn_popup_cancel);
		mLayout = findViewById(R.id.layout);

		// Consumes taps on the panel, so only touches outside it reach onTouchEvent and close the
		// screen.
		mLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mBtnCancel.setOnClickListener(this);
		mBtnCapture.setOnClickListener(this);
		mBtnPick.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		// With no callback the bitmap would be discarded, so the screen closes before any other
		// app is launched.
		if (mCallBack == null) {
			onBackPressed();
			return;
		}
		switch (v.getId()) {
		case R.id.btn_popup_capture: {
			Intent takephoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				// Named by the instance hash code in the picture cache directory, so repeated
				// clicks reuse the same path.
				mCapturePic = new File(FileUtility.getPicCachePath(this)
						+ String.valueOf(hashCode()));
				// The file is created before the camera starts; if that throws, the camera is not
				// started and the screen stays open.
				mCapturePic.createNewFile();
				takephoto.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(mCapturePic));
				startActivityForResult(takephoto, CAPTURE);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
		case R.id.btn_popup_pick: {
			// GET_CONTENT lets any image provider answer, not only the media store.
			Intent album = new Intent(Intent.ACTION_GET_CONTENT);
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
	protected void onPause() {
		// Kept while the screen is only paused or recreated, dropped as it closes, before the
		// caller resumes and may set it again.
		if (isFinishing()) {
			mCallBack = null;
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result or a cleared callback closes the screen without calling back.
		if (resultCode != RESULT_OK || (mCallBack == null)) {
			onBackPressed();
			return;
		}

		Bitmap bm = null;
		switch (requestCode) {
		case CAPTURE:
			if (!mCapturePic.exists() || mCapturePic.length() == 0) {
				Toast.makeText(this, "相机获取相片出错!", Toast.LENGTH_SHORT).show();
				onBackPressed();
				mCapturePic.delete();
				return;
			}
			// Sampled down by powers of two while the longer side stays at least SAMPLE_SIZE, so a
			// full-resolution photo is not decoded whole.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mCapturePic.getAbsolutePath(), options);
			options.inSampleSize = 1;
			// Worked example: a 4000 by 3000 photo gives 4000/2=2000, 4000/4=1000 and 4000/8=500,
			// all at least 480, then 4000/16=250 ends the loop, so inSampleSize is 8 and the
			// bitmap is about 500 by 375.
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= SAMPLE_SIZE)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeFile(mCapturePic.getAbsolutePath(), options);
			// The temp photo is removed as soon as the bitmap is decoded.
			mCapturePic.delete();
			break;
		case ALBUM:
			if (data == null) {
				onBackPressed();
				return;
			}
			try {
				ContentResolver resolver = this.getContentResolver();
				Uri originalUri = data.getData(); // 获得图片的uri
				if (originalUri != null) {
					bm = MediaStore.Images.Media.getBitmap(resolver,
							originalUri); // 显得到bitmap图片
				} else {
					// When no URI comes back, the image is read as a Bitmap from the "data" extra.
					bm = (Bitmap) data.getExtras().get("data");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
		// If loading threw in the gallery branch, bm is still null here and the callback receives
		// null.
		mCallBack.onCallBackListener(bm);
		onBackPressed();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The null check covers the gallery path, where no capture file was ever created.
		if (mCapturePic != null)
			mCapturePic.delete();
		super.onBackPressed();
	}
}
