/*
 * Callback fired when the server accepts a fast member entry, so the caller can close its UI.
 */
package tech.torvotec.securityapp.activities.visitor.qrcode;

public interface ApprovalCallback {
    void onAuthorized();
}
