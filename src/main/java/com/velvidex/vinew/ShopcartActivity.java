/*
 * Shows the signed-in user's shopping cart in a pull-to-refresh list, lets the user change or
 * remove items, and places an order for the whole cart. Every reload runs through onRefresh, which
 * empties the shared item list and asks the server for the cart; the response handler appends the
 * returned items and sets the total with its coin or points icon. The quantity and delete dialogs
 * report back through callbacks that post a save, and each save ends by triggering another reload.
 * Placing an order opens the receiving-address popup, whose callback sends the order and moves to
 * the pending order list on success.
 */
package com.velvidex.vinew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.adapter.ShopcartListAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.bean.ShopcartInfo;
import com.velvidex.vinew.httpClient.OrderClient;
import com.velvidex.vinew.httpClient.ShopcartClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the listener for its own buttons, the count and delete dialogs, list item taps,
 * pull-to-refresh and the receiving popup, so all of these flows come back into this one class.
 */
public class ShopcartActivity extends Activity implements View.OnClickListener,ShopcartCountDialog.OnShopcartItemQuantityChange
,DeleteDialog.OnDeleteItemClickListener<ShopcartInfo.ShopcartItem>,AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener<ListView>,OrderReceivingPopup.OnCallBackListener{	
	/**
	 * Backing list shared with the adapter; it is cleared in onRefresh and refilled in
	 * onShopcartInfoChange, and each change must be followed by notifyDataSetChanged.
	 */
	private List<ShopcartInfo.ShopcartItem> mShopcartItemList=new ArrayList<ShopcartInfo.ShopcartItem>();
	private PullToRefreshListView mRefreshListView;
	private ShopcartListAdapter mAdapter;
	private View mPayType;
	private TextView mTotalPrice;
	
	/**
	 * Last cart loaded from the server, or null after a failed load; the place-order click and the
	 * popup callback read its totals and cart id.
	 */
	private ShopcartInfo mShopcartInfo;
	
	public DeleteDialog<ShopcartInfo.ShopcartItem> mDeleteDialog;
	public ShopcartCountDialog mCountDialog;

	
	private Toast mToast;
	
	/**
	 * Token seen at the last resume; it starts as null, so the first resume always counts as a
	 * change and loads the cart unless the token is empty.
	 */
	private String mTokening=null;
	
	//当onResume时，是否刷新购物车数据
	//打开收货信息页面前置为false，从该页面返回时不刷新购物车数据
	//所以这个成员变量一般情况下应该是true
	private boolean isRefreshOnResume=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PhoneDisplayAdapter.computeLayout(this, R.layout.activity_shopcart));
		mRefreshListView=(PullToRefreshListView) findViewById(R.id.shopcart_list);
		
		// The adapter and the item click listener go on the inner ListView, not on the
		// pull-to-refresh wrapper.
		ListView listView=mRefreshListView.getRefreshableView();
		mAdapter = new ShopcartListAdapter(this, mShopcartItemList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		
		//添加listview的空视图
		View emptyView=PhoneDisplayAdapter.computeLayout(this, R.layout.view_shopcart_empty);
		mRefreshListView.setEmptyView(emptyView);
		
		emptyView.findViewById(R.id.btn_shopcart_shopping).setOnClickListener(this);
		emptyView.findViewById(R.id.btn_shopcart_collect).setOnClickListener(this);
		
		mPayType=findViewById(R.id.ic_pay_type);
		mTotalPrice=(TextView) findViewById(R.id.shopcart_total_price);
		
		mCountDialog=new ShopcartCountDialog(this, this);
		mDeleteDialog=new DeleteDialog<ShopcartInfo.ShopcartItem>(this, this);
		mRefreshListView.setOnRefreshListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only a changed token reloads; coming back from another screen under the same login keeps
		// the list as it is.
		if(mTokening==null|| !mTokening.equals((((VinewApplication)getApplication()).getTokening())))
		{
			mTokening=(((VinewApplication)getApplication()).getTokening());
			if(mTokening.equals(""))
			{
				//未登录时关闭界面
				onBackPressed();
			}
			else
			{
				// Skip this one reload if it was turned off before opening the receiving popup.
				if(isRefreshOnResume)mRefreshListView.setRefreshing();
			}
		}
		// Reloading is turned back on after every resume, also when the token is unchanged, so a
		// later change of user reloads the cart.
		isRefreshOnResume=true;
	}
	
	private void onShopcartInfoChange(ShopcartInfo shopcartInfo)
	{
		mShopcartInfo=shopcartInfo;
		// A null cart clears the total text, and an empty total is what the place-order click
		// checks before doing anything.
		if(mShopcartInfo==null)
		{
			mTotalPrice.setText("");
		}
		else 
		{
			//如果有币
			if(!mShopcartInfo.getTotalPrice().startsWith(".0"))
			{
				// A total starting with ".0", such as ".00", counts as no coins, so "12.50" shows
				// the coin icon while ".00" falls through to the points total.
				mPayType.setBackgroundResource(R.drawable.ic_vnb);
				mTotalPrice.setText(mShopcartInfo.getTotalPrice());
			}
			//如果有积分
			else if(!mShopcartInfo.getTotalJF().startsWith(".0"))
			{
				mPayType.setBackgroundResource(R.drawable.ic_vjf);
				mTotalPrice.setText(mShopcartInfo.getTotalJF());
			}
			// Items are appended, not replaced; onRefresh clears the list before each load so they
			// don't pile up.
			mShopcartItemList.addAll(mShopcartInfo.getDetail());
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 获取购物车数据
	 */
	private void getShopcart()
	{
		ShopcartClient.postShow(mGetCartResponseHandler);
	}
	
	/**
	 * 从服务器加载购物车数据时的回调，并将数据显示在界面中
	 */
	private AsyncHttpResponseHandler mGetCartResponseHandler=new AsyncHttpResponseHandler()
	{
		public void onSuccess(String content)
		{
			// An empty body, a failed result or a parse error all clear the cart view; a
			// successful result with no detail leaves the list as onRefresh emptied it.
			if(content==null || content.length()==0)
			{
				showToast("数据访问异常");
				onShopcartInfoChange(null);
				return;
			}
			Gson gson=new Gson();
			try
			{
				ClientResultInfo result=gson.fromJson(content, new TypeToken<ClientResultInfo>(){}.getType());
				if(result.isSuccess())
				{
					if(result.getJsonDetail()!=null)
					{
						ShopcartInfo shopcartInfo=gson.fromJson(result.getJsonDetail(), new TypeToken<ShopcartInfo>(){}.getType());
						onShopcartInfoChange(shopcartInfo);
					}
				}				
				else {
					showToast(result.getDetail()==null?"数据访问异常":result.getDetail());
					onShopcartInfoChange(null);
				}
			}
			catch(JsonSyntaxException e)
			{
				showToast("数据解析失败");
				onShopcartInfoChange(null);
			}
		}
		public void onFailure(Throwable error, String content)
		{
			showToast("网络请求失败");
			onShopcartInfoChange(null);
		}
		public void onFinish()
		{
			// Runs after success or failure and stops the spinner of the refresh that started this
			// load.
			mRefreshListView.onRefreshComplete();
		}
	};
	
	private void saveShopcart(String pId,int count,ShopcartClient.SaveType saveType)
	{
		ShopcartClient.postSave(pId, count, saveType, "0", mSaveCartResponseHandler);
	}
	
	/**
	 * Shared by quantity updates and deletes; it only shows a message, and the list itself is
	 * updated by the reload in onFinish.
	 */
	private AsyncHttpResponseHandler mSaveCartResponseHandler=new AsyncHttpResponseHandler()
	{
		public void onSuccess(String content)
		{
			if(content==null || content.length()==0)
			{
				showToast("数据访问异常");
				return;
			}
			Gson gson=new Gson();
			try
			{
				ClientResultInfo result=gson.fromJson(content, new TypeToken<ClientResultInfo>(){}.getType());
				if(result.isSuccess())
				{
					showToast("操作成功");
				}
				else {
					showToast(result.getDetail()==null?"数据访问异常":result.getDetail());
				}
			}
			catch(JsonSyntaxException e)
			{
				showToast("数据解析失败");
			}
		}
		public void onFailure(Throwable error, String content)
		{
			showToast("网络请求失败");
		}
		public void onFinish()
		{
			// Reloads the cart after every save, successful or not, so the list and total follow
			// the server's state.
			mRefreshListView.setRefreshing();
		}
	};
	
	/**
	 * 下单
	 * @param cid 所下单的购物车id
	 * @param toName 收货人姓名
	 * @param province 所在省
	 * @param phone 收货人电话
	 * @param zpCode 郵政编碼
	 * @param address 详细地址
	 * @param remark 备注
	 */
	private void sendOrder(String cid,String toName,String province,
			String phone,String zpCode,String address,String remark)
	{
		// This handler has no onFinish, so each path other than success starts the cart reload
		// itself.
		OrderClient.postSendOrder(cid, toName, province, phone, zpCode, address, remark, new AsyncHttpResponseHandler()
		{
			public void onSuccess(String content)
			{
				if(content==null || content.length()==0)
				{
					showToast("数据访问异常");
					mRefreshListView.setRefreshing();
					return;
				}
				Gson gson=new Gson();
				try
				{
					ClientResultInfo result=gson.fromJson(content, new TypeToken<ClientResultInfo>(){}.getType());
					if(result.isSuccess())
					{
						Intent intent=new Intent(ShopcartActivity.this,OrderListActivity.class);
						intent.putExtra("orderlisttype", OrderListActivity.ORDER_LIST_TYPE_PENDING);
						startActivity(intent);
						// Leaves the cart once the pending order list has been opened.
						onBackPressed();
					}
					else {
						showToast(result.getDetail()==null?"数据访问异常":result.getDetail());
						mRefreshListView.setRefreshing();
					}
				}
				catch(JsonSyntaxException e)
				{
					showToast("数据解析失败");
					mRefreshListView.setRefreshing();
				}
			}
			public void onFailure(Throwable error, String content)
			{
				showToast("网络请求失败");
				mRefreshListView.setRefreshing();
			}
		});
	}
	
	private void showToast(String msg)
	{
		// A NullPointerException while building or showing the toast is caught, and the message is
		// then simply not shown.
		try {
			mToast=Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			mToast.show();
		}catch (NullPointerException e) {}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.topbar_btn_back:{onBackPressed();}break;
		case R.id.btn_shopcart_place_order:
			{
				// An empty total means the last load failed or found no cart, so the click does
				// nothing.
				if(!mTotalPrice.getText().toString().equals(""))			
				{
					//如果有币
					if(!mShopcartInfo.getTotalPrice().startsWith(".0"))
					{
						
						if(!mAdapter.isEmpty())
						{
							// The popup reports the address back through a static listener, so it
							// is set just before the popup starts; isRefreshOnResume is cleared
							// for the resume that follows.
							OrderReceivingPopup.setBackListener(this);
							Intent intent=new Intent(ShopcartActivity.this, OrderReceivingPopup.class);
							startActivity(intent);
							isRefreshOnResume=false;
						}
					}
					///如果有积分
					else if(!mShopcartInfo.getTotalJF().startsWith(".0"))
					{
						// Points orders ask for confirmation first; the dialog's positive button
						// then opens the same popup as the coin path.
						showTipsDialog();	
					}
				}
			}
			break;
		case R.id.btn_shopcart_shopping:
		{
			Intent intent=new Intent(ShopcartActivity.this, MainActivity.class);
			// The tab is chosen on the running MainActivity instance before that activity is
			// brought forward.
			MainActivity.getInstance().setCheckedTab(0);
			startActivity(intent);
		}
		break;
		case R.id.btn_shopcart_collect:
		{
			Intent intent=new Intent(ShopcartActivity.this, CollectActivity.class);
			intent.putExtra("collecttype", "collecttypeproduct");
			startActivity(intent);
		}
		break;
		}
	}
	
	/**
	 * 使用积分换购时，弹出温馨提示对话框
	 */
	private void showTipsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("温馨提示")
		       .setIcon(R.drawable.ic_launcher)
		       .setCancelable(true)
		       .setMessage("是否用您现有的积分来换购购物车商品？")
		       .setPositiveButton("确定换购", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Same guard as the coin path: an empty list opens nothing, but the dialog
					// still closes.
					if(!mAdapter.isEmpty())
					{
						OrderReceivingPopup.setBackListener(ShopcartActivity.this);
						Intent intent=new Intent(ShopcartActivity.this, OrderReceivingPopup.class);
						startActivity(intent);
						isRefreshOnResume=false;
					}
					dialog.dismiss();
		        }});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
		}});		
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * 当购物车中的商品的数目发生变化时的回调
	 */
	@Override
	public void onShopcartItemQuantityChange(String id, int count) {
		// The chosen count replaces the stored quantity; the reload in the save handler's onFinish
		// then refreshes the list.
		saveShopcart(id, count, ShopcartClient.SaveType.SAVE_UPDATE);
		return;
	}

	/**
	 * 下拉刷新时的回调，这里是加载最新的购物车数据
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Clearing first removes stale items while the request is in flight and keeps
		// onShopcartInfoChange's append from duplicating them.
		mShopcartItemList.clear();
		mAdapter.notifyDataSetChanged();
		getShopcart();
	}

	/**
	 * 当取消删除时，关闭删除对话框
	 */
	@Override
	public void onCancleListener() {
		mDeleteDialog.dismiss();
	}

	/**
	 * 当确认删除时，关闭删除对话框并提交删除
	 */
	@Override
	public void onSubmitListener(ShopcartInfo.ShopcartItem t) {
		mDeleteDialog.dismiss();
		// A delete is sent as a save with count 0 and SAVE_DELETE.
		saveShopcart(t.getId(), 0, ShopcartClient.SaveType.SAVE_DELETE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		// Position 0 is the pull-to-refresh list's own header row, so adapter item n sits at list
		// position n+1.
		ShopcartInfo.ShopcartItem info=mAdapter.getItem(position-1);
		if(info!=null)
		{
			Intent intent=new Intent(ShopcartActivity.this, ProductInfoActivity.class);
			// With no id, the product screen is opened without a productid extra.
			if(info.getId()!=null && !info.getId().equals(""))
			{
				intent.putExtra("productid", info.getId());
			}
			startActivity(intent);
		}
	}

	@Override
	public void onCallBackListener(String province, String address,
			String toName, String phone, String zpCode) 
	{		
		// Called by OrderReceivingPopup with the entered address; the remark is sent empty and a
		// missing cart id as an empty string.
		if (mShopcartInfo != null) {
			sendOrder((mShopcartInfo.getCartId() == null) ? "" : mShopcartInfo.getCartId(), toName, province,
					phone, zpCode, address, "");
		}
	}
}
