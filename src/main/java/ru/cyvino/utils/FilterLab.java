/*
 * Holds the app's filter list in a static list, restores it from shared preferences as JSON and
 * writes it back, and maps server field codes to small integer types. loadFilters must run before
 * getFilters or isFilersEnabled, because the list stays null until then. It reads the user's saved
 * "filters" entry when User reports one, otherwise the "serverfilters" entry, and falls back to
 * five defaults when nothing is stored. saveFilters writes only under "filters". The group lookup
 * methods return -1 for a code they don't know.
 */
package ru.cyvino.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.User;

public class FilterLab {
    /**
     * Single shared instance, created by getInstance. The filter list below is static too, so
     * every caller sees the same list whichever instance it holds.
     */
    private static FilterLab filterLab;
    /**
     * Null until loadFilters runs. loadFilters replaces it with a new list on each call, so a
     * reference taken earlier from getFilters keeps pointing at the old list.
     */
    private static ArrayList<Filter> filters;

    private FilterLab() {
    }

    /**
     * Returns the live list, not a copy, so edits made through it are exactly what saveFilters
     * writes.
     */
    public ArrayList<Filter> getFilters() {
        return filters;
    }

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static FilterLab getInstance(Context c) {
        if (filterLab == null) {
            filterLab = new FilterLab();
        }
        return filterLab;
    }

    /**
     * True as soon as one filter differs from the default state that loadFilters gives; an empty
     * list gives false. Example: cases 0 to 3 with values 2, 2, 0, 2 return true at the third
     * filter.
     */
    public boolean isFilersEnabled() {
        for (Filter filter : filters) {
            // case 4 is enabled by a non-empty string value, the others by any value but 2
            if (filter.caseId == 4) {
                if (!filter.stringValue.isEmpty()) {
                    return true;
                }
            } else if (
                    filter.value != 2) {
                return true;
            }
        }
        return false;
    }

