/*
 * Full-screen QR scanner that turns a scanned code into visitor details and sends the guard into
 * one of two flows. Each scan result starts FetchDetailsTask, which posts the code to the server
 * and parses a QrCodeResponse. Current society members who are owners, or tenants whose tenancy is
 * not flagged as expired, get the AutoApproveDialog. Everyone else goes to NewVisitorActivity with
 * the details. The activity is the dialog's ResultListener and finishes on every listener outcome
 * and every error. onResume starts the camera and onPause stops it.
 */
package tech.torvotec.securityapp.activities.visitor.qrcode;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import com.google.zxing.Result;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import tech.torvotec.securityapp.ApiClient;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.visitor.add.NewVisitorActivity;
import tech.torvotec.securityapp.api.model.QrCodeResponse;
import tech.torvotec.securityapp.api.model.UserDetail;

public class QRCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler, ResultListener {

    private ZXingScannerView scannerView;
    /**
     * Set at the end of onCreate and used as the dialog's Context.
     */
    private Context context;

    private void showAutoApproveDialog(UserDetail visitor) {
        AutoApproveDialog dialog = new AutoApproveDialog(context, visitor, this);
        dialog.show();
    }

    private void openNewVisitor(UserDetail visitor) {
        Intent intent = new Intent(this, NewVisitorActivity.class);
        intent.putExtra(NewVisitorActivity.USER_DETAIL_EXTRA, visitor);
        // "qr" marks this flow for NewVisitorActivity, where the pre-approved screen passes
        // "pre_approved".
        intent.putExtra(NewVisitorActivity.NAVIGATE_FROM_EXTRA, "qr");
        startActivity(intent);
        // finish drops the scanner from the back stack, so back from the visitor form does not
        // return here.
        finish();
    }

    @Override
    public void handleResult(Result result) {
        // ZXingScannerView calls this with the decoded result, and only its text is sent to the
        // server.
        new FetchDetailsTask(result.getText()).execute();
    }

    @Override
    public void onEntryCancelled(UserDetail visitor) {
        // The scanner finishes first. A member without a photo, whose dialog had no OK button, is
        // then sent to the full visitor form. A member with a photo just ends the flow.
        finish();
        if (!visitor.isPhotoAvailable()) {
            openNewVisitor(visitor);
        }
    }

    @Override
    public void onEntryAccepted() {
        finish();
    }

    @Override
    public void onDialogDismissed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // to remove complete top blank bar of activity & to make it full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_qrcode);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
        // Setup the result handler
        scannerView.setResultHandler(this);
        context = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scannerView != null) {
            // Releases the camera whenever the screen leaves the foreground.
            scannerView.stopCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scannerView != null)
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    scannerView.startCamera();
                }
            });
    }

    class FetchDetailsTask extends AsyncTask<Object,Void,String> {

        ProgressDialog progressDialog;
        String qrCode;

        public FetchDetailsTask(String qrCode) {
            this.qrCode = qrCode;
        }



        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(QRCodeActivity.this);
            progressDialog.setTitle("Getting Details");
            progressDialog.setMessage("Please Wait...");
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            String result = null;

            try {
                JSONObject obj = new JSONObject();
                // If put throws, no request is made, result stays null and showDetails reports the
                // generic error.
                obj.put("qr_code", qrCode);

                ApiClient client = new ApiClient();
                Log.d("QRCodeActivity", "doInBackground: " +obj);
                result = client.post(QRCodeActivity.this,"https://backend.example/api/v1/get_visitor_detail_by_qr_adv", obj.toString());
                Log.d("QRCodeActivity", "doInBackground: " +result);
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                // Same marker convention as FastMemberEntryTask, and showDetails checks for it by
                // exact text.
                return "socket timeout";
            } catch (IOException e) {
                e.printStackTrace();
            }

            progressDialog.dismiss();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            showDetails(result);
        }

        /**
         * Called only from onPostExecute on the main thread. It closes the progress dialog before
         * any toast or navigation.
         */
        protected void showDetails(String result) {
            super.onPostExecute(result);
            if(progressDialog != null) {
                progressDialog.cancel();
            }

            // Every failure path toasts and finishes the scanner, so another scan needs a fresh
            // launch.
            if (result == null) {
                Toast.makeText(QRCodeActivity.this, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                if (result.equals("socket timeout")) {
                    Toast.makeText(QRCodeActivity.this, R.string.internet_slow, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Gson gson = new Gson();
                    try {
                        QrCodeResponse response = gson.fromJson(result, QrCodeResponse.class);
                        // A response with success false shows the server's own message instead of
                        // the generic one.
                        if (!response.isSuccess()) {
                            Toast.makeText(QRCodeActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        UserDetail detail = response.getUserDetail();

                        // An "owner" who is a current member gets the dialog whatever the tenancy
                        // flag says. A "tenant" with the expiration flag set, a non-member, any
                        // other member type, or a null detail takes the else branch to the visitor
                        // form.
                        if (detail != null
                                && detail.isCurrentSocietyMember()
                                && (detail.getMemberType().equals("owner") || (detail.getMemberType().equals("tenant") && !detail.isTenancyExpirationFlag())))
                        {
                            showAutoApproveDialog(detail);
                        } else {
                            openNewVisitor(detail);
                        }
                    } catch (Exception e) {
                        Toast.makeText(QRCodeActivity.this, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }

            }
        }


    }
}
