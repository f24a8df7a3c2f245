/*
 * Tracks the one call in progress and publishes its state changes through a shared
 * BehaviorSubject, so a new subscriber gets the latest state at once and then each change.
 * setCurrentCall moves the single static callback from the old call to the new one and pushes the
 * new call's current state. answerCall and disconnectCall act on whichever call is tracked at that
 * moment.
 */
package tech.torvotec.securityapp.dialer;

import android.telecom.Call;
import android.telecom.VideoProfile;

import io.reactivex.subjects.BehaviorSubject;

public final class CallManager {
    private static final BehaviorSubject<Integer> stateSubject;
    private static final Call.Callback callback;
    private static Call currentCall;
    public static final CallManager instance = new CallManager();

    static {
        stateSubject = BehaviorSubject.create();
        callback = new Call.Callback() {
            @Override
            public void onStateChanged(Call call, int state) {
                instance.getStateSubject().onNext(state);
            }
        };
    }

    private CallManager() {
    }

    public final BehaviorSubject<Integer> getStateSubject() {
        return stateSubject;
    }

    public final void setCurrentCall(Call call) {
        if (currentCall != null) {
            currentCall.unregisterCallback(callback);
        }

        if (call != null) {
            call.registerCallback(callback);
            stateSubject.onNext(call.getState());
        }

        currentCall = call;
    }

    /**
     * Requires a current call, otherwise NullPointerException. The call is answered as audio only.
     */
    public final void answerCall() {
        currentCall.answer(VideoProfile.STATE_AUDIO_ONLY);
    }

    public final void disconnectCall() {
        currentCall.disconnect();
    }

}
