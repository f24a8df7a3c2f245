/*
 * Shows the activity_dummy screen, whose single stop-call button closes the activity. It holds no
 * call state of its own.
 */
package tech.torvotec.securityapp.activities.intercom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import tech.torvotec.securityapp.R;

public class DummyActivity extends AppCompatActivity {

    private Button stopCallButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy);
        stopCallButton = findViewById(R.id.btnStopCall);
        stopCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish only closes this screen. Nothing else is cleared or ended here.
                finish();
            }
        });
    }
}
