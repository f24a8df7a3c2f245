/*
 * Lists pending visitors from an ArrayList of VisitorListItem objects and lets the user approve or
 * decline each one. Each row shows name, the address looked up in VisitorStore, in-time and selfie
 * photo. Its Allow and Decline buttons forward that row's item to the VisitorActionListener.
 * setVisitors swaps the whole list and redraws every row.
 */
package tech.torvotec.securityapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.visitor.pending.VisitorActionListener;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.database.VisitorStore;

public class PendingVisitorAdapter extends RecyclerView.Adapter {

    /**
     * Indexed directly by position, so the row order is the list order. setVisitors replaces it as
     * a whole.
     */
    private ArrayList<VisitorListItem> visitors;
    private VisitorStore flatLookup;
    private Context context;
    private String tag = "LeaveListAdaptor";
    /**
     * Called without a null check, so a listener must be supplied before any button is tapped.
     */
    private final VisitorActionListener listener;

    public PendingVisitorAdapter(ArrayList<VisitorListItem> visitors, VisitorActionListener listener, final Context context) {
        this.listener = listener;
        this.visitors = visitors;
        this.context = context;
        flatLookup = VisitorStore.getInstance(context);

    }

    @Override
    public int getItemCount() {
        return visitors.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((PendingVisitorViewHolder) holder, position);
    }

    public void setVisitors(ArrayList<VisitorListItem> visitors) {
        // The caller's list is used as given. notifyDataSetChanged then rebinds every row, because
        // no finer change information is given.
        this.visitors = visitors;

        notifyDataSetChanged();
    }

    public void bindViewHolder(PendingVisitorViewHolder holder, final int position) {
        // The item is read straight from the list, so the lookup costs the same for every row.
        final VisitorListItem item = visitors.get(position);

        try {
            holder.nameView.setText(DeviceUtility.joinNonEmpty(item.getFirstName(), item.getLastName()));
            // The address text comes from VisitorStore, using the item's wing-flat id.
            String addr = flatLookup.getWingAndFlat(item.getWingFlatId());
            holder.addressView.setText(addr);
            holder.timeView.setText(item.getIntime());

            // Listeners are set on every bind and capture this row's item, so a recycled holder
            // acts on the visitor it now shows.
            holder.allowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Allow hands the item to onApprove and Decline hands it to onDecline. What
                    // follows is up to the listener.
                    listener.onApprove(item);
                }
            });

            holder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDecline(item);
                }
            });

            // Without a selfie URL the recycled row gets its placeholder back, not the previous
            // photo.
            if (item.getSelfiePic() != null) {
                Picasso.with(context)
                        .load(item.getSelfiePic())
                        .resize(256, 256)
                        .into(holder.photoView);
            } else {
                // Cancelling first stops a load still running for the previous item from later
                // overwriting the placeholder.
                Picasso.with(context).cancelRequest(holder.photoView);
                holder.photoView.setImageResource(android.R.drawable.ic_menu_gallery);
            }
        } catch (Exception e) {
            // Failures are only printed, so a bad item leaves its row partly bound instead of
            // stopping the list.
            e.printStackTrace();
        }

    }

    public PendingVisitorViewHolder inflateViewHolder(ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the inflated row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pending_visitor_list, parent, false);
        return new PendingVisitorViewHolder(view);
    }

    public class PendingVisitorViewHolder extends RecyclerView.ViewHolder {

        public final View rowView;
        public final TextView nameView;
        public final TextView addressView;
        public final TextView timeView;
        public final TextView waitingView;
        public final ImageView photoView;
        public final TextView declineButton;
        public final TextView allowButton;


        public PendingVisitorViewHolder(View view) {
            super(view);
            rowView = view;
            nameView = view.findViewById(R.id.txt_active_visitor_name);
            waitingView = view.findViewById(R.id.waiting);
            addressView = view.findViewById(R.id.txt_active_visitor_address);
            timeView = view.findViewById(R.id.txt_active_visitor_time);
            photoView = view.findViewById(R.id.profile_image);
            declineButton = view.findViewById(R.id.txtDecline);
            allowButton = view.findViewById(R.id.txtAllow);
        }
    }

}
