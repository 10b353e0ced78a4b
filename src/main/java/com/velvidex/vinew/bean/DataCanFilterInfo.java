/*
 * Has one method, getFilterName, which always returns null.
 */
package com.velvidex.vinew.bean;

public class DataCanFilterInfo {

	public String getFilterName() {
		return null;
	}
}
