/*
 * Shows an incoming ride request parsed from a JSON string and lets the user accept or reject it.
 * newInstance stores the string in the arguments. onCreateView parses it, fills the rider's name
 * and seat count, gender, cost, route, rating and date, loads the photo, and wires both buttons to
 * the AcceptRejectListener with the ride id and ride-rider id. The listener lives in a field set
 * by setListener, not in the arguments.
 */
package com.altevo.dialog;

import android.content.Context;
import android.graphics.Rect;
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
import com.altevo.listener.AcceptRejectListener;
import com.altevo.panama.R;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DateFormatter;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class RideRequestDialog extends DialogFragment {

    /**
     * Stays null until setListener is called, and both button handlers check for that.
     */
    private AcceptRejectListener listener;

    public static RideRequestDialog newInstance(Context context, String rideDetails) {
        RideRequestDialog rideRequestDialog = new RideRequestDialog();
        Bundle args = new Bundle();
        args.putString("json_data", rideDetails);
        rideRequestDialog.setArguments(args);
        return rideRequestDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflated without a parent. Its minimum width is raised once the fields are filled.
        View llNewRideRequest = inflater.inflate(R.layout.dialog_new_ride_request, null);
        Bundle args = getArguments();

        TextView tvName = (TextView) llNewRideRequest.findViewById(R.id.tvName);
        TextView tvGender = (TextView) llNewRideRequest.findViewById(R.id.tvGender);
        TextView tvRating = (TextView) llNewRideRequest.findViewById(R.id.tvRating);
        TextView tvEstimatedCost = (TextView) llNewRideRequest.findViewById(R.id.tvEstimatedCost);
        TextView tvPickupLocation = (TextView) llNewRideRequest.findViewById(R.id.tvPickupLocation);
        TextView tvDropOffLocation = (TextView) llNewRideRequest.findViewById(R.id.tvDropOffLocation);
        TextView tvDateTime = (TextView) llNewRideRequest.findViewById(R.id.tvDateTime);
        ImageView ivRiderImage = (ImageView) llNewRideRequest.findViewById(R.id.ivRiderImage);

        FrameLayout flAcceptRide = (FrameLayout) llNewRideRequest.findViewById(R.id.flAcceptRide);
        FrameLayout flRejectRide = (FrameLayout) llNewRideRequest.findViewById(R.id.flRejectRide);
        RatingBar ratingBar = (RatingBar) llNewRideRequest.findViewById(R.id.ratingBar);

        try {
            // Unlike MatchFoundDialog there is no empty-string check here. A string that does not
            // parse jumps to the catch before any field is set.
            JSONObject object = new JSONObject(args.getString("json_data"));

            // Missing ids stay empty strings and are still passed to the listener on either tap.
            String rideId = "";
            String rideRiderId = "";

            if (object.has("rideId"))
                rideId = object.getString("rideId");
            if (object.has("rideRiderId"))
                rideRiderId = object.getString("rideRiderId");

            // Name and seats are shown only together, with no space before the bracket, e.g. name
            // N and seats 2 give N(2 seats). If either key is missing, the view shows a dash.
            if (object.has("name") && object.has("seats"))
                tvName.setText(object.getString("name") + "(" + object.getString("seats") + " seats)");
            else
                tvName.setText("-");

            if (object.has("gender"))
                tvGender.setText(BoteApp.getInstance().getGenderLabel(object.getString("gender")));
            else
                tvGender.setText("-");

            if (object.has("estimatedCost"))
                tvEstimatedCost.setText("$" + object.getString("estimatedCost"));
            else
                tvEstimatedCost.setText("-");

            if (object.has("pickupLocation"))
                tvPickupLocation.setText(object.getString("pickupLocation"));
            else
                tvPickupLocation.setText("-");

            if (object.has("dropoffLocation"))
                tvDropOffLocation.setText(object.getString("dropoffLocation"));
            else
                tvDropOffLocation.setText("-");

            // The text view shows the raw rating string, while the bar gets its numeric value.
            if (object.has("rating")) {
                tvRating.setText(object.getString("rating"));
                // A rating that is not a number, e.g. empty for a rider with no ratings yet, leaves
                // the bar at 0.
                ratingBar.setRating((float) object.optDouble("rating", 0));

            } else {
                tvRating.setText("-");
                ratingBar.setRating(0);
            }

            String dateTime = "";
            // Only the text before the first space is reformatted as a date. When only a time is
            // present, the result starts with a space.
            if (object.has("date"))
                dateTime = DateFormatter.reformatDate(object.getString("date").split(" ")[0], "yyyy-MM-dd", "dd-MM-yyyy");
            if (object.has("time"))
                dateTime = dateTime + " " + DateFormatter.reformatDate(object.getString("time"), "HH:mm:ss", "hh:mm a");

            tvDateTime.setText(dateTime);

            // The photo URL is the app's photo base URL plus this value. Without the key, the
            // image keeps the layout's drawable.
            if (object.has("profilePic")) {
                Picasso.with(getActivity()).load(BoteApp.getInstance().getUserPhotoUrl() + object.getString("profilePic")).transform(new CircleTransform())
                        .error(R.drawable.img_placeholder).placeholder(R.drawable.img_placeholder).into(ivRiderImage);
            }

            final String finalRideId = rideId;
            final String finalRideRiderId = rideRiderId;
            // Neither handler calls dismiss, so the dialog stays open after an accept or reject
            // tap.
            flAcceptRide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null)
                        listener.onAccept(finalRideId, finalRideRiderId);
                }
            });

            flRejectRide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null)
                        listener.onReject(finalRideId, finalRideRiderId);
                }
            });

        } catch (JSONException e) {
            // The trace is printed and the layout is still returned, with only the fields set
            // before the failure filled in.
            e.printStackTrace();
        }

        Rect displayRectangle = new Rect();
        getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // The minimum width is 90 percent of the visible frame width, e.g. 1080 pixels gives 972.
        llNewRideRequest.setMinimumWidth((int) (displayRectangle.width() * .9f));

        return llNewRideRequest;
    }

    public void setListener(AcceptRejectListener listener) {
        this.listener = listener;
    }
}
