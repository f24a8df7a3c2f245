/*
 * Home screen of the guard device. onCreate binds the views, sends every click to onClick,
 * requests permissions, asks to become the default dialer and starts a quiet data sync. An
 * intercom call starts in setCallTarget, which stores callInfo and wing for placeCall. It passes
 * the permission and overlay checks and then fires an ACTION_CALL intent. The CallReceiver, built
 * with this activity as its OutgoingCallListener, reports back through onOutgoingStart and
 * onOutgoingEnd; these save the call, unregister the receiver and later delete the call-log rows.
 * Logout, clearing data and the emergency alert each run only after a Yes in a confirmation
 * dialog.
 */
package tech.torvotec.securityapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

import tech.torvotec.securityapp.activities.LoginActivity;
import tech.torvotec.securityapp.activities.intercom.IntercomDialog;
import tech.torvotec.securityapp.activities.intercom.OverlayShowingService;
import tech.torvotec.securityapp.activities.intercom.SaveCallHistoryTask;
import tech.torvotec.securityapp.activities.intercom.SystemAlertService;
import tech.torvotec.securityapp.activities.intercom.WingFlat;
import tech.torvotec.securityapp.activities.intercom.receiver.CallReceiver;
import tech.torvotec.securityapp.activities.intercom.receiver.OutgoingCallListener;
import tech.torvotec.securityapp.activities.visitor.add.NewVisitorActivity;
import tech.torvotec.securityapp.activities.visitor.preapproved.PreApproveVisitor;
import tech.torvotec.securityapp.activities.visitor.qrcode.QRCodeActivity;
import tech.torvotec.securityapp.activities.visitor.vehiclelog.VehicleLogActivity;
import tech.torvotec.securityapp.activities.visitor.visitorlog.VisitorLog;
import tech.torvotec.securityapp.comman.DateUtility;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.database.VisitorStore;
import tech.torvotec.securityapp.dialer.CallActivity;
import tech.torvotec.securityapp.services.SyncVisitor;
import tech.torvotec.securityapp.alert.RaiseAlertTask;

