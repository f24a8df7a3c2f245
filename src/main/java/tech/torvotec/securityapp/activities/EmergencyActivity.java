/*
 * Displays an emergency alert for a wing and flat taken from the launching intent, and plays sound
 * through BackgroundSoundService while the screen is open. The service is started in onCreate and
 * stopped in onDestroy, so finishing the screen with the OK button ends the sound. A new intent
 * delivered to the running screen only updates the text.
 */
package tech.torvotec.securityapp.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.services.BackgroundSoundService;

public class EmergencyActivity extends AppCompatActivity {

    private Button okButton;
    private TextView wingText;
    private TextView messageText;
    private String wingNo = "";
    private String flatNo = "";

    private void close(View v) {
        finish();
    }


    private void showEmergency(Intent startIntent) {

        if (startIntent != null) {
            String flat = startIntent.getStringExtra("flat_no");
            String wing = startIntent.getStringExtra("wing");
            String message = startIntent.getStringExtra("emergency_msg");

            // Fills the {wing_no} and {flat_no} placeholders of the wing_flat_no string. Both
            // extras must be present, because String.replace throws on a null replacement.
            String wingFlat = getString(R.string.wing_flat_no).replace("{wing_no}", wing)
                    .replace("{flat_no}", flat);
            wingText.setText(wingFlat);
            messageText.setText(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_emerygency);

        messageText = findViewById(R.id.txtMsg);
        wingText = findViewById(R.id.txtWing);
        okButton = findViewById(R.id.btnOk);

        okButton.setOnClickListener((View v) -> {
            EmergencyActivity.this.close(v);
        });

        showEmergency(getIntent());

        Intent serviceIntent = new Intent(this, BackgroundSoundService.class);
        // From API 26, startForegroundService is used. The platform then expects the started
        // service to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            startForegroundService(serviceIntent);

        } else {

            startService(serviceIntent);

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService(new Intent(this, BackgroundSoundService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates the text for the new alert without restarting the sound service.
        showEmergency(intent);
    }
}
