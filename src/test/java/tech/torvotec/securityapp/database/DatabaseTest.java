/*
 * Checks DatabaseHelper's schema. A new database must have every column of VISITORS and SOCIETY at
 * version 6. Files built at each older version must gain the missing columns when opened, and the
 * VisitorStore readers must still work on them. A last test runs the GetWingsFlat service against
 * BackendServer and checks that the Society table is replaced from its reply.
 */
package tech.torvotec.securityapp.database;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.BackendServer;
import tech.torvotec.securityapp.PreferenceStore;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.activities.intercom.WingFlat;
import tech.torvotec.securityapp.services.GetWingsFlat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Column definitions of the Visitors table at the current version. Only the first word of
     * each, the column name, is compared with the database.
     */
    private static final List<String> VISITORS = Arrays.asList("_id INTEGER PRIMARY KEY",
            "visitor_id INTEGER DEFAULT 0", "visitor_name TEXT", "first_name TEXT", "last_name TEXT",
            "visitor_photo TEXT", "visitor_id_photo TEXT", "is_notified INTEGER", "is_sync INTEGER",
            "is_current INTEGER", "visitor_vehicle_photo TEXT", "visitor_photo_local TEXT",
            "visitor_id_photo_local TEXT", "visitor_vehicle_photo_local TEXT", "visitor_phone TEXT",
            "in_time TEXT", "out_time TEXT", "whom_meet TEXT", "flat_no TEXT", "vehicle_no TEXT",
            "reason_to_meet TEXT", "navigate_from TEXT", "approval_status TEXT DEFAULT '0'",
            "created_at TEXT");
    private static final List<String> SOCIETY = Arrays.asList("_id INTEGER PRIMARY KEY",
            "SocietyId TEXT", "wing TEXT", "Flat TEXT", "owner_name TEXT", "intercom_number TEXT",
            "secondary_intercom_number TEXT", "owner_mobile_no TEXT", "number_shareable INTEGER",
            "created_at TEXT");
    /** Columns each upgrade step adds, by the version it leaves (step 3 to 4 adds none). */
    private static final String[][] ADDED_AFTER = {
            {},
            {"in_time", "out_time", "vehicle_no", "first_name", "last_name", "owner_name"},
            {"intercom_number"},
            {},
            {"secondary_intercom_number", "number_shareable", "owner_mobile_no", "navigate_from"},
            {"is_current"}};

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Drops the cached helper, store and preferences so that this test opens its own database
        // file.
        TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
    }

    private static Set<String> columns(List<String> definitions) {
        Set<String> names = new HashSet<>();
        for (String definition : definitions) {
            // The name is the text before the first space. For example, "visitor_id INTEGER
            // DEFAULT 0" gives visitor_id.
            names.add(definition.split(" ")[0]);
        }
        return names;
    }

    private Set<String> columnsOf(String table) {
        Set<String> names = new HashSet<>();
        // The first access through the helper opens the database, which runs its create or upgrade
        // step.
        Cursor cursor = DatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        return names;
    }

    private static String createTable(String table, List<String> definitions, int version) {
        Set<String> later = new HashSet<>();
        // Collects every column added by an upgrade from this version onward. For version 4, steps
        // 4 and 5 drop secondary_intercom_number, number_shareable, owner_mobile_no, navigate_from
        // and is_current.
        for (int step = version; step < ADDED_AFTER.length; step++) {
            later.addAll(Arrays.asList(ADDED_AFTER[step]));
        }
        List<String> kept = new ArrayList<>();
        for (String definition : definitions) {
            // One name set serves both tables, so each name removes only the column in the table
            // that has it. For example, owner_name is removed from Society and in_time from
            // Visitors.
            if (!later.contains(definition.split(" ")[0])) {
                kept.add(definition);
            }
        }
        return "CREATE TABLE " + table + "(" + String.join(",", kept) + ")";
    }

    @Test
    public void freshDatabaseHasTheFullSchema() {
        assertEquals(columns(VISITORS), columnsOf("Visitors"));
        assertEquals(columns(SOCIETY), columnsOf("Society"));
        assertEquals(6, DatabaseHelper.getInstance(app).getReadableDatabase().getVersion());
    }

    @Test
    public void eachOlderVersionUpgradesToTheFullSchemaAndTheReadersWork() throws Exception {
        // Each pass builds a database file as an older version would have left it, then lets the
        // helper open and upgrade it.
        for (int version = 1; version <= 5; version++) {
            TestSupport.freshApp();
            // Written at the path and name the helper opens, so the helper finds this file instead
            // of creating a new one.
            File file = app.getDatabasePath("SecurityDB");
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL(createTable("Visitors", VISITORS, version));
            old.execSQL(createTable("Society", SOCIETY, version));
            old.execSQL("INSERT INTO Visitors(visitor_id, visitor_phone, approval_status, is_sync)"
                    + " VALUES (?, ?, ?, ?)", new Object[]{501, "9123456780", "pending", 1});
            old.execSQL("INSERT INTO Society(SocietyId, wing, Flat) VALUES (?, ?, ?)",
                    new Object[]{"1", "A", "101"});
            // The stored version makes the helper upgrade from it to 6 the next time it opens the
            // file.
            old.setVersion(version);
            old.close();

            String at = "from version " + version;
            assertEquals(at, columns(VISITORS), columnsOf("Visitors"));
            assertEquals(at, columns(SOCIETY), columnsOf("Society"));
            VisitorStore store = VisitorStore.getInstance(app);
            // The test expects the visitor row only after upgrades from version 4 or later, but
            // expects the flat row after an upgrade from any version.
            boolean kept = version >= 4;
            assertEquals(at, kept, store.getVisitorById("501").containsKey("visitor_phone"));
            assertEquals(at, kept ? 1 : 0, store.getPendingVisitors().size());
            assertEquals(at, "A 101", store.getWingAndFlat("1"));
            assertEquals(at, 1, store.getIntercomFlats("A").size());
            assertEquals(at, 1, store.getFlatsByWing("A").size());
            // Closing and deleting the file lets the next pass, after freshApp, start with a new
            // helper and an empty path.
            DatabaseHelper.getInstance(app).close();
            file.delete();
        }
    }

    @Test
    public void getWingsFlatServiceReplacesTheSocietyTableFromTheBackend() throws Exception {
        TestSupport.signedIn();
        VisitorStore store = VisitorStore.getInstance(app);
        // Set to true first so that the assertion below shows the service wrote the flag from the
        // reply.
        PreferenceStore.getInstance(app).setVisitorImageOptional(true);
        // A local flat the backend does not know about. It must be gone once the table is
        // replaced.
        store.insertOrUpdateFlat("99", "Z", "999", "Old Owner", "0", "", 0, "9800000000");

        Robolectric.buildService(GetWingsFlat.class, new Intent(app, GetWingsFlat.class))
                .create().startCommand(0, 1);
        // Runs the main looper until wing C holds one flat, which shows that the reply has been
        // stored.
        TestSupport.await(() -> store.getFlatsByWing("C").size() == 1);

        assertEquals(1, BackendServer.requests("get_society_wing_flats").size());
        // -1 means no row for Z 999 remains.
        assertEquals(-1, store.getSocietyId("Z", "999"));
        assertEquals(3, store.getWings().size());
        List<WingFlat> wingA = store.getIntercomFlats("A");
        assertEquals(3, wingA.size());
        assertEquals("02025501101", wingA.get(0).getPrimaryPhone());
        assertEquals("9820011199", wingA.get(0).getSecondaryPhone());
        assertEquals(6, store.getSocietyId("C", "001"));
        assertFalse(PreferenceStore.getInstance(app).isVisitorImageOptional());
        assertEquals(2, store.getFlatsByWing("B").size());
    }
}
