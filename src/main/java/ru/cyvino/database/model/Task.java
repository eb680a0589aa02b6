/*
 * Models one task record and moves it between three forms: a server JSON object, a row in the
 * tasks table behind ProjectContentProvider, and an in-memory object that can be filtered by text
 * and sorted. The JSON constructor fills fields through fillWithJSON, then compares with any
 * stored copy of the same id to settle the reservation and the availability status. The Cursor
 * constructor fills through fillWithCursor and then pulls the reservation and geo records by their
 * ids. getContentValues and fillWithCursor share one set of column names, so a field added to one
 * must be added to the other and to the table. saveToDB writes the task row and then its attached
 * reservation, geo object, geo sector and scenario, while nested comparators supply sort orders.
 */
package ru.cyvino.database.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Comparator;

import org.apache.commons.lang3.BooleanUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.FORAppApplication;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.table.ReportsTable;
import ru.cyvino.database.table.ScenariosTable;
import ru.cyvino.database.table.TasksTable;
import ru.cyvino.utils.MAStringUtils;

public class Task extends DBObject {
    /**
     * Server id, also written as the _id column; 0 is treated as no task by loadById and is
     * skipped by contains.
     */
    private long id;
    private long projectId;
    private String projectTitle;
    private String projectDescription;
    private long createdAt;
    private long updatedAt;
    private long lastSyncAt;
    /**
     * From JSON this is reservation_expired_at scaled by 1000, and it is stored in
     * reserve_expire_at as is, so a row already holds the scaled value.
     */
    private long reserveExpireAt;
    private int payment;
    private int ratingAward;
    private String title;
    private String description;
    private int userId;
    private int reportsPerUser;
    /**
     * Raw variables text from variables_string, "{}" when the server omits it; kept as a string
     * and only searched by contains.
     */
    private String variables;
    /**
     * True when a geo object or geo sector came with the JSON; in the Cursor constructor it
     * decides whether the geo ids are looked up at all.
     */
    private boolean geo;
    /**
     * Settled in the JSON constructor from the stored value and the isReport flag; persisted by
     * enum name.
     */
    private AvailabilityStatus availabilityStatus;

    /**
     * Not read from JSON or the cursor and not written to ContentValues, so it only holds what
     * setServerSort put on this instance.
     */
    private int serverSort;

    /**
     * Null means not reserved; set from the JSON reservation object or loaded by task id from the
     * database.
     */
    public Reservation reservation;

    private GeoObject geoObject;
    private GeoSector geoSector;
    private Scenario scenario;
    private long priority;
    /**
     * Defaults to true when the JSON has no reservable_by_worker key; stored as 1 or 0 in the
     * reservable column.
     */
    public boolean reservableByWorker;
    public String bundle;
    // количество запущенных репортов по задаче
    public int runningReports;
    public String code;


    /**
     * When isReport is true the task is marked as seen in reports and any scenario in the JSON is
     * ignored; when false it is marked as seen in the list.
     */
    public Task(Context context, JSONObject json, boolean isReport) throws JSONException {
        super(context, json);
        // запускается после метода fillWithJSON

        if(json.optJSONObject("reservation") != null){
            reservation = new Reservation(context, json.getJSONObject("reservation"), id);
        }

        // Reads the stored copy of the same id before anything is saved, so the checks below
        // compare against what the database held before this payload.
        Task oldTask = loadById(mContext, id);

        // A stored reservation that the new payload no longer carries is removed through
        // Reservation.delete, so a later load from the database does not bring it back.
        if(oldTask != null && oldTask.reservation != null && this.reservation == null){
            Reservation.delete(context, oldTask.getId());
        }

        // A task seen from both sources ends as LIST_AND_REPORT. For example, a report payload for
        // a task stored as LIST_ONLY gives LIST_AND_REPORT, while the same payload for an unknown
        // task, or one stored as REPORT_ONLY, gives REPORT_ONLY.
        if (isReport) {
            if (oldTask != null && oldTask.getAvailabilityStatus() != AvailabilityStatus.REPORT_ONLY)
                availabilityStatus = AvailabilityStatus.LIST_AND_REPORT;
            else
                availabilityStatus = AvailabilityStatus.REPORT_ONLY;
        } else {
            // Mirror case for list payloads: a stored REPORT_ONLY or LIST_AND_REPORT task becomes
            // LIST_AND_REPORT, and a new or LIST_ONLY task stays LIST_ONLY.
            if (oldTask != null && oldTask.getAvailabilityStatus() != AvailabilityStatus.LIST_ONLY)
                availabilityStatus = AvailabilityStatus.LIST_AND_REPORT;
            else
                availabilityStatus = AvailabilityStatus.LIST_ONLY;
        }

        JSONObject scenarioJson = json.optJSONObject("scenario");
        // A scenario is built only from a non-report payload whose scenario object has steps;
        // otherwise the field stays null and saveToDB writes no scenario.
        if(!isReport && scenarioJson != null && scenarioJson.has("steps")){
            scenario = new Scenario(context, scenarioJson, id);
        }
    }

