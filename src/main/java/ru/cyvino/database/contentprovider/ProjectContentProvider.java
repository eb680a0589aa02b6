/*
 * Makes a set of SQLite tables available through the Android ContentProvider interface, with one
 * flat URI per table. Every entry point first maps the incoming URI to an integer code with the
 * shared static UriMatcher. A switch then turns that code into a literal table name and runs
 * query, insert, bulk insert, update or delete on it. A URI that is not registered ends in
 * IllegalArgumentException. Writes notify observers of the URI they came in on, and query
 * registers its cursor on that same URI, so watchers of a table URI hear about changes made
 * through this class. Inserts use replace-on-conflict, so sending a row whose key already exists
 * overwrites the stored row instead of failing.
 */
package ru.cyvino.database.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

import ru.cyvino.database.table.AnnouncementsTable;
import ru.cyvino.database.table.AnswersTable;
import ru.cyvino.database.table.CommentsTable;
import ru.cyvino.database.table.ElementsTable;
import ru.cyvino.database.table.GeoObjectsTable;
import ru.cyvino.database.table.GeoSectorsTable;
import ru.cyvino.database.table.HintsTable;
import ru.cyvino.database.table.ImagesTable;
import ru.cyvino.database.table.LogicBlocksTable;
import ru.cyvino.database.table.LogicCasesTable;
import ru.cyvino.database.table.MediaTable;
import ru.cyvino.database.table.ProjectDatabaseHelper;
import ru.cyvino.database.table.ReportAnswersTable;
import ru.cyvino.database.table.ReportImagesTable;
import ru.cyvino.database.table.ReportsTable;
import ru.cyvino.database.table.ReservationTable;
import ru.cyvino.database.table.ScenariosTable;
import ru.cyvino.database.table.StepsTable;
import ru.cyvino.database.table.TasksTable;
import ru.cyvino.database.table.TicketUsersTable;
import ru.cyvino.database.table.TicketsTable;
import ru.cyvino.database.table.TrackingTable;
import ru.cyvino.database.table.TroublesTable;
import ru.cyvino.database.table.WithdrawalsTable;

/**
 * The platform calls onCreate before any of query, insert, bulkInsert, update or delete, so those
 * methods can rely on the database field already being set.
 */
public class ProjectContentProvider extends ContentProvider {

    /**
     * Source of the SQLiteDatabase handles used by every data method: readable for query, writable
     * for all writes. It is assigned only in onCreate and never reassigned.
     */
    private ProjectDatabaseHelper database;

    // Used for the UriMatcher
    private static final int SCENARIOS = 30;
    /**
     * The codes need only be distinct from each other and from UriMatcher.NO_MATCH (-1). The
     * switches compare them for equality and do no arithmetic on them, so the spacing of 20 has no
     * effect on matching.
     */
    private static final int TASKS = 50;
    private static final int REPORTS = 70;
    private static final int HINTS = 90;
    private static final int IMAGES = 110;
    private static final int TROUBLES = 130;
    private static final int STEPS = 150;
    private static final int ELEMENTS = 170;
    private static final int ANSWERS = 190;
    private static final int CASES = 210;
    private static final int GEO_OBJECTS = 230;
    private static final int GEO_SECTORS = 250;
    private static final int MEDIA = 270;
    private static final int WITHDRAWALS = 290;
    private static final int ANNOUNCEMENTS = 310;
    private static final int TRACKING = 330;
    private static final int LOGICBLOCKS = 350;
    private static final int RESERVATIONS = 370;
    private static final int TICKETS = 390;
    private static final int COMMENTS = 410;
    private static final int TICKET_USERS = 430;
    private static final int REPORT_ANSWERS = 450;
    private static final int REPORT_IMAGES = 470;


    /**
     * Shared by the public content URIs and the matcher registrations. Both must use the same
     * string, or URIs built from the public constants would match nothing.
     */
    private static final String AUTHORITY = "ru.cyvino.database.contentprovider.projectcontentprovider";

