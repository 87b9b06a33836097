/*
 * Sends user feedback to the server and reacts to the reply. onSubmit shows the loading view,
 * URL-decodes the content and contact, signs the request with the session token, app secret and a
 * timestamp, and posts it through ApiClient. The callback hides the loading view, toasts the
 * server message, and closes the Activity when the code is "0". onCancel only stops later changes
 * to the loading view; a request already sent still completes and can still toast and finish.
 */
package com.fennotix.loan.userCenter.presenter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fennotix.loan.userCenter.api.ApiCallback;
import com.fennotix.loan.userCenter.api.ApiClient;
import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.api.ResponseParser;
import com.fennotix.loan.userCenter.contract.FeedbackListener;
import com.fennotix.loan.userCenter.util.SignUtil;
import com.fennotix.loan.userCenter.model.ApiResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class FeedbackModel implements FeedbackListener {
    private Context context;
    /**
     * Set once by onCancel and never cleared, so after a cancel this instance never touches the
     * loading view again.
     */
    private boolean cancelled = false;

    public FeedbackModel(Context context) {
        this.context = context;
    }

    @Override
    public void onCancel() {
        cancelled = true;
    }

    @Override
    public void onSubmit(String content, String contact, final View view) {
        if (!cancelled) {
            view.setVisibility(View.VISIBLE);
        }
        // If decoding throws, both values stay empty strings and the feedback is still posted with
        // them.
        String con = "";
        String phoneNum = "";
        try {
            con = URLDecoder.decode(content, "UTF-8");
            phoneNum = URLDecoder.decode(contact, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String time = SignUtil.timeStamp();
        Map<String, String> args = new HashMap<>();
        args.put("TYPE", "user/feedback?");
        args.put("contact", phoneNum);
        args.put("content", con);
        args.put("keyword", ApiConstants.sessionToken);
        args.put("timeStr", time);
        // The signature covers only the token, secret and timestamp; contact and content are not
        // part of it.
        args.put("sign", SignUtil.sign(ApiConstants.sessionToken, ApiConstants.appSecret, time));

        // The context is cast to Activity here and again on success, so it must be an Activity.
        ApiClient.post((Activity) context, args, new ApiCallback() {
            @Override
            public void onError(int code, String msg) {
                if (!cancelled) {
                    view.setVisibility(View.GONE);
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                if (!cancelled) {
                    view.setVisibility(View.GONE);
                }

                ApiResult result = ResponseParser.parseResult(response);
                Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                // Only code "0" finishes the screen; any other code leaves it open after the
                // toast.
                if (TextUtils.equals(result.getCode(), "0")) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    public FeedbackListener asListener() {
        return this;
    }
}
