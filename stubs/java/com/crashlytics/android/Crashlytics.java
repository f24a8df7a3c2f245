// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), the crash-reporting kit.
// The crash-reporting service can't be had here, so this plain stand-in writes its log lines to
// the Android log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /**
     * Only goes to logcat; real Crashlytics keeps the line with its crash reports.
     */
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
