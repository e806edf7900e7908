/*
 * Shows drivers offering a ride as rows with photo, name, gender, vehicle, free seats, rating,
 * review count and fare. The list holds the caller's ride list by reference, and getView binds
 * each InnerRide by position. Two row actions go to an ItemActionListener: "send request" passes
 * the ride id and ride-rider id as strings, and tapping the review count passes the driver id as
 * an int. No item object or stable id is exposed through getItem or getItemId, so callers act only
 * through these listener callbacks.
 */
package com.altevo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.listener.ItemActionListener;
import com.altevo.network.result.InnerRide;
import com.altevo.panama.R;
import com.altevo.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MatchDriverAdapter extends BaseAdapter {

    private Context context;
    /**
     * The initial empty list is replaced in the constructor by the caller's own list. Changes the
     * caller makes to that list show after notifyDataSetChanged.
     */
    private ArrayList<InnerRide> rides = new ArrayList<>();
    private ItemActionListener listener;

    private class ViewHolder {
        public View divider;
        public ImageView driverImage;
        public TextView driverName;
        public TextView vehicleModel;
        public TextView gender;
        public TextView seatsCount;
        public RatingBar ratingBar;
        public TextView reviewCount;
        public TextView estimatedFare;
        public TextView sendRequest;
    }

    public MatchDriverAdapter(Context mContext, ArrayList<InnerRide> rides) {
        this.context = mContext;
        // The list is stored, not copied, so it must not be null: getCount calls size on it.
        this.rides = rides;
    }

    @Override
    public int getCount() {
        return rides.size();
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

        ViewHolder holder;
        // Views are looked up once per inflated row and cached in the tag. Recycled rows skip the
        // lookups.
        if (convertView == null) {

            holder = new ViewHolder();
            LayoutInflater mInflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = mInflator.inflate(R.layout.item_match_driver, null);

            holder.divider = convertView.findViewById(R.id.viewTopPadding);

            holder.driverImage = (ImageView) convertView.findViewById(R.id.ivDriverImage);
            holder.estimatedFare = (TextView) convertView.findViewById(R.id.tvEstimatedCost);
            holder.driverName = (TextView) convertView.findViewById(R.id.tvName);
            holder.seatsCount = (TextView) convertView.findViewById(R.id.tvSeatsCount);
            holder.gender = (TextView) convertView.findViewById(R.id.tvGender);
            holder.reviewCount = (TextView) convertView.findViewById(R.id.tvTotalReview);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
            holder.vehicleModel = (TextView) convertView.findViewById(R.id.tvVehicleModel);
            holder.sendRequest = (TextView) convertView.findViewById(R.id.tvSendRequest);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the click handlers below act on the ride bound to this row when the handlers
        // were attached.
        final InnerRide ride = rides.get(position);

        // Both branches set visibility, because a recycled view may still carry the state it had
        // at another position.
        if (position == 0) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        holder.driverName.setText(ride.getDriverName());
        // The gender value is turned into display text by the app singleton's getGenderLabel
        // rather than shown as stored.
        holder.gender.setText(BoteApp.getInstance().getGenderLabel(ride.getDriverGender()));
        holder.vehicleModel.setText(ride.getModel() + " (" + ride.getPlateNumber() + ")");
        // Free seats are total minus occupied. For example, 4 total with 1 occupied shows "3 "
        // followed by the seats-available label.
        holder.seatsCount.setText((ride.getTotalSeats() - ride.getOccupiedSeats()) + " " + context.getString(R.string.lbl_seats_available));
        // The plural label is used only when the count shown is above 1. Counts of 0 or 1 take the
        // singular label.
        if (ride.getDriverNumberOfReviews() > 1) {
            holder.reviewCount.setText(ride.getDriverNumberOfReviews() + " " + context.getString(R.string.lbl_reviews));
        } else {
            holder.reviewCount.setText(ride.getDriverNumberOfReviews() + " " + context.getString(R.string.lbl_review));
        }
        // The rating string must parse as a float. A null or empty one, as for a driver with no
        // ratings yet, shows 0.
        holder.ratingBar.setRating(TextUtils.isEmpty(ride.getDriverAverageRating()) ? 0 : Float.parseFloat(ride.getDriverAverageRating()));
        // Concatenating "" turns the fare into text so setText takes it as characters rather than
        // a resource id.
        holder.estimatedFare.setText(ride.getEstimatedFare() + "");

        // The photo URL is the app's user-photo base URL followed by the driver's picture value.
        // It is drawn as a circle, with the placeholder shown while loading and on error.
        Picasso
                .with(context)
                .load(BoteApp.getInstance().getUserPhotoUrl() + ride.getDriverProfilePic())
                .transform(new CircleTransform())
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(holder.driverImage);

        holder.sendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Both ids are sent as strings built by concatenation.
                    listener.onItemPicked(ride.getRideId() + "", ride.getRideRiderId() + "");
                }
            }
        });
        holder.reviewCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The driver id must be a numeric string, since Integer.parseInt throws
                    // NumberFormatException on anything else.
                    listener.onPositionSelected(Integer.parseInt(ride.getDriverId()));
                }
            }
        });


        return convertView;
    }

    /**
     * The handlers read the listener when clicked, so a listener set after binding still receives
     * later taps.
     */
    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }
}