    /**
     * Builds a task from the cursor's current row; the cursor must carry the TasksTable columns,
     * including geo_object_id and geo_sector_id when geo is set.
     */
    public Task(Context context, Cursor cursor) {
        super(context, cursor);

        // запускается после метода fillWithCursor
        reservation = Reservation.loadByTaskId(context, id);
        // Geo ids are read only when the geo flag is set, and an id of 0 means none, matching the
        // 0 that getContentValues writes for a missing object.
        if(geo){
            long goId = cursor.getLong(cursor.getColumnIndexOrThrow("geo_object_id"));
            if(goId != 0){
                geoObject = GeoObject.loadById(context, goId);
            }
            long gsId = cursor.getLong(cursor.getColumnIndexOrThrow("geo_sector_id"));
            if(gsId != 0){
                geoSector = GeoSector.loadById(context, gsId);
            }
        }
    }

    /**
     * Returns null for id 0, for a null context, and when no row has that _id.
     */
    public static Task loadById(Context context, long id){
        if(id == 0){
            return null;
        }

        Task task = null;

        if(context != null){

            ContentResolver contentResolver = context.getContentResolver();

            Cursor cursor = contentResolver.query(
                    ProjectContentProvider.TASKS_CONTENT_URI,
                    TasksTable.ALL_COLUMNS,
                    "_id=?",
                    new String[]{String.valueOf(id)},
                    null
            );

            // The cursor is closed on both branches before the method returns.
            if(cursor.moveToFirst()){
                task = new Task(context, cursor);
                cursor.close();

                task.reservation = Reservation.loadByTaskId(context, task.id);

            } else {
                cursor.close();
            }

        }

        return task;
    }

    /**
     * Writes this task's ContentValues through insert on the tasks URI, falling back to the
     * application instance's resolver when context is null; what happens to an existing _id is up
     * to the content provider.
     */
    public void update(Context context){

        if(context != null){
            context.getContentResolver().insert(ProjectContentProvider.TASKS_CONTENT_URI, getContentValues());
        } else {
            FORAppApplication.getInstance().getContentResolver().insert(ProjectContentProvider.TASKS_CONTENT_URI, getContentValues());
        }

    }

