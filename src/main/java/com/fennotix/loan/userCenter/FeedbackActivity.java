/*
 * Feedback screen: the submit button passes the typed content, the contact text and the loading
 * view to the listener built from FeedbackModel.
 */
package com.fennotix.loan.userCenter;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fennotix.loan.R;
import com.fennotix.loan.userCenter.contract.FeedbackListener;
import com.fennotix.loan.userCenter.presenter.FeedbackModel;
import com.fennotix.loan.view.BaseActivity;

public class FeedbackActivity extends BaseActivity {
    private FeedbackListener model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // The model is built before initViews, since the submit click handler reads this field.
        model = new FeedbackModel(this).asListener();
        initViews();
    }

    @Override
    protected void initViews() {
        initTitle("意见反馈");
        findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, so the text sent is whatever is typed when
                // submit is pressed.
                model.onSubmit(((EditText) findViewById(R.id.et_content)).getText().toString(),
                        ((EditText) findViewById(R.id.et_contact)).getText().toString(),
                        findViewById(R.id.loading));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The model is cancelled before super.onDestroy, while the activity still exists.
        model.onCancel();
        super.onDestroy();
    }
}
