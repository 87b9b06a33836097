/*
 * Reads the backend's JSON envelope. parseData fills an ApiResult's code and msg and returns the
 * "data" object, and each other method builds on it, copying fields into the static UserInfo and
 * ApiConstants or into a caller's list. Because parseData returns an empty object rather than
 * null, callers read fields without null checks.
 */
package com.fennotix.loan.userCenter.api;

import com.fennotix.loan.userCenter.model.ActivityItem;
import com.fennotix.loan.userCenter.model.ApiResult;
import com.fennotix.loan.userCenter.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Reads the backend's answers: {"code": "0", "msg": "...", "data": {...}}.
 */
public class ResponseParser {

    /**
     * Fills code and msg and returns the data object (empty when absent). An unreadable answer
     * gives code "-1".
     */
    public static JSONObject parseData(String response, ApiResult result) {
        try {
            // A missing code or msg reads as "", which the shown callers treat as failure since
            // only "0" is success.
            JSONObject json = new JSONObject(response);
            result.setCode(json.optString("code"));
            result.setMsg(json.optString("msg"));
            JSONObject data = json.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } catch (JSONException e) {
            // "-1" with the message "data parse failed" lets callers show it like any backend
            // error.
            result.setCode("-1");
            result.setMsg("数据解析失败");
            return new JSONObject();
        }
    }

    public static ApiResult parseResult(String response) {
        ApiResult result = new ApiResult();
        parseData(response, result);
        return result;
    }

    /**
     * On success sets the session token and the account the answer names.
     */
    public static ApiResult parseLoginResult(String response) {
        ApiResult result = new ApiResult();
        JSONObject data = parseData(response, result);
        if ("0".equals(result.getCode())) {
            // The fallback keeps the current token or account when the answer leaves that key out.
            ApiConstants.sessionToken = data.optString("session", ApiConstants.sessionToken);
            UserInfo.account = data.optString("account", UserInfo.account);
        }
        return result;
    }

    public static ApiResult parseUserInfo(String response) {
        ApiResult result = new ApiResult();
        JSONObject data = parseData(response, result);
        if ("0".equals(result.getCode())) {
            // Unlike the login, missing keys here clear the fields to "".
            UserInfo.account = data.optString("account");
            UserInfo.nickName = data.optString("nickName");
            UserInfo.headImgUrl = data.optString("headImgUrl");
        }
        return result;
    }

    public static ApiResult parseActivityList(String response, List<ActivityItem> list) {
        ApiResult result = new ApiResult();
        // A missing or non-array "list" gives null, and the loop then adds nothing.
        JSONArray items = parseData(response, result).optJSONArray("list");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject json = items.optJSONObject(i);
            ActivityItem item = new ActivityItem();
            item.title = json.optString("title");
            item.time = json.optLong("time");
            item.imageUrl = json.optString("imageUrl");
            item.linkUrl = json.optString("linkUrl");
            item.content = json.optString("content");
            item.status = json.optString("status");
            // Items are appended to the caller's list whatever the code, so repeated pages
            // accumulate in it.
            list.add(item);
        }
        return result;
    }
}
