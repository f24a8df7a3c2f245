/*
 * Robolectric tests that feed hand-built RemoteMessage data maps straight into
 * MyFirebaseMessagingService.onMessageReceived and onNewToken, then check the effects: visitor
 * rows in VisitorStore, notifications and channels on the shadow NotificationManager, activities
 * and services started on the shadow application, and the stored device id. setUp resets the app,
 * seeds one pending visitor with id 9002 and creates the service, so each test starts from that
 * single row. Pushes carrying visitor_id and approval_status update that row and notify; a push
 * with type "emergency" opens the alarm screen and its looping sound service; a push with an
 * unknown type changes nothing.
 */
package tech.torvotec.securityapp.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import tech.torvotec.securityapp.PreferenceStore;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.activities.EmergencyActivity;
import tech.torvotec.securityapp.activities.ExitVisitorsActivity;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.database.VisitorStore;
import tech.torvotec.securityapp.services.BackgroundSoundService;
import tech.torvotec.securityapp.services.MyFirebaseMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Sent as visitor_pic; its file name is the key later passed to BackendServer.requests to
     * prove the service fetched the picture exactly once.
     */
    private static final String PHOTO = "https://gatekeeper.example/public/images/visitor_pooja.png";

    /**
     * Set in setUp; store is read back to see what the service wrote, and app reaches the shadow
     * system services.
     */
    private Application app;
    private VisitorStore store;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        // Runs before anything reads the application, so the seeded row and the service below
        // start from a reset state.
        TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        store = VisitorStore.getInstance(app);
        // The seeded row's "pending" status is the baseline that unknownPushTypeIsIgnored checks
        // is left untouched.
        VisitorListItem pooja = new VisitorListItem();
        pooja.setVisitorId(9002);
        pooja.setFirstName("Pooja");
        pooja.setLastName("Sawant");
        pooja.setWingFlatId("5");
        pooja.setStatus("pending");
        store.saveVisitor(pooja);
        // create() runs the service's onCreate; the tests then call its callbacks directly instead
        // of going through Firebase delivery.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Pairs the varargs as key, value, key, value: push("type", "emergency") gives
     * {type=emergency}. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a
     * repeated key keeps its last value.
     */
    private static RemoteMessage push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(data, "1234567890", null);
    }

    /**
     * Every notification posted so far in this test's application, as recorded by Robolectric's
     * shadow NotificationManager.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void statusPushUpdatesTheStoreNotifiesWithPhotoAndSoundAndRefreshesAnOpenList() throws Exception {
        // The signed-in session lets the declined list below load from the server before the push
        // arrives.
        TestSupport.signedIn();
        // The list screen is opened first so the push has an open list to refresh.
        ExitVisitorsActivity declined = Robolectric.buildActivity(ExitVisitorsActivity.class).setup().get();
        RecyclerView list = declined.findViewById(R.id.list);
        TestSupport.await(() -> list.getAdapter() != null);
        // Kept so assertNotSame can prove the push replaced the adapter rather than the server
        // load leaving it in place.
        RecyclerView.Adapter fromServer = list.getAdapter();

        service.onMessageReceived(push("visitor_id", "9002", "approval_status", "rejected",
                "visitor_pic", PHOTO));
        // Runs queued work so any effects of the push that are posted rather than done inline are
        // visible to the assertions.
        TestSupport.idle();

        assertEquals("rejected", store.getVisitorById("9002").get("approval_status"));
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Pooja Sawant", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Entry rejected", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        // One recorded request for the picture file shows the EXTRA_PICTURE bitmap came from a
        // single download.
        assertEquals(1, BackendServer.requests("visitor_pooja.png").size());
        // Pins R.raw.emergency to the id that the expected sound URI embeds, so a change of
        // resource id fails here instead of in the URI comparison.
        assertEquals(2131689473, R.raw.emergency);
        assertEquals("android.resource://tech.torvotec.securityapp/2131689473", n.sound.toString());
        // The channel's sound must equal the notification's, because on channel-based Android the
        // channel decides what plays.
        assertEquals(n.sound, shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotificationChannels().get(0).getSound());
        // The open declined list was rebuilt from the store: only Pooja is declined there.
        assertNotSame(fromServer, list.getAdapter());
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txt_active_visitor_name);
        assertEquals("Pooja Sawant", name.getText().toString());
    }

    @Test
    public void approvedIsStoredAsAccepted() {
        // The server's "approved" is translated: the row stores "accepted", the id appears in
        // getAcceptedVisitors keyed by its string form, and the text reads "Entry accepted".
        service.onMessageReceived(push("visitor_id", "9002", "approval_status", "approved",
                "visitor_pic", PHOTO));

        assertEquals("accepted", store.getVisitorById("9002").get("approval_status"));
        assertTrue(store.getAcceptedVisitors().containsKey("9002"));
        assertEquals("Entry accepted", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void emergencyPushOpensTheAlarmScreenWhoseSoundLoopsUntilOk() {
        // Gives ShadowMediaPlayer default media info for any data source, so the player can
        // prepare and start instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        service.onMessageReceived(push("type", "emergency", "title", "Emergency", "body",
                "Fire in the lobby", "wing", "A", "flat_no", "101", "phone", "02025500000"));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EmergencyActivity.class.getName(), opened.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required when a service, not an activity, starts the screen.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Built from the exact intent the service sent, so its extras drive the texts checked
        // below.
        ActivityController<EmergencyActivity> screen =
                Robolectric.buildActivity(EmergencyActivity.class, opened).setup();
        EmergencyActivity alarm = screen.get();
        // The wing and flat_no values are combined into one line: "A" and "101" give "Wing: A,
        // Flat: 101".
        assertEquals("Wing: A, Flat: 101", ((TextView) alarm.findViewById(R.id.txtWing)).getText().toString());
        assertEquals("Fire in the lobby", ((TextView) alarm.findViewById(R.id.txtMsg)).getText().toString());

        // The next started service is BackgroundSoundService; building it from that intent and
        // calling startCommand runs its onStartCommand with the same extras.
        Intent soundIntent = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundSoundService.class.getName(), soundIntent.getComponent().getClassName());
        ServiceController<BackgroundSoundService> sound =
                Robolectric.buildService(BackgroundSoundService.class, soundIntent).create().startCommand(0, 1);
        // The player lives in a private field, so it is read by reflection to inspect its shadow
        // state.
        MediaPlayer player = ReflectionHelpers.getField(sound.get(), "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        // The sound service runs in the foreground under notification id 1337.
        assertEquals(1337, shadowOf(sound.get()).getLastForegroundNotificationId());

        // OK finishes the screen; driving it through pause, stop and destroy is what leads to the
        // stop of the sound service checked next.
        alarm.findViewById(R.id.btnOk).performClick();
        assertTrue(alarm.isFinishing());
        screen.pause().stop().destroy();
        assertEquals(BackgroundSoundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        sound.destroy();
        // Destroying the service releases the player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void unknownPushTypeIsIgnored() {
        // A type other than "emergency" is ignored even when the same push carries visitor_id and
        // approval_status, so no activity, notification or status change follows.
        service.onMessageReceived(push("type", "meeting", "visitor_id", "9002",
                "approval_status", "rejected", "body", "Society meeting at 6"));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(notifications().isEmpty());
        assertEquals("pending", store.getVisitorById("9002").get("approval_status"));
    }

    @Test
    public void refreshedTokenReplacesTheStoredDeviceId() {
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        prefs.putString("deviceId", "old-token");

        // The refreshed token overwrites the deviceId preference rather than being stored next to
        // it.
        service.onNewToken("new-token");

        assertEquals("new-token", prefs.getString("deviceId"));
    }

    @Test
    public void alarmStartedBeforeAStatusPushLeavesThePushItsSound() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Only created, not started: the sound service's setup must not take away the status
        // notification's sound.
        Robolectric.buildService(BackgroundSoundService.class).create();
        service.onMessageReceived(push("visitor_id", "9002", "approval_status", "rejected",
                "visitor_pic", PHOTO));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel "10002" must still carry a sound, and every posted notification's sound must
        // match the channel it was posted on.
        assertNotNull(manager.getNotificationChannel("10002").getSound());
        for (Notification n : notifications()) {
            assertEquals(n.sound, manager.getNotificationChannel(n.getChannelId()).getSound());
        }
    }
}
