/*
 * Outcomes AutoApproveDialog reports to its host: cancel with the member, accepted entry, or
 * back-press dismissal.
 */
package tech.torvotec.securityapp.activities.visitor.qrcode;

import tech.torvotec.securityapp.api.model.UserDetail;

public interface ResultListener {
    void onEntryCancelled(UserDetail visitor);

    void onEntryAccepted();

    void onDialogDismissed();
}
