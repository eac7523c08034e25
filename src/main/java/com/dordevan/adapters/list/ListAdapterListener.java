/*
 * Callback through which an adapter requests another page and asks whether every page has loaded.
 */
package com.dordevan.adapters.list;

public interface ListAdapterListener {
	public void loadMoreData();
	public boolean loadedAllData();
}
