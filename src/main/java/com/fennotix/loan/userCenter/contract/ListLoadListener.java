package com.fennotix.loan.userCenter.contract;

/**
 * Listener for a completed list load.
 */
public interface ListLoadListener {
    /**
     * When a load completed.
     * @param hasData Whether any items loaded.
     * @param size Number of item loaded.
     */
    void onListLoaded(boolean hasData, int size);
}
