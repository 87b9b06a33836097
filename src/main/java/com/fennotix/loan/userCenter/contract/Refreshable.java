/*
 * Contract with a single no-argument refresh operation.
 */
package com.fennotix.loan.userCenter.contract;

public interface Refreshable {
    void refresh();
}
