/*
 * Fixed cell data: the constructor sets all four values and only getters follow, so an item never
 * changes once built. res is an int id, not a loaded image.
 */
package com.velvidex.vinew.bean;

/**
 * 会员页宫格中的一项：编号、名称、图标资源和是否显示新消息标记。
 */
public class VipGridItem {

	private int id;
	private String name;
	private int res;
	private boolean hasMsg;

	public VipGridItem(int id, String name, int res, boolean hasMsg) {
		this.id = id;
		this.name = name;
		this.res = res;
		this.hasMsg = hasMsg;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getRes() {
		return res;
	}

	public boolean hasMsg() {
		return hasMsg;
	}
}
