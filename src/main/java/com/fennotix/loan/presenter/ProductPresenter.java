/*
 * Loads product lists from the backend and opens a product's detail screen. loadProducts signs the
 * request, posts it through ApiClient and, back on the UI thread, passes the parsed products to
 * the callback or shows the backend's message. openDetail guards against double taps with the
 * opening flag, logs the event, moves the product to the front of the account's stored browsing
 * records and starts ProductDetailActivity with the product in its extras.
 */
package com.fennotix.loan.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.fennotix.loan.analytics.Analytics;
import com.fennotix.loan.model.Product;
import com.fennotix.loan.parser.ProductParser;
import com.fennotix.loan.tool.AppUtil;
import com.fennotix.loan.tool.SettingsStore;
import com.fennotix.loan.userCenter.api.ApiCallback;
import com.fennotix.loan.userCenter.api.ApiClient;
import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.model.ApiResult;
import com.fennotix.loan.userCenter.util.AccountStore;
import com.fennotix.loan.userCenter.util.SignUtil;
import com.fennotix.loan.view.Pre1Activity;
import com.fennotix.loan.view.ProductDetailActivity;
import com.fennotix.loan.view.callback.ItemsCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads products for an ItemsCallback, which must be an Activity, and opens a product's detail.
 */
public class ProductPresenter {
    /**
     * Also cast to Activity in loadProducts, for the toasts and the UI-thread callbacks.
     */
    private ItemsCallback callback;
    /**
     * Set while a detail is starting, so a second tap does not open another; the screen's
     * onResume clears it through resume().
     */
    private boolean opening = false;

    public ProductPresenter(ItemsCallback callback) {
        this.callback = callback;
    }

    /**
     * Type 0 is the home's list; its answer also carries the JS fields of AppConfig.
     */
    public void loadProducts(int type) {
        // Throws ClassCastException if the callback is not an Activity.
        final Activity activity = (Activity) callback;
        String time = SignUtil.timeStamp();
        Map<String, String> args = new HashMap<>();
        args.put("TYPE", "Product/list?");
        args.put("type", String.valueOf(type));
        args.put("timeStr", time);
        // The sign covers the type and the time string together with the app secret; the same time
        // string is sent as "timeStr".
        args.put("sign", SignUtil.sign(String.valueOf(type), ApiConstants.appSecret, time));

        ApiClient.post(activity, args, new ApiCallback() {
            @Override
            public void onError(int code, String msg) {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String response) {
                List<Product> list = new ArrayList<>();
                ApiResult result = ProductParser.parseProducts(response, list);
                // Code "0" means success; any other, including "-1" for an unreadable answer, only
                // shows the message in a toast.
                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(activity, result.getMsg(), Toast.LENGTH_SHORT).show();
                } else {
                    callback.showItems(list);
                }
            }
        });
    }

    public void resume() {
        opening = false;
    }

    /**
     * Sends the event code, records the product in the account's browsing records (newest first)
     * and opens its detail.
     */
    public void openDetail(String code, Activity activity, Product product) {
        // While a detail is starting, further taps do nothing until resume() clears the flag.
        if (opening) {
            return;
        }
        opening = true;
        Analytics.trackEvent(code);
        addRecord(activity, product);

        Intent intent = new Intent(activity, ProductDetailActivity.class);
        intent.putExtra("url", product.getWebUrl());
        intent.putExtra("name", product.getName());
        intent.putExtra("icon_url", product.getIcon());
        intent.putExtra("id", product.getCode());
        intent.putExtra("sta_type", code);
        intent.putExtra("func", product.getFunc());
        intent.putExtra("put_func", product.getPutFunc());
        activity.startActivity(intent);
    }

    private static void addRecord(Context context, Product product) {
        // Records are kept per account: the key is "recordList" followed by the stored account.
        String key = "recordList" + AccountStore.getString(context, "account");
        // Pre1Activity.records is loaded from settings once and then edited in memory.
        if (Pre1Activity.records == null) {
            Pre1Activity.records = ProductParser.parseRecordList(SettingsStore.getSetting(context, key));
        }
        // Walking from the end lets remove(i) run without skipping the element that follows.
        for (int i = Pre1Activity.records.size() - 1; i >= 0; i--) {
            if (Pre1Activity.records.get(i).getCode().equals(product.getCode())) {
                Pre1Activity.records.remove(i);
            }
        }
        // Example: records [B, A, C] and a tap on A give [A, B, C], which is saved back as JSON.
        Pre1Activity.records.add(0, product);
        SettingsStore.saveSetting(context, key, AppUtil.recordListToJson(Pre1Activity.records));
    }
}
