/*
 * Shows the rides a user has offered, each row showing pickup and drop-off locations and a
 * reformatted date and time. Tapping a row's cancel icon sends the ride id to a TimeSlotListener.
 * Rows use a tag-cached view holder and read the caller's list by position. The first row shows a
 * top divider, and row backgrounds alternate between white and gray by index.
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
import android.widget.TextView;

import com.altevo.listener.TimeSlotListener;
import com.altevo.network.result.InnerRide;
import com.altevo.panama.R;
import com.altevo.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class OfferedRideAdapter extends BaseAdapter {

    private Context context;
    /**
     * Replaced in the constructor by the caller's list, which is kept by reference rather than
     * copied.
     */
    private List<InnerRide> rides = new ArrayList<>();
    private TimeSlotListener listener;

    private class ViewHolder {
        public View divider;
        private TextView pickupLocation;
        private TextView dropOffLocation;
        private TextView dateTime;
        public LinearLayout container;
        public ImageView cancelButton;
    }

    public OfferedRideAdapter(Context mContext, List<InnerRide> rides) {
        this.context = mContext;
        // Must not be null, since getCount calls size on it.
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
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Views are found once per inflated row and cached in its tag for later reuse.
        if (convertView == null) {

            holder = new ViewHolder();
            LayoutInflater mInflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = mInflator.inflate(R.layout.item_offered_ride, null);


            holder.divider = convertView.findViewById(R.id.viewTopPadding);
            holder.pickupLocation = (TextView) convertView.findViewById(R.id.tvPickupLocation);
            holder.dropOffLocation = (TextView) convertView.findViewById(R.id.tvDropOffLocation);
            holder.dateTime = (TextView) convertView.findViewById(R.id.tvDateTime);
            holder.container = (LinearLayout) convertView.findViewById(R.id.llParent);
            holder.cancelButton = (ImageView) convertView.findViewById(R.id.ivCancelRide);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final InnerRide ride = rides.get(position);
        holder.pickupLocation.setText(ride.getDriverStartLocation());
        holder.dropOffLocation.setText(ride.getDriverEndLocation());

        // The stored day-first-by-year date is rewritten with day, month and year in reverse
        // order, as dd-MM-yyyy.
        String date = DateFormatter.reformatDate(ride.getRideDate(), "yyyy-MM-dd", "dd-MM-yyyy");
        // The 24-hour time becomes 12-hour with an AM/PM marker. For example, "14:30:00" becomes
        // "02:30 PM".
        String time = DateFormatter.reformatDate(ride.getRideTime(), "HH:mm:ss", "hh:mm a");

        holder.dateTime.setText(date + " " + time);


        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Only the ride id reaches the listener. The row's position is not passed.
                    listener.onSlotUpdated(ride.getRideId());

                }
            }
        });

        // Visibility is set either way so recycled rows do not carry the divider into other
        // positions.
        if (position == 0) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        // Alternate row backgrounds
        if (position % 2 == 0) {
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else {
            // Odd indexes take the gray color, so position 0 is white, position 1 gray, and so on.
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_bg_item));
        }

        return convertView;
    }

    /**
     * The cancel handler reads this field when tapped, so a listener set after rows are bound
     * still receives cancels.
     */
    public void setListener(TimeSlotListener listener) {

        this.listener = listener;
    }
}
