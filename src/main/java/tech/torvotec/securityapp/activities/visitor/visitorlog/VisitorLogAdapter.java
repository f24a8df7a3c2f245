/*
 * Binds visitor records to list rows, filters them by name and sends row actions back to the
 * owning VisitorLog. It holds two references: allVisitors, the full list given to the constructor
 * or setVisitors, and visibleVisitors, which the rows read and the name filter replaces. bindRow
 * turns each visitor's status into a label, colours and active controls: an exit button for
 * accepted visitors and a reason dialog for synced pending ones. The exit button calls
 * VisitorLog.exitVisitor with this adapter's day flag. Reason-dialog decisions return through
 * submitDecision; closing the dialog goes through onDialogDismissed, which makes the activity
 * reload from the store.
 */
package tech.torvotec.securityapp.activities.visitor.visitorlog;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.visitor.ReasonDialog;
import tech.torvotec.securityapp.activities.visitor.vehiclelog.UpdateStatusTask;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.database.VisitorStore;

public class VisitorLogAdapter extends RecyclerView.Adapter implements Filterable, ReasonDialog.ReasonDialogListener {
    private ArrayList<VisitorListItem> allVisitors;
    /**
     * Starts as the same list object as allVisitors; only publishResults points it at a separate
     * filtered list.
     */
    private ArrayList<VisitorListItem> visibleVisitors;
    private VisitorStore visitorStore;
    private VisitorLog activity;
    private String logTag = "ActiveVisitorAdapter";
    private VisitorFilter visitorFilter;
    /**
     * Set to this adapter, so each dialog it opens reports back to submitDecision and
     * onDialogDismissed here.
     */
    private ReasonDialog.ReasonDialogListener reasonListener;
    private ReasonDialog reasonDialog;
    /**
     * Day flag forwarded to VisitorLog.exitVisitor. VisitorLog creates its adapters with 1 for the
     * current tab and 2 for the older tab.
     */
    private int actionType = 1;

    public VisitorLogAdapter(ArrayList<VisitorListItem> visitors, VisitorLog activity, int actionType) {
        this.activity = activity;
        this.allVisitors = visitors;
        // Both references point at the caller's list, not at a copy.
        this.visibleVisitors = visitors;
        this.visitorStore = VisitorStore.getInstance(activity);
        this.reasonListener = this;
        this.actionType = actionType;
    }

