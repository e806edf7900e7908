/*
 * Lets the user pick a leaving date, time and flexibility for a ride, then posts it with
 * addOrUpdateRideSetting. The launching intent supplies the route, seats and ride type. For an
 * offer ("O") it also supplies the meeting points, per-leg prices and the last leg's distance and
 * duration. initViews fills the date and time fields with now plus one hour, shows the offer or
 * find button by ride type, and puts a pin at lat_long once the map is ready. The pickers only
 * rewrite the visible text, and submitRide reads the request back from those views.
 */
package com.altevo.home;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerMapPoint;
import com.altevo.network.result.RequestResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.SharedPreferencesHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScheduleRideActivity extends BaseActivity implements View.OnClickListener{
    private ImageView backButton;

    private TextView titleView;
    private TextView errorView;

    private TextView dateView;
    private TextView timeView;
    private TextView flexibilityView;

    private LinearLayout dateLayout;
    private LinearLayout timeLayout;
    private LinearLayout flexibilityLayout;

    private FrameLayout findRideButton;
    private FrameLayout offerRideButton;

    /**
     * Null until getMapAsync delivers the map; updateMapCamera is called only from that callback.
     */
    private GoogleMap map = null;

    private String rideType;
    private String pickUpAddress;
    private String dropOffAddress;
    private LatLng pickUpLatLng;
    private LatLng dropOffLatLng;
    private LatLng latLong;

    /**
     * Last values picked in the dialogs, with the month 0-based as Calendar gives it. Zero is read
     * as not yet set, so the first dialog opens on today or on the current time.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private int selectedHour;
    private int selectedMinute;

    private int seats = 4;

    private ArrayList<InnerMapPoint> meetingPoints  = new ArrayList<>();
    /**
     * priceList[0] is the pick-up's zero price and priceList[i] is the price of the leg ending at
     * the i-th point, so it has two more entries than meetingPoints.
     */
    private ArrayList<String> priceList  = new ArrayList<>();
    private String[] flexibilityOptions;

    /**
     * Only the last entry of each is used, for the drop-off point.
     */
    private ArrayList<String> distancePoints = new ArrayList<>();
    private ArrayList<String> durationPoints = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_ride);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            latLong = extras.getParcelable("lat_long");
            rideType = extras.getString("ride_type");
            pickUpLatLng = extras.getParcelable("pick_up_lat_long");
            dropOffLatLng = extras.getParcelable("drop_off_lat_long");
            pickUpAddress = extras.getString("pick_up_address");
            dropOffAddress = extras.getString("drop_off_address");

            // getInt returns 0 when no_of_seats is absent.
            seats = extras.getInt("no_of_seats");
            meetingPoints = extras.getParcelableArrayList("meeting_points");
            priceList = extras.getStringArrayList("price_list");

            distancePoints = extras.getStringArrayList("distance_points");
            durationPoints = extras.getStringArrayList("duration_points");
        }

        initViews();
    }

    void initViews(){
        initActionBar();

        errorView = (TextView)findViewById(R.id.tvErrorMessage);
        errorView.setVisibility(View.GONE);

        flexibilityOptions = getResources().getStringArray(R.array.select_flexibility_time);


        findRideButton = (FrameLayout) findViewById(R.id.flFindRide);
        offerRideButton = (FrameLayout)findViewById(R.id.flOfferRide);

        dateView = (TextView)findViewById(R.id.tvDate);
        timeView = (TextView)findViewById(R.id.tvTime);
        flexibilityView = (TextView)findViewById(R.id.tvFlexibilityTime);

        dateLayout = (LinearLayout)findViewById(R.id.llDate);
        timeLayout = (LinearLayout)findViewById(R.id.llTime);
        flexibilityLayout = (LinearLayout)findViewById(R.id.llFlexibilityTime);

        //Current date set
        Calendar current = Calendar.getInstance();
        // Preset to one hour ahead: 22:40 gives 23:40 today, and 23:20 gives 00:20 with the next
        // day's date.
        current.add(Calendar.HOUR,1);
        // Shown as dd-MM-yyyy. submitRide parses this exact pattern back, and the date picker
        // writes the same form.
        SimpleDateFormat sdf =  new SimpleDateFormat("dd-MM-yyyy");
        String leavingDate =  sdf.format(current.getTime());
        sdf = new SimpleDateFormat("HH:mm");
        String leavingTime =  sdf.format(current.getTime());

        //Set current date/time to UI
        dateView.setText(leavingDate);
        timeView.setText(leavingTime);



        //setup google map here
        SupportMapFragment mapFragment = (SupportMapFragment)  getSupportFragmentManager().findFragmentById(R.id.mMapFragment);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                updateMapCamera();
            }
        });


        // rideType comes from the intent and must be non-null here. "O" shows only the offer
        // button and any other value shows only the find button; both run submitRide.
        if(rideType.equals("O")){
            findRideButton.setVisibility(View.GONE);
            offerRideButton.setVisibility(View.VISIBLE);
        }else{
            findRideButton.setVisibility(View.VISIBLE);
            offerRideButton.setVisibility(View.GONE);
        }

        findRideButton.setOnClickListener(this);
        offerRideButton.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        flexibilityLayout.setOnClickListener(this);
    }

    void initActionBar(){
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        titleView = (TextView)findViewById(R.id.tvActionBarTitle);
        titleView.setText(getString(R.string.title_activity_schedule_ride));
    }
    /**
     * Drops a pin at latLong and zooms to the app's default level; with no latLong the map keeps
     * its initial view.
     */
    void updateMapCamera(){

        if(latLong != null){
            map.addMarker(new MarkerOptions().position(latLong).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_pin)));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLong, BoteApp.getInstance().defaultMapZoom));
        }

    }
    @Override
    public void onClick(View v) {
        if(v.equals(backButton)){
            finish();
        }
        else if(v.equals(findRideButton)){

            submitRide();
        }
        else if(v.equals(offerRideButton)){

            submitRide();
        }
        else if(v.equals(dateLayout)){
            showDatePicker();
        }
        else if(v.equals(timeLayout)){
            showTimePicker();
        }
        else if(v.equals(flexibilityLayout)){
            showFlexibilityPicker();
        }
    }

    public void showTimePicker() {

        final Calendar cal = Calendar.getInstance();
        // An hour of 0 counts as unset, so the dialog then opens at the current hour and minute.
        if(selectedHour == 0 ){
            selectedHour = cal.get(Calendar.HOUR_OF_DAY);
            selectedMinute = cal.get(Calendar.MINUTE);
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                selectedHour = hourOfDay;
                selectedMinute = minute;
                // Zero-padded 24-hour text: 9 and 5 give "09:05". submitRide appends ":00".
                String time = String.format("%02d",hourOfDay) + ":" + String.format("%02d",minute);
                timeView.setText(time);
            }

        },selectedHour,selectedMinute,true);

        timePickerDialog.show();

    }

    public void showDatePicker() {

        final Calendar currentCalendar = Calendar.getInstance();
        final Calendar selectedCalendar = Calendar.getInstance();
        if(selectedDay == 0 ){
            selectedYear = currentCalendar.get(Calendar.YEAR);
            selectedMonth =currentCalendar.get(Calendar.MONTH);
            selectedDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
        }
        else{
            selectedCalendar.set(Calendar.YEAR, selectedYear);
            selectedCalendar.set(Calendar.MONTH,selectedMonth);
            selectedCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectedYear = year;
                selectedMonth = monthOfYear;
                selectedDay = dayOfMonth;
                // monthOfYear is 0-based, hence the +1: day 7 of month index 0 shows as "07-01-"
                // followed by the year.
                String date = String.format("%02d",dayOfMonth) + "-" + String.format("%02d",(monthOfYear + 1)) + "-" + year;
                dateView.setText(date);
            }
        }, selectedYear, selectedMonth, selectedDay);
        // Days before today cannot be chosen; the limit is the moment the dialog opens.
        datePickerDialog.getDatePicker().setMinDate(currentCalendar.getTimeInMillis());
        datePickerDialog.show();
    }

    public void showFlexibilityPicker() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lbl_flexibility_in_time);
        builder.setItems(R.array.select_flexibility_time, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog's items and flexibilityOptions both come from
                // select_flexibility_time, so which indexes the same text.
                flexibilityView.setText(flexibilityOptions[which]);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the request from the visible fields and posts it. For an offer it also sends one
     * mapPoint entry per route point. The callbacks hide the progress dialog and then either
     * finish with RESULT_OK or show the server's message.
     */
    void submitRide(){

        if(DialogUtils.isNetworkUnavailable(this))
            return;

        showProgress(getString(R.string.progress_msg_offer_ride));

        if (this.errorView.getVisibility() == View.VISIBLE)
            errorView.setVisibility(View.GONE);

        final Map<String, String> params = new HashMap<String, String>();

        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();

        SimpleDateFormat sdf =  new SimpleDateFormat("dd-MM-yyyy");
        try {
            // The shown dd-MM-yyyy text becomes yyyy-MM-dd for the server. If it cannot be parsed,
            // the exception is printed and no leavingDate is sent.
            Date date = sdf.parse(dateView.getText().toString().trim());
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            String leavingDate =  sdf.format(date);
            params.put("leavingDate", leavingDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        params.put("pickupAddress", pickUpAddress);
        params.put("pickupLatitude", "" + pickUpLatLng.latitude);
        params.put("pickupLongitude", "" + pickUpLatLng.longitude);
        params.put("dropoffAddress", dropOffAddress);
        params.put("dropoffLatitude", "" + dropOffLatLng.latitude);
        params.put("dropoffLongitude", "" + dropOffLatLng.longitude);
        // The time text is HH:mm, so adding ":00" gives the HH:mm:ss form that
        // OfferRideStepActivity also sends.
        params.put("leavingTime", timeView.getText().toString().trim() + ":00");
        // Drops the word "Minutes" from an option such as "30 Minutes" to send "30"; any other
        // text is sent as shown.
        String flexiblityTimeStr = flexibilityView.getText().toString().replace("Minutes", "").trim();
        params.put("flexiblityTime", flexiblityTimeStr);
        params.put("isReturn", "false");
        params.put("rideType", rideType);
        params.put("seats", "" + seats);
        // An offer sends the offer_ preferences, a request the request_ ones.
        String prefix = rideType.equals("O") ? "offer_" : "request_";
        params.put("acPreference", "" + prefs.getBooleanOrDefault(prefix + "ac_preference", true));
        params.put("musicPreference", "" + prefs.getBooleanOrDefault(prefix + "music_preference", true));
        params.put("genderPreference", prefs.getStringOrDefault(prefix + "gender_preference", "A"));

        // Only offers carry route points. With meeting points m1 and m2 the list is pickUp, m1,
        // m2, dropOff at indexes 0 to 3, matching the priceList entries "0", p1, p2, p3.
        if(rideType.equals("O")){
            // pick-up point, meeting points, drop-off point
            ArrayList<InnerMapPoint> mapPoints = new ArrayList<>();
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
            // The drop-off takes the last distance and duration entries, so both lists must be
            // non-empty for an offer.
            point.setDistance(distancePoints.get(distancePoints.size()-1));
            point.setMinute(durationPoints.get(durationPoints.size()-1));
            mapPoints.add(point);

            for (int i=0;i<mapPoints.size();i++) {
                point = mapPoints.get(i);

                // Fields are joined with "%%" in the order address, latitude, longitude, distance,
                // minutes, price. Float.parseFloat renders a price of "12" as "12.0".
                String mapPoint_data = point.getAddress() +
                        "%%" + point.getLatitude() +
                        "%%" + point.getLongitude() +
                        "%%" + point.getDistance() +
                        "%%" + point.getMinute() +
                        "%%" + Float.parseFloat(priceList.get(i));

                String key = "mapPoint["+i+"]";
                params.put(key, mapPoint_data);
            }
        }

        Call<RequestResult> serverCall = ApiClient.getService(this).addOrUpdateRideSetting(params);

        // Both callbacks hide the progress dialog. A success result finishes with RESULT_OK, a
        // failure result or transport error shows its message in errorView, and a null body
        // changes nothing else.
        serverCall.enqueue(new Callback<RequestResult>() {
            @Override
            public void onResponse(Call<RequestResult> call, Response<RequestResult> response) {
                hideProgress();
                RequestResult result = response.body();
                if(response!= null && result != null){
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
}
