/*
 * Lists drivers as rows with photo, name, average rating, vehicle model and plate, and offered
 * price. Each row also shows either a send or a cancel control, chosen by whether a request has
 * already gone to that driver. getView reuses a recycled row through the holder kept in its tag,
 * or inflates and caches a new one, and sets every view from the InnerDriver at that position.
 * Taps go to an ItemActionListener given through setListener: send reports the driver's ride id,
 * and cancel reports the row position. Only the first row shows the top spacer.
 */
package com.altevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.listener.ItemActionListener;
import com.altevo.network.result.InnerDriver;
import com.altevo.panama.R;
import com.altevo.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RequestedDriverAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor replaces this with the caller's own list, not a copy; its size is the row
     * count.
     */
    private ArrayList<InnerDriver> drivers = new ArrayList<>();
    /**
     * Null until setListener runs; the handlers check it when tapped, so taps before then do
     * nothing.
     */
    private ItemActionListener listener;

    public RequestedDriverAdapter(Context context, ArrayList<InnerDriver> drivers) {
        this.context = context;
        this.drivers = drivers;
    }

    @Override
    public int getCount() {
        return drivers.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        RequestedDriverViewHolder holder;
        // With no row to reuse, the layout is inflated and its eight child views are found once
        // and kept in the tag.
        if (convertView == null) {
            holder = new RequestedDriverViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_requested_driver, null);

            holder.topPadding = convertView.findViewById(R.id.viewTopPadding);
            holder.driverImage = (ImageView) convertView.findViewById(R.id.ivDriverImage);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.rating = (TextView) convertView.findViewById(R.id.tvRating);
            holder.vehicleModel = (TextView) convertView.findViewById(R.id.tvVehicleModel);
            holder.estimatedCost = (TextView) convertView.findViewById(R.id.tvEstimatedCost);
            holder.cancelButton = (TextView) convertView.findViewById(R.id.tvCancel);
            holder.sendButton = (TextView) convertView.findViewById(R.id.tvSend);

            convertView.setTag(holder);
        } else {
            holder = (RequestedDriverViewHolder) convertView.getTag();
        }

        final InnerDriver driver = drivers.get(position);

        holder.name.setText(driver.getDriverName());
        // An average of 4.5 shows as "4.5 Rating", and the vehicle line puts the plate in
        // parentheses after the model.
        holder.rating.setText(driver.getAverageRating() + " " + "Rating");
        holder.vehicleModel.setText(driver.getModel() + " (" + driver.getPlateNumber() + ")");
        holder.estimatedCost.setText(driver.getOfferedPrice());

        // Exactly one control is visible, cancel once a request is sent and send otherwise; both
        // are set each time because rows are reused.
        if (driver.isRequestSent()) {
            holder.cancelButton.setVisibility(View.VISIBLE);
            holder.sendButton.setVisibility(View.GONE);
        } else {
            holder.sendButton.setVisibility(View.VISIBLE);
            holder.cancelButton.setVisibility(View.GONE);
        }

        if (position == 0) {
            // top padding
            holder.topPadding.setVisibility(View.VISIBLE);
        } else {
            // no-padding
            holder.topPadding.setVisibility(View.GONE);
        }

        // The send tap passes the driver's ride id as a string and an empty second argument.
        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onItemPicked(driver.getRideId() + "", "");
                }
            }
        });

        // The cancel tap passes the row position captured at bind time, not an id, so the listener
        // has to look the driver up in the same list this adapter shows.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onPositionSelected(position);
                }
            }
        });

        // Photo URL is the user-photo base plus the driver's picture value, with a placeholder
        // while loading and on failure, cropped by CircleTransform.
        Picasso.with(context).load(BoteApp.getInstance().getUserPhotoUrl() + driver.getProfilePic())
                .transform(new CircleTransform()).error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(holder.driverImage);

        return convertView;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    private class RequestedDriverViewHolder {

        public View topPadding;
        public ImageView driverImage;
        public TextView name;
        public TextView rating;
        public TextView vehicleModel;
        public TextView estimatedCost;
        public TextView cancelButton;
        public TextView sendButton;
    }
}
