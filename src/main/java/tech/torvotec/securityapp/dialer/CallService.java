package tech.torvotec.securityapp.dialer;

import android.telecom.Call;
import android.telecom.InCallService;

import java.util.List;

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
        CallActivity.start(this, call);
    }

    @Override
    public void onCallRemoved(final Call call) {
        // Telecom has already dropped the removed call from getCalls, so the newest call still up is
        // tracked; with none left tracking is cleared, which also unregisters the state callback.
        List<Call> calls = getCalls();
        CallManager.instance.setCurrentCall(calls.isEmpty() ? null : calls.get(calls.size() - 1));
    }
}
