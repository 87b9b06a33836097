/*
 * Shows and edits the user's profile. Clicks go to the MyInfoView model built from MyInfoModel,
 * which also fills the account, nickname and head image views in refresh. Permission and activity
 * results come back here and are passed to the model, which takes or picks a photo once the
 * matching permission is granted.
 */
package com.fennotix.loan.userCenter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotix.loan.R;
import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.contract.MyInfoView;
import com.fennotix.loan.userCenter.contract.Refreshable;
import com.fennotix.loan.userCenter.presenter.MyInfoModel;
import com.fennotix.loan.view.BaseActivity;

/**
 * My info: account, nickname and head image; the head image changes the avatar, the nickname
 * opens its editor.
 */
public class MyInfoActivity extends BaseActivity implements Refreshable {
    private MyInfoView model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);
        model = new MyInfoModel(this).asListener();
        initViews();
    }

    @Override
    protected void initViews() {
        initTitle("我的信息");
        findViewById(R.id.im_head).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.onHeadImgClick(v);
            }
        });
        findViewById(R.id.tv_nickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyInfoActivity.this, NameEditActivity.class));
            }
        });
        findViewById(R.id.tv_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model.onLogout();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing in onResume also updates the nickname after returning from NameEditActivity.
        refresh();
    }

    @Override
    public void refresh() {
        // Looks up the three views on each refresh and hands them to the model to fill.
        model.showUserInfo((TextView) findViewById(R.id.tv_account), (TextView) findViewById(R.id.tv_nickname),
                (ImageView) findViewById(R.id.im_head));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission ends the handling here, so no photo is taken or picked.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // The request code tells which action asked: the camera code takes a photo, the storage
        // code picks one, others do nothing.
        if (requestCode == ApiConstants.REQUEST_CAMERA_PERMISSION) {
            model.takePhoto();
        } else if (requestCode == ApiConstants.REQUEST_STORAGE_PERMISSION) {
            model.pickPhoto();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the model with its request code unchanged.
        model.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The model is detached before the activity is destroyed.
        model.detach();
        super.onDestroy();
    }
}
