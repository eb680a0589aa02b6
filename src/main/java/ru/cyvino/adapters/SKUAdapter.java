package ru.cyvino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.cyvino.database.model.element.ElementSKU;

/**
 * The suggestions of a SKU field: the codes ("id") of the task's SKUs. Each row shows the code
 * over the values of the element's visible SKU keys; typing keeps the SKUs whose code or visible
 * values contain the text, ignoring case. Picking a row puts its code in the field.
 */
public class SKUAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final Map<String, Map<String, String>> skuById = new HashMap<String, Map<String, String>>();
    private final List<String> visibleKeys;
    private final List<String> options;
    private List<String> shown;

    public SKUAdapter(Context context, List<Map<String, String>> skus, ElementSKU element, List<String> options) {
        this.context = context;
        // The first SKU of each code is the one described.
        for (Map<String, String> sku : skus) {
            if (!skuById.containsKey(sku.get("id"))) {
                skuById.put(sku.get("id"), sku);
            }
        }
        this.visibleKeys = element.getVisibleSKUKeys();
        this.options = options;
        this.shown = options;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public String getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        String code = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(code);
        ((TextView) view.findViewById(android.R.id.text2)).setText(describe(code));
        return view;
    }

    /**
     * The values of the visible keys, e.g. keys "name;volume" give "Water, 0.5".
     */
    private String describe(String code) {
        StringBuilder text = new StringBuilder();
        Map<String, String> sku = skuById.get(code);
        for (String key : visibleKeys) {
            String value = sku == null ? null : sku.get(key);
            if (value != null && value.length() > 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(value);
            }
        }
        return text.toString();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String> found = new ArrayList<String>();
                String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                for (String code : options) {
                    if (String.valueOf(code).toLowerCase(Locale.getDefault()).contains(typed)
                            || describe(code).toLowerCase(Locale.getDefault()).contains(typed)) {
                        found.add(code);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown = (List<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
