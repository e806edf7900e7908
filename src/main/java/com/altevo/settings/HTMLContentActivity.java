/*
 * Shows a page of HTML from the server as styled text. The title and page id come from the "title"
 * and "page_id" intent extras, and the page is requested with that id and the "language_code"
 * value from stored preferences. The returned content is converted with Html.fromHtml, using
 * compact mode on Android N and later.
 */
package com.altevo.settings;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.network.ApiClient;
import com.altevo.network.result.ContentResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.SharedPreferencesHelper;

import java.util.HashMap;
import java.util.Map;

public class HTMLContentActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleView;
    private TextView contentView;

    private String title, pageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_content);
        Bundle bundle = this.getIntent().getExtras();
        // Without extras both title and pageId stay null: the action bar title shows empty and the
        // request goes out with a null id.
        if (bundle != null) {
            title = bundle.getString("title");
            pageId = bundle.getString("page_id");
        }
        initViews();
    }

    void initViews() {
        initActionBar();
        contentView = (TextView) findViewById(R.id.tvHTMLContent);

        // The load starts right after the views are found, once per creation of the activity.
        loadContent();
    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tvActionBarTitle);
        titleView.setText(title);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        }
    }

    /**
     * Load HTML content to display
     */
    void loadContent() {
        // Skipped when the activity is reported invalid; otherwise the progress indicator covers
        // the request until a response or failure hides it.
        if (!DialogUtils.isActivityInvalid(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));

            Map<String, String> map = new HashMap<>();
            SharedPreferencesHelper pref = BoteApp.getInstance().getPrefs();

            map.put("id", pageId);
            // The page language comes from the stored language_code preference.
            map.put("lang", pref.getString("language_code"));

            ApiClient.getService(this).getPage(map).enqueue(new Callback<ContentResult>() {
                @Override
                public void onResponse(Call<ContentResult> call, Response<ContentResult> response) {
                    hideProgress();
                    ContentResult contentResult = response.body();
                    // With a null body, such as Retrofit gives for a non-2xx code, the content
                    // view is left blank and no message is shown.
                    if (response != null && contentResult != null) {
                        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from
                        // Android N, so older versions use the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            contentView.setText(Html.fromHtml(contentResult.getContent(),
                                    Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            contentView.setText(Html.fromHtml(contentResult.getContent()));
                        }
                    }
                }

                @Override
                public void onFailure(Call<ContentResult> call, Throwable t) {
                    // A network failure is only logged, so the page stays blank with no message to
                    // the user.
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    hideProgress();
                }
            });
        }
    }
}
