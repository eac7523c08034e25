/*
 * Pagination callback polled by NotificationsAdapter, which calls loadMoreData at the last row
 * unless loadedAllData returns true.
 */
package com.dordevan.adapters.list;

public interface ListViewAdapterListener {
	public void loadMoreData();
	public boolean loadedAllData();
}
