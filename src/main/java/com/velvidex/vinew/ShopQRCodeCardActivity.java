/*
 * Shows a shop card with the image, name and memo passed in intent extras, plus a QR code of a
 * shop URL built from a value the server encrypts. The value to encrypt is the company id, with
 * the user's code added when a login token is set. A non-cancelable progress dialog is shown while
 * that request runs. Once the URL exists, the share button can share it. On each resume a
 * logged-in user also gets a VIP introduction line, and tapping it opens ShopDiscountAllActivity
 * for the same company.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.velvidex.utility.ImageUtility;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.UserLgnRgsInfo;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.EncryptClient;
import com.velvidex.vinew.httpClient.EncryptClient.EncryptType;
import com.velvidex.vinew.httpClient.IntroduceClient;
import com.velvidex.vinew.httpClient.ShopDiscountClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShopQRCodeCardActivity extends Activity implements View.OnClickListener{
    
    /**
     * The four keys are filled in by ShopDiscountAllActivity from the shop record it loaded.
     */
    public static final String KEY_IMG="imgkey";
    public static final String KEY_NAME="namekey";
    public static final String KEY_MEMO="memokey";
    public static final String KEY_COMPANY_ID="companyidkey";
    
    /**
     * The empty defaults stand when an extra is missing; an empty image value leaves the image out
     * of a share.
     */
    private String mName="";
    private String mMemo="";
    private String mImg="";
    private String mCompanyId="";
    /**
     * Stays null until encryption succeeds, and the share button does nothing while it is null.
     */
    private String mUrl=null;
    
    private ImageView mHeaderImg;
    private TextView mNameTxt;
    private TextView mMemoTxt;
    private TextView mMessageTxt;
    private TextView mTipsTxt;
    private ImageView mQRCodeImg;
    
    private Bitmap m2DCodeBm;
    private Toast mToast;
    private ProgressDialog mProgressDialog;
    
    private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
    .cacheInMemory(true)
    .cacheOnDisc(true)
    .build();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_qrcode_card));
        
        Bundle extras=getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(KEY_NAME)) {
                this.mName=extras.getString(KEY_NAME);
            }
            
            if (extras.containsKey(KEY_MEMO)) {
                this.mMemo=extras.getString(KEY_MEMO);
            }
            
            if (extras.containsKey(KEY_IMG)) {
                this.mImg=extras.getString(KEY_IMG);
            }
            if (extras.containsKey(KEY_COMPANY_ID)) {
                this.mCompanyId=extras.getString(KEY_COMPANY_ID);
            }
        }
        
        mHeaderImg=(ImageView)findViewById(R.id.img);
        mNameTxt=(TextView)findViewById(R.id.name);
        mMemoTxt=(TextView)findViewById(R.id.memo);
        mMessageTxt=(TextView)findViewById(R.id.msg);
        mTipsTxt=(TextView)findViewById(R.id.tips);
        mQRCodeImg=(ImageView)findViewById(R.id.qrcode);
        
        // Starts the encryption request, so a QR code is requested once each time the activity is
        // created.
        onDataChange();
        mTipsTxt.setText("好友扫描二维码，快速进入心水店铺");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A non-empty TOKENING counts as logged in; onDataChange uses the same test to decide
        // whether to add the user code.
        if (VinewConfig.TOKENING != null && !VinewConfig.TOKENING.equals("")) {//不为空则已登录
            // Runs on every resume, so coming back from the discount list fetches the introduction
            // text again.
            getVipIntroduceMsg(mCompanyId);
        } else {
            // When logged out, the message line is emptied and hidden, so it cannot be tapped.
            mMessageTxt.setText("");
            mMessageTxt.setVisibility(View.GONE);
        }   
    }

    @Override
    protected void onDestroy() {
        if (m2DCodeBm != null) {
            m2DCodeBm.recycle();
            m2DCodeBm=null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Intent intent=null;
        switch (v.getId()) {
            case R.id.topbar_btn_share:
                if (mUrl != null) {
                    //分享
                    String msg="【"+mName+"-微牛店】"+mMemo;
                    OnekeyShare oks = new OnekeyShare();
                    oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
                    oks.setTitle(msg);
                    oks.setTitleUrl(mUrl);
                    oks.setText(msg+mUrl);
                    if (!mImg.equals("")) {
                        oks.setImageUrl(mImg);
                    }
                    oks.setUrl(mUrl);
                    oks.setSiteUrl(mUrl);
                    oks.setSite(msg);
                    oks.show(this);
                }
                break;
            case R.id.topbar_btn_back:
                onBackPressed();
                break;
            case R.id.msg:
                // Opens the full discount list for this card's company, passing the enum as its
                // string value, which the target turns back into the enum with fromValue.
                intent=new Intent(this,ShopDiscountAllActivity.class);
                intent.putExtra(ShopDiscountAllActivity.GET_DETAIL_FUNC_TYPE_KEY,ShopDiscountClient.GetShopDiscountDetailType.DISCOUNT_LIST.value);
                intent.putExtra(ShopDiscountAllActivity.SHOP_DISCOUNT_ITEM_ID_KEY,mCompanyId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 显示商家信息并请求二维码加密数据
     */
    private void onDataChange() {

        ImageLoader.getInstance().displayImage(mImg, mHeaderImg, mOptions);
        // 商家名称
        mNameTxt.setText(mName);
        // 商家说明信息
        mMemoTxt.setText(mMemo);
        // The text to encrypt is "b" plus the company id, and when logged in "|a" plus the user
        // code is added: company 42 gives b42 when logged out and b42|aU7 for user code U7.
        String qrCodeDataString="b"+mCompanyId;
        if (VinewConfig.TOKENING != null && !VinewConfig.TOKENING.equals("")) {//已登录
            UserLgnRgsInfo info=((VinewApplication) getApplication()).getUserInfo();
            qrCodeDataString+="|a"+info.getUcode();
        }
        encryptValue(EncryptType.ENCRYPT,qrCodeDataString);
    }
    
    /**
     * 加密名称改变
     * 
     * @param detail:加密后的名字
     */
    private void onEncryptInfoChange(String detail) {
        // Called only from a successful encryption response; the same URL is what gets shared and
        // what gets encoded into the QR code.
        mUrl="http://www.shop.example/shopdetail.asp?sid="+detail;
        new Create2DCode().execute(mUrl);
    }

    /**
     * 从服务器获取二维码加密字段
     */
    private void encryptValue(EncryptType type, String value) {
        // onStart shows the blocking dialog and onFinish dismisses it, and onFinish runs after
        // both success and failure, so the dialog does not stay up.
        EncryptClient.post(type, value,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                Gson gson = new Gson();
                if (content == null || content.length() == 0) {
                    return;
                }
                try {
                    ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {}.getType());
                    // A non-success result shows nothing, and mUrl stays null.
                    if (info.isSuccess()) {
                        // 请求成功
                        onEncryptInfoChange(info.getDetail());
                    }
                } catch (JsonSyntaxException e) {
                    showToast("数据解析失败");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast("网络请求失败");
            }
            
            @Override
            public void onStart() {
                showProgressDialog(true,"正在加载");
                super.onStart();
            }
            
            @Override
            public void onFinish() {
                showProgressDialog(false,null);
                super.onFinish();
            }
        });
    }
    
    /**
     * 获取VIP介绍文字
     */
    private void getVipIntroduceMsg(String sid) {
        // An empty, non-success or unparseable response is ignored, and the message line keeps its
        // current state.
        IntroduceClient.postGetVipIntroduce(sid,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                Gson gson = new Gson();
                if (content == null || content.length() == 0) {
                    return;
                }
                try {
                    ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {}.getType());
                    if (info.isSuccess()) {//请求成功
                        mMessageTxt.setText(info.getDetail());
                        mMessageTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
                        mMessageTxt.setVisibility(View.VISIBLE);
                        // The click listener is attached only after text has arrived, so the line
                        // leads to the discount list only once it shows something.
                        mMessageTxt.setOnClickListener(ShopQRCodeCardActivity.this);
                    }
                } catch (JsonSyntaxException e) {
                }
            }
        });
    }
    
    /**
     * 提示信息
     * 
     * @param msg
     */
    private void showToast(String msg) {
        try {
            mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (NullPointerException e) {
        }
    }

    /**
     * The dialog is created on first use and made non-cancelable, so the back key cannot close it
     * while a request runs; a call with isShow false dismisses it if it is showing.
     */
    private void showProgressDialog(boolean isShow,String msg){
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        if (isShow && !mProgressDialog.isShowing()) {//显示
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
        } else {//dismiss
            if (mProgressDialog!=null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
    
    /**
     * 二维码生成
     */
    class Create2DCode extends AsyncTask<String, Void, Bitmap> {
        /**
         * Base side length before scaling; with a scale width of 1.5 the bitmap side is 540.
         */
        private final static int BITMAP_2DCODE_SIZE=360;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bm2DCode=null;
            try {
                // The side length is BITMAP_2DCODE_SIZE multiplied by
                // PhoneDisplayAdapter.getScaleWidth(), truncated to int. A WriterException leaves
                // the QR image empty.
                bm2DCode=ImageUtility.create2DCode(params[0],(int)(BITMAP_2DCODE_SIZE*PhoneDisplayAdapter.getScaleWidth()),Color.BLACK);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            return bm2DCode;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result leaves the QR view empty, while mUrl is already set, so sharing still
            // works.
            if (result != null) {//二维码生成成功
                m2DCodeBm=result;
                mQRCodeImg.setImageBitmap(m2DCodeBm);
            }
            super.onPostExecute(result);
        }
    }
    
}
