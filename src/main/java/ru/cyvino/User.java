/*
 * Holds the signed-in user's profile, tracking settings, task filters, task sorting and per-screen
 * grouping, all in one private SharedPreferences file named "UserData", and offers static helpers
 * that describe the device. Server settings come in through setFilters, setTaskSortSettings and
 * setScreensSettings. Each keeps a server copy (serverfilters,
 * serversorttasksby/serversorttasksorder, serverscreens) beside the user's copy, and replaces the
 * user's copy only when the "userfilters" flag is false or the user's copy still equals the
 * previous server copy. The grouping and sorting getters read the user's copy when that flag is
 * true and the server copy otherwise. The filterSettingsChanged and firstStart fields carry state
 * between these setters, and only setScreensSettings acts on them, so changes found by the other
 * two take effect when setScreensSettings next runs.
 */
package ru.cyvino;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.activity.FilterSettingsActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.utils.FilterLab;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.SHA1Utils;

/**
 * A single process-wide instance with no state of its own beyond two flags and a cached
 * preferences handle; every value lives in SharedPreferences, so it survives restarts and is lost
 * only through clear().
 */
public class User {


    /**
     * Name of the preferences file; getPrefs, getEmail, getPhone, isPhoneConfirmed and clear all
     * open this same file.
     */
    private static final String FILENAME = "UserData";
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static User instance = new User();
    /**
     * Raised by setFilters, setTaskSortSettings and setScreensSettings when server data differs
     * from what was stored; lowered only inside setScreensSettings, and only when
     * FORAppApplication.fragPresent is non-null.
     */
    boolean filterSettingsChanged = false;
    /**
     * Set by setFilters when getSettings returns an empty string; setScreensSettings then skips
     * the fragment change once and resets it.
     */
    boolean firstStart = false;

    public static User getInstance() {
        return instance;
    }

    /**
     * Order matters: unregisterGCM receives the username and hashed password before they are
     * cleared, because setUsername, setPassword and clear remove them. clear also empties
     * TaskListSettings.
     */
    public void logout(Context context) {
        PushController.getInstance(context).unregisterGCM(getUsername(context), getHashedPassword(context));
        setUsername(context, null);
        setPassword(context, null);
        clear(context);
    }

    public int getCompressValue(Context context){
        // Defaults to 75 when nothing has been stored.
        return getPrefs(context).getInt("compress", 75);
    }

    public void setCompressValue(Context context, int value){
        getPrefsEditor(context).putInt("compress", value).commit();
    }

    public String getComment(Context context) {
        return getPrefs(context).getString("comment", "");
    }
    public void setComment(Context context, String value) {
        getPrefsEditor(context).putString("comment", value).commit();
    }

    public void setSupportEnabled(Context context, boolean value) {
        getPrefsEditor(context).putBoolean("supportenabled", value).commit();
    }

    public boolean getSupportEnabled(Context context) {
        return getPrefs(context).getBoolean("supportenabled", false);
    }

    /**
     * Plain counter; defaults to 0 through getUnreadTickets.
     */
    public void setUnreadTickets(Context context, int value) {
        getPrefsEditor(context).putInt("unread_tickets", value).commit();
    }

    public int getUnreadTickets(Context context) {
        return getPrefs(context).getInt("unread_tickets", 0);
    }

    public void setWorkForMoney(Context context, boolean value) {
        getPrefsEditor(context).putBoolean("work_for_money", value).commit();
    }

    public boolean getWorkForMoney(Context context) {
        return getPrefs(context).getBoolean("work_for_money", false);
    }

    public void setWorkForRating(Context context, boolean value) {
        getPrefsEditor(context).putBoolean("work_for_rating", value).commit();
    }

    public boolean getWorkForRating(Context context) {
        return getPrefs(context).getBoolean("work_for_rating", false);
    }

    public void setHotTrackingTime(Context context, long value) {
        getPrefsEditor(context).putLong("hot_tracking_time", value).commit();
    }

    public long getHotTrackingTime(Context context) {
        // The default is 10 * 60 * 60000 = 36,000,000, which is ten hours if the values are
        // milliseconds, as the 60000 per minute factor suggests.
        return getPrefs(context).getLong("hot_tracking_time", 10 * 60 * 60000);
    }

    public void setMediumTrackingTime(Context context, long value) {
        getPrefsEditor(context).putLong("medium_tracking_time", value).commit();
    }

    public long getMediumTrackingTime(Context context) {
        // Same 36,000,000 default as the hot tracking time.
        return getPrefs(context).getLong("medium_tracking_time", 10 * 60 * 60000);
    }

    /**
     * Besides its own key, also overwrites the active tracking_min_distance, so the active
     * distance follows the hot value. The medium setter below does not do this.
     */
    public void setHotTrackingMinDistance(Context context, int value) {
        getPrefsEditor(context).putInt("hot_tracking_min_distance", value).commit();
        setTrackingMinDistance(context, value);
    }

    public int getHotTrackingMinDistance(Context context) {
        return getPrefs(context).getInt("hot_tracking_min_distance", 100);
    }

    /**
     * The active interval is written only when it differs from the new value, because
     * setTrackingInterval restarts tracking. Calling this with an unchanged value therefore causes
     * no restart.
     */
    public void setHotTrackingInterval(Context context, long value) {
        getPrefsEditor(context).putLong("hot_tracking_interval", value).commit();
        if (User.getInstance().getTrackingInterval(context) != value) {
            setTrackingInterval(context, value);
        }
    }

    public long getHotTrackingInterval(Context context) {
        // Default 5 * 60000 = 300,000, equal to the default of tracking_interval.
        return getPrefs(context).getLong("hot_tracking_interval", 5 * 60000);
    }

    /**
     * Commits synchronously before calling reLaunchTracking, so anything the relaunch reads back
     * from these preferences already holds the new interval.
     */
    public void setTrackingInterval(Context context, long value) {
        getPrefsEditor(context).putLong("tracking_interval", value).commit();
        FORAppApplication.getInstance().reLaunchTracking();
    }

