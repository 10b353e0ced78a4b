/*
 * Lists orders, each row showing the order's code, time, consignee, phone, address, total and
 * quantity, plus a nested list of its products. getView recycles rows through an OrderHolder
 * stored in the view tag. OrderHolder.setData remembers the bound OrderInfo, so its button and
 * product click handlers can report that order's code or product id to the
 * OnOrderListItemClickListener given to the constructor. Products are shown by a fresh ItemAdapter
 * on each bind, whose rows load images with the outer adapter's cached options and mark each
 * product's payment type with an icon.
 */
package com.velvidex.vinew.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvidex.view.MyItemListView;
import com.velvidex.vinew.R;
import com.velvidex.vinew.bean.OrderInfo;
import com.velvidex.vinew.httpClient.OrderClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 订单列表适配器
 */
public class OrderListAdapter extends BaseAdapter {
	private List<OrderInfo> mOrderInfoList;
	private DisplayImageOptions mOptions;
	/**
	 * May be null; both click handlers check it and then do nothing.
	 */
	private OnOrderListItemClickListener mItemClickListener;

	public OrderListAdapter(List<OrderInfo> orderInfoList,
			OnOrderListItemClickListener itemClickListener) {
		mOrderInfoList = orderInfoList;
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
		mItemClickListener = itemClickListener;
	}

	@Override
	public int getCount() {
		return mOrderInfoList == null ? 0 : mOrderInfoList.size();
	}

	@Override
	public OrderInfo getItem(int position) {
		if (mOrderInfoList == null || position >= getCount()) {
			return null;
		}
		return mOrderInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderHolder holder = null;
		if (convertView == null) {
			convertView = PhoneDisplayAdapter.computeLayout(
					parent.getContext(), parent, R.layout.list_item_order);
			holder = new OrderHolder(convertView);

			convertView.setTag(holder);
		} else {
			holder = (OrderHolder) convertView.getTag();
		}

		// 赋值
		holder.setData(getItem(position));
		return convertView;
	}

	class OrderHolder implements View.OnClickListener, AdapterView.OnItemClickListener {
		private OrderInfo info;

		private TextView id;
		private TextView time;
		private TextView man;
		private TextView phone;
		private TextView addr;
		private TextView price;
		private TextView quantity;

		// 付款、门店自提、二维码按钮
		private TextView btnPay;
		private TextView btnStorePickup;
		private View btnQRCode;

		// 商品列表添加
		private MyItemListView itemListView;
		private ItemAdapter adapter;

		public OrderHolder(View convertView) {
			id = (TextView) convertView.findViewById(R.id.order_id);
			time = (TextView) convertView.findViewById(R.id.order_time);
			man = (TextView) convertView.findViewById(R.id.order_man);
			phone = (TextView) convertView.findViewById(R.id.order_phone);
			addr = (TextView) convertView.findViewById(R.id.order_addr);
			price = (TextView) convertView.findViewById(R.id.order_price);
			quantity = (TextView) convertView.findViewById(R.id.order_quantity);

			btnPay = (TextView) convertView.findViewById(R.id.btn_pay);
			btnStorePickup = (TextView) convertView
					.findViewById(R.id.btn_store_pickup);
			btnQRCode = convertView.findViewById(R.id.ic_qrcode);

			itemListView = (MyItemListView) convertView
					.findViewById(R.id.order_item_list);
		}

		public void setData(OrderInfo info) {
			// Stored before the null check, so a row rebound to a null order drops the previous
			// order and its clicks become no-ops.
			this.info = info;

			if (info == null) {
				return;
			}

			// Null fields become empty text and some get a fixed label prefix, so an order whose
			// code is null still shows the bare prefix.
			id.setText("订单号:"
					+ (info.getCode() == null ? "" : info.getCode()));
			time.setText(info.getTime() == null ? "" : info.getTime());
			man.setText("收货人:"
					+ (info.getMan() == null ? "" : info.getMan()));
			phone.setText(info.getPhone() == null ? "" : info.getPhone());
			addr.setText("收货地址:"
					+ (info.getAddress() == null ? "" : info.getAddress()));
			price.setText(info.getTotalmoney() == null ? "" : info
					.getTotalmoney());
			quantity.setText(info.getTotalsl() == null ? "" : info.getTotalsl());

			// 如果是待付款
			btnPay.setVisibility(info.getState().equals(
					OrderClient.OrderState.PENDING.value) ? View.VISIBLE
					: View.GONE);
			// The pay button above is visible only when the state equals
			// OrderClient.OrderState.PENDING's value. This holder is registered on all three
			// buttons on each bind, and onClick tells them apart by view id.
			btnPay.setOnClickListener(this);
			btnStorePickup.setOnClickListener(this);
			btnQRCode.setOnClickListener(this);

			// 绑定adapter
			if (info.getDetail() != null) {
				// A new ItemAdapter is built on every bind so the nested list shows this order's
				// detail list; its positions index the same list that onItemClick reads.
				adapter = new ItemAdapter(info.getDetail());
				itemListView.setAdapter(adapter);
				itemListView.setOnItemClickListener(this);
			} else {
				// An order without a detail list shows no products, not the last order's.
				adapter = null;
				itemListView.setAdapter(null);
			}
		}

