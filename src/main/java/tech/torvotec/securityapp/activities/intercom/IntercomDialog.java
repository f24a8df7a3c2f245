/*
 * Lets the user pick a wing and then a flat, and hands the chosen flat to the main activity as a
 * call target. Wings with their flats are loaded once in the constructor. Opening the dialog fills
 * the wing spinner, and each wing selection reloads that wing's flats and rebuilds the flat
 * spinner. Selecting a flat stores it and shows the secure-call button only when the flat has a
 * secondary phone. Both call buttons set the flat's secured flag before passing it and the wing
 * name to setCallTarget, and SaveCallHistoryTask reads that flag to choose which phone number it
 * records.
 */
package tech.torvotec.securityapp.activities.intercom;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

import tech.torvotec.securityapp.MainActivity;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.visitor.add.Wing;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.database.VisitorStore;

public class IntercomDialog extends Dialog {

    private MainActivity activity;
    private VisitorStore database;
    private ArrayList<Wing> wings;
    private Spinner wingSpinner;
    private Spinner flatSpinner;
    private WingFlat selectedFlat;
    private ArrayList<WingFlat> flats;
    private Button callButton;
    private Button secureCallButton;
    private Wing selectedWing;

    public IntercomDialog(MainActivity activity) {
        super(activity);
        // requestWindowFeature must run before any content is set, so it runs here, ahead of the
        // setContentView call in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.activity = activity;
        this.database = VisitorStore.getInstance(this.activity);
        // This list is read once per dialog instance, so wings added later only appear in a newly
        // built dialog.
        wings = database.getWingsWithFlats();
    }

    private AdapterView.OnItemSelectedListener wingSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Spinner position i maps one-to-one to wings, because the adapter was built from
            // that list in the same order.
            selectedWing = wings.get(i);
            // Flats are fetched by wing name. Replacing flats keeps the position index in
            // flatSelectedListener pointing into the list shown for the current wing.
            flats = database.getIntercomFlats(selectedWing.getName());
            ArrayList<String> spinnerData = new ArrayList<>();
            for (WingFlat flat : flats) {
                spinnerData.add(flat.getFlatNumber());
            }
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity,
                    R.layout.spinner_wings_item, spinnerData);
            flatSpinner.setAdapter(spinnerAdapter);
            // The flat listener keeps selectedFlat and the secure button in step with the flat
            // chosen for this wing.
            flatSpinner.setOnItemSelectedListener(flatSelectedListener);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private AdapterView.OnItemSelectedListener flatSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            selectedFlat = flats.get(i);
            // A null or empty secondary phone hides the secure-call button. For example, a flat
            // with only a primary number offers plain calls only.
            secureCallButton.setVisibility(TextUtils.isEmpty(selectedFlat.getSecondaryPhone()) ?
                    View.GONE : View.VISIBLE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private void startSecureCall(View view) {
        // start call
        selectedFlat.setSecured(true);
        if (selectedWing != null) {
            activity.setCallTarget(selectedFlat, selectedWing.getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_intercom);
        wingSpinner = findViewById(R.id.spnWings);
        flatSpinner = findViewById(R.id.spnFlats);
        callButton = findViewById(R.id.btnCall);
        secureCallButton = findViewById(R.id.btnCallSec);
        ArrayList<String> spinnerData = new ArrayList<>();
        for (Wing wing : wings) {
            spinnerData.add(wing.getName());
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity,
                R.layout.spinner_wings_item, spinnerData);
        wingSpinner.setAdapter(spinnerAdapter);
        wingSpinner.setOnItemSelectedListener(wingSelectedListener);
        callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (selectedWing != null) {
                    // Clearing secured makes a plain call use the primary phone, even if an
                    // earlier secure call set the flag on this same flat object.
                    selectedFlat.setSecured(false);
                    activity.setCallTarget(selectedFlat, selectedWing.getName());
                }
            }
        });

        secureCallButton.setOnClickListener(this::startSecureCall);

        DeviceUtility.fitDialogWidth(this);
    }
}
