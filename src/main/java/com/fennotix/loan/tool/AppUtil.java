/*
 * Serializes Stamp and Product lists to JSON arrays with the exact keys ProductParser reads, so a
 * saved list can be read back.
 */
package com.fennotix.loan.tool;

import com.fennotix.loan.model.Product;
import com.fennotix.loan.model.Stamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Writes the lists that ProductParser reads back.
 */
public class AppUtil {

    public static String registerListToJson(List<Stamp> list) {
        JSONArray items = new JSONArray();
        // A JSONException stops the loop; the entries added before it are still returned.
        try {
            for (Stamp stamp : list) {
                items.put(new JSONObject().put("label", stamp.getLabel()).put("timestamp", stamp.getTimestamp()));
            }
        } catch (JSONException e) {
            Logger.logWarn(e.getMessage());
        }
        return items.toString();
    }

    public static String recordListToJson(List<Product> list) {
        JSONArray items = new JSONArray();
        try {
            for (Product product : list) {
                // org.json drops a key whose value is null, so a null field reads back as ""
                // through optString.
                items.put(new JSONObject().put("id", product.getCode()).put("name", product.getName())
                        .put("url", product.getWebUrl()).put("icon", product.getIcon())
                        .put("func", product.getFunc()).put("put_func", product.getPutFunc()));
            }
        } catch (JSONException e) {
            Logger.logWarn(e.getMessage());
        }
        return items.toString();
    }
}
