/*
 * Sends a password change: the token, the old password in keyword and the new one in pwd, under
 * method updatepass, posted through the MyAsyncHttpClient singleton.
 */
package com.velvidex.vinew.httpClient;

import com.velvidex.vinew.config.VinewConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class PasswordClient {

    /**
     *
     * @param keyword  旧密码
     * @param pwd  新密码
     * @param responseHandler 相应的数据
     */
    public static void postUpdatePassWord( String keyword, String pwd,
                                      AsyncHttpResponseHandler responseHandler){
        RequestParams params = new RequestParams();

        // A null token is sent as an empty value, so the key is always present.
        params.put("tokening",VinewConfig.TOKENING==null?"":VinewConfig.TOKENING);

        params.put("keyword",keyword);
        params.put("pwd",pwd);
        //方法
        params.put("method", "updatepass");

        MyAsyncHttpClient.getInstance().post("https://www.shop-api.example:35158/comm/appsub.php",params,responseHandler);

    }
}
