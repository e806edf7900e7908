/*
 * Shows the user's rides in one list that switches between two adapters: one for rides the user
 * requested and one for rides they offered. loadTransactions fetches all rides in a single call,
 * empties both backing lists, then splits the result by ride type. Type "O" goes to the offered
 * list and anything else goes to the requested list. The selected state of the two tab views
 * decides which list item clicks and the empty-view check read. The requested adapter's
 * onSlotChanged callback opens a report dialog. sendReport posts that report, while the host
 * activity, cast to DialogActionListener in onAttach, shows and dismisses progress.
 */
package com.altevo.transaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import retrofit2.Response;

import com.altevo.adapter.OfferedTransactionAdapter;
import com.altevo.adapter.RequestedTransactionAdapter;
import com.altevo.dialog.ReportUserDialog;
import com.altevo.listener.DialogActionListener;
import com.altevo.listener.ResultListener;
import com.altevo.listener.TimeSlotListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerRide;
import com.altevo.network.result.RideResult;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.ride.RideDetailActivity;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.ToggleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyTransactionsFragment extends Fragment implements View.OnClickListener {

    private TextView requestedTab;
    private TextView offeredTab;
    private TextView noDataView;
    private ListView listView;
    /**
     * Backing lists for the two adapters; they are cleared and refilled in place so each adapter
     * keeps reading the same list instance.
     */
    private List<InnerRide> requestedRides = new ArrayList<>();
    private List<InnerRide> offeredRides = new ArrayList<>();
    private RequestedTransactionAdapter requestedAdapter;
    private OfferedTransactionAdapter offeredAdapter;
    private Context context;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Host activity seen through DialogActionListener; onItemSelected is used to show a progress
     * message and onCancel to dismiss it.
     */
    private DialogActionListener callback;
    /**
     * Tab shown first; the "is_requested" argument can change it before initViews runs.
     */
    private boolean isRequested = true; //true-requested, false-offered


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_transactions, container, false);

        // Captured before initViews because the adapters, dialogs and API calls built there all
        // use it.
        context = getActivity();

        // Arguments are optional; without the "is_requested" key the requested tab stays the
        // default.
        Bundle extra = getArguments();
        if (extra != null && extra.containsKey("is_requested")) {
            isRequested = extra.getBoolean("is_requested");
        }

        initViews(rootView);

        return rootView;
    }

    public void initViews(View view) {

        noDataView = (TextView) view.findViewById(R.id.tvNoData);
        noDataView.setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.refresh_color);
        // Pull-to-refresh reruns the full load, which clears and refetches both lists.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTransactions();
            }
        });

        listView = (ListView) view.findViewById(R.id.lvMyTransactions);
        requestedAdapter = new RequestedTransactionAdapter(context, requestedRides);
        // Only onSlotChanged acts: it reports the driver of the requested ride at that list
        // position; the update and clear callbacks do nothing here.
        requestedAdapter.setListener(new TimeSlotListener() {
            @Override
            public void onSlotChanged(int pos) {
                InnerRide ride = requestedRides.get(pos);
                // IDs are turned into strings by concatenating with an empty string; the driver id
                // becomes the report target and the driver name is shown in the dialog.
                showReportDialog(ride.getRideId() + "",
                        ride.getRideRiderId() + "",
                        ride.getDriverId() + "",
                        ride.getDriverName());
            }

            @Override
            public void onSlotUpdated(int pos) {

            }

            @Override
            public void onSlotCleared(int pos) {

            }
        });
        // The requested adapter is set first; the simulated tab click below may swap it for the
        // offered one.
        listView.setAdapter(requestedAdapter);

        offeredAdapter = new OfferedTransactionAdapter(context, offeredRides);

        requestedTab = (TextView) view.findViewById(R.id.tvRequested);
        offeredTab = (TextView) view.findViewById(R.id.tvOffered);

        requestedTab.setOnClickListener(this);
        offeredTab.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selected tab, not isRequested, picks the list to index; this matches the
                // adapter onClick set, so position refers to the same row.
                if (requestedTab.isSelected()) {
                    InnerRide data = requestedRides.get(position);
                    // A requested ride without a driver id does nothing when tapped.
                    if (data.getDriverId() != null) {
                        Intent intent = new Intent(context, RideDetailActivity.class);
                        intent.putExtra("type", "requested_transaction");
                        intent.putExtra("ride_detail", data);
                        startActivity(intent);
                    }
                } else {
                    InnerRide data = offeredRides.get(position);
                    Intent intent = new Intent(context, OfferedTransactionActivity.class);
                    intent.putExtra("type", "offerer_ride");
                    intent.putExtra("ride_detail", data);
                    startActivity(intent);
                }
            }
        });

        // Runs the tab click handler by hand so selection, adapter and no-data view match the
        // first tab; both lists are still empty here, so the no-data text shows until the load
        // fills them.
        if (isRequested) {
            onClick(requestedTab);
        } else {
            onClick(offeredTab);
        }

        // Loaded after a tab is selected, so the response handler's isSelected check sees the
        // right tab.
        loadTransactions();
    }

    @Override
    public void onClick(View view) {
        // Views other than the two tabs are ignored.
        if (view.equals(requestedTab)) {
            requestedTab.setSelected(true);
            offeredTab.setSelected(false);
            listView.setAdapter(requestedAdapter);
            if (requestedRides.size() == 0)
                noDataView.setVisibility(View.VISIBLE);
            else noDataView.setVisibility(View.GONE);
        } else if (view.equals(offeredTab)) {
            requestedTab.setSelected(false);
            offeredTab.setSelected(true);
            listView.setAdapter(offeredAdapter);
            if (offeredRides.size() == 0)
                noDataView.setVisibility(View.VISIBLE);
            else noDataView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity must implement DialogActionListener, or this cast throws
        // ClassCastException when the fragment attaches.
        callback = (DialogActionListener) activity;
    }

    void loadTransactions() {
        // When offline, only the refresh indicator is stopped and the lists keep their previous
        // rows.
        if (!DialogUtils.isNetworkUnavailable(context)) {

            // The indicator is switched on through post, so it runs later on the UI thread rather
            // than inside the current call.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });

            // Both lists are emptied before the request so a reload cannot duplicate rows, and
            // both adapters are notified so stale rows disappear at once.
            requestedRides.clear();

            offeredRides.clear();
            requestedAdapter.notifyDataSetChanged();
            offeredAdapter.notifyDataSetChanged();

            // The request is sent with an empty parameter map.
            HashMap<String, String> params = new HashMap<>();

            ApiClient.getService(context).getMyRides(params).enqueue(new retrofit2.Callback<RideResult>() {
                @Override
                public void onResponse(retrofit2.Call<RideResult> call, Response<RideResult> response) {
                    // The indicator stops before the body is checked, so it also stops when the
                    // body is null; in that case the lists stay empty and no message is shown.
                    swipeRefresh.setRefreshing(false);
                    RideResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {

                            for (InnerRide ride : result.getData()) {
                                // Example: rides of type "O" go to offeredRides; type "R", or any
                                // other value, goes to requestedRides.
                                if (ride.getRideType().equals("O")) {
                                    offeredRides.add(ride);
                                } else {
                                    requestedRides.add(ride);
                                }
                            }

                            // The empty view is updated only for the visible tab; switching tabs
                            // later rechecks it in onClick.
                            if (requestedTab.isSelected()) {
                                if (requestedRides.size() == 0)
                                    noDataView.setVisibility(View.VISIBLE);
                                else noDataView.setVisibility(View.GONE);
                            } else {
                                if (offeredRides.size() == 0)
                                    noDataView.setVisibility(View.VISIBLE);
                                else noDataView.setVisibility(View.GONE);
                            }

                            requestedAdapter.notifyDataSetChanged();
                            offeredAdapter.notifyDataSetChanged();

                        } else {
                            // A server-side failure message is shown in an alert with only an OK
                            // button; the lists remain empty.
                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(context, null,
                                    message, context.getString(R.string.ok), null, null);
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<RideResult> call, Throwable t) {
                    // On a network failure the lists stay cleared from the start of the load, and
                    // the error text is shown in an alert.
                    swipeRefresh.setRefreshing(false);
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(context, null,
                            t.getMessage(), context.getString(R.string.ok), null, null);
                }
            });
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * toId is the user being reported and to is the name shown in the dialog.
     */
    void showReportDialog(final String rideId, final String rideRiderId, final String toId, final String to) {
        final ReportUserDialog d = ReportUserDialog.newInstance(context, to);
        d.show(getChildFragmentManager(), "REPORT_DIALOG");
        // The listener is set after show; only onSuccessWithMessage acts, forwarding the text the
        // user entered in the dialog.
        d.setListener(new ResultListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onSuccessWithMessage(String result) {
                sendReport(rideId, rideRiderId, toId, result);
            }
        });
    }

    void sendReport(String rideId, final String rideRiderId, final String toId, final String message) {
        // When offline the report is not sent and nothing is shown.
        if (!DialogUtils.isNetworkUnavailable(context)) {
            // Progress is shown through the host; both callbacks below call onCancel, so it is
            // dismissed on every response or failure.
            callback.onItemSelected(getString(R.string.progress_msg_loading_data));
            Map<String, String> params = new HashMap<>();
            params.put("rideId", rideId + "");
            params.put("toId", toId);
            params.put("rideRiderId", rideRiderId);
            params.put("message", message);

            ApiClient.getService(context).reportTrip(params).enqueue(new retrofit2.Callback<SimpleResult>() {
                @Override
                public void onResponse(retrofit2.Call<SimpleResult> call, Response<SimpleResult> response) {
                    callback.onCancel();
                    SimpleResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            String message = result.getMessage();
                            // The success alert's ToggleCallback has empty branches, so
                            // acknowledging it changes nothing on screen.
                            DialogUtils.showAlertDialog(context, null, message,
                                    context.getString(R.string.ok), null, new ToggleCallback() {
                                        @Override
                                        public void onFirst() {
                                        }

                                        @Override
                                        public void onSecond() {
                                        }
                                    });
                        } else {
                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(context, null, message,
                                    context.getString(R.string.ok), null, null);
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(context, null,
                            t.getMessage(), context.getString(R.string.ok), null, null);
                    callback.onCancel();
                }
            });
        }
    }


}
