/*
 * Loads the page given by the URL_KEY extra into a WebView and copies each title the page reports
 * into the top bar. When no url is given, it shows a toast and loads nothing.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

/**
 * WebActivity
 * 
 * 功能描述：在应用内显示一个网页，网址由 Intent 参数 URL_KEY（"urlkey"）传入，
 * 顶栏标题显示网页自己的标题。
 */
public class WebActivity extends Activity implements View.OnClickListener {
	/**
	 * The extra must hold a non-empty string, or nothing is loaded.
	 */
	public static final String URL_KEY = "urlkey";

	private WebView mWebView;
	private TextView mTopbarName;
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_web));

		mTopbarName = (TextView) findViewById(R.id.topbar_name);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links opened from the page stay inside this WebView instead of starting a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Null or empty titles are ignored, so the top bar keeps its layout text or the
				// last real title.
				if (title != null && title.length() != 0) {
					mTopbarName.setText(title);
				}
			}
		});

		String url = null;
		Bundle bundle = getIntent().getExtras();
		// containsKey guards against a missing extra, and getString returns null when the value is
		// not a string.
		if (bundle != null && bundle.containsKey(URL_KEY)) {
			url = bundle.getString(URL_KEY);
		}
		// Without a url the page stays blank and the user is told so.
		if (url == null || url.length() == 0) {
			showToast("网址为空");
		} else {
			mWebView.loadUrl(url);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the WebView before the activity goes away; the view must not be used after this
		// call.
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private void showToast(String msg) {
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}
}
