/*
 * Shows one ride passed in as the parcelable extra "ride_detail" and adapts the screen to the
 * "type" extra: "requested_ride", "offerer_ride" or "requested_transaction". onCreate reads both
 * extras and then runs initViews, which binds views, sets visibility per type, fills the ride and
 * driver fields, adds one row per rider, and for transactions asks the server whether the current
 * user already reviewed the ride. A single onClick routes taps to the rating screen, a start-ride
 * call, a report dialog, a cancel confirmation followed by a cancel call, or the driver profile.
 * Each Retrofit call shows progress before enqueueing, hides it in both callbacks, and reports
 * errors in errorMessage or an alert. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, disables the rate button when this user's rating for this ride is
 * announced.
 */
package com.altevo.ride;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.dialog.ReportUserDialog;
import com.altevo.home.HomeActivity;
import com.altevo.listener.ResultListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerRide;
import com.altevo.network.result.InnerRideReview;
import com.altevo.network.result.RideReviewResult;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.profile.UserDetailsActivity;
import com.altevo.transaction.RateUserActivity;
import com.altevo.utils.AppLog;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DateFormatter;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.SharedPreferencesHelper;
import com.altevo.utils.ToggleCallback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An {@link BaseActivity} subclass that shows the details of the ride.
 */

public class RideDetailActivity extends BaseActivity implements View.OnClickListener {

