/*
 * Lets the user give another user a star rating and an optional comment for a ride. The target's
 * name, photo, user type, id and ride id all arrive as string extras. Tapping post first checks
 * that a rating was chosen, then submitRating sends the data. On success it broadcasts
 * "rated_successfully" locally with the ride id, the current user as reviewer, the reviewee and
 * the rating; OfferedTransactionActivity uses this to mark the rider as rated. The screen closes
 * when the success alert's first action fires.
 */
package com.altevo.transaction;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import retrofit2.Response;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.network.ApiClient;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.ToggleCallback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class RateUserActivity extends BaseActivity implements View.OnClickListener {

    private ImageView userPhoto;
    private TextView nameView;
    private RatingBar ratingBar;
    private TextView postRatingButton;
    private EditText commentInput;
    private ImageView backButton;
    private TextView actionBarTitle;
    private TextView errorMessage;
    private String userName;
    private String profilePic;
    private String userType;
    /**
     * takerId and rideId are sent as strings but parsed with Integer.parseInt for the broadcast,
     * so they must be numeric or that step throws NumberFormatException.
     */
    private String takerId;
    private String rideId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_user);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            userName = extra.getString("user_name");
            userType = extra.getString("user_type");
            profilePic = extra.getString("user_profile_pic");
            takerId = extra.getString("taker_id");
            rideId = extra.getString("ride_id");
        }

        initViews();
    }

    void initViews() {
        initActionBar();

        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);

        userPhoto = (ImageView) findViewById(R.id.ivUserPhoto);
        nameView = (TextView) findViewById(R.id.tvName);
        postRatingButton = (TextView) findViewById(R.id.tvPostRating);
        commentInput = (EditText) findViewById(R.id.edComment);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);

        // The bar starts at zero, so validation makes the user pick a rating.
        ratingBar.setRating(0.0f);

        Picasso.with(this)
                .load(BoteApp.getInstance().getUserPhotoUrl() + profilePic)
                .transform(new CircleTransform())
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(userPhoto);

        nameView.setText(userName);

        postRatingButton.setOnClickListener(this);

    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_rate_user));
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(postRatingButton)) {

            String error = getRatingError();
            // TextUtils.isEmpty treats both null and "" as no error.
            if (!TextUtils.isEmpty(error)) {
                errorMessage.setText(error);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                submitRating();
            }
        }
    }

    public String getRatingError() {
        // Zero means no rating was chosen; any nonzero value passes, and the empty string signals
        // success.
        if (ratingBar.getRating() == 0.0) {
            return getString(R.string.alert_rating);
        }

        return "";
    }

    void submitRating() {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            // A previous validation or server error is hidden before the request starts.
            if (errorMessage.getVisibility() == View.VISIBLE)
                errorMessage.setVisibility(View.GONE);

            Map<String, String> params = new HashMap<>();
            params.put("rideId", rideId);
            params.put("takerId", takerId);
            params.put("userType", userType);
            // The float rating is cast to int, which truncates: 3.5 is sent as "3".
            params.put("rating", (int) ratingBar.getRating() + "");
            // The comment is trimmed and may be empty.
            params.put("comment", commentInput.getText().toString().trim());

            ApiClient.getService(this).rateUser(params).enqueue(new retrofit2.Callback<SimpleResult>() {
                @Override
                public void onResponse(retrofit2.Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    SimpleResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {

                            // The reviewer id comes from preferences; the receiver compares it
                            // with the same stored id.
                            int userId = BoteApp.getInstance().getPrefs().getInt("user_id");
                            Intent i = new Intent("rated_successfully");
                            i.putExtra("rideId", Integer.parseInt(rideId));
                            i.putExtra("reviewer", userId);
                            // The broadcast carries the same truncated rating that was sent to the
                            // server.
                            i.putExtra("rating", (int) ratingBar.getRating() + "");
                            i.putExtra("reviewee", Integer.parseInt(takerId));

                            LocalBroadcastManager.getInstance(RateUserActivity.this).sendBroadcast(i);

                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(RateUserActivity.this, null, message,
                                    getString(R.string.ok), null, new ToggleCallback() {
                                        @Override
                                        public void onFirst() {
                                            // Only the alert's first action finishes the activity,
                                            // so the screen stays open until the user
                                            // acknowledges.
                                            finish();
                                        }

                                        @Override
                                        public void onSecond() {

                                        }
                                    });
                        } else {
                            String message = result.getMessage();
                            // Server-side failures stay on screen inline, so the user can change
                            // the rating and post again.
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
                    hideProgress();
                }
            });
        }
    }
}
