/*
 * QR scanning screen. The camera opens only once the activity is resumed and the preview surface
 * exists, as tracked by mResumed and mHasSurface, and it closes when either one goes away. Frames
 * are handled one at a time: the main handler arms a one-shot preview callback, and the callback
 * posts the frame to a decode HandlerThread. That thread answers decode_succeeded or
 * decode_failed, and a failure arms the next frame. A success closes the camera, hands the text to
 * the static listener or to a toast, and finishes the activity.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.config.MyLog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫一扫：相机预览帧逐帧交给后台线程用 zxing 识别二维码，识别成功后把文本交给
 * OnCaptureCallBackListener（主线程），然后关闭界面。
 * 
 * 调用方在启动前用 setOnCaptureCallBackListener 注册监听，监听只用一次：结果送出或按返回离开时清除。
 * 没有注册监听时，识别出的文本以 Toast 显示。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener {
	private static final String TAG = "CaptureActivity";

	/**
	 * Static so it can be set before the activity instance exists.
	 */
	private static OnCaptureCallBackListener onCaptureCallBackListener;

	private Camera mCamera;
	/**
	 * Read when the camera opens; the decode thread needs it to interpret the raw frame bytes.
	 */
	private Camera.Size mPreviewSize;
	/**
	 * openCamera runs only when both flags are true; each lifecycle path sets its own flag and
	 * then checks the other.
	 */
	private boolean mHasSurface = false;
	private boolean mResumed = false;
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	private Toast mToast;

	/**
	 * 扫描结果的回调接口
	 */
	public interface OnCaptureCallBackListener {
		/**
		 * @param msg 二维码里的文本
		 */
		void onCaptureCallBackListener(String msg);
	}

	/**
	 * Registers the listener for the next scan result. It stays set until a result is delivered
	 * or the user backs out of the scan screen.
	 */
	public static void setOnCaptureCallBackListener(OnCaptureCallBackListener listener) {
		onCaptureCallBackListener = listener;
	}

	/**
	 * 主线程：接收识别结果，或者请求下一帧
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.decode_succeeded:
				handleDecode((String) msg.obj);
				break;
			case R.id.decode_failed:
			case R.id.restart_preview:
				// Restart and failure each arm exactly one new frame, so frames are never queued
				// up for decoding.
				requestPreviewFrame();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 每帧只回调一次，拿到数据后交给解码线程
	 */
	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// A frame that arrives after closeCamera, or without a known size, counts as a
			// failure; requestPreviewFrame then does nothing once the camera is gone.
			if (mDecodeHandler != null && mPreviewSize != null && data != null) {
				// Width and height travel in arg1 and arg2, and the byte array in obj.
				mDecodeHandler.obtainMessage(R.id.decode, mPreviewSize.width,
						mPreviewSize.height, data).sendToTarget();
			} else {
				mMainHandler.sendEmptyMessage(R.id.decode_failed);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_capture));
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		if (mHasSurface) {
			// The surface already exists, so the camera opens now; otherwise surfaceCreated opens
			// it.
			openCamera(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
		}
	}

	@Override
	protected void onPause() {
		mResumed = false;
		// The camera is released on every pause; onResume reopens it if the surface is still
		// there.
		closeCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mResumed) {
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
		closeCamera();
	}

	/**
	 * Opens the camera on the preview surface and starts decoding. When no camera can be opened
	 * the screen stays with a toast.
	 */
	private void openCamera(SurfaceHolder holder) {
		// Guards against a second open when both surfaceCreated and onResume call in.
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
			// open() gives null when there is no back camera; then any camera will do.
			if (mCamera == null && Camera.getNumberOfCameras() > 0) {
				mCamera = Camera.open(0);
			}
			if (mCamera == null) {
				throw new RuntimeException("no camera");
			}
			// Rotates only the on-screen preview; the frame bytes passed to decode keep the sensor
			// orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mPreviewSize = mCamera.getParameters().getPreviewSize();
			mCamera.startPreview();
		} catch (Exception e) {
			MyLog.e(TAG, "open camera failed: " + e);
			// Releases a partly opened camera; no decode thread exists yet at this point.
			closeCamera();
			showToast("无法打开相机");
			return;
		}
		// Each open starts a new decode thread; the previous one stops through its quit message.
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new DecodeHandler(mDecodeThread.getLooper());
		// Starts the frame loop through the main handler.
		mMainHandler.sendEmptyMessage(R.id.restart_preview);
	}

	private void closeCamera() {
		if (mDecodeHandler != null) {
			// Quit is queued behind any pending decode message, so a frame already queued is
			// decoded before the thread stops.
			mDecodeHandler.sendEmptyMessage(R.id.quit);
			mDecodeHandler = null;
			mDecodeThread = null;
		}
		// Pending re-arm requests are dropped so no frame is requested after closing.
		mMainHandler.removeMessages(R.id.decode_failed);
		mMainHandler.removeMessages(R.id.restart_preview);
		if (mCamera != null) {
			// Clears the pending one-shot callback before stopping and releasing the camera.
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void requestPreviewFrame() {
		if (mCamera != null) {
			mCamera.setOneShotPreviewCallback(mPreviewCallback);
		}
	}

	/**
	 * The listener is taken out of the static field before it is called, so each registration
	 * gets at most one result.
	 */
	private void handleDecode(String text) {
		// The camera closes first, so no further frames are decoded while the listener runs.
		closeCamera();
		OnCaptureCallBackListener listener = onCaptureCallBackListener;
		onCaptureCallBackListener = null;
		if (listener != null) {
			listener.onCaptureCallBackListener(text);
		} else {
			showToast(text);
		}
		finish();
	}

	/**
	 * 解码线程：识别一帧，成功发 decode_succeeded（带文本），失败发 decode_failed
	 */
	private class DecodeHandler extends Handler {
		private final QRCodeReader mReader = new QRCodeReader();

		DecodeHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.decode:
				decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				break;
			case R.id.quit:
				// Ends this decode thread's message loop.
				Looper.myLooper().quit();
				break;
			default:
				break;
			}
		}

		private void decode(byte[] data, int width, int height) {
			Result result = null;
			try {
				// The whole frame is scanned without cropping; only the luminance plane is read,
				// which in the default NV21 preview format is the first width×height bytes.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
						width, height, 0, 0, width, height, false);
				result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// no QR code in this frame
			} catch (IllegalArgumentException e) {
				// frame smaller than the preview size it claims
			} finally {
				// Clears the reader's state so the next frame starts fresh, whatever the outcome.
				mReader.reset();
			}
			if (result != null) {
				// The text is posted to the main thread, where handleDecode runs.
				Message.obtain(mMainHandler, R.id.decode_succeeded, result.getText()).sendToTarget();
			} else {
				Message.obtain(mMainHandler, R.id.decode_failed).sendToTarget();
			}
		}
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

	@Override
	public void onBackPressed() {
		// Leaving without a result drops the registration, so a later scan started without one
		// does not report to a stale listener.
		onCaptureCallBackListener = null;
		super.onBackPressed();
	}

	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}
}
