/*
 * Shows the reviews of one user, whose id comes from the user_id extra, in a list that can be
 * refreshed by pulling down. setupViews binds the action bar, hides the error and no-data labels,
 * attaches the adapter to the reviews list and runs the first fetch. Each pull runs the same
 * fetch. fetchReviews empties the list, requests the reviews for userId and, on success, appends
 * the results and shows or hides the no-data label.
 */
package com.altevo.home;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.altevo.BaseActivity;
import com.altevo.adapter.ReviewAdapter;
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

public class UserReviewsActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private ImageView backButton;
    private TextView errorView, noDataView;
    private SwipeRefreshLayout swipeRefresh;
    private ListView reviewsList;
    private ReviewAdapter reviewAdapter;
    /**
     * The adapter is given this same list; fetchReviews only clears it and appends to it.
     */
    private List<InnerReview> reviews = new ArrayList<InnerReview>();

    /**
     * Stays 0 when the intent has no extras or no user_id, since getInt returns 0 for a missing
     * key; 0 is then sent as the userId.
     */
    int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_reviews);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            userId = extras.getInt("user_id");
        }

        setupViews();
    }

    void setupViews() {
        setupActionBar();

        errorView = (TextView) findViewById(R.id.tvErrorMessage);
        errorView.setVisibility(View.GONE);

        noDataView = (TextView) findViewById(R.id.tvNoData);
        noDataView.setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.refresh_color);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchReviews();
            }
        });

        reviewsList = (ListView) findViewById(R.id.lvRatingsReviews);

        reviewAdapter = new ReviewAdapter(this, reviews);
        reviewsList.setAdapter(reviewAdapter);

        fetchReviews();
    }

    void setupActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tvActionBarTitle);
        titleView.setText(getString(R.string.title_activity_user_details));
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        }
    }

    void fetchReviews() {
        // When offline, no request is made, the list is left as it is and a pull's spinner stops.
        if (!DialogUtils.isNetworkUnavailable(this)) {
            // Posted to the layout rather than set directly, so the spinner is turned on after the
            // view is attached, including for the first fetch from onCreate.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });

            // The list is emptied before the request is sent, and the list shows that at once.
            reviews.clear();
            reviewAdapter.notifyDataSetChanged();

            Map<String, String> data = new HashMap<String, String>();
            // The id is sent as a decimal string, e.g. 42 becomes "42".
            data.put("userId", "" + userId);

            Call<ReviewResult> call = ApiClient.getService(this).getReviews(data);

            call.enqueue(new Callback<ReviewResult>() {
                @Override
                public void onResponse(Call<ReviewResult> call, Response<ReviewResult> response) {
                    // The spinner stops for any response, before the body is checked.
                    swipeRefresh.setRefreshing(false);

                    ReviewResult result = response.body();
                    if (response != null && result != null) {

                        if (result.isSuccess()) {
                            // update the list
                            reviews.addAll(result.getData());
                            if (reviews.size() == 0) {
                                noDataView.setVisibility(View.VISIBLE);
                            } else {
                                noDataView.setVisibility(View.GONE);
                            }
                            reviewAdapter.notifyDataSetChanged();
                        } else {
                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(UserReviewsActivity.this, null, message, getString(R.string.ok), null, null);
                        }

                    } else {
                        // A response with no parsed body shows the HTTP status message from the
                        // Retrofit Response.
                        DialogUtils.showAlertDialog(UserReviewsActivity.this, null, response.message(), getString(R.string.ok), null, null);
                    }
                }

                @Override
                public void onFailure(Call<ReviewResult> call, Throwable e) {
                    AppLog.logVerbose("onFailure " + e.getMessage());
                    // A transport failure also stops the spinner and shows the exception's
                    // message, and the list stays empty because it was cleared earlier.
                    swipeRefresh.setRefreshing(false);
                    DialogUtils.showAlertDialog(UserReviewsActivity.this, null, e.getMessage(), getString(R.string.ok), null, null);
                }
            });
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }
}
