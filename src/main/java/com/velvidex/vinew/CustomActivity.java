/*
 * Shows a notification's title and content on a title-less screen, reading both strings from the
 * launching Intent's extras.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class CustomActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_custom);

		// 在这里获取自定义Notification的消息内容部分的控件
		TextView title = (TextView) findViewById(R.id.msg_title);
		TextView content = (TextView) findViewById(R.id.msg_content);
		Intent intent = getIntent();
		// A missing extra gives null, which leaves that TextView empty.
		String titles = intent
				.getStringExtra("notification_title");
		String contents = intent
				.getStringExtra("notification_content");
		// 显示消息
		title.setText(titles);
		content.setText(contents);
	}

}
