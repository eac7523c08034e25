/*
 * Lets an adapter ask its owner for more items near the end.
 */
package com.dordevan.adapters.grid;

public interface GridAdapterListener {
    boolean loadedAllData();

    void loadMoreData();
}
