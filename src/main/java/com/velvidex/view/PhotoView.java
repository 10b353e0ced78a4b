/*
 * Hands zoom, pan and tap handling to a PhotoViewAttacher made in the constructor, and forwards
 * scale-type, drawable and size changes to it.
 */
package com.velvidex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.velvidex.view.lib.PhotoViewAttacher;

/**
 * 可缩放的图片视图：双指捏合或双击缩放，放大后拖动查看，单击回调 OnViewTapListener。
 * 手势和矩阵由 PhotoViewAttacher 管理，setScaleType 设置的是图片的基础摆放方式。
 */
public class PhotoView extends ImageView {

	private final PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		super(context);
		mAttacher = new PhotoViewAttacher(this);
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// PhotoViewAttacher 构造时会设为 MATRIX，那时 mAttacher 还是 null
		if (mAttacher == null) {
			super.setScaleType(scaleType);
		} else {
			// After construction the attacher holds the requested scale type, and getScaleType
			// reads it back from there.
			mAttacher.setScaleType(scaleType);
		}
	}

	@Override
	public ScaleType getScaleType() {
		return mAttacher == null ? super.getScaleType() : mAttacher.getScaleType();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// setImageBitmap 也走这里
		super.setImageDrawable(drawable);
		// mAttacher is null until the constructor finishes, hence the check. Afterwards, update
		// lets the attacher refit the new drawable.
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The real size is only known once layout assigns it, so the attacher is refreshed here
		// too.
		mAttacher.update();
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		mAttacher.setOnViewTapListener(listener);
	}
}
