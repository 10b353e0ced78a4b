package com.velvidex.vinew.impl;

import com.velvidex.vinew.httpClient.FriendClient;

/** 

* @ClassName: OnFriendClickCallBackListener 

* @Description: 点击 好友后响应的时间 回调这个接口

*/
public interface OnFriendClickCallBackListener {
	
	/**
	 * Invoked after a friend is tapped, with that friend's FriendClient.FriendInfo.
	 */
	public void onFriendClickCallBackListener(FriendClient.FriendInfo info);
}
