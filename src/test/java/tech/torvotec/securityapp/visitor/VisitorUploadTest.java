/*
 * Drives the SyncVisitor service under Robolectric against BackendServer and checks what it sends
 * to one endpoint and what it leaves in the Visitors table. Each test saves a visitor through
 * NewVisitorActivityTest's form helper and then starts the service. It waits for the service to
 * stop itself or for a request to be recorded. It then inspects the recorded request body, the
 * rows read by rows(), and whether the photo files still exist on disk.
 */
package tech.torvotec.securityapp.visitor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.database.DatabaseHelper;
import tech.torvotec.securityapp.services.SyncVisitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Visitors saved on the device are sent by the SyncVisitor service to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaStore.class)
public class VisitorUploadTest {
    /**
     * Endpoint name used both to read recorded requests and to script refusals and stalls on
     * BackendServer.
     */
    private static final String ENDPOINT = "add_new_visitor_extended";

    @Before
    public void setUp() throws Exception {
        // Runs before each test. The tests read recorded requests from index 0 and expect a single
        // stored visitor, so they rely on the state these two calls leave.
        TestSupport.freshApp();
        NewVisitorActivityTest.society();
    }

    private static SyncVisitor startSync() {
        // Creates the service and delivers one start command with flags 0 and start id 1. get()
        // returns the instance so a test can ask its shadow whether it called stopSelf.
        return Robolectric.buildService(SyncVisitor.class).create().startCommand(0, 1).get();
    }