    /**
     * Case-insensitive substring search over the task's text fields, ids and attached geo data,
     * returning true at the first match. The filter is lowercased once and numbers are compared as
     * decimal text, so filter "12" matches id 3120. A filter MAStringUtils.isEmpty reports empty
     * returns false.
     */
    public boolean contains(String filter){
        if(!MAStringUtils.isEmpty(filter)) {
            filter = filter.toLowerCase();

            // An id or project id of 0 is skipped, so filter "0" only matches real ids that
            // contain a zero.
            if(id != 0 && String.valueOf(id).contains(filter)){
                return true;
            }

            if(projectId != 0 && String.valueOf(projectId).contains(filter)){
                return true;
            }

            if (!MAStringUtils.isEmpty(projectTitle) && projectTitle.toLowerCase().contains(filter)) {
                return true;
            }

            if (!MAStringUtils.isEmpty(projectDescription) && projectDescription.toLowerCase().contains(filter)) {
                return true;
            }

            if (!MAStringUtils.isEmpty(title) && title.toLowerCase().contains(filter)) {
                return true;
            }

            if (!MAStringUtils.isEmpty(description) && description.toLowerCase().contains(filter)) {
                return true;
            }

            if (!MAStringUtils.isEmpty(bundle) && bundle.toLowerCase().contains(filter)) {
                return true;
            }

            if (!MAStringUtils.isEmpty(variables) && variables.toLowerCase().contains(filter)) {
                return true;
            }

            if (!MAStringUtils.isEmpty(bundle) && bundle.toLowerCase().contains(filter)) {
                return true;
            }

            if (!MAStringUtils.isEmpty(code) && code.toLowerCase().contains(filter)) {
                return true;
            }

            // Geo object and sector are searched only when they were parsed from JSON or loaded by
            // id; their own ids are matched without the zero check.
            if(geoObject != null){
                if(String.valueOf(geoObject.getId()).contains(filter)){
                    return true;
                }
                if(!MAStringUtils.isEmpty(geoObject.getCity()) && geoObject.getCity().toLowerCase().contains(filter)){
                    return true;
                }
                if(!MAStringUtils.isEmpty(geoObject.getCountry()) && geoObject.getCountry().toLowerCase().contains(filter)){
                    return true;
                }

                if(!MAStringUtils.isEmpty(geoObject.getComments()) && geoObject.getComments().toLowerCase().contains(filter)){
                    return true;
                }

                if(!MAStringUtils.isEmpty(geoObject.getComments()) && geoObject.getComments().toLowerCase().contains(filter)){
                    return true;
                }

                if(!MAStringUtils.isEmpty(geoObject.getRegion()) && geoObject.getRegion().toLowerCase().contains(filter)){
                    return true;
                }

                if(!MAStringUtils.isEmpty(geoObject.getStreet()) && geoObject.getStreet().toLowerCase().contains(filter)){
                    return true;
                }

                if(!MAStringUtils.isEmpty(geoObject.title) && geoObject.title.toLowerCase().contains(filter)){
                    return true;
                }
            }

            if(geoSector != null){
                if(String.valueOf(geoSector.getId()).contains(filter)){
                    return true;
                }
                if(!MAStringUtils.isEmpty(geoSector.title) && geoSector.title.toLowerCase().contains(filter)){
                    return true;
                }
                if(!MAStringUtils.isEmpty(geoSector.getCity()) && geoSector.getCity().toLowerCase().contains(filter)){
                    return true;
                }
                if(!MAStringUtils.isEmpty(geoSector.getRegion()) && geoSector.getRegion().toLowerCase().contains(filter)){
                    return true;
                }
                if(!MAStringUtils.isEmpty(geoSector.getComments()) && geoSector.getComments().toLowerCase().contains(filter)){
                    return true;
                }
                if(!MAStringUtils.isEmpty(geoSector.getCountry()) && geoSector.getCountry().toLowerCase().contains(filter)){
                    return true;
                }
                if(!MAStringUtils.isEmpty(geoSector.getDescription()) && geoSector.getDescription().toLowerCase().contains(filter)){
                    return true;
                }
                if(!MAStringUtils.isEmpty(geoSector.street) && geoSector.street.toLowerCase().contains(filter)){
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }


    @Override
    public ContentValues getContentValues() {
        // Column names here must match those read in fillWithCursor; reservation, scenario and
        // serverSort are not part of the row and are saved or kept elsewhere.
        ContentValues values = new ContentValues();
        values.put("_id", getId());
        values.put("project_id", getProjectId());
        values.put("project_title", getProjectTitle());
        values.put("project_description", getProjectDescription());
        values.put("created_at", getCreatedAt());
        values.put("updated_at", getUpdatedAt());
        values.put("reserve_expire_at", getReserveExpireAt());
        values.put("payment", getPayment());
        values.put("rating_award", getRatingAward());
        values.put("title", getTitle());
        values.put("description", getDescription());
        values.put("user_id", getUserId());
        // A missing geo object or sector is stored as 0, which the Cursor constructor reads as
        // none.
        values.put("geo_object_id", geoObject == null ? 0 : geoObject.getId());
        values.put("geo_sector_id", geoSector == null ? 0 : geoSector.getId());
        values.put("reports_per_user", getReportsPerUser());
        values.put("variables", getVariables());
        // Stored by enum name so fillWithCursor can restore it with valueOf; availabilityStatus
        // must be set by this point or toString throws NullPointerException.
        values.put("availability_status", getAvailabilityStatus().toString());
        // Booleans are stored as 1 or 0 and read back the same way in fillWithCursor.
        values.put("geo", BooleanUtils.toInteger(isGeo(), 1, 0));
        values.put("last_sync_at", lastSyncAt);
        values.put("priority", priority);
        values.put("reservable", reservableByWorker ? 1 : 0);
        values.put("bundle", bundle);
        values.put("runningreports", runningReports);
        values.put("code", code);
        return values;
    }

    @Override
    public Uri saveToDB(){

        // The task row is written first through the superclass and its URI is what this method
        // returns; related records follow, each only when present.
        Uri uri = super.saveToDB();

        if(reservation != null){
            reservation.saveToDB();
        }
        if(geoObject != null){
            geoObject.saveToDB();
        }
        if(geoSector != null){
            geoSector.saveToDB();
        }
        // Scenario is only non-null after a non-report JSON payload or setScenario, so a task
        // loaded from the cursor writes no scenario here.
        if(scenario != null){
            scenario.saveToDB();
        }
        return uri;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.TASKS_CONTENT_URI;
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        // Required keys are id, title, description, created_at and project with its id, title and
        // description; a missing one throws JSONException and aborts construction, while all other
        // keys fall back to defaults.
        id = json.getLong("id");

        payment = json.optInt("payment", 0);
        ratingAward = json.optInt("rating_award", 0);
        title = json.getString("title");
        description = json.getString("description");
        userId = json.optInt("user_id", 0);
        bundle = json.optString("bundle", "");
        reservableByWorker = json.optBoolean("reservable_by_worker", true);
        code = json.optString("code", "");
        lastSyncAt = json.optLong("last_sync_at", 0);
        priority = json.optLong("priority", 0);
        // Nested geo objects are built with mContext, so it must already be set when this method
        // runs.
        JSONObject goJson = json.optJSONObject("geo_object");
        if(goJson != null){
            geoObject = new GeoObject(mContext, goJson);
        }

        JSONObject gsJson = json.optJSONObject("geo_sector");
        if(gsJson != null){
            geoSector = new GeoSector(mContext, gsJson);
        }
        // The server key reports_per_worker maps to the reportsPerUser field and the
        // reports_per_user column.
        reportsPerUser = json.optInt("reports_per_worker", 0);
        variables = json.optString("variables_string", "{}");

        createdAt = json.getLong("created_at");
        // Unlike created_at, updated_at is optional and defaults to 0, which sorts such a task
        // after any task with a positive value in UpdatedAtComparatorDesc.
        updatedAt = json.optLong("updated_at");
        // Scaled by 1000, so a value of 90 becomes 90000; an absent key gives 0.
        reserveExpireAt = json.optLong("reservation_expired_at", 0) * 1000;

        JSONObject projectJson = json.getJSONObject("project");
        projectId = projectJson.getLong("id");
        projectTitle = projectJson.getString("title");
        projectDescription = projectJson.getString("description");

        // geo is derived rather than read: true when either nested geo object was present in the
        // JSON.
        geo = geoObject != null || geoSector != null;
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        // Column reads mirror getContentValues; getColumnIndexOrThrow throws
        // IllegalArgumentException when a column is missing from the projection.
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int reservable = cursor.getInt(cursor.getColumnIndexOrThrow("reservable"));
        // Any nonzero reservable value counts as true.
        if(reservable == 0) {
            reservableByWorker = false;
        }else{
            reservableByWorker = true;
        }
        projectId = cursor.getLong(cursor.getColumnIndexOrThrow("project_id"));
        projectTitle = cursor.getString(cursor.getColumnIndexOrThrow("project_title"));
        projectDescription = cursor.getString(cursor.getColumnIndexOrThrow("project_description"));
        code = cursor.getString(cursor.getColumnIndexOrThrow("code"));
        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
        reserveExpireAt = cursor.getLong(cursor.getColumnIndexOrThrow("reserve_expire_at"));
        payment = cursor.getInt(cursor.getColumnIndexOrThrow("payment"));
        ratingAward = cursor.getInt(cursor.getColumnIndex("rating_award"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        bundle = cursor.getString(cursor.getColumnIndexOrThrow("bundle"));
        description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
        reportsPerUser = cursor.getInt(cursor.getColumnIndexOrThrow("reports_per_user"));
        variables = cursor.getString(cursor.getColumnIndexOrThrow("variables"));
        geo = BooleanUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow("geo")), 1, 0);
        lastSyncAt = cursor.getLong(cursor.getColumnIndexOrThrow("last_sync_at"));

        // valueOf throws IllegalArgumentException if the stored text is not an AvailabilityStatus
        // name, so renaming an enum constant breaks existing rows.
        availabilityStatus = AvailabilityStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("availability_status")));
        priority = cursor.getLong(cursor.getColumnIndexOrThrow("priority"));
        runningReports = cursor.getInt(cursor.getColumnIndexOrThrow("runningreports"));
    }

    /**
     * Reflects only the reservation field as loaded or parsed; it does not query the database
     * again.
     */
    public boolean isReserved(){
        return reservation != null;
    }

    public boolean isGeo() {
        return geo;
    }

    /**
     * True when at least one scenario row references this task's id; it queries through mContext,
     * so the task needs the context it was built with.
     */
    public boolean hasDownloadedScenario(){

        Cursor cursor = mContext.getContentResolver().query(
                ProjectContentProvider.SCENARIOS_CONTENT_URI,
                ScenariosTable.ALL_COLUMNS,
                "task_id=?",
                new String[]{String.valueOf(id)},
                null
        );

        boolean result = cursor.moveToFirst();

        cursor.close();

        return result;

    }

    /**
     * True when a report for this task has status WORKING, compared by the enum's string form;
     * this is a live query, unlike the stored runningReports count.
     */
    public boolean hasRunningReport(){

        Cursor cursor = mContext.getContentResolver().query(
                ProjectContentProvider.REPORTS_CONTENT_URI,
                ReportsTable.ALL_COLUMNS,
                "task_id=? AND status=?",
                new String[]{String.valueOf(id), Report.ReportStatus.WORKING.toString()},
                null
        );

        boolean result = cursor.moveToFirst();

        cursor.close();

        return result;

    }

    /**
     * Identity is the id alone, so two copies with different fields but the same id are equal;
     * hashCode uses the Long.hashCode formula on that id to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Task) {
            Task lhs = (Task) o;
            return lhs.getId() == this.getId();
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }



    //region геттеры-сеттеры
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        this.projectTitle = projectTitle;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    public void setProjectDescription(String projectDescription) {
        this.projectDescription = projectDescription;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getReserveExpireAt() {
        return reserveExpireAt;
    }

    public void setReserveExpireAt(long reserveExpireAt) {
        this.reserveExpireAt = reserveExpireAt;
    }

    public int getPayment() {
        return payment;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public int getRatingAward() {
        return ratingAward;
    }

    public void setRatingAward(int ratingAward) {
        this.ratingAward = ratingAward;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getReportsPerUser() {
        return reportsPerUser;
    }

    public void setReportsPerUser(int reportsPerUser) {
        this.reportsPerUser = reportsPerUser;
    }

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }

    public AvailabilityStatus getAvailabilityStatus() {
        return availabilityStatus;
    }

    public void setAvailabilityStatus(AvailabilityStatus availabilityStatus) {
        this.availabilityStatus = availabilityStatus;
    }

    public long getLastSyncAt() {
        return lastSyncAt;
    }

    public void setLastSyncAt(long lastSyncAt) {
        this.lastSyncAt = lastSyncAt;
    }

    /**
     * Changing the flag does not add or remove geo objects; getContentValues still writes their
     * ids from the object fields.
     */
    public void setGeo(boolean geo) {
        this.geo = geo;
    }

    public int getServerSort() {
        return serverSort;
    }

    public void setServerSort(int serverSort) {
        this.serverSort = serverSort;
    }

    public GeoObject getGeoObject() {
        return geoObject;
    }

    public GeoSector getGeoSector() {
        return geoSector;
    }

    public Scenario getScenario() {
        return scenario;
    }

    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }
    //endregion

