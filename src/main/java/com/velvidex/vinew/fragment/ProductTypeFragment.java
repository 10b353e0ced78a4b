/*
 * Shows product categories in an expandable list and passes the tapped child's content description
 * to a registered listener. When the activity is created it reads category JSON cached in shared
 * preferences and asks the server for categories, sending the cached version or "0" when nothing
 * usable is cached. A valid reply replaces the list and becomes the new cache; empty, failed or
 * unsuccessful replies fall back to the cached list.
 */
package com.velvidex.vinew.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;

import com.velvidex.vinew.R;
import com.velvidex.vinew.VinewApplication;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;
import com.velvidex.vinew.adapter.ProductTypeListAdapter;
import com.velvidex.vinew.bean.ClientResultInfo;
import com.velvidex.vinew.httpClient.ProductTypeClient;
import com.velvidex.vinew.httpClient.ProductTypeClient.ProductTypeParent;
import com.velvidex.vinew.utility.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class ProductTypeFragment extends Fragment{
	private ExpandableListView mListView;
	private OnProductTypeItemClickListener mListener;
	private ProductTypeListAdapter mProductTypeListAdapter;
	/**
	 * The adapter holds this exact list, so updates clear and refill it in place rather than
	 * assigning a new list.
	 */
	private List<ProductTypeParent> mTypeParentList=new ArrayList<ProductTypeParent>();
	/**
	 * Categories parsed from the cache; stays null when nothing is cached and is used as the
	 * fallback on bad replies.
	 */
	private List<ProductTypeParent> mSaveTypeParentList;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		return PhoneDisplayAdapter.computeLayout(container.getContext(),inflater,R.layout.activity_product_type);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView = (ExpandableListView)getView().findViewById(R.id.pdtype_list);
		mProductTypeListAdapter = new ProductTypeListAdapter(mTypeParentList);
		mListView.setAdapter(mProductTypeListAdapter);
		mListView.setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// The content description carries the id handed to the listener; children without
				// one, or clicks with no listener set, report nothing.
				if(mListener!=null&&v.getContentDescription()!=null){
					mListener.onProductTypeItemClickListener(v.getContentDescription().toString());
				}
				// Returning true marks the click as consumed even when nothing was reported.
				return true;
			}
		});
		String typeJson = SharedPreferencesUtil.getProductType(getActivity().getApplicationContext());
		if(typeJson.equals("")){
			getProductType("0");
		}else{
			mSaveTypeParentList = getTypeParentFromJson(typeJson);
			if(mSaveTypeParentList!=null&&mSaveTypeParentList.size()>0){
				// The first cached group's type version is sent as appvs; for example a cache
				// whose first entry has version "3" sends "3", while an empty cache sends "0".
				getProductType(mSaveTypeParentList.get(0).getTypeVersion());
			}else{
				getProductType("0");
			}
		}
	}
	
	 /**
     * 更新需要显示的货物类型数据
     * @param typeParentList
     */
    private void onProductTypeChange(List<ProductTypeParent> typeParentList){
       // A null list, as returned after unparsable JSON, is ignored and the shown categories stay
       // unchanged.
       if(typeParentList!=null){
           mTypeParentList.clear();
           mTypeParentList.addAll(typeParentList);
           mProductTypeListAdapter.notifyDataSetChanged();
       }
    }
    
    /**
     * 从json提取货物类型数据
     * @param typeJson
     * @return
     */
    private List<ProductTypeParent> getTypeParentFromJson(String typeJson){
    	List<ProductTypeParent> list =null;
    	try{
    		Gson gson =new Gson();
    		// On malformed JSON the exception is swallowed and null is returned.
    		list =gson.fromJson(typeJson, new TypeToken<List<ProductTypeClient.ProductTypeParent>>(){}.getType());
    		
    	}catch(JsonSyntaxException e){
    		
    	}
    	return list;
    }
	

	/**
     * 访问服务器获取产品类型数据
     */
    private void getProductType(String appvs){
    	ProductTypeClient.post(appvs,new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				Gson gson = new Gson();
				if (content == null || content.length() == 0) {
					noData();
				} else {
					try {
						ClientResultInfo returnResult = gson.fromJson(content, new TypeToken<ClientResultInfo>() {
						}.getType());
						// The list is only replaced when the reply is flagged successful, has the
						// TYPE_SUCCESS_DATA type and carries a detail string.
						if (returnResult.isSuccess() && returnResult.getType().equals(ClientResultInfo.ClientType.TYPE_SUCCESS_DATA)&& returnResult.getJsonDetail()!= null) {
							onProductTypeChange(getTypeParentFromJson(returnResult.getJsonDetail()));
							// The raw detail string is saved as the new cache even if it failed to
							// parse as a category list.
							SharedPreferencesUtil.saveProductype(VinewApplication.getInstance(),returnResult.getJsonDetail());
						} else {
							noData();
						}
					} catch (JsonSyntaxException e) {
						noData();
					}
				}
			
			}

			@Override
			public void onFailure(Throwable error, String content) {
				noData();
			}
			
			private void noData(){
				// Falls back only when a non-empty cached list exists; otherwise the list keeps
				// whatever it showed, which is empty on first load.
				if(mSaveTypeParentList!=null&&mSaveTypeParentList.size()>0){
					onProductTypeChange(mSaveTypeParentList);
				}
			}
    	});
    }
	
	
	
	public void setListener(OnProductTypeItemClickListener listener){
		mListener = listener;
	}
	
	 public interface OnProductTypeItemClickListener {
		 void onProductTypeItemClickListener(String sid);
	 }
}
