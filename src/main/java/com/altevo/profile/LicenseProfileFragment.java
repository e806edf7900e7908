/*
 * Shows the user's driving licence image, holder name, number and expiry date from shared
 * preferences, using "-" wherever a stored value is empty. Like the other profile sections, it
 * loads while binding views, registers one local receiver for "on_edit_click" (opens
 * UpdateLicenseDetailsActivity) and "license_detail_updated" (reloads), and unregisters it in
 * onDestroyView.
 */
package com.altevo.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.altevo.BoteApp;
import com.altevo.panama.R;
import com.altevo.utils.SharedPreferencesHelper;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseProfileFragment extends Fragment {

    private Context context;
    private ImageView licenseImage;
    private EditText nameEdit;
    private EditText numberEdit;
    private EditText expiryEdit;
    /**
     * Both filters feed this receiver, so the action string decides between opening the edit
     * screen and refreshing the fields.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (intent.getAction().equals("on_edit_click")) {
                Intent intentLicense = new Intent(LicenseProfileFragment.this.context,UpdateLicenseDetailsActivity.class);
                intentLicense.putExtra("from_screen","my_profile");
                startActivity(intentLicense);
            } else if (intent.getAction().equals("license_detail_updated")) {
                loadLicense();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_licence_profile, container, false);
        // Needed before bindViews, since loadLicense uses it for Picasso.
        context = getActivity();
        bindViews(view);
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                new IntentFilter("on_edit_click"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                new IntentFilter("license_detail_updated"));
        return view;
    }

    public void bindViews(View view){

        licenseImage = (ImageView)view.findViewById(R.id.ivLicenceImage);
        nameEdit = (EditText)  view.findViewById(R.id.edName);
        numberEdit = (EditText) view.findViewById(R.id.edLicenseNumber);
        expiryEdit = (EditText) view.findViewById(R.id.edExpiryDate);
        // Loads immediately so the section shows stored values before any update arrives.
        loadLicense();
    }

    void loadLicense(){

        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        // An empty image name skips the network request and sets the placeholder directly;
        // otherwise the licence photo base URL plus the name is loaded, with the placeholder on
        // error.
        if(TextUtils.isEmpty(prefs.getString("license_image"))){
            licenseImage.setImageResource(R.drawable.img_placeholder);
        } else {
            Picasso.with(context).load(BoteApp.getInstance()
                    .getLicencePhotoUrl() + prefs.getString("license_image"))
                    .error(R.drawable.img_placeholder)
                    .placeholder(R.drawable.img_placeholder)
                    .into(licenseImage);
        }

        // The expiry is stored as yyyy-MM-dd text, as the update screen and the server give it. It
        // is parsed and shown again as yyyy-MM-dd; text that does not parse leaves the field as is.
        if(TextUtils.isEmpty(prefs.getString("license_expiry_date"))) {
            // An empty expiry shows "-" instead of a blank field.
            expiryEdit.setText("-");
        } else {
            try {
                // Parsing and formatting use the same pattern, default locale and time zone, so
                // the text is normalised: "2025-3-7" becomes "2025-03-07", trailing text such as
                // "2025-03-07T10:00" is dropped, and lenient parsing rolls "2025-13-01" over to
                // "2026-01-01".
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(prefs.getString("license_expiry_date"));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                expiryEdit.setText(sdf.format(date));
            }catch (java.text.ParseException e){
                e.printStackTrace();
            }

        }

        if(TextUtils.isEmpty(prefs.getString("license_name"))){
            // An empty name shows "-".
            nameEdit.setText("-");
        } else {
            nameEdit.setText(prefs.getString("license_name"));
        }

        if(TextUtils.isEmpty(prefs.getString("license_number"))){
            // An empty licence number likewise shows "-".
            numberEdit.setText("-");
        } else {
            numberEdit.setText(prefs.getString("license_number"));
        }



    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops both registrations so a replaced section no longer reacts to broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
    }

}
