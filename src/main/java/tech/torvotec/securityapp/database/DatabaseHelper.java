/*
 * Keeps the app's SQLite database SecurityDB with its two tables, Visitors and Society, through
 * one shared helper obtained from getInstance. A new install runs onCreate, which builds both
 * tables straight from the full schema strings. An older database goes through onUpgrade, which
 * chooses its steps by the old version and applies every change made after that version, in order.
 */
package tech.torvotec.securityapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade chooses its steps by the old version, so raising this number needs a matching case
     * there for the version being left.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "SecurityDB";

    /**
     * Full current Visitors schema, used both on a new install and when an upgrade rebuilds the
     * table, so it must contain every column the upgrade steps add.
     */
    String createVisitorsTable = "CREATE TABLE Visitors("
            + "_id INTEGER PRIMARY KEY,"
            + "visitor_id INTEGER DEFAULT 0,"
            + "visitor_name TEXT,"
            + "first_name TEXT,"
            + "last_name TEXT,"
            + "visitor_photo TEXT,"
            + "visitor_id_photo TEXT,"
            + "is_notified INTEGER,"
            + "is_sync INTEGER,"
            + "is_current INTEGER,"
            + "visitor_vehicle_photo TEXT,"
            + "visitor_photo_local TEXT,"
            + "visitor_id_photo_local TEXT,"
            + "visitor_vehicle_photo_local TEXT,"
            + "visitor_phone TEXT,"
            + "in_time TEXT,"
            + "out_time TEXT,"
            + "whom_meet TEXT,"
            + "flat_no TEXT,"
            + "vehicle_no TEXT,"
            + "reason_to_meet TEXT,"
            + "navigate_from TEXT,"
            + "approval_status TEXT DEFAULT '0',"
            + "created_at TEXT" + ")";

    String createSocietyTable = "CREATE TABLE Society("
            + "_id INTEGER PRIMARY KEY,"
            + "SocietyId TEXT,"
            + "wing TEXT,"
            + "Flat TEXT,"
            + "owner_name TEXT,"
            + "intercom_number TEXT,"
            + "secondary_intercom_number TEXT,"
            + "owner_mobile_no TEXT,"
            + "number_shareable INTEGER,"
            + "created_at TEXT" + ")";

    private static DatabaseHelper instance;

    /**
     * Synchronized lazy singleton: callers share one helper and one database connection, and only
     * the context from the first call is passed to the helper.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createVisitorsTable);
        db.execSQL(createSocietyTable);
    }


    // Visitors is recreated last, since the new table already holds every column added by the later steps.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case runs the steps for every later version and then breaks. For example, from
        // version 3 Society gains the shared-number and mobile columns, and Visitors is dropped
        // and rebuilt, losing its rows; from version 5 only is_current is added.
        switch (oldVersion) {
            case 1:
                addInitialColumns(db);
                addIntercomNumberColumn(db);
                addShareAndNavigateColumns(db);
                addIsCurrentColumn(db);
                recreateVisitorsTable(db);
                break;
            case 2:
                addIntercomNumberColumn(db);
                addShareAndNavigateColumns(db);
                addIsCurrentColumn(db);
                recreateVisitorsTable(db);
                break;
            case 3:
                addShareAndNavigateColumns(db);
                addIsCurrentColumn(db);
                recreateVisitorsTable(db);
                break;
            case 4:
                addShareAndNavigateColumns(db);
                addIsCurrentColumn(db);
                break;
            case 5:
                addIsCurrentColumn(db);
                break;
        }
    }

    private void addInitialColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Visitors  ADD in_time TEXT");
        db.execSQL("ALTER TABLE Visitors  ADD out_time TEXT");
        db.execSQL("ALTER TABLE Visitors  ADD vehicle_no TEXT");
        db.execSQL("ALTER TABLE Visitors  ADD first_name TEXT");
        db.execSQL("ALTER TABLE Visitors  ADD last_name TEXT");
        db.execSQL("ALTER TABLE Society  ADD owner_name TEXT");
    }

    private void addIntercomNumberColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Society  ADD intercom_number TEXT");
    }

    /**
     * Dropping the table discards every stored visitor row before the table is created again from
     * the current schema.
     */
    private void recreateVisitorsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Visitors");
        db.execSQL(createVisitorsTable);
    }

    private void addShareAndNavigateColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Society  ADD secondary_intercom_number TEXT");
        db.execSQL("ALTER TABLE Society  ADD number_shareable INTEGER");
        db.execSQL("ALTER TABLE Society  ADD owner_mobile_no TEXT");
        db.execSQL("ALTER TABLE Visitors  ADD navigate_from TEXT");
    }

    private void addIsCurrentColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE Visitors  ADD is_current INTEGER");
    }
}
