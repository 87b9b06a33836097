/*
 * Runs on a worker thread. It reads the whole file at path into memory, then builds a request map
 * with the session token, the Base64 image, a fresh timestamp and a signature, and sends it
 * through ApiClient before parsing the reply. Only a result code of "0" leads to view.refresh(),
 * which is posted to the main looper. A refused upload or an I/O failure is only logged, so the
 * view stays as it was.
 */
package com.fennotix.loan.userCenter.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.fennotix.loan.tool.Logger;
import com.fennotix.loan.userCenter.api.ApiClient;
import com.fennotix.loan.userCenter.api.ApiConstants;
import com.fennotix.loan.userCenter.api.ResponseParser;
import com.fennotix.loan.userCenter.contract.Refreshable;
import com.fennotix.loan.userCenter.model.ApiResult;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the avatar image at path ("user/headImg?", the image in Base64) and, once the backend
 * took it, refreshes the view on the UI thread.
 */
public class UploadTask extends Thread {
    private Refreshable view;
    private String path;

    public UploadTask(Refreshable view, String path) {
        this.view = view;
        this.path = path;
    }

    @Override
    public void run() {
        try {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(path);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                image.write(buffer, 0, n);
            }
            in.close();

            String time = SignUtil.timeStamp();
            Map<String, String> args = new HashMap<>();
            args.put("TYPE", "user/headImg?");
            args.put("keyword", ApiConstants.sessionToken);
            args.put("image", Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP));
            args.put("timeStr", time);
            // The signature uses the same time value that is sent as timeStr, in the order token,
            // secret, time. The Base64 image is not part of it.
            args.put("sign", SignUtil.sign(ApiConstants.sessionToken, ApiConstants.appSecret, time));
            ApiResult result = ResponseParser.parseResult(ApiClient.send(args));
            if (!"0".equals(result.getCode())) {
                Logger.logWarn("upload refused: " + result.getMsg());
                return;
            }
            // refresh touches views, so it must run on the main thread rather than this worker
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    view.refresh();
                }
            });
        } catch (IOException e) {
            // A file missing at path also ends here, since FileNotFoundException is an
            // IOException.
            Logger.logWarn("upload failed: " + e.getMessage());
        }
    }
}
