/*
 * Sends a new user name to the server and closes the screen on success. onValueClick URL-decodes
 * the value, signs the request and posts it; both callbacks hide the given view, and the reply
 * code decides between a toast and finishing the Activity.
 */
package com.fennotix.loan.userCenter.presenter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fennotix.loan.tool.Logger;
import com.fennotix.loan.userCenter.api.ApiCallback;
import com.fennotix.loan.userCenter.api.ApiClient;
import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.api.ResponseParser;
import com.fennotix.loan.userCenter.contract.OnValueClickListener;
import com.fennotix.loan.userCenter.util.SignUtil;
import com.fennotix.loan.userCenter.model.ApiResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Name editing business model.
 */
public class NameEditModel implements OnValueClickListener {

    private Context context;
    private String tag = "EditNameModel";
    /**
     * Never set in this class, so a successful save always finishes the Activity.
     */
    private boolean keepOpen = false;

    public NameEditModel(Context context) {
        this.context = context;
    }

    public OnValueClickListener asListener() {
        return this;
    }

    @Override
    public void onValueClick(final View view, String value) {
        String time = SignUtil.timeStamp();
        String con = "";
        try {
            // If decoding throws, the name sent is an empty string.
            con = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Map<String, String> args = new HashMap<>();
        args.put("TYPE", "user/userName?");
        args.put("keyword", ApiConstants.sessionToken);
        args.put("name", con);
        args.put("timeStr", time);
        // The signature is taken over the raw value while the name field carries the decoded text,
        // so the two differ whenever value holds %-escapes or plus signs, as "a%20b" is signed as
        // is but sent as "a b".
        args.put("sign", SignUtil.sign(ApiConstants.sessionToken, value,
                ApiConstants.appSecret, time));

        ApiClient.post((Activity) context, args, new ApiCallback() {
            @Override
            public void onError(int code, String msg) {
                // The view is hidden on error and on success alike, with no cancel or detach
                // check.
                view.setVisibility(View.GONE);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                // The raw reply is logged under the tag before it is parsed.
                Logger.logInfoTag(tag, response);
                view.setVisibility(View.GONE);

                ApiResult result = ResponseParser.parseResult(response);
                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                } else {
                    if (!keepOpen) {
                        ((Activity) context).finish();
                    }
                }
            }
        });
    }
}
