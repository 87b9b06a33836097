/*
 * Turns the backend's product answers and stored JSON lists into Product and Stamp objects.
 * parseProducts unwraps the envelope through ResponseParser and hands the "list" text to
 * parseRecordList; every list reader goes through readArray, so missing or malformed text yields
 * an empty result instead of an exception.
 */
package com.fennotix.loan.parser;

import android.text.TextUtils;

import com.fennotix.loan.AppConfig;
import com.fennotix.loan.model.Product;
import com.fennotix.loan.model.Stamp;
import com.fennotix.loan.tool.Logger;
import com.fennotix.loan.userCenter.api.ResponseParser;
import com.fennotix.loan.userCenter.model.ApiResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Products as JSON: {"id", "name", "url", "icon", "func", "put_func"}. Empty or unreadable text
 * gives an empty list.
 */
public class ProductParser {

    /**
     * Fills list from the product answer and sets the JS fields of AppConfig that it carries.
     */
    public static ApiResult parseProducts(String response, List<Product> list) {
        ApiResult result = new ApiResult();
        JSONObject data = ResponseParser.parseData(response, result);
        // data is never null here, since parseData returns an empty object on failure; optString
        // gives a JSON array's text, which readArray then parses again.
        list.addAll(parseRecordList(data.optString("list")));
        // The four JS fields are replaced only when the answer has "putFunc"; the other three then
        // become "" if absent.
        if (data.has("putFunc")) {
            AppConfig.putFunc = data.optString("putFunc");
            AppConfig.listenerFunc = data.optString("listenerFunc");
            AppConfig.recFunc = data.optString("recFunc");
            AppConfig.recJson = data.optString("recJson");
        }
        return result;
    }

    public static List<Product> parseRecordList(String json) {
        List<Product> list = new ArrayList<>();
        JSONArray items = readArray(json);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Missing keys read as "", so an incomplete entry still yields a product with empty
            // strings rather than nulls.
            list.add(new Product(item.optString("id"), item.optString("name"), item.optString("url"),
                    item.optString("icon"), item.optString("func"), item.optString("put_func")));
        }
        return list;
    }

    public static Product findProduct(String id, String json) {
        for (Product product : parseRecordList(json)) {
            // The first product with a matching id wins; null is returned when none matches.
            if (product.getCode().equals(id)) {
                return product;
            }
        }
        return null;
    }

    public static List<Stamp> parseRegisterList(String json) {
        List<Stamp> list = new ArrayList<>();
        JSONArray items = readArray(json);
        for (int i = 0; i < items.length(); i++) {
            Stamp stamp = new Stamp();
            stamp.setLabel(items.optJSONObject(i).optString("label"));
            // A missing timestamp reads as 0.
            stamp.setTimestamp(items.optJSONObject(i).optLong("timestamp"));
            list.add(stamp);
        }
        return list;
    }

    private static JSONArray readArray(String json) {
        try {
            // Null or empty text gives an empty array without logging a warning.
            return TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            Logger.logWarn("not a JSON list: " + json);
            return new JSONArray();
        }
    }
}