    /**
     * Each segment is used three times: once in a public content URI, once in a matcher
     * registration, and once as the prefix of the relative URI returned by insert. Most equal the
     * SQL table name in the switches, but the three near the end do not.
     */
    private static final String SCENARIOS_BASE_PATH = "scenarios";
    private static final String TASKS_BASE_PATH = "tasks";
    private static final String REPORTS_BASE_PATH = "reports";
    private static final String HINTS_BASE_PATH = "hints";
    private static final String IMAGES_BASE_PATH = "images";
    private static final String TROUBLES_BASE_PATH = "troubles";
    private static final String STEPS_BASE_PATH = "steps";
    private static final String ELEMENTS_BASE_PATH = "elements";
    private static final String ANSWERS_BASE_PATH = "answers";
    private static final String CASES_BASE_PATH = "cases";
    private static final String GEO_OBJECTS_BASE_PATH = "geo_objects";
    private static final String GEO_SECTORS_BASE_PATH = "geo_sectors";
    /**
     * The MEDIA segment is "media_reports", which is also the literal table name used for MEDIA in
     * every switch.
     */
    private static final String MEDIA_BASE_PATH = "media_reports";
    private static final String WITHDRAWALS_BASE_PATH = "withdrawals";
    private static final String ANNOUNCEMENTS_BASE_PATH = "announcements";
    private static final String TRACKING_BASE_PATH = "tracking";
    private static final String LOGICBLOCKS_BASE_PATH = "logicblocks";
    private static final String RESERVATIONS_BASE_PATH = "reservations";
    private static final String TICKETS_BASE_PATH = "tickets";
    private static final String COMMENTS_BASE_PATH = "comments";
    /**
     * These three segments contain underscores that their table names in the switches lack
     * ("ticketusers", "reportanswers", "reportimages"). Renaming either side does not rename the
     * other.
     */
    private static final String TICKETUSERS_BASE_PATH = "ticket_users";
    private static final String REPORTANSWERS_BASE_PATH = "report_answers";
    private static final String REPORTIMAGES_BASE_PATH = "report_images";


