// Stand-in for Baidu's push SDK (Frontia), which no registry serves: only the members this app
// calls. A push reaches the app as a broadcast to the subclass registered as a receiver, which
// onReceive turns into a call of the matching callback:
//
//   action "com.baidu.android.pushservice.action.MESSAGE"                (ACTION_MESSAGE)
//       extras "message_string" (the message text)                     (EXTRA_MESSAGE)
//              "custom_content_string"                                 (EXTRA_CUSTOM_CONTENT)
//       -> onMessage(context, message, customContent)
//   action "com.baidu.android.pushservice.action.notification.CLICK"     (ACTION_NOTIFICATION_CLICK)
//       extras "notification_title", "notification_content", "custom_content_string"
//       -> onNotificationClicked(context, title, description, customContent)
//   action "com.baidu.android.pushservice.action.RECEIVE"                (ACTION_RECEIVE)
//       extra "method" picks the call whose result this is             (EXTRA_METHOD)
//       "method_bind" (also when "method" is missing)  -> onBind(context, errorCode, appid,
//           userId, channelId, requestId) from extras "error_code" (int, 0 = success, 0 when
//           missing), "app_id", "user_id", "channel_id", "request_id"
//       "method_unbind"    -> onUnbind(context, errorCode, requestId)
//       "method_set_tags"  -> onSetTags(context, errorCode, tags, failTags, requestId)
//       "method_del_tags"  -> onDelTags(context, errorCode, tags, failTags, requestId)
//       "method_list_tags" -> onListTags(context, errorCode, tags, requestId)
//           with "tags" and "fail_tags" as string array lists (empty when missing)
//
// Other actions and methods are ignored. For example, a bind result:
//   adb shell am broadcast -n <package>/<receiver class> -a com.baidu.android.pushservice.action.RECEIVE
//       --es method method_bind --ei error_code 0 --es user_id 456 --es channel_id 123
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives push messages and push call results; subclasses implement the callbacks.
 */
public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_NOTIFICATION_CLICK =
            "com.baidu.android.pushservice.action.notification.CLICK";
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    public static final String EXTRA_MESSAGE = "message_string";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content_string";
    public static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
    public static final String EXTRA_NOTIFICATION_CONTENT = "notification_content";

    public static final String EXTRA_METHOD = "method";
    public static final String METHOD_BIND = "method_bind";
    public static final String METHOD_UNBIND = "method_unbind";
    public static final String METHOD_SET_TAGS = "method_set_tags";
    public static final String METHOD_DEL_TAGS = "method_del_tags";
    public static final String METHOD_LIST_TAGS = "method_list_tags";

    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_TAGS = "tags";
    public static final String EXTRA_FAIL_TAGS = "fail_tags";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE), customContent);
        } else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
            onNotificationClicked(context, intent.getStringExtra(EXTRA_NOTIFICATION_TITLE),
                    intent.getStringExtra(EXTRA_NOTIFICATION_CONTENT), customContent);
        } else if (ACTION_RECEIVE.equals(action)) {
            String method = intent.getStringExtra(EXTRA_METHOD);
            int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
            if (method == null || METHOD_BIND.equals(method)) {
                onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID),
                        intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_CHANNEL_ID),
                        requestId);
            } else if (METHOD_UNBIND.equals(method)) {
                onUnbind(context, errorCode, requestId);
            } else if (METHOD_SET_TAGS.equals(method)) {
                onSetTags(context, errorCode, tags(intent, EXTRA_TAGS), tags(intent, EXTRA_FAIL_TAGS),
                        requestId);
            } else if (METHOD_DEL_TAGS.equals(method)) {
                onDelTags(context, errorCode, tags(intent, EXTRA_TAGS), tags(intent, EXTRA_FAIL_TAGS),
                        requestId);
            } else if (METHOD_LIST_TAGS.equals(method)) {
                onListTags(context, errorCode, tags(intent, EXTRA_TAGS), requestId);
            }
        }
    }

    private static List<String> tags(Intent intent, String name) {
        ArrayList<String> tags = intent.getStringArrayListExtra(name);
        return tags != null ? tags : new ArrayList<String>();
    }

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String notifyTitle,
            String notifyDescription, String customContentString);

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
            String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> sucessTags,
            List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> sucessTags,
            List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags,
            String requestId);
}
