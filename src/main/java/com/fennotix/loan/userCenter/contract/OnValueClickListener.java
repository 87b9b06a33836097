/*
 * Callback that hands a view and a string value to a handler.
 */
package com.fennotix.loan.userCenter.contract;

import android.view.View;

public interface OnValueClickListener {
    void onValueClick(View view, String value);
}