    public void loadFilters(Context context) {
        // A fresh list is made on every call, so loading twice never duplicates entries.
        filters = new ArrayList<Filter>();
        SharedPreferences pref = User.getInstance().getPrefs(context);
        String filtersSaved;
        // The user's own saved filters take priority over the server-supplied set.
        if (User.getInstance().getUserFiltersPresent(context)) {
            filtersSaved = pref.getString("filters", "");
        } else {
            filtersSaved = pref.getString("serverfilters", "");
        }
        // An empty stored string, including a key that was never written, means nothing was saved,
        // so the defaults below are used.
        if (!filtersSaved.equals("")) {
            try {
                // Each element must carry "case", "value" and "stringvalue". A missing or mistyped
                // key throws JSONException, which stops the loop: the list keeps only the elements
                // read before the bad one, and no defaults are added.
                JSONArray array = new JSONArray(filtersSaved);
                Filter filter;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    filter = new Filter();
                    int c = object.getInt("case");
                    int v = object.getInt("value");
                    String sv = object.getString("stringvalue");
                    filter.caseId = c;
                    filter.value = v;
                    filter.stringValue = sv;
                    filters.add(filter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Five separate default filters are added, cases 0 to 4, each with value 2 and an
            // empty stringValue.
            for (int i = 0; i < 5; i++) {
                Filter filter = new Filter();
                filter.caseId = i;
                filter.value = 2;
                filter.stringValue = "";
                filters.add(filter);
            }
        }
    }

    public void saveFilters(Context context) {
        SharedPreferences pref = User.getInstance().getPrefs(context);
        // Each filter becomes an object with the same three keys that loadFilters reads, kept in
        // list order.
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < filters.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("case", filters.get(i).caseId);
                object.put("value", filters.get(i).value);
                object.put("stringvalue",
                           filters.get(i).stringValue);
                array.put(object);
            }
            // commit writes synchronously. If a put throws, this line is skipped and the stored
            // value stays as it was.
            pref.edit().putString("filters",
                                  array.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps a grouping field code to a type, from "project.id" as 0 through
     * "reservation.stop_date.month" as 7. The empty string and any unlisted code give -1. Example:
     * "bundle" gives 2. A null code throws NullPointerException from equals.
     */
    public static int getGroupType(String groupCode) {
        int e = -1;
        if (groupCode.equals("")) {
            e = -1;
        } else {
            if (groupCode.equals("project.id")) {
                e = 0;
            } else if (groupCode.equals("geo_object.id")) {
                e = 1;
            } else if (groupCode.equals("bundle")) {
                e = 2;
            } else if (groupCode.equals("geo_sector.id")) {
                e = 3;
            } else if (groupCode.equals("reservation.start_date.day")) {
                e = 4;
            } else if (groupCode.equals("reservation.start_date.month")) {
                e = 5;
            } else if (groupCode.equals("reservation.stop_date.day")) {
                e = 6;
            } else if (groupCode.equals("reservation.stop_date.month")) {
                e = 7;
            }
        }
        return e;
    }

    /**
     * Same scheme for title fields: 24 codes numbered 0 to 23 in the order tested, and -1 for
     * empty or unknown codes. The numbers differ from getGroupType for the same code; for example,
     * "project.id" is 0 there and 5 here.
     */
    public static int getGroupTitleType(String titleCode) {
        int e = -1;
        if (titleCode.equals(""))
            return -1;
        else {
            if (titleCode.equals("geo_object.city")) {
                e = 0;
            } else if (titleCode.equals("geo_object.title")) {
                e = 1;
            } else if (titleCode.equals("project.title")) {
                e = 2;
            } else if (titleCode.equals("bundle")) {
                e = 3;
            } else if (titleCode.equals("project.description")) {
                e = 4;
            } else if (titleCode.equals("project.id")) {
                e = 5;
            } else if (titleCode.equals("geo_object.id")) {
                e = 6;
            } else if (titleCode.equals("geo_sector.id")) {
                e = 7;
            } else if (titleCode.equals("geo_object.address")) {
                e = 8;
            } else if (titleCode.equals("geo_object.country")) {
                e = 9;
            } else if (titleCode.equals("geo_object.street")) {
                e = 10;
            } else if (titleCode.equals("geo_sector.title")) {
                e = 11;
            } else if (titleCode.equals("geo_sector.address")) {
                e = 12;
            } else if (titleCode.equals("geo_sector.country")) {
                e = 13;
            } else if (titleCode.equals("geo_sector.city")) {
                e = 14;
            } else if (titleCode.equals("geo_sector.street")) {
                e = 15;
            } else if (titleCode.equals("reservation.start_date.day")) {
                e = 16;
            } else if (titleCode.equals("reservation.start_date.day_of_week")) {
                e = 17;
            } else if (titleCode.equals("reservation.start_date")) {
                e = 18;
            } else if (titleCode.equals("reservation.start_date.month")) {
                e = 19;
            } else if (titleCode.equals("reservation.stop_date.day")) {
                e = 20;
            } else if (titleCode.equals("reservation.stop_date.day_of_week")) {
                e = 21;
            } else if (titleCode.equals("reservation.stop_date")) {
                e = 22;
            } else if (titleCode.equals("reservation.stop_date.month")) {
                e = 23;
            }
        }
        return e;
    }

    /**
     * An empty hint maps to 24, one past the highest title type. This lets callers tell "no hint"
     * apart from an unknown code, which still gives -1 through getGroupTitleType.
     */
    public static int getGroupHintType(String hintCode) {
        int e;
        if (hintCode.equals(""))
            return 24;
        else {
            e = getGroupTitleType(hintCode);
        }
        return e;
    }

    //sorts

    public static int getSortGroupType(String s) {

        // Sort-by-group codes share the title numbering; for example, "geo_sector.city" gives 14.
        return getGroupTitleType(s);
    }

    /**
     * Only the exact string "asc" gives 1. "desc", any other text and the empty string all give 0.
     */
    public static int getSortGroupsOrder(String s) {
        int e;
        if (s.equals("asc"))
            e = 1;
        else
            e = 0;
        return e;
    }

    /**
     * Unrecognised codes fall back to 3, the same value as "priority", so the two can't be told
     * apart from the result.
     */
    public static int getSortTasksType(String s) {
        int e;


        if (s.equals("reports.count"))
            e = 1;
        else if (s.equals("updated_at"))
            e = 2;
        else if (s.equals("priority"))
            e = 3;
        else if (s.equals("title"))
            e = 4;
        else if (s.equals("created_at"))
            e = 5;
        else
            e = 3;

        return e;
    }

    /**
     * Same rule as getSortGroupsOrder: 1 for "asc", 0 for anything else.
     */
    public static int getSortTasksOrder(String s) {
        int e;

        if (s.equals("asc"))
            e = 1;
        else
            e = 0;

        return e;
    }

}
