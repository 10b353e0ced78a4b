/*
 * Shows a password-recovery web page in a WebView with JavaScript enabled and the WebView app
 * cache disabled, and closes through onBackPressed on the top bar's back button; the WebView is
 * held only as a local variable.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

public class RepairPasswordActivity extends Activity implements
		View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this,
				R.layout.activity_repair_password));
		WebView mWebView = (WebView) findViewById(R.id.webView_repair_password);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl("https://www.shop.example/repairpass.asp");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		}
	}
}
