/*
 * Shows the user agreement web page in a WebView with JavaScript on and the app cache off, and the
 * top bar's back button leaves the screen.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

/**
 * AgreementActivity
 * 
 * 功能描述：显示用户协议网页
 */
public class AgreementActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_agreement));

		WebView webView = (WebView) findViewById(R.id.webView_agreement);
		// The app cache is off, so the page is not loaded from the WebView's application cache.
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://www.app-site.example/agreement.asp");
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

}
