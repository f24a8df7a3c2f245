/*
 * Sends a visit's new status and reason to the server on a background thread, then reports the
 * outcome on the visitor log screen. onPreExecute shows a progress dialog that cannot be
 * cancelled. doInBackground builds the JSON body and posts it through ApiClient, and onPostExecute
 * hands the raw reply to handleResult. handleResult dismisses the dialog and then either shows a
 * message or asks the activity to refetch its visitors. A socket timeout is turned into the marker
 * string "socket timeout", while an IOException leaves the reply null, so the UI thread can tell
 * the two failures apart.
 */
package tech.torvotec.securityapp.activities.visitor.vehiclelog;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import tech.torvotec.securityapp.ApiClient;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.visitor.VisitorCallback;
import tech.torvotec.securityapp.activities.visitor.visitorlog.VisitorLog;
import tech.torvotec.securityapp.api.model.VisitorListItem;

/**
 * Raw AsyncTask, so the parameters and the result are plain Objects; the result is the reply
 * string, the timeout marker, or null.
 */
public class UpdateStatusTask extends AsyncTask {
    String status = "";
    String reason = "";
    ProgressDialog progressDialog;
    VisitorListItem visitor;
    private String logTag = "UpdateStatus";
    private VisitorLog activity;
    private VisitorCallback callback;

    public UpdateStatusTask(VisitorListItem visitor, String status, String reason, VisitorCallback callback,VisitorLog activity) {
        this.visitor = visitor;
        this.status = status;
        this.reason = reason;
        this.activity = activity;
        this.callback = callback;

    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return sendStatusUpdate(objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String) o);
    }

    protected String sendStatusUpdate(Object[] objects) {
        String response = null;
        JSONObject requestBody = new JSONObject();

        try {
            // A JSONException here is only logged, so the request is still sent with whichever
            // fields were put before the failure.
            requestBody.put("visit_id", visitor.getVisitorId());
            requestBody.put("status", status);
            // The acting party is always sent as "Guard", whatever status is given.
            requestBody.put("action_by", "Guard");
            requestBody.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient apiClient = new ApiClient();

        try {
            response = apiClient.post(activity, "https://gatekeeper.example/api/v1/update_visitor_request_status", requestBody.toString());
        } catch (SocketTimeoutException e) {
            // handleResult compares against this exact text to pick the slow-internet message, so
            // both strings must stay identical.
            response = "socket timeout";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(logTag, "doInBackground: " + response);

        return response;
    }
    
    /**
     * The dialog is created in onPreExecute, so it is always set by the time this runs. A reply
     * reporting success triggers a refetch; a refused one shows the server's message.
     */
    protected void handleResult(String s) {
        super.onPostExecute(s);
        progressDialog.dismiss();
        if (s == null) {
            Toast.makeText(activity, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
        } else if (s.equals("socket timeout")) {
            Toast.makeText(activity, R.string.internet_slow, Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject reply = new JSONObject(s);
                // getBoolean and getString throw JSONException when the key is missing or has the
                // wrong type, so a malformed reply ends in the generic error message below.
                if (!reply.getBoolean("success")) {
                    Toast.makeText(activity, reply.getString("message"), Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (JSONException e) {
                Toast.makeText(activity, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
            // Reached only when the reply parsed and its "success" field was true.
            activity.fetchVisitors();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
