/*
 * Loads the society's pre-approved visitor list off the UI thread and hands it to the
 * PreApproveVisitor screen. onPreExecute shows a blocking progress dialog. doInBackground posts to
 * the server and parses the body with Gson into a VisitorResponse. onPostExecute closes the dialog
 * and either binds the list into the screen's search listeners or shows a generic error toast. The
 * task keeps the screen for its whole lifetime and uses it as the Context for the dialog, the
 * request and the toast.
 */
package tech.torvotec.securityapp.activities.visitor.preapproved;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import tech.torvotec.securityapp.ApiClient;
import tech.torvotec.securityapp.R;

public class FetchVisitorsTask extends AsyncTask<Object,Void,VisitorResponse> {
    private PreApproveVisitor activity;
    private ProgressDialog progressDialog;

    public FetchVisitorsTask(PreApproveVisitor activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be cancelled by the user, so the screen stays blocked until
        // onPostExecute closes it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Refreshing visitor list.");
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }



    // Fetches the pre-approved visitors of the society from the server
    @Override
    protected VisitorResponse doInBackground(Object... params) {
        // Stays null unless both the request and the parse succeed. Every caught failure, a
        // timeout included, falls through to return null, which showResult turns into the error
        // toast.
        VisitorResponse response = null;
        ApiClient client = new ApiClient();

        Gson gson = new Gson();
        try {
            // Uses the two-argument post overload with the screen as Context. Gson maps the JSON
            // keys onto VisitorResponse through its SerializedName fields.
            response = gson.fromJson(client.post(activity, "https://backend.example/api/v1/get_society_pa_visitors"), VisitorResponse.class);
        } catch (SocketTimeoutException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e){
            e.printStackTrace();

        }
        catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return response;

    }

    // we get the response from server in onPostExecute after the completion of above request
    @Override
    protected void onPostExecute(VisitorResponse result) {
        super.onPostExecute(result);
        // A screen destroyed meanwhile (e.g. rotated or closed) has lost its window: leave it alone.
        if (activity.isDestroyed()) {
            return;
        }
        progressDialog.cancel();
        showResult(result);
    }

    protected void showResult(VisitorResponse response) {
        // A parsed response whose success flag is false is handled like a failed request. A true
        // flag passes whatever visitor list Gson produced to bindListeners.
        if (response != null && response.isSuccess()) {
            activity.bindListeners(response.getVisitors());
        } else {
            Toast.makeText(activity, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
        }

    }
}