/**
 * This class is main class which acts as homescreen and activity to navigate user to other screen available in app.
 *
 * @category Activity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, OutgoingCallListener {

    private static int pendingCount;
    private AudioManager audioManager;
    private Button scanQrButton;
    private Button visitorLogButton;
    private Button vehicleLogButton;
    private Button intercomButton;
    private Button newVisitorButton;
    private Button pendingVisitorsButton;
    private TextView logoutText;
    private TextView clearDataText;
    private ImageView alarmIcon;
    private ImageView syncIcon;
    private VisitorStore visitorDb;
    /**
     * Target of the current intercom call. It stays null until setCallTarget runs, and placeCall,
     * startCallServices and onOutgoingEnd all read it.
     */
    private WingFlat callInfo;
    /**
     * Wing label paired with callInfo. It is sent in the intent extras and shown as the caller
     * text.
     */
    private String wing;
    private PreferenceStore sessionStore;
    private CallReceiver callReceiver;
    /**
     * Kept as a field so stopCallServices can stop the same SystemAlertService and
     * OverlayShowingService that startCallServices started; both are set only on the pre-M call
     * path.
     */
    private Intent alertIntent;
    private Intent overlayIntent;
    private String logTag = "MainActivity";
    /**
     * Request code matched in onActivityResult to resume the call after the overlay-settings
     * screen returns.
     */
    private int overlayRequestCode = 101;
    /**
     * Requested with code 1, the only code onRequestPermissionsResult handles.
     */
    private String[] callPermissions = {Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG};
    /**
     * Requested from setupServices with code 123; onRequestPermissionsResult has no case for 123,
     * so the answer triggers nothing here.
     */
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE};

    /**
     * Dismiss the dialog.
     * @param dialogInterface {@link DialogInterface}
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * This inner class extends {@link AsyncTask} and used to logout user from system.
     */
    public class LogoutTask extends AsyncTask<Void, Void, String> {
        /**
         * Created in onPreExecute and cancelled in onPostExecute, both on the UI thread.
         */
        private ProgressDialog progressDialog;
        @Override
        protected String doInBackground(Void... voids) {
            Log.i("Logout", "Logout.....");
            ApiClient apiClient = new ApiClient();
            String logoutUrl = "https://backend.example/api/v1/device_logout";
            String response = null;
            try {
                // ApiClient.get sends the stored apikey as the X-Auth-Token header and blocks
                // until the reply arrives, which is why this runs in doInBackground.
                response = apiClient.get(MainActivity.this, logoutUrl);
                Log.i("Logout", "Response -- " + response);
            } catch (SocketTimeoutException e) {
                response = "socket timeout";
            } catch (IOException e) {
                // Any other I/O failure leaves response null, which onPostExecute shows as a
                // generic error.
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            progressDialog.cancel();
            // Null means an I/O failure and the marker means a timeout. Any other string, whatever
            // the server sent, is treated as a successful logout.
            if (response == null) {
                Toast.makeText(MainActivity.this, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
            } else if (response.equals("socket timeout")) {
                Toast.makeText(MainActivity.this, R.string.internet_slow, Toast.LENGTH_SHORT).show();
            } else {
                Log.i("Logout", "Logout.....");
                if (response != null) {
                    // A successful logout wipes the local visitor database and blanks the session
                    // values, the apikey among them, so later requests carry an empty token.
                    VisitorStore visitorDatabase = VisitorStore.getInstance(MainActivity.this);
                    visitorDatabase.clearAll();
                    PreferenceStore.getInstance(MainActivity.this).putString("apikey", "");
                    PreferenceStore.getInstance(MainActivity.this).putString("society_name", "");
                    PreferenceStore.getInstance(MainActivity.this).setIntercomEnabled(false);
                    PreferenceStore.getInstance(MainActivity.this).putString("reason_of_visit", "");
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    // finish removes this screen, so back from LoginActivity does not return to
                    // it.
                    finish();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("Logout");
            progressDialog.setMessage("Please Wait...");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user has to wait for the request to end.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Starts {@link SyncTask}.
     * @param showProgress {@link Boolean}
     */
    private void syncSocietyData(boolean showProgress) {
        // showProgress is true for the manual sync icon and false at creation.
        new SyncTask(this, showProgress).execute();
    }

    /**
     * This method calls Emergency Alarm.
     * @param dialogInterface {@link DialogInterface}
     * @param i       {@link Integer}
     */

    private void onEmergencyConfirmed(DialogInterface dialogInterface, int i) {
        if (dialogInterface != null) {
            dialogInterface.dismiss();
            // The alert task starts only through the confirmation dialog's Yes button.
            new RaiseAlertTask(MainActivity.this).execute();
        }
    }

    /**
     * Start logout.
     * @param dialogInterface {@link DialogInterface}
     * @param i       {@link Integer}
     */
    private void confirmLogout(DialogInterface dialogInterface, int i) {
        if (dialogInterface != null) {
            dialogInterface.dismiss();
            new LogoutTask().execute();
        }
    }

    /**
     * Clear data of visitors.
     * @param dialogInterface {@link DialogInterface}
     * @param i       {@link Integer}
     */
    private void confirmClearData(DialogInterface dialogInterface, int i) {
        if (dialogInterface != null) {
            dialogInterface.dismiss();
            // Deletes the visitor records only after the user confirms.
            visitorDb.deleteAllVisitors();
        }
    }

    /**
     * This method requests the permissions of app, prepares the stores and the call receiver
     * and asks to become the default dialer.
     */
    private void setupServices() {
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) for a granted permission and -1 for a
        // denied one. The sum therefore equals PERMISSION_GRANTED only when all eight are granted;
        // two denials, for example, sum to -2 and trigger the request.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, storagePermissions, 123);
        }
        // visitorDb is set here during onCreate, before onResume calls clearVisitorPictures, which
        // depends on it.
        visitorDb = VisitorStore.getInstance(this);
        callReceiver = new CallReceiver(this);
        sessionStore = PreferenceStore.getInstance(this);
        // The intercom button is shown only when the society has the intercom enabled.
        if (sessionStore.isIntercomEnabled()) {
            intercomButton.setVisibility(View.VISIBLE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M on, the app checks whether it is the default dialer. If it is not, the system
            // prompt to change it opens on every creation until the user accepts.
            String defaultDialer = getSystemService(TelecomManager.class).getDefaultDialerPackage();

            if (!getPackageName().equals(defaultDialer)) {
                Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                        .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
                startActivity(intent);

            }

        }
    }

    /**
     * This method sets onclickListeners of all buttons.
     */
    private void setClickListeners() {
        alarmIcon.setOnClickListener(this);
        scanQrButton.setOnClickListener(this);
        visitorLogButton.setOnClickListener(this);
        newVisitorButton.setOnClickListener(this);
        pendingVisitorsButton.setOnClickListener(this);
        vehicleLogButton.setOnClickListener(this);
        intercomButton.setOnClickListener(this);
        logoutText.setOnClickListener(this);
        clearDataText.setOnClickListener(this);
        syncIcon.setOnClickListener(this);
    }

    /**
     * This method binds all componenet of UI.
     */
    private void bindViews() {
        newVisitorButton = findViewById(R.id.button_new_visitor);
        intercomButton = findViewById(R.id.btn_intercom);
        pendingVisitorsButton = findViewById(R.id.btn_pending_visitors);
        logoutText = findViewById(R.id.tv_logout);
        clearDataText = findViewById(R.id.tv_clear_data);
        scanQrButton = findViewById(R.id.btn_scan_qr);
        vehicleLogButton = findViewById(R.id.btn_vehicle_log);
        visitorLogButton = findViewById(R.id.btn_visitor_log);
        alarmIcon = findViewById(R.id.iv_logout);
        syncIcon = findViewById(R.id.iv_sync);
    }

    /**
     * This method start call on phone.
     */
    @SuppressLint("MissingPermission")
    private void placeCall() {
        // Registered before the call starts so the receiver sees the outgoing-call and phone-state
        // broadcasts; onOutgoingEnd unregisters it.
        registerCallReceiver();
        Intent intent = new Intent(Intent.ACTION_CALL);
        // A secured target is dialled on its secondary phone and any other target on its primary
        // phone.
        intent.setData(Uri.parse("tel:" + (callInfo.isSecured() ? callInfo.getSecondaryPhone() : callInfo.getPrimaryPhone())));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The same sum check as in setupServices: any of the five call permissions missing
            // makes the sum negative, and no call is placed.
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) +
                    checkSelfPermission(Manifest.permission.READ_CONTACTS) +
                    checkSelfPermission(Manifest.permission.WRITE_CONTACTS) +
                    checkSelfPermission(Manifest.permission.READ_CALL_LOG) +
                    checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                return;
            }
        }
        // Below M the overlay and alert services show the call info. From M on, CallActivity shows
        // the caller text instead; wing "A" and flat "101", for example, give "A : 101".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startCallServices();
        } else {
            CallActivity.callerInfo.setValue(wing + " : " + callInfo.getFlatNumber());
            intent.putExtra("flat", callInfo.getFlatNumber());
            intent.putExtra("wing", wing);
        }
        startActivity(intent);
    }

    /**
     * This method calls services of system.
     */
    private void startCallServices() {
        alertIntent = new Intent(this, SystemAlertService.class);
        alertIntent.putExtra("flat", callInfo.getFlatNumber());
        alertIntent.putExtra("wing", wing);
        startService(alertIntent);

        overlayIntent = new Intent(this, OverlayShowingService.class);
        overlayIntent.putExtra("flat", callInfo.getFlatNumber());
        overlayIntent.putExtra("wing", wing);
        startService(overlayIntent);

        // Stops both services after 60000 ms (one minute), whether or not the call is still going
        // on.
        new Handler().postDelayed(this::stopCallServices, 60000);
    }

    /**
     * This method starts call receiver to start call events by {@link CallReceiver }.
     */
    private void registerCallReceiver() {
        // Outgoing-call and phone-state changes are the events the receiver needs to detect the
        // start and end of a call.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(callReceiver, intentFilter);
    }

    /**
     * This method unregisters call receiver when on call action is completed.
     */
    private void unregisterCallReceiver() {
        unregisterReceiver(callReceiver);
    }

    /**
     * This method stop system service when intercom service is finished.
     */
    private void stopCallServices() {
        stopService(alertIntent);
        stopService(overlayIntent);
    }

    /**
     * This delete pictures of visitors after complete sync of visitors.
     */
    private void clearVisitorPictures() {
        // Pictures are deleted only when getUnsyncedVisitors is empty; while any visitor is still
        // unsynced, the folder is left alone.
        if (visitorDb.getUnsyncedVisitors().size() == 0) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "VisitorPictures");
            if (dir.isDirectory()) {
                try {
                    if (dir.isDirectory()) {
                        // If list returns null, the loop throws inside the try and the catch below
                        // absorbs the exception.
                        String[] children = dir.list();
                        for (int i = 0; i < children.length; i++) {
                            // Deletes only entries directly inside the folder; File.delete returns
                            // false, without an exception, for anything it can't remove, such as a
                            // non-empty subfolder.
                            new File(dir, children[i]).delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This method starts {@link SyncVisitor} if it is not running yet.
     */
    private void startSyncService() {
        // Checks by class name among the running services, so a second start request is not sent
        // while the service is running.
        if (!isServiceRunning(SyncVisitor.class)) {
            Intent intent = new Intent(this, SyncVisitor.class);
            startService(intent);
        }
    }

    /**
     * This method shows intercom dialog box to on intercom.
     */

    private void showIntercomDialog() {
        // When permissions are missing, checkCallPermissions requests them and returns false; the
        // dialog is then opened from onRequestPermissionsResult once all of them are granted.
        if (checkCallPermissions()) {
            IntercomDialog dialog = new IntercomDialog(MainActivity.this);
            dialog.show();
        }
    }

    /**
     * This method asks the user whether visitor data should be cleared.
     */
    private void showClearDataDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.create();
            // Yes goes to confirmClearData, which deletes the visitors; No only dismisses.
            builder.setTitle("Clear Visitor Data")
                    .setMessage("Do you want to clear visitor data?")
                    .setPositiveButton("Yes", (dialogInterface, i) -> confirmClearData(dialogInterface, i))
                    .setNegativeButton("No", (dialogInterface, i) -> dismissDialog(dialogInterface, i));
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method shows when user wants logout.
     */
    private void showLogoutDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.create();
            builder.setTitle("Logout")
                    .setMessage("Do you want to Logout?")
                    .setPositiveButton("Yes", (dialogInterface, i) -> confirmLogout(dialogInterface, i))
                    .setNegativeButton("No", (dialogInterface, i) -> dismissDialog(dialogInterface, i));
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method shows emergency alarm dialog.
     */
    private void showEmergencyDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.create();
            // Yes goes to onEmergencyConfirmed, which starts RaiseAlertTask; No only dismisses.
            builder.setTitle("Emergency Alarm")
                    .setMessage("Do you really want to send emergency alert?/\u0915\u094d\u092f\u093e \u0906\u092a \u0935\u093e\u0938\u094d\u0924\u0935 \u092e\u0947\u0902 \u0906\u092a\u093e\u0924\u0915\u093e\u0932\u0940\u0928 \u091a\u0947\u0924\u093e\u0935\u0928\u0940 \u092d\u0947\u091c\u0928\u093e \u091a\u093e\u0939\u0924\u0947 \u0939\u0948\u0902?")
                    .setPositiveButton("Yes", (dialogInterface, i) -> onEmergencyConfirmed(dialogInterface, i))
                    .setNegativeButton("No", (dialogInterface, i) -> dismissDialog(dialogInterface, i));
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method turns the speaker phone on during a call.
     */
    private void enableSpeaker() {
        // Runs on a separate thread. It sets the audio mode to in-call and turns the speaker on
        // only if it is off. It then broadcasts UPDATE_UI_ACTION with SPEAKER_ON so the overlay
        // can show the change.
        Thread thread = new Thread() {
            public void run() {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                if (!audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(true);
                    Intent intent = new Intent();
                    intent.setAction(OverlayShowingService.UPDATE_UI_ACTION);
                    intent.putExtra("message", SystemAlertService.SPEAKER_ON);
                    sendBroadcast(intent);
                    Log.d(logTag, "Speaker On");
                }
            }
        };
        thread.start();
    }

   /**
     * This method deletes call logs of calling event in device.
     * @param number
     */
    public  void deleteCallLog(String number) {
        // The number is passed as a selection argument, so every call-log row with exactly this
        // number is removed.
        String strNumberOne = "number=?";

        // Without WRITE_CALL_LOG the method returns silently and leaves the log untouched.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Log.d(logTag, "Delete Call History--" + number);
        this.getContentResolver()
                .delete(CallLog.Calls.CONTENT_URI, strNumberOne, new String[]{number});
    }

    /**
     * Triggers when out going call is started.
     * @param phoneNumber
     * @param callStartTime
     */

    @Override
    public void onOutgoingStart(String phoneNumber, Date callStartTime) {
        // Only below M: the speaker is switched on 2000 ms after the call starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new Handler().postDelayed(this::enableSpeaker, 2000);
        }
    }

    /**
     * onOutgoingEnd method is called when call has been finished.
     * @param callNumber - call number.
     * @param startTime  - start time of current call.
     * @param endTime    - end time of current call.
     */

    @Override
    public void onOutgoingEnd(String callNumber, Date startTime, Date endTime) {

        // HH is a 24-hour clock, so 13:05 and 01:05 stay apart.
        SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both times are formatted the same way before SaveCallHistoryTask stores them with the
        // call target.
        String start = oSimpleDateFormat.format(startTime);
        String end = oSimpleDateFormat.format(endTime);
        Log.d("OutgoingEnd", "Start Time : " + start + ", end date: " + end);
        new SaveCallHistoryTask(this, start, end, callInfo).execute();

        // Pairs with registerCallReceiver in placeCall, so each call registers and unregisters the
        // receiver once.
        unregisterCallReceiver();

        // Waits 3000 ms before cleanup, and below M also stops the overlay services at that point.
        // The delay lets the call log entry for the finished call be written before deleteCallLog
        // removes it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    stopCallServices();
                }
                // The primary number is always deleted; the secondary only when it is non-empty,
                // since either one may have been dialled in placeCall.
                deleteCallLog(callInfo.getPrimaryPhone());
                if (!TextUtils.isEmpty(callInfo.getSecondaryPhone()))
                    deleteCallLog(callInfo.getSecondaryPhone());
            }
        }, 3000);
    }

    /**
     * Entry point for an intercom call. From M on, the call also needs the overlay permission. If
     * it is missing, requestOverlayPermission opens the settings screen, and onActivityResult
     * calls placeCall later with the stored callInfo and wing.
     */
    public void setCallTarget(WingFlat callInfo, String wing) {
        this.callInfo = callInfo;
        this.wing = wing;
        if (checkCallPermissions()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (requestOverlayPermission(this)) {
                    placeCall();
                }
            } else {
                placeCall();
            }
        }
    }

    /**
     * Returns true only when the overlay permission is already granted. Otherwise it opens the
     * settings screen and returns false, and below M it returns false without doing anything.
     */
    public boolean requestOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                return true;
            }
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            MainActivity.this.startActivityForResult(myIntent, overlayRequestCode);
        }
        return false;
    }

    /**
     * getRunningServices is given Integer.MAX_VALUE as the limit so every running service is
     * compared by fully qualified class name.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Below M it always returns true. From M on, any missing call permission is requested with
     * code 1 and the method returns false.
     */
    public boolean checkCallPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) +
                    checkSelfPermission(Manifest.permission.READ_CONTACTS) +
                    checkSelfPermission(Manifest.permission.WRITE_CONTACTS) +
                    checkSelfPermission(Manifest.permission.READ_CALL_LOG) +
                    checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, callPermissions, 1);
                return false;
            }
        }
        Log.v("TAG", "Permission is granted");
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes the call only when the user granted the overlay permission on the settings
        // screen; otherwise the call is dropped.
        if (requestCode == overlayRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(MainActivity.this)) {
                    placeCall();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The checks are separate ifs, but a clicked view matches at most one field, so only one
        // action runs.
        if (view == newVisitorButton) {
            Intent intent = new Intent(MainActivity.this, NewVisitorActivity.class);
            startActivity(intent);
        }
        if (view == pendingVisitorsButton) {
            // The three log screens and the intercom button start the sync service first if it is
            // not already running.
            startSyncService();
            Intent intent = new Intent(MainActivity.this, PreApproveVisitor.class);
            startActivity(intent);
        }
        if (view == visitorLogButton) {
            startSyncService();
            Intent intent = new Intent(MainActivity.this, VisitorLog.class);
            startActivity(intent);
        }
        if (view == scanQrButton) {
            Intent intent = new Intent(MainActivity.this, QRCodeActivity.class);
            startActivity(intent);
        }
        if (view == vehicleLogButton) {
            startSyncService();
            Intent intent = new Intent(MainActivity.this, VehicleLogActivity.class);
            startActivity(intent);
        }
        if (view == intercomButton) {
            startSyncService();
            // In airplane mode no call can be placed, so a toast is shown instead of the intercom
            // dialog.
            if (!DeviceUtility.isAirplaneModeOn(this)) {
                showIntercomDialog();
            } else {
                Toast.makeText(
                        MainActivity.this,
                        R.string.your_phone_is_in_airplane_mode, Toast.LENGTH_SHORT).show();
            }
        }
        if (view == logoutText) {
            showLogoutDialog();
        }
        if (view == alarmIcon) {
            showEmergencyDialog();
        }
        if (view == syncIcon) {
            syncSocietyData(true);
        }
        if (view == clearDataText) {
            showClearDataDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flag is set before setContentView so the layout starts without the status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        bindViews();
        setClickListeners();
        setupServices();
        // The formatted time is only logged; "hh" with "a" gives a 12-hour clock, e.g. "2024-01-01
        // 01:05 PM".
        String currentDate = DateUtility.formatCurrentTime("yyyy-MM-dd hh:mm a");
        Log.d("Current Date", currentDate);
        // false runs the first sync without a progress display, unlike the sync icon.
        syncSocietyData(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Code 1 comes from checkCallPermissions.
            case 1: {

                if (grantResults.length > 0) {

                    // Counts granted results. The intercom dialog opens only when every result is
                    // granted; with five results and four granted, for example, nothing is shown
                    // and no toast appears.
                    int status = 0;
                    for (int statusCode : grantResults) {
                        if (statusCode == PackageManager.PERMISSION_GRANTED)
                            status = status + 1;
                    }
                    if (status == grantResults.length) {
                        // permission was granted!

                        IntercomDialog dialog;
                        dialog = new IntercomDialog(MainActivity.this);
                        dialog.show();

                    }
                } else {
                    // An empty result array means the request was interrupted, and it is reported
                    // as denied.
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }


        }
    }

    @Override
    protected void onResume() {
        // Each return to this screen clears pictures if all visitors are synced and makes sure the
        // sync service is running.
        clearVisitorPictures();
        startSyncService();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