    public long getTrackingInterval(Context context) {
        return getPrefs(context).getLong("tracking_interval", 5 * 60000);
    }

    public void setTrackingMinDistance(Context context, int value) {
        getPrefsEditor(context).putInt("tracking_min_distance", value).commit();
    }

    public int getTrackingMinDistance(Context context) {
        // Default 100, the same as the hot distance default, so both agree before anything is
        // stored.
        return getPrefs(context).getInt("tracking_min_distance", 100);
    }

    /**
     * Stores only the medium value and leaves the active tracking values untouched, unlike
     * setHotTrackingMinDistance and setHotTrackingInterval.
     */
    public void setMediumTrackingMinDistance(Context context, int value) {
        getPrefsEditor(context).putInt("medium_tracking_min_distance", value).commit();
    }

    public int getMediumTrackingMinDistance(Context context) {
        return getPrefs(context).getInt("medium_tracking_min_distance", 100);
    }

    public void setMediumTrackingInterval(Context context, long value) {
        getPrefsEditor(context).putLong("medium_tracking_interval", value).commit();
    }

    public long getMediumTrackingInterval(Context context) {
        // Default 24 * 60000 = 1,440,000.
        return getPrefs(context).getLong("medium_tracking_interval", 24 * 60000);
    }

    /**
     * Returns the code written by setCustomTaskDetails, or 0 when nothing was written; the codes
     * come from getCustomTaskCellTypeFromString.
     */
    public int getCellProjectTitleType(Context context) {
        return getPrefs(context).getInt("cell_title", 0);
    }

    public int getCellTitleType(Context context) {
        return getPrefs(context).getInt("cell_subtitle", 0);
    }

    public int getCellHintType(Context context) {
        return getPrefs(context).getInt("cell_hint", 0);
    }

    /**
     * A null object is treated as empty. cell_title maps directly, so a missing or blank title
     * gives code 0. A subtitle or hint key that is present but blank becomes "empty" (code 22),
     * while an absent key gives "" (code 0). Example: {"cell_subtitle":""} stores cell_subtitle
     * 22, but {} stores 0.
     */
    public void setCustomTaskDetails(Context context, JSONObject obj){
        if (obj == null){
            obj = new JSONObject();
        }
        String cellTitle = obj.optString("cell_title");
        String cellSubtitle = "";
        if (obj.has("cell_subtitle")){
            cellSubtitle = obj.optString("cell_subtitle");
            if (MAStringUtils.isEmpty(cellSubtitle)) {
                cellSubtitle = "empty";
            }
        }
        String cellHint = "";
        if (obj.has("cell_hint")){
            cellHint = obj.optString("cell_hint");
            if (MAStringUtils.isEmpty(cellHint)) {
                cellHint = "empty";
            }
        }


        // All three codes go through one editor and a single commit, so they are saved together.
        SharedPreferences.Editor editor = getPrefsEditor(context);
            editor.putInt("cell_title", getCustomTaskCellTypeFromString(cellTitle))
        .putInt("cell_subtitle", getCustomTaskCellTypeFromString(cellSubtitle))
        .putInt("cell_hint", getCustomTaskCellTypeFromString(cellHint))
                .commit();
    }

