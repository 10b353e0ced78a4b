package com.velvidex.vinew.httpClient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;

public class MyAsyncHttpClient extends AsyncHttpClient {

	private static MyAsyncHttpClient mClient = null;

	public static MyAsyncHttpClient getInstance() {
		if (mClient == null) {
			mClient = new MyAsyncHttpClient();
		}

		return mClient;
	}

	@Override
	public RequestHandle get(Context context, String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		return super.get(context, url, addHead(params), responseHandler);
	}

	@Override
	public RequestHandle get(Context context, String url, Header[] headers,
			RequestParams params, ResponseHandlerInterface responseHandler) {
		return super.get(context, url, headers, addHead(params), responseHandler);
	}

	@Override
	public RequestHandle post(Context context, String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		return super.post(context, url, addHead(params), responseHandler);
	}

	@Override
	public RequestHandle post(Context context, String url, Header[] headers,
			RequestParams params, String contentType,
			ResponseHandlerInterface responseHandler) {
		return super.post(context, url, headers, addHead(params), contentType,
				responseHandler);
	}

	private RequestParams addHead(RequestParams params) {

		if (params == null) {
			params = new RequestParams();
		}

		// 标示参数
		params.put("args", "YOUR_APP_ARGS_ID");

		return params;
	}

}