    public static final Uri SCENARIOS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SCENARIOS_BASE_PATH);
    public static final Uri TASKS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TASKS_BASE_PATH);
    public static final Uri REPORTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + REPORTS_BASE_PATH);
    public static final Uri HINTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + HINTS_BASE_PATH);
    public static final Uri IMAGES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + IMAGES_BASE_PATH);
    public static final Uri TROUBLES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TROUBLES_BASE_PATH);
    public static final Uri STEPS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + STEPS_BASE_PATH);
    public static final Uri ELEMENTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ELEMENTS_BASE_PATH);
    public static final Uri ANSWERS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ANSWERS_BASE_PATH);
    public static final Uri CASES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CASES_BASE_PATH);
    public static final Uri GEO_OBJECTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + GEO_OBJECTS_BASE_PATH);
    public static final Uri GEO_SECTORS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + GEO_SECTORS_BASE_PATH);
    public static final Uri MEDIA_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MEDIA_BASE_PATH);
    public static final Uri WITHDRAWALS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + WITHDRAWALS_BASE_PATH);
    public static final Uri ANNOUNCEMENTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ANNOUNCEMENTS_BASE_PATH);
    public static final Uri TRACKING_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TRACKING_BASE_PATH);
    public static final Uri LOGICBLOCKS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + LOGICBLOCKS_BASE_PATH);
    public static final Uri RESERVATIONS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + RESERVATIONS_BASE_PATH);
    public static final Uri TICKETS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TICKETS_BASE_PATH);
    public static final Uri COMMENTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + COMMENTS_BASE_PATH);
    public static final Uri TICKETUSERS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TICKETUSERS_BASE_PATH);
    public static final Uri REPORTANSWERS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + REPORTANSWERS_BASE_PATH);
    public static final Uri REPORTIMAGES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + REPORTIMAGES_BASE_PATH);


    /**
     * NO_MATCH makes match() return -1 for any URI not registered below. All five data methods
     * send that value to their default branch, which throws IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        sUriMatcher.addURI(AUTHORITY, SCENARIOS_BASE_PATH, SCENARIOS);
        sUriMatcher.addURI(AUTHORITY, TASKS_BASE_PATH, TASKS);
        sUriMatcher.addURI(AUTHORITY, REPORTS_BASE_PATH, REPORTS);
        sUriMatcher.addURI(AUTHORITY, HINTS_BASE_PATH, HINTS);
        sUriMatcher.addURI(AUTHORITY, IMAGES_BASE_PATH, IMAGES);
        sUriMatcher.addURI(AUTHORITY, TROUBLES_BASE_PATH, TROUBLES);
        sUriMatcher.addURI(AUTHORITY, STEPS_BASE_PATH, STEPS);
        sUriMatcher.addURI(AUTHORITY, ELEMENTS_BASE_PATH, ELEMENTS);
        sUriMatcher.addURI(AUTHORITY, ANSWERS_BASE_PATH, ANSWERS);
        sUriMatcher.addURI(AUTHORITY, CASES_BASE_PATH, CASES);
        sUriMatcher.addURI(AUTHORITY, GEO_OBJECTS_BASE_PATH, GEO_OBJECTS);
        sUriMatcher.addURI(AUTHORITY, GEO_SECTORS_BASE_PATH, GEO_SECTORS);
        sUriMatcher.addURI(AUTHORITY, MEDIA_BASE_PATH, MEDIA);
        sUriMatcher.addURI(AUTHORITY, WITHDRAWALS_BASE_PATH, WITHDRAWALS);
        sUriMatcher.addURI(AUTHORITY, ANNOUNCEMENTS_BASE_PATH, ANNOUNCEMENTS);
        sUriMatcher.addURI(AUTHORITY, TRACKING_BASE_PATH, TRACKING);
        sUriMatcher.addURI(AUTHORITY, LOGICBLOCKS_BASE_PATH, LOGICBLOCKS);
        sUriMatcher.addURI(AUTHORITY, RESERVATIONS_BASE_PATH, RESERVATIONS);
        sUriMatcher.addURI(AUTHORITY, TICKETS_BASE_PATH, TICKETS);
        sUriMatcher.addURI(AUTHORITY, COMMENTS_BASE_PATH, COMMENTS);
        sUriMatcher.addURI(AUTHORITY, TICKETUSERS_BASE_PATH, TICKET_USERS);
        sUriMatcher.addURI(AUTHORITY, REPORTANSWERS_BASE_PATH, REPORT_ANSWERS);
        sUriMatcher.addURI(AUTHORITY, REPORTIMAGES_BASE_PATH, REPORT_IMAGES);
    }

    @Override
    public boolean onCreate()
    {
        // Only fetches the helper, using the provider's context. Each data method asks it for a
        // database handle on every call.
        database = ProjectDatabaseHelper.getInstance(getContext());
        return false;
    }

    /**
     * Answers a query against one whole table. The URI chooses both the table and the ALL_COLUMNS
     * list used to vet the projection. Selection, selectionArgs and sortOrder are passed to
     * SQLiteQueryBuilder unchanged, with no GROUP BY or HAVING. A null projection skips the column
     * check and returns all columns.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor;

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // The readable database is obtained before the URI is matched, so even an unknown URI
        // opens it before the default branch throws.
        SQLiteDatabase db = database.getReadableDatabase();

        // Each case sets the table first and then validates the projection against that table's
        // columns. checkColumns throws before the query runs, so an unlisted column name never
        // reaches SQLite.
        switch (sUriMatcher.match(uri))
        {
        case SCENARIOS:
            queryBuilder.setTables("scenarios");
            checkColumns(projection, ScenariosTable.ALL_COLUMNS);
            // With groupBy and having null, the builder produces SELECT projection FROM scenarios
            // WHERE selection ORDER BY sortOrder. selectionArgs are bound to the ? placeholders in
            // order, and the other cases differ only in table and column list.
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case TASKS:
            queryBuilder.setTables("tasks");
            checkColumns(projection, TasksTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case REPORTS:
            queryBuilder.setTables("reports");
            checkColumns(projection, ReportsTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case HINTS:
            queryBuilder.setTables("hints");
            checkColumns(projection, HintsTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case IMAGES:
            queryBuilder.setTables("images");
            checkColumns(projection, ImagesTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case TROUBLES:
            queryBuilder.setTables("troubles");
            checkColumns(projection, TroublesTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case STEPS:
            queryBuilder.setTables("steps");
            checkColumns(projection, StepsTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case ELEMENTS:
            queryBuilder.setTables("elements");
            checkColumns(projection, ElementsTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case ANSWERS:
            queryBuilder.setTables("answers");
            checkColumns(projection, AnswersTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case CASES:
            // Path segment, code and table are all "cases", but the allowed columns come from
            // LogicCasesTable.
            queryBuilder.setTables("cases");
            checkColumns(projection, LogicCasesTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case GEO_OBJECTS:
            queryBuilder.setTables("geo_objects");
            checkColumns(projection, GeoObjectsTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case GEO_SECTORS:
            queryBuilder.setTables("geo_sectors");
            checkColumns(projection, GeoSectorsTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case MEDIA:
            // MEDIA reads table media_reports, the same string as its path segment.
            queryBuilder.setTables("media_reports");
            checkColumns(projection, MediaTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case WITHDRAWALS:
            queryBuilder.setTables("withdrawals");
            checkColumns(projection, WithdrawalsTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case ANNOUNCEMENTS:
            queryBuilder.setTables("announcements");
            checkColumns(projection, AnnouncementsTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case TRACKING:
            queryBuilder.setTables("tracking");
            checkColumns(projection, TrackingTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case LOGICBLOCKS:
            queryBuilder.setTables("logicblocks");
            checkColumns(projection, LogicBlocksTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case RESERVATIONS:
            queryBuilder.setTables("reservations");
            checkColumns(projection, ReservationTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case TICKETS:
            queryBuilder.setTables("tickets");
            checkColumns(projection, TicketsTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case COMMENTS:
            queryBuilder.setTables("comments");
            checkColumns(projection, CommentsTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case TICKET_USERS:
            // The table name has no underscore, although the path segment ticket_users has one.
            // The two report cases below follow the same pattern with reportanswers and
            // reportimages.
            queryBuilder.setTables("ticketusers");
            checkColumns(projection, TicketUsersTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case REPORT_ANSWERS:
            queryBuilder.setTables("reportanswers");
            checkColumns(projection, ReportAnswersTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case REPORT_IMAGES:
            queryBuilder.setTables("reportimages");
            checkColumns(projection, ReportImagesTable.ALL_COLUMNS);
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        // Reached when match() returns -1 or any code without a case. No cursor is created.
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The cursor watches the exact URI it was queried with. A notifyChange on that table URI
        // from insert, bulkInsert, update or delete therefore reaches it.
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * Writes many rows to one table by handing the array and the literal table name to
     * bulkInsertInternal. The return value is the length of the input array, for example 10 for
     * ten ContentValues, whatever each individual insert returned. An empty array still runs a
     * transaction, sends a change notification and returns 0.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        // The URI is matched first, but the writable database is opened before the switch runs. An
        // unknown URI therefore still opens it before the default branch throws.
        final int uriType = sUriMatcher.match(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        switch (uriType)
        {
        case SCENARIOS:
            // The caller's URI is passed through so the notification goes to the same table URI
            // that query registers its cursors on.
            bulkInsertInternal(db, values, uri, "scenarios");
            break;
        case TASKS:
            bulkInsertInternal(db, values, uri, "tasks");
            break;
        case REPORTS:
            bulkInsertInternal(db, values, uri, "reports");
            break;
        case HINTS:
            bulkInsertInternal(db, values, uri, "hints");
            break;
        case IMAGES:
            bulkInsertInternal(db, values, uri, "images");
            break;
        case TROUBLES:
            bulkInsertInternal(db, values, uri, "troubles");
            break;
        case STEPS:
            bulkInsertInternal(db, values, uri, "steps");
            break;
        case ELEMENTS:
            bulkInsertInternal(db, values, uri, "elements");
            break;
        case ANSWERS:
            bulkInsertInternal(db, values, uri, "answers");
            break;
        case CASES:
            bulkInsertInternal(db, values, uri, "cases");
            break;
        case GEO_OBJECTS:
            bulkInsertInternal(db, values, uri, "geo_objects");
            break;
        case GEO_SECTORS:
            bulkInsertInternal(db, values, uri, "geo_sectors");
            break;
        case MEDIA:
            bulkInsertInternal(db, values, uri, "media_reports");
            break;
        case WITHDRAWALS:
            bulkInsertInternal(db, values, uri, "withdrawals");
            break;
        case ANNOUNCEMENTS:
            bulkInsertInternal(db, values, uri, "announcements");
            break;
        case TRACKING:
            bulkInsertInternal(db, values, uri, "tracking");
            break;
        case LOGICBLOCKS:
            bulkInsertInternal(db, values, uri, "logicblocks");
            break;
        case RESERVATIONS:
            bulkInsertInternal(db, values, uri, "reservations");
            break;
        case TICKETS:
            bulkInsertInternal(db, values, uri, "tickets");
            break;
        case COMMENTS:
            bulkInsertInternal(db, values, uri, "comments");
            break;
        case TICKET_USERS:
            bulkInsertInternal(db, values, uri, "ticketusers");
            break;
        case REPORT_ANSWERS:
            bulkInsertInternal(db, values, uri, "reportanswers");
            break;
        case REPORT_IMAGES:
            bulkInsertInternal(db, values, uri, "reportimages");
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // values must not be null: bulkInsertInternal already iterates it, and this line reads its
        // length.
        return values.length;
    }

    /**
     * Inserts every ContentValues into tableName inside one transaction, so the batch is committed
     * as a unit rather than with one commit per row. setTransactionSuccessful marks the batch to
     * be committed, and endTransaction then performs the commit.
     */
    private void bulkInsertInternal(SQLiteDatabase db, ContentValues[] values, Uri uri, String tableName) {
        db.beginTransaction();
        for (ContentValues cv : values)
        {
            // With CONFLICT_REPLACE, a row that clashes with an existing one on a unique or
            // primary key makes SQLite delete the old row and insert this one. Re-sending the same
            // data overwrites it instead of duplicating it. The returned row id is not used here.
            db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        db.setTransactionSuccessful();
        // One notification is sent per batch for the table URI, not one per row. Observers reload
        // once for the whole set.
        getContext().getContentResolver().notifyChange(uri, null);
        db.endTransaction();
    }

    /**
     * Inserts one row into the table chosen by the URI. It returns a relative URI made of the path
     * segment and the new row id, or null when SQLite reports failure with -1. Example: a row that
     * receives id 42 in tasks yields the URI "tasks/42". Unlike the public content URIs, this URI
     * has no scheme or authority.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        int uriType = sUriMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        long id;
        Uri itemUri;
        switch (uriType)
        {
        case SCENARIOS:
            // Replace-on-conflict makes this an upsert. A row whose key already exists is
            // replaced, and id is the row id of the row just written.
            id = sqlDB.insertWithOnConflict("scenarios", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(SCENARIOS_BASE_PATH + "/" + id);
            break;
        case TASKS:
            id = sqlDB.insertWithOnConflict("tasks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(TASKS_BASE_PATH + "/" + id);
            break;
        case REPORTS:
            id = sqlDB.insertWithOnConflict("reports", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(REPORTS_BASE_PATH + "/" + id);
            break;
        case HINTS:
            id = sqlDB.insertWithOnConflict("hints", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(HINTS_BASE_PATH + "/" + id);
            break;
        case IMAGES:
            id = sqlDB.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(IMAGES_BASE_PATH + "/" + id);
            break;
        case TROUBLES:
            id = sqlDB.insertWithOnConflict("troubles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(TROUBLES_BASE_PATH + "/" + id);
            break;
        case STEPS:
            id = sqlDB.insertWithOnConflict("steps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(STEPS_BASE_PATH + "/" + id);
            break;
        case ELEMENTS:
            id = sqlDB.insertWithOnConflict("elements", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(ELEMENTS_BASE_PATH + "/" + id);
            break;
        case ANSWERS:
            id = sqlDB.insertWithOnConflict("answers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(ANSWERS_BASE_PATH + "/" + id);
            break;
        case CASES:
            id = sqlDB.insertWithOnConflict("cases", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(CASES_BASE_PATH + "/" + id);
            break;
        case GEO_OBJECTS:
            id = sqlDB.insertWithOnConflict("geo_objects", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(GEO_OBJECTS_BASE_PATH + "/" + id);
            break;
        case GEO_SECTORS:
            id = sqlDB.insertWithOnConflict("geo_sectors", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(GEO_SECTORS_BASE_PATH + "/" + id);
            break;
        case MEDIA:
            id = sqlDB.insertWithOnConflict("media_reports", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(MEDIA_BASE_PATH + "/" + id);
            break;
        case WITHDRAWALS:
            id = sqlDB.insertWithOnConflict("withdrawals", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(WITHDRAWALS_BASE_PATH + "/" + id);
            break;
        case ANNOUNCEMENTS:
            id = sqlDB.insertWithOnConflict("announcements", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(ANNOUNCEMENTS_BASE_PATH + "/" + id);
            break;
        case TRACKING:
            id = sqlDB.insertWithOnConflict("tracking", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(TRACKING_BASE_PATH + "/" + id);
            break;
        case LOGICBLOCKS:
            id = sqlDB.insertWithOnConflict("logicblocks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(LOGICBLOCKS_BASE_PATH + "/" + id);
            break;
        case RESERVATIONS:
            id = sqlDB.insertWithOnConflict("reservations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(RESERVATIONS_BASE_PATH + "/" + id);
            break;
        case TICKETS:
            id = sqlDB.insertWithOnConflict("tickets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(TICKETS_BASE_PATH + "/" + id);
            break;
        case COMMENTS:
            id = sqlDB.insertWithOnConflict("comments", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(COMMENTS_BASE_PATH + "/" + id);
            break;
        case TICKET_USERS:
            // Writes to table ticketusers but builds the returned URI from the segment
            // ticket_users, so the two strings differ.
            id = sqlDB.insertWithOnConflict("ticketusers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(TICKETUSERS_BASE_PATH + "/" + id);
            break;
        case REPORT_ANSWERS:
            id = sqlDB.insertWithOnConflict("reportanswers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(REPORTANSWERS_BASE_PATH + "/" + id);
            break;
        case REPORT_IMAGES:
            id = sqlDB.insertWithOnConflict("reportimages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            itemUri = Uri.parse(REPORTIMAGES_BASE_PATH + "/" + id);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // On -1 the method returns before notifying, so observers are not told about a row that
        // was never written.
        if (id == -1) return null;
        // Notifies on the table URI the caller used, not on the returned item URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return itemUri;
    }

    /**
     * Deletes the rows matching selection from the table chosen by the URI and returns how many
     * were removed. With a null selection, SQLiteDatabase.delete removes every row of the table
     * and reports that count.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // An unknown URI falls to the default branch, but only after the writable database has
        // been opened below.
        int uriType = sUriMatcher.match(uri);
        int rowsDeleted;
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        switch (uriType)
        {
        case SCENARIOS:
            rowsDeleted = sqlDB.delete("scenarios", selection, selectionArgs);
            break;
        case TASKS:
            rowsDeleted = sqlDB.delete("tasks", selection, selectionArgs);
            break;
        case REPORTS:
            rowsDeleted = sqlDB.delete("reports", selection, selectionArgs);
            break;
        case HINTS:
            rowsDeleted = sqlDB.delete("hints", selection, selectionArgs);
            break;
        case IMAGES:
            rowsDeleted = sqlDB.delete("images", selection, selectionArgs);
            break;
        case TROUBLES:
            rowsDeleted = sqlDB.delete("troubles", selection, selectionArgs);
            break;
        case STEPS:
            rowsDeleted = sqlDB.delete("steps", selection, selectionArgs);
            break;
        case ELEMENTS:
            rowsDeleted = sqlDB.delete("elements", selection, selectionArgs);
            break;
        case ANSWERS:
            rowsDeleted = sqlDB.delete("answers", selection, selectionArgs);
            break;
        case CASES:
            rowsDeleted = sqlDB.delete("cases", selection, selectionArgs);
            break;
        case GEO_OBJECTS:
            rowsDeleted = sqlDB.delete("geo_objects", selection, selectionArgs);
            break;
        case GEO_SECTORS:
            rowsDeleted = sqlDB.delete("geo_sectors", selection, selectionArgs);
            break;
        case MEDIA:
            rowsDeleted = sqlDB.delete("media_reports", selection, selectionArgs);
            break;
        case WITHDRAWALS:
            rowsDeleted = sqlDB.delete("withdrawals", selection, selectionArgs);
            break;
        case ANNOUNCEMENTS:
            rowsDeleted = sqlDB.delete("announcements", selection, selectionArgs);
            break;
        case TRACKING:
            rowsDeleted = sqlDB.delete("tracking", selection, selectionArgs);
            break;
        case LOGICBLOCKS:
            rowsDeleted = sqlDB.delete("logicblocks", selection, selectionArgs);
            break;
        case RESERVATIONS:
            rowsDeleted = sqlDB.delete("reservations", selection, selectionArgs);
            break;
        case TICKETS:
            rowsDeleted = sqlDB.delete("tickets", selection, selectionArgs);
            break;
        case COMMENTS:
            rowsDeleted = sqlDB.delete("comments", selection, selectionArgs);
            break;
        case TICKET_USERS:
            rowsDeleted = sqlDB.delete("ticketusers", selection, selectionArgs);
            break;
        case REPORT_ANSWERS:
            rowsDeleted = sqlDB.delete("reportanswers", selection, selectionArgs);
            break;
        case REPORT_IMAGES:
            rowsDeleted = sqlDB.delete("reportimages", selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when rowsDeleted is 0, so a delete that matched nothing
        // still triggers a reload in watching cursors.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Applies values to the rows matching selection in the chosen table and returns the affected
     * count. A null selection updates every row of that table. Unlike insert, this uses no
     * conflict strategy, so a constraint violation is left to SQLiteDatabase.update.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int uriType = sUriMatcher.match(uri);
        int rowsUpdated;
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        switch (uriType)
        {
        case SCENARIOS:
            // selectionArgs fill the ? placeholders in selection in order. With no placeholders
            // they should be null or empty.
            rowsUpdated = sqlDB.update("scenarios", values, selection, selectionArgs);
            break;
        case TASKS:
            rowsUpdated = sqlDB.update("tasks", values, selection, selectionArgs);
            break;
        case REPORTS:
            rowsUpdated = sqlDB.update("reports", values, selection, selectionArgs);
            break;
        case HINTS:
            rowsUpdated = sqlDB.update("hints", values, selection, selectionArgs);
            break;
        case IMAGES:
            rowsUpdated = sqlDB.update("images", values, selection, selectionArgs);
            break;
        case TROUBLES:
            rowsUpdated = sqlDB.update("troubles", values, selection, selectionArgs);
            break;
        case STEPS:
            rowsUpdated = sqlDB.update("steps", values, selection, selectionArgs);
            break;
        case ELEMENTS:
            rowsUpdated = sqlDB.update("elements", values, selection, selectionArgs);
            break;
        case ANSWERS:
            rowsUpdated = sqlDB.update("answers", values, selection, selectionArgs);
            break;
        case CASES:
            rowsUpdated = sqlDB.update("cases", values, selection, selectionArgs);
            break;
        case GEO_OBJECTS:
            rowsUpdated = sqlDB.update("geo_objects", values, selection, selectionArgs);
            break;
        case GEO_SECTORS:
            rowsUpdated = sqlDB.update("geo_sectors", values, selection, selectionArgs);
            break;
        case MEDIA:
            rowsUpdated = sqlDB.update("media_reports", values, selection, selectionArgs);
            break;
        case WITHDRAWALS:
            rowsUpdated = sqlDB.update("withdrawals", values, selection, selectionArgs);
            break;
        case ANNOUNCEMENTS:
            rowsUpdated = sqlDB.update("announcements", values, selection, selectionArgs);
            break;
        case TRACKING:
            rowsUpdated = sqlDB.update("tracking", values, selection, selectionArgs);
            break;
        case LOGICBLOCKS:
            rowsUpdated = sqlDB.update("logicblocks", values, selection, selectionArgs);
            break;
        case RESERVATIONS:
            rowsUpdated = sqlDB.update("reservations", values, selection, selectionArgs);
            break;
        case TICKETS:
            rowsUpdated = sqlDB.update("tickets", values, selection, selectionArgs);
            break;
        case COMMENTS:
            rowsUpdated = sqlDB.update("comments", values, selection, selectionArgs);
            break;
        case TICKET_USERS:
            rowsUpdated = sqlDB.update("ticketusers", values, selection, selectionArgs);
            break;
        case REPORT_ANSWERS:
            rowsUpdated = sqlDB.update("reportanswers", values, selection, selectionArgs);
            break;
        case REPORT_IMAGES:
            rowsUpdated = sqlDB.update("reportimages", values, selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // As in delete, observers of the URI are notified regardless of the count, including when
        // no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    private String getWhereStatement(String selection, String id, String columnId)
    {
        String result;
        if (TextUtils.isEmpty(selection))
        {
            result = columnId + "=" + id;
        } else
        {
            result = columnId + "=" + id + " AND " + selection;
        }
        return result;
    }

    /**
     * Throws IllegalArgumentException when the projection names any column missing from the
     * table's ALL_COLUMNS. Both arrays are copied into HashSets, so order and duplicates do not
     * matter and the test is a single containsAll. Example: available {"a","b","c"} accepts
     * {"c","a","a"} but rejects {"a","d"}.
     */
    private void checkColumns(String[] projection, String[] available)
    {
        // A null projection means all columns to SQLiteQueryBuilder, so there is nothing to check.
        if (projection != null)
        {
            // Comparison is exact, case-sensitive string equality. An alias or expression such as
            // "count(*)" is refused unless that exact string is in ALL_COLUMNS.
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(Arrays.asList(available));
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns))
            {
                // An empty projection array never reaches here, since any set contains the empty
                // set. The message does not say which column was unknown.
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
}
