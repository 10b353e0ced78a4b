/*
 * Static bitmap helpers that share no state: decode a raw resource, shrink an image to a maximum
 * side, turn a compressed bitmap into Base64 text, and paint a zxing QR matrix into a bitmap.
 */
package com.velvidex.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片工具：读取资源图、按最大边缩放、转 Base64、生成二维码。
 */
public class ImageUtility {

	/**
	 * 以省内存的方式读取本地资源图片（RGB_565，可回收）。
	 * 
	 * @param context
	 * @param resId 图片资源 id
	 * @return 解码失败时为 null
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and has no alpha, so
		// transparent areas are lost.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				// Runs even when decoding throws.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 按比例缩放图片，使宽和高都不超过 maxSize。图片本来就不超过时原样返回。
	 * 
	 * @param bitmap 原图
	 * @param maxSize 最大边长（像素）
	 * @return bitmap 为 null 或 maxSize 不大于 0 时为 null
	 */
	public static Bitmap zoomBitmapToMaxSize(Bitmap bitmap, int maxSize) {
		if (bitmap == null || maxSize <= 0) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longer = Math.max(width, height);
		if (longer <= maxSize) {
			return bitmap;
		}
		// Example: 1000x500 with maxSize 200 gives scale 0.2 and a 200x100 result. Math.max(1,
		// ...) keeps a very thin side from rounding to 0, which createScaledBitmap would reject;
		// for example, 4000x2 at maxSize 100 becomes 100x1.
		float scale = (float) maxSize / longer;
		int newWidth = Math.max(1, Math.round(width * scale));
		int newHeight = Math.max(1, Math.round(height * scale));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	/**
	 * 把图片按给定格式压缩（质量 100）后编码为 Base64 字符串（不换行）。
	 * 
	 * @param bitmap 图片
	 * @param format 压缩格式
	 * @return bitmap 为 null 或压缩失败时为 null
	 */
	public static String bitmap2Base64(Bitmap bitmap, Bitmap.CompressFormat format) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality only matters for lossy formats such as JPEG; PNG ignores it.
		if (!bitmap.compress(format, 100, out)) {
			return null;
		}
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * 生成二维码图片：边长为 size 的正方形，码点为 color，底色为白色。
	 * 
	 * @param str 二维码内容（UTF-8）
	 * @param size 边长（像素）
	 * @param color 码点颜色
	 * @throws WriterException 内容为空或无法编码时
	 */
	public static Bitmap create2DCode(String str, int size, int color) throws WriterException {
		if (str == null || str.length() == 0) {
			throw new WriterException("empty contents");
		}
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, size, size, hints);
		// The size is read back from the matrix because the encoder returns a larger matrix when
		// the code needs more modules than size pixels.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are stored row by row at y * width + x, matching the stride passed to
				// setPixels.
				pixels[y * width + x] = matrix.get(x, y) ? color : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
