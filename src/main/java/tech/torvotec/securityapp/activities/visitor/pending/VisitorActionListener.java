package tech.torvotec.securityapp.activities.visitor.pending;

import tech.torvotec.securityapp.api.model.VisitorListItem;

/**
 * Receives the allow and decline taps of a pending visitor row.
 */
public interface VisitorActionListener {

    /**
     * Each tap calls one of these with the visitor of that row.
     */
    void onApprove(VisitorListItem visitor);

    void onDecline(VisitorListItem visitor);
}
