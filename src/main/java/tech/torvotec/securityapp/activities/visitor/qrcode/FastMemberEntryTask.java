/*
 * Posts a member id to the fast member entry endpoint off the UI thread and reports the outcome on
 * the UI thread. doInBackground returns the raw body, the marker text "socket timeout" on a
 * timeout, or null on other I/O failures. showEntryResult turns each of these into a toast. On a
 * successful CommonResponse it first calls the ApprovalCallback, then shows the server's message.
 */
package tech.torvotec.securityapp.activities.visitor.qrcode;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import tech.torvotec.securityapp.ApiClient;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.api.model.CommonResponse;

public class FastMemberEntryTask extends AsyncTask<Object, Void, String> {
    private Context context;
    private ApprovalCallback callback;
    private String memberId;
    private String tag = getClass().getSimpleName();

    public FastMemberEntryTask(Context context, String memberId, ApprovalCallback callback) {
        this.context = context;
        this.callback = callback;
        this.memberId = memberId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... params) {
        String result = null;
        try {
            ApiClient client = new ApiClient();
            JSONObject obj = new JSONObject();
            try {
                // A JSONException from put is only printed, and the request still goes out with
                // whatever body was built.
                obj.put("member_id", memberId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = client.post(context, "https://backend.example/api/v1/fast_member_entry", obj.toString());
            Log.d(tag, "doInBackground: " + result);
        } catch (SocketTimeoutException e) {
            // A marker string is used because doInBackground can pass only one value to
            // onPostExecute, and showEntryResult checks for this exact text.
            result = "socket timeout";
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        showEntryResult(result);
    }

    protected void showEntryResult(String result) {
        if (result == null) {
            Toast.makeText(context, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();

        } else if (result.equals("socket timeout")) {
            Toast.makeText(context, R.string.internet_slow, Toast.LENGTH_SHORT).show();

        } else {
            try {
                Gson gson = new Gson();
                CommonResponse response = gson.fromJson(result, CommonResponse.class);
                // The callback fires before the toast. The server's message is shown whether
                // success is true or false.
                if (response.isSuccess()) {
                    callback.onAuthorized();
                }
                Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                Toast.makeText(context, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
