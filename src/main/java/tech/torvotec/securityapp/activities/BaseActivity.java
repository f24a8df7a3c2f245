/*
 * Abstract activity base that holds at most one ProgressDialog per activity. The dialog is created
 * on the first showProgress call and reused afterward. hideProgress dismisses it only if it was
 * ever created. Both onCreate overrides only delegate to the superclass.
 */
package tech.torvotec.securityapp.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;

import tech.torvotec.securityapp.R;

public abstract class BaseActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;

    protected void showProgress(int messageResource) {
        // The dialog is created lazily, so an activity that never shows progress builds none.
        // Later calls reset the please-wait message and show the same instance again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
    }

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
