/*
 * Draws the dialer_overlay layout over other apps as a full-screen, non-focusable window, labelled
 * with the wing and flat taken from the start intent. The overlay is added in onCreate and removed
 * in onDestroy. A broadcast receiver registered for UPDATE_UI_ACTION switches the speaker icon
 * whenever a broadcast arrives. SystemAlertService sends those broadcasts when it changes the
 * speakerphone, so this service only reflects speaker state and never changes audio itself.
 */
package tech.torvotec.securityapp.activities.intercom;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import tech.torvotec.securityapp.R;

public class OverlayShowingService extends Service {

    public static String UPDATE_UI_ACTION = "updateUI";
    private String tag = getClass().getSimpleName();

    private ImageView speakerButton;
    private View overlayView;
    private WindowManager windowManager;
    private TextView wingFlatText;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params;

        // From Android O, app-drawn overlays must use TYPE_APPLICATION_OVERLAY. Older releases
        // take the legacy TYPE_SYSTEM_OVERLAY type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout's own root size is not applied, and the window params above
        // decide the size instead.
        overlayView = inflater.inflate(R.layout.dialer_overlay, null);

        if (overlayView != null) {
            speakerButton = overlayView.findViewById(R.id.btn_speaker);
            Log.d(tag, "onCreate");
            wingFlatText = overlayView.findViewById(R.id.txtWingFlat);
            windowManager.addView(overlayView, params);
        }

        // onDestroy unregisters this receiver, which keeps its registration tied to the service's
        // lifetime.
        registerReceiver(receiver, new IntentFilter(UPDATE_UI_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlayView != null) {
            // The view is removed only if it was added, and nulling it stops a second removal.
            windowManager.removeView(overlayView);
            overlayView = null;
        }
        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                // Joins the two extras as "wing : flat". For example, wing A and flat 101 give "A
                // : 101", and a missing extra shows up as null in the text.
                String query = intent.getStringExtra("wing") + " : " + intent.getStringExtra("flat");

                if (wingFlatText != null && !TextUtils.isEmpty(query))
                    wingFlatText.setText(query);
            }

        } catch (Exception e) {
            Log.d(tag, e.getMessage());
        }

        // Defers to Service's default restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);

            // Any message other than speaker on shows the speaker as disabled
            if (message.equals(SystemAlertService.SPEAKER_ON)) {
                speakerButton.setImageResource(R.drawable.ic_speaker_enabled);
            } else {
                speakerButton.setImageResource(R.drawable.ic_speaker_disabled);
            }

        }
    };
}
