/*
 * Lists the ratings and reviews for the user id stored in prefs, in a pull-to-refresh list.
 * onCreateView inflates the layout and calls initViews, which wires the spinner and adapter and
 * then calls loadReviews; pulling down calls it again. loadReviews empties the reviews list the
 * adapter was built from, requests the reviews and appends the returned items. A 401 status and a
 * network failure are passed to the host's DialogActionListener through onDone and onCancel.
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
import android.widget.ListView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.altevo.BoteApp;
import com.altevo.adapter.ReviewAdapter;
import com.altevo.listener.DialogActionListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerReview;
import com.altevo.network.result.ReviewResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReviewsFragment extends Fragment {
    private Context context;
    private ListView listView;
    private TextView noDataView;
    private ReviewAdapter adapter;
    private DialogActionListener listener;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The adapter is built on this list object, so loadReviews refills it in place, and
     * notifyDataSetChanged redraws the rows.
     */
    private List<InnerReview> reviews = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_ratings_reviews, container, false);
        context = this.getActivity();
        initViews(view);
        return view;
    }

    /**
     * The lookups must come before the final loadReviews call, which uses refreshLayout and
     * adapter straight away.
     */
    public void initViews(View v) {

        noDataView = (TextView) v.findViewById(R.id.tvNoData);
        noDataView.setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.refresh_color);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReviews();
            }
        });

        listView = (ListView) v.findViewById(R.id.lvRatingsReviews);
        adapter = new ReviewAdapter(context, reviews);
        listView.setAdapter(adapter);

        loadReviews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement DialogActionListener, or this cast throws
        // ClassCastException; onDone and onCancel are called on it later.
        listener = (DialogActionListener) context;
    }

    /***
     * Api Call and loading reviews
     */
    void loadReviews() {

        // A pull that sends nothing stops its spinner.
        if (DialogUtils.isActivityInvalid((Activity) context)) {
            refreshLayout.setRefreshing(false);
            return;
        }

        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        // Emptied before the request, and the list shows that at once.
        reviews.clear();
        adapter.notifyDataSetChanged();

        Map<String, String> fields = new HashMap<>();
        // The stored int id is sent as text, so a user_id of 17 is sent as userId=17.
        fields.put("userId", BoteApp.getInstance().getPrefs().getInt("user_id") + "");

        Call<ReviewResult> call = ApiClient.getService(context).getReviews(fields);

        // enqueue with a callback: first method handles the response, second the failure
        call.enqueue(new Callback<ReviewResult>() {
            @Override
            public void onResponse(Call<ReviewResult> call, Response<ReviewResult> response) {
                // The spinner is stopped first, so every branch below ends with it hidden.
                refreshLayout.setRefreshing(false);

                // 401 means the session is no longer valid
                if (response.code() == 401) listener.onDone();
                // Execution goes on after onDone: a 401 reply has no parsed body, so the alert
                // below also shows the status message.
                ReviewResult reviewResult = response.body();
                if (response == null || reviewResult == null) {
                    DialogUtils.showAlertDialog(context, null, response.message(), context.getString(R.string.ok), null, null);
                    return;
                }

                if (reviewResult.isSuccess()) {

                    // Appends to the list emptied in loadReviews, so a reply with 3 reviews leaves
                    // exactly 3 rows and hides the no-data text.
                    ReviewsFragment.this.reviews.addAll(reviewResult.getData());

                    if (ReviewsFragment.this.reviews.size() == 0) {
                        noDataView.setVisibility(View.VISIBLE);
                    } else {
                        noDataView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A reply that reports failure shows the server's message and leaves the list
                    // empty.
                    String message = reviewResult.getMessage();
                    DialogUtils.showAlertDialog(context, null, message, context.getString(R.string.ok), null, null);
                }
            }

            @Override
            public void onFailure(Call<ReviewResult> call, Throwable t) {
                AppLog.logVerbose("onFailure " + t.getMessage());
                DialogUtils.showAlertDialog(context, null, t.getMessage(),
                        context.getString(R.string.ok), null, null);
                // The host is told through onCancel after the alert is shown.
                listener.onCancel();
                refreshLayout.setRefreshing(false);
            }
        });
    }
}
