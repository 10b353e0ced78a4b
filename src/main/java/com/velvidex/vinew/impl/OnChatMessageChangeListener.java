package com.velvidex.vinew.impl;

/**
 * 
* @ClassName: OnChatMessageChangeListener
* @Description: 消息条目改变的接口
 */
public interface OnChatMessageChangeListener {
	/**
	 * Called when the chat message entries change, passing the new number.
	 */
	void onChatMessageChangeListener(int number);
}
