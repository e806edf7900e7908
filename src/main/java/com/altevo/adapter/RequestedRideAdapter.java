/*
 * Shows the rider's requested rides as rows with start and end locations and reformatted date and
 * time. When a driver is attached, a row also shows the driver's photo, name, gender label,
 * rating, review count, vehicle and estimated cost. A ride whose driver id is null instead hides
 * the driver block and shows the no-driver text and a price of N/A. getView reuses recycled rows
 * through the holder in the tag, or inflates and caches a new one. The cancel image reports the
 * ride's ride-rider id to a TimeSlotListener given through setListener, and rows keep the
 * first-row spacer and alternating white and gray backgrounds.
 */
package com.altevo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.listener.TimeSlotListener;
import com.altevo.network.result.InnerRide;
import com.altevo.panama.R;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DateFormatter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RequestedRideAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until setListener is called; the cancel handler checks it at tap time.
     */
    private TimeSlotListener listener;
    /**
     * The constructor replaces this with the caller's own list, not a copy.
     */
    private List<InnerRide> rides = new ArrayList<>();

    public RequestedRideAdapter(Context context, List<InnerRide> rides) {
        this.context = context;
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

        RequestedRideViewHolder holder;
        // With no row to reuse, the layout is inflated and all fifteen child views are found once
        // and stored in the tag.
        if (convertView == null) {
            holder = new RequestedRideViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_requested_ride, null);

            holder.topPadding = convertView.findViewById(R.id.viewTopPadding);
            holder.driverImage = (ImageView) convertView.findViewById(R.id.ivDriverImage);
            holder.pickupLocation = (TextView) convertView.findViewById(R.id.tvPickupLocation);
            holder.dropOffLocation = (TextView) convertView.findViewById(R.id.tvDropOffLocation);
            holder.dateTime = (TextView) convertView.findViewById(R.id.tvDateTime);
            holder.driverDetail = (LinearLayout) convertView.findViewById(R.id.llDriverDetail);
            holder.noDriver = (TextView) convertView.findViewById(R.id.tvNoDriver);
            holder.cancelImage = (ImageView) convertView.findViewById(R.id.ivCancelRide);
            holder.estimatedCost = (TextView) convertView.findViewById(R.id.tvEstimatedCost);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.gender = (TextView) convertView.findViewById(R.id.tvGender);
            holder.totalReviews = (TextView) convertView.findViewById(R.id.tvTotalReview);
            holder.vehicleModel = (TextView) convertView.findViewById(R.id.tvVehicleModel);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
            holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.llParent);

            convertView.setTag(holder);
        } else {
            holder = (RequestedRideViewHolder) convertView.getTag();
        }

        // Each view below is set on every bind, since a reused row keeps the values of the ride it
        // showed before.
        final InnerRide ride = rides.get(position);

        holder.pickupLocation.setText(ride.getStartLocation());
        holder.dropOffLocation.setText(ride.getEndLocation());

        // SimpleDateFormat patterns: stored year-month-day and 24-hour time become day-month-year
        // and 12-hour time with AM/PM, e.g. 18:00:00 becomes 06:00 PM.
        String oldDateFormat = "yyyy-MM-dd";
        String oldTimeFormat = "HH:mm:ss";

        String newDateFormat = "dd-MM-yyyy";
        String newTimeFormat = "hh:mm a";

        String date = DateFormatter.reformatDate(ride.getRideDate(), oldDateFormat, newDateFormat);
        String time = DateFormatter.reformatDate(ride.getRideTime(), oldTimeFormat, newTimeFormat);

        holder.dateTime.setText(date + " " + time);

        // Visibility is set in both branches so a reused first row doesn't carry its spacer
        // elsewhere.
        if (position == 0) {
            // top padding
            holder.topPadding.setVisibility(View.VISIBLE);
        } else {
            // no-padding
            holder.topPadding.setVisibility(View.GONE);
        }

        // A null driver id is the test for no assigned driver. Name, rating, vehicle and photo are
        // refreshed only in the other branch, and any values left from a reused row stay hidden
        // along with the driver block.
        if (ride.getDriverId() == null) {
            holder.driverDetail.setVisibility(View.GONE);
            holder.noDriver.setVisibility(View.VISIBLE);
            // The price reads as the price label followed by " - N/A".
            holder.estimatedCost.setText(context.getString(R.string.lbl_price) + " - N/A");
        } else {
            holder.driverDetail.setVisibility(View.VISIBLE);
            holder.noDriver.setVisibility(View.GONE);
            holder.name.setText(ride.getDriverName());
            holder.gender.setText(BoteApp.getInstance().getGenderLabel(ride.getDriverGender()));

            // Only counts above 1 take the plural label, so 2 uses lbl_reviews while 1 and 0 use
            // lbl_review.
            if(ride.getTotalReviews() > 1) {
                holder.totalReviews.setText(ride.getTotalReviews() + " " + context.getString(R.string.lbl_reviews));
            } else {
                holder.totalReviews.setText(ride.getTotalReviews() + " " + context.getString(R.string.lbl_review));
            }
            holder.ratingBar.setRating(ride.getAverageRating());
            holder.estimatedCost.setText(context.getString(R.string.lbl_price) + ride.getEstimatedCost());
            holder.vehicleModel.setText(ride.getVehicleModel() + " (" + ride.getVehicleNumber() + ")");

            // Loads the driver's photo from the user-photo base plus the picture value, showing
            // the placeholder while loading and on failure, cropped by CircleTransform.
            Picasso.with(context).load(BoteApp.getInstance().getUserPhotoUrl() + ride.getProfilePic())
                    .transform(new CircleTransform()).error(R.drawable.img_placeholder)
                    .placeholder(R.drawable.img_placeholder)
                    .into(holder.driverImage);
        }

        // Set on every bind so a recycled row's cancel image acts on the ride now shown; it sends
        // the ride-rider id, not the ride id.
        holder.cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onSlotCleared(ride.getRideRiderId());
                }
            }
        });

        // Even positions are white and odd ones gray, reapplied on each bind for reused rows.
        if (position % 2 == 0) {
            holder.parentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.parentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_bg_item));
        }

        return convertView;
    }

    public void setListener(TimeSlotListener listener) {
        this.listener = listener;
    }

    private class RequestedRideViewHolder {

        public View topPadding;
        public ImageView driverImage;
        public TextView name;
        public TextView gender;
        public TextView totalReviews;
        public TextView estimatedCost;
        public TextView vehicleModel;
        public TextView pickupLocation;
        public TextView dropOffLocation;
        public TextView dateTime;
        public TextView noDriver;
        public LinearLayout driverDetail;
        public LinearLayout parentLayout;
        public ImageView cancelImage;
        public RatingBar ratingBar;
    }
}
