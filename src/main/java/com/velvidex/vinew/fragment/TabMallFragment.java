/*
 * Shows the mall tab: a pull-to-refresh product list whose header holds an auto-switching ad
 * gallery and two center ad images, with a floating channel selector above the list. Each refresh
 * sends three independent requests (shop products, top ads, center ads). Each response is parsed
 * with Gson as a ClientResultInfo envelope whose detail JSON is parsed again and handed to the
 * matching update method. The refresh indicator stops only after all three loading flags are
 * false. The chosen channel decides which product sublist of the cached shop info fills the list.
 * Clicks on ads, products and top-bar buttons open product, search or scan activities, passing a
 * "productid" extra where an id exists.
 */
package com.velvidex.vinew.fragment;

import android.content.Intent;
import android.graphics.Paint.Style;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.velvidex.view.GalleryView;
import com.velvidex.view.PageIndicator;
import com.velvidex.vinew.CaptureActivity;
import com.velvidex.vinew.MainActivity.OnFragmentsItemClickListener;
import com.velvidex.vinew.ProductInfoActivity;
import com.velvidex.vinew.R;
import com.velvidex.vinew.SearchListActivity;
import com.velvidex.vinew.adapter.HeaderAdPagerAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.adapter.TabMallListAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.ClientResultInfo.ClientType;
import com.velvidex.vinew.httpClient.AdImageClient;
import com.velvidex.vinew.httpClient.AdImageClient.AdImageBean;
import com.velvidex.vinew.httpClient.AdImageClient.AdImgType;
import com.velvidex.vinew.httpClient.VinewShopClient;
import com.velvidex.vinew.httpClient.VinewShopClient.VinewShopInfo;
import com.velvidex.vinew.httpClient.VinewShopClient.VinewShopProduct;
import com.velvidex.vinew.impl.OnGridListItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the callback for the host activity's top bar, the pull-to-refresh view,
 * gallery item clicks, product grid clicks and center ad clicks, so each handler below is reached
 * from a different widget.
 */
