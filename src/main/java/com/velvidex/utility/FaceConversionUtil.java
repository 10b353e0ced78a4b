/*
 * Loads the emoji table from assets once, into a code map and an ordered list, and uses it two
 * ways. getExpressionString scans chat text with FACE_PATTERN and lays an ImageSpan over each
 * bracketed code found in the map. getFacePages slices the list into picker pages. Both call
 * getFileText first, so the table loads on first use. getFaceString builds the span for one chosen
 * face, and the instance is a lazily created singleton.
 */
package com.velvidex.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.config.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天表情转换。表情列表在 assets/emoji/face.txt，每行“表情代码,drawable 名”（如 "[f000],smiley_0"），
 * 以 # 开头的行和空行忽略。聊天文字里的表情代码换成对应图片的 ImageSpan，表情面板按页取表情。
 */
public class FaceConversionUtil {

	private static final String TAG = "FaceConversionUtil";

	/** assets 下的表情列表文件 */
	private static final String FACE_FILE = "emoji/face.txt";

	/** 表情在文字里的边长（720 宽设计稿上的像素） */
	private static final int FACE_SIZE = 48;

	/** 方括号括起的一段文字，查表后才知道是不是表情 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

	private static FaceConversionUtil mInstance;

	/** 表情代码 -> drawable id */
	private final Map<String, Integer> mFaceMap = new HashMap<String, Integer>();
	/** 文件中的顺序 */
	private final List<FaceInfo> mFaceList = new ArrayList<FaceInfo>();
	private boolean isLoaded = false;

	/**
	 * 一个表情：代码和图片。
	 */
	public static class FaceInfo {
		private final String mCode;
		private final int mResId;

		public FaceInfo(String code, int resId) {
			mCode = code;
			mResId = resId;
		}

		/** 表情代码，如 "[f000]" */
		public String getCode() {
			return mCode;
		}

		/** 表情图片的 drawable id */
		public int getResId() {
			return mResId;
		}
	}

	private FaceConversionUtil() {
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (mInstance == null) {
			mInstance = new FaceConversionUtil();
		}
		return mInstance;
	}

	/**
	 * 读取 assets 里的表情列表（只读一次，读失败也不重读）。drawable 名在资源里找不到的行跳过，
	 * 重复的代码只取第一个。可在任意线程调用；别的线程正在读时会等它读完。
	 */
	public synchronized void getFileText(Context context) {
		if (isLoaded) {
			return;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets()
					.open(FACE_FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// The last comma splits the line, so a code may itself contain commas. comma <= 0
				// skips lines with no comma or nothing before it. Example: "[f000],smiley_0" gives
				// code "[f000]" and name "smiley_0".
				int comma = line.lastIndexOf(',');
				if (comma <= 0) {
					continue;
				}
				String code = line.substring(0, comma).trim();
				String name = line.substring(comma + 1).trim();
				// getIdentifier returns 0 when the app has no drawable of that name, and such
				// lines are skipped.
				int resId = context.getResources().getIdentifier(name, "drawable",
						context.getPackageName());
				if (resId == 0 || mFaceMap.containsKey(code)) {
					continue;
				}
				mFaceMap.put(code, resId);
				mFaceList.add(new FaceInfo(code, resId));
			}
		} catch (IOException e) {
			MyLog.e(TAG, "read " + FACE_FILE + " failed: " + e.getMessage());
		} finally {
			// 读失败也不再重读，之后列表不再变化，别的线程读它不用加锁
			isLoaded = true;
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 把文字中的表情代码换成表情图片，其余文字不变。
	 * 
	 * @param context
	 * @param str 聊天文字，null 当作空串
	 */
	public SpannableString getExpressionString(Context context, String str) {
		getFileText(context);
		SpannableString spannable = new SpannableString(str == null ? "" : str);
		// The pattern matches text between brackets that contains no bracket, so in "[[f000]" only
		// "[f000]" matches. A bracketed text that is not in the map stays plain text.
		Matcher matcher = FACE_PATTERN.matcher(spannable);
		while (matcher.find()) {
			Integer resId = mFaceMap.get(matcher.group());
			if (resId != null) {
				spannable.setSpan(newFaceSpan(context, resId), matcher.start(),
						matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	/**
	 * 一个表情的代码，带着它的图片，用来插进输入框。
	 */
	public SpannableString getFaceString(Context context, FaceInfo face) {
		SpannableString spannable = new SpannableString(face.getCode());
		spannable.setSpan(newFaceSpan(context, face.getResId()), 0, spannable.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * 按文件中的顺序把表情分页，每页最多 pageSize 个（最后一页可能不满）。
	 */
	public List<List<FaceInfo>> getFacePages(Context context, int pageSize) {
		getFileText(context);
		List<List<FaceInfo>> pages = new ArrayList<List<FaceInfo>>();
		// Example: 45 faces with pageSize 20 give pages of 20, 20 and 5. Each page is copied out
		// of subList, so it does not stay a view onto mFaceList.
		for (int i = 0; i < mFaceList.size(); i += pageSize) {
			pages.add(new ArrayList<FaceInfo>(mFaceList.subList(i,
					Math.min(i + pageSize, mFaceList.size()))));
		}
		return pages;
	}

	private ImageSpan newFaceSpan(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		// The drawable becomes a square whose side is FACE_SIZE times
		// PhoneDisplayAdapter.getScaleWidth(). ALIGN_BOTTOM puts it on the bottom of the line
		// rather than on the text baseline.
		int size = (int) (FACE_SIZE * PhoneDisplayAdapter.getScaleWidth());
		drawable.setBounds(0, 0, size, size);
		return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
	}
}
