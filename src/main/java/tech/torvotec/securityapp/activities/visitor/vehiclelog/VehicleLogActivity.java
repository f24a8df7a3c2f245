/*
 * Shows the vehicle visit log in a current tab and an older tab, filled from the local
 * VisitorStore and refreshed over the network. onCreate, onVisitorsUpdated and the broadcast
 * receiver all run the same reload sequence in this order: loadRecords, then updateAdapters, then
 * showAdapter. loadRecords re-reads only the visible tab's list. updateAdapters creates, updates
 * or drops both adapters from their lists, and showAdapter attaches the visible tab's adapter or
 * shows the empty message. The showingCurrent flag decides which list is read and which adapter
 * the search box filters, and it is also passed to VisitorFetchTask.
 */
package tech.torvotec.securityapp.activities.visitor.vehiclelog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.visitor.BaseVisitorActivity;
import tech.torvotec.securityapp.activities.visitor.VisitorFetchTask;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.database.VisitorStore;

/**
 * Screen listing vehicle visits in two tabs, current and older, each backed by its own adapter
 * that is created lazily when its list comes back non-empty and dropped when it comes back empty.
 */
public class VehicleLogActivity extends BaseVisitorActivity {

    private RecyclerView recyclerView;
    private TextView noRecordText;
    private ArrayList<VisitorListItem> allRecords;
    private ProgressBar progressBar;
    private VisitorStore database;
    private Calendar calendar;
    private String date;
    private EditText searchEdit;
    private VehicleLogAdapter currentAdapter;
    private VehicleLogAdapter olderAdapter;
    /**
     * Both lists start empty, so updateAdapters treats a tab that was never loaded as having no
     * rows. loadRecords replaces these list objects rather than refilling them.
     */
    private ArrayList<VisitorListItem> currentRecords = new ArrayList<>();
    private ArrayList<VisitorListItem> olderRecords = new ArrayList<>();
    /**
     * Starts true to match the tab colours set in initViews.
     */
    private boolean showingCurrent = true;
    private LinearLayout tabLayout;
    private Button olderButton;
    private Button currentButton;
    /**
     * Registered for local "NOTIFICATION" broadcasts in onCreate and unregistered in onDestroy. It
     * reloads the visible tab from the store without starting a network fetch.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            database = VisitorStore.getInstance(context);

            loadRecords();
            Log.d("VisitorLog", "Received: " + allRecords);

            updateAdapters();

            showAdapter();
        }
    };

    /**
     * Switching tabs clears the list first so the other tab's rows never stay visible. With no
     * adapter, this tab's last load was empty (or none ran yet), so a network fetch is started.
     */
    private void showOlderTab(View v) {
        showingCurrent = false;
        recyclerView.setAdapter(null);
        currentButton.setBackgroundColor(getResources().getColor(R.color.main_bg));
        olderButton.setBackgroundColor(getResources().getColor(R.color.tab_selected));

        if (olderAdapter != null) {
            noRecordText.setVisibility(View.GONE);
            recyclerView.setAdapter(olderAdapter);
        } else {
            fetchRecords();
        }
    }

    /**
     * Mirrors showOlderTab for the current tab, so a fetch started here passes true to
     * VisitorFetchTask.
     */
    private void showCurrentTab(View v) {
        showingCurrent = true;
        recyclerView.setAdapter(null);
        currentButton.setBackgroundColor(getResources().getColor(R.color.tab_selected));
        olderButton.setBackgroundColor(getResources().getColor(R.color.main_bg));

        if (currentAdapter != null) {
            noRecordText.setVisibility(View.GONE);
            recyclerView.setAdapter(currentAdapter);
        } else {
            fetchRecords();
        }
    }

    /**
     * The hidden tab's list keeps its last contents, so updateAdapters keeps or drops that tab's
     * adapter based on the earlier load.
     */
    private void loadRecords() {
        if (showingCurrent) {
            currentRecords = database.getVisitors(1); // Current records
        } else {
            olderRecords = database.getVisitors(0); // Older records
        }
    }

