/*
 * A plain screen that only sets the activity_pre3 layout; initViews is empty, so the layout is
 * shown unchanged.
 */
package com.fennotix.loan.view;

import android.os.Bundle;

import com.fennotix.loan.R;

public class Pre3Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre3);
        initViews();
    }

    @Override
    protected void initViews() {

    }
}
