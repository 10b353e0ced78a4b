/*
 * Shows one shop's page as a parallax list, with the shop's cover, logo, name, a collect button
 * and a three-choice product channel group in the header, and a footer that opens the full product
 * list. onActivityCreated reads the "shopid" argument, builds the header, footer and adapter, then
 * requests the shop info. Each response passes through onShopInfoChange, which stores it in
 * mShopInfo, redraws the header and copies the product list for the checked channel into
 * mCurrentList, the list the adapter displays. The collect button sends a save or delete request
 * when a login token is set and opens login otherwise. Scrolling up hides the function bar and
 * scrolling down shows it again.
 */
package com.velvidex.vinew.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.view.ParallaxListView;
import com.velvidex.view.ParallaxListView.OnScrollDirectionListener;
import com.velvidex.view.ParallaxListView.ScrollDirection;
import com.velvidex.vinew.LoginActivity;
import com.velvidex.vinew.MallActivity;
import com.velvidex.vinew.ProductInfoActivity;
import com.velvidex.vinew.ProductListActivity;
import com.velvidex.vinew.R;
import com.velvidex.vinew.ShopCenterActivity;
import com.velvidex.vinew.ShopQRCodeCardActivity;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.adapter.ShopCenterProductAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.ShopInfo;
import com.velvidex.vinew.bean.ShopInfo.ShopProduct;
import com.velvidex.vinew.config.VinewConfig;
import com.velvidex.vinew.httpClient.CollectClient;
import com.velvidex.vinew.httpClient.CollectClient.CollectResult;
import com.velvidex.vinew.httpClient.CollectClient.CollectType;
import com.velvidex.vinew.httpClient.CollectClient.OperateType;
import com.velvidex.vinew.httpClient.ShopInfoClient;
import com.velvidex.vinew.impl.OnGridListItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShopCenterFragment extends Fragment implements OnScrollDirectionListener, OnClickListener, OnGridListItemClickListener<ShopInfo.ShopProduct> {

    /**
     * Selects which of the shop's three product lists fills mCurrentList, both on user change and
     * whenever new shop info arrives.
     */
    private RadioGroup mChannelView;
    private ShopCenterProductAdapter mAdapter;
    private ParallaxListView mParallaxListView;
    private ImageView mShopFrontCover;
    private ImageView mShopHeader;
    private TextView mShopName;
    private View mCollectBtn;

    private Toast mToast;
    /**
     * The same list object is handed to the adapter, so it is only ever refilled with clear and
     * addAll followed by notifyDataSetChanged; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private List<ShopInfo.ShopProduct> mCurrentList = new ArrayList<ShopInfo.ShopProduct>();
    /**
     * Stays null when the argument is missing, in which case no shop request is sent and the
     * collect button does nothing.
     */
    private String mShopId = null;

    /**
     * Null until the first successful shop response; the channel listener, the collect button and
     * the shop info button all do nothing while it is null.
     */
    private ShopInfo mShopInfo;

    /**
     * Logo and cover images are cached both in memory and on disk.
     */
    private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PhoneDisplayAdapter.computeLayout(container.getContext(), inflater, R.layout.fragment_shop_center);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("shopid")) {
            mShopId = bundle.getString("shopid");
        }

        getView().findViewById(R.id.fonction_btn_product_category).setOnClickListener(this);
        getView().findViewById(R.id.fonction_btn_shop_info).setOnClickListener(this);
        getView().findViewById(R.id.fonction_btn_search).setOnClickListener(this);

        mParallaxListView = (ParallaxListView) getView().findViewById(R.id.shop_center_list);

        // initHeader must run before setParallaxImageView because it is what assigns
        // mShopFrontCover; reversing the order would pass null.
        View headerView = initHeader();
        mParallaxListView.setParallaxImageView(mShopFrontCover);
        mParallaxListView.setOnScrollDirectionListener(this);
        // Header and footer are added before setAdapter, because on older Android versions
        // ListView rejects addHeaderView and addFooterView once an adapter is set.
        mParallaxListView.addHeaderView(headerView);

        View footerView = PhoneDisplayAdapter.computeLayout(getActivity().getApplicationContext(),
                R.layout.footer_shop_center);
        // Behaves like the search button: it opens the product list and passes the shop id only
        // when it is non-empty.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), ProductListActivity.class);
                if (mShopId != null && !mShopId.equals("")) {
                    intent.putExtra("shopid", mShopId);
                }
                getActivity().startActivity(intent);
            }
        });

        mParallaxListView.addFooterView(footerView);

        // The fragment is also the adapter's item listener, so a product tap arrives in
        // onGridListItemClickListener.
        mAdapter = new ShopCenterProductAdapter(mCurrentList, this);
        mParallaxListView.setAdapter(mAdapter);

        // With a null shop id, no request is made and the header keeps its layout defaults.
        getShopInfo(mShopId);
    }

    private View initHeader() {
        View headerView = PhoneDisplayAdapter
                .computeLayout(getActivity().getApplicationContext(),
                        R.layout.header_shop_center);
        mShopFrontCover = (ImageView) headerView.findViewById(R.id.shop_front_cover);
        mShopHeader = (ImageView) headerView.findViewById(R.id.img_shop_header);
        mShopHeader.setOnClickListener(this);
        mShopName = (TextView) headerView.findViewById(R.id.txt_shop_name);
        mCollectBtn = headerView.findViewById(R.id.btn_func_collect);
        mCollectBtn.setOnClickListener(this);
        headerView.findViewById(R.id.btn_func_vinewb_shop).setOnClickListener(this);

        mChannelView = (RadioGroup) headerView
                .findViewById(R.id.rdg_shop_goods_type);
        mChannelView
                .setOnCheckedChangeListener(mCheckedChangeListener);
        ((RadioButton) mChannelView.getChildAt(0)).setChecked(true);

        return headerView;
    }

    /**
     * Refills mCurrentList from the matching shop list when the user switches channel. An unknown
     * id leaves the list unchanged but still notifies the adapter.
     */
    private OnCheckedChangeListener mCheckedChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (mShopInfo != null) {
                if (checkedId == R.id.radio_type_hot_sell) {
                    mCurrentList.clear();
                    mCurrentList.addAll(mShopInfo.getSrx());
                } else if (checkedId == R.id.radio_type_new_goods) {
                    mCurrentList.clear();
                    mCurrentList.addAll(mShopInfo.getSxp());
                } else if (checkedId == R.id.radio_type_special_offer) {
                    mCurrentList.clear();
                    mCurrentList.addAll(mShopInfo.getScx());
                }

                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Ignores a null shopInfo, which keeps the previous state. Logo and cover load only when their
     * URLs are non-null, and a null name shows as empty text.
     */
    private void onShopInfoChange(ShopInfo shopInfo) {
        if (shopInfo != null) {
            mShopInfo = shopInfo;

            if (mShopInfo.getSlogo() != null) {
                ImageLoader.getInstance().displayImage(mShopInfo.getSlogo(), mShopHeader, mOptions);
            }

            if (mShopInfo.getSback() != null) {
                ImageLoader.getInstance().displayImage(mShopInfo.getSback(), mShopFrontCover, mOptions);
            }

            mShopName.setText(mShopInfo.getMc() == null ? "" : mShopInfo.getMc());

            // The selected drawable is used only when scol is present and hasCollect is true;
            // every other case shows the unselected drawable.
            if (mShopInfo.getScol() != null && mShopInfo.hasCollect()) {
                mCollectBtn.setBackgroundResource(R.drawable.btn_func_collect_s);
            } else {
                mCollectBtn.setBackgroundResource(R.drawable.btn_func_collect_n);
            }

            // Keeps the current channel across refreshes: if new goods is checked, the list
            // becomes getSxp(). When no known id is checked, the list falls back to the hot-sell
            // list.
            switch (mChannelView.getCheckedRadioButtonId()) {
                case R.id.radio_type_hot_sell:
                    mCurrentList.clear();
                    mCurrentList.addAll(mShopInfo.getSrx());
                    break;
                case R.id.radio_type_new_goods:
                    mCurrentList.clear();
                    mCurrentList.addAll(mShopInfo.getSxp());
                    break;
                case R.id.radio_type_special_offer:
                    mCurrentList.clear();
                    mCurrentList.addAll(mShopInfo.getScx());
                    break;
                default:
                    mCurrentList.clear();
                    mCurrentList.addAll(mShopInfo.getSrx());
                    break;
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The response body is an envelope parsed as ClientResultInfo. ShopInfo is parsed from its
     * jsonDetail only when isSuccess is true, the type is TYPE_SUCCESS_DATA and the detail is
     * non-null. Other successful types are ignored without any message, and failures show the
     * envelope's detail or a fixed message.
     */
    private void getShopInfo(String shopid) {
        if (shopid != null) {
            ShopInfoClient.post(shopid, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String content) {
                    if (content != null && content.length() != 0) {
                        Gson gson = new Gson();
                        try {
                            ClientResultInfo clientResultInfo = gson.fromJson(content,
                                    new TypeToken<ClientResultInfo>() {
                                    }.getType());
                            if (clientResultInfo.isSuccess()) {
                                if (clientResultInfo.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)) {
                                    if (clientResultInfo.getJsonDetail() != null) {
                                        ShopInfo shopInfo = gson.fromJson(clientResultInfo.getJsonDetail(),
                                                new TypeToken<ShopInfo>() {
                                                }.getType());
                                        onShopInfoChange(shopInfo);
                                    }
                                }
                            } else {
                                showToast(clientResultInfo.getDetail() == null ? "数据访问异常" : clientResultInfo
                                        .getDetail());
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
            });
        }
    }

    /**
     * Sends the save or delete for this shop. A successful envelope with a detail is parsed as
     * CollectResult, stored into mShopInfo and re-rendered, and the toast follows the new state
     * rather than the operation requested.
     */
    private void doCollect(String id, OperateType type) {
        CollectClient.postDoCollect(id, CollectType.COLLECT_SHOP, type, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (content != null && content.length() != 0) {
                    Gson gson = new Gson();
                    try {
                        ClientResultInfo clientResultInfo = gson.fromJson(content,
                                new TypeToken<ClientResultInfo>() {
                                }.getType());
                        if (clientResultInfo.isSuccess()) {
                            if (clientResultInfo.getJsonDetail() != null) {
                                CollectResult cResult = gson.fromJson(clientResultInfo.getJsonDetail(),
                                        new TypeToken<CollectResult>() {
                                        }.getType());
                                // setScol changes the stored shop info in place. The
                                // next collect click reads hasCollect from the new value and sends
                                // the opposite operation.
                                mShopInfo.setScol(cResult.getCsresult());
                                // Re-rendering redraws the collect button and also refills
                                // mCurrentList for the checked channel.
                                onShopInfoChange(mShopInfo);
                                showToast(cResult.hasCollect() ? "成功添加收藏" : "成功移除收藏");
                            }
                        } else {
                            showToast(clientResultInfo.getDetail() == null ? "数据访问异常" : clientResultInfo
                                    .getDetail());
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
        });
    }

    /**
     * Dereferences mParallaxListView, so it may only be called after onActivityCreated. The value
     * 2 is passed through unchanged.
     */
    public void onActivityWindowFocusChanged() {
        mParallaxListView.setViewsBounds(2);
    }

    /**
     * The visibility checks keep repeated events in the same direction from restarting the
     * animation. Each change clears the old animation before setting the new one. Directions other
     * than UP and DOWN are ignored.
     */
    @Override
    public void onScrollDirection(ScrollDirection scrollDirection) {
        View view = getView().findViewById(R.id.fonction_layout);
        if (scrollDirection == ScrollDirection.DOWN) {
            if (view.getVisibility() == View.GONE) {
                view.clearAnimation();
                view.setAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                        R.anim.push_top_in));
                view.setVisibility(View.VISIBLE);
            }
        } else if (scrollDirection == ScrollDirection.UP) {
            if (view.getVisibility() == View.VISIBLE) {
                view.clearAnimation();
                view.setAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                        R.anim.push_top_out));
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Async callbacks can arrive after the fragment has detached, when getActivity() returns null;
     * the caught NullPointerException then drops the message. Each call replaces mToast without
     * cancelling the previous toast.
     */
    private void showToast(String show) {
        try {
            mToast = Toast.makeText(getActivity().getApplicationContext(), show, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (NullPointerException e) {
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fonction_btn_search: {
                Intent intent = new Intent(getActivity().getApplicationContext(), ProductListActivity.class);
                if (mShopId != null && !mShopId.equals("")) {
                    intent.putExtra("shopid", mShopId);
                }
                getActivity().startActivity(intent);
            }
                break;
            case R.id.fonction_btn_product_category:
                ((ShopCenterActivity) getActivity()).showMenu();
                break;
            // The shop info button and the logo share one action. It does nothing until shop info
            // has loaded, and null fields are sent as empty strings.
            case R.id.fonction_btn_shop_info:
            case R.id.img_shop_header:
                if (mShopInfo != null) {
                    Intent intent = new Intent(getActivity().getApplicationContext(),
                            ShopQRCodeCardActivity.class);
                    intent.putExtra("imgkey", mShopInfo.getSlogo() == null ? "" : mShopInfo.getSlogo());
                    intent.putExtra("namekey", mShopInfo.getMc() == null ? "" : mShopInfo.getMc());
                    intent.putExtra("memokey", mShopInfo.getSmemo() == null ? "" : mShopInfo.getSmemo());
                    intent.putExtra("companyidkey", mShopInfo.getSid() == null ? "" : mShopInfo.getSid());
                    getActivity().startActivity(intent);
                }
                break;

            case R.id.btn_func_vinewb_shop:
                getActivity().startActivity(new Intent(getActivity().getApplicationContext(),
                        MallActivity.class));
                break;
            case R.id.btn_func_collect:
                // A login counts as present when VinewConfig.TOKENING is non-null and non-empty.
                boolean isOnLine = false;
                if (VinewConfig.TOKENING != null && !VinewConfig.TOKENING.equals("")) {
                    isOnLine = true;
                }

                if (isOnLine) {
                    if (mShopId != null && !mShopId.equals("") && mShopInfo != null) {
                        // The operation comes from the current state: an already collected shop
                        // sends DELETE, otherwise SAVE. It needs both a shop id and loaded shop
                        // info.
                        doCollect(mShopId, mShopInfo.hasCollect() ? OperateType.DELETE : OperateType.SAVE);
                    }
                } else {
                    getActivity().startActivity(
                            new Intent(getActivity().getApplicationContext(), LoginActivity.class));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onGridListItemClickListener(ShopProduct item) {
        // Opens product details, adding the productid extra only when spid is non-empty.
        if (item != null) {
            Intent intent = new Intent(getActivity().getApplicationContext(), ProductInfoActivity.class);
            if (item.getSpid() != null && !item.getSpid().equals("")) {
                intent.putExtra("productid", item.getSpid());
            }
            getActivity().startActivity(intent);
        }
    }

}