    @Override
    public int getItemCount() {
        return this.visibleVisitors.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return this.createRow(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindRow((VisitorViewHolder) viewHolder, position);
    }

    @Override
    public void submitDecision(String status, VisitorListItem visitor, String reason) {
        // The dialog is dismissed before the network check, so it closes even when offline. The
        // status change then goes to UpdateStatusTask with a null fourth argument.
        this.reasonDialog.dismiss();
        if (DeviceUtility.isNetworkConnected(this.activity)) {
            new UpdateStatusTask(visitor, status, reason, null, activity).execute();
        } else {
            Toast.makeText(this.activity, R.string.please_check_your_internet, Toast.LENGTH_SHORT).show();
        }
    }

    private void showNotSyncedMessage(View view) {
        Toast.makeText(this.activity, "Visitor not synced with server.", Toast.LENGTH_SHORT).show();
    }

    /**
     * wingFlat is the row's wing/flat text. An empty one selects the reasons_removed
     * list and toasts the raw wing/flat id. The dialog always proposes "accepted".
     */
    private void showReasonDialog(String wingFlat, VisitorListItem visitor, View view) {
        List<String> reasons;
        if (TextUtils.isEmpty(wingFlat)) {
            Toast.makeText(this.activity, visitor.getWingFlatId(), Toast.LENGTH_SHORT).show();
            reasons = Arrays.asList(this.activity.getResources().getStringArray(R.array.reasons_removed));
        } else {
            reasons = Arrays.asList(this.activity.getResources().getStringArray(R.array.reasons));
        }
        this.reasonDialog = new ReasonDialog(this.activity, reasons, this.reasonListener, visitor, "accepted");
        this.reasonDialog.show();
    }

    private void exitVisitor(VisitorListItem visitor, View view) {
        // Hands off to the activity, which checks connectivity and starts ExitVisitorTask with
        // this adapter's day flag.
        activity.exitVisitor(visitor, actionType);
    }

    public void setVisitors(ArrayList<VisitorListItem> visitors) {
        // Both references are reset to the new list, so a filtered view is dropped and every row
        // is redrawn.
        this.allVisitors = visitors;
        this.visibleVisitors = visitors;
        notifyDataSetChanged();
    }

    public void bindRow(VisitorViewHolder rowViewHolder, int position) {
        // Reads visibleVisitors, the same list getItemCount sizes, so positions line up with the
        // filtered view.
        VisitorListItem visitor = this.visibleVisitors.get(position);
        // Any exception while binding is printed, for example a null status reaching toUpperCase.
        // The remaining views of that row then keep their earlier state.
        try {
            rowViewHolder.nameText.setText(visitor.getFirstName());
            // The wing and flat text is looked up in the local store by id. The pending row's
            // click handler also passes it on to showReasonDialog.
            String wingFlat = visitorStore.getWingAndFlat(visitor.getWingFlatId());
            rowViewHolder.wingFlatText.setText(wingFlat);
            rowViewHolder.inTimeText.setText("In: " + visitor.getIntime());
            // The upper-cased raw status stays as the label for any status other than the four
            // handled below. Such rows change no colours, visibility or listeners.
            rowViewHolder.statusText.setText(visitor.getStatus().toUpperCase());
            // Each branch sets the row background, status colours, status click listener and
            // exit-button visibility itself, so none of these carry over from an earlier bind of
            // the holder.
            if (visitor.getStatus().equals("accepted")) {
                rowViewHolder.rowLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.visitor_log_row_bg));
                rowViewHolder.outLayout.setVisibility(View.GONE);
                rowViewHolder.exitButton.setVisibility(View.VISIBLE);
                rowViewHolder.statusText.setText("IN");
                rowViewHolder.statusText.setBackgroundColor(this.activity.getResources().getColor(R.color.transparent));
                // Clearing the listener removes a reason-dialog handler that a pending bind may
                // have set on this holder.
                rowViewHolder.statusText.setOnClickListener(null);
                rowViewHolder.statusText.setTextColor(this.activity.getResources().getColor(R.color.black));
                rowViewHolder.exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        exitVisitor(visitor, view);
                    }
                });
            } else if (visitor.getStatus().equals("rejected")) {
                rowViewHolder.statusText.setText("REJ");
                rowViewHolder.outLayout.setVisibility(View.GONE);
                rowViewHolder.rowLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.visitor_log_row_bg));
                rowViewHolder.statusText.setBackgroundColor(this.activity.getResources().getColor(R.color.transparent));
                rowViewHolder.statusText.setTextColor(this.activity.getResources().getColor(R.color.black));
                rowViewHolder.statusText.setOnClickListener(null);
                rowViewHolder.exitButton.setVisibility(View.GONE);

            } else if (visitor.getStatus().equals("exited")) {
                rowViewHolder.exitButton.setVisibility(View.GONE);
                rowViewHolder.rowLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.visitor_log_row_bg));
                rowViewHolder.statusText.setText("OUT");
                rowViewHolder.statusText.setBackgroundColor(this.activity.getResources().getColor(R.color.transparent));
                rowViewHolder.statusText.setOnClickListener(null);
                rowViewHolder.statusText.setTextColor(this.activity.getResources().getColor(R.color.black));
                rowViewHolder.outLayout.setVisibility(View.VISIBLE);
                // The out time is shown only for exited visitors; the other branches hide
                // outLayout instead.
                rowViewHolder.outTimeText.setText("Out: " + visitor.getOuttime());

            } else if (visitor.getStatus().equals("pending")) {
                rowViewHolder.exitButton.setVisibility(View.GONE);
                rowViewHolder.rowLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.visitor_log_row_bg));
                rowViewHolder.statusText.setText("PEN");
                rowViewHolder.statusText.setBackgroundColor(this.activity.getResources().getColor(R.color.main_bg));
                rowViewHolder.statusText.setTextColor(this.activity.getResources().getColor(R.color.white));
                rowViewHolder.statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        showReasonDialog(wingFlat, visitor, view);
                    }
                });
                // A pending visitor whose isSync() is 0 shows "UnSync" instead. Its click only
                // shows a toast, replacing the reason-dialog listener set just above.
                if (visitor.isSync() == 0) {
                    rowViewHolder.statusText.setText("UnSync");
                    rowViewHolder.statusText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            showNotSyncedMessage(view);
                        }
                    });
                }
                rowViewHolder.outLayout.setVisibility(View.GONE);
            }
            // Images are loaded at 256x256. With no picture the placeholder is put back, so a
            // recycled view does not show an earlier image.
            if (visitor.getSelfiePic() != null) {
                Picasso.with(this.activity).load(visitor.getSelfiePic()).resize(256, 256).into(rowViewHolder.photoView);
            } else {
                Picasso.with(this.activity).cancelRequest(rowViewHolder.photoView);
                rowViewHolder.photoView.setImageResource(android.R.drawable.ic_menu_gallery);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public VisitorViewHolder createRow(ViewGroup viewGroup, int viewType) {
        return new VisitorViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_visitor_log_list, viewGroup, false));
    }

    @Override
    public Filter getFilter() {
        // Created on first use and kept, so every later search goes through the same filter
        // instance.
        if (this.visitorFilter == null) {
            this.visitorFilter = new VisitorFilter();
        }
        return this.visitorFilter;
    }

    @Override
    public void onDialogDismissed() {
        // After dismissing, the activity reloads the active tab from the store. That calls
        // setVisitors on this adapter, or drops the adapter if the list is now empty.
        this.reasonDialog.dismiss();
        this.activity.onVisitorsUpdated();
    }

    public class VisitorViewHolder extends RecyclerView.ViewHolder {
        public TextView exitButton;
        public View rowLayout;
        public TextView inTimeText;
        public LinearLayout inLayout;
        public LinearLayout outLayout;
        public TextView nameText;
        public ImageView photoView;
        public TextView statusText;
        public TextView outTimeText;
        public TextView wingFlatText;

        public VisitorViewHolder(View itemView) {
            super(itemView);
            this.rowLayout = itemView.findViewById(R.id.ll_main);
            this.nameText = itemView.findViewById(R.id.txt_name);
            this.inTimeText = itemView.findViewById(R.id.txt_in_time);
            this.outTimeText = itemView.findViewById(R.id.txt_out_time);
            this.wingFlatText = itemView.findViewById(R.id.txt_wing_flat);
            this.statusText = itemView.findViewById(R.id.txt_status);
            this.exitButton = itemView.findViewById(R.id.txt_exit);
            this.photoView = itemView.findViewById(R.id.iv_visitor_pic);
            this.inLayout = itemView.findViewById(R.id.ll_in);
            this.outLayout = itemView.findViewById(R.id.ll_out);
        }
    }

    private class VisitorFilter extends Filter {
        private VisitorFilter() {
        }

        /**
         * A null or empty query returns allVisitors unchanged. Otherwise a visitor is kept when
         * the joined first and last name, upper-cased, contains the upper-cased query. For
         * example, query "ar" keeps any visitor whose joined name contains "AR" anywhere, in any
         * case.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            FilterResults unfiltered;
            if (constraint == null || constraint.length() <= 0) {
                unfiltered = new FilterResults();
                unfiltered.count = allVisitors.size();
                unfiltered.values = allVisitors;
                return unfiltered;
            }
            ArrayList<VisitorListItem> filteredList = new ArrayList<>();
            // Always scans allVisitors, so each query filters the full list rather than narrowing
            // the previous result. Typing "a", then "ab", then deleting back to "a" gives the same
            // rows as typing "a" alone.
            for (int i = 0; i < allVisitors.size(); i++) {
                if (DeviceUtility.joinNonEmpty(allVisitors.get(i).getFirstName(), allVisitors.get(i).getLastName()).toUpperCase().contains(constraint.toString().toUpperCase())) {
                    filteredList.add(allVisitors.get(i));
                }
            }
            results.count = filteredList.size();
            results.values = filteredList;
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With an empty query this makes visibleVisitors the same object as allVisitors again.
            // notifyDataSetChanged then redraws every row from the new list.
            visibleVisitors = (ArrayList) results.values;
            notifyDataSetChanged();
        }
    }
}
