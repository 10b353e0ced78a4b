package com.velvidex.vinew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.VersionClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class AboutUsActivity extends Activity implements View.OnClickListener {

	private Toast mToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_about_us));
		
		TextView version = (TextView) findViewById(R.id.version);
		// The label is "V" plus the application's version, followed by a second line of prompt
		// text; version 1.2 shows as V1.2 above the prompt.
		String v = "V" +((VinewApplication)this.getApplication()).getVersion() + "\n检查更新";
		version.setText(v);		
		
		TextView content = (TextView) findViewById(R.id.about_us_content);
		String aboutus = readAsset("aboutus");
		if (!aboutus.equals("")) {
			content.setText(aboutus);
		}
		
		TextView copyright = (TextView) findViewById(R.id.copyright);
		String copyrightTxt = readAsset("copyright");
		if (!copyrightTxt.equals("")) {
			copyright.setText(copyrightTxt);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.version:
			
			checkAppUpdate(((VinewApplication)this.getApplication()).getVersion());
			break;
		case R.id.topbar_btn_back:
			onBackPressed();
			break;
		case R.id.topbar_btn_introduce:
			startActivity(new Intent(this, IntroductionActivity.class));
		default:
			break;
		}
		
	}

	/**
	 * Reads the named asset into a buffer sized by available() and decodes it as UTF-8. Any
	 * exception is printed and the empty string is returned, which callers treat as an absent
	 * asset.
	 */
	private String readAsset(String filename) {
		AssetManager am = this.getResources().getAssets();
		InputStream is = null;
		String txt = "";
		try {
			is = am.open(filename);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			txt = EncodingUtils.getString(buffer, "UTF-8"); 
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return txt;
	}
	
	private void checkAppUpdate(String version) {
		VersionClient.postCheckUpdate(version,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						// An empty or null reply is ignored without any message.
						if (content == null || content.length() == 0) {
							return;
						}
						Gson gson = new Gson();
						ClientResultInfo resultInfo = null;
						try {
							resultInfo = gson.fromJson(content,
									new TypeToken<ClientResultInfo>() {
									}.getType());
							// The reply is an envelope. On success its jsonDetail string is parsed
							// again as version info; on failure its detail text is shown, or a
							// default message when the detail is null.
							if (resultInfo.isSuccess()) {
								if (resultInfo.getJsonDetail() != null) {
									final VersionClient.NewVersionInfo versionInfo = gson.fromJson(
											resultInfo.getJsonDetail(),
											new TypeToken<VersionClient.NewVersionInfo>() {
											}.getType());
									if (versionInfo != null) {
										AlertDialog.Builder builder = new AlertDialog.Builder(AboutUsActivity.this);
										// The dialog is not cancelable, so only its two buttons
										// close it.
										builder.setTitle("检测到新版本").setCancelable(false)
										.setMessage("版本号："+versionInfo.getVersion()+"\n"+versionInfo.getVmemo())
										.setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {
										
										    @Override
										    public void onClick(DialogInterface dialog, int which) {
										        // Opens the version's vurl with whichever app
										        // handles ACTION_VIEW for that URI.
										        Intent intent = new Intent(Intent.ACTION_VIEW);
										        intent.setData(Uri.parse(versionInfo.getVurl()));
										        AboutUsActivity.this.startActivity(intent);
										    }
										
										}).setNegativeButton("暂不处理", new DialogInterface.OnClickListener() {
										
										    @Override
										    public void onClick(DialogInterface dialog, int which) {
										        dialog.dismiss();
										    }
										
										});
										builder.create().show();
									}
									
								}
								
							} else {
								showToast(resultInfo.getDetail() == null ? "数据访问异常"
										: resultInfo.getDetail());
							}
						} catch (JsonSyntaxException e) {
							showToast("数据解析失败");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// Network failures only reach the base handler, so the user sees nothing.
						super.onFailure(error, content);
					}
				});
	}
	
	/**
	 * 显示Toast信息
	 * 
	 * @param msg
	 */
	private void showToast(String msg) {
		// Each call builds a new toast from the application context. A NullPointerException while
		// building or showing it is discarded.
		try {
			mToast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
			mToast.show();
		} catch (NullPointerException e) {
		}
	}
}
