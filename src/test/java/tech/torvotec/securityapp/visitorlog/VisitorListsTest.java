/*
 * Tests the active and declined visitor lists and their exit buttons. setUp stores three visitors
 * for flat 1: 9001 accepted, and 9003 and 9007 rejected. The declined screen therefore starts with
 * two rows, while the active screen's three rows come from a get_society_active_visitors fetch. A
 * successful exit is expected to post to add_visitor_outtime and remove the row. A failed exit
 * must show a toast and leave the list unchanged.
 */
package tech.torvotec.securityapp.visitorlog;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import backend.BackendServer;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.activities.ActiveVisitorsActivity;
import tech.torvotec.securityapp.activities.ExitVisitorsActivity;
import tech.torvotec.securityapp.adapters.ActiveVisitorAdapter;
import tech.torvotec.securityapp.adapters.DeclinedVisitorAdapter;
import tech.torvotec.securityapp.adapters.PendingVisitorAdapter;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.database.VisitorStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static tech.torvotec.securityapp.visitorlog.VisitorLogTest.row;

@RunWith(RobolectricTestRunner.class)
public class VisitorListsTest {

    /**
     * Shared between setUp, which fills it, and the assertions on approval_status.
     */
    private VisitorStore store;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        TestSupport.signedIn();
        store = VisitorStore.getInstance(RuntimeEnvironment.getApplication());
        // Each entry is {visitor id, first name, status}, unpacked with casts below.
        for (Object[] v : new Object[][]{{9001, "Ramesh", "accepted"}, {9003, "Imran", "rejected"},
                {9007, "Sagar", "rejected"}}) {
            VisitorListItem item = new VisitorListItem();
            item.setVisitorId((Integer) v[0]);
            item.setFirstName((String) v[1]);
            item.setStatus((String) v[2]);
            item.setWingFlatId("1");
            store.saveVisitor(item);
        }
    }

    /**
     * These lists show the name in txt_active_visitor_name, so this overload replaces the
     * statically imported one for this class.
     */
    private static View row(RecyclerView list, String name) {
        return VisitorLogTest.row(list, R.id.txt_active_visitor_name, name);
    }

    @Test
    public void theActiveListsExitPostsTheOutTimeAndReloads() throws Exception {
        ActiveVisitorsActivity active = Robolectric.buildActivity(ActiveVisitorsActivity.class).setup().get();
        RecyclerView list = active.findViewById(R.id.list);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 3);
        // Pooja comes only from the server fetch and must show the pending button.
        assertEquals(View.VISIBLE, row(list, "Pooja").findViewById(R.id.btn_active_visitor_pending).getVisibility());

        // The exit is expected to post 9001 as the visit id (recorded as Long) and to reload, so
        // the count drops from 3 to 2 and Ramesh disappears.
        row(list, "Ramesh").findViewById(R.id.btn_active_visitor_exit).performClick();
        TestSupport.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(9001L, BackendServer.outTimes().get(0).get("visit_id"));
        assertNull(row(list, "Ramesh"));
    }

    @Test
    public void theDeclinedListsExitUpdatesTheStoreAndAPushRefreshesTheList() throws Exception {
        ExitVisitorsActivity declined = Robolectric.buildActivity(ExitVisitorsActivity.class).setup().get();
        RecyclerView list = declined.findViewById(R.id.list);
        // The adapter is null until the first load finishes, so it is checked before its count.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // On the declined list the exit action sits on the view named btn_active_visitor_pending.
        row(list, "Imran").findViewById(R.id.btn_active_visitor_pending).performClick();
        TestSupport.await(() -> "Visitor exited successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(9003L, BackendServer.outTimes().get(0).get("visit_id"));
        // The store row must change to "exited", which is why the reload drops Imran and goes from
        // 2 rows to 1.
        assertEquals("exited", store.getVisitorById("9003").get("approval_status"));
        TestSupport.await(() -> list.getAdapter().getItemCount() == 1);
        assertNull(row(list, "Imran"));

        // A "NOTIFICATION" local broadcast makes the screen reload. Because the store says exited,
        // Imran must not come back.
        LocalBroadcastManager.getInstance(declined).sendBroadcast(new Intent("NOTIFICATION"));
        TestSupport.idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(row(list, "Imran"));
    }

    @Test
    public void failedExitsSayWhyAndLeaveTheListsAsTheyWere() throws Exception {
        ExitVisitorsActivity declined = Robolectric.buildActivity(ExitVisitorsActivity.class).setup().get();
        RecyclerView declinedList = declined.findViewById(R.id.list);
        TestSupport.await(() -> declinedList.getAdapter() != null);
        // The server's refusal text is shown verbatim, and the stored status must stay "rejected".
        BackendServer.refuseNext("add_visitor_outtime", "Visit not found");
        row(declinedList, "Sagar").findViewById(R.id.btn_active_visitor_pending).performClick();
        TestSupport.await(() -> "Visit not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("rejected", store.getVisitorById("9007").get("approval_status"));

        ActiveVisitorsActivity active = Robolectric.buildActivity(ActiveVisitorsActivity.class).setup().get();
        RecyclerView activeList = active.findViewById(R.id.list);
        TestSupport.await(() -> activeList.getAdapter().getItemCount() == 3);
        BackendServer.refuseNext("add_visitor_outtime", "Visitor has already exited");
        row(activeList, "Ramesh").findViewById(R.id.btn_active_visitor_exit).performClick();
        TestSupport.await(() -> "Visitor has already exited".equals(ShadowToast.getTextOfLatestToast()));
        // Only the next call is dropped, and the screen must answer with the generic text rather
        // than a server message.
        BackendServer.dropNext("add_visitor_outtime");
        row(activeList, "Ramesh").findViewById(R.id.btn_active_visitor_exit).performClick();
        TestSupport.await(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // Only the first fetch is recorded, so neither failed exit triggered a reload.
        assertEquals(1, BackendServer.requests("get_society_active_visitors").size());
        assertEquals(3, activeList.getAdapter().getItemCount());
    }

    @Test
    public void aRowOfAVisitorWithoutAPhotoShowsThePlaceholderNotTheLastPhoto() {
        // A plain parent lets view holders be created without opening any screen.
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
        VisitorListItem noPhoto = new VisitorListItem();
        noPhoto.setWingFlatId("1");
        // Each adapter is checked at position 0. The two stored lists hold visitors with no photo,
        // and the pending list gets an item with only its flat set.
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[]{
                new ActiveVisitorAdapter(store.getAcceptedVisitors(), null, parent.getContext()),
                new DeclinedVisitorAdapter(store.getRejectedVisitors(), null, parent.getContext()),
                new PendingVisitorAdapter(new ArrayList<>(Collections.singletonList(noPhoto)), null, parent.getContext())}) {
            assertEquals(android.R.drawable.ic_menu_gallery,
                    VisitorLogTest.photoAfterRebind(adapter, parent, R.id.profile_image, 0));
        }
    }
}
