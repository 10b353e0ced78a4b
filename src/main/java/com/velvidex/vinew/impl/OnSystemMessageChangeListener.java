package com.velvidex.vinew.impl;

/**
 * 
 * @ClassName: OnSystemMessageChangeListener
 * @Description: 系统消息条目改变的接口
 */
public interface OnSystemMessageChangeListener {
	/**
	 * Called when the system message entries change, passing the new number.
	 */
	void onSystemMessageChangeListener(int number);
}
