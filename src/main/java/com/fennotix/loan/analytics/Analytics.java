package com.fennotix.loan.analytics;

import com.fennotix.loan.tool.Logger;
import com.fennotix.loan.userCenter.api.ApiClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends events to the backend ("Stat/event?") off the UI thread; a failure is only logged.
 */
public class Analytics {

    public static void trackEvent(String id) {
        trackEvent(id, null);
    }

    public static void trackEvent(String id, String label) {
        Map<String, String> args = new HashMap<>();
        args.put("event", id);
        args.put("label", label);
        send(args);
    }

    public static void trackPhone(String staType, String productId, String phone) {
        trackRegister(staType, productId, phone, null);
    }

    /**
     * Without a flag the event is "phone" (a number seen on a product page), with one "register".
     */
    public static void trackRegister(String staType, String productId, String phone, String flag) {
        Map<String, String> args = new HashMap<>();
        args.put("event", flag == null ? "phone" : "register");
        args.put("sta_type", staType);
        args.put("id", productId);
        args.put("phone", phone);
        args.put("flag", flag);
        send(args);
    }

    private static void send(final Map<String, String> args) {
        args.put("TYPE", "Stat/event?");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiClient.send(args);
                } catch (IOException e) {
                    Logger.logWarn("event not sent: " + e.getMessage());
                }
            }
        }).start();
    }
}