    /**
     * Builds a five-entry filter array, one object per criterion with "case" 0 to 4. Then it
     * decides, using the last server copy in "serverfilters", whether to replace the user's
     * "filters", and finally stores the new array as the server copy. For example,
     * available_for_work "true" becomes {"case":0,"value":0,"stringvalue":""}.
     */
    public void setFilters(Context context, JSONObject obj){

        // Detects a first start from an empty screen configuration; the flag is consumed by
        // setScreensSettings.
        if(getSettings(context).equals(""))
            firstStart = true;

        if (obj == null){
            obj = new JSONObject();
        }

        // Any JSONException skips the rest, including the update of "serverfilters", and is only
        // logged.
        JSONArray filtersArray = null;
        try {
            filtersArray = new JSONArray();

            JSONObject objAvailable = new JSONObject();
            String availableForWork = obj.optString("available_for_work", "");
            if (MAStringUtils.isEmpty(availableForWork)){
                availableForWork = "";
            }

            // Three-state code: the exact string "true" gives 0, "false" gives 1, and anything
            // else, including an absent key or "True", gives 2. The next three criteria use the
            // same mapping.
            int availableForWorkInt = 2;
            if(availableForWork.equals("true")) {
                availableForWorkInt = 0;
            }else if (availableForWork.equals("false")){
                availableForWorkInt = 1;
            }
            objAvailable.put("case", 0);
            objAvailable.put("value", availableForWorkInt);
            objAvailable.put("stringvalue", "");


            filtersArray.put(objAvailable);

            JSONObject objGeoObjects = new JSONObject();
            String hasGeoObject = obj.optString("has_geo_object", "");
            if (MAStringUtils.isEmpty(hasGeoObject)){
                hasGeoObject = "";
            }
            int hasGeoObjectInt = 2;
            if(hasGeoObject.equals("true")) {
                hasGeoObjectInt = 0;
            }else if (hasGeoObject.equals("false")){
                hasGeoObjectInt = 1;
            }
            objGeoObjects.put("case", 1);
            objGeoObjects.put("value", hasGeoObjectInt);
            objGeoObjects.put("stringvalue", "");

            filtersArray.put(objGeoObjects);

            JSONObject objGeoSectors = new JSONObject();
            String hasGeoSector = obj.optString("has_geo_sector", "");
            if (MAStringUtils.isEmpty(hasGeoSector)){
                hasGeoSector = "";
            }
            int hasGeoSectorInt = 2;
            if(hasGeoSector.equals("true")) {
                hasGeoSectorInt = 0;
            }else if (hasGeoSector.equals("false")){
                hasGeoSectorInt = 1;
            }
            objGeoSectors.put("case", 2);
            objGeoSectors.put("value", hasGeoSectorInt);
            objGeoSectors.put("stringvalue", "");

            filtersArray.put(objGeoSectors);

            JSONObject objStatusProgress = new JSONObject();
            String hasReportsInProgress = obj.optString("has_reports_in_progress", "");
            if (MAStringUtils.isEmpty(hasReportsInProgress)){
                hasReportsInProgress = "";
            }
            int reportsInProgress = 2;
            if(hasReportsInProgress.equals("true")) {
                reportsInProgress = 0;
            }else if (hasReportsInProgress.equals("false")){
                reportsInProgress = 1;
            }
            objStatusProgress.put("case", 3);
            objStatusProgress.put("value", reportsInProgress);
            objStatusProgress.put("stringvalue", "");

            filtersArray.put(objStatusProgress);

            JSONObject objName = new JSONObject();
            String nameContains = obj.optString("name_contains", "");
            if (MAStringUtils.isEmpty(nameContains)){
                nameContains = "";
            }
            // The name filter has no three-state value; value is fixed at 0 and the text goes into
            // stringvalue.
            objName.put("case", 4);
            objName.put("value", 0);
            objName.put("stringvalue", nameContains);

            filtersArray.put(objName);

            // Without user filters, "filters" is rewritten whenever the new array differs from the
            // previous server copy. A missing "serverfilters" fails to parse as an array and
            // becomes [], which never equals the five-entry array, so the first call always writes
            // and raises the flag.
            if (!getUserFiltersPresent(context)){
                JSONArray localLastFiltersArray;
                try {
                    localLastFiltersArray = new JSONArray(getPrefs(context).getString("serverfilters", ""));
                } catch (JSONException e){
                    localLastFiltersArray = new JSONArray();
                }

                if (!localLastFiltersArray.toString().equals(filtersArray.toString())){
                    getPrefsEditor(context).putString("filters", filtersArray.toString()).commit();
                    filterSettingsChanged = true;
                }

            } else {
                // With user filters, the new server array replaces "filters" only if the user's
                // array still equals the previous server copy, meaning the user has not changed
                // it. If either stored string fails to parse, both fall back to [], compare equal,
                // and the server array is written.
                JSONArray localFiltersArray;
                JSONArray localLastFiltersArray;
                try {
                    localFiltersArray = new JSONArray(getPrefs(context).getString("filters", ""));
                    localLastFiltersArray = new JSONArray(getPrefs(context).getString("serverfilters", ""));
                } catch (JSONException e){
                    localFiltersArray = new JSONArray();
                    localLastFiltersArray = new JSONArray();
                }
                boolean localFilterIsDafault = false;
                if (localFiltersArray.toString().equals(localLastFiltersArray.toString())){
                    localFilterIsDafault = true;
                }

                if (localFilterIsDafault && !filtersArray.toString().equals(localLastFiltersArray.toString())){
                    getPrefsEditor(context).putString("filters", filtersArray.toString()).commit();
                    filterSettingsChanged = true;
                }
            }
            // Saved last so that the comparisons above use the previous server copy; moving this
            // earlier would make them compare against the new array.
            getPrefsEditor(context).putString("serverfilters", filtersArray.toString()).commit();

        } catch (JSONException e) {
            MALogger.logException(e);
        }
    }
    /**
     * Same server-versus-user scheme as setFilters, for task sort field and direction. The local
     * filterSettingsChanged shadows the field, and only "this.filterSettingsChanged" affects
     * setScreensSettings. sort_direction defaults to "desc" when absent.
     */
    public void setTaskSortSettings(Context context, JSONObject obj){

        if (obj == null){
            obj = new JSONObject();
        }
        String serversorttasksby = obj.optString("sort_by", "");
        String serversorttasksorder = obj.optString("sort_direction", "desc");

        int sortBy = FilterLab.getSortTasksType(serversorttasksby);
        int sortOrder = FilterLab.getSortTasksOrder(serversorttasksorder);

        boolean filterSettingsChanged = false;

        // Missing stored values read as -1, so on the first call any code FilterLab returns other
        // than -1 counts as a change.
        if (getPrefs(context).getInt("serversorttasksby", -1) != sortBy){
            filterSettingsChanged = true;
        }
        if (getPrefs(context).getInt("serversorttasksorder", -1) != sortOrder){
            filterSettingsChanged = true;
        }

        if (!getUserFiltersPresent(context)) {
            if (filterSettingsChanged) {
                this.filterSettingsChanged = true;
            }
        }else{
            // User sort values are overwritten only when both still match the previous server
            // values. If the user changed either one, both are kept.
            int localSortBy = getPrefs(context).getInt("sorttasksby", -1);
            int localLastSortBy = getPrefs(context).getInt("serversorttasksby", -1);
            int localSortDirection = getPrefs(context).getInt("sorttasksorder", -1);
            int localLastSortDirection = getPrefs(context).getInt("serversorttasksorder", -1);
            boolean localSortIsDafault = false;
            if (localSortBy == localLastSortBy && localSortDirection == localLastSortDirection) localSortIsDafault = true;
            if (localSortIsDafault){
                getPrefsEditor(context).putInt("sorttasksby", sortBy).putInt("sorttasksorder", sortOrder).commit();
                if (filterSettingsChanged) {
                    this.filterSettingsChanged = true;
                }
            }
        }

        // Server values are saved after the comparisons above, which need the old ones.
        getPrefsEditor(context).putInt("serversorttasksby", sortBy).putInt("serversorttasksorder", sortOrder).commit();
    }

