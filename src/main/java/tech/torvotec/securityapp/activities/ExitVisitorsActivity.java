/*
 * Lists visitors fetched from the declined-visitors endpoint and records a visitor's exit when
 * onResult is invoked; the activity passes itself to every DeclinedVisitorAdapter it builds.
 * onCreate registers a local "NOTIFICATION" receiver and starts VisitorsLoadTask, which fetches
 * JSON off the main thread and, back on the UI thread, rebuilds visitorsMap and a fresh adapter.
 * ExitVisitorTask posts the visit id, updates VisitorStore on success and reruns VisitorsLoadTask.
 * The receiver rebuilds the list from VisitorStore instead of the network. visitorsMap and adapter
 * are shared fields that each of these paths replaces.
 */
package tech.torvotec.securityapp.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tech.torvotec.securityapp.ApiClient;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.adapters.DeclinedVisitorAdapter;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.api.model.VisitorResponse;
import tech.torvotec.securityapp.callback.ResultCallback;
import tech.torvotec.securityapp.database.VisitorStore;

public class ExitVisitorsActivity extends AppCompatActivity implements ResultCallback {
    String tag = "ActiveVisitorsActivity";
    RecyclerView recyclerView;
    DeclinedVisitorAdapter adapter;
    /**
     * Maps a visitor id (as a string) to that visitor's field map. LinkedHashMap keeps the
     * server's list order. A repeated id replaces the earlier value but keeps its original
     * position.
     */
    LinkedHashMap<String,HashMap<String, String>> visitorsMap;

