/*
 * Sends a panic request to the backend off the main thread and tells the guard the outcome in a
 * short toast. doInBackground passes the work to raiseAlert, which posts through ApiClient and
 * returns the raw reply text, a timeout marker or null. onPostExecute then hands that value to
 * showResult on the UI thread. The one stored Context serves both the request and the toasts.
 */
package tech.torvotec.securityapp.alert;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;

import tech.torvotec.securityapp.ApiClient;
import tech.torvotec.securityapp.R;

public class RaiseAlertTask extends AsyncTask<Void, Void, String> {
    
    /**
     * Used on the worker thread by ApiClient.post and later on the UI thread by every toast.
     */
    private Context context;

    public RaiseAlertTask(Context context) {
        this.context = context;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    protected String raiseAlert(Void... params) {
        Log.i("RaiseAlert", "Alert raising");
        ApiClient apiClient = new ApiClient();
        String serverResponse = null;
        try {
            // A timeout becomes the text "socket timeout"; other IO errors leave null. showResult
            // tells the guard about both.
            serverResponse = apiClient.post(context,
                    "https://backend.example/api/v1/guard_panick_request");
            Log.i("RaiseAlert", "Response -- " + serverResponse);
        } catch (SocketTimeoutException e){
            serverResponse = "socket timeout";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Holds the server's raw JSON text, the literal "socket timeout", or null after any other
        // IOException.
        return serverResponse;
    }

    /**
     * Calls super.onPostExecute directly because it is invoked from onPostExecute. Only a reply
     * reporting success counts as raised; a refused one shows the server's message.
     */
    protected void showResult(String result) {
        super.onPostExecute(result);
        // Logged for every outcome, including failures and refusals.
        Log.i("RaiseAlert", "Alert raised");
        if (result == null) {
            Toast.makeText(context, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
        } else if (result.equals("socket timeout")) {
            Toast.makeText(context, R.string.internet_slow, Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject reply = new JSONObject(result);
                // getBoolean throws JSONException when the success key is missing or not a
                // boolean, and that ends in the generic error toast below.
                if (reply.getBoolean("success")) {
                    Toast.makeText(context, R.string.alert_raised_successfully,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // A refusal with no message key also throws and falls to the generic error
                    // toast.
                    Toast.makeText(context, reply.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(context, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Runs on the worker thread; its return value is exactly what onPostExecute receives.
        return raiseAlert(voids);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }
}
