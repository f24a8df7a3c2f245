package tech.torvotec.securityapp.activities.visitor;

import tech.torvotec.securityapp.activities.BaseActivity;

/**
 * Base of the visitor and vehicle log screens. The tasks call onVisitorsUpdated once the store
 * holds fresh visitors.
 */
public abstract class BaseVisitorActivity extends BaseActivity {

    /**
     * Does nothing here; VisitorFetchTask calls it after a successful fetch without hiding the
     * progress itself.
     */
    public void onVisitorsUpdated() {
    }

    public void reloadVisitors() {
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
    }
}
