/*
 * Callback contract with one method that hands the implementer a FriendClient.CircleInfo value.
 */
package com.velvidex.vinew.impl;

import com.velvidex.vinew.httpClient.FriendClient;

/** 

* @ClassName: OnCircleClickCallBackListener 

* @Description: 点击圈子后的响应事件回调接口

*/
public interface OnCircleClickCallBackListener {
	public void onCircleClickCallBackListener(FriendClient.CircleInfo info);
}
