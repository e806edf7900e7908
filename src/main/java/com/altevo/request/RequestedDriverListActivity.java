/*
 * Lists drivers handed over in the extras and lets the rider send a ride request to one of them.
 * onCreate copies the driver_detail list and ride_rider_id before initViews binds the adapter, so
 * the adapter sees the full list from the start. Picking a driver calls sendRideRequest, which
 * posts the chosen ride id with the stored rider id and the device id. On success a dialog's first
 * action broadcasts request_sent locally and closes the screen, while a rejection or network
 * failure shows its message in the error text.
 */
package com.altevo.request;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.altevo.BaseActivity;
import com.altevo.adapter.RequestedDriverAdapter;
import com.altevo.listener.ItemActionListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerDriver;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.ToggleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RequestedDriverListActivity extends BaseActivity implements OnClickListener {

    private ImageView backButton;
    private TextView actionBarTitle, errorMessage;

    /**
     * Read once from the extras and sent with every request; it is null when ride_rider_id is
     * missing.
     */
    private String rideRiderId;

    // Views
    private ListView driversList;

    // Adapters
    private RequestedDriverAdapter adapter;

    // Lists
    private ArrayList<InnerDriver> drivers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requested_driver_list);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without driver_detail the list stays empty and no driver can be picked.
            if (extras.containsKey("driver_detail")) {
                ArrayList<InnerDriver> d = extras.getParcelableArrayList("driver_detail");
                drivers.addAll(d);
            }
            rideRiderId = extras.getString("ride_rider_id");
        }

        initViews();
    }

    /**
     * The adapter wraps the same drivers list filled in onCreate, so no notifyDataSetChanged is
     * needed here.
     */
    void initViews() {
        initActionBar();

        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);

        driversList = (ListView) findViewById(R.id.lvDrivers);
        adapter = new RequestedDriverAdapter(this, drivers);
        driversList.setAdapter(adapter);

        adapter.setListener(new ItemActionListener() {
            @Override
            public void onItemPicked(String rideId, String rideRiderId) {
                // The listener's own rideRiderId argument is ignored, and every request uses the
                // field read from the extras. rideId + "" turns a null rideId into "null".
                sendRideRequest(rideId + "");
            }

            @Override
            public void onPositionRemoved(int position) {
            }

            @Override
            public void onPositionSelected(int position) {
            }
        });
    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_requested_driver_list));
    }

    @Override
    public void onClick(View v) {
        // Back is the only clickable action-bar view on this screen.
        if (v.equals(backButton)) {
            finish();
        }
    }

    /**
     * rideId is the only per-pick value; the rider id and device id come from this screen and the
     * device.
     */
    void sendRideRequest(final String rideId) {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));

            // Hides an error from an earlier attempt before the new request goes out.
            if (errorMessage.getVisibility() == View.VISIBLE) {
                errorMessage.setVisibility(View.GONE);
            }

            Map<String, String> params = new HashMap<>();
            params.put("deviceId", DialogUtils.getDeviceId(this));
            params.put("rideId", rideId);
            // The same rider id goes with each request, whichever driver was picked.
            params.put("rideRiderId", rideRiderId);

            ApiClient.getService(this).requestRide(params).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();

                    SimpleResult sr = response.body();
                    // With no body the progress is hidden and nothing else is shown.
                    if (response == null || sr == null) {
                        return;
                    }

                    if (sr.isSuccess()) {
                        String msg = sr.getMessage();
                        DialogUtils.showAlertDialog(RequestedDriverListActivity.this, null, msg, getString(R.string.ok), null, new ToggleCallback() {
                            @Override
                            public void onFirst() {
                                // The broadcast is local, so only receivers in this app see
                                // request_sent; the screen then closes.
                                Intent intent = new Intent("request_sent");
                                LocalBroadcastManager.getInstance(RequestedDriverListActivity.this).sendBroadcast(intent);
                                finish();
                            }

                            @Override
                            public void onSecond() {
                            }
                        });
                    } else {
                        // A rejected request shows the server message and keeps the list open for
                        // another pick.
                        String msg = sr.getMessage();
                        errorMessage.setText(msg);
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    // A network failure shows the exception's message in the error text, then
                    // hides the progress.
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                    hideProgress();
                }
            });
        }
    }
}
