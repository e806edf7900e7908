/*
 * Covers the search for drivers. A driver offer is created directly on the stub server through
 * call, then the rider goes from Home through FindRideActivity to MatchingDriversActivity, whose
 * list, map and dialogs are checked. The fields rider, ride, lat, lng and matchingScreen are set
 * by driverOffersRide and findRide and read by the tests and by sentRequest. driverOffersRide must
 * therefore run first, unless a test sets rider, lat and lng itself. Every test uses its own
 * coordinates because the server is shared between tests.
 */
package com.altevo.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.altevo.AppTestCase;
import com.altevo.dialog.MatchFoundDialog;
import com.altevo.home.FindRideActivity;
import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.LocalDateTime;
import java.util.List;

public class MatchingJobTest extends AppTestCase {

    /**
     * The same confirmation text follows a request sent from a list row or from the marker dialog.
     */
    private static final String SENT = "Your request has been sent to the driver";
    private Backend.User rider;
    private Backend.Ride ride;
    /**
     * The controller is kept, not only the activity, so the restore test can pause, stop and save
     * the same instance.
     */
    private ActivityController<MatchingDriversActivity> matchingScreen;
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
        // The plate is built from the driver id, so the list line is predictably Corolla (PA
        // followed by the id).
        driver.vehicle.plateNumber = "PA" + driver.id;
        rider = user(name + "Rider", "Rider");
        // Date and time are sent as separate strings. withNano drops fractional seconds, so the
        // time prints as HH:mm:ss, or HH:mm when the seconds are also zero.
        LocalDateTime leaving = LocalDateTime.now().plusHours(1);
        // rideType O creates the offer. Each mapPoint value is a %%-separated record that begins
        // with address, latitude and longitude. The dropoff lies 0.03 degrees north and east of
        // the pickup.
        call(driver, "addUpdateRideSetting", "rideType", "O",
                "pickupAddress", "Plaza, Panama", "pickupLatitude", "" + lat, "pickupLongitude", "" + lng,
                "dropoffAddress", "Airport, Tocumen", "dropoffLatitude", "" + (lat + 0.03),
                "dropoffLongitude", "" + (lng + 0.03),
                "leavingDate", leaving.toLocalDate().toString(), "leavingTime", leaving.toLocalTime().withNano(0).toString(),
                "seats", "3", "mapPoint[0]", "Plaza, Panama%%" + lat + "%%" + lng + "%%0%%0%%0.0",
                "mapPoint[1]", "Airport, Tocumen%%" + (lat + 0.03) + "%%" + (lng + 0.03) + "%%4700%%7%%6.5");
        // Takes the last ride on the server to be the one just added. This holds only while
        // nothing else adds a ride between the call and this line.
        ride = server.rides().get(server.rides().size() - 1);
    }

    private static Backend.User user(String name, String lastName) {
        // Builds the phone from the name hash. The remainder of hashCode mod 8999999 can be
        // negative, so Math.abs brings it into 0..8999998, and adding 1000000 always gives seven
        // digits after the leading 6. Two names can still collide.
        return completeUser(name + "@matching.example.com", "6" + (1000000 + Math.abs(name.hashCode() % 8999999)),
                name, lastName);
    }

    /** The rider finds a ride now from Home, near the driver's route, and lands on the matches. */
    private MatchingDriversActivity findRide() {
        HomeActivity home = openHome(rider);
        home.findViewById(R.id.flFindRide).performClick();
        FindRideActivity find = follow(home);
        // The rider's pickup is 0.001 degrees north of the driver's start, and the dropoff is
        // 0.001 degrees short of the driver's end, so the trip runs along the offered route.
        pickPlace(find, R.id.tvPickupLocation, "Bella Vista", "Bella Vista, Panama", lat + 0.001, lng);
        pickPlace(find, R.id.tvDropOffLocation, "Tocumen", "Tocumen, Panama", lat + 0.029, lng + 0.03);
        find.findViewById(R.id.flFindRide).performClick();
        // The search is asynchronous. The find screen finishing is the sign that the next screen
        // has been started, and only then is getNextStartedActivity meaningful.
        waitFor(find::isFinishing);
        matchingScreen = launch(shadowOf(find).getNextStartedActivity());
        MatchingDriversActivity matching = matchingScreen.get();
        // The list becomes visible once the results have loaded, so the rows and markers can be
        // read from here on.
        waitFor(() -> matching.findViewById(R.id.lvDrivers).getVisibility() == View.VISIBLE);
        return matching;
    }

    private Backend.RideRequest sentRequest() {
        // A linear search by ride id that returns null when the driver has no request. Callers
        // that read status therefore expect exactly one matching request.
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

        View first = row(matching.findViewById(R.id.lvDrivers), 0);
        assertEquals("browse33Driver Driver", text(first, R.id.tvName));
        assertEquals("Corolla (PA" + ride.driverId + ")", text(first, R.id.tvVehicleModel));
        assertEquals("6.50", text(first, R.id.tvEstimatedCost));

        GoogleMap map = map(matching);
        waitFor(() -> !map.getPolylines().isEmpty());
        List<Marker> markers = map.getMarkers();
        // Exactly three markers. The ride's marker is at index 2, tagged with the ride id as a
        // string and placed at the driver's start latitude.
        assertEquals(3, markers.size());
        assertEquals("" + ride.id, markers.get(2).getTag());
        assertEquals(lat, markers.get(2).getPosition().latitude, 0);
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The drawn route begins exactly at the rider's pickup. Its second point sits on the
        // driver's longitude, and its last point is near the rider's dropoff, hence the looser
        // 1e-5 tolerances.
        assertEquals(lat + 0.001, route.get(0).latitude, 1e-9);
        assertEquals(lng, route.get(1).longitude, 1e-5);
        assertEquals(lat + 0.029, route.get(route.size() - 1).latitude, 1e-5);

        // The list/map toggle hides the list entirely, as GONE rather than INVISIBLE.
        matching.findViewById(R.id.ivListMap).performClick();
        assertEquals(View.GONE, matching.findViewById(R.id.lvDrivers).getVisibility());
    }

    @Test
    public void saysSoWhenNoDriverMatches() {
        // No offer is created here. rider, lat and lng are set directly because findRide reads
        // them, and these coordinates hold no other test's ride.
        rider = user("none33Rider", "Rider");
        lat = 8.20;
        lng = -82.80;
        MatchingDriversActivity matching = findRide();

        assertEquals(View.VISIBLE, matching.findViewById(R.id.tvNoData).getVisibility());
        // An empty result both shows the no-data view and raises the alert_find_driver message,
        // and it leaves the map without markers.
        assertEquals(matching.getString(R.string.alert_find_driver), shownMessage());
        assertTrue(map(matching).getMarkers().isEmpty());
    }

    @Test
    public void sendsRequestFromMarkerDialog() {
        driverOffersRide("marker34", 8.60, -82.40);
        MatchingDriversActivity matching = findRide();
        GoogleMap map = map(matching);
        // Clicking the ride's marker opens the match dialog. Idling runs the fragment transaction
        // so the tag lookup finds it.
        map.clickMarker(map.getMarkers().get(2));
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) matching.getSupportFragmentManager().findFragmentByTag("New Match Found Dialog");
        assertEquals("marker34Driver Driver", text(dialog.getView(), R.id.tvName));
        dialog.getView().findViewById(R.id.flSendRequest).performClick();
        waitForMessage(SENT);
        tapOk();

        assertTrue(matching.isFinishing());
        Backend.RideRequest q = sentRequest();
        assertEquals("PENDING", q.status);
        // The request points at a booking, and that booking must belong to the rider who sent it.
        assertEquals(rider.id, booking(q.bookingId).riderId);
    }

    @Test
    public void showsMarkerDialogRestoredInANewProcess() throws IllegalAccessException {
        driverOffersRide("restore34", 8.70, -82.40);
        MatchingDriversActivity matching = findRide();
        GoogleMap map = map(matching);
        map.clickMarker(map.getMarkers().get(2));
        shadowOf(Looper.getMainLooper()).idle();

        Bundle saved = new Bundle();
        // The order pause, stop, save follows the Android lifecycle. The saved bundle carries the
        // fragment state, including the open dialog.
        matchingScreen.pause().stop().saveInstanceState(saved);
        // a new process, where the classes' static fields start empty
        for (Class<?> type : new Class<?>[]{MatchFoundDialog.class, Picasso.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only static non-final fields are cleared, so whatever these classes keep in
                // statics is gone, as in a new process.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The screen is rebuilt from the same intent plus the saved bundle. The restored dialog
        // must still show the driver's name without the statics it had before.
        MatchingDriversActivity restored = Robolectric.buildActivity(MatchingDriversActivity.class, matching.getIntent())
                .setup(saved).get();
        waitFor(() -> restored.findViewById(R.id.lvDrivers).getVisibility() == View.VISIBLE);

        DialogFragment dialog = (DialogFragment) restored.getSupportFragmentManager().findFragmentByTag("New Match Found Dialog");
        assertEquals("restore34Driver Driver", text(dialog.getView(), R.id.tvName));
    }

    @Test
    public void searchesDriversAgainForSentRequest() {
        driverOffersRide("again42", 8.80, -82.40);
        LocalDateTime leaving = LocalDateTime.now().plusHours(1);
        // rideType R creates the rider's own request, with one seat, matching the driver's route
        // from earlier in the test.
        call(rider, "addUpdateRideSetting", "rideType", "R",
                "pickupAddress", "Bella Vista, Panama", "pickupLatitude", "" + (lat + 0.001), "pickupLongitude", "" + lng,
                "dropoffAddress", "Tocumen, Panama", "dropoffLatitude", "" + (lat + 0.029),
                "dropoffLongitude", "" + (lng + 0.03),
                "leavingDate", leaving.toLocalDate().toString(), "leavingTime", leaving.toLocalTime().withNano(0).toString(),
                "seats", "1");

        HomeActivity home = openHome(rider);
        home.findViewById(R.id.tvMyRequests).performClick();
        // The wait ends only when the list holds exactly one row, the request created above.
        waitFor(() -> ((ListView) home.findViewById(R.id.lvMyRequests)).getAdapter().getCount() == 1);
        row(home.findViewById(R.id.lvMyRequests), 0).findViewById(R.id.tvFindDriver).performClick();
        MatchingDriversActivity matching = follow(home);
        waitFor(() -> matching.findViewById(R.id.lvDrivers).getVisibility() == View.VISIBLE);
        // This time the request is sent from the list row rather than from the marker dialog, and
        // it ends the same way.
        row(matching.findViewById(R.id.lvDrivers), 0).findViewById(R.id.tvSendRequest).performClick();
        waitForMessage(SENT);
        tapOk();

        assertTrue(matching.isFinishing());
        assertEquals("PENDING", sentRequest().status);
    }
}