    //region компаратор по дате обновления
    public static class UpdatedAtComparatorDesc implements Comparator<Task> {

        /**
         * Newest update first, with equal update times putting the higher id first. For example,
         * updatedAt 200 sorts before 100, and two tasks both at 100 with ids 7 and 5 sort as 7, 5.
         */
        @Override
        public int compare(Task left, Task right) {

            if(left.getUpdatedAt() == right.getUpdatedAt()){
                if(left.getId() == right.getId()){
                    return 0;
                } else if(left.getId() > right.getId()){
                    return -1;
                } else {
                    return 1;
                }
            } else if(left.getUpdatedAt() > right.getUpdatedAt()){
                return -1;
            } else {
                return 1;
            }
        }
    }


    public static class UpdatedAtComparatorAsc implements Comparator<Task> {

        /**
         * Oldest update first, but ties still put the higher id first, so ids 7 and 5 with the
         * same time sort as 7, 5 here too.
         */
        @Override
        public int compare(Task left, Task right) {

            if(left.getUpdatedAt() == right.getUpdatedAt()){
                if(left.getId() == right.getId()){
                    return 0;
                } else if(left.getId() > right.getId()){
                    return -1;
                } else {
                    return 1;
                }
            } else if(left.getUpdatedAt() > right.getUpdatedAt()){
                return 1;
            } else {
                return -1;
            }
        }
    } //endregion

