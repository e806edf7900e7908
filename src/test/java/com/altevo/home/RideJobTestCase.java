package com.altevo.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** Steps the offer and find tests share: reaching Home with a position, Places, fares, schedule. */
abstract class RideJobTestCase extends AppTestCase {

    /** A new user with name, photo, ID card and a four-seat car: one who may offer and find rides. */
    static Backend.User registerDriver(String name) {
        Backend.User user = registerUser(name + "@rides.example.com", "6" + (1000000 + Math.abs(name.hashCode() % 8999999)));
        user.firstName = name;
        user.lastName = "Test";
        user.profilePic = user.id + "_IMG.png";
        user.idCard = user.id + "_ID.png";
        user.vehicle = new Backend.Vehicle();
        user.vehicle.capacity = 4;
        user.vehicle.model = "Corolla";
        user.vehicle.plateNumber = "AB" + user.id;
        return user;
    }

    /** Signs the user in, follows StartActivity to Home and reports the phone at lat,lng (none for NaN). */
    static HomeActivity openHome(Backend.User user, double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity home = follow(follow(signIn(user)));
        if (!Double.isNaN(lat)) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(lat);
            here.setLongitude(lng);
            here.setAccuracy(5);
            here.setTime(System.currentTimeMillis());
            LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).simulateLocation(here);
            waitFor(() -> !BoteApp.getInstance().getPrefs().getString("last_latitude").isEmpty());
        }
        return home;
    }

    /** Taps a place field and answers the Places screen with the given place. */
    static void pick(Activity screen, int field, String name, String address, double lat, double lng) {
        screen.findViewById(field).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
                PlaceAutocomplete.resultIntent(name, address, lat, lng));
    }

    /** The map the screen's map fragment drew on. */
    static GoogleMap map(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mMapFragment))
                .getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Types a fare into the row-th fare row of the offer step. */
    static void fare(Activity step, int row, String price) {
        LinearLayout rows = step.findViewById(R.id.llMeetingPointFarePrice);
        ((EditText) rows.getChildAt(row).findViewById(R.id.edPrice)).setText(price);
    }

    /** Picks date, time and the flexibility item through the schedule screen's dialogs. */
    static void schedule(Activity screen, LocalDate day, int hour, int minute, int flexibilityItem) {
        screen.findViewById(R.id.llDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.llTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.llFlexibilityTime).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, flexibilityItem, 0);
    }
}