    /**
     * Turns each server screen object into integer codes under the same key names (group_by,
     * group_title, group_hint, sort_by, sort_direction). It saves these as "serverscreens" and,
     * under the same rules as setFilters, as the user's "screens", and then acts on
     * filterSettingsChanged as accumulated by all three server setters.
     */
    public void setScreensSettings(Context context, JSONArray json){

        if (json == null){
            json = new JSONArray();
        }

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < json.length(); i++){
            JSONObject obj = json.optJSONObject(i);
            // Stops at the first element that is not an object, so [obj, null, obj] keeps only the
            // first screen.
            if (obj == null) break;

            String strGroupBy = obj.optString("group_by", "");
            String strGroupTitle = obj.optString("group_title", "");
            String strGroupHint = obj.optString("group_hint", "");
            String strSortGroupsBy = "";
            JSONObject sortGroups = obj.optJSONObject("group_sort");
            // group_sort is optional; when missing, its sort fields read as "" before mapping
            // through FilterLab.
            if (sortGroups == null) sortGroups = new JSONObject();
            strSortGroupsBy = sortGroups.optString("sort_by", "");
            String strSortGroupsDirection = sortGroups.optString("sort_direction", "");
            int groupBy = FilterLab.getGroupType(strGroupBy);
            int groupTitle = FilterLab.getGroupTitleType(strGroupTitle);
            int groupHint = FilterLab.getGroupHintType(strGroupHint);
            int sortBy = FilterLab.getSortGroupType(strSortGroupsBy);
            int sortDirection = FilterLab.getSortGroupsOrder(strSortGroupsDirection);




            JSONObject toSave = new JSONObject();
            try {
                toSave.put("group_by", groupBy);
                toSave.put("group_title", groupTitle);
                toSave.put("group_hint", groupHint);
                toSave.put("sort_by", sortBy);
                toSave.put("sort_direction", sortDirection);
                jsonArray.put(toSave);
            } catch (JSONException e) {
                MALogger.logException(e);
            }
        }

        boolean filterSettingsChanged = false;
        // The change test compares the serialized new array with the stored string, so it depends
        // on key order and formatting.
        if (!getPrefs(context).getString("serverscreens", "").equals(jsonArray.toString())){
            filterSettingsChanged = true;
        }

        // Without user filters, "screens" is written only when the server data changed.
        if (!getUserFiltersPresent(context)) {
            if (filterSettingsChanged) {
                getPrefsEditor(context).putString("screens", jsonArray.toString()).commit();
                this.filterSettingsChanged = true;
            }
        }else{
            // With user filters, "screens" follows the server only if the user's copy still equals
            // the previous server copy. This write uses apply, which is asynchronous, unlike the
            // commits around it.
            String localFilters = getPrefs(context).getString("screens", "");
            String localLastFilters = getPrefs(context).getString("serverscreens", "");
            if (localFilters.equals(localLastFilters)) {
                getPrefs(context).edit().putString("screens", jsonArray.toString()).apply();
                if (filterSettingsChanged) {
                    this.filterSettingsChanged = true;
                }
            }

        }

        getPrefsEditor(context).putString("serverscreens", jsonArray.toString()).commit();

