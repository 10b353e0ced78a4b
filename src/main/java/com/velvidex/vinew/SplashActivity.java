/*
 * Shows two splash images for one second, then opens the main screen. If a token is already held
 * in VinewConfig, it first posts a login, and when the response carries a new token it stores that
 * token and the user info in shared preferences before opening the main screen. Any other login
 * outcome opens the main screen from onFinish. The activity finishes itself once it has started
 * MainActivity.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvidex.utility.ImageUtility;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.LoginRegisterClient;
import com.velvidex.vinew.utility.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class SplashActivity extends Activity implements Runnable {
	/**
	 * 启动界面显示的时间  单位/ms
	 */
	private final int SPLASH_DISPLAY_LENGHT = 1000;
	/**
	 * Holds only the image loaded last; onDestroy recycles it.
	 */
	private Bitmap mBitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised here, before the computeLayout call below.
		PhoneDisplayAdapter.init(getApplicationContext());
		// The full-screen flag is set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_splash));
		
		ImageView splashImage=(ImageView) findViewById(R.id.bg_splash);
		mBitmap=ImageUtility.readBitMap(this, R.drawable.bg_splash);
		splashImage.setImageBitmap(mBitmap);
		
		splashImage=(ImageView) findViewById(R.id.bg_splash_copyright);
		mBitmap=ImageUtility.readBitMap(this, R.drawable.bg_splash_copyright);
		splashImage.setImageBitmap(mBitmap);
		
		// The Handler is bound to the main thread's looper, so run() executes on the UI thread
		// after SPLASH_DISPLAY_LENGHT ms.
		new Handler().postDelayed(this, SPLASH_DISPLAY_LENGHT);
	}

	@Override
	public void run() 
	{	
		// A null or empty token skips the login request and goes straight to the main screen.
		boolean isOnLine=(VinewConfig.TOKENING!=null) && !(VinewConfig.TOKENING.equals(""));
		if(isOnLine)
		{
			LoginRegisterClient.LoginRegisterParams params = new LoginRegisterClient.LoginRegisterParams("","","","","","");
			doLogin(params);
		}
		else {
			Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
			SplashActivity.this.startActivity(mainIntent);
			SplashActivity.this.onBackPressed();
			overridePendingTransition(R.anim.alpha_enter, R.anim.alpha_exit);
		}
	}
	
	private void doLogin(LoginRegisterClient.LoginRegisterParams params) {
		LoginRegisterClient.postLogin(params, new AsyncHttpResponseHandler() {
			Gson gson = new Gson();
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				// Only a returned token is saved here. An empty response, a failed result, a parse
				// error, a network failure or a missing token move on in onFinish instead.
				if(content == null || content.length() == 0)return;
				try {
					ClientResultInfo result = gson.fromJson(content, new TypeToken<ClientResultInfo>(){}.getType());
					// All three conditions must hold before the detail is parsed as user data.
					if (result.isSuccess() && result.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA) && result.getJsonDetail() != null) {
						UserLgnRgsInfo data = gson.fromJson(result.getJsonDetail(), new TypeToken<UserLgnRgsInfo>(){}.getType());
						if (data.getTokening() != null && data.getTokening().length() > 0) {
							VinewConfig.TOKENING = data.getTokening();
							SharedPreferencesUtil.saveTokenValue(getApplicationContext(), VinewConfig.TOKENING);
							SharedPreferencesUtil.saveUserInfo(getApplicationContext(), result.getJsonDetail());
							
							Intent mainIntent = new Intent(SplashActivity.this,MainActivity.class);
							SplashActivity.this.startActivity(mainIntent);
							// The default onBackPressed finishes the activity, which is what makes
							// isFinishing() true in onFinish.
							SplashActivity.this.onBackPressed();
							overridePendingTransition(R.anim.alpha_enter,R.anim.alpha_exit);
						}
					}
				} catch(JsonSyntaxException e) {
				} 
			}

			@Override
			public void onFailure(Throwable error, String content) {
			}

			@Override
			public void onFinish() {
				// A successful login has already opened the main screen and is finishing.
				if (!isFinishing()) {
					Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
					SplashActivity.this.startActivity(mainIntent);
					SplashActivity.this.onBackPressed();
					overridePendingTransition(R.anim.alpha_enter, R.anim.alpha_exit);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Recycling frees the bitmap's pixel memory, and the field is nulled so it is not used
		// again.
		if(mBitmap!=null){
			mBitmap.recycle();
			mBitmap=null;
		}
		super.onDestroy();
	}

}
