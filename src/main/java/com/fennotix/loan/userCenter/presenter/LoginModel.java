/*
 * Drives phone-number login against the server and reports results to a LoginCallback. checkLogin
 * restores the saved session token into ApiConstants.sessionToken and asks the server whether it
 * is still valid; login posts the phone number and code and, on code "0", saves the session and
 * account and sends MainActivity back to home; sendCode requests a verification code. Each request
 * is signed with SignUtil over its own fields, the app secret and a timestamp. The detached flag,
 * set by detach, stops changes to the loading view and changes how a -7 reply is routed.
 */
package com.fennotix.loan.userCenter.presenter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fennotix.loan.AppConfig;
import com.fennotix.loan.analytics.Analytics;
import com.fennotix.loan.userCenter.api.ApiCallback;
import com.fennotix.loan.userCenter.api.ApiClient;
import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.api.ResponseParser;
import com.fennotix.loan.userCenter.contract.LoginActions;
import com.fennotix.loan.userCenter.contract.LoginCallback;
import com.fennotix.loan.userCenter.util.AccountStore;
import com.fennotix.loan.userCenter.util.SignUtil;
import com.fennotix.loan.userCenter.model.ApiResult;
import com.fennotix.loan.userCenter.model.UserInfo;
import com.fennotix.loan.view.MainActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Login business model
 */
public class LoginModel implements LoginActions {
    private Context context;
    /**
     * Receiver of the login check result and of every verification-code outcome.
     */
    private LoginCallback view;
    private String tag = "LoginModel";

    /**
     * Set by detach and never cleared; checkLogin does not look at it and still calls the
     * callback.
     */
    private boolean detached = false;
    /**
     * Becomes true after a successful check or login; nothing in this class sets it back to false.
     */
    public boolean loggedIn = false;

    public LoginModel(Context context, LoginCallback view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void checkLogin() {
        // The stored token is copied into the shared ApiConstants field first, so later requests
        // in other presenters use it even when the server check then fails.
        ApiConstants.sessionToken = AccountStore.getValue((Activity) context, "session");
        // With no saved session the result is reported at once as logged out, and no request is
        // sent.
        if (TextUtils.isEmpty(ApiConstants.sessionToken)) {
            view.onLoginChecked(false);
        } else {
            String time = SignUtil.timeStamp();
            Map<String, String> args = new HashMap<>();
            args.put("TYPE", "Login/isLogin?");
            args.put("keyword", ApiConstants.sessionToken);
            args.put("timeStr", time);
            args.put("sign", SignUtil.sign(ApiConstants.sessionToken, ApiConstants.appSecret, time));

            ApiClient.post((Activity) context, args, new ApiCallback() {
                @Override
                public void onError(int code, String msg) {
                        // A transport error only shows its message; onLoginChecked is not called,
                        // so the callback gets no answer in that case.
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String response) {
                        ApiResult result = ResponseParser.parseLoginResult(response);
                        // Any code other than "0" counts as logged out.
                        if (!TextUtils.equals(result.getCode(), "0")) {
                            Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                            view.onLoginChecked(false);
                        } else {
                            loggedIn = true;
                            view.onLoginChecked(true);
                        }
                }
            });
        }
    }


    @Override
    public void login(final View loadingView, String phoneNum, String code) {
        // Only the loading view depends on detached; the request is sent either way.
        if (!detached) {
            loadingView.setVisibility(View.VISIBLE);
        }

        String channel = AppConfig.channel;
        String time = SignUtil.timeStamp();
        Map<String, String> args = new HashMap<>();
        String from = "android";
        args.put("TYPE", "Login/login?");
        args.put("chan", channel);
        // smId is sent but left out of the signature, which covers channel, code, from, phone,
        // secret and timestamp in that order.
        args.put("smId", String.valueOf(AppConfig.smId));
        args.put("code", code);
        args.put("from", from);
        args.put("phone", phoneNum);
        args.put("timeStr", time);
        args.put("sign", SignUtil.sign(channel, code, from, phoneNum, ApiConstants.appSecret, time));

        ApiClient.post((Activity) context, args, new ApiCallback() {
            @Override
            public void onError(int code, String msg) {
                if (!detached) {
                    loadingView.setVisibility(View.GONE);
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                if (!detached) {
                    loadingView.setVisibility(View.GONE);
                }
                    ApiResult result = ResponseParser.parseLoginResult(response);
                    if (!TextUtils.equals(result.getCode(), "0")) {
                        Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                    } else {
                        loggedIn = true;
                        // The token saved here is whatever ApiConstants.sessionToken holds once
                        // the reply is parsed, so the next checkLogin can restore it from the
                        // "session" key.
                        AccountStore.putValue((Activity) context, "session", ApiConstants.sessionToken);
                        AccountStore.putValue((Activity) context, "account", UserInfo.account);
                        // After the event is tracked the context is cast to MainActivity for
                        // resetToHome, so login must run from that Activity.
                        Analytics.trackEvent("1002", AppConfig.appTag);
                        ((MainActivity) context).resetToHome();
                    }
            }
        });
    }

    /**
     * These callbacks report the verification code request: -7 goes to onNeedRegister, "0" goes to
     * onCodeSent, and anything else goes to onCodeFailed.
     */
    @Override
    public void sendCode(String phone) {
            String time = SignUtil.timeStamp();
            Map<String, String> args = new HashMap<>();
            args.put("TYPE", "Login/sendMsg?");
            args.put("phone", phone);
            args.put("timeStr", time);
            args.put("smId", String.valueOf(AppConfig.smId));
            // Only phone, secret and timestamp are signed; smId travels unsigned.
            args.put("sign", SignUtil.sign(phone, ApiConstants.appSecret, time));

            ApiClient.post((Activity) context, args, new ApiCallback() {
                @Override
                public void onError(int code, String msg) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String response) {
                        ApiResult result = ResponseParser.parseResult(response);
                        Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                        // -7 reaches onNeedRegister only while attached. A detached model sends it
                        // to onCodeFailed.
                        if (!detached && TextUtils.equals(result.getCode(), "-7")) {
                            view.onNeedRegister();
                        } else if (TextUtils.equals(result.getCode(), "0")) {
                            view.onCodeSent();
                        } else {
                            view.onCodeFailed();
                        }
                }
            });
    }

    @Override
    public void detach() {
        // Only affects work after this call: requests already in flight still run their callbacks
        // and toasts.
        this.detached = true;
    }

    /**
     * Returns this same instance typed as LoginActions.
     */
    public LoginActions asListener() {
        return this;
    }
}
