/*
 * Renders a fixed-size label: a background drawable stretched to the view bounds, then mTxt
 * centred along an upward-arching quadratic curve. The constructors scale the design sizes by
 * PhoneDisplayAdapter.getScaleWidth() into static fields, which onMeasure, makePath and onDraw all
 * read. The text gets its outline by being drawn eight times at small offsets in the frame colour,
 * then once more in the text colour at zero offset. setText stores the string and invalidates, so
 * the next onDraw picks it up.
 */
package com.velvidex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velvidex.vinew.R;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

import java.io.InputStream;

/**
 * Draws mTxt along a shallow curve over a background image, with a frame-coloured outline. All
 * sizes are design values multiplied by PhoneDisplayAdapter.getScaleWidth().
 */
public class QuestionPostionView extends View {

	private static final float FRAME_SIZE = 2;
	/**
	 * These are static, so every instance shares them, and each constructor overwrites them with
	 * the current scale.
	 */
	private static float mScreenWidth;
	private static float mScreenHeight;
	/**
	 * Design-space size and text size. At a scale of 1.5 the view measures 318 by 94.5, truncated
	 * to 94 in onMeasure, with 48-pixel text.
	 */
	private static float width = 212;
	private static float height = 63;
	private static float textSize = 32;
	private static float mScreenTextSize = 32;
	private static float frameSize = FRAME_SIZE;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Typeface mFace;
	
	private String mTxt = "";
	public QuestionPostionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScreenWidth = PhoneDisplayAdapter.getScaleWidth() * width;
		mScreenHeight = PhoneDisplayAdapter.getScaleWidth() * height;
		mScreenTextSize = PhoneDisplayAdapter.getScaleWidth() * textSize;
		frameSize = PhoneDisplayAdapter.getScaleWidth() * FRAME_SIZE;
		// The typeface is loaded once per instance from the assets folder and applied to the paint
		// on every draw.
		mFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/title.ttf");
		mPaint.setAntiAlias(true);
	}
	
	public QuestionPostionView(Context context) {
		super(context);
		mScreenWidth = PhoneDisplayAdapter.getScaleWidth() * width;
		mScreenHeight = PhoneDisplayAdapter.getScaleWidth() * height;
		mScreenTextSize = PhoneDisplayAdapter.getScaleWidth() * textSize;
		frameSize = PhoneDisplayAdapter.getScaleWidth() * FRAME_SIZE;
		mFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/title.ttf");
		mPaint.setAntiAlias(true);
	}
	
	/**
	 * Builds a quadratic arc from the left edge to the right edge at 4/5 height, with the control
	 * point at mid-width and 2/5 height. At the unscaled 212 by 63 the ends sit at y 50 and the
	 * control at y 25, so the curve's midpoint is at 0.25·50 + 0.5·25 + 0.25·50 = 37.5, about 12
	 * pixels above its ends.
	 */
	private static void makePath(Path p) {
		p.moveTo(0, (int)(mScreenHeight * 4/5));
		p.quadTo((int)(mScreenWidth / 2), (int)(mScreenHeight * 2/5), (int)mScreenWidth, (int)(mScreenHeight * 4/5));
	}
	
	/**
	 * Decodes the raw resource as RGB_565, which uses two bytes per pixel with no alpha channel,
	 * half the memory of ARGB_8888.
	 */
	public static Bitmap readBitMap(Context context, int resId){
	    BitmapFactory.Options opt = new BitmapFactory.Options();
	    opt.inPreferredConfig = Bitmap.Config.RGB_565;
	    opt.inPurgeable = true;
	    opt.inInputShareable = true;
	        //获取资源图片
	    InputStream is = context.getResources().openRawResource(resId);
	    return BitmapFactory.decodeStream(is,null,opt);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always reports the scaled design size.
		this.setMeasuredDimension((int)mScreenWidth, (int)mScreenHeight);
	}

	public void setText(String txt) {
		mTxt = txt;
		this.invalidate();
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = readBitMap(getContext(), R.drawable.bg_question_txt);
		Rect rect = new Rect(0, 0, (int)mScreenWidth, (int)mScreenHeight);
		// Turns on anti-aliasing and bitmap filtering for the whole canvas, so the stretched
		// background and the curved text are smoothed.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG)); 
		// A null source rect draws the whole bitmap scaled into rect.
		canvas.drawBitmap(bitmap, null, rect, mPaint);
		Path path = new Path();
		makePath(path);
		
		mPaint.setTextSize(mScreenTextSize);
		// Centre alignment with a zero horizontal offset centres the text along the curve's
		// length.
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(mFace);
		mPaint.setColor(getResources().getColor(R.color.question_index_txt_frame_color));
		// Outline pass. The copies use horizontal offsets of plus and minus frameSize, and
		// vertical offsets of 1.3·frameSize below the path and frameSize/2 above it. With
		// frameSize 3 that is ±3 across, 3.9 down and 1.5 up.
		canvas.drawTextOnPath(mTxt, path, frameSize, 0, mPaint);
		canvas.drawTextOnPath(mTxt, path, frameSize, 1.3f * frameSize, mPaint);
		canvas.drawTextOnPath(mTxt, path, frameSize, - frameSize / 2, mPaint);
		canvas.drawTextOnPath(mTxt, path, 0, 1.3f * frameSize, mPaint);
		canvas.drawTextOnPath(mTxt, path, 0, -frameSize / 2, mPaint);
		canvas.drawTextOnPath(mTxt, path, -frameSize, 0, mPaint);
		canvas.drawTextOnPath(mTxt, path, -frameSize, 1.3f * frameSize, mPaint);
		canvas.drawTextOnPath(mTxt, path, -frameSize, -frameSize / 2, mPaint);
		
		// The fill is drawn last so it covers the middle of the eight outline copies.
		mPaint.setColor(getResources().getColor(R.color.question_index_txt_color));
		canvas.drawTextOnPath(mTxt, path, 0, 0, mPaint);
	}
	
}
