/*
 * Opens "scenario.db" through SQLiteOpenHelper and hands schema work to the per-table classes.
 * onCreate asks each one to create its table. onUpgrade either runs a fixed migration for the
 * 101-to-123 jump, or adds new tables and then lets every table apply its own version checks.
 * getInstance hands out one shared instance. deleteAll empties data through ProjectContentProvider
 * rather than through this helper, and getData runs arbitrary SQL and reports the outcome as a
 * pair of cursors.
 */
package ru.cyvino.database.table;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import ru.cyvino.database.contentprovider.ProjectContentProvider;

public class ProjectDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "scenario.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade(old,
     * 123) when the stored one is lower. Raising it changes newVersion, which the 101 branch of
     * onUpgrade checks for exactly.
     */
    private static final int DATABASE_VERSION = 123;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ProjectDatabaseHelper instance;
    private Context context;
    private ProjectDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }
    /**
     * Only the first call's context is used; later calls return the existing helper and ignore
     * their argument.
     */
    public static ProjectDatabaseHelper getInstance(Context context) {
        if(instance == null) {
            instance = new ProjectDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        ScenariosTable.onCreate(database);
        TasksTable.onCreate(database);
        ReportsTable.onCreate(database);
        TroublesTable.onCreate(database);
        HintsTable.onCreate(database);
        ImagesTable.onCreate(database);
        StepsTable.onCreate(database);
        ElementsTable.onCreate(database);
        AnswersTable.onCreate(database);
        LogicCasesTable.onCreate(database);
        GeoObjectsTable.onCreate(database);
        GeoSectorsTable.onCreate(database);
        MediaTable.onCreate(database);
        WithdrawalsTable.onCreate(database);
        AnnouncementsTable.onCreate(database);
        TrackingTable.onCreate(database);
        LogicBlocksTable.onCreate(database);
        ReservationTable.onCreate(database);
        TicketsTable.onCreate(database);
        CommentsTable.onCreate(database);
        TicketUsersTable.onCreate(database);
        ReportAnswersTable.onCreate(database);
        ReportImagesTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact pair 101 and 123 takes this branch; a start at 101 toward any other
        // target falls to the else branch and the per-table upgrades.
        if(oldVersion == 101 && newVersion == 123){
            // recreate images table, keeping its rows as already downloaded
            AnnouncementsTable.onCreate(db);
            // Renaming first lets ImagesTable.onCreate build the new layout under the original
            // name while the old rows stay readable in images_temp.
            db.execSQL("ALTER TABLE images RENAME TO images_temp");
            ImagesTable.onCreate(db);
            // The old value column is copied into local_url; the copy does not fill new columns
            // that are not named here.
            db.execSQL("INSERT INTO images(_id, scenario_id, name, local_url) SELECT _id, scenario_id, name, value FROM images_temp");
            db.execSQL("UPDATE images SET is_downloaded=1");
            // Dropped only after the copy and the update, since the temporary table is the source
            // of the rows.
            db.execSQL("DROP TABLE images_temp");
            TicketsTable.onCreate(db);
            CommentsTable.onCreate(db);
            TicketUsersTable.onCreate(db);
            ReportAnswersTable.onCreate(db);
            ReportImagesTable.onCreate(db);
        } else {
            // Starts below 120 gain the helpdesk tables, and starts below 123 the report answer
            // and image tables, before the per-table upgrades run.
            if (oldVersion < 120) {
                TicketsTable.onCreate(db);
                CommentsTable.onCreate(db);
                TicketUsersTable.onCreate(db);
            }
            // Example: a start at 121 skips the helpdesk tables and creates reportanswers and
            // reportimages here. ReportsTable then leaves its columns alone, because 121 is above
            // 120.
            if (oldVersion < 123) {
                ReportAnswersTable.onCreate(db);
                ReportImagesTable.onCreate(db);
            }
            // Each table decides from oldVersion what to do. For example, ReportsTable adds its
            // uuid column when oldVersion is 117 through 120. ReportAnswersTable and
            // ReportImagesTable are not called here.
            ScenariosTable.onUpgrade(db, oldVersion, newVersion);
            TasksTable.onUpgrade(db, oldVersion, newVersion);
            ReportsTable.onUpgrade(db, oldVersion, newVersion);
            TroublesTable.onUpgrade(db, oldVersion, newVersion);
            HintsTable.onUpgrade(db, oldVersion, newVersion);
            ImagesTable.onUpgrade(db, oldVersion, newVersion);
            StepsTable.onUpgrade(db, oldVersion, newVersion);
            ElementsTable.onUpgrade(db, oldVersion, newVersion);
            AnswersTable.onUpgrade(db, oldVersion, newVersion);
            LogicCasesTable.onUpgrade(db, oldVersion, newVersion);
            GeoObjectsTable.onUpgrade(db, oldVersion, newVersion);
            GeoSectorsTable.onUpgrade(db, oldVersion, newVersion);
            MediaTable.onUpgrade(db, oldVersion, newVersion);
            WithdrawalsTable.onUpgrade(db, oldVersion, newVersion);
            AnnouncementsTable.onUpgrade(db, oldVersion, newVersion);
            TrackingTable.onUpgrade(db, oldVersion, newVersion);
            LogicBlocksTable.onUpgrade(db, oldVersion, newVersion);
            ReservationTable.onUpgrade(db, oldVersion, newVersion);
            TicketsTable.onUpgrade(db, oldVersion, newVersion);
            CommentsTable.onUpgrade(db, oldVersion, newVersion);
            TicketUsersTable.onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Issues one delete per URI, in array order, with no selection or arguments.
     * ProjectContentProvider decides which rows go, and the caller's context supplies the
     * resolver.
     */
    public static void deleteAll(Context context) {
        Uri[] urisToDelete = {
                ProjectContentProvider.TASKS_CONTENT_URI,
                ProjectContentProvider.TROUBLES_CONTENT_URI,
                ProjectContentProvider.CASES_CONTENT_URI,
                ProjectContentProvider.ELEMENTS_CONTENT_URI,
                ProjectContentProvider.HINTS_CONTENT_URI,
                ProjectContentProvider.IMAGES_CONTENT_URI,
                ProjectContentProvider.REPORTS_CONTENT_URI,
                ProjectContentProvider.STEPS_CONTENT_URI,
                ProjectContentProvider.SCENARIOS_CONTENT_URI,
                ProjectContentProvider.ANSWERS_CONTENT_URI,
                ProjectContentProvider.GEO_OBJECTS_CONTENT_URI,
                ProjectContentProvider.GEO_SECTORS_CONTENT_URI,
                ProjectContentProvider.MEDIA_CONTENT_URI,
                ProjectContentProvider.WITHDRAWALS_CONTENT_URI,
                ProjectContentProvider.ANNOUNCEMENTS_CONTENT_URI,
                ProjectContentProvider.RESERVATIONS_CONTENT_URI,
                ProjectContentProvider.TICKETS_CONTENT_URI,
                ProjectContentProvider.COMMENTS_CONTENT_URI,
                ProjectContentProvider.REPORTANSWERS_CONTENT_URI,
                ProjectContentProvider.REPORTIMAGES_CONTENT_URI,
                ProjectContentProvider.TRACKING_CONTENT_URI
        };
        for (Uri uri : urisToDelete) {
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Returns a two-element list. Index 0 holds the query cursor when it has rows, otherwise null.
     * Index 1 holds a one-column cursor with "Success" or the error message. A returned result
     * cursor is left open for the caller to close.
     */
    public ArrayList<Cursor> getData(String Query){
        //get writable database
        SQLiteDatabase sqlDB = this.getWritableDatabase();
        // Callers reading the message cursor by name must use this exact spelling.
        String[] columns = new String[] { "mesage" };
        //an array list of cursor to save two cursors one has results from the query
        //other cursor stores error message if any errors are triggered
        ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
        MatrixCursor Cursor2= new MatrixCursor(columns);
        // Both slots are filled with null first so the later set calls have indexes 0 and 1 to
        // replace; set on an empty list would throw.
        alc.add(null);
        alc.add(null);

        try{
            String maxQuery = Query ;
            //execute the query results will be save in Cursor c
            Cursor c = sqlDB.rawQuery(maxQuery, null);
            //add value to cursor2
            Cursor2.addRow(new Object[] { "Success" });
            alc.set(1,Cursor2);
            // A non-empty result is moved to its first row and returned open.
            if (null != c && c.getCount() > 0) {

                alc.set(0,c);
                c.moveToFirst();

                return alc ;
            }
            // An empty result is closed here and slot 0 stays null, so the caller sees null beside
            // "Success".
            if (null != c) {
                c.close();
            }
            return alc;
        } catch(SQLException sqlEx){
            Log.d("printing exception", sqlEx.getMessage());
            //if any exceptions are triggered save the error message to cursor an return the arraylist
            Cursor2.addRow(new Object[] { ""+sqlEx.getMessage() });
            alc.set(1,Cursor2);
            return alc;
        } catch(Exception ex){

            Log.d("printing exception", ex.getMessage());

            //if any exceptions are triggered save the error message to cursor an return the arraylist
            Cursor2.addRow(new Object[] { ""+ex.getMessage() });
            // Any other exception ends the same way, with its message in slot 1 and slot 0 left
            // null.
            alc.set(1,Cursor2);
            return alc;
        }
    }
}
