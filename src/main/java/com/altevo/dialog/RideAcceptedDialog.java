/*
 * Shows the details of an accepted ride, read from one JSON string, and offers to call the driver
 * or track the ride. newInstance stores the JSON text under json_data. onCreateView parses it,
 * fills each view from its key, shows "-" for most missing keys, and attaches the call and track
 * handlers, which both read the same parsed object. Tracking saves the ride id and type in shared
 * preferences and hands them to the hosting HomeActivity before closing. The dialog is widened to
 * 90% of the visible screen width whether or not the JSON parses.
 */
package com.altevo.dialog;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DateFormatter;
import com.altevo.utils.SharedPreferencesHelper;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class RideAcceptedDialog extends DialogFragment {

    public RideAcceptedDialog() {

        super();
    }

    /**
     * Only the JSON text goes into the arguments. It is parsed again each time the view is
     * created.
     */
    public static RideAcceptedDialog newInstance(HomeActivity baseActivity, String jsonObject) {

        RideAcceptedDialog f = new RideAcceptedDialog();
        Bundle args = new Bundle();
        args.putString("json_data", jsonObject);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_accepted_request, null);
        Bundle args = getArguments();
        ImageView imgCall = (ImageView) view.findViewById(R.id.imgCall);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        TextView tvGender = (TextView) view.findViewById(R.id.tvGender);
        TextView tvRating = (TextView) view.findViewById(R.id.tvRating);
        TextView tvVehicleModel = (TextView) view.findViewById(R.id.tvVehicleModel);
        ImageView ivDriverImage = (ImageView) view.findViewById(R.id.ivDriverImage);
        TextView tvEstimatedCost = (TextView) view.findViewById(R.id.tvEstimatedCost);
        TextView tvPickupLocation = (TextView) view.findViewById(R.id.tvPickupLocation);
        TextView tvDropOffLocation = (TextView) view.findViewById(R.id.tvDropOffLocation);
        TextView tvDateTime = (TextView) view.findViewById(R.id.tvDateTime);
        FrameLayout flTrackRide = (FrameLayout) view.findViewById(R.id.flTrackRide);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

        try {

            // A parse failure jumps to the outer catch. The views then keep their layout values,
            // and neither click handler is attached.
            final JSONObject json = new JSONObject(args.getString("json_data"));
            System.out.println("diver==>"+json.optString("driverContactNumber"));

            if (json.has("name")) tvName.setText(json.getString("name"));
            else tvName.setText("-");

            if (json.has("gender"))
                tvGender.setText(BoteApp.getInstance().getGenderLabel(json.getString("gender")));
            else tvGender.setText("-");

            // The value is shown as it comes, after a dollar sign, so 12.50 becomes $12.50.
            if (json.has("estimatedCost"))
                tvEstimatedCost.setText("$" + json.getString("estimatedCost"));
            else tvEstimatedCost.setText("-");

            if (json.has("pickupLocation")) tvPickupLocation.setText(json.getString("pickupLocation"));
            else tvPickupLocation.setText("-");

            if (json.has("dropoffLocation")) tvDropOffLocation.setText(json.getString("dropoffLocation"));
            else tvDropOffLocation.setText("-");

            if (json.has("rating")) {
                tvRating.setText(json.getString("rating"));
                // Numeric text, e.g. "4.5", sets 4.5 on the bar; a missing rating or one that is
                // not a number, e.g. empty for a driver with no ratings yet, shows 0.
                ratingBar.setRating((float) json.optDouble("rating", 0));
            } else {
                tvRating.setText("-");
                ratingBar.setRating(0);
            }

            // A model M with a plate P gives "M (P)". With only a plate the text starts with a
            // space, and with neither the field is left empty rather than showing "-".
            String vehicleModelAndPlate = "";
            if (json.has("vehicleModel")) vehicleModelAndPlate = json.getString("vehicleModel");
            if (json.has("vehiclePlateNumber"))
                vehicleModelAndPlate += " (" + json.getString("vehiclePlateNumber") + ")";
            tvVehicleModel.setText(vehicleModelAndPlate);

            String dateTime = "";
            // Only the part before the first space is kept and converted from yyyy-MM-dd to
            // dd-MM-yyyy, so a value that also carries a time still formats.
            if (json.has("date"))
                dateTime = DateFormatter.reformatDate(json.getString("date").split(" ")[0], "yyyy-MM-dd", "dd-MM-yyyy");
            // The time is converted from the 24-hour pattern HH:mm:ss to the 12-hour pattern hh:mm
            // a and appended after a space. With no date key, the text therefore begins with that
            // space.
            if (json.has("time"))
                dateTime = dateTime + " " + DateFormatter.reformatDate(json.getString("time"), "HH:mm:ss", "hh:mm a");
            tvDateTime.setText(dateTime);

            // The photo URL is the base from getUserPhotoUrl followed by profilePic. The
            // placeholder shows while loading and on error, and without the key the image view
            // keeps its layout image.
            if (json.has("profilePic")) {

                Picasso.with(getActivity())
                        .load(BoteApp.getInstance().getUserPhotoUrl() + json.getString("profilePic"))
                        .transform(new CircleTransform())
                        .error(R.drawable.img_placeholder)
                        .placeholder(R.drawable.img_placeholder)
                        .into(ivDriverImage);
            }

            imgCall.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    try {
                        // The driver's number may come under driverContactNumber instead.
                        intent.setData(Uri.parse("tel:" + json.getString(json.has("driverContactNumber") ? "driverContactNumber" : "contactNumber")));
                    } catch (JSONException e) {
                        // If the number can't be read, the intent has no data and the dialer still
                        // opens, with no number.
                        e.printStackTrace();
                    }
                    RideAcceptedDialog.this.startActivity(intent);
                }
            });

            flTrackRide.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    try {

                        // The id and type are written to preferences first and then read back for
                        // loadRideDetails. The cast requires the host activity to be a
                        // HomeActivity.
                        SharedPreferencesHelper pref = BoteApp.getInstance().getPrefs();
                        pref.putString("ride_id", json.getString("rideId"));
                        pref.putString("ride_type", "R");
                        ((HomeActivity) getActivity()).loadRideDetails(pref.getString("ride_id"), pref.getString("ride_type"));
                        // Reached only when rideId was read. A missing rideId prints the error and
                        // leaves the dialog open.
                        RideAcceptedDialog.this.dismiss();

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                }
            });


        } catch (JSONException e) {

            e.printStackTrace();
        }

        // size the dialog to 90% of the visible screen width
        Rect displayRectangle = new Rect();
        Window window = getDialog().getWindow();
        // Fills the rectangle with the window's visible display area. For example, a
        // 1080-pixel-wide frame yields a minimum width of 972.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // A minimum width on the root view makes the dialog at least that wide.
        view.setMinimumWidth((int) (displayRectangle.width() * 0.9f));

        return view;
    }
}