    //region компаратор по дате создания
    public static class CreatedAtComparatorAsc implements Comparator<Task> {

        /**
         * Earliest creation first; equal creation times put the higher id first.
         */
        @Override
        public int compare(Task left, Task right) {

            if(left.getCreatedAt() == right.getCreatedAt()){
                if(left.getId() == right.getId()){
                    return 0;
                } else if(left.getId() > right.getId()){
                    return -1;
                } else {
                    return 1;
                }
            } else if(left.getCreatedAt() > right.getCreatedAt()){
                return 1;
            } else {
                return -1;
            }
        }
    }

    public static class CreatedAtComparatorDesc implements Comparator<Task> {

        /**
         * Latest creation first; equal creation times put the higher id first.
         */
        @Override
        public int compare(Task left, Task right) {

            if(left.getCreatedAt() == right.getCreatedAt()){
                if(left.getId() == right.getId()){
                    return 0;
                } else if(left.getId() > right.getId()){
                    return -1;
                } else {
                    return 1;
                }
            } else if(left.getCreatedAt() > right.getCreatedAt()){
                return -1;
            } else {
                return 1;
            }
        }
    }//endregion

    //region компаратор по приоритету
    public static class PriorityComparatorAsc implements Comparator<Task> {

        /**
         * Lower priority value first, so 1 sorts before 3; ties put the higher id first.
         */
        @Override
        public int compare(Task left, Task right) {

            if(left.getPriority() == right.getPriority()){
                if(left.getId() == right.getId()){
                    return 0;
                } else if(left.getId() > right.getId()){
                    return -1;
                } else {
                    return 1;
                }
            } else if(left.getPriority() > right.getPriority()){
                return 1;
            } else {
                return -1;
            }
        }
    }

