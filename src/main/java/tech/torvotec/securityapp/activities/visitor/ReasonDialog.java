/*
 * Shows the given reasons as a plain list and passes the picked one to the ReasonDialogListener.
 * The visitor and status fixed at construction go along with it unchanged.
 */
package tech.torvotec.securityapp.activities.visitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.comman.DeviceUtility;

/**
 * Lists the reasons for a visitor decision; the chosen reason goes to the listener with the status.
 * Cancelling the dialog tells the listener it was dismissed.
 */
public class ReasonDialog extends Dialog {

    private List<String> reasons;
    private ReasonDialogListener listener;
    private VisitorListItem visitor;
    private String status;

    public ReasonDialog(Activity activity, List<String> reasons, ReasonDialogListener listener, VisitorListItem visitor, String status) {
        super(activity);
        this.reasons = reasons;
        this.listener = listener;
        this.visitor = visitor;
        this.status = status;
        // Window features must be requested before any content is added. This call therefore has
        // to come before setContentView, which runs later in onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reason_list);
        ListView reasonList = findViewById(R.id.lv_reasons);
        reasonList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, reasons));
        reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the same reasons list that the adapter shows. A click
                // does not dismiss the dialog.
                listener.submitDecision(status, visitor, reasons.get(position));
            }
        });
        // Dialog calls this only when it is cancelled, for example by the back key, and not on
        // dismiss. Closing the dialog through dismiss therefore never reports onDialogDismissed.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onDialogDismissed();
            }
        });
        DeviceUtility.fitDialogWidth(this);
    }

    public interface ReasonDialogListener {

        void submitDecision(String status, VisitorListItem visitor, String reason);

        void onDialogDismissed();
    }
}
