/*
 * On a background thread, sends one POST for a period of the visitor log and flattens the reply's
 * four status groups into one list. It then swaps that period's synced rows in VisitorStore for
 * that list. On the UI thread it either calls onVisitorsUpdated or hides progress and shows a
 * toast. The String result carries the outcome from doInBackground to onPostExecute.
 */
package tech.torvotec.securityapp.activities.visitor;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tech.torvotec.securityapp.ApiClient;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.api.model.VisitorGroup;
import tech.torvotec.securityapp.api.model.VisitorList;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.api.model.VisitorLogResponse;
import tech.torvotec.securityapp.database.VisitorStore;

/**
 * Fetches the visitor log of the current day (day_flag 1) or of older days (day_flag 2), replaces
 * the synced rows of that period in the store, keeping unsent rows, and tells the activity.
 */
public class VisitorFetchTask extends AsyncTask<Object, Void, String> {
    private static final String TAG = "VisitorFetchTask";
    private String url = "https://api.visitors.example/api/v1/get_society_visitor_log";
    private BaseVisitorActivity activity;
    /**
     * Chooses both the day_flag that is sent and the is_current value the rows are saved with.
     */
    private boolean current;

    public VisitorFetchTask(BaseVisitorActivity activity, boolean current) {
        this.activity = activity;
        this.current = current;
    }

    /**
     * Returns the response body, the marker "socket timeout" on timeout, or null on any other
     * failure or when the server does not report success.
     */
    @Override
    protected String doInBackground(Object... objects) {
        String response = null;
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("day_flag", current ? 1 : 2);
            response = new ApiClient().post(activity, url, requestBody.toString());
            Log.d(TAG, "doInBackground: " + response);
            // Gson returns null for a null or empty body, and the check below turns that into a
            // null result.
            VisitorLogResponse visitorLog = new Gson().fromJson(response, VisitorLogResponse.class);
            if (visitorLog == null || !visitorLog.isSuccess()) {
                return null;
            }
            // The rows are stored here on the worker thread, so the store is already updated when
            // onPostExecute reports success. A failed check above leaves the store untouched.
            storeVisitors(visitorLog.getVisitorList());
        } catch (SocketTimeoutException e) {
            // onPostExecute compares against this marker to show the slow-network message instead
            // of the generic one.
            response = "socket timeout";
        } catch (IOException | JSONException | JsonSyntaxException e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    private void storeVisitors(VisitorList visitorList) {
        ArrayList<VisitorListItem> visitors = new ArrayList<>();
        if (visitorList != null) {
            // Groups are joined in the order pending, rejected, active, exited. A missing group,
            // or a group without a list, adds nothing.
            addGroup(visitors, visitorList.getPendingVisitors());
            addGroup(visitors, visitorList.getRejectedVisitors());
            addGroup(visitors, visitorList.getActiveVisitors());
            addGroup(visitors, visitorList.getExitedVisitors());
        }
        VisitorStore store = VisitorStore.getInstance(activity);
        // Only synced rows of this period are deleted, so rows still waiting to be sent survive. A
        // reply without a visitor list still empties the period's synced rows and saves none.
        if (current) {
            store.deleteSyncedCurrentVisitors();
        } else {
            store.deleteSyncedPastVisitors();
        }
        // Rows for older days are saved with is_current 0, although day_flag 2 was sent for them.
        store.saveVisitors(visitors, current ? 1 : 0);
    }

    private void addGroup(ArrayList<VisitorListItem> visitors, VisitorGroup group) {
        if (group != null && group.getVisitors() != null) {
            visitors.addAll(group.getVisitors());
        }
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        if (response == null) {
            activity.hideProgress();
            Toast.makeText(activity, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
        } else if (response.equals("socket timeout")) {
            activity.hideProgress();
            Toast.makeText(activity, R.string.internet_slow, Toast.LENGTH_SHORT).show();
        } else {
            // Progress is not hidden on this path; only onVisitorsUpdated is called.
            activity.onVisitorsUpdated();
        }
    }
}
