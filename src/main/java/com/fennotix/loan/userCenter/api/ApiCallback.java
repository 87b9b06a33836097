package com.fennotix.loan.userCenter.api;

/**
 * Result of ApiClient.post, delivered on the UI thread.
 */
public interface ApiCallback {
    void onError(int code, String msg);

    void onSuccess(String response);
}