    /** "visitor_id:flat_no:is_sync" of every stored visitor row. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // The SQL joins the three columns with colons, so an unsent visitor for flats 1 and 4
        // reads "0:1,4:0". Ordering by flat_no keeps the list order stable for assertEquals.
        Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT visitor_id || ':' || flat_no || ':' || is_sync FROM Visitors ORDER BY flat_no", null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0));
        }
        // Closed before returning so repeated calls inside await loops do not leave cursors open.
        cursor.close();
        return rows;
    }

    /**
     * Takes Object because body values are untyped. A non-string value throws ClassCastException
     * here, and bytes that are not an image give a null bitmap, so the caller's getWidth fails the
     * test.
     */
    private static Bitmap decode(Object base64) {
        byte[] bytes = Base64.decode((String) base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static void waitUntil(long millis, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Wall-clock deadline. Each round drains pending work through TestSupport.idle and sleeps
        // 50 ms, so 70000 allows about 1400 rounds.
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end) {
            TestSupport.idle();
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a success in the last round still
        // passes; otherwise the message names the timeout.
        assertTrue("condition not met in time", done.call());
    }

    @Test
    public void visitorSavedByTheFormIsSentWithBase64PhotosAndBecomesOneSyncedRowPerFlat() throws Exception {
        // The 270 test rotates photos[1] and then checks photo_id, so index 1 is the ID photo.
        String[] photos = NewVisitorActivityTest.saveVisitorThroughForm();
        SyncVisitor service = startSync();
        // The service stopping itself marks the end of the upload pass.
        TestSupport.await(() -> shadowOf(service).isStoppedBySelf());

        // Numbers in the recorded body come back as Long, hence 1L and 4L for the two flats.
        Map<String, Object> sent = (Map<String, Object>) BackendServer.requests(ENDPOINT).get(0).get("body");
        assertEquals("9000000011", sent.get("mobile_no"));
        assertEquals(Arrays.asList(1L, 4L), sent.get("wing_flat_id"));
        assertEquals("qr_code", sent.get("entry_type"));
        assertEquals(Boolean.FALSE, sent.get("silent_entry"));
        assertEquals(600, decode(sent.get("selfie_pic")).getWidth());
        Bitmap idPhoto = decode(sent.get("photo_id"));
        // The 60x30 ID photo carries EXIF "rotate 90": it is sent upright.
        assertEquals(30, idPhoto.getWidth());
        assertEquals(60, idPhoto.getHeight());
        // With no vehicle photo, the key must be absent rather than sent empty.
        assertFalse(sent.containsKey("vehical_img"));

        // The server's reply holds one visit id per flat. The one unsent row is expected to become
        // two synced rows, for flat 1 and then flat 4, each carrying its own visit id.
        List<Map<String, Object>> visits = (List<Map<String, Object>>) BackendServer.addedVisitors().get(0).get("visit_ids");
        assertEquals(Arrays.asList(visits.get(0).get("visit_id") + ":1:1", visits.get(1).get("visit_id") + ":4:1"), rows());
        // Photo files are expected to be deleted only after a successful upload; the refusal test
        // checks they remain.
        assertFalse(new File(photos[0]).exists());
        assertFalse(new File(photos[1]).exists());
    }

    @Test
    public void withoutNetworkTheServiceStopsAndARefusalKeepsTheRowUnsentUntilTheTimerStopsIt() throws Exception {
        String[] photos = NewVisitorActivityTest.saveVisitorThroughForm();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the service must stop without
        // recording any request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SyncVisitor offline = startSync();
        TestSupport.await(() -> shadowOf(offline).isStoppedBySelf());
        assertTrue(BackendServer.requests(ENDPOINT).isEmpty());

        // Restores a connected Wi-Fi network before the second pass.
        shadowOf(connectivity).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // Only the next call fails, with this message.
        BackendServer.refuseNext(ENDPOINT, "Society account suspended");
        SyncVisitor refused = startSync();
        TestSupport.await(() -> BackendServer.requests(ENDPOINT).size() == 1);
        // Gives real time and drains queued work so any reaction to the refusal has run before the
        // service is checked.
        Thread.sleep(500);
        TestSupport.idle();
        assertFalse(shadowOf(refused).isStoppedBySelf());
        // Unchanged row: id 0, flats "1,4", is_sync 0, so the next pass can send it again.
        assertEquals(Arrays.asList("0:1,4:0"), rows());
        assertTrue(new File(photos[0]).exists());
        // Moving the main looper on by two minutes runs the service's delayed stop.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertTrue(shadowOf(refused).isStoppedBySelf());
    }

    @Test
    public void socketTimeoutKeepsTheRowUnsentForTheNextPass() throws Exception {
        NewVisitorActivityTest.saveVisitorThroughForm();
        // Uploads wait 60 s (VisitorUploader sets its own timeout), so the stall outlasts that.
        BackendServer.stallNext(ENDPOINT, 61000);
        // The controller is kept so a second start command reaches the same service instance.
        ServiceController<SyncVisitor> sync = Robolectric.buildService(SyncVisitor.class).create().startCommand(0, 1);
        TestSupport.await(() -> BackendServer.requests(ENDPOINT).size() == 1);
        // Timed from when the request was recorded. Waiting past 62000 ms covers the 61000 ms
        // stall with margin, and the 70000 bound caps the wait.
        long sent = System.currentTimeMillis();
        waitUntil(70000, () -> System.currentTimeMillis() - sent > 62000);
        assertEquals(Arrays.asList("0:1,4:0"), rows());
        assertFalse(shadowOf(sync.get()).isStoppedBySelf());

        // Start id 2 begins a new pass. The stall applied only to the first call, so the second
        // request succeeds and only one visitor is added.
        sync.startCommand(0, 2);
        TestSupport.await(() -> shadowOf(sync.get()).isStoppedBySelf());
        assertEquals(2, BackendServer.requests(ENDPOINT).size());
        assertEquals(1, BackendServer.addedVisitors().size());
    }

    @Test
    public void photoTurnedBy270IsSentUpright() throws Exception {
        String[] photos = NewVisitorActivityTest.saveVisitorThroughForm();
        // The EXIF tag is rewritten on disk before the sync starts, so the upload reads the new
        // orientation.
        ExifInterface exif = new ExifInterface(photos[1]);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        SyncVisitor service = startSync();
        TestSupport.await(() -> shadowOf(service).isStoppedBySelf());

        Map<String, Object> sent = (Map<String, Object>) BackendServer.requests(ENDPOINT).get(0).get("body");
        // A 270-degree turn also swaps the sides, so the 60x30 photo again arrives 30 wide.
        assertEquals(30, decode(sent.get("photo_id")).getWidth());
    }
}
