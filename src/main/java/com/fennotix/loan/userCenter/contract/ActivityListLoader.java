/*
 * Contract for loading activity items page by page into a caller-owned list, with cancellation.
 */
package com.fennotix.loan.userCenter.contract;

import com.fennotix.loan.userCenter.model.ActivityItem;

import java.util.List;

public interface ActivityListLoader {

    void cancel();

    void loadPage(int page, List<ActivityItem> list);
}
