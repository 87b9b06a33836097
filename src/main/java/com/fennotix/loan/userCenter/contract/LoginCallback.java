package com.fennotix.loan.userCenter.contract;

/**
 * LoginModel callbacks
 */
public interface LoginCallback {

    /**
     * loggedIn checked
     * @param loggedIn Check result.
     */
    void onLoginChecked(boolean loggedIn);

    /**
     * Verification code request succeeded.
     */
    void onCodeSent();

    /**
     * Verification code request returned code -7.
     */
    void onNeedRegister();

    /**
     * Verification code request failed.
     */
    void onCodeFailed();
}