		@Override
		public void onClick(View v) {
			if (mItemClickListener == null || info == null) {
				return;
			}
			// Each button passes the bound order's code, and the pay button also passes its total
			// money string.
			switch (v.getId()) {
			case R.id.btn_pay:
				mItemClickListener.onPayBtnClick(info.getCode(),
						info.getTotalmoney());
				break;
			case R.id.btn_store_pickup:
				mItemClickListener.onStorePickupClick(info.getCode());
				break;
			case R.id.ic_qrcode:
				mItemClickListener.onQRCodeClick(info.getCode());
				break;

			default:
				break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mItemClickListener == null || info == null) {
				return;
			}
			// Position is the tapped row of the nested product list, which mirrors
			// info.getDetail(), so it maps straight to that product's id.
			mItemClickListener
					.onOrderItemClick(info.getDetail().get(position).getId());
		}

	}

	/**
	 * A non-static inner class, so its holders can use the outer adapter's image options.
	 */
	class ItemAdapter extends BaseAdapter {
		private List<OrderInfo.OrderProduct> mDetail;

		public ItemAdapter(List<OrderInfo.OrderProduct> detail) {
			this.mDetail = detail;
		}

		@Override
		public int getCount() {
			return mDetail == null ? 0 : mDetail.size();
		}

		@Override
		public OrderInfo.OrderProduct getItem(int position) {
			if (mDetail == null || position >= getCount()) {
				return null;
			}
			return mDetail.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder = null;
			if (convertView == null) {
				convertView = PhoneDisplayAdapter.computeLayout(
						parent.getContext(), parent,
						R.layout.list_item_order_list_item);
				holder = new ItemHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			holder.setData(getItem(position));
			return convertView;
		}

		class ItemHolder {
			private ImageView img;
			private TextView name;
			private TextView price;
			private TextView quantity;

			// 显示商品是哪种支付方式
			private View icPayType;

			public ItemHolder(View convertView) {
				img = (ImageView) convertView
						.findViewById(R.id.order_product_img);
				name = (TextView) convertView
						.findViewById(R.id.order_produc_name);
				price = (TextView) convertView
						.findViewById(R.id.order_produc_price);
				quantity = (TextView) convertView
						.findViewById(R.id.order_produc_quantity);

				icPayType = convertView.findViewById(R.id.ic_pay_type);
			}

			public void setData(OrderInfo.OrderProduct product) {
				if (product == null) {
					return;
				}
				ImageLoader.getInstance().displayImage(product.getSrc(), img,
						mOptions);
				name.setText(product.getName() == null ? "" : product.getName());
				price.setText(product.getPrice() == null ? "" : product
						.getPrice());
				// The quantity gets an "X" prefix: "3" shows "X3", and null shows just "X".
				quantity.setText("X"
						+ (product.getQuantity() == null ? "" : product
								.getQuantity()));

				// Pay types "0", "1" and "2" each select their own icon as the background; any
				// other value leaves whatever background the recycled row already had.
				if (product.getPaytype().equals("0")) {
					icPayType.setBackgroundResource(R.drawable.ic_rmb);
				} else if (product.getPaytype().equals("1")) {
					icPayType.setBackgroundResource(R.drawable.ic_vnb);
				} else if (product.getPaytype().equals("2")) {
					icPayType.setBackgroundResource(R.drawable.ic_vjf);
				}
			}
		}
	}

	/**
	 * Callbacks for the actions in an order row; implementations receive plain strings taken from
	 * the bound OrderInfo.
	 */
	public interface OnOrderListItemClickListener {
		/**
		 * 付款按钮被点击
		 * @param orderCode 订单号
		 * @param totalMoney 总价
		 */
		public void onPayBtnClick(String orderCode, String totalMoney);

		/**
		 * 订单列表中的商品被点击
		 * 
		 * @param productId
		 *            跳转到对应的商品详情页面
		 */
		public void onOrderItemClick(String productId);

		/**
		 * Called with the bound order's code when the store pickup button is tapped.
		 */
		public void onStorePickupClick(String OrderId);

		/**
		 * Called with the bound order's code when the QR code icon is tapped.
		 */
		public void onQRCodeClick(String orderIdil);
	}
}
