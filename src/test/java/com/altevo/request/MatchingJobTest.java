package com.altevo.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.home.FindRideActivity;
import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchingJobTest extends AppTestCase {

    private static final String SENT = "Your request has been sent to the driver";
    private Backend.User rider;
    private Backend.Ride ride;
    /** Where the driver's ride starts; each test has its own town, as the server is shared. */
    private double lat, lng;

    /** A rider with a complete profile, and a driver offering a ride from lat,lng about 5 km north-east, leaving in 1 h. */
    private void driverOffersRide(String name, double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        Backend.User driver = user(name + "Driver", "Driver");
        driver.vehicle = new Backend.Vehicle();
        driver.vehicle.capacity = 4;
        driver.vehicle.model = "Corolla";
        driver.vehicle.plateNumber = "PA" + driver.id;
        rider = user(name + "Rider", "Rider");
        LocalDateTime leaving = LocalDateTime.now().plusHours(1);
        Map<String, String> p = new HashMap<>();
        p.put("rideType", "O");
        p.put("pickupAddress", "Plaza, Panama");
        p.put("pickupLatitude", "" + lat);
        p.put("pickupLongitude", "" + lng);
        p.put("dropoffAddress", "Airport, Tocumen");
        p.put("dropoffLatitude", "" + (lat + 0.03));
        p.put("dropoffLongitude", "" + (lng + 0.03));
        p.put("leavingDate", leaving.toLocalDate().toString());
        p.put("leavingTime", leaving.toLocalTime().withNano(0).toString());
        p.put("seats", "3");
        p.put("mapPoint[0]", "Plaza, Panama%%" + lat + "%%" + lng + "%%0%%0%%0.0");
        p.put("mapPoint[1]", "Airport, Tocumen%%" + (lat + 0.03) + "%%" + (lng + 0.03) + "%%4700%%7%%6.5");
        server.backend().handle("addUpdateRideSetting", p, session(driver));
        ride = server.rides().get(server.rides().size() - 1);
    }

    private static Backend.User user(String name, String lastName) {
        Backend.User u = registerUser(name + "@matching.example.com", "6" + (1000000 + Math.abs(name.hashCode() % 8999999)));
        u.firstName = name;
        u.lastName = lastName;
        u.profilePic = u.id + "_IMG.png";
        u.idCard = u.id + "_ID.png";
        return u;
    }

    private static String session(Backend.User u) {
        Map<String, String> p = new HashMap<>();
        p.put("j_username", u.email);
        p.put("j_password", u.password);
        return server.backend().handle("j_spring_security_check", p, null).setCookie;
    }

    private static void pick(Activity screen, int field, String name, double lat, double lng) {
        screen.findViewById(field).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
                PlaceAutocomplete.resultIntent(name, name + ", Panama", lat, lng));
    }

    /** The rider finds a ride now from Home, near the driver's route, and lands on the matches. */
    private MatchingDriversActivity findRide() {
        HomeActivity home = follow(follow(signIn(rider)));
        home.findViewById(R.id.flFindRide).performClick();
        FindRideActivity find = follow(home);
        pick(find, R.id.tvPickupLocation, "Bella Vista", lat + 0.001, lng);
        pick(find, R.id.tvDropOffLocation, "Tocumen", lat + 0.029, lng + 0.03);
        find.findViewById(R.id.flFindRide).performClick();
        waitFor(find::isFinishing);
        MatchingDriversActivity matching = follow(find);
        waitFor(() -> matching.findViewById(R.id.lvDrivers).getVisibility() == View.VISIBLE);
        return matching;
    }

    private static GoogleMap map(MatchingDriversActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mMapFragment))
                .getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static View row(Activity screen, int list, int position) {
        ListView view = screen.findViewById(list);
        shadowOf(view).populateItems();
        return view.getChildAt(position);
    }

    /** Answers the confirmation with its OK button. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Backend.RideRequest sentRequest() {
        for (Backend.RideRequest q : server.backend().requests()) {
            if (q.rideId == ride.id) {
                return q;
            }
        }
        return null;
    }

    @Test
    public void browsesMatchingDriversInListAndMap() {
        driverOffersRide("browse33", 8.40, -82.40);
        MatchingDriversActivity matching = findRide();

        View first = row(matching, R.id.lvDrivers, 0);
        assertEquals("browse33Driver Driver", ((TextView) first.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Corolla (PA" + ride.driverId + ")",
                ((TextView) first.findViewById(R.id.tvVehicleModel)).getText().toString());
        assertEquals("6.50", ((TextView) first.findViewById(R.id.tvEstimatedCost)).getText().toString());

        GoogleMap map = map(matching);
        waitFor(() -> !map.getPolylines().isEmpty());
        List<Marker> markers = map.getMarkers();
        assertEquals(3, markers.size());
        assertEquals("" + ride.id, markers.get(2).getTag());
        assertEquals(lat, markers.get(2).getPosition().latitude, 0);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(lat + 0.001, route.get(0).latitude, 1e-9);
        assertEquals(lng, route.get(1).longitude, 1e-5);
        assertEquals(lat + 0.029, route.get(route.size() - 1).latitude, 1e-5);

        matching.findViewById(R.id.ivListMap).performClick();
        assertEquals(View.GONE, matching.findViewById(R.id.lvDrivers).getVisibility());
    }

    @Test
    public void saysSoWhenNoDriverMatches() {
        rider = user("none33Rider", "Rider");
        lat = 8.20;
        lng = -82.80;
        MatchingDriversActivity matching = findRide();

        assertEquals(View.VISIBLE, matching.findViewById(R.id.tvNoData).getVisibility());
        assertEquals(matching.getString(R.string.alert_find_driver), shownMessage());
        assertTrue(map(matching).getMarkers().isEmpty());
    }

    @Test
    public void sendsRequestFromMarkerDialog() {
        driverOffersRide("marker34", 8.60, -82.40);
        MatchingDriversActivity matching = findRide();
        GoogleMap map = map(matching);
        map.clickMarker(map.getMarkers().get(2));
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) matching.getSupportFragmentManager().findFragmentByTag("New Match Found Dialog");
        assertEquals("marker34Driver Driver", ((TextView) dialog.getView().findViewById(R.id.tvName)).getText().toString());
        dialog.getView().findViewById(R.id.flSendRequest).performClick();
        waitFor(() -> SENT.equals(shownMessage()));
        confirm();

        assertTrue(matching.isFinishing());
        Backend.RideRequest q = sentRequest();
        assertEquals("PENDING", q.status);
        assertEquals(rider.id, server.bookings().stream().filter(b -> b.id == q.bookingId).findFirst().get().riderId);
    }

    @Test
    public void searchesDriversAgainForSentRequest() {
        driverOffersRide("again42", 8.80, -82.40);
        LocalDateTime leaving = LocalDateTime.now().plusHours(1);
        Map<String, String> p = new HashMap<>();
        p.put("rideType", "R");
        p.put("pickupAddress", "Bella Vista, Panama");
        p.put("pickupLatitude", "" + (lat + 0.001));
        p.put("pickupLongitude", "" + lng);
        p.put("dropoffAddress", "Tocumen, Panama");
        p.put("dropoffLatitude", "" + (lat + 0.029));
        p.put("dropoffLongitude", "" + (lng + 0.03));
        p.put("leavingDate", leaving.toLocalDate().toString());
        p.put("leavingTime", leaving.toLocalTime().withNano(0).toString());
        p.put("seats", "1");
        server.backend().handle("addUpdateRideSetting", p, session(rider));

        HomeActivity home = follow(follow(signIn(rider)));
        home.findViewById(R.id.tvMyRequests).performClick();
        waitFor(() -> ((ListView) home.findViewById(R.id.lvMyRequests)).getAdapter().getCount() == 1);
        row(home, R.id.lvMyRequests, 0).findViewById(R.id.tvFindDriver).performClick();
        MatchingDriversActivity matching = follow(home);
        waitFor(() -> matching.findViewById(R.id.lvDrivers).getVisibility() == View.VISIBLE);
        row(matching, R.id.lvDrivers, 0).findViewById(R.id.tvSendRequest).performClick();
        waitFor(() -> SENT.equals(shownMessage()));
        confirm();

        assertTrue(matching.isFinishing());
        assertEquals("PENDING", sentRequest().status);
    }
}
