/*
 * Builds check boxes for every flat from VisitorStore, grouped under wing headings. Each tick
 * updates NewVisitorActivity.selectedFlats, a shared static list, straight away. A change
 * therefore still counts if the dialog is cancelled instead of submitted. Flats are matched by
 * wing and number, not by object, so flats ticked in an earlier opening show as ticked again.
 */
package tech.torvotec.securityapp.activities.visitor.add;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.database.VisitorStore;

/**
 * Lists every wing with its flats as check boxes. Ticking or unticking a flat updates
 * NewVisitorActivity.selectedFlats at once; the submit button tells the listener and closes.
 */
public class FlatSelectionDialog extends Dialog implements View.OnClickListener {

    public interface SubmitListener {
        void onSubmit();
    }

    private String TAG = "FlatSelectionDialog";
    private SubmitListener listener;
    private VisitorStore database;
    private LinearLayout flatList;
    private Button submitButton;

    public FlatSelectionDialog(Context context, SubmitListener listener) {
        super(context);
        // Must run before setContentView in onCreate, because window features cannot be requested
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.listener = listener;
        this.database = VisitorStore.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_flat_selection);
        flatList = findViewById(R.id.ll_flat_list);
        submitButton = findViewById(R.id.btn_submit_flats);
        // Wings appear in the order getWings returns them. Each wing is a text heading followed by
        // one check box for each flat from getFlatsByWing.
        for (Wing wing : database.getWings()) {
            TextView wingText = new TextView(getContext());
            wingText.setText(wing.getName());
            flatList.addView(wingText);
            for (Flat flat : database.getFlatsByWing(wing.getName())) {
                flatList.addView(createFlatCheckBox(flat));
            }
        }
        submitButton.setOnClickListener(this);
        DeviceUtility.fitDialogWidth(this);
    }

    /**
     * A flat is ticked when selectedFlats already holds one with the same wing and number.
     */
    private CheckBox createFlatCheckBox(final Flat flat) {
        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setText(flat.getFlatNumber());
        // The starting tick is set before the listener is attached, so pre-ticking a flat does not
        // fire onCheckedChanged and add it a second time.
        checkBox.setChecked(findSelected(flat) != null);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Flat selected = findSelected(flat);
                // The null check stops a flat from being added twice. The instance added is this
                // row's Flat, now marked as selected.
                if (isChecked && selected == null) {
                    flat.setSelected(true);
                    NewVisitorActivity.selectedFlats.add(flat);
                } else if (!isChecked && selected != null) {
                    selected.setSelected(false);
                    NewVisitorActivity.selectedFlats.remove(selected);
                }
                Log.d(TAG, "selected flats: " + NewVisitorActivity.selectedFlats.size());
            }
        });
        return checkBox;
    }

    private Flat findSelected(Flat flat) {
        for (Flat selected : NewVisitorActivity.selectedFlats) {
            // TextUtils.equals treats two nulls as equal, so flats with no block or no number
            // still match each other.
            if (TextUtils.equals(selected.getBlock(), flat.getBlock())
                    && TextUtils.equals(selected.getFlatNumber(), flat.getFlatNumber())) {
                return selected;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // The listener runs before the dialog closes, and by then selectedFlats already holds
        // every tick.
        if (v == submitButton) {
            listener.onSubmit();
            dismiss();
        }
    }
}
