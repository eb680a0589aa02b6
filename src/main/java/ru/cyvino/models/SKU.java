/*
 * Reads product records from a task's variables JSON under sku_db.<field_db> and turns each object
 * into a string-to-string map. loadSKU finds one product by scanning for a matching "id" entry.
 * loadSKUs returns an empty list when the task is not found. A JSON error stops parsing and keeps
 * only the products read before it.
 */
package ru.cyvino.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.model.Task;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

public class SKU {

    public static Map<String, String> loadSKU(Context context, String field_db, long task_id, String id) {
        // An empty id returns null without touching the database.
        if (MAStringUtils.isEmpty(id))
            return null;
        List<Map<String, String>> products = loadSKUs(context, field_db, task_id);
        for (Map<String, String> product : products) {
            if (id.equals(product.get("id"))) {
                return product;
            }
        }
        return null;
    }

    public static List<Map<String, String>> loadSKUs(Context context, String field_db, long task_id) {
        List<Map<String, String>> products = new ArrayList<Map<String, String>>();
        Task task = Task.loadById(context, task_id);

        if (task == null)
            return products;

        try {
            String variables = task.getVariables();
            JSONObject json = new JSONObject(variables);
            // The expected shape is {"sku_db":{"<field_db>":[{"id":"7",...},...]}}, and a missing
            // key throws and is caught below.
            JSONArray sku_db = json.getJSONObject("sku_db").getJSONArray(field_db);

            int count = sku_db.length();
            for (int i = 0; i < count; i++) {
                JSONObject product_obj = sku_db.getJSONObject(i);
                products.add(parseSKU(product_obj));
            }

        } catch (JSONException e) {
            MALogger.logException(e);
        }

        return products;
    }

    private static Map<String, String> parseSKU(JSONObject product_obj) throws JSONException {
        Map<String, String> product = new HashMap<String, String>();
        for (Iterator iter = product_obj.keys(); iter.hasNext(); ) {
            String key = (String) iter.next();
            // Every value is stored in its string form, so a numeric id such as 7 becomes "7" for
            // the comparison in loadSKU.
            product.put(key, product_obj.getString(key));
        }
        return product;
    }
}
