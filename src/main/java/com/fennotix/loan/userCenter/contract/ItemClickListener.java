package com.fennotix.loan.userCenter.contract;

import android.view.View;

import com.fennotix.loan.userCenter.model.ActivityItem;

/**
 * Listener for taps on an activity item.
 */
public interface ItemClickListener {
    /**
     * When item tapped.
     * @param v clicked view.
     * @param item listview item clicked.
     */
    void onItemClick(View v, ActivityItem item);
}
