/*
 * Wraps the async-http AsyncHttpClient as one lazily created instance that the request helpers in
 * this package post through. Each get or post overload here appends the args parameter through
 * addHead and passes the caller's handler through keep. keep holds the handler in mActiveHandlers
 * until the main thread has handled its finish or cancel message. sendRequest then gives every
 * request its own HttpContext, layered over the shared one, before the library runs it.
 */
package com.velvidex.vinew.httpClient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MyAsyncHttpClient extends AsyncHttpClient {

	/**
	 * Created on the first getInstance call and reused after that, so every helper shares one
	 * client and its configuration.
	 */
	private static MyAsyncHttpClient mClient = null;

	/**
	 * async-http delivers a reply through a WeakReference to its handler, and the callers keep no
	 * reference to theirs: each handler is held here until its last message has been handled.
	 */
	private static final Set<ResponseHandlerInterface> mActiveHandlers = Collections
			.synchronizedSet(new HashSet<ResponseHandlerInterface>());

	public static MyAsyncHttpClient getInstance() {
		if (mClient == null) {
			mClient = new MyAsyncHttpClient();
		}

		return mClient;
	}

	/**
	 * Only these four get and post overloads add args and wrap the handler; any other overload
	 * reaches this code only if the library routes it through one of them.
	 */
	@Override
	public RequestHandle get(Context context, String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		return super.get(context, url, addHead(params), keep(responseHandler));
	}

	@Override
	public RequestHandle get(Context context, String url, Header[] headers,
			RequestParams params, ResponseHandlerInterface responseHandler) {
		return super.get(context, url, headers, addHead(params), keep(responseHandler));
	}

	@Override
	public RequestHandle post(Context context, String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		return super.post(context, url, addHead(params), keep(responseHandler));
	}

	@Override
	public RequestHandle post(Context context, String url, Header[] headers,
			RequestParams params, String contentType,
			ResponseHandlerInterface responseHandler) {
		return super.post(context, url, headers, addHead(params), contentType,
				keep(responseHandler));
	}

	/**
	 * async-http runs every request with one shared HttpContext, and the client reads each request's
	 * connection back from it: two requests at once can then take each other's, already released,
	 * connection ("Connection has been shut down"). Each request gets a context of its own over the
	 * shared one.
	 */
	@Override
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
			HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
			Context context) {
		return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
				responseHandler, context);
	}

	/**
	 * Returns a dynamic proxy that forwards every ResponseHandlerInterface call to the real
	 * handler unchanged. The handler must not be null: it is added to the set before
	 * handler.getClass() is called, and that call would throw.
	 */
	private static ResponseHandlerInterface keep(final ResponseHandlerInterface handler) {
		mActiveHandlers.add(handler);
		return (ResponseHandlerInterface) Proxy.newProxyInstance(handler.getClass().getClassLoader(),
				new Class<?>[] { ResponseHandlerInterface.class }, (proxy, method, args) -> {
					Object result;
					try {
						result = method.invoke(handler, args);
					} catch (InvocationTargetException e) {
						// Rethrows the handler's own exception, so callers of the proxy see it
						// rather than reflection's InvocationTargetException wrapper.
						throw e.getCause();
					}
					// Posted after the handler's own finish or cancel message, so it runs after it.
					if (method.getName().equals("sendFinishMessage") || method.getName().equals("sendCancelMessage")) {
						// A new main-looper Handler is made for each call; only the position in
						// the main queue matters, not which Handler instance posts.
						new Handler(Looper.getMainLooper()).post(() -> mActiveHandlers.remove(handler));
					}
					return result;
				});
	}

	/**
	 * When the caller passes null, a new RequestParams is created so that the request still
	 * carries args. Otherwise the caller's own object is changed in place and returned.
	 */
	private RequestParams addHead(RequestParams params) {

		if (params == null) {
			params = new RequestParams();
		}

		// 标示参数
		params.put("args", "YOUR_APP_ARGS_ID");

		return params;
	}

}
