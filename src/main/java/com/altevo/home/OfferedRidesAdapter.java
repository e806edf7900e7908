/*
 * Pages one card per ride from a list shared with HomeFragment, showing start and end locations
 * and a reformatted date and time. Each card's start control asks the host HomeActivity to start
 * that ride by its id, and a tap elsewhere on the card opens the ride detail screen with the ride
 * as an extra. Page state is neither saved nor restored.
 */
package com.altevo.home;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevo.network.result.InnerRide;
import com.altevo.panama.R;
import com.altevo.ride.RideDetailActivity;
import com.altevo.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class OfferedRidesAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private List<InnerRide> rides = new ArrayList<InnerRide>();
    private HomeActivity activity;

    public OfferedRidesAdapter(HomeActivity activity, List<InnerRide> rides) {
        this.activity = activity;
        // Keeps the caller's list itself, not a copy, so the owner's changes followed by
        // notifyDataSetChanged change the pages.
        this.rides = rides;

        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return rides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the inflated view, since instantiateItem returns the view it adds.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated with no root; it is attached to the pager by container.addView below.
        View view = inflater.inflate(R.layout.item_offered_ride, null);
        assert view != null;

        View paddingTopView = view.findViewById(R.id.viewTopPadding);
        final InnerRide ride = rides.get(position);
        TextView pickupLocationView = (TextView) view.findViewById(R.id.tvPickupLocation);
        TextView dropoffLocationView = (TextView) view.findViewById(R.id.tvDropOffLocation);
        TextView dateTimeView = (TextView) view.findViewById(R.id.tvDateTime);
        ImageView cancelView = (ImageView) view.findViewById(R.id.ivCancelRide);
        LinearLayout parent = (LinearLayout) view.findViewById(R.id.llParent);

        pickupLocationView.setText(ride.getDriverStartLocation());
        dropoffLocationView.setText(ride.getDriverEndLocation());
        // The date goes from yyyy-MM-dd to dd-MM-yyyy, and the time from 24-hour to 12-hour form
        // with a marker, e.g. "14:30:00" becomes "02:30" followed by the afternoon marker.
        dateTimeView.setText(DateFormatter.reformatDate(ride.getRideDate(), "yyyy-MM-dd", "dd-MM-yyyy") + " " + DateFormatter.reformatDate(ride.getRideTime(), "HH:mm:ss", "hh:mm a"));
        // On this card the cancel icon and the top padding view are hidden.
        cancelView.setVisibility(View.GONE);
        paddingTopView.setVisibility(View.GONE);
        parent.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));

        view.findViewById(R.id.flStartRide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.requestRideStart(String.valueOf(ride.getRideId()));
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RideDetailActivity.class);
                intent.putExtra("type", "offerer_ride");
                intent.putExtra("ride_detail", ride);
                activity.startActivity(intent);
            }
        });

        container.addView(view, 0);
        return view;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null here, with restoreState empty, means pages are always rebuilt from the
        // list.
        return null;
    }
}
