// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi.map;

/**
 * Told which part of a shown PopupOverlay was clicked.
 */
public interface PopupClickListener {
    /**
     * @param index position, in the array given to showPopup, of the bitmap clicked
     */
    void onClickedPopup(int index);
}
