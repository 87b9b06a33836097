package com.fennotix.loan.userCenter.contract;

import android.view.View;

/**
 * Login flow driven by a view. After detach, pending responses skip some view updates.
 */
public interface LoginActions {

    /**
     * Check if the stored session is still logged in.
     */
    void checkLogin();

    /**
     * Log in with phone number and verification code.
     * @param view Loading view shown while logging in.
     */
    void login(View view, String phoneNum, String code);

    /**
     * Send verification code
     * @param phoneNum Phone number the code is sent to.
     */
    void sendCode(String phoneNum);

    /**
     * Mark the model as detached from its view.
     */
    void detach();
}