public class TabMallFragment extends Fragment implements
                                                OnFragmentsItemClickListener,
                                                OnRefreshListener<ListView>,
                                                OnItemClickListener,
                                                OnGridListItemClickListener<VinewShopProduct>,
                                                OnClickListener{

    /**
     * Floating copy of the channel selector, shown only once the list has scrolled past its first
     * two positions (see the scroll listener in onActivityCreated).
     */
    private View mChannelLayout;
    private RadioGroup mChannelView;
    private PullToRefreshListView mRefreshListView;
    private TabMallListAdapter mListAdapter;
    private GalleryView mHeaderPager;
    private PageIndicator mHeaderIndicator;
    private ImageView mCenterAd1;
    private ImageView mCenterAd2;
    private HeaderAdPagerAdapter mHeaderAdapter;
    /**
     * Backing list handed to TabMallListAdapter at construction; it is never reassigned, only
     * changed in place with clear and addAll followed by notifyDataSetChanged.
     */
    private List<VinewShopProduct> mVinewShopProductList=new ArrayList<VinewShopProduct>();
    /**
     * Last parsed shop response, null until the first successful load; it keeps all three channel
     * sublists, so switching channel needs no new request.
     */
    private VinewShopInfo mShopInfo;
    /**
     * Backing list for the header gallery adapter, replaced in place by onAdTopImgDataChange.
     */
    private List<AdImageBean> mAdImageBeanList=new ArrayList<AdImageClient.AdImageBean>();
    /**
     * Each flag is set in its request's onStart and cleared in its onFinish; whichever request
     * finishes last sees all three false and ends the refresh. For example, if the shop request
     * finishes first while both ad requests are pending, the spinner keeps going.
     */
    private boolean isLoadingAdTop=false;
    private boolean isLoadingAdCenter=false;
    private boolean isLoadingShop=false;
    private Toast mToast;
    /**
     * Used for the two center ad images, which are cached both in memory and on disc.
     */
    private DisplayImageOptions mOptions=new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();
    /**
     * Keeps the page indicator's cursor on the gallery's selected position, including auto-switch
     * moves.
     */
    private OnItemSelectedListener mOnAdItemSelectedListener=new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mHeaderIndicator.setCursor(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            
        }
    };
    /**
     * Shared by the floating group and the group inside the adapter, and keeps them in step.
     * Checking the matching button in the other group fires this listener again for that group,
     * but its checked id then already equals checkedId, so the echo stops after one hop. A single
     * tap therefore runs onCheckedChange twice. Both groups must contain buttons with the same
     * ids.
     */
    private OnCheckedChangeListener mCheckedChangeListener=new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The adapter's group can be null before its row has been built; syncing is then
            // skipped, but the list is still refilled below.
            RadioGroup channelView=mListAdapter.getChannelView();
            if(channelView!=null && mChannelView!=null){
                if(group==mChannelView){
                    if(channelView.getCheckedRadioButtonId()!=checkedId){
                        RadioButton radioButton=(RadioButton)channelView.findViewById(checkedId);
                        radioButton.setChecked(true);
                    }
                }else if(group==channelView){
                    if(mChannelView.getCheckedRadioButtonId()!=checkedId){
                        RadioButton radioButton=(RadioButton)mChannelView.findViewById(checkedId);
                        radioButton.setChecked(true);
                    }
                }
            }
            // Runs even when no sync happened, so the list always follows mChannelView, which
            // onCheckedChange reads.
            onCheckedChange();
        }
    };;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        return PhoneDisplayAdapter.computeLayout(container.getContext(), inflater, R.layout.fragment_tab_mall);
    }
    
    @Override
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView because getView() returns the
        // inflated layout only after onCreateView has returned.
        mChannelLayout=getView().findViewById(R.id.mall_channel);
        mChannelView=(RadioGroup)mChannelLayout.findViewById(R.id.rdg_tab_mall_goods_type);
        mRefreshListView=(PullToRefreshListView)getView().findViewById(R.id.mall_list);
        View headerView=initListHeader();
        View footerView=initListFooter();
        
        ListView listView=mRefreshListView.getRefreshableView();
        // Header and footer are added before setAdapter because older Android versions reject
        // addHeaderView on a ListView that already has an adapter.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        mListAdapter=new TabMallListAdapter(mVinewShopProductList, this);
        listView.setAdapter(mListAdapter);
        mRefreshListView.setOnRefreshListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                // Positions 0 and 1 (the ad header and the row after it) hide the floating channel
                // bar. From position 2 on it shows, so firstVisibleItem 3 makes it visible.
                if(firstVisibleItem<=1){
                    mChannelLayout.setVisibility(View.GONE);
                }else{
                    mChannelLayout.setVisibility(View.VISIBLE);
                }
            }
            
        });
        // The same listener goes on both groups, which is what lets it tell them apart by the
        // group argument.
        mChannelView.setOnCheckedChangeListener(mCheckedChangeListener);
        mListAdapter.setCheckedChangeListener(mCheckedChangeListener);
        mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
        // Entering the refreshing state programmatically makes the first data load go through
        // onRefresh, the same path a user pull takes.
        mRefreshListView.setRefreshing();
    }
    
    /**
     * Builds the list header around the top-ad gallery. The indicator total starts from the
     * still-empty ad list (0) and is reset when top ads arrive. Gallery clicks go to this
     * fragment's onItemClick.
     */
    private View initListHeader(){
        View headerView=PhoneDisplayAdapter.computeLayout(getActivity().getApplicationContext(),R.layout.header_tab_mall);
        mHeaderPager=(GalleryView)headerView.findViewById(R.id.header_pager);
        mHeaderIndicator=(PageIndicator)headerView.findViewById(R.id.header_pager_indicator);
        mCenterAd1=(ImageView)headerView.findViewById(R.id.btn_center_ad1);
        mCenterAd2=(ImageView)headerView.findViewById(R.id.btn_center_ad2);
        mHeaderAdapter=new HeaderAdPagerAdapter(mAdImageBeanList);
        mHeaderPager.setAdapter(mHeaderAdapter);
        mHeaderIndicator.setDefaultStyle(Style.STROKE, 2.0f);
        mHeaderIndicator.setCursor(0);
        mHeaderIndicator.setTotal(mHeaderAdapter.getCount());
        mHeaderPager.setOnItemSelectedListener(mOnAdItemSelectedListener);
        mHeaderPager.setAutoSwitch(true, 5000, 5000);
        mHeaderPager.setOnItemClickListener(this);
        return headerView;
    }
    
    private View initListFooter(){
        return PhoneDisplayAdapter.computeLayout(getActivity().getApplicationContext(),R.layout.footer_wavy_lines);
    }
    
    /*
     * 填充ListView数据
     */
    private void onCheckedChange(){
        mVinewShopProductList.clear();
        if(mShopInfo!=null){
            if(mChannelView.getCheckedRadioButtonId()==R.id.radio_type_boutique){
                if(mShopInfo.getSrcBoutique()!=null)
                    mVinewShopProductList.addAll(mShopInfo.getSrcBoutique());
            }else if(mChannelView.getCheckedRadioButtonId()==R.id.radio_type_hot_sell){
                if(mShopInfo.getSrcHotSell()!=null)
                    mVinewShopProductList.addAll(mShopInfo.getSrcHotSell());
            }else if(mChannelView.getCheckedRadioButtonId()==R.id.radio_type_special_offer){
                if(mShopInfo.getSrcSpecialOffer()!=null)
                    mVinewShopProductList.addAll(mShopInfo.getSrcSpecialOffer());
            }
        }
        mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Stores the full response so later channel switches can refill from it without a request.
     */
    private void onVinewShopListChange(VinewShopInfo shopInfo){
        mShopInfo=shopInfo;
        onCheckedChange();
    }
    
    private void onAdTopImgDataChange(List<AdImageBean> adImageList){
        // A null list leaves the current ads in place. An empty list clears them and sets the
        // indicator total to 0. The cursor is reset to 0 because the old position may exceed the
        // new count.
        if(adImageList!=null){
            mAdImageBeanList.clear();
            mAdImageBeanList.addAll(adImageList);
            mHeaderAdapter.notifyDataSetChanged();
            mHeaderIndicator.setCursor(0);
            mHeaderIndicator.setTotal(mHeaderAdapter.getCount());
        }
    }
    
    /**
     * Shows at most the first two entries; extra entries are ignored. Each ad's sid is stored as
     * the view's content description, which onClick reads back as the product id. With one entry,
     * ad1 shows and ad2 is hidden; with a null or empty list both are hidden.
     */
    private void onAdCenterImgDataChange(List<AdImageBean> adImageList){
        if(adImageList!=null){
            if(adImageList.size()>0){
                ImageLoader.getInstance().displayImage(adImageList.get(0).getSadurl(), mCenterAd1, mOptions);
                mCenterAd1.setContentDescription(adImageList.get(0).getSid());
                mCenterAd1.setOnClickListener(this);
                mCenterAd1.setVisibility(View.VISIBLE);
                if(adImageList.size()>1){
                    ImageLoader.getInstance().displayImage(adImageList.get(1).getSadurl(), mCenterAd2, mOptions);
                    mCenterAd2.setContentDescription(adImageList.get(1).getSid());
                    mCenterAd2.setOnClickListener(this);
                    mCenterAd2.setVisibility(View.VISIBLE);
                }else{
                    mCenterAd2.setVisibility(View.GONE);
                }
            }else{
                mCenterAd1.setVisibility(View.GONE);
                mCenterAd2.setVisibility(View.GONE);
            }
        }else{
            mCenterAd1.setVisibility(View.GONE);
            mCenterAd2.setVisibility(View.GONE);
        }
    }
    
    /**
     * 获取商品列表
     */
    private void getVinewShopList(){
        // Only a successful envelope of type TYPE_SUCCESS_DATA with a non-null detail reaches
        // onVinewShopListChange. A successful envelope of any other type, or with null detail,
        // changes nothing and shows no message. An unsuccessful one shows its detail or a fixed
        // fallback text.
        VinewShopClient.post(new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(String content) {
                Gson gson =new Gson();
                ClientResultInfo resultInfo;
                VinewShopInfo shopInfo;
                if(content!=null&&content.length()!=0){
                    try {
                        // The catch below covers both parse steps, so malformed JSON in either the
                        // envelope or the detail ends in the same parse-failure toast.
                        resultInfo=gson.fromJson(content,new TypeToken<ClientResultInfo>(){}.getType());
                        if(resultInfo.isSuccess()){
                            if(resultInfo.getType().equals(ClientType.TYPE_SUCCESS_DATA)){
                                if(resultInfo.getJsonDetail()!=null){
                                    shopInfo=gson.fromJson(resultInfo.getJsonDetail(),
                                            new TypeToken<VinewShopInfo>(){}.getType());
                                    onVinewShopListChange(shopInfo);
                                }
                            }
                        }else{
                            showToast(resultInfo.getDetail()==null?"数据访问异常":resultInfo.getDetail());
                        }
                    } catch (JsonSyntaxException e) {
                        showToast("数据解析失败");
                    }
                }else{
                    showToast("数据访问异常");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast("网络请求失败");
            }

            @Override
            public void onStart() {
                isLoadingShop=true;
            }

            // The HTTP library calls onFinish after onSuccess or onFailure, so the flag is cleared
            // whether or not the request worked.
            @Override
            public void onFinish() {
                isLoadingShop=false;
                if(!isLoadingAdTop&&!isLoadingAdCenter&&!isLoadingShop)
                    mRefreshListView.onRefreshComplete();
            }
            
        });
    }
    
    /**
     * 获取顶层AD图片
     */
    private void getAdTopImage(){
        // Same envelope handling and flag protocol as getVinewShopList, with the detail parsed as
        // a list of AdImageBean for the header gallery.
        AdImageClient.post(AdImgType.AD_MALL_TOP,new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(String content) {
                Gson gson =new Gson();
                ClientResultInfo resultInfo;
                List<AdImageBean> adImageList;
                if(content!=null&&content.length()!=0){
                    try {
                        resultInfo=gson.fromJson(content,new TypeToken<ClientResultInfo>(){}.getType());
                        if(resultInfo.isSuccess()){
                            if(resultInfo.getType().equals(ClientType.TYPE_SUCCESS_DATA)){
                                if(resultInfo.getJsonDetail()!=null){
                                    adImageList=gson.fromJson(resultInfo.getJsonDetail(),
                                            new TypeToken<List<AdImageBean>>(){}.getType());
                                    onAdTopImgDataChange(adImageList);
                                }
                            }
                        }else{
                            showToast(resultInfo.getDetail()==null?"数据访问异常":resultInfo.getDetail());
                        }
                    } catch (JsonSyntaxException e) {
                        showToast("数据解析失败");
                    }
                }else{
                    showToast("数据访问异常");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast("网络请求失败");
            }

            @Override
            public void onStart() {
                isLoadingAdTop=true;
            }

            @Override
            public void onFinish() {
                isLoadingAdTop=false;
                if(!isLoadingAdTop&&!isLoadingAdCenter&&!isLoadingShop)
                    mRefreshListView.onRefreshComplete();
            }
            
        });
    }
    
    /**
     * 获取中间AD图片
     */
    private void getAdCenterImage(){
        // Same envelope handling and flag protocol as getVinewShopList, with the detail parsed as
        // a list of AdImageBean for the two center images.
        AdImageClient.post(AdImgType.AD_MALL_CENTER,new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(String content) {
                Gson gson =new Gson();
                ClientResultInfo resultInfo;
                List<AdImageBean> adImageList;
                if(content!=null&&content.length()!=0){
                    try {
                        resultInfo=gson.fromJson(content,new TypeToken<ClientResultInfo>(){}.getType());
                        if(resultInfo.isSuccess()){
                            if(resultInfo.getType().equals(ClientType.TYPE_SUCCESS_DATA)){
                                if(resultInfo.getJsonDetail()!=null){
                                    adImageList=gson.fromJson(resultInfo.getJsonDetail(),
                                            new TypeToken<List<AdImageBean>>(){}.getType());
                                    onAdCenterImgDataChange(adImageList);
                                }
                            }
                        }else{
                            showToast(resultInfo.getDetail()==null?"数据访问异常":resultInfo.getDetail());
                        }
                    } catch (JsonSyntaxException e) {
                        showToast("数据解析失败");
                    }
                }else{
                    showToast("数据访问异常");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast("网络请求失败");
            }

            @Override
            public void onStart() {
                isLoadingAdCenter=true;
            }

            @Override
            public void onFinish() {
                isLoadingAdCenter=false;
                if(!isLoadingAdTop&&!isLoadingAdCenter&&!isLoadingShop)
                    mRefreshListView.onRefreshComplete();
            }
            
        });
    }
    
    /**
     * getActivity() returns null once the fragment is detached, for example when a response
     * arrives after the user has left. The resulting NullPointerException is caught, so the
     * message is simply dropped. mToast keeps only the latest toast.
     */
    private void showToast(String msg){
        try {
            mToast=Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (NullPointerException e) {
            
        }
    }

    @Override
    public void onFragmentsItemClickListener(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.topbar_btn_search:
                intent=new Intent(getActivity().getApplicationContext(), SearchListActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.topbar_btn_category:
                intent=new Intent(getActivity().getApplicationContext(), SearchListActivity.class);
                intent.putExtra("isopentype", true);
                getActivity().startActivity(intent);
                break;
            case R.id.topbar_btn_scan:
                intent=new Intent(getActivity().getApplicationContext(), CaptureActivity.class);
                getActivity().startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // The position comes from the header gallery, the only widget that registers this fragment
        // as its item-click listener. ProductInfoActivity is started even when the ad bean is null
        // or its sid is empty, just without a productid extra.
        AdImageBean adImageBean=mHeaderAdapter.getItem(position);
        Intent intent=new Intent(getActivity().getApplicationContext(), ProductInfoActivity.class);
        if(adImageBean!=null){
            if(adImageBean.getSid()!=null&&!adImageBean.getSid().equals("")){
                intent.putExtra("productid", adImageBean.getSid());
            }
        }
        getActivity().startActivity(intent);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // The product list is emptied before the requests go out, and the adapter told at once;
        // onCheckedChange fills it when the shop response arrives.
        mVinewShopProductList.clear();
        mListAdapter.notifyDataSetChanged();
        // The three requests run concurrently and finish in no fixed order; each update method
        // touches only its own views, and the loading flags decide when the refresh ends.
        getVinewShopList();
        getAdTopImage();
        getAdCenterImage();
    }

    @Override
    public void onGridListItemClickListener(VinewShopProduct item) {
        if(item!=null){
            Intent intent=new Intent(getActivity().getApplicationContext(), ProductInfoActivity.class);
            if(item.getId()!=null&&!item.getId().equals("")){
                intent.putExtra("productid", item.getId());
            }
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getContentDescription()!=null&&!v.getContentDescription().toString().equals("")){
            String sid=v.getContentDescription().toString();
            Intent intent=new Intent(getActivity().getApplicationContext(), ProductInfoActivity.class);
            intent.putExtra("productid", sid);
            getActivity().startActivity(intent);
        }
    }
}
