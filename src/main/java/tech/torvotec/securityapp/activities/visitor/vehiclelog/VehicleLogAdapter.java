/*
 * Binds vehicle visit rows into a RecyclerView and filters them by search text. allItems holds the
 * full list and filteredItems the list the rows are drawn from. Both start as the same list;
 * updateItems replaces both, while the filter's publishResults replaces only filteredItems. Each
 * row shows the name, the wing and flat looked up in VisitorStore, the vehicle number, a short
 * status label, and a vehicle picture loaded with Picasso that opens ImageZoomActivity on tap.
 */
package tech.torvotec.securityapp.activities.visitor.vehiclelog;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.ImageZoomActivity;
import tech.torvotec.securityapp.api.model.VisitorListItem;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.database.VisitorStore;

/**
 * Raw adapter: onBindViewHolder casts each holder to VehicleViewHolder, which is the only type
 * createRow returns.
 */
public class VehicleLogAdapter extends RecyclerView.Adapter implements Filterable {
    private VehicleLogActivity activity;
    private ArrayList<VisitorListItem> filteredItems;
    private ArrayList<VisitorListItem> allItems;
    private VehicleFilter filter;
    private VisitorStore database;
    String tag = "ActiveVisitorAdapter";


    public VehicleLogAdapter(ArrayList<VisitorListItem> allItems, VehicleLogActivity activity) {
        this.activity = activity;
        this.allItems = allItems;
        // The same list object as allItems, not a copy, until a filter publishes its own list.
        filteredItems = allItems;
        database = VisitorStore.getInstance(activity);
    }


    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((VehicleViewHolder) holder, position);
    }

    /**
     * Replaces both lists, so a filter in effect no longer applies until the filter runs again.
     * notifyDataSetChanged redraws every row.
     */
    public void updateItems(ArrayList<VisitorListItem> updatedItems) {
        allItems = updatedItems;
        filteredItems = updatedItems;
        notifyDataSetChanged();
    }

    public void bindRow(VehicleViewHolder rowView, final int position) {
        VisitorListItem item = filteredItems.get(position);

        // The whole bind is in one try. An exception part-way through is only logged, and the
        // views not yet set keep what the recycled holder showed before.
        try {
            rowView.nameText.setText(item.getFirstName());
            // Looked up from the store by the item's wing/flat id each time the row is bound.
            String wingAndFlat = database.getWingAndFlat(item.getWingFlatId());
            rowView.wingFlatText.setText(wingAndFlat);
            if (!TextUtils.isEmpty(item.getVehicleNo())) {
                // The number is shown upper-cased, and a null or empty number shows "NA".
                rowView.vehicleNoText.setText("Vh. No.: " + item.getVehicleNo().toUpperCase());
            } else {
                rowView.vehicleNoText.setText("Vh. No.: NA");
            }
            // Label, style and click listener are reset first because holders are recycled. A
            // status outside the four known values (or none) leaves the label empty.
            rowView.statusText.setText("");
            rowView.statusText.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
            rowView.statusText.setTextColor(activity.getResources().getColor(R.color.black));

            rowView.statusText.setOnClickListener(null);
            if ("accepted".equals(item.getStatus())) {
                rowView.statusText.setText("IN");

            } else if ("rejected".equals(item.getStatus())) {
                rowView.statusText.setText("REJ");

            } else if ("exited".equals(item.getStatus())) {
                rowView.statusText.setText("OUT");
            } else if ("pending".equals(item.getStatus())) {
                rowView.statusText.setText("PEN");
            }

            // With no image URL the placeholder is put back, so a recycled holder does not show
            // an earlier row's picture.
            if (item.getVehicalImg() != null) {

                Picasso.with(activity)
                        .load(item.getVehicalImg())
                        .resize(256, 256)
                        .into(rowView.vehicleImage);
            } else {
                Picasso.with(activity).cancelRequest(rowView.vehicleImage);
                rowView.vehicleImage.setImageResource(android.R.drawable.ic_menu_gallery);
            }

            // Set on every bind, so the listener captures this binding's item. With no image URL,
            // a null URL extra is passed to the zoom screen.
            rowView.vehicleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(activity, ImageZoomActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra(ImageZoomActivity.IMAGE_URL_KEY, item.getVehicalImg());
                    intent.putExtra(ImageZoomActivity.TITLE_KEY, activity.getString(R.string.vehicle_img));

                    activity.startActivity(intent);

                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public VehicleViewHolder createRow(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_vehicle_log_list, parent, false);
        return new VehicleViewHolder(view);
    }


    @Override
    public Filter getFilter() {
        // Created on first use and reused, so every search goes through one Filter instance.
        if (filter == null) {
            filter = new VehicleFilter();
        }
        return filter;
    }

    public class VehicleViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView vehicleNoText;
        public TextView wingFlatText;
        public TextView statusText;
        public ImageView vehicleImage;

        public VehicleViewHolder(View rowView) {
            super(rowView);
            nameText = rowView.findViewById(R.id.txt_name);
            vehicleNoText = rowView.findViewById(R.id.txt_vehicle_no);
            wingFlatText = rowView.findViewById(R.id.txt_wing_flat);
            statusText = rowView.findViewById(R.id.txt_status);
            vehicleImage = rowView.findViewById(R.id.iv_vehicle_pic);
        }
    }

    private class VehicleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<VisitorListItem> tempList = new ArrayList<>();
                for (int i = 0; i < allItems.size(); i++) {
                    // A visit with no vehicle number can still match by name.
                    if (!TextUtils.isEmpty(allItems.get(i).getVehicleNo()) && allItems.get(i).getVehicleNo().toUpperCase().contains(constraint.toString().toUpperCase()) ||
                            DeviceUtility.joinNonEmpty(allItems.get(i).getFirstName(), allItems.get(i).getLastName()).toUpperCase().contains(constraint.toString().toUpperCase())) {
                        tempList.add(allItems.get(i));
                    }
                }

                results.count = tempList.size();
                results.values = tempList;
            } else {
                results.count = allItems.size();
                results.values = allItems;
            }
            return results;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering, so the list the rows read is swapped
            // only there.
            filteredItems = (ArrayList<VisitorListItem>) results.values;
            notifyDataSetChanged();
        }
    }

}
