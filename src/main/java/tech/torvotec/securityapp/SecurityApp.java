package tech.torvotec.securityapp;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import tech.torvotec.securityapp.api.ApiService;

/**
 * This class is the main Application class to initiate all the methods and classes common to full project.
 *
 * @category Application.
 */

public class SecurityApp extends Application {
    /**
     * The running Application, set in onCreate; null until then.
     */
    private static SecurityApp instance;
    private static ApiService apiService;

    public static SecurityApp getInstance() {
        return instance;
    }

    /**
     * Null until onCreate has run.
     */
    public static ApiService getApiService() {
        return apiService;
    }

    /**
     * This method initializes Crashlytics and the API service at the time of running
     * application.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Crashlytics is started first so that failures during the Retrofit setup are reported.
        Fabric.with(this, new Crashlytics());
        apiService = tech.torvotec.securityapp.api.ApiClient.getRetrofit().create(ApiService.class);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
