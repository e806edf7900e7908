/*
 * Hosts the profile screen's four sections (about, licence, vehicle, ID) and swaps the matching
 * child fragment into the profile container through the child fragment manager. Tapping a section
 * layout calls its show method, which does nothing if that section's tag is already current.
 * Otherwise it marks only that section's icon as selected, creates a new child fragment and
 * replaces the previous one without adding to the back stack. currentTag is the shared state that
 * records which section is shown. The fragment also contributes an edit item to the options menu.
 */
package com.altevo.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altevo.panama.R;

public class ProfileFragment extends Fragment implements View.OnClickListener{
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Kept as a field but only used within a single showFragment call.
     */
    private FragmentTransaction transaction;

    private ImageView aboutIcon;
    private ImageView licenceIcon;
    private ImageView vehicleIcon;
    private ImageView idIcon;

    private LinearLayout aboutLayout;
    private LinearLayout licenceLayout;
    private LinearLayout vehicleLayout;
    private LinearLayout idLayout;
    /**
     * Starts empty so the first showAbout call always passes the tag check.
     */
    private String currentTag = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        context = getActivity();
        bindViews(view);
        // Without this, onCreateOptionsMenu would not be called and the edit item would not
        // appear.
        setHasOptionsMenu(true);
        return view;
    }


    public void bindViews(View view){
        // The child manager is used because the sections live inside this fragment's own layout.
        fragmentManager = getChildFragmentManager();

        aboutIcon = (ImageView)view.findViewById(R.id.ivAbout);
        licenceIcon = (ImageView)view.findViewById(R.id.ivLicence);
        vehicleIcon = (ImageView)view.findViewById(R.id.ivVehicle);
        idIcon = (ImageView)view.findViewById(R.id.ivID);

        aboutLayout = (LinearLayout)view.findViewById(R.id.llAbout);
        licenceLayout = (LinearLayout)view.findViewById(R.id.llLicence);
        vehicleLayout = (LinearLayout)view.findViewById(R.id.llVehicle);
        idLayout = (LinearLayout)view.findViewById(R.id.llID);

        // This fragment is the click listener for all four section layouts; onClick tells them
        // apart.
        aboutLayout.setOnClickListener(this);
        licenceLayout.setOnClickListener(this);
        vehicleLayout.setOnClickListener(this);
        idLayout.setOnClickListener(this);

        // About is the section shown first whenever bindViews runs.
        showAbout();
    }

    void showAbout(){
        // The section tags are the localized menu strings, so the same resource is used for both
        // the check and the transaction tag.
        if(!currentTag.equals(getString(R.string.menu_about))){
            // Exactly one icon is selected, so the selected state marks the active section.
            aboutIcon.setSelected(true);
            licenceIcon.setSelected(false);
            vehicleIcon.setSelected(false);
            idIcon.setSelected(false);
            // Each switch builds a fresh fragment with an empty argument bundle, so the section
            // reloads from preferences.
            AboutProfileFragment aboutFragment = new AboutProfileFragment();
            Bundle args = new Bundle();
            aboutFragment.setArguments(args);
            showFragment(aboutFragment, getString(R.string.menu_about), false);
        }
    }
    void showLicence(){
        if(!currentTag.equals(getString(R.string.menu_licence))){
            aboutIcon.setSelected(false);
            licenceIcon.setSelected(true);
            vehicleIcon.setSelected(false);
            idIcon.setSelected(false);
            LicenseProfileFragment licenseFragment = new LicenseProfileFragment();
            Bundle args = new Bundle();
            licenseFragment.setArguments(args);
            showFragment(licenseFragment, getString(R.string.menu_licence), false);
        }
    }
    void showVehicle(){
        if(!currentTag.equals(getString(R.string.menu_vehicle))){
            aboutIcon.setSelected(false);
            licenceIcon.setSelected(false);
            vehicleIcon.setSelected(true);
            idIcon.setSelected(false);
            VehicleProfileFragment vehicleFragment = new VehicleProfileFragment();
            Bundle args = new Bundle();
            vehicleFragment.setArguments(args);
            showFragment(vehicleFragment, getString(R.string.menu_vehicle), false);
        }

    }
    void showId(){
        if(!currentTag.equals(getString(R.string.menu_id))){
            aboutIcon.setSelected(false);
            licenceIcon.setSelected(false);
            vehicleIcon.setSelected(false);
            idIcon.setSelected(true);
            IdProfileFragment idFragment = new IdProfileFragment();
            Bundle args = new Bundle();
            idFragment.setArguments(args);
            showFragment(idFragment, getString(R.string.menu_id), false);
        }
    }

    /**
     * replace removes the current child, whose onDestroyView unregisters its receiver, so only the
     * visible section reacts to "on_edit_click". Every caller passes false, so Back does not step
     * through sections.
     */
    private void showFragment(Fragment fragment, String tag, boolean addToBackStack){

        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_profile_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // commit runs asynchronously, but currentTag is updated at once, so a quick second tap on
        // the same section is already ignored.
        transaction.commit();
        currentTag = tag;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_edit) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {


        // The clicked view is compared with each section layout; any other view is ignored.
        if(view.equals(aboutLayout)){
            showAbout();
        } else if(view.equals(vehicleLayout)){
            showVehicle();
        } else if(view.equals(licenceLayout)){
            showLicence();
        } else if(view.equals(idLayout)){
            showId();
        }

    }

}
