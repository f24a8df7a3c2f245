/*
 * Tests the vehicle log screen and the image zoom screen that its rows open. openAndLoad builds
 * VehicleLogActivity and waits for its progress view to hide. The tests find rows by name through
 * VisitorLogTest.row, filter through the search field, and pass the started intent to zoom, which
 * builds ImageZoomActivity and advances the clock until its image is shown. Visitors saved through
 * VisitorStore before opening are expected to sit beside the server's rows, or to be cleared when
 * the server returns none.
 */
package tech.torvotec.securityapp.visitorlog;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import backend.BackendServer;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.activities.ImageZoomActivity;
import tech.torvotec.securityapp.activities.visitor.vehiclelog.VehicleLogActivity;
import tech.torvotec.securityapp.api.model.User;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.database.VisitorStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.torvotec.securityapp.visitorlog.VisitorLogTest.row;
import static tech.torvotec.securityapp.visitorlog.VisitorLogTest.text;

@RunWith(RobolectricTestRunner.class)
public class VehicleLogTest {

    /**
     * The zoom screen is expected to receive this URL. Its file name is also the key under which
     * BackendServer records the image fetch.
     */
    private static final String CAR = "https://gatekeeper.example/public/images/vehicle_mh14ef9012.png";

    /**
     * Both fields are set by openAndLoad and are null before it runs.
     */
    private VehicleLogActivity log;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        TestSupport.signedIn();
    }

    private void openAndLoad() throws Exception {
        log = Robolectric.buildActivity(VehicleLogActivity.class).setup().get();
        list = log.findViewById(R.id.list);
        // The progress view hiding marks the end of loading, whether or not rows came back.
        TestSupport.await(() -> log.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    private static ImageZoomActivity zoom(Intent intent) throws Exception {
        ImageZoomActivity zoom = Robolectric.buildActivity(ImageZoomActivity.class, intent).setup().get();
        // Picasso's dispatcher hands finished loads on in 200 ms batches: the paused clock must move.
        TestSupport.await(() -> {
            // At 100 ms per poll, two polls pass one batch window. Without moving the clock, the
            // progress view would stay up and await would fail.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return zoom.findViewById(R.id.progress).getVisibility() == View.GONE;
        });
        return zoom;
    }

    private static void assertShowsImage(ImageZoomActivity zoom) {
        // The cast and the width check fail the test unless the view holds a decoded, non-empty
        // bitmap.
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) zoom.findViewById(R.id.iv_ad)).getDrawable();
        assertNotNull(shown.getBitmap());
        assertTrue(shown.getBitmap().getWidth() > 0);
    }

    @Test
    public void aVehicleFoundByNumberOpensItsPhotoZoomableFromTheUrl() throws Exception {
        User walkIn = new User();
        walkIn.setFirstName("Kiran");
        walkIn.setSelectedIds(new ArrayList<>(Collections.singletonList(5)));
        // Saved locally before the screen opens, so the list counts it with the server's rows: 5
        // in all.
        VisitorStore.getInstance(RuntimeEnvironment.getApplication()).insertVisitor(walkIn, 0, "new_visitor");
        openAndLoad();
        assertEquals(5, list.getAdapter().getItemCount());
        // The row with no vehicle photo must show the gallery placeholder instead of the bitmap
        // left in a reused holder.
        assertEquals(android.R.drawable.ic_menu_gallery, VisitorLogTest.photoAfterRebind(list.getAdapter(),
                list, R.id.iv_vehicle_pic, list.getChildAdapterPosition(row(list, "Kiran"))));

        ((EditText) log.findViewById(R.id.edtSrch)).setText("mh14");
        TestSupport.await(() -> list.getAdapter().getItemCount() == 1);
        View imran = row(list, "Imran");
        assertEquals("Vh. No.: MH14EF9012", text(imran, R.id.txt_vehicle_no));
        assertEquals("REJ", text(imran, R.id.txt_status));

        // Tapping the photo must start the zoom screen with the URL extra rather than image bytes.
        imran.findViewById(R.id.iv_vehicle_pic).performClick();
        Intent opened = shadowOf(log).getNextStartedActivity();
        assertEquals(ImageZoomActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(CAR, opened.getStringExtra(ImageZoomActivity.IMAGE_URL_KEY));

        ImageZoomActivity zoom = zoom(opened);
        assertEquals("Vehicle Image", ((TextView) zoom.findViewById(R.id.toolbar_title)).getText().toString());
        assertShowsImage(zoom);
        // Shows the image was fetched from the server by URL. The count is only bounded below, so
        // extra fetches do not fail the test.
        assertTrue(BackendServer.requests("vehicle_mh14ef9012.png").size() >= 1);
    }

    @Test
    public void theZoomScreenShowsABase64Image() throws Exception {
        // Passes the picture as a base64 string instead of a URL. java.util.Base64 encodes the PNG
        // bytes that BackendServer serves.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageZoomActivity.class)
                .putExtra(ImageZoomActivity.TITLE_KEY, "Visitor ID")
                .putExtra(ImageZoomActivity.BASE64_KEY,
                        Base64.getEncoder().encodeToString(BackendServer.image("id_ramesh.png")));

        assertShowsImage(zoom(intent));
    }

    @Test
    public void anEmptyLogClearsTheLastRowsAndTheOlderTabFetchesOnFirstOpen() throws Exception {
        VisitorListItem earlier = new VisitorListItem();
        earlier.setVisitorId(8001);
        earlier.setFirstName("Deepak");
        earlier.setVehicleNo("mh12xy0001");
        earlier.setWingFlatId("1");
        earlier.setStatus("accepted");
        // Saved as rows from an earlier load, so the test can show that an empty reply removes
        // them.
        VisitorStore.getInstance(RuntimeEnvironment.getApplication())
                .saveVisitors(new ArrayList<>(Collections.singletonList(earlier)), 1);
        // The day has moved on: the server holds no visit of today.
        for (Map<String, Object> visit : BackendServer.visits()) {
            // Moving every visit into the past leaves nothing for the current day.
            visit.put("visit_date_time", "2001-01-01 10:00:00");
        }

        openAndLoad();
        // An empty reply must leave no adapter and show the no-record text, not the stored Deepak
        // row.
        assertNull(list.getAdapter());
        assertEquals(View.VISIBLE, log.findViewById(R.id.txt_no_record).getVisibility());

        log.findViewById(R.id.btnOlder).performClick();
        TestSupport.await(() -> log.findViewById(R.id.progress).getVisibility() == View.GONE);
        // Request 0 is the first open; request 1 is the older tab's fetch, with day_flag recorded
        // as Long 2.
        assertEquals(2L, ((Map<?, ?>) BackendServer.requests("get_society_visitor_log").get(1)
                .get("body")).get("day_flag"));
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals(View.GONE, log.findViewById(R.id.txt_no_record).getVisibility());
    }
}
