/*
 * Shows the user's profile (photo, full name, gender label, nationality, city and state, date of
 * birth) from values stored in the app's shared preferences. onCreateView inflates the layout,
 * binds the views and loads the profile at once, then registers one receiver with the local
 * broadcast manager under two actions. "on_edit_click" opens EditProfileActivity, and
 * "user_profile_updated" reads the preferences again and refreshes every field. The receiver is
 * unregistered in onDestroyView, so it only reacts while this fragment's view exists.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.SharedPreferencesHelper;
import com.squareup.picasso.Picasso;

/**
 * About user profile view
 */
public class AboutProfileFragment extends Fragment {
    private Context context;
    private ImageView photoView;
    private TextView nameView;
    private TextView genderView;
    private TextView addressView;
    private TextView nationalityView;
    private TextView dobView;
    /**
     * One receiver serves both registered actions, so it branches on the action string; the Intent
     * is built from the fragment's stored context rather than the callback's parameter.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (intent.getAction().equals("on_edit_click")) {
                Intent intentProfile = new Intent(AboutProfileFragment.this.context,EditProfileActivity.class);
                startActivity(intentProfile);
            } else if (intent.getAction().equals("user_profile_updated")) {
                loadProfile();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_profile, container, false);
        // The context must be set before bindViews, because loadProfile hands it to Picasso, and
        // the same context is used later to register and unregister the receiver.
        context = getActivity();
        bindViews(view);
        // The same receiver is registered twice with separate filters; a single unregisterReceiver
        // call removes both registrations.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                new IntentFilter("on_edit_click"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                new IntentFilter("user_profile_updated"));
        return view;
    }

    public void bindViews(View view) {
        photoView = (ImageView) view.findViewById(R.id.ivUserPhoto);
        nameView = (TextView) view.findViewById(R.id.tvName);
        genderView = (TextView) view.findViewById(R.id.tvGender);

        nationalityView = (TextView) view.findViewById(R.id.tvNationality);
        addressView = (TextView) view.findViewById(R.id.tvAddress);
        dobView = (TextView) view.findViewById(R.id.tvDOB);

        // Loading here fills the view from stored values straight away, without waiting for an
        // update broadcast.
        loadProfile();

    }

    void loadProfile() {
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        // The image URL is the app's photo base URL followed by the stored picture name; the
        // placeholder shows while loading and also replaces the image when the load fails.
        Picasso.with(context).load(BoteApp.getInstance()
                .getUserPhotoUrl() + prefs.getString("user_profile_pic"))
                .transform(new CircleTransform())
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(photoView);

        // First and last name are joined with one space, e.g. "Ana" and "Ruiz" give "Ana Ruiz".
        nameView.setText(prefs.getString("first_name")
                + " " + prefs.getString("last_name"));
        // The stored gender value goes through the app's getGenderLabel before it is shown.
        genderView.setText(BoteApp.getInstance().getGenderLabel(
                prefs.getString("user_gender")));

        nationalityView.setText(prefs.getString("user_nationality"));
        // City and state are joined by a comma with no space, e.g. "Colon" and "Panama" give
        // "Colon,Panama".
        addressView.setText(prefs.getString("user_city")
                + "," + prefs.getString("user_state"));
        dobView.setText(prefs.getString("user_dob"));

        // Logs the full photo URL on every load, including reloads triggered by the update
        // broadcast.
        AppLog.logDebugAlways("PREF_USER_PROFILE_PIC " + BoteApp.getInstance()
                .getUserPhotoUrl() + prefs.getString("user_profile_pic"));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the two registrations in onCreateView, so a discarded view leaves no receiver
        // behind.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
    }

}
