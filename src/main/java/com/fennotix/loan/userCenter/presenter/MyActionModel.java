/*
 * Loads one page of the user's activity list from the server and puts it into a list the caller
 * owns. loadPage signs the session token and page number, posts the request, parses the reply into
 * a fresh list and, on code "0", inserts the items at the front of the caller's list and tells the
 * context through ListLoadListener. cancel only stops that insert and the notification; error
 * toasts still appear.
 */
package com.fennotix.loan.userCenter.presenter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.fennotix.loan.userCenter.api.ApiCallback;
import com.fennotix.loan.userCenter.api.ApiClient;
import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.api.ResponseParser;
import com.fennotix.loan.userCenter.contract.ActivityListLoader;
import com.fennotix.loan.userCenter.contract.ListLoadListener;
import com.fennotix.loan.userCenter.util.SignUtil;
import com.fennotix.loan.userCenter.model.ActivityItem;
import com.fennotix.loan.userCenter.model.ApiResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyActionModel implements ActivityListLoader {

    private Context context;
    private String tag = "MyActionModel";
    /**
     * One-way flag: once set, every later successful reply is dropped for this instance.
     */
    private boolean cancelled = false;

    public MyActionModel(Context context) {

        this.context = context;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void loadPage(final int page, final List<ActivityItem> list) {

        String time = SignUtil.timeStamp();

        Map<String, String> args = new HashMap<>();
        args.put("TYPE", "user/Active?");
        args.put("keyword", ApiConstants.sessionToken);
        args.put("page", String.valueOf(page));
        args.put("timeStr", time);
        args.put("sign", SignUtil.sign(ApiConstants.sessionToken, String.valueOf(page),
                ApiConstants.appSecret, time));

        ApiClient.post((Activity) context, args, new ApiCallback() {
            @Override
            public void onError(int code, String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {

                List<ActivityItem> data = new ArrayList<>();
                ApiResult result = ResponseParser.parseActivityList(response, data);
                // hasData is worked out before the code check, so an empty page with code "0"
                // still notifies, with false and 0.
                boolean hasData = (data.size() > 0);

                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                } else {
                    // The context must implement ListLoadListener, since it is cast to receive the
                    // result.
                    if (!cancelled) {

                        // Items go in at index 0, so a page of 3 added to a list of 10 puts the
                        // new three at positions 0 to 2, ahead of the old ten.
                        list.addAll(0, data);
                        ((ListLoadListener) context).onListLoaded(hasData, data.size());
                    }
                }
            }
        });
    }

    public ActivityListLoader asListener() {
        return this;
    }
}
