/*
 * Screen where the guard types a visitor's mobile number or OTP and, on a match against the
 * society's pre-approved list, moves to the new-visitor entry screen with that visitor's details
 * filled in. onCreate binds the views and the toolbar, then starts FetchVisitorsTask. The list
 * reaches this screen only through bindListeners, so the submit button does nothing until a fetch
 * succeeds. Setting the static refreshOnResume flag makes the next onResume fetch once more.
 */
package tech.torvotec.securityapp.activities.visitor.preapproved;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.BaseActivity;
import tech.torvotec.securityapp.activities.visitor.add.NewVisitorActivity;
import tech.torvotec.securityapp.api.model.UserDetail;
import tech.torvotec.securityapp.comman.DeviceUtility;

public class PreApproveVisitor extends BaseActivity {

    /**
     * Static, so any code can request a reload before this screen resumes. onResume clears it
     * after starting one fetch.
     */
    public static boolean refreshOnResume;
    private EditText searchField;
    private Button submitButton;
    private TextView invalidMsg;
    private int requestCode = 111;

    /**
     * Acts on the first visitor in list order whose mobile number or OTP equals the entered text.
     * String.equals makes this an exact match with no trimming, so input "4821" matches a visitor
     * whose OTP is "4821" but not " 4821".
     */
    private void findVisitor(List<Visitor> list, View v){
        String input = searchField.getText().toString();
        if (input.length() > 0){
            int i;
            // a visitor matches by mobile number or by OTP
            for ( i = 0; i < list.size(); i++) {
                Visitor item = list.get(i);
                if (item.getMobileNumber().equals(input) || item.getOtp().equals(input)){
                    Intent intent = new Intent(this, NewVisitorActivity.class);
                    // Copies the visitor into a UserDetail, turning the numeric wing-flat id into
                    // text, so NewVisitorActivity receives it through the same extra the QR flow
                    // uses.
                    UserDetail detail = new UserDetail();
                    detail.setFirstName(item.getVisitorName());
                    detail.setMobileNo(item.getMobileNumber());
                    detail.setSelfiePic(item.getPictureUrl());
                    detail.setWingFlatId(String.valueOf(item.getWingFlatId()));
                    detail.setReasonOfVisit(item.getReasonOfVisit());
                    detail.setWingName(item.getWingName());
                    detail.setFlatNo(item.getFlatNo());
                    detail.setId(item.getId());
                    intent.putExtra(NewVisitorActivity.USER_DETAIL_EXTRA, detail);
                    // The QR flow passes "qr" here instead, so this tag marks which flow launched
                    // the entry screen.
                    intent.putExtra(NewVisitorActivity.NAVIGATE_FROM_EXTRA, "pre_approved");
                    startActivity(intent);
                    // finish removes this screen from the back stack. break leaves i below
                    // list.size(), which keeps the not-found message below hidden.
                    finish();
                    break;
                }
            }
            // i equals list.size() only when the loop ran to the end without a match. With 3
            // visitors and no match, i ends at 3 and the message appears. An empty list shows it
            // at once.
            if (i == list.size()){
                invalidMsg.setVisibility(View.VISIBLE);
            }
        }else {
            Toast.makeText(this, "Please enter mobile no. or OTP.", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called by FetchVisitorsTask with the fetched list. The click lambda captures that list, so
     * each refresh replaces the click handler with one that searches the newer list. Each call
     * also adds another text watcher, and all of them only hide the invalid message.
     */
    public void bindListeners(final List<Visitor> list) {
        submitButton.setOnClickListener(v -> findVisitor(list,v));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the not-found message left by a failed search.
                invalidMsg.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    public void fetchVisitors(){
        // Without a connection no task starts, and any list bound earlier stays in use.
        if (DeviceUtility.isNetworkConnected(this)) {
            new FetchVisitorsTask(this).execute();
        } else {
            Toast.makeText(this, R.string.please_check_your_internet, Toast
                    .LENGTH_SHORT).show();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_approve_visitor);
        searchField = findViewById(R.id.edtSrch);
        invalidMsg = findViewById(R.id.txtInvalidMsg);
        submitButton = findViewById(R.id.btnSubmit);
        setupToolbar();
        fetchVisitors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(refreshOnResume){
            // The flag is cleared after the fetch starts, so one request causes only one reload.
            fetchVisitors();
            refreshOnResume = false;
        }
    }
}
