/*
 * Shows requested rides as rows with start and end locations, reformatted date and time, the
 * driver's photo, name, gender label, rating, review count, vehicle and estimated cost, and a flag
 * icon. Every row fills the driver fields without any branch on whether a driver is present.
 * getView reuses a recycled row through the holder in its tag, or inflates and caches a new one,
 * then sets each view from the InnerRide at that position. Tapping the flag reports the row
 * position to a TimeSlotListener given through setListener. Only the first row shows the top
 * spacer, and backgrounds alternate white and gray.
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

public class RequestedTransactionAdapter extends BaseAdapter {

    private Context context;
    /**
     * Read when a flag is tapped and called there without a null check, so setListener has to run
     * before any flag can be tapped.
     */
    private TimeSlotListener listener;
    /**
     * The constructor replaces this with the caller's own list, not a copy; getCount and getView
     * read it.
     */
    private List<InnerRide> rides = new ArrayList<>();

    public RequestedTransactionAdapter(Context context, List<InnerRide> rides) {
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

        RequestedTransactionViewHolder holder;
        // With no row to reuse, the layout is inflated and its child views are found once and kept
        // in the tag.
        if (convertView == null) {
            holder = new RequestedTransactionViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_requested_transaction, null);

            holder.topPadding = convertView.findViewById(R.id.viewTopPadding);
            holder.driverImage = (ImageView) convertView.findViewById(R.id.ivDriverImage);
            holder.flag = (ImageView) convertView.findViewById(R.id.ivFlag);
            holder.pickupLocation = (TextView) convertView.findViewById(R.id.tvPickupLocation);
            holder.dropOffLocation = (TextView) convertView.findViewById(R.id.tvDropOffLocation);
            holder.dateTime = (TextView) convertView.findViewById(R.id.tvDateTime);
            holder.estimatedCost = (TextView) convertView.findViewById(R.id.tvEstimatedCost);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.gender = (TextView) convertView.findViewById(R.id.tvGender);
            holder.totalReviews = (TextView) convertView.findViewById(R.id.tvTotalReview);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
            holder.vehicleModel = (TextView) convertView.findViewById(R.id.tvVehicleModel);
            holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.llParent);

            convertView.setTag(holder);
        } else {
            holder = (RequestedTransactionViewHolder) convertView.getTag();
        }

        // Each view below is set on every bind, because reused rows still hold values from the
        // ride they showed before.
        final InnerRide ride = rides.get(position);

        holder.pickupLocation.setText(ride.getStartLocation());
        holder.dropOffLocation.setText(ride.getEndLocation());

        // SimpleDateFormat patterns: year-month-day and 24-hour time are shown as day-month-year
        // and 12-hour time with AM/PM, e.g. 00:15:00 becomes 12:15 AM.
        String oldDateFormat = "yyyy-MM-dd";
        String oldTimeFormat = "HH:mm:ss";

        String newDateFormat = "dd-MM-yyyy";
        String newTimeFormat = "hh:mm a";

        String date = DateFormatter.reformatDate(ride.getRideDate(), oldDateFormat, newDateFormat);
        String time = DateFormatter.reformatDate(ride.getRideTime(), oldTimeFormat, newTimeFormat);

        holder.dateTime.setText(date + " " + time);

        // Both branches set visibility so a reused first row loses its spacer at other positions.
        if (position == 0) {
            // top padding
            holder.topPadding.setVisibility(View.VISIBLE);
        } else {
            // no-padding
            holder.topPadding.setVisibility(View.GONE);
        }

        holder.name.setText(ride.getDriverName());
        // The app singleton maps the driver's gender value to the label shown.
        holder.gender.setText(BoteApp.getInstance().getGenderLabel(ride.getDriverGender()));

        // Only counts above 1 take the plural label, so 2 uses lbl_reviews while 1 and 0 use
        // lbl_review.
        if(ride.getTotalReviews() > 1) {
            holder.totalReviews.setText(ride.getTotalReviews() + " " + context.getString(R.string.lbl_reviews));
        } else {
            holder.totalReviews.setText(ride.getTotalReviews() + " " + context.getString(R.string.lbl_review));
        }
        holder.ratingBar.setRating(ride.getAverageRating());
        // The price label is joined straight to the cost, with no separator added here.
        holder.estimatedCost.setText(context.getString(R.string.lbl_price) + ride.getEstimatedCost());
        // Shown as the vehicle model followed by its number in parentheses.
        holder.vehicleModel.setText(ride.getVehicleModel() + " (" + ride.getVehicleNumber() + ")");

        // Photo URL is the user-photo base plus the profile picture value, with a placeholder
        // while loading and on failure, cropped by CircleTransform.
        Picasso.with(context).load(BoteApp.getInstance().getUserPhotoUrl() + ride.getProfilePic())
                .transform(new CircleTransform()).error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(holder.driverImage);

        // The listener gets the position captured at this bind, which indexes this adapter's list;
        // rebinding a reused row replaces the handler.
        holder.flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSlotChanged(position);
            }
        });

        // Even positions are white and odd ones gray, reapplied each bind so reused rows match
        // their new position.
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

    private class RequestedTransactionViewHolder {

        public View topPadding;
        public TextView name;
        public TextView gender;
        public TextView totalReviews;
        public TextView estimatedCost;
        public TextView vehicleModel;
        /**
         * flag is the icon whose tap triggers onSlotChanged.
         */
        public ImageView driverImage, flag;
        public TextView pickupLocation;
        public TextView dropOffLocation;
        public TextView dateTime;
        public LinearLayout parentLayout;
        public RatingBar ratingBar;
    }
}
