/*
 * Handles chat traffic: postReceiveMsg asks for messages for an id, and postPushChatMsg sends one
 * message with its type, sid, level and value. Both carry the session token and post through the
 * shared MyAsyncHttpClient. PushChatMsgResultListener is the callback contract for code reporting
 * a push's progress and outcome.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ChatMessageClient {

    public static void postReceiveMsg(String mid, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);
        // The mid argument is sent under the key "sid", which is the name the server reads.
        params.put("sid", mid);
        params.put("method", "receivemessage");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }

    public static void postPushChatMsg(String type, String sid, String level, String value,
            AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("tokening", VinewConfig.TOKENING == null ? "" : VinewConfig.TOKENING);
        params.put("type", type);
        params.put("sid", sid);
        params.put("level", level);
        params.put("value", value);
        params.put("method", "pushmessage");
        MyAsyncHttpClient.getInstance().post("https://api.shop.example:35158/comm/appsub.php", params, responseHandler);
    }

    /**
     * Lets a caller report three states of a push: started, succeeded, or failed with a message.
     */
    public interface PushChatMsgResultListener {
        public void onLoading();

        public void onSuccess();

        public void onFailure(String failMsg);
    }
}
