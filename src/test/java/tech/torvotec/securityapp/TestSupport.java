package tech.torvotec.securityapp;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import backend.BackendServer;
import tech.torvotec.securityapp.database.DatabaseHelper;
import tech.torvotec.securityapp.database.VisitorStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: a fresh app state for each test, a guard signed in on the backend
 * stand-in, and waiting for background work (AsyncTasks, OkHttp, Retrofit) to reach the UI.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * The app keeps process-wide singletons; each Robolectric test has a new application and
     * data folder, so they are dropped, and the backend stand-in goes back to its seed.
     */
    public static void freshApp() throws Exception {
        // Clears only static fields that can be set and can hold null: setting a final one would
        // throw, and a primitive cannot take null.
        for (Class<?> type : new Class<?>[]{PreferenceStore.class, DatabaseHelper.class,
                VisitorStore.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    // The singleton fields are private, so access is opened first.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        BackendServer.start();
        // reset puts BackendServer's data back to its seed after start.
        BackendServer.reset();
    }

    /** Signs a guard in on the stand-in and stores the session the way LoginActivity does. */
    public static PreferenceStore signedIn() {
        PreferenceStore store = PreferenceStore.getInstance(
                org.robolectric.RuntimeEnvironment.getApplication());
        // Stored under "apikey", the key VisitorApi sends as X-Auth-Token.
        store.putString("apikey", BackendServer.login("9800000001"));
        store.putString("society_id", "7");
        store.putString("society_name", "Green Meadows Co-operative Housing Society");
        store.setIntercomEnabled(true);
        return store;
    }

    /** Runs the main looper until the condition holds, at most 40 s (a stalled call takes 30). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 40 s leaves room over a stalled call's 30 s.
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            // Idling first runs callbacks already posted, such as onPostExecute or Retrofit
            // replies, before the condition is checked.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The sleep gives background threads time to post more work.
            Thread.sleep(20);
        }
    }

    /** Lets pending main-thread work run. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
