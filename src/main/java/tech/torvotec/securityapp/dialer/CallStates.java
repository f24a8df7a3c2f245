package tech.torvotec.securityapp.dialer;

import android.telecom.Call;
import android.util.Log;

/**
 * Names the android.telecom.Call STATE constants.
 */
public final class CallStates {
    /**
     * Maps a call state constant to a readable name.
     */
    public static final String stateName(int state) {
        // Every path assigns name, so the return always has a value.
        String name;
        // A state not listed here, such as one added by a newer platform, ends in the default.
        switch(state) {
            case Call.STATE_NEW:
                name = "NEW";
                break;
            case Call.STATE_DIALING:
                name = "DIALING";
                break;
            case Call.STATE_RINGING:
                name = "RINGING";
                break;
            case Call.STATE_HOLDING:
                name = "HOLDING";
                break;
            case Call.STATE_ACTIVE:
                name = "ACTIVE";
                break;
            // Any other value falls here, is logged, and maps to "UNKNOWN". Because
            // default sits in the middle, every case must end in break.
            default:
                Log.d("Log", "Unknown state " + state);
                name = "UNKNOWN";
                break;
            case Call.STATE_DISCONNECTED:
                name = "DISCONNECTED";
                break;
            case Call.STATE_SELECT_PHONE_ACCOUNT:
                name = "SELECT_PHONE_ACCOUNT";
                break;
            case Call.STATE_CONNECTING:
                name = "CONNECTING";
                break;
            // Last case, so it needs no break; a case added after it must have one.
            case Call.STATE_DISCONNECTING:
                name = "DISCONNECTING";
        }

        return name;
    }
}
