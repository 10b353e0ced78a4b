/*
 * Lists a shop's product categories and reports each tap to a listener set from outside.
 * onActivityCreated reads the "shopid" argument, installs a ProductTypeListAdapter filled from
 * mProduceTypeBeans and requests the categories for that shop. A successful response replaces the
 * adapter's contents through onProductTypeChange. Each row carries its category id as its view
 * tag, and onListItemClick passes that tag with the shop id to the listener. Errors are only
 * logged through MyLog.syso and never shown to the user.
 */
package com.velvidex.vinew.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvidex.vinew.R;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.config.MyLog;
import com.velvidex.vinew.httpClient.ShopProduceTypeClient;
import com.velvidex.vinew.httpClient.ShopProduceTypeClient.ProduceTypeBean;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class ShopProductTypeFragment extends ListFragment {

    private ProductTypeListAdapter mAdapter;
    /**
     * Taps are ignored while this is null.
     */
    private OnProductTypeItemClickListener mListener;
    private String mShopId = null;

    private List<ProduceTypeBean> mProduceTypeBeans = new ArrayList<ProduceTypeBean>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PhoneDisplayAdapter.computeLayout(container.getContext(), inflater, R.layout.fragment_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("shopid")) {
            mShopId = bundle.getString("shopid");
        }

        // The adapter keeps its own list; addAll copies the elements into it and notifies.
        mAdapter = new ProductTypeListAdapter();
        mAdapter.addAll(mProduceTypeBeans);
        setListAdapter(mAdapter);

        getShopProductType(mShopId);
    }

    /**
     * The listener is read at tap time, so setting it before or after the categories load both
     * work.
     */
    public void setListener(OnProductTypeItemClickListener listener) {
        mListener = listener;
    }

    public interface OnProductTypeItemClickListener {
        /**
         * Receives the shop id, which may be null, and the category id taken from the tapped row's
         * tag.
         */
        public abstract void onProductTypeItemClickListener(String shopid, String productTypeId);
    }

    /**
     * Each mutation notifies the list immediately, so callers need no separate
     * notifyDataSetChanged.
     */
    public class ProductTypeListAdapter extends BaseAdapter {

        private List<ProduceTypeBean> mList = new ArrayList<ShopProduceTypeClient.ProduceTypeBean>();

        public void addAll(List<ProduceTypeBean> list) {
            mList.addAll(list);
            this.notifyDataSetChanged();
        }

        public void clear() {
            mList.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = PhoneDisplayAdapter.computeLayout(parent.getContext(),
                        R.layout.list_item_type);
            }
            TextView name = (TextView) convertView.findViewById(R.id.type_name);
            name.setText(getItem(position).getTypeName());
            // onListItemClick reads this tag back. Its instanceof String check drops taps on rows
            // whose tag is null or not a String.
            convertView.setTag(getItem(position).getTypeId());

            return convertView;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public ProduceTypeBean getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; taps are identified by the view tag, not by this id.
            return 0;
        }
    }

    /**
     * A null list leaves the current categories in place. Otherwise the old rows are replaced,
     * which triggers two notifications, one for clear and one for addAll.
     */
    private void onProductTypeChange(List<ProduceTypeBean> produceTypeBeans) {
        if (produceTypeBeans != null) {
            mAdapter.clear();
            mAdapter.addAll(produceTypeBeans);
        }
    }

    /**
     * Uses the same envelope flow as the shop info request: data is parsed only for a successful
     * TYPE_SUCCESS_DATA envelope with a non-null detail. An empty body is ignored without any log,
     * and a null shop id sends no request.
     */
    private void getShopProductType(String shopid) {
        if (shopid != null) {
            ShopProduceTypeClient.post(shopid, new AsyncHttpResponseHandler() {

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
                                        List<ProduceTypeBean> produceTypeBeans = gson.fromJson(clientResultInfo.getJsonDetail(),
                                                new TypeToken<List<ProduceTypeBean>>() {
                                                }.getType());
                                        onProductTypeChange(produceTypeBeans);
                                    }
                                }
                            } else {
                                MyLog.syso(clientResultInfo.getDetail() == null ? "数据访问异常" : clientResultInfo
                                        .getDetail());
                            }

                        } catch (JsonSyntaxException e) {
                            MyLog.syso("数据解析失败");
                        }

                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    MyLog.syso("网络请求失败");
                }
            });
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mListener != null && v.getTag() instanceof String) {
            mListener.onProductTypeItemClickListener(mShopId, String.valueOf(v.getTag()));
        }
    }

}
