/*
 * Shows a pull-to-refresh list in one of three modes set by FragmentType: the products of one
 * shop, products from all shops, or shops. The arguments give the mode, shop id, category and
 * keyword. The sort buttons, the search button, the category menu button and a product/shop popup
 * change these values and reload from the top. Each load posts the current filters, an offset
 * equal to the number of items already held and a page size of LIST_LIMIT, parses the JSON reply
 * with Gson and appends it to the list the active adapter shows. The isLoading flag is set when a
 * load is asked for and cleared in each request's onFinish; while it is set, sort, search and
 * category changes are refused. Tapping a row opens the shop or product page for that item.
 */
package com.velvidex.vinew.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.view.SlidingMenu;
import com.velvidex.vinew.ProductInfoActivity;
import com.velvidex.vinew.R;
import com.velvidex.vinew.SearchListActivity;
import com.velvidex.vinew.ShopCenterActivity;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.adapter.ProductListAdapter;
import com.velvidex.vinew.adapter.ShopListAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.ShopInfo;
import com.velvidex.vinew.httpClient.SearchProductListClient;
import com.velvidex.vinew.httpClient.ShopListClient;
import com.velvidex.vinew.httpClient.ShopListClient.ShopListType;
import com.velvidex.vinew.impl.OnShowSlidingActivityMenu;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import static com.velvidex.vinew.httpClient.SearchProductListClient.ProductSort.SORT_KEY_NEW;
import static com.velvidex.vinew.httpClient.SearchProductListClient.ProductSort.SORT_KEY_PRICE_ASC;
import static com.velvidex.vinew.httpClient.SearchProductListClient.ProductSort.SORT_KEY_PRICE_DESC;
import static com.velvidex.vinew.httpClient.SearchProductListClient.ProductSort.SORT_KEY_PROMOTIONS;
import static com.velvidex.vinew.httpClient.SearchProductListClient.ProductSort.SORT_KEY_SALES;

/**
 * The activity must implement OnShowSlidingActivityMenu for the category button, and must be a
 * SearchListActivity whenever shop or all-products mode is applied, because both are cast without
 * a check. The fragment is itself the list's item-click and refresh listener and handles the two
 * toolbar buttons; the sort buttons and the popup have their own listeners below.
 */
