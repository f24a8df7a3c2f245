/*
 * Turns call broadcasts into start and end events for the OutgoingCallListener given at
 * construction. The dialled number and the last phone state are kept in fields. One receiver
 * instance therefore has to see every broadcast of a call for both events to be reported.
 */
package tech.torvotec.securityapp.activities.intercom.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

/**
 * Follows NEW_OUTGOING_CALL and PHONE_STATE_CHANGED broadcasts: an outgoing call starts when the
 * phone goes off hook from idle and ends when it is idle again.
 */
public class CallReceiver extends BroadcastReceiver {

    private String tag = "CallReceiver";
    private OutgoingCallListener listener;
    private String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    private String number;
    private Date callStartTime;

    public CallReceiver(OutgoingCallListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Log.d(tag, "onReceive: outgoing " + number);
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.d(tag, "onReceive: " + lastState + " -> " + state);
        // A missing state, or a repeat of the last one, is dropped before lastState changes, so a
        // second OFFHOOK cannot restart the clock.
        if (state == null || state.equals(lastState)) {
            return;
        }
        // Only a change from IDLE to OFFHOOK counts as a start. A change from RINGING to OFFHOOK
        // leaves callStartTime null, so the IDLE that follows reports no end.
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)
                && TelephonyManager.EXTRA_STATE_IDLE.equals(lastState)) {
            callStartTime = new Date();
            listener.onOutgoingStart(number, callStartTime);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && callStartTime != null) {
            Date start = callStartTime;
            callStartTime = null;
            listener.onOutgoingEnd(number, start, new Date());
        }
        lastState = state;
    }
}
