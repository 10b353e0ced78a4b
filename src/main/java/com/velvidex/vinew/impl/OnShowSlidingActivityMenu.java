package com.velvidex.vinew.impl;

/** 

* @ClassName: OnShowSlidingActivityMenu 

* @Description: 隐藏/ 显示 SlidingActivity 内部的 menu菜单 的 接口

*/
public interface OnShowSlidingActivityMenu {

	/**
	 * Takes no argument, so the implementer decides whether to show or hide the menu.
	 */
	public void onShowSlidingActivityMenu();
}
