package com.altevo.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.altevo.adapter.ReceivedRequestAdapter;
import com.altevo.adapter.RideRequestsAdapter;
import com.altevo.home.HomeActivity;
import com.altevo.listener.AcceptRejectListener;
import com.altevo.listener.DialogActionListener;
import com.altevo.listener.StatusListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerRide;
import com.altevo.network.result.InnerRideData;
import com.altevo.network.result.RequestResult;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.ToggleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows sent and received ride requests in one ListView by swapping its adapter; each adapter
 * wraps one of the two lists below.
 */
public class RideRequestsFragment extends Fragment implements View.OnClickListener {
	private ListView listView;
	private Context context;
	private RideRequestsAdapter sentAdapter;
	private ReceivedRequestAdapter offersAdapter;
	/**
	 * The adapters hold these exact list instances, so they are cleared and refilled in place;
	 * assigning new lists would leave the adapters showing stale rows.
	 */
	private ArrayList<InnerRide> sentRides = new ArrayList<>(),
			receivedRides = new ArrayList<>();
	private TextView sentTab, receivedTab;
	private DialogActionListener host;
	private SwipeRefreshLayout refreshLayout;
	private boolean showSentRequests = true;
	private TextView emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_requests, container,
				false);
		context = getActivity();

		// Without the argument the sent tab is shown, since showSentRequests starts as true.
		Bundle extras = getArguments();
		if (extras != null && extras.containsKey("is_sent_request"))
			showSentRequests = extras.getBoolean("is_sent_request");

		initViews(view);

		// Any "request_sent" local broadcast reloads both lists; the same receiver field is
		// unregistered later, so it must not be replaced.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				requestSentReceiver, new IntentFilter("request_sent"));

		return view;
	}
	
	public void initViews(View view) {
		emptyView = (TextView) view.findViewById(R.id.tvNoData);
		emptyView.setVisibility(View.GONE);

		refreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipeRefreshLayout);
		refreshLayout.setColorSchemeResources(R.color.refresh_color);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadRides();
			}
		});

		listView = (ListView) view.findViewById(R.id.lvMyRequests);
		sentAdapter = new RideRequestsAdapter(context, sentRides);
		sentAdapter.setListener(new StatusListener() {
			@Override
			public void onStatusCleared(int rideRiderId) {
				confirmCancelRide(rideRiderId);
			}

			@Override
			public void onStatusUpdated(int position) {
				Intent intent = new Intent(context,
						RequestedDriverListActivity.class);
				intent.putExtra("ride_rider_id", ""
						+ sentRides.get(position).getRideRiderId());
				intent.putParcelableArrayListExtra("driver_detail", sentRides
						.get(position).getDriversDetail());
				startActivity(intent);
			}

			@Override
			public void onStatusChanged(int rideSettingId) {
				Intent intent = new Intent(context, MatchingDriversActivity.class);
				intent.putExtra("ride_setting_id", ""+rideSettingId);
				startActivity(intent);
			}
		});

		offersAdapter = new ReceivedRequestAdapter(context, receivedRides);
		offersAdapter.setListener(new AcceptRejectListener() {
			@Override
			public void onAccept(String rideId, String rideRiderId) {
				sendRideResponse(rideId, rideRiderId, "A");
			}

			@Override
			public void onReject(String rideId, String rideRiderId) {
				sendRideResponse(rideId, rideRiderId, "D");
			}
		});

		sentTab = (TextView) view.findViewById(R.id.tvSentRequests);
		receivedTab = (TextView) view.findViewById(R.id.tvReceivedRequests);
		sentTab.setOnClickListener(this);
		receivedTab.setOnClickListener(this);

		// Runs after both adapters and tabs exist, because onClick uses them to pick the adapter
		// and empty-view state before any data arrives.
		if (showSentRequests)
			onClick(sentTab);
		else
			onClick(receivedTab);

		loadRides();
	}

	/**
	 * Views other than the two tabs are ignored. The empty view is shown only when the selected
	 * tab's list has zero items.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(sentTab)) {
			sentTab.setSelected(true);
			receivedTab.setSelected(false);

			listView.setAdapter(sentAdapter);
			if (sentRides.size() == 0)
				emptyView.setVisibility(View.VISIBLE);
			else
				emptyView.setVisibility(View.GONE);
		} else if (v.equals(receivedTab)) {
			sentTab.setSelected(false);
			receivedTab.setSelected(true);

			listView.setAdapter(offersAdapter);
			if (receivedRides.size() == 0)
				emptyView.setVisibility(View.VISIBLE);
			else
				emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(android.content.Context context) {
		super.onAttach(context);
		// The hosting activity must implement DialogActionListener, or this cast throws on attach.
		host = (DialogActionListener) context;
	}

	void loadRides() {
		// When offline, stops a pull's spinner and returns before the lists are touched, so the rows
		// already shown stay.
		if (DialogUtils.isNetworkUnavailable(context)) {
			refreshLayout.setRefreshing(false);
			return;
		}

		// Posted to the view's queue so the spinner is set after pending layout, including when
		// called from initViews.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		// Both lists are emptied before the request and only refilled on a successful result.
		sentRides.clear();
		receivedRides.clear();
		sentAdapter.notifyDataSetChanged();
		offersAdapter.notifyDataSetChanged();
		// The request carries no parameters.
		HashMap<String, String> params = new HashMap<>();
		Call<RequestResult> call = ApiClient.getService(context).getMyRequests(params);
		call.enqueue(new Callback<RequestResult>() {
			@Override
			public void onResponse(Call<RequestResult> call,
					Response<RequestResult> response) {
				refreshLayout.setRefreshing(false);
				if (response.code() == 401)
					host.onDone();
				RequestResult result = response.body();
				if (response == null || result == null)
					return;

				if (result.isSuccess()) {
					InnerRideData data = result.getData();
					sentRides.addAll(data.getRidesRequest());
					receivedRides.addAll(data.getRidesOffer());

					sentAdapter.notifyDataSetChanged();
					offersAdapter.notifyDataSetChanged();

					// Same empty-view rule as onClick, applied to whichever tab is currently
					// selected.
					if (sentTab.isSelected()) {
						if (sentRides.size() == 0)
							emptyView.setVisibility(View.VISIBLE);
						else
							emptyView.setVisibility(View.GONE);
					} else {
						if (receivedRides.size() == 0)
							emptyView.setVisibility(View.VISIBLE);
						else
							emptyView.setVisibility(View.GONE);
					}
				} else {
					String message = result.getMessage();
					DialogUtils.showAlertDialog(context, null, message, context.getString(R.string.ok),
							null, null);
				}
			}

			@Override
			public void onFailure(Call<RequestResult> call, Throwable t) {
				refreshLayout.setRefreshing(false);
				AppLog.logVerbose("onFailure " + t.getMessage());
				DialogUtils
						.showAlertDialog(context, null, t.getMessage(), context.getString(R.string.ok), null, null);
				host.onCancel();
			}
		});
	}

	/**
	 * status is "A" for accept and "D" for reject; pushNotificationId is always sent as "0".
	 */
	void sendRideResponse(final String rideId, final String rideRiderId,
			final String status) {
		if (DialogUtils.isNetworkUnavailable(context))
			return;

		// Every callback path below ends in host.onCancel, pairing with this call.
		host.onItemSelected(getString(R.string.progress_msg_loading_data));
		Map<String, String> params = new HashMap<String, String>();
		params.put("rideId", rideId);
		params.put("rideRiderId", rideRiderId);
		params.put("status", status);
		params.put("pushNotificationId", "0");

		Call<SimpleResult> call = ApiClient.getService(context)
				.acceptOrDeclineRequest(params);
		call.enqueue(new Callback<SimpleResult>() {
			@Override
			public void onResponse(Call<SimpleResult> call,
					Response<SimpleResult> response) {
				host.onCancel();
				final SimpleResult result = response.body();
				if (response == null || result == null)
					return;

				if (result.isSuccess()) {
					String message = result.getMessage();
					DialogUtils.showAlertDialog(context, null, message, context.getString(R.string.ok),
							null, new ToggleCallback() {
								@Override
								public void onFirst() {
									// rideId is forwarded only for an accept, only when the result
									// reports it as current, and only inside HomeActivity; the
									// lists reload after the first button in every case.
									if(status.equals("A")){
										FragmentActivity activity = getActivity();
										if(activity instanceof HomeActivity){
											if(result.isCurrent()){
												((HomeActivity)activity).sendRideStatus(rideId);
											}
										}
									}
									loadRides();
								}

								@Override
								public void onSecond() {
								}
							});
				} else {
					String message = result.getMessage();
					DialogUtils.showAlertDialog(context, null, message, context.getString(R.string.ok),
							null, null);
				}
			}

			@Override
			public void onFailure(Call<SimpleResult> call, Throwable t) {
				AppLog.logVerbose("onFailure " + t.getMessage());
				DialogUtils
						.showAlertDialog(context, null, t.getMessage(), context.getString(R.string.ok), null, null);
				host.onCancel();
			}
		});
	}

	private BroadcastReceiver requestSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registers only "request_sent", but the action is checked again before
			// reloading.
			if (action.equals("request_sent")) {
				loadRides();
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				requestSentReceiver);
	}

	/**
	 * Asks before cancelling; the second button leaves everything unchanged.
	 */
	void confirmCancelRide(final int rideRiderId) {
		DialogUtils.showAlertDialog(context, null, getString(R.string.msg_cancel_ride),
				getString(R.string.btn_yes), getString(R.string.btn_no), new ToggleCallback() {
					@Override
					public void onFirst() {
						cancelRide(rideRiderId);
					}

					@Override
					public void onSecond() {

					}
				});
	}

	/**
	 * Calls the rider cancel-ride API.
	 */
	void cancelRide(int rideRiderId) {
		if (DialogUtils.isNetworkUnavailable(context))
			return;

		host.onItemSelected(getString(R.string.progress_msg_loading_data));

		Map<String, String> params = new HashMap<String, String>();
		params.put("rideRiderId", ""+rideRiderId);
		// Both flags are always sent as "false".
		params.put("isReturning", "false");
		params.put("allRecuring", "false");

		Call<SimpleResult> call = ApiClient.getService(context)
				.cancelRideByRider(params);
		call.enqueue(new Callback<SimpleResult>() {
			@Override
			public void onResponse(Call<SimpleResult> call,
					Response<SimpleResult> response) {
				host.onCancel();

				SimpleResult result = response.body();
				if (response == null || result == null)
					return;

				if (result.isSuccess()) {
					String msg = result.getMessage();
					AppLog.logVerbose("riderCancelRideAPICall message " + msg);
					// On success the message is only logged and the lists reload; failures show
					// the server's message in a dialog.
					loadRides();
				} else {
					String message = result.getMessage();
					DialogUtils.showAlertDialog(context, null, message, context.getString(R.string.ok),
							null, null);
				}
			}

			@Override
			public void onFailure(Call<SimpleResult> call, Throwable t) {
				AppLog.logVerbose("onFailure " + t.getMessage());
				DialogUtils
						.showAlertDialog(context, null, t.getMessage(), context.getString(R.string.ok), null, null);
				host.onCancel();
			}
		});
	}
}
