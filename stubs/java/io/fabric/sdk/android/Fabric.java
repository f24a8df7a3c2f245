// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts the crash-reporting kits.
// The Fabric service can't be had here, so this plain stand-in only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            // Kits are only logged, never started as Fabric would.
            for (Kit kit : kits) {
                Log.d(TAG, "with: " + kit.getClass().getName());
            }
        }
        return singleton;
    }
}
