/*
 * Shows one shop's discounts in a pull-to-refresh list, under a header with the shop image, the
 * shop name and a QR code view. Each refresh clears the list and sends two independent requests.
 * One fetches the shop record, whose detail items are appended to the list shared with the
 * adapter. The other asks the server to encrypt the shop id; the result is put into a shop URL,
 * which Create2DCode renders to a bitmap in the background. That bitmap decides whether the
 * header's tips toggle and the image tap do anything, and it is recycled in onDestroy.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.utility.ImageUtility;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.EncryptClient;
import com.velvidex.vinew.httpClient.EncryptClient.EncryptType;
import com.velvidex.vinew.httpClient.ShopDiscountClient;
import com.velvidex.vinew.httpClient.ShopDiscountClient.GetShopDiscountDetailType;
import com.velvidex.vinew.httpClient.ShopDiscountClient.ShopDiscount;
import com.velvidex.vinew.httpClient.ShopDiscountClient.ShopDiscountItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShopDiscountAllActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{

    /**
     * Intent extra holding the string form of a GetShopDiscountDetailType, turned back into the
     * enum with fromValue in onCreate; ShopQRCodeCardActivity sends DISCOUNT_LIST.value here.
     */
    public static final String GET_DETAIL_FUNC_TYPE_KEY="getdetailfunctypekey";
    /**
     * Intent extra with the shop id, sent unchanged as the id of both the detail request and the
     * encryption request.
     */
    public static final String SHOP_DISCOUNT_ITEM_ID_KEY="shopdiscountitemidkey";
    
    /**
     * The same list object is handed to mAdapter, which keeps the reference, so changing this list
     * and then calling notifyDataSetChanged is how the rows update.
     */
    private List<ShopDiscountClient.ShopDiscountItem> mShopDiscountItemList=new ArrayList<ShopDiscountClient.ShopDiscountItem>();
    private ShopDiscountAdapter mAdapter;
    /**
     * Stays empty when the intent has no id extra, and is still sent as-is to both requests.
     */
    private String mShopDiscountId="";
    private Toast mToast;
    /**
     * Used when the intent carries no type extra.
     */
    private GetShopDiscountDetailType mDetailType=GetShopDiscountDetailType.DISCOUNT_LIST;
    //列表
    private PullToRefreshListView mRefreshListView;
    
    //header
    private ImageView mShopImg;
    private TextView mShopName;
    private TextView mShopTips;
    private ImageView mShop2DCode;
    
    /**
     * Assigned only from a non-null parsed server result, so it is null until the first successful
     * load; a refresh does not reset it.
     */
    private ShopDiscount mShopDiscount;
    
    private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
    .cacheInMemory(true)
    .cacheOnDisc(true)
    .build();
    private String mShopUrl;
    /**
     * Non-null only after a QR bitmap was generated successfully; onClick checks it before it
     * reacts to taps on the header.
     */
    private Bitmap m2DCodeBm;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_account_balance_list));
        
        mRefreshListView = (PullToRefreshListView) findViewById(R.id.ranking_list);
        ListView listView=mRefreshListView.getRefreshableView();
        View header=initListHeader();
        // The header goes in before setAdapter, because ListView on older platforms accepts header
        // views only before an adapter is set.
        listView.addHeaderView(header);
        mAdapter = new ShopDiscountAdapter(mShopDiscountItemList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        
        Bundle extras=getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(GET_DETAIL_FUNC_TYPE_KEY)) {
                this.mDetailType=GetShopDiscountDetailType.fromValue(extras.getString(GET_DETAIL_FUNC_TYPE_KEY));
            }
            if (extras.containsKey(SHOP_DISCOUNT_ITEM_ID_KEY)) {
                this.mShopDiscountId=extras.getString(SHOP_DISCOUNT_ITEM_ID_KEY);
            }
        }
        
        // The listener must be registered before setRefreshing(true), since that call is what
        // starts the first load through onRefresh.
        mRefreshListView.setOnRefreshListener(mOnRefreshListener);
        mRefreshListView.setRefreshing(true);
    }
    
    @Override
    protected void onDestroy() {
        // Frees the QR bitmap's pixel memory when the screen goes away; the field is cleared so
        // nothing uses the recycled bitmap.
        if (m2DCodeBm != null) {
            m2DCodeBm.recycle();
            m2DCodeBm=null;
        }
        super.onDestroy();
    }
    
    /**
     * 初始化列表头信息
     */
    private View initListHeader() {
        View v=PhoneDisplayAdapter.computeLayout(this, R.layout.header_all_diacount_list);
        mShop2DCode=(ImageView)v.findViewById(R.id.shop_2dcode);
        mShopImg=(ImageView)v.findViewById(R.id.shop_img);
        mShopName=(TextView)v.findViewById(R.id.shop_name);
        mShopTips=(TextView)v.findViewById(R.id.tips);
        // Only the shop image and the tips text get this activity as their listener, which matches
        // the header cases handled in onClick.
        mShopImg.setOnClickListener(this);
        mShopTips.setOnClickListener(this);
        return v;
    }
    
    @Override
    public void onClick(View v) {
        Intent intent=null;
        switch (v.getId()) {
            case R.id.topbar_btn_back:
                onBackPressed();
                break;
            case R.id.tips:
                // Before a QR bitmap exists, taps on the tips do nothing; after that each tap
                // flips the QR view between visible and gone.
                if (m2DCodeBm != null) {//二维码生成成功
                    if (mShop2DCode.getVisibility() == View.VISIBLE) {
                        mShop2DCode.setVisibility(View.GONE);
                    } else {
                        mShop2DCode.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.shop_img:
                // The card screen is opened only after QR generation succeeded and the shop has
                // loaded, and it receives the loaded shop's image URL, name, memo and id.
                if (m2DCodeBm != null && mShopDiscount != null) {//二维码生成成功
                    intent=new Intent(this,ShopQRCodeCardActivity.class);
                    intent.putExtra(ShopQRCodeCardActivity.KEY_IMG,mShopDiscount.getUrl());
                    intent.putExtra(ShopQRCodeCardActivity.KEY_NAME,mShopDiscount.getName());
                    intent.putExtra(ShopQRCodeCardActivity.KEY_MEMO,mShopDiscount.getMemo());
                    intent.putExtra(ShopQRCodeCardActivity.KEY_COMPANY_ID,mShopDiscount.getId());
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 商家信息改变
     * 
     * @param detail:商家信息
     */
    private void onShopDiscountChange(ShopDiscount detail) {
        // A null result is ignored, so the header and the list keep whatever they showed before.
        if (detail != null) {
            mShopDiscount=detail;
            //加入图片信息
            ImageLoader.getInstance().displayImage(detail.getUrl(),mShopImg,mOptions);
            //商家名称
            mShopName.setText(detail.getName());
            //优惠信息改变
            onShopDiscountListChange(mShopDiscount.getDetail());
        }
    }
    
    /**
     * 更新优惠信息
     * 
     * @param infoList
     */
    private void onShopDiscountListChange(List<ShopDiscountItem> infoList) {
        if (infoList != null) {
            // Appends rather than replaces; the refresh listener clears the list before it sends
            // each request, so one load gives one copy of the items.
            mShopDiscountItemList.addAll(infoList);
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 加密名称改变
     * 
     * @param encryptDetail:加密后的名字
     */
    private void onEncryptInfoChange(String encryptDetail) {
        if (encryptDetail != null) {
            // The encrypted id is appended to the shop detail URL, and that full URL is the text
            // encoded into the QR code.
            mShopUrl="http://www.shop.example/shopdetail.asp?sid="+encryptDetail;
            new Create2DCode().execute(mShopUrl);
        }
    }

    /**
     * 从服务器获取二维码加密字段
     */
    private void encryptValue(EncryptType type, String value) {
        // An empty, non-success or unparseable response is dropped without a message, so no QR is
        // made and the header taps stay inactive.
        EncryptClient.post(type, value,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                Gson gson = new Gson();
                if (content == null || content.length() == 0) {
                    return;
                }
                try {
                    ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {}.getType());
                    // On success the encrypted string comes in the detail field, not in the JSON
                    // detail.
                    if (info.isSuccess()) {
                        // 请求成功
                        onEncryptInfoChange(info.getDetail());
                    }
                } catch (JsonSyntaxException e) {
                }
            }
        });
    }
    
    
    /**
     * 获取店铺优惠信息（店铺下的所有优惠信息）
     * 
     * @param type:功能枚举
     * @param sid:id
     */
    private void getShopDiscount(GetShopDiscountDetailType type, String sid) {
        // Every error path of this request shows a short toast: an empty body, a non-success
        // result (with the server's detail text, or a generic text when that is null), a parse
        // error or a network failure.
        ShopDiscountClient.postGetShopDiscountDetail(type, sid,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        Gson gson = new Gson();
                        if (content == null || content.length() == 0) {
                            showToast("数据访问异常");
                            return;
                        }
                        try {
                            ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>() {}.getType());
                            if (info.isSuccess()) {
                                if (info.getJsonDetail() != null) {
                                    // The shop record is nested as JSON in the result's JSON
                                    // detail field, so it is parsed a second time into
                                    // ShopDiscount.
                                    ShopDiscount detail=gson.fromJson(info.getJsonDetail(), new TypeToken<ShopDiscount>() {}.getType());
                                    onShopDiscountChange(detail);
                                }
                            } else {
                                showToast(info.getDetail() == null ? "数据访问异常" : info.getDetail());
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
                    public void onFinish() {
                        super.onFinish();
                        // onFinish runs after both success and failure, so the pull-to-refresh
                        // spinner is stopped whatever the outcome.
                        mRefreshListView.onRefreshComplete();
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
            // Any NullPointerException raised while building or showing the toast is caught and
            // ignored, so a toast call cannot end a network callback with that exception.
            mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (NullPointerException e) {
        }
    }
    
    /**
     * 下拉刷新：重新加载优惠信息
     */
    private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Clearing the list first is what keeps the append in onShopDiscountListChange from
            // piling up items across refreshes.
            mShopDiscountItemList.clear();
            mAdapter.notifyDataSetChanged();
            getShopDiscount(mDetailType, mShopDiscountId);
            //获取二维码加密数据
            encryptValue(EncryptType.ENCRYPT, mShopDiscountId);
        }
    };
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 减去下拉刷新头和列表头
        position=position-2;
        ShopDiscountItem info=mAdapter.getItem(position);
        // Opens the detail screen only for an item with a tso id, after the shop record has
        // loaded.
        if (info != null && info.getTsoId() != null && mShopDiscount.getName() != null) {
            Intent intent=new Intent(this,DiscountDetailActivity.class);
            intent.putExtra("shopdiscountitemcompanykey",mShopDiscount.getName());
            intent.putExtra("shopdiscountitemidkey",info.getTsoId());
            startActivity(intent);
        }
    }
    
    /**
     * Reads the list it was given directly and does not copy it, so it always shows the activity's
     * current mShopDiscountItemList.
     */
    public class ShopDiscountAdapter extends BaseAdapter {
        
        private List<ShopDiscountItem> mList;
        
        public ShopDiscountAdapter(List<ShopDiscountItem> list) {
            mList = list;
        }
        
        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }
        
        @Override
        public ShopDiscountItem getItem(int position) {
            // Any out-of-range position, including the negative ones from onItemClick, returns
            // null instead of throwing.
            return (position >= 0 && position < getCount()) ? mList.get(position) : null;
        }
        
        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick works from the position and does not use this
            // id.
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShopDiscountHolder holder = null;
            // Inflates a row and its holder only when there is no recycled view; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(), parent, R.layout.list_item_all_shop_discount);
                holder = new ShopDiscountHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ShopDiscountHolder) convertView.getTag();
            }
            // Rows alternate background colours by position: rows 0, 2 and 4 get list_item_bg_1,
            // and rows 1, 3 and 5 get list_item_bg_2.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.list_item_bg_1));
            } else {
                convertView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.list_item_bg_2));
            }
            holder.setData(getItem(position));
            
            return convertView;
        }
        
        public class ShopDiscountHolder {
            private TextView name;
            private TextView startDate;
            private TextView lastDate;
            
            public ShopDiscountHolder(View convertView) {
                name = (TextView) convertView.findViewById(R.id.name);
                startDate=(TextView)convertView.findViewById(R.id.start_date);
                lastDate=(TextView)convertView.findViewById(R.id.last_date);
            }
            
            public void setData(ShopDiscountItem info) {
                if (info != null) {
                    name.setText(info.getTsoName());
                    startDate.setText(info.getStartDay());
                    lastDate.setText(info.getLastDay());
                }
            }
        }
    }
    
    /**
     * 二维码生成
     */
    class Create2DCode extends AsyncTask<String, Void, Bitmap> {
        /**
         * Base side length before scaling; with a scale width of 1.5 the bitmap side is 540, and
         * with 0.75 it is 270.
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
                // PhoneDisplayAdapter.getScaleWidth(), truncated to int. A WriterException yields
                // null, which onPostExecute ignores.
                bm2DCode=ImageUtility.create2DCode(params[0],(int)(BITMAP_2DCODE_SIZE*PhoneDisplayAdapter.getScaleWidth()),Color.BLACK);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            return bm2DCode;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            // Only a successful result is stored and shown; a null keeps any earlier bitmap and
            // leaves the header taps as they were.
            if (result != null) {//二维码生成成功
                m2DCodeBm=result;
                mShop2DCode.setImageBitmap(m2DCodeBm);
            }
            super.onPostExecute(result);
        }
    }
}
