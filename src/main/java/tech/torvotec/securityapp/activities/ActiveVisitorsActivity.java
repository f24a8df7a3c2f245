/*
 * Shows the society's current visitors in a list and records a visitor's exit. On creation the
 * list first shows the accepted visitors held in VisitorStore, then FetchVisitorsTask loads the
 * server's active-visitor list and attaches a fresh adapter. The adapter calls onResult when a row
 * button is tapped, which starts ExitVisitorTask. That task posts the visit id and, when the reply
 * reports success, runs FetchVisitorsTask again so the list reflects the exit. Both tasks return
 * the text "socket timeout" for a timeout and null for other failures, and their onPostExecute
 * methods check for those two values before parsing.
 */
package tech.torvotec.securityapp.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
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
import tech.torvotec.securityapp.adapters.ActiveVisitorAdapter;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.api.model.VisitorResponse;
import tech.torvotec.securityapp.callback.ResultCallback;
import tech.torvotec.securityapp.database.VisitorStore;

public class ActiveVisitorsActivity extends AppCompatActivity implements ResultCallback {

    /**
     * Visitor rows keyed by visitor id as text. Insertion order is the display order that the
     * adapter indexes by position. Each fetch replaces this map rather than updating it.
     */
    LinkedHashMap<String, HashMap<String, String>> visitors;
    RecyclerView recyclerView;
    ActiveVisitorAdapter adapter;
    String tag = "ActiveVisitorsActivity";

    private void initViews() {
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Starts out empty so the field is not null before onCreate assigns the stored visitors.
        visitors = new LinkedHashMap<>();
    }

    @Override
    public void onResult(HashMap<String, String> data) {
        // Reached from either row button. Only the visitor_id entry of the row's map is used, and
        // it is sent to the server as visit_id.
        new ExitVisitorTask(data.get("visitor_id")).execute();
    }

    /**
     * Posts one visit's out-time. doInBackground returns the raw reply, the timeout marker or
     * null.
     */
    class ExitVisitorTask extends AsyncTask {

        ProgressDialog dialog;
        String visitorId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the fetch dialog, this one stays cancelable by default. It is dismissed first
            // thing in onPostExecute.
            dialog = new ProgressDialog(ActiveVisitorsActivity.this);
            dialog.setTitle("Exit");
            dialog.show();
        }

        public ExitVisitorTask(String visitorId) {
            this.visitorId = visitorId;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String response = null;

            try {
                JSONObject data = new JSONObject();
                // The request body is {"visit_id": <id>}. A JSONException here leaves response
                // null, which later shows the generic error toast.
                data.put("visit_id", visitorId);

                response = new ApiClient().post(ActiveVisitorsActivity.this, "https://society-backend.example/api/v1/add_visitor_outtime", data.toString());
                Log.d(tag, "doInBackground: " + response);
            } catch (SocketTimeoutException se) {

                // onPostExecute compares this marker with equals to show the slow-internet message
                // instead of the generic one.
                response = "socket timeout";

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Refreshes only when the reply reports success; otherwise the server's message (or the
         * generic error for an unreadable reply) is shown.
         */
        protected void onPostExecute(Object objects) {
            super.onPostExecute(objects);
            dialog.dismiss();

            // This cast holds because doInBackground only ever returns a String or null.
            String response = (String) objects;

            if (response == null) {
                Toast.makeText(ActiveVisitorsActivity.this, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
                return;
            }

            if (response.equals("socket timeout")) {
                Toast.makeText(ActiveVisitorsActivity.this, R.string.internet_slow, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject reply = new JSONObject(response);
                if (!reply.getBoolean("success")) {
                    Toast.makeText(ActiveVisitorsActivity.this, reply.getString("message"), Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (JSONException e) {
                Toast.makeText(ActiveVisitorsActivity.this, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
            // Reached only when success is true. The fetch rebuilds the whole list instead of
            // removing the single row.
            new FetchVisitorsTask().execute();
        }
    }

    class FetchVisitorsTask extends AsyncTask {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(ActiveVisitorsActivity.this);
            dialog.setTitle("Getting Data");
            dialog.setMessage("Please Wait");
            // The dialog cannot be dismissed by the user while the list is loading.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String response = null;

            try {
                response = new ApiClient().get(ActiveVisitorsActivity.this, "https://society-backend.example/api/v1/get_society_active_visitors");
                Log.d(tag, "doInBackground: " + response);
            } catch (SocketTimeoutException se) {

                response = "socket timeout";

            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void onPostExecute(Object objects) {
            super.onPostExecute(objects);
            dialog.dismiss();

            String response = (String) objects;

            if (response == null) {
                Toast.makeText(ActiveVisitorsActivity.this, R.string.some_thing_went_wrong, Toast.LENGTH_SHORT).show();
                return;
            }

            if (response.equals("socket timeout")) {
                Toast.makeText(ActiveVisitorsActivity.this, R.string.internet_slow, Toast.LENGTH_SHORT).show();
                return;
            }

            // A new map, not the one the current adapter holds, so the old adapter keeps its rows
            // until it is replaced below.
            visitors = new LinkedHashMap<String, HashMap<String, String>>();

            Gson gson = new Gson();
            // Gson parses the whole reply into VisitorResponse. If success is false, the loop is
            // skipped and the new empty map clears the list.
            VisitorResponse visitorResponse = gson.fromJson(response, VisitorResponse.class);

            if (visitorResponse.isSuccess()) {

                for (VisitorListItem item : visitorResponse.getVisitorList()) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("visitor_id", String.valueOf(item.getVisitorId()));
                    data.put("first_name", item.getFirstName());
                    data.put("last_name", item.getLastName());
                    data.put("visitor_phone", item.getMobileNo());
                    data.put("whom_meet", item.getWhomToMeet());
                    data.put("flat_no", item.getWingFlatId());
                    data.put("reason_to_meet", item.getReasonOfVisit());
                    data.put("visitor_photo", item.getSelfiePic());
                    data.put("visitor_id_photo", item.getPhotoId());
                    data.put("visitor_vehicle_photo", item.getVehicalImg());
                    data.put("approval_status", item.getStatus());
                    data.put("created_at", item.getIntime());

                    // Keyed by the id as text, so id 42 becomes "42". A repeated id overwrites the
                    // earlier entry but keeps that entry's first position in the LinkedHashMap.
                    visitors.put(String.valueOf(item.getVisitorId()), data);
                }
            }

            Log.d(tag, "onCreate: " + visitors);
            // A new adapter is attached instead of notifying the old one, so every row is rebound
            // from the new map.
            adapter = new ActiveVisitorAdapter(visitors, ActiveVisitorsActivity.this, getApplicationContext());
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_active_visitors);

        // This must run before an adapter is set, because it looks up recyclerView and gives it
        // its layout manager.
        initViews();

        // Locally stored accepted visitors appear straight away while the server list is fetched.
        visitors = VisitorStore.getInstance(getApplicationContext()).getAcceptedVisitors();
        Log.d(tag, "onCreate: " + visitors);
        adapter = new ActiveVisitorAdapter(visitors, this, getApplicationContext());
        recyclerView.setAdapter(adapter);
        new FetchVisitorsTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
