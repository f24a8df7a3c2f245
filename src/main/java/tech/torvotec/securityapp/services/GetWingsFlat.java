/*
 * Service that downloads the society's wings and flats in the background on each start command and
 * replaces the local copy. FetchWingsFlatsTask runs fetchWingsFlats on a worker thread. That
 * method posts to the backend, saves the visitor-image setting in PreferenceStore, and writes each
 * flat through VisitorStore inside one transaction on the DatabaseHelper database. Binding throws,
 * so the service is meant only to be started.
 */
package tech.torvotec.securityapp.services;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.torvotec.securityapp.ApiClient;
import tech.torvotec.securityapp.PreferenceStore;
import tech.torvotec.securityapp.database.DatabaseHelper;
import tech.torvotec.securityapp.database.VisitorStore;

public class GetWingsFlat extends Service {

    String logTag = "GetWingsFlat";

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AsyncTask.execute uses a serial executor, so repeated start commands queue fetches one
        // after another rather than in parallel.
        new FetchWingsFlatsTask().execute();
        // Nothing in this service calls stopSelf, so it stays started after the fetch ends.
        return super.onStartCommand(intent, flags, startId);
    }

    class FetchWingsFlatsTask extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if(fetchWingsFlats()){
                // A socket timeout is reported but not acted on
            }
            return null;
        }
    }

    /**
     * Returns true only for a socket timeout. Success, a refusal, other IO errors and JSON errors
     * all return false.
     */
    private boolean fetchWingsFlats() {
        // Taken before the try so the finally block can always reach it and end an open
        // transaction.
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();

        try {
            VisitorStore visitorStore = VisitorStore.getInstance(this);
            ApiClient apiClient = new ApiClient();
            String serverResponse = apiClient.post(GetWingsFlat.this,
                        "https://backend.example/api/v1/get_society_wing_flats");
            // The body lists residents' names and mobile numbers, so only its size is logged.
            Log.d(logTag, "doInBackground: " + serverResponse.length() + " chars");
            JSONObject jsonObject = new JSONObject(serverResponse);
            boolean success = jsonObject.getBoolean("success");
            // A reply with success false leaves the stored flats and settings untouched.
            if (success) {
                // Old data is deleted before parsing, in a transaction that is committed only
                // when every entry was stored, so a JSON error partway through keeps the old data.
                db.beginTransaction();
                visitorStore.deleteSocieties();
                JSONArray wingsFlatsJson = jsonObject.getJSONArray("wings_flats");
                JSONObject societyDetailsJson = jsonObject.getJSONObject("society_details");
                int visitorImageOptional = societyDetailsJson.getInt("visitor_image_optional");
                // Any nonzero value makes visitor photos optional. Preferences are outside the
                // transaction, so this setting stays even if a later entry rolls back.
                PreferenceStore.getInstance(GetWingsFlat.this).setVisitorImageOptional(visitorImageOptional != 0);

                // Each entry needs all eight values, including the intercom ones. One missing key
                // throws and rolls back the whole batch.
                for (int i = 0; i < wingsFlatsJson.length(); i++) {
                    JSONObject wingsFlatJson = wingsFlatsJson.getJSONObject(i);
                    String id = wingsFlatJson.getString("id");
                    String wingName = wingsFlatJson.getString("wing_name");
                    String flatNo = wingsFlatJson.getString("flat_no");
                    String ownerName = wingsFlatJson.getString("owner_name");
                    String mobileNo = wingsFlatJson.getString("mobile_no");
                    JSONObject intercomSettingsJson =
                            wingsFlatJson.getJSONObject("intercom_settings");
                    String intercomNumber1 = intercomSettingsJson.getString("phone_number");
                    String intercomNumber2 = intercomSettingsJson.getString
                            ("phone_number_alt");
                    int numberShareable = intercomSettingsJson.getInt("number_shareable");
                    // The arguments are passed in a different order than they are read: the mobile
                    // number goes last, after numberShareable.
                    visitorStore.insertOrUpdateFlat(id, wingName,flatNo, ownerName,
                            intercomNumber1, intercomNumber2, numberShareable, mobileNo);
                    Log.d(logTag, "onStartCommand: " + id);
                    Log.d(logTag, "onStartCommand: " + wingName + flatNo);
                }
                db.setTransactionSuccessful();
            }
        } catch (SocketTimeoutException e) {
            // The timeout comes from post, before any transaction begins, so no local data has
            // changed.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Without setTransactionSuccessful, ending the transaction rolls it back and brings
            // back the rows that deleteSocieties removed.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        return false;
    }
}
