/*
 * Callback contract with one method that passes a UserInfo object to the implementer.
 */
package com.velvidex.vinew.impl;

import com.velvidex.vinew.bean.UserInfo;

/** 

* @ClassName: OnUserClickCallBackListener 

* @Description: 点击好友列表后的事件监听接口

*/
public interface OnUserClickCallBackListener {
	public void onUserClickCallBackListener(UserInfo userInfo);
}
