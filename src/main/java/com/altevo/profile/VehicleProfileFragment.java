/*
 * Shows the user's vehicle details, four photos (front, back, side, full) plus plate number,
 * model, brand name and make year, all read from shared preferences. It shares the other sections'
 * lifecycle: it loads while binding views, registers one local receiver for "on_edit_click" (opens
 * UpdateVehicleDetailsActivity with from_screen set to "my_profile") and "vehicle_detail_updated"
 * (reloads), and unregisters it in onDestroyView.
 */
package com.altevo.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.altevo.BoteApp;
import com.altevo.panama.R;
import com.altevo.utils.SharedPreferencesHelper;
import com.squareup.picasso.Picasso;

public class VehicleProfileFragment extends Fragment {

    private Context context;
    private ImageView frontImage;
    private ImageView backImage;
    private ImageView sideImage;
    private ImageView fullImage;
    private EditText plateNumberEdit;
    private EditText modelEdit;
    private EditText nameEdit;
    private EditText yearEdit;

    /**
     * Both registered actions arrive here, so the action string selects between editing and
     * reloading.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (intent.getAction().equals("on_edit_click")) {
                Intent intentVehicle = new Intent(VehicleProfileFragment.this.context,UpdateVehicleDetailsActivity.class);
                intentVehicle.putExtra("from_screen","my_profile");
                startActivity(intentVehicle);
            } else if (intent.getAction().equals("vehicle_detail_updated")) {
                loadVehicle();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_profile, container, false);
        // Assigned before bindViews because the four Picasso loads in loadVehicle need it.
        context = getActivity();
        bindViews(view);
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                new IntentFilter("on_edit_click"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                new IntentFilter("vehicle_detail_updated"));
        return view;
    }

    public void bindViews(View view){

        frontImage = (ImageView)view.findViewById(R.id.ivFrontImage);
        backImage = (ImageView)view.findViewById(R.id.ivBackImage);
        sideImage = (ImageView)view.findViewById( R.id.ivSideImage);
        fullImage = (ImageView)view.findViewById(R.id.ivFullImage);
        plateNumberEdit = (EditText)view.findViewById(R.id.edVehicleNumber);
        modelEdit = (EditText)view.findViewById(R.id.edVehicleModel);
        nameEdit = (EditText)view.findViewById(R.id.edVehicleName);
        yearEdit = (EditText)view.findViewById(R.id.edModelYear);

        // Fills all fields and images as soon as the views are bound.
        loadVehicle();

    }


    void loadVehicle(){
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        // Each photo URL is the vehicle photo base URL plus that photo's stored name. The four
        // requests are independent, so one failure only puts the placeholder in that one view.
        // Unlike the licence section, there is no empty-name check, so a missing name still goes
        // to Picasso and ends in the placeholder if the load fails.
        Picasso.with(context).load(BoteApp.getInstance()
                .getVehiclePhotoUrl() + prefs.getString("vehicle_front_image"))
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(frontImage);
        Picasso.with(context).load(BoteApp.getInstance()
                .getVehiclePhotoUrl() + prefs.getString("vehicle_back_image"))
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(backImage);
        Picasso.with(context).load(BoteApp.getInstance()
                .getVehiclePhotoUrl() + prefs.getString("vehicle_side_image"))
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(sideImage);
        Picasso.with(context).load(BoteApp.getInstance()
                .getVehiclePhotoUrl() + prefs.getString("vehicle_full_image"))
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(fullImage);

        // Text values are copied directly; empty ones stay blank rather than showing "-".
        plateNumberEdit.setText(prefs.getString("vehicle_plate_number"));
        modelEdit.setText(prefs.getString("vehicle_model"));
        nameEdit.setText(prefs.getString("vehicle_brand_name"));
        // The make year is stored as an int, and concatenating it with "" turns it into text, e.g.
        // 2018 becomes "2018".
        yearEdit.setText(""+prefs.getInt("vehicle_make_year"));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes both action registrations made in onCreateView, so a replaced section stops
        // opening the edit screen.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
    }

}
