package com.velvidex.vinew.impl;

/**
 * GridView 单元格点击接口
 * 
 *
 * @param <T>
 */
public interface OnGridListItemClickListener<T> {
   /**
    * Receives the data item of the tapped grid cell, typed by T.
    */
   void onGridListItemClickListener(T data);
}
