/*
 * Posts one intercom call record to the backend on a background thread, while a non-cancelable
 * progress dialog covers the activity. onPreExecute shows the dialog, doInBackground builds and
 * sends the JSON, and onPostExecute dismisses the dialog and shows a toast on failure. Results
 * pass between the steps as a plain string: the server response, null after an I/O error, or the
 * marker "socket timeout".
 */
package tech.torvotec.securityapp.activities.intercom;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import tech.torvotec.securityapp.ApiClient;
import tech.torvotec.securityapp.MainActivity;
import tech.torvotec.securityapp.R;

public class SaveCallHistoryTask extends AsyncTask {

    private MainActivity activity;
    private WingFlat wingFlat;
    private String callEnd;
    private String callStart;
    private ProgressDialog progressDialog;
    private String tag = "SaveCallHistoryTask";

    public SaveCallHistoryTask(MainActivity activity, String callStart, String callEnd, WingFlat wingFlat) {
        this.activity = activity;
        this.wingFlat = wingFlat;
        this.callStart = callStart;
        this.callEnd = callEnd;
    }

    protected String saveCallHistory(Object... args) {
        String url = "https://backend.example/api/v1/save_intercom_call_history";
        String response = null;
        JSONObject object = new JSONObject();
        try {
            object.put("wing_flat_id", wingFlat.getWingFlatId());
            // The secured flag picks the number: when secured, the secondary phone is sent;
            // otherwise the primary.
            object.put("phone_number", !wingFlat.isSecured() ? wingFlat.getPrimaryPhone() : wingFlat.getSecondaryPhone());
            object.put("call_start_time", callStart);
            object.put("call_end_time", callEnd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient apiClient = new ApiClient();

        try {
            response = apiClient.post(activity, url, object.toString());
        } catch (SocketTimeoutException e) {
            // This catch comes before the IOException one because a timeout is an IOException. The
            // marker string lets handleResult show the slow-internet message.
            response = "socket timeout";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(tag, "doInBackground: " + response);
        return response;
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);

        // Dismissing is skipped once the activity is destroyed, since its window is gone.
        if (!activity.isDestroyed())
            progressDialog.dismiss();

        // Any other non-null response, including an error body, shows no message.
        if (result == null) {
            Toast.makeText(activity, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
        } else if (result.equals("socket timeout")) {
            Toast.makeText(activity, R.string.internet_slow, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return saveCallHistory(objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is created here on the UI thread, and handleResult relies on this step having
        // run first.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
