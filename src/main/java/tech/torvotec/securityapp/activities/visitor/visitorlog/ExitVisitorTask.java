/*
 * Sends a visitor's exit time to the server off the main thread and reports the result on the
 * screen that started it. onPreExecute shows a progress dialog. doInBackground posts the visit id
 * and day flag as JSON through postExitRequest. onPostExecute then passes the reply to
 * onExitResult, which dismisses the dialog and either shows an error toast or asks the activity to
 * reload its visitors.
 */
package tech.torvotec.securityapp.activities.visitor.visitorlog;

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
import tech.torvotec.securityapp.activities.visitor.BaseVisitorActivity;

public class ExitVisitorTask extends AsyncTask {
    private final static String LOG_TAG = "Visitor Log ExitVisitor";
    private String exitUrl = "https://api.visitors.example/api/v1/add_visitor_outtime";
    private BaseVisitorActivity activity;
    ProgressDialog progressDialog;
    String visitId;
    /**
     * Sent as day_flag. The caller supplies it; VisitorLog's adapters pass 1 for the current tab
     * and 2 for the older tab.
     */
    private int dayFlag = 1;

    public ExitVisitorTask(String visitId, BaseVisitorActivity activity, int dayFlag) {
        this.visitId = visitId;
        this.activity = activity;
        this.dayFlag = dayFlag;
    }

    /**
     * The varargs are ignored and the body is built from the fields. A timeout becomes the
     * sentinel "socket timeout", while IO or JSON failures leave the result null.
     */
    protected String postExitRequest(Object... params) {
        String response = null;
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("visit_id",visitId);
            requestBody.put("day_flag",dayFlag);
            response = new ApiClient().post(activity, exitUrl, requestBody.toString());
            Log.d(LOG_TAG, "doInBackground: "+response);

        } catch (SocketTimeoutException e) {
            response = "socket timeout";
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * A null reply gives the generic error toast and the sentinel gives the slow-internet toast.
     * Any other non-null reply counts as success, whatever its content, and triggers
     * activity.reloadVisitors(), which starts a fresh server fetch.
     */
    protected void onExitResult(String string) {
        super.onPostExecute(string);
        // progressDialog is only assigned in onPreExecute, so this depends on AsyncTask running
        // onPreExecute before the result arrives, as it does for execute().
        progressDialog.dismiss();
        if (string == null) {
            Toast.makeText(activity, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
        } else if (string.equals("socket timeout")) {
            Toast.makeText(activity, R.string.internet_slow, Toast.LENGTH_SHORT).show();
        } else {
            activity.reloadVisitors();
        }
    }

     @Override
     protected Object doInBackground(Object[] objects) {
             return postExitRequest(objects);
    }

    protected void onPostExecute(Object object) {
        onExitResult((String) object);
    }

    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("ExitVisitor");
        progressDialog.show();
    }
}
