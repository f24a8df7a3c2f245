/*
 * Tests the visitor log screen: today's tab fetched with day_flag 1 and the older tab with
 * day_flag 2, name search, exits, a pending visitor's status change through a reason dialog,
 * locally saved unsent visitors, and failure toasts. open builds VisitorLog without waiting, and
 * awaitLoaded waits for the progress view to hide. The static helpers row, photoAfterRebind and
 * text are also used by VehicleLogTest and VisitorListsTest.
 */
package tech.torvotec.securityapp.visitorlog;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import backend.BackendServer;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.activities.visitor.visitorlog.VisitorLog;
import tech.torvotec.securityapp.api.model.User;
import tech.torvotec.securityapp.database.VisitorStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisitorLogTest {

    private VisitorStore store;
    private VisitorLog log;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        TestSupport.signedIn();
        store = VisitorStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Does not wait for the fetch, so a test can look at rows shown before the server replies.
     */
    private void open() {
        log = Robolectric.buildActivity(VisitorLog.class).setup().get();
        list = log.findViewById(R.id.list);
    }

    private void awaitLoaded() throws Exception {
        // The progress view hiding marks the end of a fetch, including a failed or empty one.
        TestSupport.await(() -> log.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    static View row(RecyclerView list, String name) {
        return row(list, R.id.txt_name, name);
    }

    /** The shown row whose name view starts with name, laid out as the screen would. */
    static View row(RecyclerView list, int nameId, String name) {
        // RecyclerView only attaches children after layout. An exact 1000x4000 pass attaches the
        // rows these tests use, and a row placed beyond that height would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(nameId);
            // startsWith lets a first name match a longer shown text. The first match wins, and
            // null means no shown row matches, which callers use with assertNull.
            if (shown != null && shown.getText().toString().startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Binds the item at position into a holder still showing an earlier visitor's photo. */
    static int photoAfterRebind(RecyclerView.Adapter adapter, ViewGroup parent, int photoId, int position) {
        // A freshly created holder is given an 8x8 bitmap so that it looks reused. Then the item
        // at position is bound into it.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        ImageView photo = holder.itemView.findViewById(photoId);
        photo.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        adapter.onBindViewHolder(holder, position);
        // Gives the resource the bound drawable was made from. If the bind left the 8x8 bitmap in
        // place, this will not equal the placeholder id and the caller's assertion fails.
        return shadowOf(photo.getDrawable()).getCreatedFromResId();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aVisitorFoundByNameAndExitedShowsOutAfterTheReload() throws Exception {
        open();
        awaitLoaded();
        assertEquals(4, list.getAdapter().getItemCount());
        // The first fetch is the today tab and must carry day_flag 1.
        assertEquals(1L, ((Map<?, ?>) BackendServer.requests("get_society_visitor_log").get(0)
                .get("body")).get("day_flag"));

        ((EditText) log.findViewById(R.id.edtSrch)).setText("gupta");
        TestSupport.await(() -> list.getAdapter().getItemCount() == 1);
        View ramesh = row(list, "Ramesh");
        assertEquals("IN", text(ramesh, R.id.txt_status));
        ramesh.findViewById(R.id.txt_exit).performClick();

        // The reload after the exit can rebuild rows, so the lookup is repeated on every poll and
        // a missing row counts as not done.
        TestSupport.await(() -> row(list, "Ramesh") != null
                && "OUT".equals(text(row(list, "Ramesh"), R.id.txt_status)));
        Map<String, Object> out = BackendServer.outTimes().get(0);
        assertEquals(9001L, out.get("visit_id"));
        // The out-time request carries the day_flag of the tab it was sent from.
        assertEquals(1L, out.get("day_flag"));
        assertEquals(View.VISIBLE, row(list, "Ramesh").findViewById(R.id.ll_out).getVisibility());
        assertEquals("exited", store.getVisitorById("9001").get("approval_status"));
    }

    @Test
    public void aPendingVisitorsChosenReasonReachesTheServerWithStatusAccepted() throws Exception {
        // Registers flat id 5 as wing B, number 102, so the pending row's flat reads "B 102".
        store.insertOrUpdateFlat("5", "B", "102", "Lata Iyer", "02025502102", "", 1, "9820022102");
        open();
        awaitLoaded();
        View pooja = row(list, "Pooja");
        assertEquals("B 102", text(pooja, R.id.txt_wing_flat));
        assertEquals("PEN", text(pooja, R.id.txt_status));

        pooja.findViewById(R.id.txt_status).performClick();
        ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.lv_reasons);
        assertEquals("Approved by member at the gate", reasons.getItemAtPosition(1));
        // performItemClick needs the item's view, position and id, so position 1 is passed with a
        // view built by the adapter.
        reasons.performItemClick(reasons.getAdapter().getView(1, null, reasons), 1, 1);

        TestSupport.await(() -> "IN".equals(text(row(list, "Pooja"), R.id.txt_status)));
        Map<String, Object> update = BackendServer.statusUpdates().get(0);
        assertEquals(9002L, update.get("visit_id"));
        assertEquals("accepted", update.get("status"));
        assertEquals("Approved by member at the gate", update.get("reason"));
        // The update must record who acted, as well as the visit 9002, the new status and the
        // chosen reason.
        assertEquals("Guard", update.get("action_by"));
    }

    @Test
    public void theOlderTabFetchesOnlyUntilItHasRowsAndExitsWithDayFlagTwo() throws Exception {
        open();
        awaitLoaded();
        log.findViewById(R.id.btnOlder).performClick();
        awaitLoaded();
        // The older tab adds exactly one fetch, carrying day_flag 2, and returns 3 rows.
        assertEquals(2, BackendServer.requests("get_society_visitor_log").size());
        assertEquals(2L, ((Map<?, ?>) BackendServer.requests("get_society_visitor_log").get(1)
                .get("body")).get("day_flag"));
        assertEquals(3, list.getAdapter().getItemCount());

        log.findViewById(R.id.btnCurrent).performClick();
        log.findViewById(R.id.btnOlder).performClick();
        // Switching back and then to the older tab again must not fetch, since that tab already
        // has rows.
        assertEquals(2, BackendServer.requests("get_society_visitor_log").size());
        assertEquals(3, list.getAdapter().getItemCount());

        row(list, "Ajay").findViewById(R.id.txt_exit).performClick();
        // An exit in the older tab triggers a third log fetch, and the out-time must carry
        // day_flag 2.
        TestSupport.await(() -> BackendServer.requests("get_society_visitor_log").size() == 3);
        awaitLoaded();
        assertEquals(9006L, BackendServer.outTimes().get(0).get("visit_id"));
        assertEquals(2L, BackendServer.outTimes().get(0).get("day_flag"));
        assertEquals("OUT", text(row(list, "Ajay"), R.id.txt_status));
    }

    @Test
    public void anUnsentPendingVisitorStaysThroughTheFetchAsUnSync() throws Exception {
        User walkIn = new User();
        walkIn.setFirstName("Kiran");
        walkIn.setSelectedIds(new ArrayList<>(Collections.singletonList(5)));
        // A local walk-in for flat 5, with no photo and not yet sent.
        store.insertVisitor(walkIn, 0, "new_visitor");
        open();
        // Shown before the fetch finishes, because open does not wait.
        assertNotNull(row(list, "Kiran"));
        awaitLoaded();

        View kiran = row(list, "Kiran");
        // After the fetch, the 4 server rows plus the unsent one make 5, so the fetch must not
        // drop it.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("UnSync", text(kiran, R.id.txt_status));
        assertEquals(android.R.drawable.ic_menu_gallery, photoAfterRebind(list.getAdapter(), list,
                R.id.iv_visitor_pic, list.getChildAdapterPosition(kiran)));
        // An unsent row's status tap must only show a toast and open no reason dialog.
        kiran.findViewById(R.id.txt_status).performClick();
        assertEquals("Visitor not synced with server.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void anExitWhoseReloadComesBackEmptyClearsTheRows() throws Exception {
        open();
        awaitLoaded();
        // Moved into the past after the first load, so the reload that follows the exit comes back
        // empty.
        for (Map<String, Object> visit : BackendServer.visits()) {
            visit.put("visit_date_time", "2001-01-01 10:00:00");
        }
        row(list, "Ramesh").findViewById(R.id.txt_exit).performClick();
        TestSupport.await(() -> BackendServer.requests("get_society_visitor_log").size() == 2);
        awaitLoaded();
        // An empty reload must remove the old rows and show the no-record text.
        assertNull(list.getAdapter());
        assertEquals(View.VISIBLE, log.findViewById(R.id.txt_no_record).getVisibility());
    }

    @Test
    public void aRefusedFetchHidesTheSpinnerAndSaysSomethingWentWrong() throws Exception {
        // The refusal text itself is not shown; the test expects the generic message and no
        // adapter.
        BackendServer.refuseNext("get_society_visitor_log", "Session expired");
        open();
        awaitLoaded();
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(list.getAdapter());
    }

    @Test
    public void aFetchTimingOutSaysTheInternetIsSlow() throws Exception {
        // The stall makes the fetch time out, and that must produce a different toast from a
        // refusal.
        BackendServer.stallNext("get_society_visitor_log", 31000);
        open();
        awaitLoaded();
        assertEquals("Your internet connection is slow. Please try again.",
                ShadowToast.getTextOfLatestToast());
    }
}
