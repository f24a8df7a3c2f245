package tech.torvotec.securityapp.api;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Callback;

import tech.torvotec.securityapp.PreferenceStore;
import tech.torvotec.securityapp.SecurityApp;
import tech.torvotec.securityapp.api.model.CheckVisitorResponse;

/**
 * Visitor calls made through the Retrofit ApiService, sending the stored key as X-Auth-Token.
 */
public class VisitorApi {
    private static String TAG = "VisitorApi";

    /**
     * Asks the server whether the phone number belongs to a known visitor; the reply or the
     * failure goes to the given callback.
     */
    public static void verifyVisitor(String phone, Callback<CheckVisitorResponse> callback) {
        Map<String, String> headers = new HashMap<>();
        // The key is read on every call, so a key stored by a new login is used at once.
        headers.put("X-Auth-Token", PreferenceStore.getInstance(SecurityApp.getInstance()).getString("apikey"));
        Log.d(TAG, "verifyVisitor: " + phone);
        // The call runs in the background and this returns at once; Retrofit delivers the reply or
        // failure to callback on the main thread.
        SecurityApp.getApiService().checkNumberStatus(phone, headers).enqueue(callback);
    }
}