    /**
     * With no adapter for the visible tab, the list is cleared and the empty message is shown.
     * Such an adapter exists only while its last load was non-empty.
     */
    private void showAdapter() {
        // Hidden first so that it stays hidden on the early-return paths where an adapter is
        // attached.
        noRecordText.setVisibility(View.GONE);
        if (showingCurrent) {
            if (currentAdapter != null) {
                recyclerView.setAdapter(currentAdapter);
                return;
            }
        } else {
            if (olderAdapter != null) {
                recyclerView.setAdapter(olderAdapter);
                return;
            }
        }

        recyclerView.setAdapter(null);
        noRecordText.setVisibility(View.VISIBLE);
    }

    /**
     * An empty result drops the tab's adapter, so its previous rows are not shown once a reload
     * comes back empty.
     */
    private void updateAdapters() {
        if (!currentRecords.isEmpty()) {
            if (currentAdapter == null) {
                // The new adapter keeps the list it is given. Later reassignments of
                // currentRecords reach it only through updateItems. For example, a load of 3 rows
                // creates the adapter; a later load of 0 rows sets it to null, and showAdapter
                // then shows the empty message.
                currentAdapter = new VehicleLogAdapter(currentRecords, this);
            } else {
                currentAdapter.updateItems(currentRecords);
            }
        } else {
            currentAdapter = null;
        }

        if (!olderRecords.isEmpty()) {
            if (olderAdapter == null) {
                olderAdapter = new VehicleLogAdapter(olderRecords, this);
            } else {
                olderAdapter.updateItems(olderRecords);
            }
        } else {
            olderAdapter = null;
        }
    }

    private void initViews() {
        recyclerView = findViewById(R.id.list);
        noRecordText = findViewById(R.id.txt_no_record);
        progressBar = findViewById(R.id.progress);
        searchEdit = findViewById(R.id.edtSrch);
        tabLayout = findViewById(R.id.llTab);
        currentButton = findViewById(R.id.btnCurrent);
        olderButton = findViewById(R.id.btnOlder);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        allRecords = new ArrayList<>();

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the visible tab's adapter is filtered. When that tab has no adapter because
                // its last load was empty, typing has no effect.
                if (showingCurrent) {
                    if (currentAdapter == null) return;
                    currentAdapter.getFilter().filter(s);
                } else {
                    if (olderAdapter == null) return;
                    olderAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Default: Current tab selected
        currentButton.setBackgroundColor(getResources().getColor(R.color.tab_selected));
        olderButton.setBackgroundColor(getResources().getColor(R.color.main_bg));

        currentButton.setOnClickListener(this::showCurrentTab);
        olderButton.setOnClickListener(this::showOlderTab);
    }

    /**
     * Runs the reload sequence and then hides the spinner. The empty message follows the visible
     * list's size, which agrees with showAdapter because an adapter exists only while its list is
     * non-empty.
     */
    @Override
    public void onVisitorsUpdated() {
        loadRecords();
        updateAdapters();
        showAdapter();

        progressBar.setVisibility(View.GONE);
        noRecordText.setVisibility(View.GONE);

        boolean isEmpty = showingCurrent ? currentRecords.isEmpty() : olderRecords.isEmpty();
        if (isEmpty) {
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            noRecordText.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The spinner is shown only when a fetch actually starts. When offline, a toast is shown and
     * the list keeps whatever the store last gave it.
     */
    public void fetchRecords() {
        if (DeviceUtility.isNetworkConnected(this)) {
            progressBar.setVisibility(View.VISIBLE);
            new VisitorFetchTask(this,showingCurrent).execute();
        } else {
            Toast.makeText(this, R.string.please_check_your_internet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_log);
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("NOTIFICATION"));
        // Must run before showAdapter below, which uses recyclerView and noRecordText.
        initViews();

        calendar = Calendar.getInstance();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        date = simpleDateFormat.format(calendar.getTime());
        this.setTitle("");
        database = VisitorStore.getInstance(this);

        // Stored rows are shown at once, and the fetch that follows then refreshes them from the
        // server.
        loadRecords();
        Log.d("VisitorLog", "Received: " + allRecords);

        updateAdapters();
        showAdapter();
        fetchRecords();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }
}
