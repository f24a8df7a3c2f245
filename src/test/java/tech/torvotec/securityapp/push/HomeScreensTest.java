/*
 * Robolectric checks of two small screens. LauncherActivity is this package's only home-category
 * entry: it opens MainActivity from its icon and ignores Back. DummyActivity closes when its
 * stop-call button is pressed.
 */
package tech.torvotec.securityapp.push;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tech.torvotec.securityapp.LauncherActivity;
import tech.torvotec.securityapp.MainActivity;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.intercom.DummyActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @Test
    public void kioskHomeIconOpensMainActivityAndBackDoesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(app.getPackageName());
        // Limiting the query to this package makes the count cover only the app's own home
        // activities, and exactly one is expected.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(home, 0);
        assertEquals(1, found.size());
        assertEquals(LauncherActivity.class.getName(), found.get(0).activityInfo.name);

        // After setup, the launcher's component is left enabled in the package manager.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, home).setup().get();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, LauncherActivity.class)));

        launcher.findViewById(R.id.app_icon).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // Back is swallowed, so the home screen keeps running instead of finishing.
        launcher.onBackPressed();
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void stopCallButtonClosesTheDummyScreen() {
        DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class).setup().get();
        dummy.findViewById(R.id.btnStopCall).performClick();
        assertTrue(dummy.isFinishing());
    }
}