        // If fragPresent is non-null, the flag is lowered, and the screen is reset with
        // changeFragment(0, null) unless this is the first start, which only clears firstStart. If
        // fragPresent is null, the flag stays raised, so the next call acts on it again. An open
        // FilterSettingsActivity is refreshed through a Handler on the main looper, so initUi runs
        // on the main thread whatever thread called this.
        if (this.filterSettingsChanged) {
            if (FORAppApplication.fragPresent != null){
                this.filterSettingsChanged = false;
                if(firstStart)
                    firstStart = false;
                else {
                    FORAppApplication.fragPresent.changeFragment(0, null);
                }
            } else {

                if (FilterSettingsActivity.activityReference != null){
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            FilterSettingsActivity.activityReference.initUi();
                        }
                    });
                }
            }
        }
    }

    /**
     * Copies the server screens into the user's copy and lowers the flag, so the getters read
     * server values again. Task sort and "filters" are not touched.
     */
    public void resetUserFilters(Context context){
        SharedPreferences prefs = getPrefs(context);
        getPrefsEditor(context).putString("screens", prefs.getString("serverscreens", "")).commit();
        setUserFiltersPresent(context, false);
    }

    /**
     * Empties the user's screens and raises the flag. Until screens are added again, getSettings
     * returns "" and every per-screen getter returns -1.
     */
    public void clearUserFilters(Context context){
        getPrefsEditor(context).putString("screens", "").commit();
        setUserFiltersPresent(context, true);
    }

    /**
     * Written with apply and read back by canEditProfile under the same "caneditfilters" key,
     * which defaults to true.
     */
    public void setCanEditFilters(Context context, boolean value){
        getPrefsEditor(context).putBoolean("caneditfilters", value).apply();
    }

    public boolean canEditProfile(Context context){
        return getPrefs(context).getBoolean("caneditfilters", true);
    }

    /**
     * Appends an empty object, so each per-screen getter returns -1 for it until the setters below
     * fill its keys. A stored string that fails to parse is replaced by a new array holding only
     * this entry.
     */
    public void addNewScreen(Context context){

        String localScreensString = getPrefs(context).getString("screens", "");

        JSONArray localScreens;
        if (MAStringUtils.isEmpty(localScreensString)){
            localScreens = new JSONArray();
        }else {
            try {
                localScreens = new JSONArray(localScreensString);
            } catch (Exception e){
                localScreens = new JSONArray();
            }
        }
        JSONObject newObject = new JSONObject();

        localScreens.put(newObject);
        getPrefsEditor(context).putString("screens", localScreens.toString()).apply();
    }

    /**
     * Returns without saving when "screens" is empty, fails to parse, or has no entry at the
     * index; for example, a two-entry array accepts screen 0 or 1. It writes only the user's copy,
     * which the getters read only while the "userfilters" flag is true.
     */
    public void setUserGroupBy(Context context, int screen, int groupBy){
        String localScreensString = getPrefs(context).getString("screens", "");

        JSONArray localScreens;
        if (MAStringUtils.isEmpty(localScreensString)){
           return;
        }else {
            try {
                localScreens = new JSONArray(localScreensString);
                if (screen + 1 > localScreens.length()) return;
            } catch (JSONException e){
                return;
            }
        }

        // Rebuilds the array, putting the new value into the selected entry. If any element is not
        // an object, getJSONObject throws, the exception is swallowed, and nothing is saved.
        try {
            // create json array
            JSONArray jsonArray = new JSONArray();
            // for each item in the json array
            for(int i = 0; i < localScreens.length(); i++) {
                JSONObject jsonObject = localScreens.getJSONObject(i);

                // add json/bundle object to json array
                if (i == screen){
                    jsonObject.put("group_by", groupBy);
                }
                jsonArray.put(jsonObject);
            }

            getPrefsEditor(context).putString("screens", jsonArray.toString()).apply();
        } catch(JSONException e){ }
    }

    /**
     * Same checks and rebuild as setUserGroupBy, writing "group_title" instead.
     */
    public void setUserGroupTitle(Context context, int screen, int groupTitle){
        String localScreensString = getPrefs(context).getString("screens", "");

        JSONArray localScreens;
        if (MAStringUtils.isEmpty(localScreensString)){
            return;
        }else {
            try {
                localScreens = new JSONArray(localScreensString);
                if (screen + 1 > localScreens.length()) return;
            } catch (JSONException e){
                return;
            }
        }

        try {
            // create json array
            JSONArray jsonArray = new JSONArray();
            // for each item in the json array
            for(int i = 0; i < localScreens.length(); i++) {
                JSONObject jsonObject = localScreens.getJSONObject(i);

                // add json/bundle object to json array
                if (i == screen){
                    jsonObject.put("group_title", groupTitle);
                }
                jsonArray.put(jsonObject);
            }

            getPrefsEditor(context).putString("screens", jsonArray.toString()).apply();
        } catch(JSONException e){ }
    }

    /**
     * Same checks and rebuild as setUserGroupBy, writing "group_hint" instead.
     */
    public void setUserGroupHint(Context context, int screen, int groupHint){
        String localScreensString = getPrefs(context).getString("screens", "");

        JSONArray localScreens;
        if (MAStringUtils.isEmpty(localScreensString)){
            return;
        }else {
            try {
                localScreens = new JSONArray(localScreensString);
                if (screen + 1 > localScreens.length()) return;
            } catch (JSONException e){
                return;
            }
        }

        try {
            // create json array
            JSONArray jsonArray = new JSONArray();
            // for each item in the json array
            for(int i = 0; i < localScreens.length(); i++) {
                JSONObject jsonObject = localScreens.getJSONObject(i);

                // add json/bundle object to json array
                if (i == screen){
                    jsonObject.put("group_hint", groupHint);
                }
                jsonArray.put(jsonObject);
            }

            getPrefsEditor(context).putString("screens", jsonArray.toString()).apply();
        } catch(JSONException e){ }
    }

    /**
     * Same checks and rebuild as setUserGroupBy, writing the per-screen "sort_by".
     */
    public void setUserSortGroupBy(Context context, int screen, int sortBy){
        String localScreensString = getPrefs(context).getString("screens", "");

        JSONArray localScreens;
        if (MAStringUtils.isEmpty(localScreensString)){
            return;
        }else {
            try {
                localScreens = new JSONArray(localScreensString);
                if (screen + 1 > localScreens.length()) return;
            } catch (JSONException e){
                return;
            }
        }

        try {
            // create json array
            JSONArray jsonArray = new JSONArray();
            // for each item in the json array
            for(int i = 0; i < localScreens.length(); i++) {
                JSONObject jsonObject = localScreens.getJSONObject(i);

                // add json/bundle object to json array
                if (i == screen){
                    jsonObject.put("sort_by", sortBy);
                }
                jsonArray.put(jsonObject);
            }

            getPrefsEditor(context).putString("screens", jsonArray.toString()).apply();
        } catch(JSONException e){ }
    }

    /**
     * Same checks and rebuild as setUserGroupBy, writing the per-screen "sort_direction".
     */
    public void setUserSortGroupsOrder(Context context, int screen, int sortOrder){
        String localScreensString = getPrefs(context).getString("screens", "");

        JSONArray localScreens;
        if (MAStringUtils.isEmpty(localScreensString)){
            return;
        }else {
            try {
                localScreens = new JSONArray(localScreensString);
                if (screen + 1 > localScreens.length()) return;
            } catch (JSONException e){
                return;
            }
        }

        try {
            // create json array
            JSONArray jsonArray = new JSONArray();
            // for each item in the json array
            for(int i = 0; i < localScreens.length(); i++) {
                JSONObject jsonObject = localScreens.getJSONObject(i);

                // add json/bundle object to json array
                if (i == screen){
                    jsonObject.put("sort_direction", sortOrder);
                }
                jsonArray.put(jsonObject);
            }

            getPrefsEditor(context).putString("screens", jsonArray.toString()).apply();
        } catch(JSONException e){ }
    }

    /**
     * Stores the user's task sort field; getSortTasksBy reads it only while the "userfilters" flag
     * is true.
     */
    public void setUserSortTasksBy(Context context, int sortBy){
        getPrefsEditor(context).putInt("sorttasksby", sortBy).apply();
    }

    public void setUserSortTasksOrder(Context context, int sortOrder){
        getPrefsEditor(context).putInt("sorttasksorder", sortOrder).apply();
    }

    /**
     * Returns the raw screens JSON from whichever copy is active, or "" when that copy was never
     * stored; setFilters treats "" as a first start.
     */
    public String getSettings(Context context){
        if (getUserFiltersPresent(context))
            return getPrefs(context).getString("screens", "");
        return getPrefs(context).getString("serverscreens", "");
    }

    /**
     * Stores the string unchecked; readers that fail to parse it fall back to -1 or an empty
     * array.
     */
    public void setUserSettings(Context context, String settings){
        getPrefsEditor(context).putString("screens", settings).apply();
    }

    /**
     * Returns -1 when the active copy is empty, fails to parse, has no entry at the index, or
     * lacks the key. Example: with serverscreens [{"group_by":2}] and no user filters, screen 0
     * gives 2 and screen 1 gives -1.
     */
    public int getGroupBy(Context context, int screen){
        String settingsString;
        if (getUserFiltersPresent(context))
             settingsString = getPrefs(context).getString("screens", "");
        else {
            settingsString = getPrefs(context).getString("serverscreens", "");
        }
        if (MAStringUtils.isEmpty(settingsString)) return -1;

        try {
            // create json array
            JSONArray settings = new JSONArray(settingsString);
            if (screen + 1 > settings.length()) return -1;
            JSONObject firstScreen = settings.getJSONObject(screen);
            return firstScreen.optInt("group_by", -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * Same lookup and -1 fallbacks as getGroupBy, for "group_title".
     */
    public int getGroupTitle(Context context, int screen){
        String settingsString;
        if (getUserFiltersPresent(context))
            settingsString = getPrefs(context).getString("screens", "");
        else {
            settingsString = getPrefs(context).getString("serverscreens", "");
        }
        if (MAStringUtils.isEmpty(settingsString)) return -1;

        try {
            JSONArray settings = new JSONArray(settingsString);
            if (screen + 1 > settings.length()) return -1;
            JSONObject firstScreen = settings.getJSONObject(screen);
            return firstScreen.optInt("group_title", -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * Same lookup and -1 fallbacks as getGroupBy, for "group_hint".
     */
    public int getGroupHint(Context context, int screen){
        String settingsString;
        if (getUserFiltersPresent(context))
            settingsString = getPrefs(context).getString("screens", "");
        else {
            settingsString = getPrefs(context).getString("serverscreens", "");
        }
        if (MAStringUtils.isEmpty(settingsString)) return -1;

        try {
            JSONArray settings = new JSONArray(settingsString);
            if (screen + 1 > settings.length()) return -1;
            JSONObject firstScreen = settings.getJSONObject(screen);
            return firstScreen.optInt("group_hint", -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * Same lookup and -1 fallbacks as getGroupBy, for the per-screen "sort_by".
     */
    public int getSortGroupsBy(Context context, int screen){
        String settingsString;
        if (getUserFiltersPresent(context))
            settingsString = getPrefs(context).getString("screens", "");
        else {
            settingsString = getPrefs(context).getString("serverscreens", "");
        }
        if (MAStringUtils.isEmpty(settingsString)) return -1;

        try {
            JSONArray settings = new JSONArray(settingsString);
            if (screen + 1 > settings.length()) return -1;
            JSONObject firstScreen = settings.getJSONObject(screen);
            return firstScreen.optInt("sort_by", -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * Same lookup and -1 fallbacks as getGroupBy, for the per-screen "sort_direction".
     */
    public int getSortGroupsOrder(Context context, int screen){
        String settingsString;
        if (getUserFiltersPresent(context))
            settingsString = getPrefs(context).getString("screens", "");
        else {
            settingsString = getPrefs(context).getString("serverscreens", "");
        }
        if (MAStringUtils.isEmpty(settingsString)) return -1;

        try {
            JSONArray settings = new JSONArray(settingsString);
            if (screen + 1 > settings.length()) return -1;
            JSONObject firstScreen = settings.getJSONObject(screen);
            return firstScreen.optInt("sort_direction", -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * Both copies default to 3, so the result is 3 until either one is stored.
     */
    public int getSortTasksBy(Context context){
        if (getUserFiltersPresent(context))
            return getPrefs(context).getInt("sorttasksby", 3);
        return getPrefs(context).getInt("serversorttasksby", 3);
    }

    /**
     * Both copies default to 0.
     */
    public int getSortTasksOrder(Context context){
        if (getUserFiltersPresent(context))
            return getPrefs(context).getInt("sorttasksorder", 0);
        return getPrefs(context).getInt("serversorttasksorder", 0);
    }

    /**
     * Committed synchronously; this flag decides which copy every grouping and sorting getter
     * reads, and how the server setters treat the user's copy.
     */
    public void setUserFiltersPresent(Context context, boolean userFiltersPresent){
        getPrefsEditor(context).putBoolean("userfilters", userFiltersPresent).commit();
    }

    public boolean getUserFiltersPresent(Context context){
        return getPrefs(context).getBoolean("userfilters", false);
    }

    public void setDoTrackUser(Context context, boolean value) {
        getPrefsEditor(context).putBoolean("doTrackUser", value).commit();
    }

    public boolean getDoTrackUser(Context context) {
        return getPrefs(context).getBoolean("doTrackUser", false);
    }

    /**
     * Returns 0 when no id has been stored.
     */
    public int getUserId(Context context) {
        return getPrefs(context).getInt("user_id", 0);
    }

    public void setUserId(Context context, int value) {
        getPrefsEditor(context).putInt("user_id", value).commit();
    }

    public boolean stopWithdrawals(Context context){
        return getPrefs(context).getBoolean("stop_withdrawals", false);
    }

    public void setStopWithdrawals(Context context, boolean value){
        getPrefsEditor(context).putBoolean("stop_withdrawals", value).commit();
    }

    public void setLastSuccessfulSync(Context context) {
        // Records the current wall-clock time in milliseconds; getLastSuccessfulSync returns 0
        // until this is called.
        getPrefsEditor(context).putLong("last_successful_sync", System.currentTimeMillis()).commit();
    }

    public long getLastSuccessfulSync(Context context) {
        return getPrefs(context).getLong("last_successful_sync", 0);
    }


    public String getUsername(Context context) {
        // Returns null when no user is signed in, which is also what logout leaves behind.
        return getPrefs(context).getString("username", null);
    }

    public void setUsername(Context context, String value) {
        getPrefsEditor(context).putString("username", value).commit();
    }

    public String getPassword(Context context) {
        // Returns null unless a value is stored under "password", a key that setPassword removes.
        return getPrefs(context).getString("password", null);
    }
    public String getHashedPassword(Context context) {
        // Returns null before setPassword runs with a non-null value and after logout.
        return getPrefs(context).getString("hashed", null);
    }

    /**
     * A null value stores a null hash; SharedPreferences treats putString with null like remove,
     * so both keys end up absent.
     */
    public void setPassword(Context context, String value) {
        String hashed = null;
        if (value == null) {
            hashed = null;
        } else {
            hashed = SHA1Utils.SHA1(value);
        }
        // Only the hash is kept, for the push unregistration at logout; the clear text is not
        // stored, and one left by an earlier version is removed.
        getPrefsEditor(context).remove("password").putString("hashed", hashed).commit();
    }

    public String getFirstName(Context context) {
        return getPrefs(context).getString("firstName", null);
    }
    public void setFirstName(Context context, String value) {
        getPrefsEditor(context).putString("firstName", value).commit();
    }

    public String getLastName(Context context) {
        return getPrefs(context).getString("lastName", null);
    }

    public int getSex(Context context) {
        // Returns 0 when no value has been stored.
        return getPrefs(context).getInt("sex", 0);
    }

    public long getBirthday(Context context) {
        // Returns 0 when no birthday has been stored.
        return getPrefs(context).getLong("birthday", 0);
    }

    public void setLastName(Context context, String value) {
        getPrefsEditor(context).putString("lastName", value).commit();
    }

    public int getCurrentBalance(Context context) {
        return getPrefs(context).getInt("currentBalance", 0);
    }
    public void setCurrentBalance(Context context, int value) {
        getPrefsEditor(context).putInt("currentBalance", value).commit();
    }

    public int getRating(Context context) {
        return getPrefs(context).getInt("rating", 0);
    }

    public void setRating(Context context, int value) {
        getPrefsEditor(context).putInt("rating", value).commit();
    }

    public void setSex(Context context, int value) {
        getPrefsEditor(context).putInt("sex", value).commit();
    }
    public void setBirthday(Context context, long value) {
        getPrefsEditor(context).putLong("birthday", value).commit();
    }

    public void setPhone(Context context, String value) {
        getPrefsEditor(context).putString("phone", value).commit();
    }

    public void setEmail(Context context, String value) {
        getPrefsEditor(context).putString("email", value).commit();
    }

    public String getEmail(Context context) {
        // Opens the same "UserData" file directly instead of using the cached handle; returns ""
        // when no email has been stored.
        return context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).getString("email", "");
    }

    public String getPhone(Context context) {
        return context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).getString("phone", "");
    }

    public boolean isPhoneConfirmed(Context context) {
        // True only when a value is stored and it is not the literal string "null". The "null"
        // default makes a missing key read as unconfirmed, and setPhoneConfirmed(context, null)
        // removes the key.
        return !context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).getString("phoneConfirmed", "null").equals("null");
    }

    public void setPhoneConfirmed(Context context, String phone){
        getPrefsEditor(context).putString("phoneConfirmed", phone).commit();
    }

    public void setYandex(Context context, String yandex) {
        getPrefsEditor(context).putString("yandex", yandex).commit();
    }

    public void setWebmoney(Context context, String webmoney) {
        getPrefsEditor(context).putString("webmoney", webmoney).commit();
    }

    public boolean hasYandex(Context context) {
        // Both an empty string and the literal string "null" count as absent.
        String yandex = getPrefs(context).getString("yandex", "");
        return !yandex.equals("") && !yandex.equals("null");
    }

    public boolean hasWebmoney(Context context) {
        String webmoney = getPrefs(context).getString("webmoney", "");
        return !webmoney.equals("") && !webmoney.equals("null");
    }

    /**
     * Each constant names one counter, stored under "stat" plus a suffix, for example ACCEPTED
     * under "statAccepted".
     */
    public static enum Stat {
        TOTAL, ACCEPTED, REJECTED, PENDING;
    }

    public int getStatParam(Context context, Stat stat) {
        // Counters default to 0.
        return getPrefs(context).getInt("stat" + statParamToString(stat), 0);
    }

    public void setStatParam(Context context, Stat param, int value) {
        getPrefsEditor(context).putInt("stat" + statParamToString(param), value).commit();
    }

    /**
     * Maps a constant to its key suffix; every current constant has a case, and the default throws
     * for any constant added later without one.
     */
    private String statParamToString(Stat param) {
        String suffix;
        switch (param) {
            case TOTAL:
                suffix = "Total";
                break;
            case ACCEPTED:
                suffix = "Accepted";
                break;
            case REJECTED:
                suffix = "Rejected";
                break;
            case PENDING:
                suffix = "Pending";
                break;
            default:
                throw new IllegalArgumentException("Wrong param");
        }
        return suffix;
    }

    /**
     * Each call returns a new editor, so each setter saves only its own edits; chained puts are
     * grouped only within one call.
     */
    private SharedPreferences.Editor getPrefsEditor(Context context) {
        return getPrefs(context).edit();
    }

    /**
     * Cached from the first Context passed in, and the same handle is returned for every later
     * Context.
     */
    SharedPreferences preferences;
    public SharedPreferences getPrefs(Context context){
        if (preferences == null)
            preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return preferences;
    }


    /**
     * Only starts the profile request; the result goes to the callback, and this method stores
     * nothing.
     */
    public void update(Context context, RequestCallBack callBack) {
        AndroidAPIManager.getInstance(context).getProfile(callBack);
    }

    /**
     * Wipes every key in "UserData", including the server and user filter copies and the
     * "userfilters" flag. getSharedPreferences returns one shared object per file name, so the
     * cached preferences handle sees the cleared state.
     */
    private void clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        TaskListSettings.clear(context);
    }

    /**
     * Avoids repeating the manufacturer. For example, manufacturer "Foo" with model "Foo X1" gives
     * "Foo X1", and with model "X1" gives "Foo X1". The prefix check is case-sensitive.
     */
    public static String getPhoneModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public String getUserToken(Context context) {
        return getPrefs(context).getString("user_token", "");
    }

    public void setUserToken(Context context, String token) {
        getPrefsEditor(context).putString("user_token", token).commit();
    }

    /**
     * Reads the first line of uuid.txt in the public external "FORApp" folder, creating the folder
     * if needed. It returns "" when the file is missing or any exception occurs, and null when the
     * file exists but is empty, since readLine returns null then.
     */
    public String getLocalSavedUUID() {
        File folder = Environment
                .getExternalStoragePublicDirectory("FORApp");
        String savedUuid = "";
        try {
            folder.mkdirs();

            File saveFile = new File(folder, "uuid.txt");
            if (saveFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(saveFile));
                savedUuid = br.readLine();
                br.close();

            }
        } catch (Exception e) {
        }
        return savedUuid;
    }

    /**
     * Builds "android_" plus a random UUID and appends it to uuid.txt without a line break. On an
     * IOException the trace is printed and the id is still returned, so the caller can get an id
     * that was not written to disk.
     */
    public String generateDeviceUUID(Context context) {
        String uuid = "android_" + UUID.randomUUID().toString();

        File folder = Environment
                .getExternalStoragePublicDirectory("FORApp");

        try {

            folder.mkdirs();

            File saveFile = new File(folder, "uuid.txt");
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }

            BufferedWriter out = new BufferedWriter(new FileWriter(saveFile, true));
            try {
                out.append(uuid);
            } finally {
                out.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return uuid;
    }

    public String getDeviceUUID(Context context) {
        // Uses a separate preferences file, so clear() at logout does not remove this id; returns
        // "" when it is absent.
        SharedPreferences prefs = context.getSharedPreferences("forappdeviceid", Context.MODE_PRIVATE);
        return prefs.getString("forappid", "");

    }
    public String getPlatform() {
        // Model and OS release joined by a space, for example a model "X1" on release "9" gives
        // "X1 9".
        return Build.MODEL + " " + Build.VERSION.RELEASE;
    }

    /**
     * Adds the prefix only when the release string lacks one; for example "9" becomes "Android 9",
     * while "android 9" is returned unchanged.
     */
    public static String getOSVersion(){
        String os = Build.VERSION.RELEASE;
        if (os.startsWith("Android") || os.startsWith("android")){
            return os;
        }
        return "Android " + os;
    }

    public static String getPhoneVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * Formats the default display's width and height as "WIDTHxHEIGHT", for example "1080x1920".
     */
    public static String getPhoneDimensions(Context context){

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();  // deprecated
        int height = display.getHeight();  // deprecated

        return String.format("%dx%d", width, height);
    }



    /**
     * Returns "" when the package lookup fails.
     */
    public static String getAppVersion(Context context){
        try {
            String pkg = context.getPackageName();
            return context.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setLastSyncReserved(Context context, long timestamp) {
        // Stores a timestamp supplied by the caller, unlike setLastSuccessfulSync, which uses the
        // current time; reads default to 0.
        getPrefsEditor(context).putLong("last_res_sync", timestamp).commit();
    }

    public long getLastSyncReserved(Context context) {
        return getPrefs(context).getLong("last_res_sync", 0L);
    }

    public int getRadius(Context context) {
        // Defaults to 100 when nothing has been stored.
        return getPrefs(context).getInt("radius", 100);
    }

    public void setRadius(Context context, int radius) {
        getPrefsEditor(context).putInt("radius", radius).commit();
    }


    public void setPayMethods(Context context, JSONArray value){
        // A null array is stored as "[]", so getPayMethods returns an empty array instead of
        // failing.
        getPrefsEditor(context).putString("pay_methods", value == null ? "[]" : value.toString()).commit();
    }

    /**
     * Throws JSONException if the stored string does not parse as an array; a missing key parses
     * the "[]" default.
     */
    public JSONArray getPayMethods(Context context) throws JSONException {
        return new JSONArray(getPrefs(context).getString("pay_methods", "[]"));
    }

    /**
     * Maps a field path to a cell code from 1 to 23 by exact, case-sensitive comparison. Both ""
     * and any unrecognized string give 0. "empty" gives 22, the value setCustomTaskDetails uses
     * for a subtitle or hint that is present but blank.
     */
    private int getCustomTaskCellTypeFromString(String string){
        //local default
        if (string.equals(""))
            return 0;
        else if (string.equals("project.title"))
            return 1;
        else if (string.equals("project.description"))
            return 2;
        else if (string.equals("project.id"))
            return 3;
        else if (string.equals("geo_object.title"))
            return 4;
        else if (string.equals("geo_object.address"))
            return 5;
        else if (string.equals("geo_object.country"))
            return 6;
        else if (string.equals("geo_object.city"))
            return 7;
        else if (string.equals("geo_object.street"))
            return 8;
        else if (string.equals("geo_object.id"))
            return 9;
        else if (string.equals("geo_sector.title"))
            return 10;
        else if (string.equals("geo_sector.address"))
            return 11;
        else if (string.equals("geo_sector.country"))
            return 12;
        else if (string.equals("geo_sector.city"))
            return 13;
        else if (string.equals("geo_sector.street"))
            return 14;
        else if (string.equals("geo_sector.id"))
            return 15;
        else if (string.equals("reservation.start_date"))
            return 16;
        else if (string.equals("reservation.stop_date"))
            return 17;
        else if (string.equals("bundle"))
            return 18;
        else if (string.equals("id"))
            return 19;
        else if (string.equals("priority"))
            return 20;
        else if (string.equals("title"))
            return 21;
        else if (string.equals("empty"))
            return 22;
        else if (string.equals("description"))
            return 23;
        else return 0;
    }
}
