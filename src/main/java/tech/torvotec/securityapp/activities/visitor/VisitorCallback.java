package tech.torvotec.securityapp.activities.visitor;

/**
 * Callback type held by UpdateStatusTask.
 */
public interface VisitorCallback {
}
