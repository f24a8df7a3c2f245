/*
 * Robolectric tests walk the guard's intercom from the home screen's button, through the wing and
 * flat dialog and the dialled call, to the call history posted to the fake BackendServer and the
 * call-log rows deleted afterwards. setUp starts each test from a fresh, signed-in app with
 * overlay drawing allowed. home() grants or withholds the five call permissions and waits for the
 * start-up sync before any dialog is opened. The helpers read what the app did from Robolectric's
 * queues of started activities, dialogs, toasts, content-resolver deletes and window-manager
 * views.
 */
package tech.torvotec.securityapp.intercom;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import tech.torvotec.securityapp.MainActivity;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.activities.intercom.IntercomDialog;
import tech.torvotec.securityapp.activities.intercom.OverlayShowingService;
import tech.torvotec.securityapp.activities.intercom.SystemAlertService;
import tech.torvotec.securityapp.database.VisitorStore;
import tech.torvotec.securityapp.dialer.CallActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intercom from the home screen to the saved call history and the cleared call log. */
@RunWith(RobolectricTestRunner.class)
public class IntercomTest {

    /**
     * This is the order in which the app asks for the permissions; the permission test compares
     * the array exactly, order included.
     */
    private static final String[] CALL_PERMISSIONS = {Manifest.permission.CALL_PHONE,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG};
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        TestSupport.signedIn();
        app = RuntimeEnvironment.getApplication();
        // Overlay drawing is granted by default; the secure-call test withdraws it to reach the
        // permission screen.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void aPickedFlatIsDialledAndTheEndOfTheCallSavesItsHistoryAndDeletesItsCallLog() throws Exception {
        MainActivity main = home(true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_intercom).getVisibility());
        Dialog dialog = openDialog(main);
        pick(dialog, 0, 0);
        dialog.findViewById(R.id.btnCall).performClick();
        // Flat 0 of wing 0 is dialled on its main number, and its label is left in callerInfo for
        // the call screen.
        assertEquals("tel:02025501101", started(Intent.ACTION_CALL).getDataString());
        assertEquals("A : 101", CallActivity.callerInfo.getValue());

        // The outgoing-call broadcast followed by OFFHOOK and IDLE is the sequence the phone sends
        // for a call that is placed and then ended; the history upload is awaited after IDLE.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "02025501101"));
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        TestSupport.await(() -> BackendServer.callHistories().size() == 1);
        Map<String, Object> history = BackendServer.callHistories().get(0);
        assertEquals(1, ((Number) history.get("wing_flat_id")).intValue());
        assertEquals("02025501101", history.get("phone_number"));
        // The end time must be text in the form year-month-day hour:minute:second, with no zone or
        // fraction.
        assertTrue(((String) history.get("call_end_time")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // The main looper is advanced by three seconds so that delayed work, including the
        // call-log deletion, has run before the resolver's delete statements are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<String> deleted = new ArrayList<>();
        for (ShadowContentResolver.DeleteStatement delete
                : shadowOf(app.getContentResolver()).getDeleteStatements()) {
            assertEquals(CallLog.Calls.CONTENT_URI, delete.getUri());
            deleted.add(delete.getWhere() + Arrays.toString(delete.getSelectionArgs()));
        }
        // Both of the flat's numbers are removed from the call log, the main number first, each
        // through a number=? selection.
        assertEquals(Arrays.asList("number=?[02025501101]", "number=?[9820011199]"), deleted);
    }

    @Test
    public void aSecureCallDialsAndLogsTheSecondaryNumberOnceTheOverlayIsGranted() throws Exception {
        // Without overlay permission, the secure call first sends the guard to the overlay
        // settings screen and places no call.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = home(true);
        Dialog dialog = openDialog(main);
        pick(dialog, 0, 0);
        dialog.findViewById(R.id.btnCallSec).performClick();
        Intent grant = started(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // started() drains every queued intent while it searches, so later calls to it see only
        // activities started afterwards.
        assertNull(started(Intent.ACTION_CALL));

        ShadowSettings.setCanDrawOverlays(true);
        // The result from the settings screen, with the permission now granted, is what dials the
        // secondary number.
        shadowOf(main).receiveResult(grant, Activity.RESULT_OK, null);
        assertEquals("tel:9820011199", started(Intent.ACTION_CALL).getDataString());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        TestSupport.await(() -> BackendServer.callHistories().size() == 1);
        assertEquals("9820011199", BackendServer.callHistories().get(0).get("phone_number"));
    }

    @Test
    public void theSecureButtonShowsOnlyForAFlatWithASecondaryNumber() throws Exception {
        Dialog dialog = openDialog(home(true));
        pick(dialog, 0, 0);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnCallSec).getVisibility());
        // Flat 1 of wing 0 has no secondary number, so the secure button is GONE.
        pick(dialog, 0, 1);
        assertEquals(View.GONE, dialog.findViewById(R.id.btnCallSec).getVisibility());
    }

    @Test
    public void missingCallPermissionsAreAskedForAndTheDialogOpensOnlyWhenAllAreGranted() throws Exception {
        MainActivity main = home(false);
        main.findViewById(R.id.btn_intercom).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request code 1 is the code passed to onRequestPermissionsResult below.
        assertEquals(1, request.requestCode);
        assertArrayEquals(CALL_PERMISSIONS, request.requestedPermissions);
        assertFalse(ShadowDialog.getLatestDialog() instanceof IntercomDialog);

        // A single denial (-1) among the results keeps the dialog closed. An empty result array,
        // as Android delivers for an interrupted request, shows a toast instead. Five zeros, all
        // PERMISSION_GRANTED, open the dialog.
        main.onRequestPermissionsResult(1, CALL_PERMISSIONS, new int[]{0, -1, 0, 0, 0});
        assertFalse(ShadowDialog.getLatestDialog() instanceof IntercomDialog);
        main.onRequestPermissionsResult(1, CALL_PERMISSIONS, new int[0]);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(1, CALL_PERMISSIONS, new int[5]);
        assertTrue(ShadowDialog.getLatestDialog() instanceof IntercomDialog);
    }

    @Test
    public void airplaneModeRefusesTheIntercom() throws Exception {
        MainActivity main = home(true);
        // The platform keeps the flag in Global and forwards System reads of it there;
        // Robolectric's System table does not forward, so it is set in both.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        main.findViewById(R.id.btn_intercom).performClick();
        assertEquals(main.getString(R.string.your_phone_is_in_airplane_mode),
                ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof IntercomDialog);
    }

    @Test
    public void theOverlaySpeakerToggleAndEndCallReachTheOverlayByBroadcast() {
        // Both services read the wing and flat extras and show them as "A : 101".
        Intent target = new Intent().putExtra("wing", "A").putExtra("flat", "101");
        Robolectric.buildService(OverlayShowingService.class, target).create().startCommand(0, 1);
        ServiceController<SystemAlertService> alertService =
                Robolectric.buildService(SystemAlertService.class, target).create().startCommand(0, 1);
        TestSupport.idle();
        // The views are in the order the services added them: the overlay first and the alert
        // second.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View overlay = views.get(0);
        View alert = views.get(1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("A : 101", ((TextView) overlay.findViewById(R.id.txtWingFlat)).getText().toString());
        assertEquals("A : 101", ((TextView) alert.findViewById(R.id.txtWingFlat)).getText().toString());
        // Starting the services puts audio into in-call mode with the speaker on, and the
        // overlay's icon starts as enabled.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_speaker_enabled, speakerIcon(overlay));

        // Each click on the alert's speaker button flips the speaker. The overlay's icon follows
        // only after the main looper runs, which is why idle comes before each check.
        alert.findViewById(R.id.btn_speaker).performClick();
        TestSupport.idle();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_speaker_disabled, speakerIcon(overlay));
        alert.findViewById(R.id.btn_speaker).performClick();
        TestSupport.idle();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_speaker_enabled, speakerIcon(overlay));

        // The platform here has no hidden endCall, so the call is not shown as disconnecting.
        alert.findViewById(R.id.btn_stopcall).performClick();
        TestSupport.idle();
        assertEquals(R.drawable.ic_speaker_enabled, speakerIcon(overlay));
        // Destroying the alert service returns audio to normal mode with the speaker off.
        alertService.destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    /** The home screen after its start-up sync has stored the wings and flats. */
    private MainActivity home(boolean callPermissions) throws Exception {
        if (callPermissions) {
            shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The visit-reasons request is awaited as the end of the start-up sync. The three stored
        // wings are checked before any dialog depends on them.
        TestSupport.await(() -> !BackendServer.requests("get_society_visit_reasons_array").isEmpty());
        assertEquals(3, VisitorStore.getInstance(main).getWingsWithFlats().size());
        return main;
    }

    private Dialog openDialog(MainActivity main) {
        main.findViewById(R.id.btn_intercom).performClick();
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof IntercomDialog);
        return dialog;
    }

    private void pick(Dialog dialog, int wing, int flat) {
        ((Spinner) dialog.findViewById(R.id.spnWings)).setSelection(wing);
        TestSupport.idle();
        ((Spinner) dialog.findViewById(R.id.spnFlats)).setSelection(flat);
        TestSupport.idle();
    }

    private void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        TestSupport.idle();
    }

    /** The next started activity with the action, skipping others; null when there is none. */
    private Intent started(String action) {
        // Intents are popped until one has the action; every intent popped, matching or not, is
        // gone from the queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private int speakerIcon(View overlay) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, which is how
        // the enabled and disabled icons are told apart.
        return shadowOf(((ImageView) overlay.findViewById(R.id.btn_speaker)).getDrawable())
                .getCreatedFromResId();
    }
}
