/*
 * Robolectric tests that fill LoginActivity's user name and password fields, press login and check
 * the toasts, the login requests BackendServer recorded, the session values in PreferenceStore and
 * whether MainActivity opened. setUp resets the app, builds the activity and idles, so startup
 * work such as storing the device id is finished before a test submits. Server answers arrive
 * asynchronously, so the tests wait on toast text instead of asserting right after the click.
 */
package tech.torvotec.securityapp.session;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;
import tech.torvotec.securityapp.MainActivity;
import tech.torvotec.securityapp.PreferenceStore;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.TestSupport;
import tech.torvotec.securityapp.activities.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;
    private PreferenceStore store;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets startup work finish before the store is read; the first test expects a non-empty
        // deviceId already there.
        TestSupport.idle();
        store = PreferenceStore.getInstance(login);
    }

    /**
     * Sets both fields before clicking, so the activity's checks see both values at once.
     */
    private void submit(String user, String password) {
        ((EditText) login.findViewById(R.id.input_userName)).setText(user);
        ((EditText) login.findViewById(R.id.input_pass)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void awaitToast(String text) throws Exception {
        // Polls until the latest toast equals text; a toast with other text keeps the wait going.
        TestSupport.await(() -> text.equals(toast()));
    }

    @Test
    public void guardLogsInWithItsDeviceTokenAndOpensTheHomeScreen() throws Exception {
        String deviceId = store.getString("deviceId");
        assertFalse(deviceId.isEmpty());

        submit("9800000001", "gate@123");
        awaitToast("Welcome Ramesh Pawar");

        // The first recorded login body carries the deviceId read before submitting and
        // user_type_id "4".
        Map<String, Object> sent = BackendServer.logins().get(0);
        assertEquals(deviceId, sent.get("device_id"));
        assertEquals("4", sent.get("user_type_id"));
        // The apikey stored for the session equals the token field of the recorded login entry.
        assertEquals(sent.get("token"), store.getString("apikey"));
        assertEquals("7", store.getString("society_id"));
        assertEquals("Green Meadows Co-operative Housing Society", store.getString("society_name"));
        assertTrue(store.isIntercomEnabled());
        assertFalse(store.isVisitorImageOptional());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsAreCheckedUsernameFirstThenPassword() {
        // Validation stops at the first empty field: ("", "") reports the user name; only with a
        // user name filled does the password message appear. Neither submit reaches the server.
        submit("", "");
        assertEquals("Please Enter Username", toast());
        submit("9800000001", "");
        assertEquals("Please Enter Password", toast());
        assertTrue(BackendServer.requests("app_login").isEmpty());
    }

    @Test
    public void wrongPasswordAndNonGuardAccountStoreNoSession() throws Exception {
        submit("9800000001", "gate@124");
        awaitToast("Invalid mobile number or password");

        // A second rejected login shows invalid_credential; both requests reached the server, yet
        // no apikey or society_id is stored and the screen stays open.
        submit("9800000009", "admin789");
        awaitToast(login.getString(R.string.invalid_credential));
        assertEquals(2, BackendServer.requests("app_login").size());

        assertEquals("", store.getString("apikey"));
        assertEquals("", store.getString("society_id"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void socketTimeoutShowsSlowInternetAndStaysOnLogin() throws Exception {
        // The next app_login answer is held for 31000 ms, long enough for the call to fail with a
        // timeout, which shows internet_slow and stores no session.
        BackendServer.stallNext("app_login", 31000);
        submit("9800000001", "gate@123");
        awaitToast(login.getString(R.string.internet_slow));

        assertEquals("", store.getString("apikey"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
