/*
 * Binds a list of rides to list rows, reusing each inflated row through a holder stored in its
 * tag. Each bind fills in pickup and drop-off text and a reformatted date and time. It shows the
 * driver link only when the ride has driver details, the top spacer only on the first row, and
 * alternates the background colour by position. Clicks on a row's find-driver, show-driver and
 * cancel controls go to the listener given through setListener, carrying the ride setting id, the
 * row position and the rider id.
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

import com.altevo.listener.StatusListener;
import com.altevo.network.result.InnerRide;
import com.altevo.panama.R;
import com.altevo.utils.DateFormatter;

import java.util.ArrayList;

public class RideRequestsAdapter extends BaseAdapter{

    private Context context;
    /**
     * Kept by reference, not copied, so getCount and getView always read the caller's current
     * list.
     */
    private ArrayList<InnerRide> rides;
    /**
     * Null until setListener is called.
     */
    private StatusListener listener;

    public RideRequestsAdapter(Context context, ArrayList<InnerRide> rides) {
        this.context = context;
        this.rides = rides;
    }

    @Override
    public int getCount() {
        return rides.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        // A null view means a fresh row: inflate it, look up its children once, and keep them in a
        // holder. A recycled row gets its holder back from the tag instead.
        if(view == null) {
            viewHolder = new ViewHolder();
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // No parent is passed, so the row's layout params come from the list when the row is
            // added.
            view = inflater.inflate(R.layout.item_sent_request, null);
            viewHolder.topPadding = view.findViewById(R.id.viewTopPadding);
            viewHolder.tvFindDriver = (TextView) view.findViewById(R.id.tvFindDriver);
            viewHolder.tvShowDriver = (TextView) view.findViewById(R.id.tvShowDriver);
            viewHolder.tvPickupLocation = (TextView) view.findViewById(R.id.tvPickupLocation);
            viewHolder.tvDropOffLocation = (TextView) view.findViewById(R.id.tvDropOffLocation);
            viewHolder.tvDateTime = (TextView) view.findViewById(R.id.tvDateTime);
            viewHolder.llParent = (LinearLayout) view.findViewById(R.id.llParent);
            viewHolder.ivCancelRide = (ImageView) view.findViewById(R.id.ivCancelRide);
            // Storing the holder lets later binds of this recycled row skip the findViewById
            // lookups.
            view.setTag(viewHolder);
        }
        else {
            viewHolder =  (ViewHolder) view.getTag();
        }
        final InnerRide ride = rides.get(position);

        viewHolder.tvPickupLocation.setText(ride.getStartLocation());
        viewHolder.tvDropOffLocation.setText(ride.getEndLocation());

        // Turns year-month-day into day-month-year. The time line turns 24-hour "14:30:00" into
        // 12-hour "02:30 PM".
        String rideDate = DateFormatter.reformatDate(ride.getRideDate(),"yyyy-MM-dd","dd-MM-yyyy");
        String rideTime = DateFormatter.reformatDate(ride.getRideTime(),"HH:mm:ss","hh:mm a");
        viewHolder.tvDateTime.setText(rideDate + " " + rideTime);

        // Visibility is set in both branches because a recycled row may still carry the state of
        // the ride it showed before.
        if(ride.getDriversDetail() != null && ride.getDriversDetail().size() != 0)
            viewHolder.tvShowDriver.setVisibility(View.VISIBLE);
        else
            viewHolder.tvShowDriver.setVisibility(View.GONE);

        // Only position 0 shows the spacer, which adds space above the first row alone.
        if(position == 0)
            viewHolder.topPadding.setVisibility(View.VISIBLE);
        else
            viewHolder.topPadding.setVisibility(View.GONE);

        // Even positions get white and odd ones gray, so rows 0, 1, 2 show white, gray, white.
        if(position % 2 == 0){
            viewHolder.llParent.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else{
            viewHolder.llParent.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_bg_item));
        }
        // The listeners are replaced on every bind, so each one captures the ride and position
        // this row shows now rather than a ride it showed earlier.
        viewHolder.tvFindDriver.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                listener.onStatusChanged(ride.getRideSettingId());
            }
        });

        viewHolder.tvShowDriver.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // This passes the row index, not a ride id, so the receiver must look the ride up
                // in the same list.
                listener.onStatusUpdated(position);
            }
        });

        viewHolder.ivCancelRide.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onStatusCleared(ride.getRideRiderId());
                }
            }
        });
        return view;
    }

    public void setListener(StatusListener listener){
        this.listener = listener;
    }

    /**
     * Caches the row's child views so they are looked up only when the row is first inflated.
     */
    private class ViewHolder{
        public View topPadding;
        private TextView tvFindDriver;
        private TextView tvShowDriver;
        private TextView tvPickupLocation;
        private TextView tvDropOffLocation;
        private TextView tvDateTime;
        public LinearLayout llParent;
        public ImageView ivCancelRide;
    }
}
