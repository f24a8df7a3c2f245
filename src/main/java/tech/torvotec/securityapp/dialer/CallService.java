package tech.torvotec.securityapp.dialer;

import android.telecom.Call;
import android.telecom.InCallService;

/**
 * This class is used by Android to notify about new calls.
 */
public final class CallService extends InCallService {

    /**
     * Telecom calls this for each new call. The manager starts tracking the call before the call
     * screen opens.
     */
    @Override
    public void onCallAdded(final Call call) {
        CallManager.instance.setCurrentCall(call);
        CallActivity.Companion.start(CallService.this, call);
    }

    @Override
    public void onCallRemoved(final Call call) {
        // Clears tracking whichever call was removed, which also unregisters the state callback.
        CallManager.instance.setCurrentCall((Call) null);
    }
}
