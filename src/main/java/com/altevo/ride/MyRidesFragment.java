/*
 * Shows the user's rides in one list, split into requested and offered rides by two tabs that swap
 * the list's adapter. loadRides clears both lists, asks the server for rides using today's date,
 * and sorts each returned ride into the offered list when its ride type is "O" and into the
 * requested list otherwise. Each adapter holds the same list object the fragment fills, so rows
 * change by editing those lists in place and calling notifyDataSetChanged. A cancel goes through a
 * yes/no dialog, then a cancel call for the user's role, then a reload. A local
 * "request_cancelled" broadcast, a pull to refresh and view creation also reload. The host
 * activity must implement DialogActionListener, which receives the loading, cancel and 401
 * signals.
 */
package com.altevo.ride;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.altevo.adapter.OfferedRideAdapter;
import com.altevo.adapter.RequestedRideAdapter;
import com.altevo.listener.DialogActionListener;
import com.altevo.listener.TimeSlotListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerRide;
import com.altevo.network.result.RideResult;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.AppLog;
import com.altevo.utils.ToggleCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyRidesFragment extends Fragment implements View.OnClickListener {

    /**
     * Set from getActivity() in onCreateView before anything else uses it. It feeds the adapters,
     * the API client and the dialogs, and it is cast to Activity for the validity checks.
     */
    private Context context;
    private TextView requestedTab, offeredTab;
    private ListView ridesListView;
    private OfferedRideAdapter offeredAdapter;
    private RequestedRideAdapter requestedAdapter;

    /**
     * Shared with requestedAdapter and only cleared or appended to, never reassigned, so the
     * adapter always sees the current contents; offeredRides works the same way with
     * offeredAdapter.
     */
    private List<InnerRide> requestedRides = new ArrayList<>();
    private List<InnerRide> offeredRides = new ArrayList<>();
    /**
     * Shown only when the list behind the selected tab is empty; each tab switch and each
     * successful load recomputes it.
     */
    private TextView noDataView;

    /**
     * The host activity, cast in onAttach. The cancel calls give it a loading message through
     * onItemSelected and a matching onCancel when they finish; a 401 while loading rides calls
     * onDone.
     */
    private DialogActionListener callback;
    private SwipeRefreshLayout swipeRefreshLayout;

    //refresh listing when a request is cancelled
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("request_cancelled")) {
                loadRides();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_rides, container, false);
        // Must be set before initViews, which builds the adapters and starts loadRides with this
        // context.
        context = getActivity();
        initViews(view);

        //register receiver to refresh listing
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver,
                new IntentFilter("request_cancelled"));
        return view;
    }

    /**
     * Wires the views in order: pull to refresh, both adapters with their listeners, the tabs,
     * then the row click handler. loadRides runs last, so every view it touches has already been
     * found.
     */
    public void initViews(View view) {
        noDataView = (TextView) view.findViewById(R.id.tvNoData);
        noDataView.setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRides();
            }
        });

        ridesListView = (ListView) view.findViewById(R.id.lvMyRides);

        // Requested rows report a cancel through onSlotCleared with a ride-rider id; the other two
        // callbacks do nothing here.
        requestedAdapter = new RequestedRideAdapter(context, requestedRides);
        requestedAdapter.setListener(new TimeSlotListener() {
            @Override
            public void onSlotChanged(int pos) {

            }

            @Override
            public void onSlotUpdated(int id) {

            }

            @Override
            public void onSlotCleared(int rideRiderId) {
                confirmRiderCancel(rideRiderId);
            }
        });
        ridesListView.setAdapter(requestedAdapter);

        // Offered rows report a cancel through onSlotUpdated with a ride id. This adapter reaches
        // the list only once the offered tab is tapped.
        offeredAdapter = new OfferedRideAdapter(context, offeredRides);
        offeredAdapter.setListener(new TimeSlotListener() {
            @Override
            public void onSlotChanged(int pos) {

            }

            @Override
            public void onSlotUpdated(int id) {
                confirmDriverCancel(id);
            }

            @Override
            public void onSlotCleared(int pos) {

            }
        });


        requestedTab = (TextView) view.findViewById(R.id.tvRequested);
        offeredTab = (TextView) view.findViewById(R.id.tvOffered);
        requestedTab.setOnClickListener(this);
        offeredTab.setOnClickListener(this);
        // The requested tab starts selected to match the adapter set above; the row click handler
        // and loadRides read this selection to decide which list is on screen.
        requestedTab.setSelected(true);
        offeredTab.setSelected(false);

        ridesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes the list of the selected tab, because the selected tab decides
                // which adapter the ListView shows.
                if (requestedTab.isSelected()) {
                    //show detail
                    InnerRide ride = requestedRides.get(position);
                    // A requested ride with no driver id opens nothing, so the tap is ignored;
                    // otherwise the detail screen gets the type "requested_ride".
                    if (ride.getDriverId() != null) {
                        Intent intent = new Intent(context, RideDetailActivity.class);
                        intent.putExtra("type", "requested_ride");
                        intent.putExtra("ride_detail", ride);
                        startActivity(intent);
                    }
                } else {
                    //show detail
                    InnerRide ride = offeredRides.get(position);
                    // Offered rides always open the detail screen, with the type "offerer_ride".
                    Intent intent = new Intent(context, RideDetailActivity.class);
                    intent.putExtra("type", "offerer_ride");
                    intent.putExtra("ride_detail", ride);
                    startActivity(intent);
                }
            }
        });

        // Runs every time the view is created, so each return to this fragment's view refetches
        // both lists.
        loadRides();
    }

    /**
     * Switching tabs swaps the adapter and recomputes the empty view from data already loaded,
     * without a new request. For example, with 3 requested and 0 offered rides, tapping the
     * offered tab shows the no-data view.
     */
    @Override
    public void onClick(View view) {
        if (view.equals(requestedTab)) {
            requestedTab.setSelected(true);
            offeredTab.setSelected(false);
            ridesListView.setAdapter(requestedAdapter);
            if (requestedRides.size() == 0) {
                noDataView.setVisibility(View.VISIBLE);
            } else {
                noDataView.setVisibility(View.GONE);
            }
        } else if (view.equals(offeredTab)) {
            requestedTab.setSelected(false);
            offeredTab.setSelected(true);
            ridesListView.setAdapter(offeredAdapter);
            if (offeredRides.size() == 0) {
                noDataView.setVisibility(View.VISIBLE);
            } else {
                noDataView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement DialogActionListener.
        callback = (DialogActionListener) context;
    }

    /**
     * Load all ride listing
     */
    void loadRides() {
        // context is cast to Activity here, so this fragment must be attached to an Activity. When
        // the activity is reported invalid, the whole load is skipped and a pull's spinner stops.
        if (!DialogUtils.isActivityInvalid((Activity) context)) {
            // Posted to run later on the UI thread, so the spinner is turned on after the current
            // work, such as view creation, has finished.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            // Both lists are emptied and both adapters notified before the request, so old rows
            // disappear while the new ones load.
            requestedRides.clear();
            offeredRides.clear();
            requestedAdapter.notifyDataSetChanged();
            offeredAdapter.notifyDataSetChanged();

            Map<String, String> map = new HashMap<>();

            //format date
            Calendar c = Calendar.getInstance();
            // Today's date on the device, as year-month-day with hyphens, is the only request
            // parameter.
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String mdate = mSimpleDateFormat.format(c.getTime());

            map.put("date", mdate);
            ApiClient.getService(context).getMyRides(map).enqueue(new Callback<RideResult>() {
                @Override
                public void onResponse(Call<RideResult> call, Response<RideResult> response) {
                    // The spinner stops on any HTTP response, before the status or the body is
                    // checked.
                    swipeRefreshLayout.setRefreshing(false);
                    // On a 401 Retrofit leaves body() null, so after onDone the block below is
                    // skipped and the lists stay empty.
                    if (response.code() == 401) {
                        callback.onDone();
                    }
                    RideResult rideResult = response.body();
                    if (response != null && rideResult != null) {
                        //if success
                        if (rideResult.isSuccess()) {
                            for (InnerRide ride : rideResult.getData()) {
                                // Only the exact type "O" counts as offered; any other value lands
                                // in the requested list.
                                if (ride.getRideType().equals("O")) {
                                    offeredRides.add(ride);
                                } else {
                                    requestedRides.add(ride);
                                }
                            }

                            // The empty view follows only the tab on screen; the other list's
                            // state is handled when its tab is tapped.
                            if (requestedTab.isSelected()) {
                                if (requestedRides.size() == 0) {
                                    noDataView.setVisibility(View.VISIBLE);
                                } else {
                                    noDataView.setVisibility(View.GONE);
                                }
                            } else {
                                if (offeredRides.size() == 0) {
                                    noDataView.setVisibility(View.VISIBLE);
                                } else {
                                    noDataView.setVisibility(View.GONE);
                                }
                            }

                            requestedAdapter.notifyDataSetChanged();
                            offeredAdapter.notifyDataSetChanged();
                        } else {
                            // A server-side failure shows its message in an OK dialog, and both
                            // lists stay empty because they were cleared before the request.
                            String errorMsg = rideResult.getMessage();
                            DialogUtils.showAlertDialog(context, null, errorMsg, context.getString(R.string.ok), null, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<RideResult> call, Throwable t) {
                    swipeRefreshLayout.setRefreshing(false);
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(context, null, t.getMessage(), context.getString(R.string.ok), null, null);
                    callback.onCancel();
                }
            });
        } else {
            // When the activity is reported invalid, nothing is loaded and a spinner started by a
            // pull is turned off.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * A "yes" sends the driver cancel for this ride id; a "no" does nothing.
     */
    void confirmDriverCancel(final int rideId) {
        String successText = getString(R.string.btn_yes);
        String cancelText = getString(R.string.btn_no);
        String message = getString(R.string.msg_cancel_ride);

        DialogUtils.showAlertDialog(context, null, message, successText, cancelText, new ToggleCallback() {
            @Override
            public void onFirst() {
                driverCancelRide(rideId);
            }

            @Override
            public void onSecond() {

            }
        });
    }

    /**
     * Same confirmation as confirmDriverCancel, but a "yes" sends the rider cancel for this
     * ride-rider id.
     */
    void confirmRiderCancel(final int rideRiderId) {
        String successText = getString(R.string.btn_yes);
        String cancelText = getString(R.string.btn_no);
        String message = getString(R.string.msg_cancel_ride);

        DialogUtils.showAlertDialog(context, null, message, successText, cancelText, new ToggleCallback() {
            @Override
            public void onFirst() {
                riderCancelRide(rideRiderId);
            }

            @Override
            public void onSecond() {

            }
        });
    }

    /**
     * Cancels a ride as its driver. The host gets a loading message first, and every outcome,
     * success, error body or network failure, ends with exactly one onCancel. Only success reloads
     * the lists.
     */
    void driverCancelRide(final int rideId) {
        if (!DialogUtils.isActivityInvalid((Activity) context)) {
            callback.onItemSelected(getString(R.string.progress_msg_loading_data));

            Map<String, String> map = new HashMap<>();
            // Ids are sent as decimal strings, for example 42 becomes "42". Both flags are always
            // "false" here.
            map.put("rideId", rideId + "");
            map.put("isReturning", "false");
            map.put("allRecuring", "false");

            ApiClient.getService(context).cancelRideByDriver(map).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    // Called before the body is read, so the host is released even when the body
                    // is null.
                    callback.onCancel();
                    SimpleResult simpleResult = response.body();
                    if (response != null && simpleResult != null) {
                        //if success
                        if (simpleResult.isSuccess()) {
                            AppLog.logVerbose("driverCancelRideAPICall message " + simpleResult.getMessage());
                            // The reload clears and refetches both lists, so the cancelled ride's
                            // new state comes from the server.
                            loadRides();
                        } else {
                            String errorMsg = simpleResult.getMessage();
                            DialogUtils.showAlertDialog(context, null, errorMsg, context.getString(R.string.ok), null, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(context, null, t.getMessage(), context.getString(R.string.ok), null, null);
                    callback.onCancel();
                }
            });
        }
    }

    /**
     * The rider counterpart of driverCancelRide: it sends a ride-rider id to a different endpoint,
     * with the same loading, onCancel and reload steps.
     */
    void riderCancelRide(final int rideRiderId) {
        if (!DialogUtils.isActivityInvalid((Activity) context)) {
            callback.onItemSelected(getString(R.string.progress_msg_loading_data));

            Map<String, String> map = new HashMap<>();
            map.put("rideRiderId", rideRiderId + "");
            map.put("isReturning", "false");
            map.put("allRecuring", "false");

            ApiClient.getService(context).cancelRideByRider(map).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    callback.onCancel();
                    SimpleResult simpleResult = response.body();
                    if (response != null && simpleResult != null) {
                        //if success
                        if (simpleResult.isSuccess()) {
                            AppLog.logVerbose("riderCancelRideAPICall message " + simpleResult.getMessage());
                            // The reload runs only when the server reports success; an error
                            // message is shown in a dialog and the lists are left as they are.
                            loadRides();
                        } else {
                            String errorMsg = simpleResult.getMessage();
                            DialogUtils.showAlertDialog(context, null, errorMsg, context.getString(R.string.ok), null, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(context, null, t.getMessage(), context.getString(R.string.ok), null, null);
                    callback.onCancel();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so each view lifetime adds and removes one
        // receiver registration.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
    }
}
