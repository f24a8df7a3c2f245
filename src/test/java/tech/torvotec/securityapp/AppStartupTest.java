/*
 * Checks under Robolectric that the manifest's application is SecurityApp and that its API service
 * is ready. It also checks that LoginActivity is the single launcher activity and that it opens
 * with its user name field and login button.
 */
package tech.torvotec.securityapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tech.torvotec.securityapp.activities.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    @Test
    public void appStartsWithItsApiServiceAndOpensTheLoginScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SecurityApp);
        // The service must exist as soon as the application is created, before any screen opens.
        assertNotNull(SecurityApp.getApiService());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                SecurityApp.getInstance().getPackageName());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // A second launcher activity in the manifest would fail this count.
        assertEquals(1, found.size());
        assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);

        // setup drives the activity through create, start and resume, so the layout is inflated
        // before the views are looked up.
        Activity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertNotNull(login.findViewById(R.id.input_userName));
        assertNotNull(login.findViewById(R.id.button_login));
    }
}
