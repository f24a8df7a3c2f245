/*
 * Shows the visitor log as two tabs, current and older, filled first from the local VisitorStore
 * and then refreshed from the server. onCreate loads both lists from the store, builds adapters
 * through refreshAdapters, attaches the active one with updateAdapter and starts fetchVisitors.
 * onVisitorsUpdated reloads only the active tab's list and repeats the same steps. showingCurrent
 * is the shared state: it decides which list is reloaded, which adapter is attached, which one the
 * search box filters and which flag the fetch task receives. A local "NOTIFICATION" broadcast and
 * a successful exit also lead back into this reload path.
 */
package tech.torvotec.securityapp.activities.visitor.visitorlog;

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

import java.util.ArrayList;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.visitor.BaseVisitorActivity;
import tech.torvotec.securityapp.activities.visitor.VisitorFetchTask;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.database.VisitorStore;

/**
 * Visitor log screen with two tabs, current and older, each backed by its own list and adapter.
 * An adapter is null while its list is empty, so null means "nothing to show".
 */
public class VisitorLog extends BaseVisitorActivity {

    private ProgressBar progressBar;
    private TextView emptyText;
    private ArrayList<VisitorListItem> visitors;
    private LinearLayout tabLayout;
    private Button currentButton;
    private Button olderButton;
    private EditText searchEdit;
    private RecyclerView recyclerView;
    /**
     * Starts as empty lists so refreshAdapters can call isEmpty before any load has happened.
     */
    private ArrayList<VisitorListItem> currentVisitors = new ArrayList<>();
    private ArrayList<VisitorListItem> olderVisitors = new ArrayList<>();
    /**
     * Starts true, matching the colours initViews gives the two tab buttons.
     */
    private boolean showingCurrent = true;
    private VisitorLogAdapter currentAdapter;
    private VisitorLogAdapter olderAdapter;
    private VisitorStore visitorStore;


    private void showOlderTab(View view) {
        // Detaching first clears the other tab's rows. If the older tab has no adapter yet, the
        // list stays blank and fetchVisitors is started instead.
        recyclerView.setAdapter(null);
        currentButton.setBackgroundColor(getResources().getColor(R.color.main_bg));
        olderButton.setBackgroundColor(getResources().getColor(R.color.tab_selected));
        showingCurrent = false;
        if (olderAdapter != null) {
            emptyText.setVisibility(View.GONE);
            recyclerView.setAdapter(olderAdapter);
        } else {
            fetchVisitors();
        }
    }

    /**
     * Mirror of showOlderTab for the current tab; a fetch is started only when the current list
     * has no data.
     */
    private void showCurrentTab(View view) {
        recyclerView.setAdapter(null);
        showingCurrent = true;
        currentButton.setBackgroundColor(getResources().getColor(R.color.tab_selected));
        olderButton.setBackgroundColor(getResources().getColor(R.color.main_bg));
        if (currentAdapter != null) {
            emptyText.setVisibility(View.GONE);
            recyclerView.setAdapter(currentAdapter);
        } else {
            fetchVisitors();
        }
    }

    /**
     * Attaches whichever adapter matches showingCurrent. A null adapter, meaning an empty list,
     * leaves the list showing nothing.
     */
    private void updateAdapter() {
        if (showingCurrent) {
            recyclerView.setAdapter(currentAdapter);
        } else {
            recyclerView.setAdapter(olderAdapter);
        }
    }

    /**
     * Creates each adapter lazily on the first non-empty list and afterwards only swaps its data.
     * An empty list drops the adapter, so rows from an earlier load do not stay visible.
     * The last argument is the day flag the adapter passes back when a visitor exits: 1 for
     * current, 2 for older.
     */
    private void refreshAdapters() {
        if (!currentVisitors.isEmpty()) {
            if (currentAdapter == null) {
                currentAdapter = new VisitorLogAdapter(currentVisitors, this, 1);
            } else {
                // setVisitors replaces both the full and the visible list, so a search filter in
                // effect is dropped on every reload.
                currentAdapter.setVisitors(currentVisitors);
            }
        } else {
            currentAdapter = null;
        }

        if (!olderVisitors.isEmpty()) {
            if (olderAdapter == null) {
                olderAdapter = new VisitorLogAdapter(olderVisitors, this, 2);
            } else {
                olderAdapter.setVisitors(olderVisitors);
            }
        } else {
            olderAdapter = null;
        }

    }

