package tech.torvotec.securityapp.activities.intercom.receiver;

import java.util.Date;

/**
 * Told by {@link CallReceiver} when an outgoing call starts and when it ends.
 */
public interface OutgoingCallListener {

    void onOutgoingStart(String number, Date start);

    /**
     * start is the same Date passed to onOutgoingStart; end is taken when the phone goes idle.
     */
    void onOutgoingEnd(String number, Date start, Date end);
}
