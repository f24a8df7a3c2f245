/*
 * Binds visitor maps held in a LinkedHashMap to list rows that show name, wing and flat, time and
 * photo. A row position is matched to a visitor by walking the map's keys, so rows appear in the
 * map's insertion order. Each row shows either an exit button or a pending button depending on
 * approval_status. Both buttons pass the row's whole map to the ResultCallback given at
 * construction.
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

public class ActiveVisitorAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference as the caller passed it. Changes to that map only appear after the list
     * rebinds.
     */
    LinkedHashMap<String, HashMap<String, String>> visitors;
    Context context;
    /**
     * Used for the getWingAndFlat lookup on every bind.
     */
    VisitorStore flatLookup;
    String tag = "LeaveListAdaptor";
    private final ResultCallback listener;

    public ActiveVisitorAdapter(LinkedHashMap<String, HashMap<String, String>> visitors, ResultCallback listener, final Context context) {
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
        bindViewHolder((ActiveVisitorViewHolder) holder, position);
    }

    public void bindViewHolder(ActiveVisitorViewHolder holder, final int position) {
        // Every bind copies all keys into an array to reach the position-th one, so each bind
        // takes time in proportion to the list size. For example, position 2 of keys [7, 9, 12]
        // gives "12".
        String key = visitors.keySet().toArray()[position].toString();
        final HashMap<String, String> visitor = visitors.get(key);
        Log.d("TAG", "LeaveListAdaptor: " + visitor);

        try {
            holder.nameView.setText(DeviceUtility.joinNonEmpty(visitor.get("first_name"), visitor.get("last_name")));
            String addr = flatLookup.getWingAndFlat(visitor.get("flat_no"));
            holder.addressView.setText(addr);
            holder.timeView.setText(visitor.get("created_at"));
            Log.d(tag, "onBindViewHolder: " + visitor);

            // Any status other than "pending", including an approved one, gets the exit button. A
            // missing status makes equals throw, and the catch then leaves the rest of the row
            // unbound.
            if (!visitor.get("approval_status").equals("pending")) {
                holder.waitingView.setText("In Time");
                // Both buttons get an explicit visibility in each branch, because the holder may
                // be recycled from a row of the other kind.
                holder.exitButton.setVisibility(View.VISIBLE);
                holder.pendingButton.setVisibility(View.GONE);

                // The listener is replaced on each bind, so a recycled row reports the visitor it
                // now shows rather than the previous one.
                holder.exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onResult(visitor);
                        }
                    }
                });
            } else {
                holder.waitingView.setText("Waiting Since");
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

            // A null photo URL puts back the row's placeholder, so a recycled row drops the
            // previous visitor's image (and any load of it still running).
            if (visitor.get("visitor_photo") != null) {
                // Picasso loads the photo asynchronously and scales it to 256 by 256 pixels before
                // setting it.
                Picasso.with(context)
                        .load(visitor.get("visitor_photo"))
                        .resize(256, 256)
                        .into(holder.photoView);
            } else {
                Picasso.with(context).cancelRequest(holder.photoView);
                holder.photoView.setImageResource(android.R.drawable.ic_menu_gallery);
            }
        } catch (Exception e) {
            // Any failure while binding is only printed. The row keeps whatever the earlier steps
            // already set.
            e.printStackTrace();
        }

    }

    public ActiveVisitorViewHolder inflateViewHolder(ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_active_visitor_list, parent, false);
        return new ActiveVisitorViewHolder(view);
    }

    public class ActiveVisitorViewHolder extends RecyclerView.ViewHolder {

        public final View rowView;
        public final TextView nameView;
        public final TextView addressView;
        public final TextView timeView;
        public final TextView waitingView;
        public final ImageView photoView;
        public final TextView exitButton;
        public final TextView pendingButton;


        public ActiveVisitorViewHolder(View view) {
            super(view);
            rowView = view;
            nameView = view.findViewById(R.id.txt_active_visitor_name);
            waitingView = view.findViewById(R.id.waiting);
            addressView = view.findViewById(R.id.txt_active_visitor_address);
            timeView = view.findViewById(R.id.txt_active_visitor_time);
            photoView = view.findViewById(R.id.profile_image);
            exitButton = view.findViewById(R.id.btn_active_visitor_exit);
            pendingButton = view.findViewById(R.id.btn_active_visitor_pending);
        }
    }

}
