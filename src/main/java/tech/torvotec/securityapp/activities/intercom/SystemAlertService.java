/*
 * Shows the dialer_overlay over other apps during a call and puts audio into in-call mode with the
 * speakerphone on. onCreate adds the overlay and wires its speaker and stop-call buttons to
 * onClick. It also saves the current audio mode and speaker state, then changes both; onDestroy
 * removes the overlay and restores them. Each speaker change is broadcast under
 * OverlayShowingService.UPDATE_UI_ACTION with a SPEAKER_ON or SPEAKER_OFF message, so that service
 * can update its icon. The stop-call button ends the call through reflection and broadcasts a
 * disconnect message when that succeeds.
 */
package tech.torvotec.securityapp.activities.intercom;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

import tech.torvotec.securityapp.R;

public class SystemAlertService extends Service implements View.OnClickListener, View.OnTouchListener {

    /**
     * These are the values carried in the "message" extra of UPDATE_UI_ACTION broadcasts, and
     * receivers compare against SPEAKER_ON.
     */
    public static String SPEAKER_ON = "speaker_on";
    public static String SPEAKER_OFF = "speaker_off";
    private String tag = getClass().getSimpleName();
    private TextView wingFlatText;
    private View overlayView;
    private WindowManager windowManager;
    private ImageView speakerButton;
    private AudioManager audioManager;
    /**
     * This audio state is captured in onCreate before anything is changed, so onDestroy can put it
     * back.
     */
    private int previousMode;
    private boolean previousSpeakerOn;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params;

        // Before Android O the window uses TYPE_SYSTEM_ALERT, and from O onward
        // TYPE_APPLICATION_OVERLAY is required. FLAG_WATCH_OUTSIDE_TOUCH is set only on the newer
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT
            );
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.dialer_overlay, null);
        // This listener only logs and returns false, leaving the touch to normal handling.
        overlayView.setOnTouchListener(this);

        if (overlayView != null) {
            speakerButton = overlayView.findViewById(R.id.btn_speaker);
            speakerButton.setOnClickListener(this);
            Log.d(tag, "onCreate");
            ImageView stopcall = overlayView.findViewById(R.id.btn_stopcall);
//            Setting onclick listener on the two buttons (speaker & end call)
            stopcall.setOnClickListener(this);
            wingFlatText = overlayView.findViewById(R.id.txtWingFlat);
//            Adding View to the screen
            windowManager.addView(overlayView, params);
        }
//        Initializing  AudioManager
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Both values are read before the setMode and setSpeakerphoneOn calls below; otherwise
        // onDestroy would restore the values this service set itself.
        previousMode = audioManager.getMode();
        previousSpeakerOn = audioManager.isSpeakerphoneOn();
        // MODE_IN_CALL sets audio up as for a phone call, and the speaker is then forced on.
        audioManager.setMode(AudioManager.MODE_IN_CALL);

//        Turn the speaker on if it is off
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);

            // This tells OverlayShowingService to show the enabled speaker icon. Nothing is sent
            // when the speaker was already on.
            Intent intents = new Intent();
            intents.setAction(OverlayShowingService.UPDATE_UI_ACTION);
            intents.putExtra("message", SPEAKER_ON);
            sendBroadcast(intents);

            Log.d(tag, "Speaker On");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
//        Removing View when Services destroys
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
//        Restoring the audio mode and speaker as they were before onCreate
        audioManager.setSpeakerphoneOn(previousSpeakerOn);
        audioManager.setMode(previousMode);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
//              Show wing and flat from the intent
                String query = intent.getStringExtra("wing") + " : " + intent.getStringExtra("flat");

                // For example, extras wing B and flat 204 show "B : 204".
                if (wingFlatText != null && !TextUtils.isEmpty(query))
                    wingFlatText.setText(query);
            }

        } catch (Exception e) {
            Log.d(tag, e.getMessage());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onClick(View view) {
        // Short-circuit evaluation means declinePhone runs only for the stop-call button. The
        // disconnect broadcast goes out only when it returns true, and its message makes the
        // overlay show the disabled speaker icon.
        if (view.getId() == R.id.btn_stopcall && declinePhone(this)) {
            Log.d(tag, "Call disconnecting");
            Intent intents = new Intent();
            intents.setAction(OverlayShowingService.UPDATE_UI_ACTION);
            intents.putExtra("message", "Call disconnecting");
            sendBroadcast(intents);
        }
        // This is a separate if, not an else, but the two ids differ, so at most one branch acts
        // per click.
        if (view.getId() == R.id.btn_speaker) {
            Log.d(tag, "Speaker On Off");
            toggleSpeaker();
        }
    }

    /**
     * Flips the speakerphone from its current state, not from previousSpeakerOn, and broadcasts
     * the new state. For example, on becomes off and sends SPEAKER_OFF.
     */
    private void toggleSpeaker() {
        // if the speaker is off, turn it on
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);

            Intent intent = new Intent();
            intent.setAction(OverlayShowingService.UPDATE_UI_ACTION);
            intent.putExtra("message", SPEAKER_ON);
            sendBroadcast(intent);

            Log.d(tag, "Speaker On");
        } else {
            audioManager.setSpeakerphoneOn(false);
            Log.d(tag, "Speaker OFF");

            Intent intent = new Intent();
            intent.setAction(OverlayShowingService.UPDATE_UI_ACTION);
            intent.putExtra("message", SPEAKER_OFF);
            sendBroadcast(intent);
        }
    }

    /**
     * Ends the current call through the hidden ITelephony interface, reached by reflection through
     * ServiceManager. Any reflection or invocation failure is caught, logged and returned as false,
     * so the call may stay up.
     */
    private boolean declinePhone(Context context) {
        try {
            Log.d(tag, "declinePhone");

            String serviceManagerName = "android.os.ServiceManager";
            String serviceManagerNativeName = "android.os.ServiceManagerNative";
            String telephonyName = "com.android.internal.telephony.ITelephony";

            Class<?> telephonyClass;
            Class<?> telephonyStubClass;
            Class<?> serviceManagerClass;
            Class<?> serviceManagerNativeClass;
            Method telephonyEndCall;
            Object telephonyObject;
            Object serviceManagerObject;
            telephonyClass = Class.forName(telephonyName);
            // The first nested class is taken as the Stub whose asInterface turns a binder into an
            // ITelephony proxy.
            telephonyStubClass = telephonyClass.getClasses()[0];
            serviceManagerClass = Class.forName(serviceManagerName);
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName);
            Method getService =
                    serviceManagerClass.getMethod("getService", String.class);
            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod(
                    "asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            // Looks up the binder registered under the name "phone".
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);
            // Wraps that binder in an ITelephony proxy so endCall can be invoked on it.
            telephonyObject = serviceMethod.invoke(null, retbinder);
            telephonyEndCall = telephonyClass.getMethod("endCall");
            // Any exception here, including one thrown inside endCall and wrapped by invoke, falls
            // to the catch and yields false.
            telephonyEndCall.invoke(telephonyObject);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "msg cant dissconect call....");
            return false;
        }
    }

    /**
     * Returning false leaves the event unconsumed, so the view's normal touch handling still runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Log.d(tag, "On Touches.");
        return false;
    }
}
