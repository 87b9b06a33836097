/*
 * Nickname editor: save shows the loading view and hands it, with the typed name, to the listener
 * from NameEditModel.
 */
package com.fennotix.loan.userCenter;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fennotix.loan.R;
import com.fennotix.loan.userCenter.contract.OnValueClickListener;
import com.fennotix.loan.userCenter.presenter.NameEditModel;
import com.fennotix.loan.view.BaseActivity;

/**
 * Edits the nickname; NameEditModel closes the screen once the backend saved it.
 */
public class NameEditActivity extends BaseActivity {
    private OnValueClickListener model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_edit);
        // Built before initViews, because the save handler reads this field.
        model = new NameEditModel(this).asListener();
        initViews();
    }

    @Override
    protected void initViews() {
        initTitle("修改昵称");
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View loading = findViewById(R.id.loading);
                // The loading view is shown before the model is called and is then passed to it.
                loading.setVisibility(View.VISIBLE);
                // The name is sent as typed, without trimming.
                model.onValueClick(loading, ((EditText) findViewById(R.id.et_name)).getText().toString());
            }
        });
    }
}
