/*
 * Contract for the profile screen's logic: head-image click, album and camera picks, two enable
 * flags with getters, user-info display, logout, activity results and detaching. MyInfoModel
 * implements it.
 */
package com.fennotix.loan.userCenter.contract;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public interface MyInfoView {

    void setCropEnabled(boolean enabled);

    void setCompressEnabled(boolean enabled);

    void onHeadImgClick(View v);

    void pickPhoto();

    void takePhoto();

    boolean isCropEnabled();

    boolean isCompressEnabled();

    void showUserInfo(TextView accountV, TextView nickNameV, ImageView headImgV);

    void onLogout();

    void detach();

    void onActivityResult(int reqCode, int resultCode, Intent returnData);
}
