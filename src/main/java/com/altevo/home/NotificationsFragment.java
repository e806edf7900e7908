/*
 * Shows server notifications in a pull-to-refresh list and reports taps to the host activity.
 * onCreateView inflates the layout and calls initViews, which wires the spinner, the list and its
 * click handler and then starts loadNotifications. loadNotifications empties the shared
 * notifications list, fetches the notifications, turns each entry's JSON text into a
 * NotificationData and refreshes the adapter built on that list. A tap passes the item's
 * notificationId and JSON text to the DialogActionListener that onAttach took from the host, then
 * sends markAsRead for the item's push id.
 */
package com.altevo.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.altevo.BoteApp;
import com.altevo.adapter.NotificationAdapter;
import com.altevo.listener.DialogActionListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerNotification;
import com.altevo.network.result.NotificationData;
import com.altevo.network.result.NotificationResult;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notifications Fragment
 */
public class NotificationsFragment extends Fragment {
    /**
     * The host activity, stored in onCreateView; loadNotifications and markAsRead cast it to
     * Activity to check that it can still show dialogs.
     */
    private Context context;
    private ListView listView;
    private TextView noDataView;
    private NotificationAdapter adapter;
    /**
     * Set in onAttach, which runs before onCreateView, so it is ready before any item can be
     * tapped.
     */
    private DialogActionListener listener;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The adapter is built on this list object, so loadNotifications clears and refills it in
     * place and click positions index straight into it.
     */
    private List<NotificationData> notifications = new ArrayList<>();
    /**
     * Read again on every onResume; the response handler reads it when each reply arrives, so "en"
     * selects the English text and any other value selects the "es" text.
     */
    private String languageCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        context = this.getActivity();
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        languageCode = BoteApp.getInstance().getPrefs().getString("language_code");
    }

    /**
     * Views must be looked up before the final loadNotifications call, because that call uses
     * refreshLayout and adapter at once.
     */
    public void initViews(View v) {

        noDataView = (TextView) v.findViewById(R.id.tvNoData);
        noDataView.setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.refresh_color);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotifications();
            }
        });

        listView = (ListView) v.findViewById(R.id.lvNotifications);
        adapter = new NotificationAdapter(context, notifications);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes notifications directly, because the adapter was built on this
                // same list.
                NotificationData data = notifications.get(position);
                AppLog.logVerbose("Notification onItemClick notificationId " + data.getNotificationId());
                // The listener receives the payload's notificationId ("0" when absent) and the
                // JSON text.
                listener.onItemSelectedWithExtra(data.getNotificationId(), data.getJsonData());
                // Concatenating with "" turns the push id into text, so an id of 42 is sent as
                // "42"; this is sent on every tap, even for items already marked viewed.
                markAsRead(data.getPushNotificationId() + "");
            }
        });

        loadNotifications();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement DialogActionListener, or this cast throws
        // ClassCastException when the fragment attaches.
        listener = (DialogActionListener) context;
    }

    /***
     * Api Call  and loading notifications
     */
    void loadNotifications() {

        // A pull that sends nothing stops its spinner.
        if (DialogUtils.isActivityInvalid((Activity) context)) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // Posted to the view's queue, so the spinner is turned on after the current layout pass
        // rather than while the views are still being created in initViews.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        // Cleared before the request, so the list shows empty while loading, and a second pull
        // does not add duplicates.
        notifications.clear();
        adapter.notifyDataSetChanged();

        // The map stays empty, so the request has no query string; only the Cookie header that
        // ApiClient adds from prefs goes with it.
        Map<String, String> fields = new HashMap<>();

        // enqueue with a callback: first method handles the response, second the failure
        ApiClient.getService(context).getNotifications(fields).enqueue(new Callback<NotificationResult>() {
            @Override
            public void onResponse(Call<NotificationResult> call, Response<NotificationResult> response) {
                // The spinner is stopped before any branch, so each outcome below ends with it
                // hidden.
                refreshLayout.setRefreshing(false);
                NotificationResult notificationResult = response.body();
                if (response == null || notificationResult == null) {
                    // With no body, as for a non-2xx status, the HTTP status message is shown in
                    // an alert and the list stays empty.
                    DialogUtils.showAlertDialog(context, null, response.message(), context.getString(R.string.ok), null, null);
                    return;
                }

                if (notificationResult.isSuccess()) {

                    NotificationData data;

                    // Each server entry becomes a new NotificationData; the id, date and viewed
                    // flag are copied before the JSON text is parsed.
                    for (InnerNotification innerNotification : notificationResult.getData().getNotifications()) {
                        data = new NotificationData();
                        data.setPushNotificationId(innerNotification.getPushNotificationId());
                        data.setCreatedAt(innerNotification.getCreatedAt());
                        data.setViewed(innerNotification.isViewed());

                        // Escaped slashes ("\/") become plain ones before parsing, so "a\/b"
                        // reads "a/b". setJsonData stores this text.
                        String json = innerNotification.getNotification().replace("\\/", "/");

                        try {
                            JSONObject jsonObject = new JSONObject(json);

                            // getString throws if "message" is missing, so such an entry is
                            // dropped by the catch below and never added.
                            data.setMessage(jsonObject.getString("message")); // For default notification handling

                            // Example: for {"message":"Hi","es":"Hola"}, "en" keeps "Hi" because
                            // there is no "en" key, while any other code shows "Hola".
                            if (languageCode.equals("en")) {
                                if (jsonObject.has("en"))
                                    data.setMessage(jsonObject.getString("en"));
                            } else {
                                if (jsonObject.has("es"))
                                    data.setMessage(jsonObject.getString("es"));
                            }
                            data.setJsonData(json);

                            // Missing name and profilePic fields become "" rather than null, so
                            // the adapter always gets a string.
                            if (jsonObject.has("name")) {
                                data.setName(jsonObject.getString("name"));
                            } else {
                                data.setName("");
                            }

                            if (jsonObject.has("profilePic")) {
                                data.setProfilePic(jsonObject.getString("profilePic"));
                            } else {
                                data.setProfilePic("");
                            }

                            if (jsonObject.has("notificationId")) {
                                data.setNotificationId(jsonObject.getString("notificationId"));
                            } else {
                                data.setNotificationId("0");
                            }

                            notifications.add(data);
                        } catch (JSONException e) {
                            // The try/catch wraps one entry at a time, so a malformed entry is
                            // skipped and the loop goes on with the rest.
                            e.printStackTrace();
                        }
                    }

                    // Checked after parsing, so if every entry failed to parse the no-data text
                    // shows even though the server returned items.
                    if (NotificationsFragment.this.notifications.size() == 0) {
                        noDataView.setVisibility(View.VISIBLE);
                    } else {
                        noDataView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A reply that reports failure shows the server's message in an alert and
                    // leaves the list empty.
                    String message = notificationResult.getMessage();
                    DialogUtils.showAlertDialog(context, null, message, context.getString(R.string.ok), null, null);
                }
            }

            @Override
            public void onFailure(Call<NotificationResult> call, Throwable t) {
                AppLog.logVerbose("onFailure " + t.getMessage());
                // Network or parse failures show the exception message; the list stays empty.
                DialogUtils.showAlertDialog(context, null, t.getMessage(), context.getString(R.string.ok), null, null);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /***
     * Api Call for marking notification as read
     * @param id pushNotificationId
     */
    void markAsRead(String id) {

        // When the activity can no longer show dialogs, the read mark is not sent and nothing
        // reports it.
        if (DialogUtils.isActivityInvalid((Activity) context)) return;

        Map<String, String> fields = new HashMap<>();
        // The push notification id is sent as the "id" query parameter.
        fields.put("id", id);

        ApiClient.getService(context).markNotificationRead(fields).enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {

                // The result is only logged; the item's viewed flag in the list is not changed
                // until the next load.
                SimpleResult simpleResult = response.body();
                if (response == null || simpleResult == null) return;
                if (simpleResult.isSuccess()) {
                    AppLog.logVerbose("SimpleResult Success " + simpleResult.getMessage());
                } else {
                    AppLog.logVerbose("SimpleResult Error " + simpleResult.getMessage());
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                AppLog.logVerbose("onFailure " + t.getMessage());
            }
        });
    }
}
