/*
 * Home-screen style entry point. It shows an icon that opens MainActivity and ignores the back
 * button. When it is created, it clears any default-app choices recorded for this package and
 * makes sure this activity's component is enabled.
 */
package tech.torvotec.securityapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

public class LauncherActivity extends AppCompatActivity {
    private RelativeLayout iconView;

    /**
     * Left empty so that back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        iconView = findViewById(R.id.app_icon);
        iconView.setOnClickListener(view -> openMainActivity(view));
        PackageManager pm = getPackageManager();
        // Removes the preferred-activity defaults held for this package, so the system asks again
        // for any intent that was defaulted to it.
        pm.clearPackagePreferredActivities(getPackageName());
        // DONT_KILL_APP keeps the running process alive while the component state is changed.
        pm.setComponentEnabledSetting(new ComponentName(
                        LauncherActivity.this, LauncherActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }

    /**
     * This methods onClick invoke and navigate user to home screen of app.
     * @param view {@link View}
     */
    private void openMainActivity(View view) {
        Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
        startActivity(intent);
    }
}
