package com.fennotix.loan.userCenter.contract;

import com.fennotix.loan.userCenter.model.ActivityItem;

import java.util.List;

/**
 * Paged activity list.
 */
public interface PageDataListener {
    /**
     * Load a page of the activity list.
     * @param page The requested page.
     * @param item The list the loaded data goes into.
     */
    void onPageLoaded(int page, List<ActivityItem> item);

    /**
     * Cancel a page load.
     */
    void cancel();
}
