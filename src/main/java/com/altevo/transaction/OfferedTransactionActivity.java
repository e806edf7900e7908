/*
 * Shows one ride the user offered: its route, its date and time, and one row per rider, each with
 * a rate action and a report action. The ride comes from the "ride_detail" extra. initViews builds
 * one row per rider, tagged with the ride-rider id, then loadReviews marks as rated each rider the
 * current user has already reviewed. The local broadcast receiver registered in onCreate handles
 * "rated_successfully", which RateUserActivity sends. It marks the matching row the same way, so
 * the row is already updated when the user comes back. Report dialogs feed sendReport, and request
 * errors appear in an inline error text.
 */
package com.altevo.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import retrofit2.Response;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.dialog.ReportUserDialog;
import com.altevo.listener.ResultListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerRide;
import com.altevo.network.result.InnerRideReview;
import com.altevo.network.result.RideReviewResult;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DateFormatter;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.ToggleCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfferedTransactionActivity extends BaseActivity implements View.OnClickListener {

    private String type;
    /**
     * The offered ride; its getRiderDetails entries are InnerRide objects for the riders.
     * initViews dereferences it, so the activity needs the "ride_detail" extra.
     */
    private InnerRide ride;
    private ImageView backButton;
    private TextView actionBarTitle;
    private TextView errorMessage;
    /**
     * Holds one inflated row per rider; rows are found again by tag in markRated.
     */
    private LinearLayout riderList;
    private TextView pickupLocation;
    private TextView dropOffLocation;
    private TextView dateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offered_transaction);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            type = extra.getString("type");
            ride = extra.getParcelable("ride_detail");
        }

        // Must run after the extras are read because it uses ride; it also starts the reviews
        // request.
        initViews();

        // register for broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(ratingReceiver, new IntentFilter("rated_successfully"));

    }

    void initViews() {
        initActionBar();

        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);

        riderList = (LinearLayout) findViewById(R.id.llRider);

        pickupLocation = (TextView) findViewById(R.id.tvPickupLocation);
        dropOffLocation = (TextView) findViewById(R.id.tvDropOffLocation);
        dateTime = (TextView) findViewById(R.id.tvDateTime);

        pickupLocation.setText(ride.getDriverStartLocation());
        dropOffLocation.setText(ride.getDriverEndLocation());

        String date = ride.getRideDate();
        String time = ride.getRideTime();

        // Server dates in year-month-day order become day-month-year, and a time such as
        // "14:30:00" becomes "02:30 PM" in 12-hour form.
        date = DateFormatter.reformatDate(date, "yyyy-MM-dd", "dd-MM-yyyy");
        time = DateFormatter.reformatDate(time, "HH:mm:ss", "hh:mm a");

        dateTime.setText(date + " " + time);

        // Rows are added in the order the ride lists its riders.
        for (InnerRide rider : ride.getRiderDetails()) {
            AppLog.logVerbose("getRating " + rider.getRating());
            addRiderView(rider);
        }

        loadReviews();

    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_requested_ride_detail));
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        }
    }

    void addRiderView(InnerRide ride) {
        View riderView = LayoutInflater.from(this).inflate(R.layout.item_rider_on_transaction, null);

        TextView userName = (TextView) riderView.findViewById(R.id.tvName);
        userName.setText(ride.getRiderName());

        TextView userGender = (TextView) riderView.findViewById(R.id.tvGender);
        userGender.setText(BoteApp.getInstance().getGenderLabel(ride.getRiderGender()));

        TextView userEstimatedCost = (TextView) riderView.findViewById(R.id.tvEstimatedCost);
        userEstimatedCost.setText(getString(R.string.lbl_price) + ride.getEstimatedCost());

        TextView totalReview = (TextView) riderView.findViewById(R.id.tvTotalReview);
        totalReview.setText("" + ride.getTotalReviews());

        RatingBar userRating = (RatingBar) riderView.findViewById(R.id.ratingBar);
        userRating.setRating(ride.getAverageRating());

        // Example: 3 reviews shows "3" plus the plural label, while 1 or 0 shows the count plus
        // the singular label; this replaces the text set just above.
        if (ride.getTotalReviews() > 1) {
            totalReview.setText(ride.getTotalReviews() + " " + getString(R.string.lbl_reviews));
        } else {
            totalReview.setText(ride.getTotalReviews() + " " + getString(R.string.lbl_review));
        }

        ImageView userImage = (ImageView) riderView.findViewById(R.id.ivRiderImage);

        AppLog.logVerbose("getRating " + ride.getRating());
        AppLog.logVerbose("getRideRiderId " + ride.getRideRiderId());
        TextView rate = (TextView) riderView.findViewById(R.id.tvRateIt);
        // The ride parameter shadows the field, so the rider's name, picture and id come from the
        // parameter, while the ride id is taken from the outer ride via
        // OfferedTransactionActivity.this; user type "0" is sent with it.
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(OfferedTransactionActivity.this, RateUserActivity.class);
                i.putExtra("user_name", ride.getRiderName());
                i.putExtra("user_profile_pic", ride.getProfilePic());
                i.putExtra("user_type", "0");
                i.putExtra("taker_id", ride.getRiderId() + "");
                i.putExtra("ride_id", OfferedTransactionActivity.this.ride.getRideId() + "");
                startActivity(i);
            }
        });

        ImageView reportUser = (ImageView) riderView.findViewById(R.id.ivFlag);
        reportUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the rider of this row; sendReport adds the outer ride's id itself.
                showReportDialog(ride.getRideRiderId() + "", ride.getRiderId() + "", ride.getRiderName());
            }
        });

        // The photo URL is the base user-photo URL followed by the rider's picture name, cropped
        // to a circle; the placeholder shows while loading and on error.
        Picasso.with(this)
                .load(BoteApp.getInstance().getUserPhotoUrl() + ride.getProfilePic())
                .transform(new CircleTransform())
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(userImage);

        // The tag links the row to its rider so markRated can find it; if two rows share a
        // ride-rider id, findViewWithTag returns the first one.
        riderView.setTag("rideRiderId_" + ride.getRideRiderId());
        riderList.addView(riderView);
    }

    void markRated(InnerRide ride) {
        // Expects a row added by addRiderView for this rider.
        View riderView = riderList.findViewWithTag("rideRiderId_" + ride.getRideRiderId());

        AppLog.logVerbose("getRating " + ride.getRating());
        AppLog.logVerbose("getRideRiderId " + ride.getRideRiderId());

        TextView rate = (TextView) riderView.findViewById(R.id.tvRateIt);
        // Only a non-empty rating marks the row; the rate button is then relabelled and disabled,
        // so the user cannot rate that rider again from this screen.
        if (!TextUtils.isEmpty(ride.getRating())) {
            rate.setText(R.string.lbl_rated);
            rate.setEnabled(false);
        }
    }

    void showReportDialog(final String rideRiderId, final String toId, final String to) {
        final ReportUserDialog d = ReportUserDialog.newInstance(this, to);
        d.show(getSupportFragmentManager(), "REPORT_DIALOG");
        d.setListener(new ResultListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onSuccessWithMessage(String result) {
                sendReport(rideRiderId, toId, result);
            }
        });
    }

    void sendReport(final String rideRiderId, final String toId, final String message) {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            // Any earlier error is hidden before a new request starts.
            if (errorMessage.getVisibility() == View.VISIBLE)
                errorMessage.setVisibility(View.GONE);

            Map<String, String> params = new HashMap<>();
            params.put("rideId", ride.getRideId() + "");
            params.put("toId", toId);
            params.put("rideRiderId", rideRiderId);
            params.put("message", message);

            ApiClient.getService(this).reportTrip(params).enqueue(new retrofit2.Callback<SimpleResult>() {
                @Override
                public void onResponse(retrofit2.Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    SimpleResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(OfferedTransactionActivity.this, null, message,
                                    getString(R.string.ok), null, new ToggleCallback() {
                                        @Override
                                        public void onFirst() {
                                        }

                                        @Override
                                        public void onSecond() {
                                        }
                                    });
                        } else {
                            // Server-side failures are shown inline rather than in an alert.
                            String message = result.getMessage();
                            errorMessage.setText(message);
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                    // Progress is hidden on failure too, after the error text is set.
                    hideProgress();
                }
            });
        }
    }


    void loadReviews() {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            if (errorMessage.getVisibility() == View.VISIBLE)
                errorMessage.setVisibility(View.GONE);

            Map<String, String> params = new HashMap<>();
            params.put("rideId", ride.getRideId() + "");

            ApiClient.getService(this).getReviewsByRide(params).enqueue(new retrofit2.Callback<RideReviewResult>() {
                @Override
                public void onResponse(retrofit2.Call<RideReviewResult> call, Response<RideReviewResult> response) {
                    hideProgress();
                    RideReviewResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            List<InnerRideReview> data = result.getData();

                            // Only reviews written by the current user, whose id is stored in
                            // preferences, count toward marking riders as rated.
                            int userId = BoteApp.getInstance().getPrefs().getInt("user_id");
                            // The two lists run in parallel, so index i in reviewees pairs with
                            // index i in ratings. Example: for user 7, reviews 7→12 with "4" and
                            // 9→12 with "5" give [12] and ["4"], so rider 12 gets "4" and is
                            // marked.
                            List<Integer> reviewees = new ArrayList<>();
                            List<String> ratings = new ArrayList<>();
                            for (InnerRideReview review : data) {
                                if (review.getReviewer() == userId) {
                                    AppLog.logVerbose("Reviewed to " + review.getReviewee());
                                    reviewees.add(review.getReviewee());
                                    ratings.add(review.getRating());
                                }
                            }

                            // Riders the user has not reviewed are left untouched.
                            for (InnerRide rider : ride.getRiderDetails()) {
                                // If the user reviewed the same rider more than once, indexOf
                                // picks the first review.
                                int index = reviewees.indexOf(rider.getRiderId());
                                if (index != -1) {
                                    rider.setRating(ratings.get(index));
                                    markRated(rider);
                                }
                            }
                        } else {
                            String message = result.getMessage();
                            errorMessage.setText(message);
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<RideReviewResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it handles rating broadcasts only
     * while this activity exists.
     */
    private BroadcastReceiver ratingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (intent.getAction().equals("rated_successfully")) {
                // Extras sent by RateUserActivity on a successful rating: ints for the reviewer,
                // reviewee and ride id, and the rating as a string.
                int reviewer = bundle.getInt("reviewer");
                int reviewee = bundle.getInt("reviewee");
                int rideId = bundle.getInt("rideId");
                String rating = bundle.getString("rating");

                int userId = BoteApp.getInstance().getPrefs().getInt("user_id");

                AppLog.logVerbose("reviewer " + reviewer);
                AppLog.logVerbose("userId " + userId);
                AppLog.logVerbose("rideId " + rideId);
                AppLog.logVerbose("rideDetails.getRideId() " + ride.getRideId());

                // Ratings made by another user or for another ride are ignored, so one broadcast
                // updates only the screen showing that ride.
                if (reviewer == userId && rideId == ride.getRideId()) {
                    for (InnerRide rider : ride.getRiderDetails()) {
                        // Every rider with the reviewee's id is updated and marked.
                        if (rider.getRiderId() == reviewee) {
                            rider.setRating(rating);
                            markRated(rider);
                        }
                    }

                    AppLog.logVerbose("Reviewed");

                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the local broadcast manager would
        // keep a reference to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ratingReceiver);
    }
}
