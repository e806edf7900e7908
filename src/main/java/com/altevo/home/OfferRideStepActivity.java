/*
 * Collects a fare for each leg of a ride offer, then either posts the offer at once or hands it to
 * ScheduleRideActivity so a time can be chosen. onCreate reads the route, seats, meeting points
 * and leg distances and durations from the launching intent. initViews then builds one fare row
 * per leg in meetingPointsLayout. Both buttons run validateInput over those rows first.
 * submitOffer turns the rows into a price list, pairs it with the pick-up, meeting and drop-off
 * points, and sends them with addOrUpdateRideSetting for one hour from now. The schedule path
 * passes the same price list on, and this screen closes with RESULT_OK once that screen returns
 * it.
 */
package com.altevo.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerMapPoint;
import com.altevo.network.result.RequestResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.SharedPreferencesHelper;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfferRideStepActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;

    private TextView titleView;
    private TextView errorView;

    private FrameLayout offerRideButton;
    private FrameLayout scheduleRideButton;

    private LinearLayout fareLayout;
    private LinearLayout meetingPointsLayout;

    private LatLng pickUpLatLng;
    private LatLng dropOffLatLng;
    private String  pickUpAddress;
    private String  dropOffAddress;

    private String pickUpName;
    private String dropOffName;

    private LatLng latLong;

    /**
     * Request code for ScheduleRideActivity; onActivityResult matches on it to pass that screen's
     * success up.
     */
    private int scheduleRequestCode = 105;

    /**
     * Used only until onCreate runs with extras; there, getInt returns 0 if the intent lacks
     * no_of_seats.
     */
    private int seats = 4;

    /**
     * Meeting points between pick-up and drop-off, in travel order. With n of them the screen
     * shows n+1 fare rows.
     */
    private ArrayList<InnerMapPoint> meetingPoints  = new ArrayList<>();

    /**
     * Per-leg distance and duration strings from the caller; only the last element of each is
     * read, for the drop-off point.
     */
    private ArrayList<String> distancePoints = new ArrayList<>();
    private ArrayList<String> durationPoints = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_ride_step);

        // Without extras the fields keep their defaults: empty lists, four seats and null
        // addresses, which validateInput reports before anything is sent.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            pickUpLatLng = extras.getParcelable("pick_up_lat_long");
            dropOffLatLng = extras.getParcelable("drop_off_lat_long");
            pickUpAddress = extras.getString("pick_up_address");
            dropOffAddress = extras.getString("drop_off_address");

            pickUpName = extras.getString("pick_up_name");
            dropOffName = extras.getString("drop_off_name");

            seats = extras.getInt("no_of_seats");
            meetingPoints = extras.getParcelableArrayList("meeting_points");
            latLong = extras.getParcelable("lat_long");

            distancePoints = extras.getStringArrayList("distance_points");
            durationPoints = extras.getStringArrayList("duration_points");

        }

        initViews();

    }
    /**
     * Must run after the extras are read, because meetingPoints decides between one row for the
     * whole trip and one row per leg.
     */
    void initViews(){
        initActionBar();

        errorView = (TextView)findViewById(R.id.tvErrorMessage);
        errorView.setVisibility(View.GONE);

        offerRideButton = (FrameLayout)findViewById(R.id.flOfferRide);
        scheduleRideButton = (FrameLayout)findViewById(R.id.flScheduleRide);
        fareLayout = (LinearLayout) findViewById(R.id.llFarePrice);
        fareLayout.setVisibility(View.GONE);
        meetingPointsLayout = (LinearLayout) findViewById(R.id.llMeetingPointFarePrice);

        offerRideButton.setOnClickListener(this);
        scheduleRideButton.setOnClickListener(this);

        if(meetingPoints.size() == 0){
            addSinglePriceRow();
        }
        else{
            addMeetingPointRows();
        }
    }
    void initActionBar(){
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        titleView = (TextView)findViewById(R.id.tvActionBarTitle);
        titleView.setText(getString(R.string.title_activity_offer_ride));
    }

    @Override
    public void onClick(View v) {
        // Both the offer and schedule buttons validate first and show only the first problem in
        // errorView; nothing is sent or started while a message is returned.
        if(v.equals(backButton)){
            finish();
        }
        else if(v.equals(offerRideButton)){

            final String error = validateInput();
            if(!TextUtils.isEmpty(error)){
                errorView.setText(error);
                errorView.setVisibility(View.VISIBLE);
            }
            else{
                submitOffer();
            }
        }
        else if(v.equals(scheduleRideButton)){
            final String error = validateInput();
            if(!TextUtils.isEmpty(error)){
                errorView.setText(error);
                errorView.setVisibility(View.VISIBLE);
            }
            else{



                // Index 0 is a zero fare for the pick-up point, so priceList.get(i) lines up with
                // the i-th route point the schedule screen builds. With two meeting points there
                // are three rows, and the list is "0", p1, p2, p3 for pick-up, m1, m2 and
                // drop-off.
                ArrayList<String> priceList = new ArrayList<>();
                priceList.add("0");
                for (int i = 0; i < meetingPointsLayout.getChildCount(); i++) {
                    EditText edPrice = (EditText) meetingPointsLayout.getChildAt(i).findViewById(R.id.edPrice);
                    // Only "$" and surrounding spaces are removed; the text goes on unparsed,
                    // since validateInput has already checked it is a number.
                    priceList.add(edPrice.getText().toString().replace("$", "").trim());
                    AppLog.logVerbose("edPrice " + edPrice.getText().toString().replace("$", "").trim());
                }


                Intent scheduleIntent = new Intent(this,ScheduleRideActivity.class);
                scheduleIntent.putExtra("pick_up_lat_long",pickUpLatLng );
                scheduleIntent.putExtra("drop_off_lat_long", dropOffLatLng);
                scheduleIntent.putExtra("pick_up_address", pickUpAddress);
                scheduleIntent.putExtra("drop_off_address", dropOffAddress);
                scheduleIntent.putExtra("no_of_seats", seats);
                // "O" makes the schedule screen show its offer button and send the offer_
                // preferences along with the map points.
                scheduleIntent.putExtra("ride_type", "O");
                scheduleIntent.putExtra("lat_long", latLong);

                scheduleIntent.putParcelableArrayListExtra("meeting_points", meetingPoints);
                scheduleIntent.putExtra("price_list", priceList);

                scheduleIntent.putExtra("distance_points",distancePoints);
                scheduleIntent.putExtra("duration_points",durationPoints);

                startActivityForResult(scheduleIntent, scheduleRequestCode);
            }

        }
    }
    /**
     * Builds the single fare row for a trip with no meeting points, labelled with both place
     * names. It adds nothing when either address is empty, which leaves meetingPointsLayout with
     * no rows.
     */
    void addSinglePriceRow(){
        if(TextUtils.isEmpty(pickUpAddress) || TextUtils.isEmpty(dropOffAddress)){
            return;
        }

        if(fareLayout.getVisibility() == View.GONE){
            fareLayout.setVisibility(View.VISIBLE);
        }
        // Clearing first keeps the layout at exactly one row if this runs again.
        meetingPointsLayout.removeAllViews();
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_meeting_point_price,null);
        String pointName ;

        // With language code "en" the label reads pickUpName + " to " + dropOffName; any other
        // code joins the names with " a ".
        String language  = BoteApp.getInstance().getPrefs().getString("language_code");

        if(language.equals("en")){
            pointName = pickUpName + " to " + dropOffName;
        }else{
            pointName = pickUpName + " a " + dropOffName;
        }
        TextView tvPointName = (TextView)itemView.findViewById(R.id.tvPointName);
        tvPointName.setText(pointName);
        meetingPointsLayout.addView(itemView);
    }
    /**
     * With n meeting points this adds n+1 rows: pick-up to the first point, each point to the
     * next, then the last point to drop-off. For points A and B the rows are pickUp to A, A to B,
     * and B to dropOff. It is reached only when meetingPoints is non-empty, which the final
     * get(size - 1) needs.
     */
    void addMeetingPointRows(){
        if(fareLayout.getVisibility() == View.GONE){
            fareLayout.setVisibility(View.VISIBLE);
        }
        meetingPointsLayout.removeAllViews();

        for (int i = 0; i < meetingPoints.size(); i++) {
            View itemView = LayoutInflater.from(this).inflate(R.layout.item_meeting_point_price,null);
            String pointName ;
            if(i == 0)
                pointName = pickUpName + " to " + meetingPoints.get(i).getName();
            else
                pointName = meetingPoints.get(i - 1).getName() + " to " + meetingPoints.get(i).getName();

            TextView tvPointName = (TextView)itemView.findViewById(R.id.tvPointName);
            tvPointName.setText(pointName);
            meetingPointsLayout.addView(itemView);
        }
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_meeting_point_price,null);
        String pointName = meetingPoints.get(meetingPoints.size() - 1).getName() + " to " + dropOffName;
        TextView tvPointName = (TextView)itemView.findViewById(R.id.tvPointName);
        tvPointName.setText(pointName);
        meetingPointsLayout.addView(itemView);
    }
    /**
     * Returns the first problem message, or "" when both addresses are set and every fare row holds
     * a number after removing "$" and spaces.
     */
    public String validateInput(){
        if(TextUtils.isEmpty(pickUpAddress)){
            return getString(R.string.alert_pickup_location);
        }
        else if(TextUtils.isEmpty(dropOffAddress)){
            return getString(R.string.alert_drop_off_location);
        }
        else{
            for (int i = 0; i < meetingPointsLayout.getChildCount(); i++) {
                EditText edPrice = (EditText) meetingPointsLayout.getChildAt(i).findViewById(R.id.edPrice);
                String priceValue = edPrice.getText().toString().replace("$", "").trim();
                if(TextUtils.isEmpty(priceValue)){
                    return getString(R.string.alert_meeting_points_price);
                }
                // The fare is sent through Float.parseFloat, so text such as "12,50" is refused here.
                try {
                    Float.parseFloat(priceValue);
                } catch (NumberFormatException e) {
                    return getString(R.string.alert_meeting_points_price);
                }
            }
        }
        return "";
    }

    /**
     * The network check returns before the progress dialog is shown, so there is nothing to hide
     * in that case. After that point, both callbacks hide the dialog.
     */
    void submitOffer(){

        if(DialogUtils.isNetworkUnavailable(this))
            return;

        showProgress(getString(R.string.progress_msg_offer_ride));

        if (this.errorView.getVisibility() == View.VISIBLE)
            errorView.setVisibility(View.GONE);

        final Map<String, String> params = new HashMap<String, String>();

        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        Calendar current = Calendar.getInstance();
        // The leaving time is now plus one hour, split into a date and a time. At 23:30 this
        // yields the next day's date with the time 00:30:00.
        current.add(Calendar.HOUR,1);
        SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");
        String leavingDate =  sdf.format(current.getTime());
        sdf = new SimpleDateFormat("HH:mm:ss");
        String leavingTime =  sdf.format(current.getTime());


        // Only the values sent are encoded: the stored addresses stay plain for a retry, the
        // schedule screen and the map points below, which encode their own.
        String pickupAddressParam = pickUpAddress, dropoffAddressParam = dropOffAddress;
        try {
            pickupAddressParam = URLEncoder.encode(pickUpAddress,"UTF-8");
            dropoffAddressParam = URLEncoder.encode(dropOffAddress,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("pickupAddress", pickupAddressParam);
        params.put("pickupLatitude", "" + pickUpLatLng.latitude);
        params.put("pickupLongitude", "" + pickUpLatLng.longitude);
        params.put("dropoffAddress", dropoffAddressParam);
        params.put("dropoffLatitude", "" + dropOffLatLng.latitude);
        params.put("dropoffLongitude", "" + dropOffLatLng.longitude);
        params.put("leavingDate",leavingDate);
        params.put("leavingTime",leavingTime);
        // The stored choice is text such as "30 Minutes"; removing the word and trimming sends
        // "30".
        params.put("flexiblityTime", prefs.getStringOrDefault("offer_flexibility_time", "30 Minutes").replace("Minutes", "").trim());
        params.put("isReturn", "false");
        params.put("rideType", "O");
        params.put("seats", "" + seats);
        // Booleans go out as "true" or "false"; each preference defaults to true, and gender to
        // "A", when nothing is stored.
        params.put("acPreference", "" + prefs.getBooleanOrDefault("offer_ac_preference", true));
        params.put("musicPreference", "" + prefs.getBooleanOrDefault("offer_music_preference", true));
        params.put("genderPreference", prefs.getStringOrDefault("offer_gender_preference", "A"));

        // Built the same way as in onClick: a leading "0" for pick-up, then one entry per fare row
        // in display order.
        ArrayList<String> priceList = new ArrayList<>();
        priceList.add("0");
        for (int i = 0; i < meetingPointsLayout.getChildCount(); i++) {
            EditText edPrice = (EditText) meetingPointsLayout.getChildAt(i).findViewById(R.id.edPrice);
            priceList.add(edPrice.getText().toString().replace("$", "").trim());
            AppLog.logVerbose("edPrice " + edPrice.getText().toString().replace("$", "").trim());
        }


        // pick-up point, meeting points, drop-off point
        ArrayList<InnerMapPoint> mapPoints = new ArrayList<>();
        // Meeting points keep their own distance and minute values. Pick-up is inserted at index 0
        // and drop-off is appended, so n meeting points give n+2 points against n+2 prices.
        mapPoints.addAll(meetingPoints);

        InnerMapPoint point;
        point = new InnerMapPoint();
        point.setAddress(pickUpAddress);
        point.setLatitude(pickUpLatLng.latitude);
        point.setLongitude(pickUpLatLng.longitude);
        point.setDistance("0");
        point.setMinute("0");
        mapPoints.add(0, point);

        point = new InnerMapPoint();
        point.setAddress(dropOffAddress);
        point.setLatitude(dropOffLatLng.latitude);
        point.setLongitude(dropOffLatLng.longitude);
        // The drop-off takes the last entry of each list as its distance and minutes, so both
        // lists must be non-empty here.
        point.setDistance(distancePoints.get(distancePoints.size()-1));
        point.setMinute(durationPoints.get(durationPoints.size()-1));
        mapPoints.add(point);

        for (int i=0;i<mapPoints.size();i++) {
            point = mapPoints.get(i);

            String mapPoint_data = null;

            try {
                // Each point is sent as address, latitude, longitude, distance, minutes and price
                // joined by "%%". The price goes through Float.parseFloat, so "12" goes out as
                // "12.0"; validateInput has refused text that is not a number.
                mapPoint_data = URLEncoder.encode(point.getAddress(), "UTF-8") + "%%"
                        + point.getLatitude() + "%%"
                        + point.getLongitude() + "%%"
                        + point.getDistance() + "%%"
                        + point.getMinute() + "%%"
                        + Float.parseFloat(priceList.get(i));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Keys run from mapPoint[0] to mapPoint[n+1] in travel order.
            String key = "mapPoint["+i+"]";
            params.put(key, mapPoint_data);

            AppLog.logVerbose("mapPoint Address " + point.getAddress());
        }

        Call<RequestResult> serverCall = ApiClient.getService(this).addOrUpdateRideSetting(params);

        // A 401 status hands off to onSessionExpired. A success result ends this screen with
        // RESULT_OK. A failure result or a transport error shows its message in errorView and
        // leaves the screen open for another try.
        serverCall.enqueue(new Callback<RequestResult>() {
            @Override
            public void onResponse(Call<RequestResult> call, Response<RequestResult> response) {
                hideProgress();
                RequestResult result = response.body();
                if(response.code() == 401){
                    onSessionExpired();
                }
                else if(response!= null && result != null){
                    if(result.isSuccess()){
                        AppLog.logVerbose("rideSettingId " + result.getRideSettingId());
                        setResult(Activity.RESULT_OK);
                        finish();

                    }
                    else{
                        String message = result.getMessage();
                        errorView.setText(message);
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<RequestResult> call, Throwable t) {
                AppLog.logVerbose("onFailure " + t.getMessage());
                errorView.setText(t.getMessage());
                errorView.setVisibility(View.VISIBLE);
                hideProgress();
            }
        });

    }
    /**
     * A successful schedule means the ride has been posted, so this screen closes too with
     * RESULT_OK. A cancelled schedule leaves it open with the fares as entered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if(requestCode == scheduleRequestCode){
                if(resultCode == Activity.RESULT_OK){

                    setResult(RESULT_OK);
                    finish();
            }
        }

    }

}
