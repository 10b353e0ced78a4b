/*
 * Handles Baidu push callbacks. onMessage parses the JSON payload into a PushMessageInfo, then
 * handles an offline logout, a contact message or a system message. Each case refreshes
 * application state and then either opens an activity directly or posts a notification. That
 * choice rests on three device checks: whether some task is both rooted and topped by this
 * package, whether the top task belongs to it, and whether the keyguard restricts input. onBind
 * and onUnbind keep the bound flag and the stored channel and user ids in step with the service;
 * the other callbacks do nothing.
 */
package com.zalvivel.push;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.velvidex.vinew.LoginActivity;
import com.velvidex.vinew.MessageListActivity;
import com.velvidex.vinew.SplashActivity;
import com.velvidex.vinew.SystemMessageListActivity;
import com.velvidex.vinew.VinewApplication;
import com.velvidex.vinew.bean.PushMessageInfo;
import com.velvidex.vinew.config.MyLog;
import com.velvidex.vinew.utility.NotificationUtil;
import com.velvidex.vinew.utility.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 百度云推送消息处理类
 */
public class BaiduPushMessageReceiver extends FrontiaPushMessageReceiver {
    @Override
    public void onMessage(Context context, String message,
            String customContentString) {
        Gson gson = new Gson();
        PushMessageInfo messageBean = gson.fromJson(message, new TypeToken<PushMessageInfo>() {
        }.getType());
        // A null result or a missing description drops the message silently; title and description
        // feed the notification used in every branch.
        if (messageBean == null || messageBean.getDescription() == null) {
            return;
        }
        NotificationUtil notificationUtil = new NotificationUtil(context);
        notificationUtil.setContentTitle(messageBean.getTitle()).setContentText(
                messageBean.getDescription());
        // One Intent is reused and its component is set per branch; FLAG_ACTIVITY_NEW_TASK is
        // added only before a direct startActivity, which Android needs when starting from a
        // non-activity context.
        Intent intent = new Intent();
        // Logout is checked before message type, so an offline message never reaches the type
        // branches; user info and the VIP key are cleared whether or not anything is shown.
        if (messageBean.isOffLine()) {
            // 退出登录
            ((VinewApplication) context.getApplicationContext()).clearUserInfo();
            VinewApplication.getInstance().setVipIntroduceKey("");
            // A running app in the foreground and unlocked goes straight to login with a toast;
            // otherwise a notification leading to login is posted. A non-running app gets a
            // notification opening the splash screen.
            if (isAppRunning(context)) {
                intent.setComponent(new ComponentName(context, LoginActivity.class));
                if (isAppTop(context) && !isInKeyguardRestrictedInputMode(context)) {
                    Toast.makeText(context, messageBean.getContent(), Toast.LENGTH_SHORT).show();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    notificationUtil.setNotificationIntent(intent);
                    notificationUtil.showNotification();
                }
            } else {
                intent.setComponent(new ComponentName(context, SplashActivity.class));
                notificationUtil.setNotificationIntent(intent);
                notificationUtil.showNotification();
            }
        } else if (messageBean.getMessageType().equals(
                PushMessageInfo.DescriptionType.MSG_CONTACT)) {
            ((VinewApplication) context.getApplicationContext()).getLatestMsg();
            // After refreshing the latest messages, a running app notifies only when backgrounded
            // or locked; in the foreground nothing is shown beyond that refresh.
            if (isAppRunning(context)) {
                intent.setComponent(new ComponentName(context, MessageListActivity.class));
                // 仅在App不在前台或屏幕锁着时才显示通知
                if (!isAppTop(context) || isInKeyguardRestrictedInputMode(context)) {
                    notificationUtil.setNotificationIntent(intent);
                    notificationUtil.showNotification();
                }
            } else {
                intent.setComponent(new ComponentName(context, SplashActivity.class));
                notificationUtil.setNotificationIntent(intent);
                notificationUtil.showNotification();
            }
        } else if (messageBean.getMessageType().equals(PushMessageInfo.DescriptionType.MSG_SYSTEM)) {
            ((VinewApplication) context.getApplicationContext()).getSystemMsg();
            // Mirrors the logout flow: foreground and unlocked opens the system list with a toast,
            // otherwise a notification is posted.
            if (isAppRunning(context)) {
                intent.setComponent(new ComponentName(context, SystemMessageListActivity.class));
                if (isAppTop(context) && !isInKeyguardRestrictedInputMode(context)) {
                    // 当前是该消息是否在App的顶层
                    Toast.makeText(context, messageBean.getContent(), Toast.LENGTH_SHORT).show();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    notificationUtil.setNotificationIntent(intent);
                    notificationUtil.showNotification();
                }
            } else {
                intent.setComponent(new ComponentName(context, SplashActivity.class));
                notificationUtil.setNotificationIntent(intent);
                notificationUtil.showNotification();
            }
        }
    }

    @Override
    public void onNotificationClicked(Context context, String notifyTitle,
            String notifyDescription, String customContentString) {

    }

    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
        if (errorCode == 0) {                // success
            Utils.setBind(context, true);
            // Stored as "channelId,userId", so channel 123 and user 456 give "123,456"; it is
            // saved before getPushKey is called.
            String baiduPushId = channelId + "," + userId;
            SharedPreferencesUtil.saveBaiduPushId(context, baiduPushId);
            ((VinewApplication) context.getApplicationContext()).getPushKey();
            MyLog.syso(baiduPushId);
        }
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        // Only a successful unbind clears the flag and stored id; a failure leaves both unchanged.
        if (errorCode == 0) {                // success
            Utils.setBind(context, false);
            SharedPreferencesUtil.clearBaiduPushId(context);
        }
    }

    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {

    }

    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {

    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {

    }

    // 判断该app是否在前台运行
    private boolean isAppTop(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            String packageName = info.packageName;
            // getRunningTasks(1) returns at most the top task; the app counts as foreground only
            // if that task's top activity is in this package.
            List<ActivityManager.RunningTaskInfo> tasksInfo = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            if (tasksInfo != null && tasksInfo.size() > 0) {
                if ((tasksInfo.get(0).topActivity.getPackageName().equals(packageName))) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is printed and falls through to false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断该app是否在运行
     */
    private boolean isAppRunning(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            String packageName = info.packageName;
            // Scans up to 100 tasks; a task counts only if both its base and top activity belong
            // to this package.
            List<ActivityManager.RunningTaskInfo> tasksInfos = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo tasksInfo : tasksInfos) {
                if ((tasksInfo.topActivity.getPackageName().equals(packageName) && tasksInfo.baseActivity
                        .getPackageName().equals(packageName))) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断当前手机是否锁屏
     */
    private boolean isInKeyguardRestrictedInputMode(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode(); // 返回true，表示当前屏幕锁着；false
                                                                // ，则表示没被锁
    }
}
