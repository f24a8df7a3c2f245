package tech.torvotec.securityapp.dialer;

import android.util.Log;

/**
 * Numbers match the android.telecom.Call STATE constants.
 */
public final class CallStatesKt {
    /**
     * Maps a call state constant to a readable name.
     */
    public static final String stateName(int state) {
        String name;
        switch(state) {
            case 0:
                name = "NEW";
                break;
            case 1:
                name = "DIALING";
                break;
            case 2:
                name = "RINGING";
                break;
            case 3:
                name = "HOLDING";
                break;
            case 4:
                name = "ACTIVE";
                break;
            // 5 and 6 and any other value fall here, are logged, and map to "UNKNOWN". Because
            // default sits in the middle, every case must end in break.
            default:
                Log.d("Log", "Unknown state " + state);
                name = "UNKNOWN";
                break;
            case 7:
                name = "DISCONNECTED";
                break;
            case 8:
                name = "SELECT_PHONE_ACCOUNT";
                break;
            case 9:
                name = "CONNECTING";
                break;
            case 10:
                name = "DISCONNECTING";
        }

        return name;
    }
}