    public static class PriorityComparatorDesc implements Comparator<Task> {

        /**
         * Higher priority value first; ties put the higher id first.
         */
        @Override
        public int compare(Task left, Task right) {

            if(left.getPriority() == right.getPriority()){
                if(left.getId() == right.getId()){
                    return 0;
                } else if(left.getId() > right.getId()){
                    return -1;
                } else {
                    return 1;
                }
            } else if(left.getPriority() > right.getPriority()){
                return -1;
            } else {
                return 1;
            }
        }
    } //endregion

    //region компаратор по количеству запущенных репортов
    public static class ReportsCountComparatorAsc implements Comparator<Task> {
        /**
         * Fewer running reports first, using the stored runningReports count rather than a query;
         * ties put the higher id first.
         */
        @Override
        public int compare(Task task, Task task1) {
            if(task.runningReports == task1.runningReports){
                if(task.getId() == task1.getId()){
                    return 0;
                } else if(task.getId() > task1.getId()){
                    return -1;
                } else {
                    return 1;
                }
            } else if(task.runningReports > task1.runningReports){
                return 1;
            } else {
                return -1;
            }
        }
    }

    public static class ReportsCountComparatorDesc implements Comparator<Task> {
        /**
         * More running reports first; ties put the higher id first.
         */
        @Override
        public int compare(Task task, Task task1) {
            if(task.runningReports == task1.runningReports){
                if(task.getId() == task1.getId()){
                    return 0;
                } else if(task.getId() > task1.getId()){
                    return -1;
                } else {
                    return 1;
                }
            } else if(task.runningReports > task1.runningReports){
                return -1;
            } else {
                return 1;
            }
        }
    } //endregion