    private void initViews() {
        recyclerView =  findViewById(R.id.list);
        emptyText =  findViewById(R.id.txt_no_record);
        progressBar =  findViewById(R.id.progress);
        searchEdit =  findViewById(R.id.edtSrch);
        tabLayout =  findViewById(R.id.llTab);
        currentButton =  findViewById(R.id.btnCurrent);
        olderButton =  findViewById(R.id.btnOlder);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        visitors = new ArrayList<>();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Search applies only to the active tab's adapter. With no adapter, because the
                // list is empty, the typed text is ignored. The adapter's filter does the matching
                // and publishes the rows itself.
                VisitorLogAdapter adapter = null;
                if (showingCurrent) {
                    if (currentAdapter == null) {
                        return;
                    } else {
                        adapter = currentAdapter;
                    }
                } else {
                    if (olderAdapter == null) {
                        return;
                    } else {
                        adapter = olderAdapter;
                    }
                }
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // These colours mark the current tab as selected, in step with the initial value of
        // showingCurrent.
        currentButton.setBackgroundColor(getResources().getColor(R.color.tab_selected));
        olderButton.setBackgroundColor(getResources().getColor(R.color.main_bg));
        currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showCurrentTab(view);
            }
        });
        olderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showOlderTab(view);
            }
        });

    }

    /**
     * Reloads only the active tab's list from the store. The store argument is 1 for current and 0
     * for older; these are separate from the day flags 1 and 2 given to the adapters.
     */
    private void loadVisitors() {
        if (showingCurrent) {
            currentVisitors = visitorStore.getVisitors(1);
        } else {
            olderVisitors = visitorStore.getVisitors(0);
        }
    }

    /**
     * Called from an adapter's exit button with that adapter's day flag, and the visitor id is
     * sent as a string. Without a connection only a toast is shown and no task starts.
     */
    public void exitVisitor(VisitorListItem visitor, int dayFlag) {

        if (DeviceUtility.isNetworkConnected(this)) {
            new ExitVisitorTask(String.valueOf(visitor.getVisitorId()), this, dayFlag).execute();
        } else {
            Toast.makeText(this, R.string.please_check_your_internet, Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onVisitorsUpdated() {
        // The order matters. The list must be reloaded before refreshAdapters decides whether each
        // adapter exists. updateAdapter must come after, so that a newly created or dropped
        // adapter is the one attached.
        loadVisitors();
        refreshAdapters();
        updateAdapter();
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        // The empty message reflects only the active tab. For example, with the current list empty
        // and the older list holding rows, the current tab shows the message and the older tab
        // does not.
        boolean empty = (showingCurrent) ? currentVisitors.isEmpty() : olderVisitors.isEmpty();
        if (empty) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void reloadVisitors() {
        fetchVisitors();
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }


    /**
     * The progress bar is shown only when a task actually starts. The task is given
     * showingCurrent; onVisitorsUpdated and hideProgress hide the bar again.
     */
    public void fetchVisitors() {
        if (DeviceUtility.isNetworkConnected(this)) {
            progressBar.setVisibility(View.VISIBLE);
            new VisitorFetchTask(VisitorLog.this, showingCurrent)
                    .execute();
        } else {
            Toast.makeText(this, R.string.please_check_your_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the store instance from the broadcast context, then reloads and rebinds the active tab
     * from the store. It does no server fetch and leaves the progress bar and empty message
     * unchanged.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            visitorStore = VisitorStore.getInstance(context);
            loadVisitors();
            Log.d("VisitorLog", "Received: " + visitors);
            refreshAdapters();
            updateAdapter();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_log_activity);
        // Registered before any view work and unregistered in onDestroy, so the receiver lives for
        // the activity's lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("NOTIFICATION"));
        initViews();
        setTitle("");
        visitorStore = VisitorStore.getInstance(this);
        // Unlike loadVisitors, this loads both lists, so either tab can show stored rows as soon
        // as it is selected.
        currentVisitors = visitorStore.getVisitors(1);
        olderVisitors = visitorStore.getVisitors(0);
        Log.d("VisitorLog", "Received: " + visitors);
        refreshAdapters();
        updateAdapter();
        // Stored rows are already on screen; this fetch then refreshes the active tab from the
        // server.
        fetchVisitors();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }


}
