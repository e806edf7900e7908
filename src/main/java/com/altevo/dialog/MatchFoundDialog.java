/*
 * Shows a matched ride in a dialog. The ride comes from one of two sources: a JSON string or an
 * InnerRide parcelable, and newInstance stores both in the fragment arguments. onCreateView reads
 * the arguments, fills the driver, cost, route, rating, vehicle and date fields, loads the driver
 * photo and wires the two buttons. The send button hands the ride id and ride-rider id to the
 * ItemActionListener. The cancel button only dismisses. The listener lives in a field, so
 * setListener has to be called on the instance that is shown.
 */
package com.altevo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.listener.ItemActionListener;
import com.altevo.network.result.InnerRide;
import com.altevo.panama.R;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DateFormatter;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchFoundDialog extends DialogFragment {

    /**
     * Held only in memory and not in the arguments, so it stays null until setListener is called.
     */
    private ItemActionListener listener;

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * A non-empty rideDetails wins, and innerRide is then never read. The Picasso loads use the
     * activity the dialog is attached to.
     */
    public static MatchFoundDialog newInstance(Context context, String rideDetails, InnerRide innerRide) {
        // The arguments bundle is the only data onCreateView reads. Both keys are always written,
        // and either value may be null.
        MatchFoundDialog matchFoundDialog = new MatchFoundDialog();
        Bundle args = new Bundle();
        args.putString("json_data", rideDetails);
        args.putParcelable("ride_details", innerRide);
        matchFoundDialog.setArguments(args);
        return matchFoundDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, so it is
        // done here, while the dialog has no view yet.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflated with no parent. The DialogFragment installs the returned view as the dialog's
        // content, and its width is raised at the end of this method.
        View llNewMatchFound = inflater.inflate(R.layout.dialog_new_match_found, null);
        Bundle args = getArguments();

        TextView tvName = (TextView) llNewMatchFound.findViewById(R.id.tvName);
        TextView tvGender = (TextView) llNewMatchFound.findViewById(R.id.tvGender);
        TextView tvRating = (TextView) llNewMatchFound.findViewById(R.id.tvRating);
        TextView tvVehicleModel = (TextView) llNewMatchFound.findViewById(R.id.tvVehicleModel);
        TextView tvEstimatedCost = (TextView) llNewMatchFound.findViewById(R.id.tvEstimatedCost);
        TextView tvPickupLocation = (TextView) llNewMatchFound.findViewById(R.id.tvPickupLocation);
        TextView tvDropOffLocation = (TextView) llNewMatchFound.findViewById(R.id.tvDropOffLocation);
        TextView tvDateTime = (TextView) llNewMatchFound.findViewById(R.id.tvDateTime);
        ImageView ivDriverImage = (ImageView) llNewMatchFound.findViewById(R.id.ivDriverImage);
        RatingBar ratingBar = (RatingBar) llNewMatchFound.findViewById(R.id.ratingBar);

        FrameLayout flCancelRequest = (FrameLayout) llNewMatchFound.findViewById(R.id.flCancelRequest);
        FrameLayout flSendRequest = (FrameLayout) llNewMatchFound.findViewById(R.id.flSendRequest);

        // Both ids default to empty strings, so a payload without them still passes two empty
        // strings to the listener on a send tap.
        String rideId = "";
        String rideRiderId = "";
        // An empty or missing json_data string selects the InnerRide branch below.
        if (!TextUtils.isEmpty(args.getString("json_data"))) {
            try {
                JSONObject object = new JSONObject(args.getString("json_data"));

                if (object.has("rideId"))
                    rideId = object.getString("rideId");
                if (object.has("rideRiderId"))
                    rideRiderId = object.getString("rideRiderId");

                // Each optional key falls back to a dash. getString also turns a JSON number into
                // its text, so numeric values are shown as they arrive.
                if (object.has("driverName"))
                    tvName.setText(object.getString("driverName"));
                else
                    tvName.setText("-");

                if (object.has("gender"))
                    tvGender.setText(BoteApp.getInstance().getGenderLabel(object.getString("gender")));
                else
                    tvGender.setText("-");

                // The cost gets a dollar sign in front and no rounding, e.g. 12.5 becomes $12.5.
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

                if (object.has("rating")) {
                    tvRating.setText(object.getString("rating"));
                    // A rating that is not a number, e.g. empty for a driver with no ratings yet,
                    // leaves the bar at 0.
                    ratingBar.setRating((float) object.optDouble("rating", 0));
                } else {
                    tvRating.setText("-");
                    ratingBar.setRating(0);
                }

                // The vehicle text has no dash fallback. With neither key the view is set to an
                // empty string, and with only a plate number it starts with a space, e.g. "
                // (ABC)".
                String vehicleName = "";
                if (object.has("vehicleModel"))
                    vehicleName = object.getString("vehicleModel");

                if (object.has("plateNumber"))
                    vehicleName += " (" + object.getString("plateNumber") + ")";

                tvVehicleModel.setText(vehicleName);

                String dateTime = "";
                // Only the part before the first space is reformatted as a date, so a value that
                // also carries a time keeps just its date part. With only a time present, the text
                // starts with a space.
                if (object.has("date"))
                    dateTime = DateFormatter.reformatDate(object.getString("date").split(" ")[0], "yyyy-MM-dd", "dd-MM-yyyy");
                if (object.has("time"))
                    dateTime = dateTime + " " + DateFormatter.reformatDate(object.getString("time"), "HH:mm:ss", "hh:mm a");

                tvDateTime.setText(dateTime);

                // Without profilePic the image view keeps the drawable the layout gives it. With
                // it, the URL is the app's photo base URL followed by the value.
                if (object.has("profilePic")) {
                    Picasso.with(getActivity()).load(BoteApp.getInstance().getUserPhotoUrl() + object.getString("profilePic")).transform(new CircleTransform())
                            .error(R.drawable.img_placeholder).placeholder(R.drawable.img_placeholder).into(ivDriverImage);
                }

                final String finalRideId = rideId;
                final String finalRideRiderId = rideRiderId;
                flSendRequest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A dialog the system recreated, e.g. after a rotation, has no listener, and
                        // the tap then does nothing.
                        if (listener != null)
                            listener.onItemPicked(finalRideId, finalRideRiderId);

                    }
                });

            } catch (JSONException e) {
                // On a parse error the trace is printed and the view is still returned, with only
                // the fields set before the failure filled in.
                e.printStackTrace();
            }
        } else {

            // This branch reads the parcelable without a null check and sets every field
            // unconditionally, with no dash fallback.
            final InnerRide innerRide = args.getParcelable("ride_details");

            // Appending an empty string turns each id into its text whatever its type, matching
            // the String ids of the JSON branch.
            final String finalRideId = innerRide.getRideId() + "";
            final String finalRideRiderId = innerRide.getRideRiderId() + "";

            tvName.setText(innerRide.getDriverName());
            tvGender.setText(BoteApp.getInstance().getGenderLabel(innerRide.getDriverGender()));
            tvEstimatedCost.setText("$" + innerRide.getEstimatedFare());

            tvVehicleModel.setText(innerRide.getModel() + " (" + innerRide.getPlateNumber() + ")");
            tvRating.setText(innerRide.getDriverAverageRating() + "");

            tvPickupLocation.setText(innerRide.getPickupLocation());
            tvDropOffLocation.setText(innerRide.getDropoffLocation());

            // Unlike the JSON branch, the leaving date is passed whole, with no split on a space.
            tvDateTime.setText(DateFormatter.reformatDate(innerRide.getLeavingDate(), "yyyy-MM-dd", "dd-MM-yyyy") + " " +
                    DateFormatter.reformatDate(innerRide.getLeavingTime(), "HH:mm:ss", "hh:mm a"));

            // The photo is always requested here, with the same base URL, CircleTransform and
            // placeholder as the JSON branch.
            Picasso.with(getActivity()).load(BoteApp.getInstance().getUserPhotoUrl() + innerRide.getDriverProfilePic()).transform(new CircleTransform())
                    .error(R.drawable.img_placeholder).placeholder(R.drawable.img_placeholder).into(ivDriverImage);

            flSendRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemPicked(finalRideId, finalRideRiderId);
                }
            });
        }

        // Cancel only dismisses, and the listener is not told.
        flCancelRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The content gets a minimum width of 90 percent of the window's visible frame, e.g. a
        // 1080 pixel frame gives 972. The cast drops any fraction.
        Rect displayRectangle = new Rect();
        getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        llNewMatchFound.setMinimumWidth((int) (displayRectangle.width() * .9f));
        return llNewMatchFound;
    }
}