public class ShopOrProductListFragment extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener
{
    /**
     * 商品分类分页加载的默认数量
     */
    private static final int LIST_LIMIT = 15;
    private static final String TAG = ShopOrProductListFragment.class.getName();
    /**
     * Sort used at start and restored by every mode change. Shop requests send no sort key at all.
     */
    private static final SearchProductListClient.ProductSort DEFAULT_SORT_KEY = SORT_KEY_SALES;
    /**
     * Sent only by shop-product requests; stays null when the arguments carry no "shopid".
     */
    private String mShopId = null;
    private PullToRefreshListView mRefreshListView;
    private TextView mBtnSortSales;
    private TextView mBtnSortNew;
    private View mBtnSortPrice;
    private TextView mBtnSortPromotions;
    private TextView mTxtSortPrice;
    private View icSortPrice;
    private EditText mSearchEdit;
    /**
     * Category filter sent with product requests; emptied when the popup switches mode and
     * replaced through setSortTypeId.
     */
    private String mCurrentTypeId = "";
    /**
     * Search keyword sent in all three modes; taken from the arguments, then from the search box
     * when the search button is pressed.
     */
    private String mCurrentKeyword = "";
    private SearchProductListClient.ProductSort mCurrentSetky = DEFAULT_SORT_KEY;
    /**
     * Both lists are handed to their adapters in onActivityCreated and afterwards are only cleared
     * or appended to, never reassigned, so notifyDataSetChanged is enough to redraw.
     */
    private List<ShopInfo.ShopProduct> mProductList = new ArrayList<ShopInfo.ShopProduct>();
    private List<ShopListClient.ShopBean> mShopList = new ArrayList<ShopListClient.ShopBean>();
    private ProductListAdapter mProductAdapter;
    private ShopListAdapter mShopAdapter;
    /**
     * True from the moment a load is asked for until its HTTP handler's onFinish; while set, sort
     * taps, search and setSortTypeId do nothing.
     */
    private boolean isLoading = false;
    /**
     * Must be present before initSortBtn runs, because almost every method calls equals on it.
     */
    private FragmentType mFragmentType;
    private TextView mBtnSearchType;
    /**
     * Created lazily on the first tap on the search type label or its arrow, which are wired only
     * outside shop-product mode.
     */
    private PopupWindow mPopupWindow;
    private View mPopup;
    private View icSearchShrink;
    private Toast mToast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return PhoneDisplayAdapter.computeLayout(container.getContext(), inflater, R.layout.fragment_sort_product_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Views are looked up here, because getView() returns the inflated layout only after
        // onCreateView has returned.
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // Each argument is optional. Absent keys keep the field defaults, but a missing
            // FragmentType leaves mFragmentType null.
            if (bundle.containsKey("shopid"))
            {
                mShopId = bundle.getString("shopid");
            }
            if (bundle.containsKey("typeid"))
            {
                mCurrentTypeId = bundle.getString("typeid");
            }
            if (bundle.containsKey("keyword"))
            {
                mCurrentKeyword = bundle.getString("keyword");
            }
            if (bundle.containsKey(FragmentType.KEY))
            {
                mFragmentType = FragmentType.fromValue(bundle.getInt(FragmentType.KEY));
            }
        }
        mBtnSearchType = (TextView) getView().findViewById(R.id.txt_search_type);
        icSearchShrink = getView().findViewById(R.id.ic_search_shrink);
        mSearchEdit = (EditText) getView().findViewById(R.id.edit_search_product);
        // The box starts with the argument keyword, so the visible text matches what the first
        // load sends.
        mSearchEdit.setText(mCurrentKeyword);

        getView().findViewById(R.id.btn_product_type).setOnClickListener(this);
        getView().findViewById(R.id.btn_product_search).setOnClickListener(this);

        mRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.sort_product_list);
        ListView listView = mRefreshListView.getRefreshableView();
        // Both adapters are built up front; onFragmentTypeChange decides which one the ListView
        // shows.
        mProductAdapter = new ProductListAdapter(mProductList);
        mShopAdapter = new ShopListAdapter(mShopList);

        listView.setOnItemClickListener(this);
        mRefreshListView.setOnRefreshListener(this);
        // initSortBtn must come after the lookups above, because it ends in onFragmentTypeChange,
        // which attaches an adapter and starts the first load. The onSortBtnChange call after it
        // repaints the sort bar from the same state.
        initSortBtn();
        onSortBtnChange();

    }

    /**
     * Applies mFragmentType to the screen and restarts loading. The sort returns to
     * DEFAULT_SORT_KEY, the matching adapter is attached, and the sort bar and menu button are
     * styled for the mode. In shop mode the sales and price labels are greyed and struck through,
     * and the sliding menu's above touch mode becomes TOUCHMODE_NONE. It then calls setRefreshing
     * in PULL_FROM_START mode, which the pull-to-refresh library reports through
     * onPullDownToRefresh, where both lists are cleared and page one is fetched.
     */
    private void onFragmentTypeChange()
    {
        mCurrentSetky = DEFAULT_SORT_KEY;
        ListView listView = mRefreshListView.getRefreshableView();
        if (mFragmentType.equals(FragmentType.TYPE_FOR_SHOP_PRODUCT))
        {
            // Shop-product mode has no popup, so the arrow next to the type label is hidden.
            icSearchShrink.setVisibility(View.GONE);
            listView.setAdapter(mProductAdapter);
        }
        if (mFragmentType.equals(FragmentType.TYPE_FOR_PRODUCT))
        {
            mBtnSearchType.setText("宝贝");
            // re-setting the plain text drops any strikethrough span left from shop mode
            mBtnSortSales.setText(mBtnSortSales.getText().toString());
            mTxtSortPrice.setText(mTxtSortPrice.getText().toString());
            listView.setAdapter(mProductAdapter);

            getView().findViewById(R.id.btn_product_type).setBackgroundResource(R.drawable.btn_type_gray);
            ((SearchListActivity) getActivity()).setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        }
        if (mFragmentType.equals(FragmentType.TYPE_FOR_SHOP))
        {
            mBtnSearchType.setText("店铺");
            int noCurrentColorRes = getView().getResources().getColor(R.color.txt_gray);
            mBtnSortSales.setTextColor(noCurrentColorRes);
            SpannableString spannableString = new SpannableString(mBtnSortSales.getText().toString());
            spannableString.setSpan(new StrikethroughSpan(), 0, mBtnSortSales.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mBtnSortSales.setText(spannableString);
            mTxtSortPrice.setTextColor(noCurrentColorRes);
            SpannableString spannableString1 = new SpannableString(mTxtSortPrice.getText().toString());
            spannableString1.setSpan(new StrikethroughSpan(), 0, mTxtSortPrice.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTxtSortPrice.setText(spannableString1);
            listView.setAdapter(mShopAdapter);

            getView().findViewById(R.id.btn_product_type).setBackgroundResource(R.drawable.btn_type_light_gray_n);
            ((SearchListActivity) getActivity()).setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            // The price arrow is reset here because onSortBtnChange returns at once in shop mode
            // and would not repaint it.
            icSortPrice.setBackgroundResource(R.drawable.ic_sort_price_n);

        }

        onSortBtnChange();
        mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
        mRefreshListView.setRefreshing();
        // Set here as well, because onPullDownToRefresh may run only once the header has scrolled
        // into place; until then the flag still holds off sort, search and category taps.
        isLoading = true;
    }

    /**
     * Handles the two popup buttons. Choosing the mode already shown only closes the popup, with
     * no reload. Choosing the other mode clears the category, rebuilds the screen through
     * onFragmentTypeChange and reloads. Unlike the sort and search handlers, this one does not
     * look at isLoading.
     */
    private View.OnClickListener mFragmentTypeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_popup_product:
                    if (mFragmentType.equals(FragmentType.TYPE_FOR_PRODUCT))
                    {
                        mPopupWindow.dismiss();
                        return;
                    }

                    mFragmentType = FragmentType.TYPE_FOR_PRODUCT;
                    break;
                case R.id.btn_popup_shop:
                    if (mFragmentType.equals(FragmentType.TYPE_FOR_SHOP))
                    {
                        mPopupWindow.dismiss();
                        return;
                    }
                    mFragmentType = FragmentType.TYPE_FOR_SHOP;
                    break;
            }
            mCurrentTypeId = "";
            onFragmentTypeChange();
            mPopupWindow.dismiss();

        }
    };

    /**
     * Builds the product/shop chooser once, and every later tap reuses it. It is focusable and
     * outside-touchable and has a background drawable set, so it can be closed by touching outside
     * it.
     */
    private void initPopup()
    {

        mPopup = PhoneDisplayAdapter.computeLayout(getActivity().getApplicationContext(), R.layout.popup_product_shop_chose);
        mPopup.findViewById(R.id.btn_popup_product).setOnClickListener(mFragmentTypeClickListener);
        mPopup.findViewById(R.id.btn_popup_shop).setOnClickListener(mFragmentTypeClickListener);

        mPopupWindow = new PopupWindow(mPopup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.update();

    }

    /**
     * Finds the sort bar views and wires all four to mSortTypeClickListener. Outside shop-product
     * mode the new and promotions buttons are hidden, leaving sales and price, and the search type
     * label and its arrow open the mode popup. It ends by applying the current mode, which also
     * starts the first load.
     */
    private void initSortBtn()
    {
        mBtnSortSales = (TextView) getView().findViewById(R.id.btn_sort_sales);
        mBtnSortNew = (TextView) getView().findViewById(R.id.btn_sort_new);
        mBtnSortPrice = getView().findViewById(R.id.btn_sort_price);
        mBtnSortPromotions = (TextView) getView().findViewById(R.id.btn_sort_promotions);

        mTxtSortPrice = (TextView) mBtnSortPrice.findViewById(R.id.txt_sort_price);
        icSortPrice = mBtnSortPrice.findViewById(R.id.ic_sort_price);

        mBtnSortSales.setOnClickListener(mSortTypeClickListener);
        mBtnSortNew.setOnClickListener(mSortTypeClickListener);
        mBtnSortPrice.setOnClickListener(mSortTypeClickListener);
        mBtnSortPromotions.setOnClickListener(mSortTypeClickListener);

        if (!mFragmentType.equals(FragmentType.TYPE_FOR_SHOP_PRODUCT))
        {
            mBtnSortNew.setVisibility(View.GONE);
            mBtnSortPromotions.setVisibility(View.GONE);
            ((View) mBtnSortNew.getParent()).setBackgroundResource(R.drawable.ic_sort_2_line);
            View.OnClickListener onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The popup is created on first use, then toggled: shown below the tapped
                    // view, or dismissed if it is already open.
                    if (mPopupWindow == null) initPopup();
                    if (mPopupWindow.isShowing())
                    {
                        mPopupWindow.dismiss();
                    }
                    else
                    {
                        mPopupWindow.showAsDropDown(v);
                    }

                }
            };
            mBtnSearchType.setOnClickListener(onClickListener);
            icSearchShrink.setOnClickListener(onClickListener);
        }
        onFragmentTypeChange();

    }

    /**
     * Colours the active sort label with price_rmb_color and the others grey, and sets the price
     * arrow for the direction. Both price keys light the same label; for example
     * SORT_KEY_PRICE_DESC colours the price text and shows ic_sort_price_desc_s. Shop mode returns
     * at once, so the grey strikethrough set by onFragmentTypeChange stays.
     */
    private void onSortBtnChange()
    {
        if (mFragmentType.equals(FragmentType.TYPE_FOR_SHOP)) return;
        int currentColorRes = getView().getResources().getColor(R.color.price_rmb_color);
        int noCurrentColorRes = getView().getResources().getColor(R.color.txt_gray);
        mBtnSortSales.setTextColor(mCurrentSetky.equals(SORT_KEY_SALES) ? currentColorRes : noCurrentColorRes);
        mBtnSortNew.setTextColor(mCurrentSetky.equals(SORT_KEY_NEW) ? currentColorRes : noCurrentColorRes);
        mBtnSortPromotions.setTextColor(mCurrentSetky.equals(SORT_KEY_PROMOTIONS) ? currentColorRes : noCurrentColorRes);
        mTxtSortPrice.setTextColor(mCurrentSetky.equals(SORT_KEY_PRICE_ASC) || mCurrentSetky.equals(SORT_KEY_PRICE_DESC) ? currentColorRes : noCurrentColorRes);

        if (mCurrentSetky.equals(SORT_KEY_PRICE_ASC))
        {
            icSortPrice.setBackgroundResource(R.drawable.ic_sort_price_asc_s);
        }
        else if (mCurrentSetky.equals(SORT_KEY_PRICE_DESC))
        {
            icSortPrice.setBackgroundResource(R.drawable.ic_sort_price_desc_s);
        }
        else
        {
            icSortPrice.setBackgroundResource(R.drawable.ic_sort_price_n);
        }
    }

    /**
     * Replaces the category filter and reloads from the first page. A call made while a load runs
     * is dropped, not queued, so the previous category stays in effect.
     */
    public void setSortTypeId(String typeId)
    {
        if (!isLoading)
        {
            mCurrentTypeId = typeId;
            mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
            mRefreshListView.setRefreshing();
            isLoading = true;
        }
    }

    /**
     * Does nothing in shop mode or while loading. Tapping the active sales, new or promotions key
     * returns without a reload. Price always reloads: any key other than ascending becomes
     * ascending, so repeated taps go sales, asc, desc, asc. Every change repaints the bar and
     * reloads from the top.
     */
    private View.OnClickListener mSortTypeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mFragmentType.equals(FragmentType.TYPE_FOR_SHOP)) return;
            if (isLoading) return;
            switch (v.getId())
            {
                case R.id.btn_sort_sales:
                    if (!mCurrentSetky.equals(SORT_KEY_SALES))
                    {
                        mCurrentSetky = SORT_KEY_SALES;
                    }
                    else
                    {
                        return;
                    }
                    break;
                case R.id.btn_sort_new:
                    if (!mCurrentSetky.equals(SORT_KEY_NEW))
                    {
                        mCurrentSetky = SORT_KEY_NEW;
                    }
                    else
                    {
                        return;
                    }
                    break;
                case R.id.btn_sort_price:
                    // clicking price again toggles ascending -> descending
                    if (!mCurrentSetky.equals(SORT_KEY_PRICE_ASC))
                    {
                        mCurrentSetky = SORT_KEY_PRICE_ASC;
                    }
                    else
                    {
                        mCurrentSetky = SORT_KEY_PRICE_DESC;
                    }
                    break;
                case R.id.btn_sort_promotions:
                    if (!mCurrentSetky.equals(SORT_KEY_PROMOTIONS))
                    {
                        mCurrentSetky = SORT_KEY_PROMOTIONS;
                    }
                    else
                    {
                        return;
                    }
                    break;
            }

            onSortBtnChange();

            mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
            mRefreshListView.setRefreshing();
            isLoading = true;
        }
    };

    /**
     * Appends one page to the product list; a null page leaves both the list and the screen as
     * they are.
     */
    private void onProductListChange(List<ShopInfo.ShopProduct> productList)
    {
        if (productList != null)
        {
            mProductList.addAll(productList);
            mProductAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends one page of shops; null is ignored, as with products.
     */
    private void onShopListChange(List<ShopListClient.ShopBean> shopList)
    {
        if (shopList != null)
        {
            mShopList.addAll(shopList);
            mShopAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches one page of a single shop's products. The reply is a ClientResultInfo envelope. A
     * failed result toasts its detail, or a generic message when there is none. A success of a
     * type other than TYPE_SUCCESS_DATA, or without jsonDetail, ends without a message. Otherwise
     * jsonDetail is parsed again as a product list and appended. Empty bodies, malformed JSON and
     * network errors each show a toast and leave the list unchanged.
     */
    private void getShopProductList(String shopId, String keyword, String typeId, SearchProductListClient.ProductSort setky, int start, int limit)
    {
        SearchProductListClient.shopProductPost(shopId, keyword, typeId, setky, start, limit, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(String content)
            {
                if (content == null || content.length() == 0)
                {
                    showToast("数据访问异常");
                    return;
                }
                Gson gson = new Gson();
                try
                {
                    ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>()
                    {
                    }.getType());

                    if (!info.isSuccess())
                    {
                        showToast(info.getDetail() == null ? "数据访问异常" : info.getDetail());
                        return;
                    }
                    // A successful reply of another type, or one with no data, adds nothing and
                    // shows nothing; after a pull-down that leaves the list empty.
                    if (!info.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA) || info.getJsonDetail() == null)
                    {
                        return;
                    }
                    List<ShopInfo.ShopProduct> productList = gson.fromJson(info.getJsonDetail(), new TypeToken<List<ShopInfo.ShopProduct>>()
                    {
                    }.getType());

                    ShopOrProductListFragment.this.onProductListChange(productList);
                }
                catch (JsonSyntaxException e)
                {
                    showToast("数据解析失败");

                }
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                showToast("网络请求失败");
            }

            @Override
            public void onFinish()
            {
                // onFinish follows success and failure alike, so this is where the header closes
                // and isLoading clears; every early return above relies on it.
                super.onFinish();
                mRefreshListView.onRefreshComplete();
                isLoading = false;

            }
        });
    }


    /**
     * Same request and parsing steps as getShopProductList, but searches products across all
     * shops, so no shop id is sent.
     */
    private void getAllProductList(String keyword, String typeId, SearchProductListClient.ProductSort setky, int start, int limit)
    {
        SearchProductListClient.allProductPost(keyword, typeId, setky, start, limit, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(String content)
            {
                if (content == null || content.length() == 0)
                {
                    showToast("数据访问异常");
                    return;
                }
                Gson gson = new Gson();
                try
                {
                    ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>()
                    {
                    }.getType());

                    if (!info.isSuccess())
                    {
                        showToast(info.getDetail() == null ? "数据访问异常" : info.getDetail());
                        return;
                    }
                    if (!info.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA) || info.getJsonDetail() == null)
                    {
                        return;
                    }
                    List<ShopInfo.ShopProduct> productList = gson.fromJson(info.getJsonDetail(), new TypeToken<List<ShopInfo.ShopProduct>>()
                    {
                    }.getType());

                    ShopOrProductListFragment.this.onProductListChange(productList);
                }
                catch (JsonSyntaxException e)
                {
                    showToast("数据解析失败");

                }
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                showToast("网络请求失败");
            }

            @Override
            public void onFinish()
            {
                super.onFinish();
                mRefreshListView.onRefreshComplete();
                isLoading = false;

            }
        });
    }

    /**
     * Fetches one page of shops matching the keyword with SHOP_LIST_SEARCH; no category or sort is
     * sent. The envelope is checked by the same rules as the product requests, ending in
     * onShopListChange.
     */
    private void getShopList(String keyword, int start, int limit)
    {
        ShopListClient.post(ShopListType.SHOP_LIST_SEARCH, keyword, start, limit, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(String content)
            {
                Gson gson = new Gson();
                if (content == null || content.length() == 0)
                {
                    showToast("数据访问异常");
                    return;
                }
                try
                {
                    ClientResultInfo info = gson.fromJson(content, new TypeToken<ClientResultInfo>()
                    {
                    }.getType());

                    if (!info.isSuccess())
                    {
                        showToast(info.getDetail() == null ? "数据访问异常" : info.getDetail());
                        return;
                    }
                    if (!info.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA) || info.getJsonDetail() == null)
                    {
                        return;
                    }
                    List<ShopListClient.ShopBean> shopList = gson.fromJson(info.getJsonDetail(), new TypeToken<List<ShopListClient.ShopBean>>()
                    {
                    }.getType());

                    ShopOrProductListFragment.this.onShopListChange(shopList);
                }
                catch (JsonSyntaxException e)
                {
                    showToast("数据解析失败");

                }
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                showToast("网络请求失败");
            }

            @Override
            public void onFinish()
            {
                // Closes the header and clears isLoading after any outcome, as the product
                // requests do.
                mRefreshListView.onRefreshComplete();
                isLoading = false;
            }
        });
    }

    /**
     * The type button opens the activity's sliding category menu in both product modes and does
     * nothing in shop mode. The search button takes the box's text as the new keyword, even when
     * it is empty, and reloads from the first page unless a load is running.
     */
    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.btn_product_type:
                if (!mFragmentType.equals(FragmentType.TYPE_FOR_SHOP)) ((OnShowSlidingActivityMenu) getActivity()).onShowSlidingActivityMenu();
                break;
            case R.id.btn_product_search:

                if (mSearchEdit.getText() == null || isLoading) return;
                mCurrentKeyword = mSearchEdit.getText().toString();
                mRefreshListView.setCurrentMode(Mode.PULL_FROM_START);
                mRefreshListView.setRefreshing();
                isLoading = true;
                break;
        }
    }

    /**
     * Every failed request reports through here; the newest toast is kept in mToast.
     */
    private void showToast(String msg)
    {
        try
        {
            mToast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        }
        catch (NullPointerException e)
        {
            // fragment already detached from its activity
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        // A pull-down always starts over. Both lists are cleared, so the size() passed below as
        // the start offset is always 0, whichever mode is active. isLoading holds off sort and
        // search until the request's onFinish.
        isLoading = true;
        mProductList.clear();
        mShopList.clear();

        if (mFragmentType.equals(FragmentType.TYPE_FOR_SHOP_PRODUCT))
        {
            getShopProductList(mShopId, mCurrentKeyword, mCurrentTypeId, mCurrentSetky, mProductList.size(), LIST_LIMIT);
        }
        else if (mFragmentType.equals(FragmentType.TYPE_FOR_PRODUCT))
        {
            getAllProductList(mCurrentKeyword, mCurrentTypeId, mCurrentSetky, mProductList.size(), LIST_LIMIT);
        }
        else if (mFragmentType.equals(FragmentType.TYPE_FOR_SHOP))
        {
            getShopList(mCurrentKeyword, mShopList.size(), LIST_LIMIT);
        }
    }

    /**
     * Loads the next page, using the number of items already held as the offset. For example, with
     * 30 products loaded the request asks for start 30 and limit 15. Shop mode counts mShopList
     * instead.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
    {
        isLoading = true;
        if (mFragmentType.equals(FragmentType.TYPE_FOR_SHOP_PRODUCT))
        {
            getShopProductList(mShopId, mCurrentKeyword, mCurrentTypeId, mCurrentSetky, mProductList.size(), LIST_LIMIT);
        }
        else if (mFragmentType.equals(FragmentType.TYPE_FOR_PRODUCT))
        {
            getAllProductList(mCurrentKeyword, mCurrentTypeId, mCurrentSetky, mProductList.size(), LIST_LIMIT);
        }
        else if (mFragmentType.equals(FragmentType.TYPE_FOR_SHOP))
        {
            getShopList(mCurrentKeyword, mShopList.size(), LIST_LIMIT);
        }
    }

    /**
     * Opens the detail page of the tapped row: ShopCenterActivity with "shopid" in shop mode,
     * otherwise ProductInfoActivity with "productid". When the item or its id is missing or empty,
     * the activity is still started, only without that extra.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position is offset by one for the pull-to-refresh header
        if (mFragmentType.equals(FragmentType.TYPE_FOR_SHOP))
        {
            ShopListClient.ShopBean shop = mShopAdapter.getItem(position - 1);
            Intent intent = new Intent(getActivity().getApplicationContext(), ShopCenterActivity.class);
            if (shop != null && shop.getDcode() != null && !shop.getDcode().equals("")) intent.putExtra("shopid", shop.getDcode());
            getActivity().startActivity(intent);
        }
        else
        {
            ShopInfo.ShopProduct product = mProductAdapter.getItem(position - 1);
            Intent intent = new Intent(getActivity().getApplicationContext(), ProductInfoActivity.class);
            if (product != null && product.getSpid() != null && !product.getSpid().equals("")) intent.putExtra("productid", product.getSpid());
            getActivity().startActivity(intent);
        }

    }

    /**
     * Mode of the fragment, passed in the arguments as an int under KEY. Callers store the value
     * field, not the ordinal, and fromValue reads it back.
     */
    public enum FragmentType
    {
        TYPE_FOR_SHOP(0),
        TYPE_FOR_SHOP_PRODUCT(1),
        TYPE_FOR_PRODUCT(2);

        private FragmentType(final int value)
        {
            this.value = value;
        }

        public final int value;
        public static final String KEY = "FragmentType";

        /**
         * Linear search over the constants. Unknown values fall back to TYPE_FOR_SHOP: 2 gives
         * TYPE_FOR_PRODUCT, while 5 gives TYPE_FOR_SHOP.
         */
        public static FragmentType fromValue(int value)
        {
            for (FragmentType type : FragmentType.values())
            {
                if (type.value == value)
                {
                    return type;
                }
            }
            return TYPE_FOR_SHOP;
        }
    }
}
