package tech.torvotec.securityapp.session;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import tech.torvotec.securityapp.MainActivity;
import tech.torvotec.securityapp.PreferenceStore;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.activities.LoginActivity;
import tech.torvotec.securityapp.activities.intercom.WingFlat;
import tech.torvotec.securityapp.activities.visitor.add.Wing;
import tech.torvotec.securityapp.api.model.ReasonsResponse;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.database.VisitorStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, its society sync, log out, clear data and the panic alert. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The reasons endpoint, used for stalls, refusals and request counts.
     */
    private static final String REASONS = "get_society_visit_reasons_array";
    private PreferenceStore store;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        store = TestSupport.signedIn();
    }

    /** Opens the home screen and waits for the sync it starts at creation. */
    private MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The reasons are among what the startup sync stores, so a non-null value marks that sync
        // as finished.
        TestSupport.await(() -> store.getReasonOfVisit() != null);
        return main;
    }

    private List<String> storedReasons() {
        return new Gson().fromJson(store.getReasonOfVisit(), ReasonsResponse.class).getReasons();
    }

    /**
     * Tapping sync must show a progress dialog. Its closing marks the sync as done.
     */
    private void syncFromIcon(MainActivity main) throws Exception {
        main.findViewById(R.id.iv_sync).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestSupport.await(() -> !progress.isShowing());
    }

    /**
     * Taps a view, accepts its confirmation dialog, then runs the queued main-thread work.
     */
    private void confirm(int viewId, MainActivity main) {
        main.findViewById(viewId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        TestSupport.idle();
    }

    private static VisitorListItem visitor(int id) {
        VisitorListItem v = new VisitorListItem();
        v.setVisitorId(id);
        v.setFirstName("Ramesh");
        v.setStatus("accepted");
        return v;
    }

    @Test
    public void homeScreenSyncsSocietyDataAtStartAndFromTheSyncIcon() throws Exception {
        MainActivity main = start();
        VisitorStore db = VisitorStore.getInstance(main);
        List<String> wings = new ArrayList<>();
        for (Wing wing : db.getWings()) {
            wings.add(wing.getName());
        }
        assertEquals(Arrays.asList("A", "B", "C"), wings);
        List<WingFlat> wingA = db.getIntercomFlats("A");
        assertEquals(3, wingA.size());
        assertEquals("1", wingA.get(0).getWingFlatId());
        assertEquals("101", wingA.get(0).getFlatNumber());
        assertEquals("02025501101", wingA.get(0).getPrimaryPhone());
        assertEquals("9820011199", wingA.get(0).getSecondaryPhone());
        // The stored reasons must equal the server's list, order included.
        assertEquals(BackendServer.reasons(), storedReasons());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_intercom).getVisibility());

        // Changing BackendServer between syncs proves that the icon fetches again instead of
        // reusing stored data.
        BackendServer.reasons().add("Plumber");
        syncFromIcon(main);
        // Two fetches: one at start and one from the icon.
        assertEquals(2, BackendServer.requests("get_society_wing_flats").size());
        assertTrue(storedReasons().contains("Plumber"));
        assertEquals(1, db.getIntercomFlats("C").size());

        store.setIntercomEnabled(false);
        // With the reasons cleared, start() waits for a fresh sync. Intercom off must hide the
        // intercom button.
        store.setReasonOfVisit(null);
        assertEquals(View.GONE, start().findViewById(R.id.btn_intercom).getVisibility());
    }

    @Test
    public void stalledReasonsFetchKeepsTheStoredListWhileARefusedOneFallsBackToTheAppList()
            throws Exception {
        MainActivity main = start();
        List<String> stored = storedReasons();
        BackendServer.reasons().add("Plumber");
        // After a timed-out fetch the stored list stays as it was, without the added "Plumber".
        BackendServer.stallNext(REASONS, 31000);
        syncFromIcon(main);
        assertEquals(stored, storedReasons());

        // A refusal is handled differently: the stored list is replaced with
        // R.array.reasons_to_meet.
        BackendServer.refuseNext(REASONS, "Visit reasons are not configured");
        syncFromIcon(main);
        // Three requests: at start, the stalled one and the refused one.
        assertEquals(3, BackendServer.requests(REASONS).size());
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.reasons_to_meet)),
                storedReasons());
    }

    @Test
    public void raiseAlertClearVisitorDataAndLogOut() throws Exception {
        MainActivity main = start();
        VisitorStore db = VisitorStore.getInstance(main);
        // The token is read now because logout erases apikey.
        String token = store.getString("apikey");

        // Confirming iv_logout raises the panic alert, which carries the guard's mobile number.
        confirm(R.id.iv_logout, main);
        TestSupport.await(() -> main.getString(R.string.alert_raised_successfully)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("9800000001", BackendServer.alerts().get(0).get("mobile_no"));

        db.saveVisitor(visitor(9001));
        // Clear data empties the visitors but keeps the society's three wings.
        confirm(R.id.tv_clear_data, main);
        assertTrue(db.getVisitors(1).isEmpty());
        assertEquals(3, db.getWings().size());

        db.saveVisitor(visitor(9002));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops the default-dialer request made at creation
        }
        // Logout sends the old token, then clears wings, visitors and session prefs. The reasons
        // become "", not null.
        confirm(R.id.tv_logout, main);
        TestSupport.await(main::isFinishing);
        assertEquals(token, BackendServer.logouts().get(0).get("token"));
        assertTrue(db.getWings().isEmpty());
        assertTrue(db.getVisitors(1).isEmpty());
        assertEquals("", store.getString("apikey"));
        assertEquals("", store.getString("society_name"));
        assertEquals("", store.getReasonOfVisit());
        assertFalse(store.isIntercomEnabled());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aBadFlatEntryKeepsTheStoredFlatsAndNoResidentIsLogged() throws Exception {
        MainActivity main = start();
        // No resident name from the flat sync may appear in the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("Anil Deshmukh"));
        }
        // A null number_shareable spoils one entry. The sync must then keep the three stored wing
        // A flats rather than drop them.
        BackendServer.flats().get(0).put("number_shareable", null);
        syncFromIcon(main);
        assertEquals(3, VisitorStore.getInstance(main).getIntercomFlats("A").size());
    }

    @Test
    public void aPanicAlertThatTimesOutOrFailsIsNotShownAsRaised() throws Exception {
        MainActivity main = start();
        // Three failures in turn: a stall shows internet_slow, a dropped connection shows
        // some_thing_went_wrong, and a refusal shows the server's own message.
        BackendServer.stallNext("guard_panick_request", 31000);
        confirm(R.id.iv_logout, main);
        TestSupport.await(() -> main.getString(R.string.internet_slow).equals(ShadowToast.getTextOfLatestToast()));
        BackendServer.dropNext("guard_panick_request");
        confirm(R.id.iv_logout, main);
        TestSupport.await(() -> main.getString(R.string.some_thing_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        BackendServer.refuseNext("guard_panick_request", "Alerts are paused");
        confirm(R.id.iv_logout, main);
        TestSupport.await(() -> "Alerts are paused".equals(ShadowToast.getTextOfLatestToast()));
        // None of the three failed attempts is recorded as an alert.
        assertTrue(BackendServer.alerts().isEmpty());
    }
}
