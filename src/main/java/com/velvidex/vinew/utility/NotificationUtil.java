/*
 * Builds one status-bar notification from values gathered through chainable setters, and can
 * remove it again. Each setter stores a field and returns the same instance, so calls can be
 * chained before showNotification reads all the fields at once. A Context must be present before
 * showNotification or clearNotification runs, set either by the constructor or by setContext,
 * because both methods get the NotificationManager from it. Both methods use notification id 0, so
 * a new show replaces the previous notification and clear removes it.
 */
package com.velvidex.vinew.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velvidex.vinew.R;

public class NotificationUtil {
	/**
	 * Used when setIconRes is never called; DEFAULT_TITLE likewise applies until setContentTitle
	 * replaces it.
	 */
	private static final int DEFAULT_ICON = R.drawable.ic_launcher;
	private static final String DEFAULT_TITLE = "微牛";

	private Context mContext;
	private Intent mNotificationIntent;
	private CharSequence mContentTitle = DEFAULT_TITLE;
	private CharSequence mContentText;
	private int mIconRes = DEFAULT_ICON;

	/**
	 * Leaves mContext null, so setContext has to be called before showNotification or
	 * clearNotification.
	 */
	public NotificationUtil() {
	}

	public NotificationUtil(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * 设置消息通知的context
	 * 
	 * @param context
	 * @return
	 */
	public NotificationUtil setContext(Context context) {
		this.mContext = context;
		return this;
	}

	public Intent getNotificationIntent() {
		return mNotificationIntent;
	}

	/**
	 * 设置Intent对象，该Intent对象将和Notification 建立联系【点击通知，我们页面跳转到该Intent对应Activity的页面】
	 * 
	 * @param notificationIntent
	 * @return
	 */
	public NotificationUtil setNotificationIntent(Intent notificationIntent) {
		this.mNotificationIntent = notificationIntent;
		return this;
	}

	public CharSequence getContentTitle() {
		return mContentTitle;
	}

	/**
	 * 设置消息通知的标题，没设置则默认“微牛”
	 * 
	 * @param contentTitle
	 * @return
	 */
	public NotificationUtil setContentTitle(CharSequence contentTitle) {
		this.mContentTitle = contentTitle;
		return this;
	}

	public CharSequence getContentText() {
		return mContentText;
	}

	/**
	 * 设置消息通知的内容
	 * 
	 * @param contentText
	 * @return
	 */
	public NotificationUtil setContentText(CharSequence contentText) {
		this.mContentText = contentText;
		return this;
	}

	public int getIconRes() {
		return mIconRes;
	}

	/**
	 * 用户设置消息在状态栏显示的图标【notification_banner】
	 * 
	 * @param iconRes
	 * @return
	 */
	public NotificationUtil setIconRes(int iconRes) {
		this.mIconRes = iconRes;
		return this;
	}

	/**
	 * 显示 【notification_banner】
	 */
	public void showNotification() {
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ticker text is always DEFAULT_TITLE, not mContentTitle, and the timestamp is the
		// moment of posting.
		Notification notification = new Notification(mIconRes, DEFAULT_TITLE,
				System.currentTimeMillis());
		// Auto-cancel removes the notification once the user taps it; show-lights enables the LED
		// colour and on-time set below.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// Keeps the default sound and vibration but drops the default lights, so the custom LED
		// values below take effect.
		notification.defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_LIGHTS;
		notification.ledARGB = 0xFF0000FF;
		notification.ledOnMS = 5000;
		// Stays null when no intent was set and is then passed as null to setLatestEventInfo; a
		// null title or text is shown there as an empty string.
		PendingIntent contentItent = null;
		// 如果设置了跳转的intent,设置PendingIntent 使得点击状态栏我们可以跳转
		if (mNotificationIntent != null) {
			contentItent = PendingIntent.getActivity(mContext, 0,
					mNotificationIntent, 0);
			notification.contentIntent = contentItent;
		}
		// 设置通知的视图
		notification
				.setLatestEventInfo(mContext,
						mContentTitle == null ? "" : mContentTitle,
						mContentText == null ? "" : mContentText, contentItent);
		// 消除重复显示【每次增加ID为0】
		notificationManager.notify(0, notification);
	}

	public void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels id 0, the same fixed id that showNotification posts under, so it removes
		// whatever notification this class last showed.
		notificationManager.cancel(0);
	}
}