    private void initViews() {
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        visitorsMap = new LinkedHashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_declined_visitors);
        // refreshReceiver is a field initializer, so it already exists when onCreate runs. This
        // registration is paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("NOTIFICATION"));
        initViews();
        // The first load always goes to the network. The local store is read only by the broadcast
        // receiver.
        new VisitorsLoadTask().execute();
    }

    /**
     * This is a raw AsyncTask, so doInBackground is declared to return Object. onPostExecute casts
     * that value back to String.
     */
    class VisitorsLoadTask extends AsyncTask {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExitVisitorsActivity.this);
            progressDialog.setTitle("Getting Data");
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... objects) {
            String result = null;
            try {
                ApiClient apiClient = new ApiClient();
                result = apiClient.get(ExitVisitorsActivity.this,
                        "https://backend.example/api/v1/get_society_declined_visitors");
                Log.d(tag, "doInBackground: "+ result);
            } catch (SocketTimeoutException e) {
                result = "socket timeout";
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            String s = (String) object;
            // The dialog is dismissed before the checks, so the early returns below do not leave
            // it showing.
            progressDialog.dismiss();
            if (s == null) {
                Toast.makeText(ExitVisitorsActivity.this, R.string.some_thing_went_wrong, Toast
                        .LENGTH_SHORT).show();
                return;
            }
            if (s.equals("socket timeout")) {
                Toast.makeText(ExitVisitorsActivity.this, R.string.internet_slow, Toast
                        .LENGTH_SHORT).show();
                return;
            }


            // A new map is built on every load, so visitors the server no longer returns drop out
            // of the list.
            visitorsMap = new LinkedHashMap<>();
            Gson gson = new Gson();
            VisitorResponse response = gson.fromJson(s, VisitorResponse.class);
            // When success is false, the map stays empty and the adapter below is given an empty
            // list.
            if (response.isSuccess()) {
                for (VisitorListItem visitorListItem : response.getVisitorList()) {
                    HashMap<String, String> item = new HashMap<>();
                    // The id is stored both in the item and as its key. onResult later reads
                    // "visitor_id" from this item to start the exit request.
                    item.put("visitor_id", String.valueOf(visitorListItem.getVisitorId()));
                    item.put("first_name", visitorListItem.getFirstName());
                    item.put("last_name", visitorListItem.getLastName());
                    item.put("visitor_phone", visitorListItem.getMobileNo());
                    item.put("whom_meet", visitorListItem.getWhomToMeet());
                    item.put("flat_no", visitorListItem.getWingFlatId());
                    item.put("reason_to_meet", visitorListItem.getReasonOfVisit());
                    item.put("visitor_photo", visitorListItem.getSelfiePic());
                    item.put("visitor_id_photo", visitorListItem.getPhotoId());
                    item.put("visitor_vehicle_photo", visitorListItem.getVehicalImg());
                    item.put("approval_status", visitorListItem.getStatus());
                    item.put("created_at",visitorListItem.getVisitDateTime());
                    visitorsMap.put(String.valueOf(visitorListItem.getVisitorId()), item);
                }
            }
            Log.d(tag, "onCreate: " + visitorsMap);
            // A new adapter is built and attached each time instead of updating the existing one.
            adapter = new DeclinedVisitorAdapter( visitorsMap, ExitVisitorsActivity.this, getApplicationContext());
            recyclerView.setAdapter(adapter);


        }
    }


    /**
     * Posts the exit (out-time) for one visit and, on success, copies the returned visit_status
     * into the local VisitorStore and reloads the list.
     */
    class ExitVisitorTask extends AsyncTask {
        String visitorId;
        ProgressDialog progressDialog;
        public ExitVisitorTask(String visitorId) {

            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExitVisitorsActivity.this);
            progressDialog.setTitle("Exit");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... objects) {
            String result = null;
            try {
                JSONObject jsonObject = new JSONObject();
                // The request body is a single field, for example {"visit_id":"42"} for visitor id
                // "42".
                jsonObject.put("visit_id", visitorId);
                ApiClient apiClient = new ApiClient();
                result = apiClient.post(ExitVisitorsActivity.this,
                        "https://backend.example/api/v1/add_visitor_outtime",
                        jsonObject.toString());
                Log.d(tag, "doInBackground: " + result);
            } catch (SocketTimeoutException e) {
                result = "socket timeout";
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            String s = (String) object;
            progressDialog.dismiss();
            if (s == null) {
                Toast.makeText(ExitVisitorsActivity.this, R.string.some_thing_went_wrong, Toast
                        .LENGTH_SHORT).show();
                return;
            }
            if (s.equals("socket timeout")) {
                Toast.makeText(ExitVisitorsActivity.this, R.string.internet_slow, Toast
                        .LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(s);
                Toast toast;
                // Both branches show the server's message; only success also updates the local
                // store and reloads the list, so a failed exit leaves both unchanged.
                if (jsonObject.getBoolean("success")) {
                    // If visit_status is missing, getString throws before the store update. The
                    // catch below then shows the generic message and nothing changes.
                    String visitStatus = jsonObject.getString("visit_status");
                    VisitorStore.getInstance(getApplicationContext()).updateVisitStatus(visitorId,visitStatus);
                    // The list reloads from the network, not from the just-updated store.
                    new VisitorsLoadTask().execute();
                    toast = Toast.makeText(ExitVisitorsActivity.this, jsonObject.getString
                            ("message"), Toast
                            .LENGTH_SHORT);
                } else  {
                    toast = Toast.makeText(ExitVisitorsActivity.this, jsonObject.getString
                            ("message"), Toast
                            .LENGTH_SHORT);
                }
                toast.show();


            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ExitVisitorsActivity.this, "Something Went Wrong Please Try Again " +
                        "Later",
                        Toast
                                .LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResult(HashMap<String, String> visitor) {
        // The key matches the one written while building each item in VisitorsLoadTask.
        new ExitVisitorTask(visitor.get("visitor_id")).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    // Reloads the list from the local store when a notification broadcast arrives
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This path reads the local store's rejected visitors instead of calling the server.
            // The result replaces whatever the last network load put in visitorsMap.
            VisitorStore visitorStore = VisitorStore.getInstance(getApplicationContext());
            visitorsMap = visitorStore.getRejectedVisitors();

            Log.d(tag, "onCreate: " + visitorsMap);
            adapter = new DeclinedVisitorAdapter(visitorsMap, ExitVisitorsActivity.this, getApplicationContext());
            recyclerView.setAdapter(adapter);
        }
    };
}
