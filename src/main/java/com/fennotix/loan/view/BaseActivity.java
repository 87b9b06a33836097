package com.fennotix.loan.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fennotix.loan.R;

public abstract class BaseActivity extends Activity {

    protected abstract void initViews();

    /**
     * Binds the title bar of view_title: its text, and back closes the screen.
     */
    protected void initTitle(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