    public TextView driverName, driverGender, totalReviews;
    public ImageView driverImage;
    public TextView vehicleModel;
    public TextView estimatedCost;
    private TextView actionBarTitle;
    private ImageView backButton;
    private TextView errorMessage;
    private LinearLayout driverDetailLayout, riderLayout;
    private LinearLayout flagLayout;
    private LinearLayout trackLayout;
    private FrameLayout startRideLayout;
    private TextView pickupLocation, dropOffLocation, dateTime, noRiderText;
    private TextView rateButton;
    private RatingBar ratingBar;
    /**
     * Ride shown by this screen, read from the "ride_detail" extra. initViews and the click
     * handlers dereference it without a null check, so the launching intent needs to supply it.
     */
    private InnerRide rideDetails;
    /**
     * Compared against "requested_ride", "offerer_ride" and "requested_transaction". Any other
     * value skips every type branch and leaves the layout's own visibility in place.
     */
    private String rideType;
    private ImageView cancelRideButton;
    /**
     * Listens for the local "rated_successfully" broadcast. The button changes only when both the
     * reviewer matches the stored user id and the ride id matches this ride. For example, reviewer
     * 12, stored user 12, broadcast ride 40 and shown ride 40 turn the button into the disabled
     * "rated" label, while ride 41 leaves it untouched.
     */
    private BroadcastReceiver ratedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            String action = intent.getAction();
            if (action.equals("rated_successfully")) {
                int reviewer = b.getInt("reviewer");
                int reviewee = b.getInt("reviewee");
                int rideId = b.getInt("rideId");
                // Same preference key that checkIfReviewed uses, so both paths compare against the
                // same user.
                int userId = BoteApp.getInstance().getPrefs().getInt("user_id");
                AppLog.logVerbose("reviewer " + reviewer);
                AppLog.logVerbose("userId " + userId);
                AppLog.logVerbose("rideId " + rideId);
                AppLog.logVerbose("rideDetails.getRideId() " + rideDetails.getRideId());
                if (reviewer == userId && rideId == rideDetails.getRideId()) {
                    AppLog.logVerbose("Reviewed");
                    rateButton.setText(R.string.lbl_rated);
                    rateButton.setEnabled(false);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_detail);
        // With no extras at all, rideType and rideDetails both stay null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            rideType = bundle.getString("type");
            rideDetails = bundle.getParcelable("ride_detail");
        }
        // Views must be bound before the receiver is registered, because a matching broadcast
        // writes to rateButton.
        initViews();
        // Paired with the unregister in onDestroy, so the receiver lives exactly as long as this
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(ratedReceiver, new IntentFilter("rated_successfully"));
    }

    /**
     * Binds every view and sets the default hidden states first, then applies the per-type
     * visibility, fills the fields, wires clicks and adds rider rows. The closing review check
     * runs last so rateButton already has its listener and text when the response arrives.
     */
    void initViews() {
        initActionBar();
        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);
        noRiderText = (TextView) findViewById(R.id.tvNoRider);
        pickupLocation = (TextView) findViewById(R.id.tvPickupLocation);
        dropOffLocation = (TextView) findViewById(R.id.tvDropOffLocation);
        dateTime = (TextView) findViewById(R.id.tvDateTime);
        driverImage = (ImageView) findViewById(R.id.ivDriverImage);
        estimatedCost = (TextView) findViewById(R.id.tvEstimatedCost);
        driverName = (TextView) findViewById(R.id.tvName);
        driverGender = (TextView) findViewById(R.id.tvGender);
        totalReviews = (TextView) findViewById(R.id.tvTotalReview);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        vehicleModel = (TextView) findViewById(R.id.tvVehicleModel);
        flagLayout = (LinearLayout) findViewById(R.id.llFlag);
        driverDetailLayout = (LinearLayout) findViewById(R.id.llDriverDetail);
        trackLayout = (LinearLayout) findViewById(R.id.llTrack);
        riderLayout = (LinearLayout) findViewById(R.id.llRider);
        startRideLayout = (FrameLayout) findViewById(R.id.flStartRide);
        rateButton = (TextView) findViewById(R.id.tvRateIt);
        noRiderText.setVisibility(View.GONE);
        cancelRideButton = (ImageView) findViewById(R.id.ivCancelRide);
        trackLayout.setVisibility(View.GONE);
        // Only the driver card, start-ride area, flag and cost are toggled here. Views not
        // mentioned in a branch keep whatever visibility the layout or the earlier defaults gave
        // them.
        if (rideType.equals("requested_ride")) {
            driverDetailLayout.setVisibility(View.VISIBLE);
            startRideLayout.setVisibility(View.GONE);
            flagLayout.setVisibility(View.GONE);
        } else if (rideType.equals("offerer_ride")) {
            driverDetailLayout.setVisibility(View.GONE);
            startRideLayout.setVisibility(View.VISIBLE);
            flagLayout.setVisibility(View.GONE);
            estimatedCost.setVisibility(View.GONE);
            // An offered ride offers starting only when at least one rider is attached. Otherwise
            // the start area is hidden and the no-rider text is shown instead.
            if (rideDetails.getRiderDetails() != null && rideDetails.getRiderDetails().size() != 0) {
                startRideLayout.setVisibility(View.VISIBLE);
                noRiderText.setVisibility(View.GONE);
            } else {
                startRideLayout.setVisibility(View.GONE);
                noRiderText.setVisibility(View.VISIBLE);
            }
        } else if (rideType.equals("requested_transaction")) {
            driverDetailLayout.setVisibility(View.VISIBLE);
            startRideLayout.setVisibility(View.GONE);
            rateButton.setVisibility(View.VISIBLE);
            trackLayout.setVisibility(View.GONE);
            cancelRideButton.setVisibility(View.GONE);
        }

        // The pickup and drop-off texts come from the driver's start and end locations for every
        // ride type.
        pickupLocation.setText(rideDetails.getDriverStartLocation());
        dropOffLocation.setText(rideDetails.getDriverEndLocation());
        // The date goes from "yyyy-MM-dd" to "dd-MM-yyyy", and the time from 24-hour "HH:mm:ss" to
        // 12-hour "hh:mm a", so 14:05:00 becomes 02:05 PM.
        String date = DateFormatter.reformatDate(rideDetails.getRideDate(), "yyyy-MM-dd", "dd-MM-yyyy");
        String time = DateFormatter.reformatDate(rideDetails.getRideTime(), "HH:mm:ss", "hh:mm a");
        dateTime.setText(date + " " + time);
        // The driver card is filled only when it is visible, which the first and third branches
        // set, so offered rides skip the driver fields and the photo request.
        if (driverDetailLayout.getVisibility() == View.VISIBLE) {
            driverName.setText(rideDetails.getDriverName());
            driverGender.setText(BoteApp.getInstance().getGenderLabel(rideDetails.getDriverGender()));
            // Only counts above 1 take the plural label. 0 and 1 both use the singular, giving "0
            // " or "1 " followed by the singular label.
            if (rideDetails.getTotalReviews() > 1) {
                totalReviews.setText(rideDetails.getTotalReviews() + " " + getString(R.string.lbl_reviews));
            } else {
                totalReviews.setText(rideDetails.getTotalReviews() + " " + getString(R.string.lbl_review));
            }
            ratingBar.setRating(rideDetails.getAverageRating());
            // The price label and the cost are joined with no separator, so any spacing has to
            // come from the string resource.
            estimatedCost.setText(getString(R.string.lbl_price) + rideDetails.getEstimatedCost());
            vehicleModel.setText(rideDetails.getVehicleModel() + " (" + rideDetails.getVehicleNumber() + ")");
            // Photo URL is the app's photo base URL followed by the profile picture name. The
            // placeholder shows while loading and again if the load fails, and the image is
            // cropped to a circle.
            Picasso.with(this)
                    .load(BoteApp.getInstance().getUserPhotoUrl() + rideDetails.getProfilePic())
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(driverImage);
        }
        // Recomputed for every type after the branches, so for requested rides too the no-rider
        // text follows whether any riders are attached.
        if (rideDetails.getRiderDetails() != null && rideDetails.getRiderDetails().size() != 0) {
            noRiderText.setVisibility(View.GONE);
        } else {
            noRiderText.setVisibility(View.VISIBLE);
        }
        // Listeners are attached whether or not the view is visible. Views set to GONE receive no
        // taps, so hidden actions stay unreachable.
        rateButton.setOnClickListener(this);
        startRideLayout.setOnClickListener(this);
        flagLayout.setOnClickListener(this);
        cancelRideButton.setOnClickListener(this);
        driverImage.setOnClickListener(this);

        // One row is appended per rider in list order. A null list adds none.
        if (rideDetails.getRiderDetails() != null) {
            for (final InnerRide rider : rideDetails.getRiderDetails()) {
                addRiderView(rider);
            }
        }
        // Only transactions check existing reviews, because only they show the rate button.
        if (rideType.equals("requested_transaction")) {
            checkIfReviewed();
        }
    }

    /**
     * Inflated with a null parent, so layout_* attributes on the row's root are not applied and
     * addView later gives it default parameters. Tapping the user info opens the profile with the
     * "rider_detail" extra, while the driver image uses "driver_detail".
     */
    void addRiderView(final InnerRide rider) {
        View riderView = LayoutInflater.from(this).inflate(R.layout.item_rider_details, null);
        ((LinearLayout) riderView.findViewById(R.id.llUserInfo)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent riderDetail = new Intent(RideDetailActivity.this, UserDetailsActivity.class);
                riderDetail.putExtra("rider_detail", rider);
                startActivity(riderDetail);
            }
        });
        ((TextView) riderView.findViewById(R.id.tvName)).setText(rider.getRiderName());
        ((TextView) riderView.findViewById(R.id.tvGender)).setText(BoteApp.getInstance().getGenderLabel(rider.getRiderGender()));
        ((TextView) riderView.findViewById(R.id.tvRating)).setText("" + rider.getAverageRating());
        ImageView riderImage = (ImageView) riderView.findViewById(R.id.ivRiderImage);
        Picasso.with(this)
                .load(BoteApp.getInstance().getUserPhotoUrl() + rider.getProfilePic())
                .transform(new CircleTransform())
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_placeholder)
                .into(riderImage);
        // Rows accumulate in riderLayout, so each call adds one more row beneath the earlier ones.
        riderLayout.addView(riderView);
    }

    /**
     * The title is the same for all ride types.
     */
    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_requested_ride_detail));
    }

    /**
     * Dispatches by comparing the tapped view with the stored fields. Each branch matches a
     * different view, so at most one action runs per tap.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(rateButton)) {
            Intent rate = new Intent(RideDetailActivity.this, RateUserActivity.class);
            rate.putExtra("user_name", rideDetails.getDriverName());
            rate.putExtra("user_profile_pic", rideDetails.getProfilePic());
            // The rating screen receives every id as a string, with the user type fixed to "1" and
            // the driver as the one being rated. The button state here changes only through
            // ratedReceiver or checkIfReviewed, not through a result from that screen.
            rate.putExtra("user_type", "1");
            rate.putExtra("taker_id", "" + rideDetails.getDriverId());
            rate.putExtra("ride_id", "" + rideDetails.getRideId());
            startActivity(rate);
        } else if (v.equals(startRideLayout)) {
            startRide("" + rideDetails.getRideId());
        } else if (v.equals(flagLayout)) {
            // The report targets the driver and carries this ride's rider-link id and the driver's
            // name for the dialog.
            showReportDialog("" + rideDetails.getRideRiderId(), "" + rideDetails.getDriverId(), rideDetails.getDriverName());
        } else if (v.equals(cancelRideButton)) {
            // Requested rides cancel the rider's place by its rideRiderId, and offered rides
            // cancel the whole ride by its ride id. Other types do nothing here.
            if (rideType.equals("requested_ride"))
                confirmRiderCancel(rideDetails.getRideRiderId());
            else if (rideType.equals("offerer_ride"))
                confirmDriverCancel(rideDetails.getRideId());
        } else if (v.equals(driverImage)) {
            Intent driverDetailIntent = new Intent(RideDetailActivity.this, UserDetailsActivity.class);
            driverDetailIntent.putExtra("driver_detail", rideDetails);
            startActivity(driverDetailIntent);
        }
    }

    /**
     * Does nothing when DialogUtils reports no network. Otherwise it clears any earlier error and
     * posts the ride id together with latitude and longitude both sent as "0".
     */
    void startRide(final String rideId) {
        if (!DialogUtils.isNetworkUnavailable(RideDetailActivity.this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            if (errorMessage.getVisibility() == View.VISIBLE) errorMessage.setVisibility(View.GONE);
            Map<String, String> params = new HashMap<>();
            params.put("rideId", rideId);
            params.put("driverLatitude", "" + 0);
            params.put("driverLongitude", "" + 0);
            Call<SimpleResult> call = ApiClient.getService(this).startRide(params);
            call.enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    // Progress is hidden before the body is inspected, so it closes even when the
                    // body is null and nothing else is shown.
                    hideProgress();
                    SimpleResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            String message = result.getMessage();
                            // On success the alert's OK writes ride_id and ride_type "O" to
                            // preferences before starting HomeActivity, so the values are saved
                            // before the next screen opens.
                            DialogUtils.showAlertDialog(RideDetailActivity.this, null, message, getString(R.string.ok), null, new ToggleCallback() {
                                @Override
                                public void onFirst() {
                                    SharedPreferencesHelper helper = BoteApp.getInstance().getPrefs();
                                    helper.putString("ride_id", rideId);
                                    helper.putString("ride_type", "O");
                                    Intent home = new Intent(RideDetailActivity.this, HomeActivity.class);
                                    // If HomeActivity is already in the task, CLEAR_TOP removes
                                    // the activities above it instead of stacking a new copy on
                                    // top. The finish call then closes this screen.
                                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(home);
                                    finish();
                                }

                                @Override
                                public void onSecond() {

                                }
                            });
                        } else {
                            String message = result.getMessage();
                            // A refusal from the server keeps the user on this screen with the
                            // server's message shown inline.
                            errorMessage.setText(message);
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    // Transport failures show the throwable's message in the same inline error
                    // view.
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                    hideProgress();
                }
            });
        }
    }


    /**
     * Nothing is sent when the dialog opens. submitReport runs only when the dialog hands back the
     * typed message through onSuccessWithMessage, and the plain onSuccess callback does nothing.
     */
    void showReportDialog(final String rideRiderId, final String driverId, String driverName) {
        ReportUserDialog dialog = ReportUserDialog.newInstance(RideDetailActivity.this, driverName);
        dialog.show(getSupportFragmentManager(), "REPORT_DIALOG");
        dialog.setListener(new ResultListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onSuccessWithMessage(String message) {
                submitReport(rideRiderId, driverId, message);
            }
        });
    }

    /**
     * The ride id always comes from rideDetails, while the target and rider-link ids come from the
     * caller. Like startRide, it is skipped without network and clears an earlier inline error
     * first.
     */
    void submitReport(String rideRiderId, String toId, String message) {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            if (errorMessage.getVisibility() == View.VISIBLE) errorMessage.setVisibility(View.GONE);
            Map<String, String> params = new HashMap<>();
            params.put("rideId", "" + rideDetails.getRideId());
            params.put("toId", toId);
            params.put("rideRiderId", rideRiderId);
            params.put("message", message);
            Call<SimpleResult> call = ApiClient.getService(this).reportTrip(params);
            call.enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    SimpleResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            String apiMessage = result.getMessage();
                            // Confirming the success alert has no effect, so the screen stays open
                            // after a report.
                            DialogUtils.showAlertDialog(RideDetailActivity.this, null, apiMessage, getString(R.string.ok), null, new ToggleCallback() {
                                @Override
                                public void onFirst() {

                                }

                                @Override
                                public void onSecond() {

                                }
                            });
                        } else {
                            String apiMessage = result.getMessage();
                            errorMessage.setText(apiMessage);
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Only the "yes" choice reaches cancelRideAsDriver. Choosing "no" dismisses the dialog with no
     * request.
     */
    void confirmDriverCancel(final int rideId) {
        DialogUtils.showAlertDialog(this, null, getString(R.string.msg_cancel_ride), getString(R.string.btn_yes), getString(R.string.btn_no), new ToggleCallback() {

            @Override
            public void onFirst() {
                cancelRideAsDriver(rideId);
            }

            @Override
            public void onSecond() {

            }
        });
    }

    /**
     * Same confirmation as for drivers, except that "yes" cancels by the rider-link id.
     */
    void confirmRiderCancel(final int rideRiderId) {
        DialogUtils.showAlertDialog(this, null, getString(R.string.msg_cancel_ride), getString(R.string.btn_yes), getString(R.string.btn_no), new ToggleCallback() {

            @Override
            public void onFirst() {
                cancelRideAsRider(rideRiderId);
            }

            @Override
            public void onSecond() {

            }
        });
    }

    /**
     * Cancels the whole offered ride by its id, with both flags sent as "false". Unlike startRide,
     * errors appear in an alert rather than the inline error view.
     */
    void cancelRideAsDriver(final int rideId) {
        if (!DialogUtils.isNetworkUnavailable(RideDetailActivity.this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            Map<String, String> params = new HashMap<>();
            params.put("rideId", "" + rideId);
            params.put("isReturning", "false");
            params.put("allRecuring", "false");
            Call<SimpleResult> call = ApiClient.getService(this).cancelRideByDriver(params);
            call.enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    SimpleResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            AppLog.logVerbose("driverCancelRideAPICall message " + result.getMessage());
                            // The "request_cancelled" broadcast goes out before finish, so local
                            // receivers elsewhere in the app hear about the cancellation as this
                            // screen closes.
                            Intent cancelRide = new Intent("request_cancelled");
                            LocalBroadcastManager.getInstance(RideDetailActivity.this).sendBroadcast(cancelRide);
                            finish();
                        } else {
                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(RideDetailActivity.this, null, message, getString(R.string.ok), null, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(RideDetailActivity.this, null, t.getMessage(), getString(R.string.ok), null, null);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Mirrors cancelRideAsDriver, but sends the rider-link id to the rider cancel endpoint and
     * logs under its own tag.
     */
    void cancelRideAsRider(int rideRiderId) {
        if (!DialogUtils.isNetworkUnavailable(RideDetailActivity.this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            Map<String, String> params = new HashMap<>();
            params.put("rideRiderId", "" + rideRiderId);
            params.put("isReturning", "false");
            params.put("allRecuring", "false");
            Call<SimpleResult> call = ApiClient.getService(this).cancelRideByRider(params);
            call.enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    SimpleResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            AppLog.logVerbose("riderCancelRideAPICall message " + result.getMessage());
                            // The same "request_cancelled" action is broadcast for both rider and
                            // driver cancellations.
                            Intent cancelRide = new Intent("request_cancelled");
                            LocalBroadcastManager.getInstance(RideDetailActivity.this).sendBroadcast(cancelRide);
                            finish();
                        } else {
                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(RideDetailActivity.this, null, message, getString(R.string.ok), null, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(RideDetailActivity.this, null, t.getMessage(), getString(R.string.ok), null, null);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Fetches all reviews for this ride and disables the rate button when one of them was written
     * by the stored user. For example, reviewers 7 and 12 with stored user 12 turn the button into
     * "rated" at the second entry. An empty list leaves it enabled.
     */
    void checkIfReviewed() {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            if (errorMessage.getVisibility() == View.VISIBLE) errorMessage.setVisibility(View.GONE);
            Map<String, String> params = new HashMap<>();
            params.put("rideId", "" + rideDetails.getRideId());
            Call<RideReviewResult> call = ApiClient.getService(this).getReviewsByRide(params);
            call.enqueue(new Callback<RideReviewResult>() {
                @Override
                public void onResponse(Call<RideReviewResult> call, Response<RideReviewResult> response) {
                    hideProgress();
                    RideReviewResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            List<InnerRideReview> reviews = result.getData();
                            int userId = BoteApp.getInstance().getPrefs().getInt("user_id");
                            // Disable rating when the current user already reviewed this ride
                            for (InnerRideReview review : reviews) {
                                if (review.getReviewer() == userId) {
                                    AppLog.logVerbose("Reviewed");
                                    rateButton.setText(R.string.lbl_rated);
                                    rateButton.setEnabled(false);
                                    // The first match is enough, since the button state cannot
                                    // change further.
                                    break;
                                }
                            }

                        } else {
                            // A refused lookup leaves the button enabled and shows the server's
                            // message inline.
                            String apiMessage = result.getMessage();
                            errorMessage.setText(apiMessage);
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<RideReviewResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                    hideProgress();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the broadcast manager would keep a reference to the receiver and through
        // it to this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ratedReceiver);
    }
}
