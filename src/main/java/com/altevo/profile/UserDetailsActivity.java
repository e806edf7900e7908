/*
 * Shows another ride participant's name, gender, rating and photo, and offers call and SMS actions
 * to their contact number. onCreate reads the Parcelable extras rider_detail and driver_detail;
 * initViews fills the views from the rider when present and otherwise from the driver. For a
 * driver, empty driver-specific rating and picture fields fall back to the general ones. initViews
 * stores contactNumber, and onClick uses it for the dial and message intents.
 */
package com.altevo.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.network.result.InnerRide;
import com.altevo.panama.R;
import com.altevo.utils.CircleTransform;
import com.squareup.picasso.Picasso;

public class UserDetailsActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView, errorView;
    private ImageView backButton, callButton, messageButton;
    private TextView nameView, genderView, ratingView;
    private ImageView avatarView;
    private InnerRide riderDetail, driverDetail;
    /**
     * Empty until initViews copies the number from the rider or the driver.
     */
    private String contactNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Both extras are read, but the rider takes priority in initViews.
            riderDetail = bundle.getParcelable("rider_detail");
            driverDetail = bundle.getParcelable("driver_detail");
        }

        initViews();
    }

    void initViews() {
        initToolbar();

        errorView = (TextView) findViewById(R.id.tvErrorMessage);
        errorView.setVisibility(View.GONE);

        nameView = (TextView) findViewById(R.id.tvName);
        genderView = (TextView) findViewById(R.id.tvGender);
        ratingView = (TextView) findViewById(R.id.tvRating);
        avatarView = (ImageView) findViewById(R.id.ivUserImage);
        callButton = (ImageView) findViewById(R.id.ivCall);
        messageButton = (ImageView) findViewById(R.id.ivSendMessage);

        if (riderDetail != null) {
            nameView.setText(riderDetail.getRiderName());
            // The gender value is turned into display text by BoteApp.getGenderLabel.
            genderView.setText(BoteApp.getInstance().getGenderLabel(riderDetail.getRiderGender()));
            ratingView.setText(riderDetail.getRiderAverageRating() + "");
            // Photo URL is the user photo base URL plus the picture name, cropped to a circle,
            // with the placeholder on load and on error.
            Picasso.with(UserDetailsActivity.this).load(BoteApp.getInstance().getUserPhotoUrl() + riderDetail.getProfilePic())
                    .transform(new CircleTransform()).placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder).into(avatarView);
            contactNumber = riderDetail.getContactNumber();
        } else {
            // The driver branch runs whenever no rider_detail extra was given.
            nameView.setText(driverDetail.getDriverName());
            genderView.setText(BoteApp.getInstance().getGenderLabel(driverDetail.getDriverGender()));

            // Defaults to the driver-specific values, replaced below when they are empty.
            String rating = driverDetail.getDriverAverageRating(), picUrl = driverDetail.getDriverProfilePic();
            if (TextUtils.isEmpty(driverDetail.getDriverAverageRating())) {
                // Fallback example: an empty driver rating and an average rating of 4.5 give the
                // text "4.5".
                rating = driverDetail.getAverageRating() + "";
            }

            if (TextUtils.isEmpty(driverDetail.getDriverProfilePic())) {
                // Falls back to the general profile picture when the driver-specific one is empty.
                picUrl = driverDetail.getProfilePic();
            }

            ratingView.setText(rating + "");
            Picasso.with(UserDetailsActivity.this).load(BoteApp.getInstance().getUserPhotoUrl() + picUrl)
                    .transform(new CircleTransform()).placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(avatarView);
            contactNumber = driverDetail.getContactNumber();
        }

        callButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
    }

    void initToolbar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tvActionBarTitle);
        titleView.setText(getString(R.string.title_activity_user_details));
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(callButton)) {
            // ACTION_DIAL opens the dialer with the number filled in and places no call, so it
            // needs no call permission.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + contactNumber));
            startActivity(dialIntent);
        } else if (view.equals(messageButton)) {
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            smsIntent.setType("vnd.android-dir/mms-sms");
            // ACTION_SENDTO with an sms: URI opens a messaging app addressed to the contact
            // number.
            smsIntent.setData(Uri.parse("sms:" + contactNumber));
            startActivity(smsIntent);
        }
    }
}
