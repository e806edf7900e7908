/*
 * Shows ride requests from riders as list rows, each with the rider's photo, name, gender label,
 * rating, review count, estimated cost, start and end locations and reformatted date and time,
 * plus accept and reject buttons. getView reuses a recycled row through the holder kept in its
 * tag, or inflates and caches a new one, then fills every view from the InnerRide at that
 * position. Accept and reject taps go to an AcceptRejectListener given through setListener and
 * carry the ride id and the ride-rider id as strings. Only the first row shows the top spacer, and
 * backgrounds alternate white and gray.
 */
package com.altevo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.listener.AcceptRejectListener;
import com.altevo.network.result.InnerRide;
import com.altevo.panama.R;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DateFormatter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ReceivedRequestAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until setListener is called; the click handlers read it at tap time, so a listener set
     * after rows are bound still receives taps.
     */
    private AcceptRejectListener listener;
    /**
     * The constructor replaces this with the caller's own list, not a copy; getCount and getView
     * both read that list.
     */
    private ArrayList<InnerRide> rides = new ArrayList<>();

    public ReceivedRequestAdapter(Context context, ArrayList<InnerRide> rides) {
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

        ReceivedRequestViewHolder holder;
        // With no row to reuse, the layout is inflated and all thirteen child views are found once
        // and stored in the tag.
        if (convertView == null) {
            holder = new ReceivedRequestViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_received_request, null);

            holder.topPadding = convertView.findViewById(R.id.viewTopPadding);
            holder.driverImage = (ImageView) convertView.findViewById(R.id.ivDriverImage);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.gender = (TextView) convertView.findViewById(R.id.tvGender);
            holder.totalReviews = (TextView) convertView.findViewById(R.id.tvTotalReview);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
            holder.estimatedCost = (TextView) convertView.findViewById(R.id.tvEstimatedCost);
            holder.pickupLocation = (TextView) convertView.findViewById(R.id.tvPickupLocation);
            holder.dropOffLocation = (TextView) convertView.findViewById(R.id.tvDropOffLocation);
            holder.dateTime = (TextView) convertView.findViewById(R.id.tvDateTime);
            holder.acceptButton = (FrameLayout) convertView.findViewById(R.id.flAcceptRide);
            holder.rejectButton = (FrameLayout) convertView.findViewById(R.id.flRejectRide);
            holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.llParent);

            convertView.setTag(holder);
        } else {
            holder = (ReceivedRequestViewHolder) convertView.getTag();
        }

        // Visibility is set in both branches because a reused row would otherwise keep the spacer
        // state of the position it showed before.
        if (position == 0) {
            // top padding
            holder.topPadding.setVisibility(View.VISIBLE);
        } else {
            // no-padding
            holder.topPadding.setVisibility(View.GONE);
        }

        final InnerRide ride = rides.get(position);
        holder.name.setText(ride.getRiderName());
        // The app singleton turns the ride's gender value into the label shown.
        holder.gender.setText(BoteApp.getInstance().getGenderLabel(ride.getRiderGender()));

        // Only counts above 1 take the plural label, so 2 shows with lbl_reviews while 1 and 0
        // show with lbl_review.
        if(ride.getTotalReviews() > 1) {
            holder.totalReviews.setText(ride.getTotalReviews() + " " + context.getString(R.string.lbl_reviews));
        } else {
            holder.totalReviews.setText(ride.getTotalReviews() + " " + context.getString(R.string.lbl_review));
        }
        holder.ratingBar.setRating(ride.getRiderAverageRating());
        // The price label is joined straight to the cost, with no separator added here.
        holder.estimatedCost.setText(context.getString(R.string.lbl_price) + ride.getEstimatedCost());
        holder.pickupLocation.setText(ride.getStartLocation());
        holder.dropOffLocation.setText(ride.getEndLocation());

        // SimpleDateFormat patterns: stored year-month-day and 24-hour time are shown as
        // day-month-year and 12-hour time with AM/PM, e.g. 09:30:00 becomes 09:30 AM.
        String oldDateFormat = "yyyy-MM-dd";
        String oldTimeFormat = "HH:mm:ss";

        String newDateFormat = "dd-MM-yyyy";
        String newTimeFormat = "hh:mm a";

        String date = DateFormatter.reformatDate(ride.getRideDate(), oldDateFormat, newDateFormat);
        String time = DateFormatter.reformatDate(ride.getRideTime(), oldTimeFormat, newTimeFormat);

        holder.dateTime.setText(date + " " + time);

        // The URL is the app's user-photo base joined with the rider's picture value. The
        // placeholder shows while loading and also replaces a failed load, and CircleTransform
        // crops the image. Picasso ties the request to the ImageView, so an older request for a
        // reused row is replaced.
        Picasso.with(context).load(BoteApp.getInstance().getUserPhotoUrl() + ride.getRiderProfilePic())
                .transform(new CircleTransform()).error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(holder.driverImage);

        // Handlers are set again on each bind so a recycled row's buttons act on the ride now
        // shown, which each handler captures through the final ride variable.
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // Appending an empty string turns each id into the String the listener takes.
                    listener.onAccept(ride.getRideId()+"", ride.getRideRiderId()+"");
                }
            }
        });

        holder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onReject(ride.getRideId()+"", ride.getRideRiderId()+"");
                }
            }
        });

        // Even positions are white and odd ones gray, set on every bind so reused rows pick up the
        // color of their new position.
        if (position % 2 == 0) {
            holder.parentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.parentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_bg_item));
        }

        return convertView;
    }

    public void setListener(AcceptRejectListener listener) {
        this.listener = listener;
    }

    private class ReceivedRequestViewHolder {

        public View topPadding;
        public ImageView driverImage;
        public TextView name;
        public TextView gender;
        public TextView totalReviews;
        public TextView estimatedCost;
        public TextView pickupLocation;
        public TextView dropOffLocation;
        public TextView dateTime;
        public FrameLayout acceptButton;
        public FrameLayout rejectButton;
        public LinearLayout parentLayout;
        public RatingBar ratingBar;
    }
}
