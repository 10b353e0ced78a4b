package com.velvidex.vinew.impl;

import com.velvidex.vinew.bean.DataCanFilterInfo;

/** 

* @ClassName: OnFilterClickCallBackListener 

* @Description: 点击 逻辑/数据筛选 弹出dialog选择条件后回调此方法

*/
public interface OnFilterClickCallBackListener {
	
	/**
	 * 
	 * @param dataCanFilterInfo
	 * @param identity     发起 dialog 的标识
	 * @param showString   选中的条目的时间段
	 */
	public void onFilterClickCallBackListener(DataCanFilterInfo dataCanFilterInfo,String identity,String showString);
	
}
