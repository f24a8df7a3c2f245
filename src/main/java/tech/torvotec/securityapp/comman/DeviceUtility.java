/*
 * Static helpers used across the app for joining text, converting ID lists, sizing dialogs,
 * sending SMS, checking airplane mode and connectivity, and obtaining a push token. joinIds and
 * splitIds convert in opposite directions between a list of integers and comma-separated text.
 * registerDeviceToken and the messaging service share the "deviceId" preference key, so a stored
 * token stops further fetches.
 */
package tech.torvotec.securityapp.comman;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.List;

import tech.torvotec.securityapp.PreferenceStore;

public class DeviceUtility {

    /**
     * Concat two string by removing empty string
     */
    public static String joinNonEmpty(String str1, String str2) {
        // Example: ("first", "last") gives "first last". When only str2 is present the result
        // starts with a space, as in " last".
        String joined = "";
        if (!TextUtils.isEmpty(str1)) {
            joined += str1;
        }
        if (!TextUtils.isEmpty(str2)) {
            joined += " " + str2;
        }
        return joined;
    }

    /**
     * Example: [3, 7] becomes "3,7". The trailing comma is cut off by substring; an empty list
     * gives "".
     */
    public static String joinIds(List<Integer> ids) {
        StringBuilder allIdsStringBuilder = new StringBuilder();
        for (Integer id : ids) {
            allIdsStringBuilder.append(id).append(",");
        }
        String allIdsString = allIdsStringBuilder.toString();
        if (!allIdsString.isEmpty()) {
            allIdsString = allIdsString.substring(0, allIdsString.length() - 1);
        }
        return allIdsString;
    }

    /**
     * Reverse of joinIds, so "3, 7" gives [3, 7] with spaces trimmed. An empty string splits into
     * one empty element, and that element, or any non-numeric part, makes parseInt throw
     * NumberFormatException.
     */
    public static ArrayList<Integer> splitIds(String ids) {
        String[] idsList = ids.split(",");
        ArrayList<Integer> idNumbers = new ArrayList<>();
        for (String id : idsList) {
            idNumbers.add(Integer.parseInt(id.trim()));
        }
        return idNumbers;
    }

    /**
     * Copies the window's current attributes first so only width and height change: full parent
     * width, height fitted to content. getWindow must not return null.
     */
    public static void fitDialogWidth(Dialog dialog) {
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

        Window window = dialog.getWindow();
        wmlp.copyFrom(window.getAttributes());

        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(wmlp);
    }

    public static void sendSms(String toNumber, String
            message, Context context) {
        try {
            // Any failure is printed and swallowed, so the caller gets no sign that sending
            // failed. No sent or delivery intents are passed.
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(toNumber, null, message, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Check airplane mode is on/off
     *
     * @return true if on or false
     */
    public static boolean isAirplaneModeOn(Context context) {

        // Returns 0 when the setting is absent, so a missing value counts as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    }

    /**
     * Check internet connectivity exist or not
     *
     * @return true if it is connected or connecting, else false
     */
    public static boolean isNetworkConnected(Context context) {

        // Stays null if the service lookup throws, which makes the method return false.
        NetworkInfo activeNetworkInfo = null;

        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            activeNetworkInfo = connManager.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void registerDeviceToken(final Context context) {
        // A Firebase token is fetched only when none is stored yet. The fetch is asynchronous, so
        // this method returns before the token is saved.
        String token = PreferenceStore.getInstance(context).getString("deviceId");
        if(TextUtils.isEmpty(token)) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    // A failed fetch stores nothing, so the next call tries again.
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    PreferenceStore.getInstance(context).putString("deviceId", token);

                }
            });
        }
    }

}
