/*
 * Callback that receives the clicked item's position.
 */
package com.brilevan.yksmartplug.listener;

/**
 * 列表项点击监听
 */
public interface OnItemClickListener {

	void onItemClick(int position);
}
