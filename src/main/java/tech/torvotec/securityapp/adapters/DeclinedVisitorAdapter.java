/*
 * Binds declined-visitor maps held in a LinkedHashMap to rows that show name, wing and flat from
 * VisitorStore, time and photo. Rows are matched to visitors by position in the map's key order. A
 * status of "rejected" shows the pending button, and any other status shows the exit button.
 * Either button passes the row's map to the ResultCallback.
 */
package tech.torvotec.securityapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.LinkedHashMap;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.callback.ResultCallback;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.database.VisitorStore;

public class DeclinedVisitorAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference from the caller. The map's insertion order is the row order.
     */
    LinkedHashMap<String, HashMap<String, String>> visitors;
    Context context;
    VisitorStore flatLookup;
    String tag = "LeaveListAdaptor";
    private final ResultCallback listener;

    public DeclinedVisitorAdapter(LinkedHashMap<String, HashMap<String, String>> visitors, ResultCallback listener, final Context context) {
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
        bindViewHolder((DeclinedVisitorViewHolder) holder, position);
    }

    public void bindViewHolder(DeclinedVisitorViewHolder holder, final int position) {
        // The key set is copied into an array on every bind, so finding row n costs a full pass
        // over the keys. With keys ["3", "8"], position 1 reads key "8".
        String key = visitors.keySet().toArray()[position].toString();
        final HashMap<String, String> visitor = visitors.get(key);
        Log.d("TAG", "LeaveListAdaptor: " + visitor);

        try {
            holder.nameView.setText(DeviceUtility.joinNonEmpty(visitor.get("first_name"), visitor.get("last_name")));
            String addr = flatLookup.getWingAndFlat(visitor.get("flat_no"));
            holder.addressView.setText(addr);
            holder.timeView.setText(visitor.get("created_at"));
            Log.d(tag, "onBindViewHolder: " + visitor);

            // Here "rejected" selects the pending button and every other status selects the exit
            // button. A null status throws inside the try, and the row keeps only its partial
            // binding.
            if (!visitor.get("approval_status").equals("rejected")) {
                // Both buttons get their visibility set on each bind, because recycled holders
                // keep the last row's state.
                holder.exitButton.setVisibility(View.VISIBLE);
                holder.pendingButton.setVisibility(View.GONE);

                // A new listener on each bind captures this row's map, so a recycled holder does
                // not report the previous visitor.
                holder.exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onResult(visitor);
                        }
                    }
                });
            } else {
                holder.exitButton.setVisibility(View.GONE);
                holder.pendingButton.setVisibility(View.VISIBLE);

                holder.pendingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onResult(visitor);
                        }
                    }
                });
            }

            // With no photo URL the ImageView gets its placeholder back, so a recycled row does
            // not keep the previous visitor's photo.
            if (visitor.get("visitor_photo") != null) {
                // The photo loads asynchronously at 256 by 256 pixels. Starting a new request into
                // the same ImageView cancels Picasso's earlier one for it.
                Picasso.with(context)
                        .load(visitor.get("visitor_photo"))
                        .resize(256, 256)
                        .into(holder.photoView);
            } else {
                Picasso.with(context).cancelRequest(holder.photoView);
                holder.photoView.setImageResource(android.R.drawable.ic_menu_gallery);
            }
        } catch (Exception e) {
            // Binding errors are only printed, so the list still draws its other rows.
            e.printStackTrace();
        }

    }

    public DeclinedVisitorViewHolder inflateViewHolder(ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView inserts the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_declined_visitor_list, parent, false);
        return new DeclinedVisitorViewHolder(view);
    }

    public class DeclinedVisitorViewHolder extends RecyclerView.ViewHolder {

        public final View rowView;
        public final TextView nameView;
        public final TextView addressView;
        public final TextView timeView;
        public final ImageView photoView;
        public final TextView exitButton;
        public final TextView pendingButton;


        public DeclinedVisitorViewHolder(View view) {
            super(view);
            rowView = view;
            nameView = view.findViewById(R.id.txt_active_visitor_name);
            addressView = view.findViewById(R.id.txt_active_visitor_address);
            timeView = view.findViewById(R.id.txt_active_visitor_time);
            photoView = view.findViewById(R.id.profile_image);
            exitButton = view.findViewById(R.id.btn_active_visitor_exit);
            pendingButton = view.findViewById(R.id.btn_active_visitor_pending);
        }
    }

}
