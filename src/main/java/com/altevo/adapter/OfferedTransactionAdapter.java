/*
 * Binds a list of InnerRide records to list rows, showing each ride's driver start and end
 * locations and its reformatted date and time. getView reuses a recycled row when one is passed
 * in, taking its child views from a holder stored in the row's tag. Otherwise it inflates the item
 * layout and looks those views up once. Only the first row shows a top spacer, and row backgrounds
 * alternate white and gray by position.
 */
package com.altevo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevo.network.result.InnerRide;
import com.altevo.panama.R;
import com.altevo.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class OfferedTransactionAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor replaces this with the caller's own list, not a copy, so changes to that
     * list show once the adapter is told its data changed; the row count is its size.
     */
    private List<InnerRide> rides = new ArrayList<>();

    public OfferedTransactionAdapter(Context context, List<InnerRide> rides) {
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

        OfferedTransactionViewHolder holder;
        // A null convertView means no row is free for reuse, so the layout is inflated and its
        // child views are found just once and kept in the tag for later binds.
        if (convertView == null) {
            holder = new OfferedTransactionViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_offered_transaction, null);

            holder.topPadding = convertView.findViewById(R.id.viewTopPadding);
            holder.pickupLocation = (TextView) convertView.findViewById(R.id.tvPickupLocation);
            holder.dropOffLocation = (TextView) convertView.findViewById(R.id.tvDropOffLocation);
            holder.dateTime = (TextView) convertView.findViewById(R.id.tvDateTime);
            holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.llParent);

            convertView.setTag(holder);
        } else {
            holder = (OfferedTransactionViewHolder) convertView.getTag();
        }

        // Every view below is set on each call, since a reused row still shows whatever the ride
        // it held before put there.
        final InnerRide ride = rides.get(position);

        holder.pickupLocation.setText(ride.getDriverStartLocation());
        holder.dropOffLocation.setText(ride.getDriverEndLocation());

        // Patterns use SimpleDateFormat notation: stored values are year-month-day and a 24-hour
        // clock, shown as day-month-year and a 12-hour clock with an AM/PM marker, so 14:05:00
        // reads as 02:05 PM.
        String oldDateFormat = "yyyy-MM-dd";
        String oldTimeFormat = "HH:mm:ss";

        String newDateFormat = "dd-MM-yyyy";
        String newTimeFormat = "hh:mm a";

        String date = DateFormatter.reformatDate(ride.getRideDate(), oldDateFormat, newDateFormat);
        String time = DateFormatter.reformatDate(ride.getRideTime(), oldTimeFormat, newTimeFormat);

        holder.dateTime.setText(date + " " + time);

        // Both branches set visibility so a recycled first row doesn't carry its spacer to a later
        // position.
        if (position == 0) {
            // top padding
            holder.topPadding.setVisibility(View.VISIBLE);
        } else {
            // no-padding
            holder.topPadding.setVisibility(View.GONE);
        }

        // Even positions (0, 2, 4) get white and odd ones (1, 3) get gray; this is set on every
        // bind for the same reuse reason.
        if (position % 2 == 0) {
            holder.parentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.parentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_bg_item));
        }

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private class OfferedTransactionViewHolder {

        private TextView pickupLocation;
        private TextView dropOffLocation;
        private TextView dateTime;
        public View topPadding;
        public LinearLayout parentLayout;
    }
}
