/*
 * Collects a driving licence photo, holder name, number and expiry date, and sends them to the
 * server either as a first registration or as an edit opened from the profile. The "from_screen"
 * extra picks the mode: "my_profile" prefills the fields from stored preferences, shows the back
 * button and update label, sends the stored licence id, and on success saves the values back,
 * broadcasts "license_detail_updated" and closes. Without the extra, success shows a dialog that
 * leads to login. Tapping done validates the form; if a new photo was picked, it is uploaded to S3
 * under a generated name and submission runs only after that upload succeeds. Otherwise the form
 * is submitted at once with the existing image name.
 */
package com.altevo.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.authentication.LoginActivity;
import com.altevo.listener.TextEntryListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.SimpleResult;
import com.altevo.network.s3.AmazonS3Uploader;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.GetPictureActivity;
import com.altevo.utils.SharedPreferencesHelper;
import com.altevo.utils.ToggleCallback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateLicenseDetailsActivity extends BaseActivity implements View.OnClickListener {

    private TextView actionBarTitle, doneButton, errorMessage;
    private ImageView backButton,licenceImage;
    private EditText nameOnLicenceEdit, licenceNumberEdit;
    private EditText expiryDateEdit;
    /**
     * Last date chosen in the picker, with the month zero-based as Calendar and DatePicker use it;
     * expiryDay 0 means nothing has been picked yet, and showDatePicker then starts from today.
     */
    private int expiryYear, expiryMonth, expiryDay;
    /**
     * Local path of a photo returned by GetPictureActivity; while it is non-null, done uploads it
     * before submitting.
     */
    private String imagePath;
    private int imageRequestCode=94;

    /**
     * Server-side image name sent with the form: empty on a first registration until uploadImage
     * sets it, or the stored license_image in profile mode, which lets validation pass without a
     * new photo.
     */
    private String imageName="";
    /**
     * Null for registration or "my_profile" for editing; for any other value a successful response
     * only hides the progress.
     */
    private String fromScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_license_details);
        // The extra is read before initViews because both initViews and initActionBar branch on
        // fromScreen.
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null && bundle.containsKey("from_screen"))
        {
            fromScreen=bundle.getString("from_screen");
        }
        initViews();
    }
    void initViews(){
        initActionBar();
        errorMessage=(TextView)findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);
        doneButton=(TextView)findViewById(R.id.tvDone);
        doneButton.setOnClickListener(this);
        licenceImage=(ImageView)findViewById(R.id.ivLicenceImage);
        licenceImage.setOnClickListener(this);
        nameOnLicenceEdit=(EditText)findViewById(R.id.edNameOnLicence);
        licenceNumberEdit=(EditText)findViewById(R.id.edLicenseNumber);
        expiryDateEdit=(EditText)findViewById(R.id.edExpiryDate);
        nameOnLicenceEdit.addTextChangedListener(textWatcher);
        licenceNumberEdit.addTextChangedListener(textWatcher);
        expiryDateEdit.setOnClickListener(this);

        // Debug builds prefill the text fields only; the picker fields stay 0, so the picker still
        // opens on today.
        if(BoteApp.debugMode)
        {
            nameOnLicenceEdit.setText("Test Licence Name");
            licenceNumberEdit.setText("1232456789");
            expiryDateEdit.setText("2019-02-12");
        }

        // In edit mode the current licence is shown from preferences, and imageName keeps the
        // stored picture so resubmitting does not need a new upload.
        if(fromScreen!=null && fromScreen.equals("my_profile"))
        {
            SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            imageName= prefs.getString("license_image");
            Picasso.with(this)
                    .load(BoteApp.getInstance().getLicencePhotoUrl() + prefs.getString("license_image"))
                    .error(R.drawable.img_placeholder)
                    .placeholder(R.drawable.img_placeholder)
                    .into(licenceImage);
            nameOnLicenceEdit.setText(prefs.getString("license_name"));
            licenceNumberEdit.setText(prefs.getString("license_number"));
            doneButton.setText(R.string.btn_update);
            // An empty stored expiry leaves the field blank, so validation asks for a date again.
            if (TextUtils.isEmpty(prefs.getString("license_expiry_date"))) {
                expiryDateEdit.setText("");
            } else {
                // The stored expiry is yyyy-MM-dd text, the form the picker writes and the server
                // sends; it is parsed and shown again in that form.
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(prefs.getString("license_expiry_date"), new java.text.ParsePosition(0));
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                expiryDateEdit.setText(formatter.format(date));
            }
        }
    }
    void initActionBar(){
        backButton=(ImageView)findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        // The back button is hidden for registration, and onBackPressed does nothing, so that flow
        // can only leave through done.
        backButton.setVisibility(View.GONE);
        actionBarTitle=(TextView)findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_add_license_details));
        if(fromScreen!=null && fromScreen.equals("my_profile"))
        {
            actionBarTitle.setText(R.string.title_update_license);
            backButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(doneButton)) {
            String errorMsg=validateForm();
            if(!TextUtils.isEmpty(errorMsg)){
                errorMessage.setText(errorMsg);
                errorMessage.setVisibility(View.VISIBLE);
            }else {
                // A newly picked photo must reach S3 first; uploadImage calls submitLicence from
                // its success callback so the request carries the new name.
                if(imagePath!=null) {
                    uploadImage();
                }
                else
                {
                    submitLicence();
                }

            }
        }else if (v.equals(licenceImage)) {
            Intent intent = new Intent(this, GetPictureActivity.class);
            // Tells the picture screen to use a rectangular shape.
            intent.putExtra("shape", "rect");
            startActivityForResult(intent, imageRequestCode);
        }else if (v.equals(expiryDateEdit)) {
            showDatePicker();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code and a non-null intent are checked, not resultCode, so any returned
        // data with an image_path replaces the preview.
        if (requestCode == imageRequestCode && data != null) {
            Bundle extras = data.getExtras();
            imagePath = extras.getString("image_path");
            Picasso.with(this)
                    .load("file://"+imagePath)
                    .into(licenceImage);
            AppLog.logVerbose("image_path " + imagePath);
            // The error is hidden only when it is the missing-image alert, so an unrelated message
            // stays visible.
            if(errorMessage.getText().equals(getString(R.string.alert_licence_image)))
            {
                errorMessage.setVisibility(View.INVISIBLE);
            }

        }
    }
    public void showDatePicker(){

        Calendar myCal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // The first opening seeds the picker with today; later openings reuse the last chosen
        // date.
        if(expiryDay==0) {
            expiryYear=today.get(Calendar.YEAR);
            expiryMonth=today.get(Calendar.MONTH);
            expiryDay = today.get(Calendar.DAY_OF_MONTH);
        }else
        {
            myCal.set(Calendar.YEAR, expiryYear);
            myCal.set(Calendar.MONTH, expiryMonth);
            myCal.set(Calendar.DAY_OF_MONTH, expiryDay);
        }
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                expiryYear=year;
                expiryMonth=month;
                expiryDay=dayOfMonth;

                // Month is shifted to one-based and both parts are zero-padded, so month index 0
                // with day 7 writes "-01-07", the yyyy-MM-dd form parsed in initViews.
                expiryDateEdit.setText(year+"-" +
                        String.format("%02d", (month + 1))+"-" +
                        String.format("%02d", dayOfMonth));

                // Picking a date clears the error only if it is the missing-expiry alert.
                if(errorMessage.getText().equals(getString(R.string.alert_expiry_date_licence)))
                {
                    errorMessage.setVisibility(View.GONE);
                }
            }

        }, expiryYear, expiryMonth, expiryDay);

        // Expiry date can't be in the past
        dialog.getDatePicker().setMinDate(today.getTimeInMillis());
        dialog.show();

    }
    public String validateForm() {
        String msg="";
        // The image is checked first, so at most one message is returned; name and number are not
        // checked here.
        if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(imageName)) {
            msg = getString(R.string.alert_licence_image);
        } else if (TextUtils.isEmpty(expiryDateEdit.getText().toString().trim())) {
            msg = getString(R.string.alert_expiry_date_licence);
        }
        return msg;
    }

    void uploadImage() {
        showProgress(getString(R.string.progress_msg_update_licence_detail));

        long millis = new Date().getTime();
        // A unique name is built from the stored user id, the current millis and "_IMG.png", e.g.
        // user 42 at millis 123 gives "42_123_IMG.png". It is assigned before the upload, and
        // because imagePath stays set, a retry after failure uploads again under a fresh name.
        imageName=BoteApp.getInstance().getPrefs().getInt("user_id") + "_" + millis + "_IMG.png";

        AmazonS3Uploader amazonS3Uploader = new AmazonS3Uploader(this);
        amazonS3Uploader.setFilePath(imagePath);
        amazonS3Uploader.setKey("licence_photo/" + imageName);
        // The callbacks touch views and start the request, so both hop onto the UI thread with
        // runOnUiThread.
        amazonS3Uploader.setListener(new TextEntryListener() {
            @Override
            public void onEntered(final String result) {
                AppLog.logVerbose("amazonS3Client onSuccess " + result);
                runOnUiThread(new Runnable() {
                    public void run() {
                        submitLicence();
                    }
                });
            }
            @Override
            public void onCleared(final String error) {
                AppLog.logVerbose("amazonS3Client onError " + error);
                // Shows the failure so the user can tap done again
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgress();
                        errorMessage.setText(error);
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        amazonS3Uploader.execute();
    }
    void submitLicence(){
        // When offline, nothing is sent.
        if (!DialogUtils.isNetworkUnavailable(this)) {

            showProgress(getString(R.string.progress_msg_update_licence_detail));
            if(errorMessage.getVisibility()== View.VISIBLE) {
                errorMessage.setVisibility(View.GONE);
            }

            Map<String, String> params = new HashMap<>();
            final SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            // Only edit mode sends the stored license_id; a registration sends no id.
            if(fromScreen!=null && fromScreen.equals("my_profile")) {
                params.put("id", "" + prefs.getInt("license_id"));
            }

            // imageName is either the freshly uploaded name or the stored one; validation has
            // already ensured one of them exists.
            params.put("drivingLicenceImage", imageName);
            params.put("licenceNumber", licenceNumberEdit.getText().toString().trim());
            params.put("fullName", nameOnLicenceEdit.getText().toString().trim());
            params.put("expirationDate", expiryDateEdit.getText().toString().trim());

            Call<SimpleResult> call = ApiClient.getService(this).addOrUpdateDrivingLicense(params);
            call.enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    // Progress is hidden for every response before the body is inspected.
                    hideProgress();
                    SimpleResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {


                            // A registration ends in the success dialog; an edit saves the
                            // submitted values to preferences, so the next visit shows them, and
                            // broadcasts locally so receivers can refresh before this screen
                            // closes.
                            if(fromScreen==null) {
                                showSuccessDialog();
                            }
                            else if(fromScreen.equals("my_profile")) {

                                prefs.putString("license_image", imageName);
                                prefs.putString("license_name", nameOnLicenceEdit.getText().toString().trim());
                                prefs.putString("license_number", licenceNumberEdit.getText().toString().trim());
                                prefs.putString("license_expiry_date", expiryDateEdit.getText().toString().trim());
                                Intent licenceDetailUpdated = new Intent("license_detail_updated");
                                LocalBroadcastManager.getInstance(UpdateLicenseDetailsActivity.this).sendBroadcast(licenceDetailUpdated);

                                finish();
                            }
                        } else {
                            // The server's rejection message is shown, and the fields stay filled
                            // for another try.
                            String message = result.getMessage();
                            errorMessage.setText(message);
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    // Network or conversion failures show the throwable's message in the same
                    // error field.
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                    hideProgress();
                }
            });
        }
    }


    /**
     * One watcher is shared by the name and number fields; once either holds non-blank text, it
     * hides the error if it matches the alert string checked for that field.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {


        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().trim().length() != 0) {

                // The Editable is compared by identity with each field's text to tell which field
                // changed, since both use this watcher.
                if (nameOnLicenceEdit.getText() == s) {

                    if(errorMessage.getText().equals(getString(R.string.alert_vehicle_number)))
                    {
                        // INVISIBLE keeps the error's space in the layout, unlike the GONE used
                        // elsewhere.
                        errorMessage.setVisibility(View.INVISIBLE);
                    }

                } else if (licenceNumberEdit.getText() == s) {
                    if(errorMessage.getText().equals(getString(R.string.alert_vehicle_model)))
                    {
                        errorMessage.setVisibility(View.INVISIBLE);
                    }
                }

            }
        }
    };

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }



    void showSuccessDialog() {
        // Shows the registration success message with one OK button; OK opens login, and the
        // second action does nothing.
        DialogUtils.showAlertDialog
                (
                        UpdateLicenseDetailsActivity.this,
                        null,
                        getString(R.string.msg_driver_registration_success),
                        getString(R.string.ok),
                        null,
                        new ToggleCallback() {
                            @Override
                            public void onFirst() {
                                Intent loginIntent = new Intent(UpdateLicenseDetailsActivity.this, LoginActivity.class);
                                // CLEAR_TOP removes any activities above an existing login screen
                                // in the stack instead of piling a new one on top.
                                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(loginIntent);
                            }

                            @Override
                            public void onSecond() {
                            }
                        }
                );
    }

}
