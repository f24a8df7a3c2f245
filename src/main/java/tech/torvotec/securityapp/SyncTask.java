/*
 * Runs a background sync that replaces the local wing and flat list from the society server, then
 * fetches the visit reasons and stores them as JSON in PreferenceStore. onPreExecute can show a
 * progress dialog on the UI thread before the work starts. doInBackground delegates to
 * syncAndFetchReasons, which calls syncWingFlats first. onPostExecute passes the resulting JSON to
 * processResult, which dismisses the dialog and saves the reasons. A null result marks a timeout
 * and skips saving.
 */
package tech.torvotec.securityapp;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.torvotec.securityapp.database.DatabaseHelper;
import tech.torvotec.securityapp.database.VisitorStore;
import tech.torvotec.securityapp.api.model.ReasonsResponse;

public class SyncTask extends AsyncTask<Object, Integer, JSONObject> {

    private static String logTag = "SyncData";
    ProgressDialog progressDialog;
    Gson gson = new Gson();
    private MainActivity activity;
    private PreferenceStore preferences;
    private boolean showProgress;

    public SyncTask(MainActivity activity, boolean show) {
        this.activity = activity;
        this.showProgress = show;
        preferences = PreferenceStore.getInstance(activity);
    }

    /**
     * Returns true only when the flats request timed out. Other network or parse errors are
     * printed and yield false, and a response whose success flag is false leaves the stored flats
     * untouched.
     */
    private boolean syncWingFlats() {
        boolean isTimeoutError = false;
        SQLiteDatabase db = DatabaseHelper.getInstance(activity).getWritableDatabase();

        try {
            VisitorStore store = VisitorStore.getInstance(activity);
            String url = "https://society-portal.example/api/v1/get_society_wing_flats";
            ApiClient client = new ApiClient();

            String response = client.get(activity, url);

            // The body lists residents' names and mobile numbers, so only its size is logged.
            Log.d(logTag, "doInBackground: " + response.length() + " chars");
            Crashlytics.log("Sync Service Response --- " + response.length() + " chars");

            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                //Delete all societies first, in a transaction that keeps them if any entry fails
                db.beginTransaction();
                store.deleteSocieties();
                JSONArray array = json.getJSONArray("wings_flats");
                JSONObject details = json.getJSONObject("society_details");
                // Any nonzero visitor_image_optional value makes the visitor photo optional. The
                // flag is saved before the flat entries are read, so it persists even if a later
                // entry fails.
                int is_optional = details.getInt("visitor_image_optional");
                PreferenceStore.getInstance(activity).setVisitorImageOptional(is_optional != 0);
                for (int j = 0; j < array.length(); j++) {
                    JSONObject object = array.getJSONObject(j);
                    String id = object.getString("id");
                    String wing = object.getString("wing_name");
                    String flat = object.getString("flat_no");
                    String owner_name = object.getString("owner_name");
                    String mobile = object.getString("mobile_no");
                    JSONObject details_intercom = object.getJSONObject("intercom_settings");
                    String intercom = details_intercom.getString("phone_number");
                    String intercom_alt = details_intercom.getString("phone_number_alt");
                    int number_shareable = details_intercom.getInt("number_shareable");
                    store.insertOrUpdateFlat(id, wing, flat, owner_name, intercom, intercom_alt, number_shareable, mobile);

                    Log.d(logTag, "syncWingFlatData: " + id);
                    Log.d(logTag, "syncWingFlatData: " + wing + flat);
                }
                // Reached only after every entry was stored. If a getString or getInt throws
                // first, the finally block ends the transaction without this mark, so the database
                // rolls it back.
                db.setTransactionSuccessful();
            }
        } catch (SocketTimeoutException e) {
            isTimeoutError = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The check covers paths where beginTransaction never ran, such as a timeout or a
            // false success flag.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        return isTimeoutError;
    }

    protected JSONObject syncAndFetchReasons(Object... params) {
        // Prefilled with success true and the bundled reasons_to_meet array, so it is returned as
        // the fallback when the server refuses, or when an IOException, JSON or Gson error occurs
        // after it was filled.
        JSONObject response = new JSONObject();
        try {
            // The flats sync's timeout result is ignored here; only a timeout of the reasons
            // request below turns the result into null.
            syncWingFlats();
            String[] reasons = activity.getResources().getStringArray(R.array.reasons_to_meet);
            response.put("success", true);
            response.put("reasons", new JSONArray(reasons));
            String url = "https://society-portal.example/api/v1/get_society_visit_reasons_array";
            ApiClient client = new ApiClient();
            String resp = client.get(activity, url);
            ReasonsResponse reasonsResponse = gson.fromJson(resp, ReasonsResponse.class);
            // An empty body parses to null and takes the local default like a refusal.
            if (reasonsResponse != null && reasonsResponse.isSuccess()) {
                return new JSONObject(resp);
            } else {
                return response;
            }
        } catch (SocketTimeoutException e) {
            // Null tells processResult that nothing should be saved.
            response = null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonParseException jsonParseException) {
            jsonParseException.printStackTrace();
        }
        return response;
    }

    protected void processResult(JSONObject response) {
        super.onPostExecute(response);
        // The dialog exists only when showProgress was set in onPreExecute, and dismissing it is
        // skipped once the activity is destroyed.
        if (showProgress && !activity.isDestroyed()) {
            progressDialog.dismiss();
        }

        // Both the server result and the bundled fallback carry a reasons key. The reasons are
        // saved only when the response reports success and the list is non-empty, as the raw JSON
        // that getReasonOfVisit later returns.
        if (response != null && response.has("reasons")) {
            ReasonsResponse resp = gson.fromJson(response.toString(), ReasonsResponse.class);
            if (resp.isSuccess() && resp.getReasons().size() > 0)
                preferences.setReasonOfVisit(response.toString());
        }
    }

    @Override
    protected JSONObject doInBackground(Object[] params) {
        return syncAndFetchReasons(params);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        processResult(response);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle("Syncing data...");
            progressDialog.show();
        }
    }
}