    //region comparator названия
    public static class NameComparatorAsc implements Comparator<Task> {

        /**
         * Titles are compared with String.compareTo, which is case-sensitive and works on UTF-16
         * code units, so "Zeta" sorts before "alpha"; titles must be non-null. Equal titles put
         * the higher id first.
         */
        @Override
        public int compare(Task left, Task right) {
            int result = left.getTitle().compareTo(right.getTitle());
            if (result == 0) {
                if (left.getId() == right.getId()) {
                    return 0;
                } else if (left.getId() > right.getId()) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                return result;
            }
        }
    }

    public static class NameComparatorDesc implements Comparator<Task> {

        @Override
        public int compare(Task left, Task right) {
            // Negating compareTo reverses the title order, while ties still put the higher id
            // first instead of being reversed too.
            int result = left.getTitle().compareTo(right.getTitle()) * -1;
            if(result == 0){
                if(left.getId() == right.getId()){
                    return 0;
                } else if(left.getId() > right.getId()){
                    return -1;
                } else {
                    return 1;
                }
            } else {
                return result;
            }
        }
    } //endregion

    //region компаратор по id
    public static class IdComparatorAsc implements Comparator<Task> {

        /**
         * Plain ascending id order with no secondary key, since the id alone decides equality.
         */
        @Override
        public int compare(Task left, Task right) {
            if(left.getId() == right.getId()){
                return 0;
            } else if(left.getId() > right.getId()){
                return 1;
            } else {
                return -1;
            }
        }
    }

    public static class IdComparatorDesc implements Comparator<Task> {

        /**
         * Plain descending id order, so id 9 sorts before id 4.
         */
        @Override
        public int compare(Task left, Task right) {
            if(left.getId() == right.getId()){
                return 0;
            } else if(left.getId() > right.getId()){
                return -1;
            } else {
                return 1;
            }
        }
    }//endregion

    /**
     * Constant names are persisted in availability_status and parsed back with valueOf, so they
     * must not be renamed while stored rows use them.
     */
    public enum AvailabilityStatus {
        LIST_ONLY, REPORT_ONLY, LIST_AND_REPORT
    }

}
