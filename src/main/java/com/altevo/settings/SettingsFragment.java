/*
 * Two identical groups of controls, one per prefix, are wired by the same helper. Every key is
 * therefore the prefix plus a fixed suffix: flexibility_time, ac_preference, music_preference or
 * gender_preference. Each control first shows the stored value or its default, then gets a
 * listener that writes back on every change; nothing waits for the screen to close. The account
 * block is shown or hidden once per view creation from the is_password flag.
 */
package com.altevo.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.panama.R;
import com.altevo.utils.SharedPreferencesHelper;

/**
 * The drawer's Settings. Writes the ride preferences that FindRideActivity (request_) and
 * OfferRideStepActivity / ScheduleRideActivity (offer_) send with each ride, showing the same
 * defaults they read: "30 Minutes", AC and music on, gender "A" (anyone). Also the way to
 * ChangePasswordActivity, for accounts that have a password (is_password; Facebook ones don't).
 */
public class SettingsFragment extends Fragment {
    private Context context;
    private SharedPreferencesHelper prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The host activity serves as the context for the dialog builder and for the password
        // screen's intent.
        context = getActivity();
        // The app-wide preference store; every read and write in this class goes through it.
        prefs = BoteApp.getInstance().getPrefs();

        bindPreferences(view, "request_", R.id.llRequestFlexibilityTime, R.id.tvRequestFlexibilityTime,
                R.id.cbRequestAcPreference, R.id.cbRequestMusicPreference, R.id.rgRequestGenderPreference,
                R.id.rbRequestGenderAny, R.id.rbRequestGenderMale, R.id.rbRequestGenderFemale);
        bindPreferences(view, "offer_", R.id.llOfferFlexibilityTime, R.id.tvOfferFlexibilityTime,
                R.id.cbOfferAcPreference, R.id.cbOfferMusicPreference, R.id.rgOfferGenderPreference,
                R.id.rbOfferGenderAny, R.id.rbOfferGenderMale, R.id.rbOfferGenderFemale);

        View accountLayout = view.findViewById(R.id.llAccount);
        // Read only here, so a change to is_password while this view exists shows only after the
        // view is recreated.
        accountLayout.setVisibility(prefs.getBoolean("is_password") ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tvChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ChangePasswordActivity.class));
            }
        });
        return view;
    }

    /**
     * Shows and saves one set of preferences; prefix is "request_" or "offer_". Each change is
     * stored at once.
     */
    void bindPreferences(View view, final String prefix, int flexibilityLayoutId, int flexibilityId,
                         int acId, int musicId, int genderGroupId,
                         final int anyId, final int maleId, final int femaleId) {
        final TextView flexibilityView = (TextView) view.findViewById(flexibilityId);
        // Shows the saved text, or "30 Minutes" before any choice is made. The saved value is the
        // option text itself, not an index.
        flexibilityView.setText(prefs.getStringOrDefault(prefix + "flexibility_time", "30 Minutes"));
        view.findViewById(flexibilityLayoutId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same choices as ScheduleRideActivity's flexibility dialog.
                final String[] options = getResources().getStringArray(R.array.select_flexibility_time);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.lbl_flexibility_in_time);
                // The dialog lists the same array that options holds, so which indexes options
                // directly; for example, which 1 is the array's second entry.
                builder.setItems(R.array.select_flexibility_time, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        flexibilityView.setText(options[which]);
                        // Saved right when the item is tapped, using the same string just shown in
                        // the label.
                        prefs.putString(prefix + "flexibility_time", options[which]);
                    }
                });
                builder.create().show();
            }
        });

        CheckBox acBox = (CheckBox) view.findViewById(acId);
        // setChecked runs before the listener is attached, so showing the default true does not
        // write it to the store.
        acBox.setChecked(prefs.getBooleanOrDefault(prefix + "ac_preference", true));
        acBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every tick; there is no confirm or undo step.
                prefs.putBoolean(prefix + "ac_preference", isChecked);
            }
        });

        CheckBox musicBox = (CheckBox) view.findViewById(musicId);
        // Same order as the AC box: restore the value first, then listen, so displaying it causes
        // no write.
        musicBox.setChecked(prefs.getBooleanOrDefault(prefix + "music_preference", true));
        musicBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean(prefix + "music_preference", isChecked);
            }
        });

        // "A" anyone, "M" male, "F" female: the values the server receives as genderPreference.
        RadioGroup genderGroup = (RadioGroup) view.findViewById(genderGroupId);
        // Any stored value other than "M" or "F", a missing one included, shows as Any.
        String gender = prefs.getStringOrDefault(prefix + "gender_preference", "A");
        if (gender.equals("M")) {
            genderGroup.check(maleId);
        } else if (gender.equals("F")) {
            genderGroup.check(femaleId);
        } else {
            // Only checked, not saved: an unexpected stored value stays in the store until the
            // user picks a button.
            genderGroup.check(anyId);
        }
        // Attached after the initial check, so restoring the saved choice does not trigger a
        // write.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == maleId) {
                    prefs.putString(prefix + "gender_preference", "M");
                } else if (checkedId == femaleId) {
                    prefs.putString(prefix + "gender_preference", "F");
                } else {
                    // Any id other than maleId or femaleId, normally anyId, saves "A". For
                    // example, checking the female button saves "F" and the male button saves "M".
                    prefs.putString(prefix + "gender_preference", "A");
                }
            }
        });
    }
}
