/*
 * Shows a pull-to-refresh list of shops, with a sliding ad gallery as the list header and a
 * decorative footer below it. onActivityCreated builds the list, header and adapters, and it has
 * to run before onResume, which starts a refresh the first time and again whenever the
 * application's login token has changed. A pull-down clears the shop list and requests both the
 * ads and the first page of shops. A pull-up asks for the next page, using the current list size
 * as the offset. Two loading flags make sure the refresh spinner stops only once every request
 * started by that refresh has finished. Taps on ads, shop headers, goods, "more" buttons and
 * top-bar buttons each open another activity, passing the relevant id as an extra.
 */
package com.velvidex.vinew.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvidex.view.GalleryView;
import com.velvidex.view.PageIndicator;
import com.velvidex.vinew.CaptureActivity;
import com.velvidex.vinew.MainActivity;
import com.velvidex.vinew.ProductInfoActivity;
import com.velvidex.vinew.ProductListActivity;
import com.velvidex.vinew.R;
import com.velvidex.vinew.SearchListActivity;
import com.velvidex.vinew.ShopCenterActivity;
import com.velvidex.vinew.VinewApplication;
import com.velvidex.vinew.adapter.HeaderAdPagerAdapter;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.adapter.TabBrandListAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.config.MyLog;
import com.velvidex.vinew.httpClient.AdImageClient;
import com.velvidex.vinew.httpClient.AdImageClient.AdImageBean;
import com.velvidex.vinew.httpClient.ShopListClient;
import com.velvidex.vinew.httpClient.ShopListClient.ShopBean;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class TabBrandFragment extends Fragment implements MainActivity.OnFragmentsItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener,
        TabBrandListAdapter.OnListItemClickListener, CaptureActivity.OnCaptureCallBackListener {

    /**
     * Page size sent as the limit of every shop request. The offset is the number of shops already
     * loaded, so after two full pages a pull-up asks for start 20, limit 10.
     */
    private static final int BRAND_LIMIT = 10;

    /**
     * Holds the most recent toast; each showToast call replaces it with a new one.
     */
    private Toast mToast;

    // 是否正在加载广告或列表 来判断是否可以调用onRefreshComplete
    private boolean isLoadingAd = false;
    /**
     * Each flag is set in the onStart of its request handler and cleared in that handler's
     * onFinish.
     */
    private boolean isLoadingShop = false;

    private GalleryView mHeaderPager;
    private PageIndicator mHeaderIndicator;

    private PullToRefreshListView mRefreshListView;

    private HeaderAdPagerAdapter mHeaderAdapter;
    private TabBrandListAdapter mListAdapter;
    /**
     * These are the lists handed to the header and list adapters. The code changes them in place
     * and then calls notifyDataSetChanged, rather than giving the adapters new lists.
     */
    private List<AdImageBean> mAdImageBeanList = new ArrayList<AdImageBean>();
    private List<ShopBean> mShopBeanList = new ArrayList<ShopBean>();

    /**
     * Login token seen at the last refresh. It is null until the first onResume, so the first
     * resume always triggers a refresh.
     */
    private String mTokening;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PhoneDisplayAdapter.computeLayout(container.getContext(), inflater,
                R.layout.fragment_tab_brand);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is not null here, because onCreateView has already returned the inflated
        // layout.
        mRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.brand_list);
        // 创建头布局
        View hearder = initListHeader();
        // 创建尾布局
        View footer = initListFooter();
        // 向ListView中添加头尾布局
        ListView listView = mRefreshListView.getRefreshableView();
        // Header and footer are added before setAdapter, which older ListView versions require;
        // calling addHeaderView after setAdapter can fail there.
        listView.addHeaderView(hearder);
        listView.addFooterView(footer);
        // 向ListView中添加适配器
        mListAdapter = new TabBrandListAdapter(this, mShopBeanList);
        listView.setAdapter(mListAdapter);
        // One listener handles both directions: a pull from the top reloads everything, and a pull
        // from the bottom appends the next page.
        mRefreshListView.setOnRefreshListener(this);
    }

    /**
     * 当Fragment显示且登录令牌变化时，自动刷新
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes when no token has been seen yet or when the application's token differs from
        // the stored one, for example after a login or logout while another screen was open.
        if (mTokening == null
                || !mTokening.equals(((VinewApplication) getActivity().getApplication()).getTokening())) {
            mTokening = ((VinewApplication) getActivity().getApplication()).getTokening();

            // PullToRefreshListView控件调用自动刷新功能
            mRefreshListView.setCurrentMode(PullToRefreshBase.Mode.PULL_FROM_START);
            mRefreshListView.setRefreshing();
        }

    }

    /**
     * 创建上方广告布局
     */
    private View initListHeader() {
        View header = PhoneDisplayAdapter.computeLayout(getActivity().getApplicationContext(),
                R.layout.header_ad_pager);
        mHeaderPager = (GalleryView) header.findViewById(R.id.header_pager);
        mHeaderIndicator = (PageIndicator) header.findViewById(R.id.header_pager_indicator);
        mHeaderAdapter = new HeaderAdPagerAdapter(mAdImageBeanList);
        mHeaderPager.setAdapter(mHeaderAdapter);
        mHeaderIndicator.setDefaultStyle(Paint.Style.STROKE, 2);
        // The ad list is still empty at this point, so the indicator starts at cursor 0 with the
        // adapter's current count. onAdImgDataChange sets both again once ads arrive.
        mHeaderIndicator.setCursor(0);
        mHeaderIndicator.setTotal(mHeaderAdapter.getCount());
        mHeaderPager.setOnItemSelectedListener(mOnAdItemSelectedListener);
        mHeaderPager.setAutoSwitch(true, 5000, 5000);
        mHeaderPager.setOnItemClickListener(this);
        return header;
    }

    /**
     * 创建下方装饰布局
     */
    private View initListFooter() {
        return PhoneDisplayAdapter.computeLayout(getActivity().getApplicationContext(),
                R.layout.footer_wavy_lines);
    }

    /**
     * 当头部滑动图片数据变化时
     * 
     * @param adImageList
     */
    private void onAdImgDataChange(List<AdImageClient.AdImageBean> adImageList) {
        // A null list, such as a JSON body of "null", leaves the current ads in place. An empty
        // list clears them.
        if (adImageList != null) {
            mAdImageBeanList.clear();
            mAdImageBeanList.addAll(adImageList);
            mHeaderAdapter.notifyDataSetChanged();
            // The cursor goes back to the first page because the new count may be smaller than the
            // old cursor position.
            mHeaderIndicator.setCursor(0);
            mHeaderIndicator.setTotal(mHeaderAdapter.getCount());
        }
    }

    /**
     * 获取广告信息
     */
    private void getAdImage() {
        AdImageClient.post(AdImageClient.AdImgType.AD_BRAND, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String jsonResult) {
                Gson gson = new Gson();
                // A null or empty body counts as an access error and changes nothing.
                if (jsonResult != null && jsonResult.length() != 0) {
                    try {
                        ClientResultInfo resultInfo = gson.fromJson(jsonResult,
                                new TypeToken<ClientResultInfo>() {
                                }.getType());
                        // A success whose type is not TYPE_SUCCESS_DATA, or whose detail is null,
                        // leaves the ads unchanged and shows no message.
                        if (resultInfo.isSuccess()) {
                            if (resultInfo.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)) {
                                if (resultInfo.getJsonDetail() != null) {
                                    List<AdImageBean> adImageList = gson.fromJson(resultInfo.getJsonDetail(),
                                            new TypeToken<List<AdImageBean>>() {
                                            }.getType());
                                    // 当头部滑动图片数据变化时
                                    onAdImgDataChange(adImageList);
                                }
                            }
                        } else {
                            // Shows the server's detail message if it has one, otherwise a generic
                            // access-error text.
                            showToast(resultInfo.getDetail() == null ? "数据访问异常" : resultInfo.getDetail());
                        }
                    } catch (JsonSyntaxException e) {
                        showToast("数据解析失败");
                    }
                } else {
                    showToast("数据访问异常");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast("网络请求失败");
            }

            @Override
            public void onStart() {
                isLoadingAd = true;
            }

            @Override
            public void onFinish() {
                // Each handler clears its own flag and then checks the other one, so whichever
                // request finishes last ends the refresh. On a pull-up only the shop request runs
                // and isLoadingAd is already false.
                isLoadingAd = false;
                // 当广告与列表都结束加载时结束刷新
                if (!isLoadingAd && !isLoadingShop) {
                    mRefreshListView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * 获取商店列表数据
     * 
     * @param start
     * @param limit
     */
    private void getShopList(final int start, int limit) {
        // The start offset comes from the caller; the category argument is always an empty string.
        ShopListClient.post(ShopListClient.ShopListType.SHOP_LIST_BRAND, "", start, limit,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String jsonResult) {
                        Gson gson = new Gson();
                        if (jsonResult != null && jsonResult.length() != 0) {
                            MyLog.syso(jsonResult);

                            try {
                                ClientResultInfo resultInfo = gson.fromJson(jsonResult,
                                        new TypeToken<ClientResultInfo>() {
                                        }.getType());
                                if (resultInfo.isSuccess()) {
                                    if (resultInfo.getType()
                                            .equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)) {
                                        if (resultInfo.getJsonDetail() != null) {
                                            List<ShopBean> shopList = gson.fromJson(
                                                    resultInfo.getJsonDetail(),
                                                    new TypeToken<List<ShopBean>>() {
                                                    }.getType());
                                            if (shopList != null) {
                                                // Results are appended, not replaced. A pull-down
                                                // empties the list first, so in that case the first
                                                // page replaces the old content.
                                                mShopBeanList.addAll(shopList);
                                                mListAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                } else {
                                    showToast(resultInfo.getDetail() == null ? "数据访问异常" : resultInfo.getDetail());
                                }
                            } catch (JsonSyntaxException e) {
                                showToast("数据解析失败");
                            }
                        } else {
                            showToast("数据访问异常");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        showToast("网络请求失败");
                    }

                    @Override
                    public void onStart() {
                        isLoadingShop = true;
                    }

                    @Override
                    public void onFinish() {
                        isLoadingShop = false;
                        // 当广告与列表都结束加载时结束刷新
                        if (!isLoadingAd && !isLoadingShop) {
                            mRefreshListView.onRefreshComplete();
                        }
                    }
                });
    }

    /**
     * 显示提示信息
     * 
     * @param msg
     */
    private void showToast(String msg) {
        try {
            mToast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (NullPointerException e) {
            // Fragment未附加到Activity时getActivity()为空，忽略
        }
    }

    // 下拉刷新
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Clearing first does two things: the next request uses offset 0, and the old shops vanish
        // from the screen at once.
        mShopBeanList.clear();
        mListAdapter.notifyDataSetChanged();
        getAdImage();
        // After the clear, size() is 0, so this always asks for the first page of BRAND_LIMIT
        // shops.
        getShopList(mShopBeanList.size(), BRAND_LIMIT);
    }

    // 上拉加载更多
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Offset equals the number of shops already shown. With 10 loaded, this requests shops
        // starting at index 10.
        getShopList(mShopBeanList.size(), BRAND_LIMIT);

    }

    // 当点击ActionBar上的按钮时
    @Override
    public void onFragmentsItemClickListener(View v) {
        switch (v.getId()) {
        case R.id.topbar_btn_search:
            // 启动搜索界面
            Intent intent = new Intent(getActivity().getApplicationContext(), SearchListActivity.class);
            getActivity().startActivity(intent);
            break;
        case R.id.topbar_btn_category:
            // 启动分类界面
            Intent intent2 = new Intent(getActivity().getApplicationContext(), SearchListActivity.class);
            // Both this button and the search button open the same activity. The "isopentype" flag
            // is the only difference, telling it to open in category mode.
            intent2.putExtra("isopentype", true);
            getActivity().startActivity(intent2);
            break;
        case R.id.topbar_btn_scan:
            // 启动扫一扫界面
            CaptureActivity.setOnCaptureCallBackListener(this);
            Intent intent3 = new Intent(getActivity().getApplicationContext(), CaptureActivity.class);
            getActivity().startActivity(intent3);
            break;
        }
    }

    /**
     * 当广告主题图片被滑动时
     */
    private AdapterView.OnItemSelectedListener mOnAdItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Moves the page indicator to match the gallery page, whether the user swiped or
            // auto-switching changed it.
            mHeaderIndicator.setCursor(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * 当广告主题图片被点击时
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The product activity opens even when the ad item is null or has no sid; it just gets no
        // "productid" extra in that case.
        AdImageBean adImageBean = mHeaderAdapter.getItem(position);
        Intent intent = new Intent(getActivity().getApplicationContext(), ProductInfoActivity.class);
        if (adImageBean != null) {
            if (adImageBean.getSid() != null && !adImageBean.getSid().equals("")) {
                intent.putExtra("productid", adImageBean.getSid());
            }
        }
        getActivity().startActivity(intent);
    }

    /**
     * 当商店头图被点击时
     */
    @Override
    public void onHeaderImgClickListener(String shopId) {
        Intent intent = new Intent(getActivity().getApplicationContext(), ShopCenterActivity.class);
        // A null or empty shop id still opens the shop page, only without the "shopid" extra.
        if (shopId != null && !shopId.equals("")) {
            intent.putExtra("shopid", shopId);
        }
        getActivity().startActivity(intent);
    }

    /**
     * 当商店中的某个商品被点击时
     */
    @Override
    public void onGoodsItemClickListener(ShopBean.Content goodsContent) {
        Intent intent = new Intent(getActivity().getApplicationContext(), ProductInfoActivity.class);
        if (goodsContent != null) {
            // Same rule as for ads: the goods item's pid is attached only when it is non-empty.
            if (goodsContent.getPid() != null && !goodsContent.getPid().equals("")) {
                intent.putExtra("productid", goodsContent.getPid());
            }
        }
        getActivity().startActivity(intent);
    }

    /**
     * 当商店更多按钮被点击时
     */
    @Override
    public void onMoreBtnClickListener(String shopId) {
        Intent intent = new Intent(getActivity().getApplicationContext(), ProductListActivity.class);
        // Opens the product list for the shop; the id is omitted when it is null or empty.
        if (shopId != null && !shopId.equals("")) {
            intent.putExtra("shopid", shopId);
        }
        getActivity().startActivity(intent);
    }

    /**
     * 接口内部类方法 当扫描成功回调的方法，启动搜索界面，同时传递关键字
     */
    @Override
    public void onCaptureCallBackListener(String byteStr) {

        // The scanned text is passed unchanged as the search keyword.
        Intent intent = new Intent(getActivity().getApplicationContext(), SearchListActivity.class);
        intent.putExtra("keyword", byteStr);
        getActivity().startActivity(intent);
    }

}
