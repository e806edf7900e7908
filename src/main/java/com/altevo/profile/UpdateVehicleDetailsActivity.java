/*
 * Collects a vehicle's photos, plate number, model, name, model year and car type, uploads any
 * newly picked photos to S3 and then posts the details to addOrUpdateVehicle. onCreate reads the
 * from_screen extra; the value "my_profile" switches to edit mode, which prefills inputs and
 * stored image keys from preferences and hides the skip button. On continue, validateForm gates
 * submission, then uploadImage chains itself through the slots that have a newly picked file, in
 * the order front, back, side, full, and the last step calls submitVehicle. Image paths, image
 * keys, imageSlot and selectedCarType are fields shared across these steps. loadCarTypes fetches
 * the list the car type dialog shows and, in edit mode, preselects the saved type.
 */
package com.altevo.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.authentication.LoginActivity;
import com.altevo.dialog.CarTypeDialog;
import com.altevo.listener.CarTypeListener;
import com.altevo.listener.TextEntryListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.CarTypesResult;
import com.altevo.network.result.InnerCarType;
import com.altevo.network.result.SimpleResult;
import com.altevo.network.s3.AmazonS3Uploader;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.GetPictureActivity;
import com.altevo.utils.SharedPreferencesHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateVehicleDetailsActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView, errorView, continueButton;
    private ImageView backButton, frontImageView, backImageView, sideImageView, fullImageView;
    private TextView skipButton, carTypeView, seatsCountView, luggageCapacityView;
    private EditText plateNumberInput, modelInput, nameInput, modelYearInput;
    private ImageView seatPlusButton, seatMinusButton, luggagePlusButton, luggageMinusButton;
    /**
     * One request code serves all four picture requests, so imageSlot (1 front, 2 back, 3 side, 4
     * full) records which photo the pending GetPictureActivity result belongs to. seatCount starts
     * at 4 and onClick keeps it between 1 and 12; luggageCount starts at 0, its plus button stops
     * at 10 and its minus button acts only above 1.
     */
    private int requestCode = 94, seatCount = 4, luggageCount = 0, imageSlot = 0;
    /**
     * The path fields hold local files picked in this session and stay null until a pick, and a
     * non-empty path marks a photo that still needs uploading. The key fields hold the storage
     * names sent to the server; they start empty and are filled from preferences in edit mode or
     * by uploadImage.
     */
    private String fromScreen, frontImagePath, backImagePath, sideImagePath, fullImagePath,
            frontImageKey = "", backImageKey = "", sideImageKey = "", fullImageKey = "";
    /**
     * Filled by loadCarTypes and handed to CarTypeDialog; until the request succeeds it is empty.
     */
    private ArrayList<InnerCarType> carTypes = new ArrayList<InnerCarType>();
    /**
     * Set either by the dialog listener in onClick or by the preselection in loadCarTypes, and
     * read by submitVehicle.
     */
    private InnerCarType selectedCarType;
    /**
     * Saved car type id, read from preferences only in edit mode; 0 means there is nothing to
     * preselect.
     */
    private int carTypeId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_vehicle);

        Bundle bundle = getIntent().getExtras();
        // A null fromScreen means the sign-up flow, which on success moves on to
        // UpdateLicenseDetailsActivity; any non-null value writes the results back to preferences
        // instead.
        if (bundle != null && bundle.containsKey("from_screen")) {
            fromScreen = bundle.getString("from_screen");
        }

        // Must run after fromScreen is read, because initToolbar and the edit-mode prefill both
        // test it.
        initViews();
    }

    void initViews() {
        initToolbar();

        errorView = (TextView) findViewById(R.id.tvErrorMessage);
        // Starts GONE; the per-field handlers later hide it with INVISIBLE, which keeps its layout
        // space.
        errorView.setVisibility(View.GONE);

        carTypeView = (TextView) findViewById(R.id.tvCarType);
        carTypeView.setOnClickListener(this);

        continueButton = (TextView) findViewById(R.id.tvContinue);
        continueButton.setOnClickListener(this);

        frontImageView = (ImageView) findViewById(R.id.ivFrontImage);
        backImageView = (ImageView) findViewById(R.id.ivBackImage);
        sideImageView = (ImageView) findViewById(R.id.ivSideImage);
        fullImageView = (ImageView) findViewById(R.id.ivFullImage);

        frontImageView.setOnClickListener(this);
        backImageView.setOnClickListener(this);
        sideImageView.setOnClickListener(this);
        fullImageView.setOnClickListener(this);

        plateNumberInput = (EditText) findViewById(R.id.edVehicleNumber);
        modelInput = (EditText) findViewById(R.id.edVehicleModel);
        nameInput = (EditText) findViewById(R.id.edVehicleName);
        modelYearInput = (EditText) findViewById(R.id.edModelYear);

        // One watcher serves all four inputs; afterTextChanged tells them apart by comparing
        // Editable references.
        plateNumberInput.addTextChangedListener(fieldWatcher);
        modelInput.addTextChangedListener(fieldWatcher);
        nameInput.addTextChangedListener(fieldWatcher);
        modelYearInput.addTextChangedListener(fieldWatcher);

        seatPlusButton = (ImageView) findViewById(R.id.ivSeatPlus);
        seatMinusButton = (ImageView) findViewById(R.id.ivSeatMinus);
        seatPlusButton.setOnClickListener(this);
        seatMinusButton.setOnClickListener(this);

        seatsCountView = (TextView) findViewById(R.id.tvSeatsCount);
        // The label is the count followed by lbl_seats_space, so the initial text starts with "4".
        seatsCountView.setText(seatCount + getString(R.string.lbl_seats_space));

        luggagePlusButton = (ImageView) findViewById(R.id.ivLuggagePlus);
        luggageMinusButton = (ImageView) findViewById(R.id.ivLuggageMinus);
        luggagePlusButton.setOnClickListener(this);
        luggageMinusButton.setOnClickListener(this);

        luggageCapacityView = (TextView) findViewById(R.id.tvLuggageCapacity);
        // Shows "0 pounds" at start.
        luggageCapacityView.setText(luggageCount + " pounds");

        // prefill the form with sample values in debug builds
        if (BoteApp.debugMode) {
            plateNumberInput.setText("123456789");
            nameInput.setText("Test Name");
            modelInput.setText("Test Model");
            modelYearInput.setText("2015");
        }

        if (fromScreen != null && fromScreen.equals("my_profile")) {
            SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();

            // Loading the stored keys lets validateForm accept photos the user does not pick
            // again, and submitVehicle resends these same keys unless a new upload replaces them.
            frontImageKey = prefs.getString("vehicle_front_image");
            backImageKey = prefs.getString("vehicle_back_image");
            sideImageKey = prefs.getString("vehicle_side_image");
            fullImageKey = prefs.getString("vehicle_full_image");

            // Image URL is the vehicle photo base URL plus the stored key; the placeholder shows
            // while loading and on error.
            Picasso.with(UpdateVehicleDetailsActivity.this).load(BoteApp.getInstance().getVehiclePhotoUrl() + prefs.getString("vehicle_front_image"))
                    .placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder)
                    .into(frontImageView);

            Picasso.with(UpdateVehicleDetailsActivity.this).load(BoteApp.getInstance().getVehiclePhotoUrl() + prefs.getString("vehicle_back_image"))
                    .placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder)
                    .into(backImageView);

            Picasso.with(UpdateVehicleDetailsActivity.this).load(BoteApp.getInstance().getVehiclePhotoUrl() + prefs.getString("vehicle_side_image"))
                    .placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder)
                    .into(sideImageView);

            Picasso.with(UpdateVehicleDetailsActivity.this).load(BoteApp.getInstance().getVehiclePhotoUrl() + prefs.getString("vehicle_full_image"))
                    .placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder)
                    .into(fullImageView);

            plateNumberInput.setText(prefs.getString("vehicle_plate_number"));
            modelInput.setText(prefs.getString("vehicle_model"));
            nameInput.setText(prefs.getString("vehicle_brand_name"));
            // The make year is stored as an int, so it is turned into text with + "".
            modelYearInput.setText(prefs.getInt("vehicle_make_year") + "");
            // Must be set before loadCarTypes runs on the last line, because its success callback
            // uses it to preselect the type.
            carTypeId = prefs.getInt("vehicle_car_type_id");

            continueButton.setText(getString(R.string.btn_update));
        }

        loadCarTypes();
    }

    void initToolbar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tvActionBarTitle);
        titleView.setText(getString(R.string.title_activity_add_vehicle));

        skipButton = (TextView) findViewById(R.id.tvSkip);
        // Skip is visible by default and hidden below only in edit mode.
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setOnClickListener(this);

        if (fromScreen != null && fromScreen.equals("my_profile")) {
            skipButton.setVisibility(View.GONE);
            titleView.setText(R.string.title_update_vehicle);
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields assigned in initViews and initToolbar.
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(skipButton)) {
            Intent intent = new Intent(UpdateVehicleDetailsActivity.this, LoginActivity.class);
            // CLEAR_TOP removes activities above an existing LoginActivity in the task, and finish
            // also removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (view.equals(continueButton)) {
            // Returns the message of the first missing item, or an empty string when the form is
            // complete.
            String error = validateForm();
            if (!TextUtils.isEmpty(error)) {
                errorView.setText(error);
                errorView.setVisibility(View.VISIBLE);
            } else {
                // Uploads begin at the first slot with a newly picked file, and uploadImage chains
                // the rest. When nothing new was picked, for example in edit mode with only text
                // changed, the stored keys are submitted directly.
                if (!TextUtils.isEmpty(frontImagePath)) {
                    uploadImage(1);
                } else if (!TextUtils.isEmpty(backImagePath)) {
                    uploadImage(2);
                } else if (!TextUtils.isEmpty(sideImagePath)) {
                    uploadImage(3);
                } else if (!TextUtils.isEmpty(fullImagePath)) {
                    uploadImage(4);
                } else {
                    submitVehicle();
                }
            }
        } else if (view.equals(seatPlusButton)) {
            // Upper bound 12; at 12 the tap does nothing and the label is not rewritten.
            if (seatCount < 12) {
                ++seatCount;
                seatsCountView.setText(seatCount + getString(R.string.lbl_seats_space));
            }
        } else if (view.equals(seatMinusButton)) {
            if (seatCount > 1) {
                --seatCount;
                seatsCountView.setText(seatCount + getString(R.string.lbl_seats_space));
            }
        } else if (view.equals(luggagePlusButton)) {
            // Upper bound 10 for the luggage counter.
            if (luggageCount < 10) {
                ++luggageCount;
                luggageCapacityView.setText(luggageCount + " pounds");
            }
        } else if (view.equals(luggageMinusButton)) {
            // Decrements only from 2 or more.
            if (luggageCount > 1) {
                --luggageCount;
                luggageCapacityView.setText(luggageCount + " pounds");
            }
        } else if (view.equals(frontImageView)) {
            // imageSlot must be set before the picker starts, since onActivityResult uses it to
            // route the returned path.
            imageSlot = 1;
            Intent intent = new Intent(UpdateVehicleDetailsActivity.this, GetPictureActivity.class);
            startActivityForResult(intent, requestCode);
        } else if (view.equals(backImageView)) {
            imageSlot = 2;
            Intent intent = new Intent(UpdateVehicleDetailsActivity.this, GetPictureActivity.class);
            startActivityForResult(intent, requestCode);
        } else if (view.equals(sideImageView)) {
            imageSlot = 3;
            Intent intent = new Intent(UpdateVehicleDetailsActivity.this, GetPictureActivity.class);
            startActivityForResult(intent, requestCode);
        } else if (view.equals(fullImageView)) {
            imageSlot = 4;
            Intent intent = new Intent(UpdateVehicleDetailsActivity.this, GetPictureActivity.class);
            // Only the full image asks the picker for the "rect" shape; the other three send no
            // shape extra.
            intent.putExtra("shape", "rect");
            startActivityForResult(intent, requestCode);
        } else if (view.equals(carTypeView)) {
            // Passes the current list, which before loadCarTypes succeeds is the empty initial
            // list.
            CarTypeDialog carTypeDialog = CarTypeDialog.newInstance(null, UpdateVehicleDetailsActivity.this, carTypes);
            carTypeDialog.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            carTypeDialog.setListener(new CarTypeListener() {
                @Override
                public void onCarTypeSelected(InnerCarType carType) {
                    selectedCarType = carType;
                    carTypeView.setText(selectedCarType.getName());

                    // Hides the error only when it is the car type message, so an unrelated error
                    // stays visible.
                    if (errorView.getText().equals(getString(R.string.alert_car_type))) {
                        errorView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int rCode, int resultCode, Intent data) {
        super.onActivityResult(rCode, resultCode, data);

        // Any result with this code and non-null data is accepted whatever resultCode says; the
        // chosen file path comes in the "image_path" extra.
        if (rCode == requestCode && data != null) {
            if (imageSlot == 1) {
                // Storing the path both marks the photo as present for validateForm and queues it
                // for upload on continue.
                frontImagePath = data.getExtras().getString("image_path");

                Picasso.with(UpdateVehicleDetailsActivity.this)
                        .load("file://" + frontImagePath)
                        .into(frontImageView);

                AppLog.logVerbose("image_path " + frontImagePath);

                // Same rule as the car type listener: hide only the message that this pick
                // resolves.
                if (errorView.getText().equals(getString(R.string.alert_front_image))) {
                    errorView.setVisibility(View.INVISIBLE);
                }
            } else if (imageSlot == 2) {
                backImagePath = data.getExtras().getString("image_path");

                Picasso.with(UpdateVehicleDetailsActivity.this)
                        .load("file://" + backImagePath)
                        .into(backImageView);

                AppLog.logVerbose("image_path " + backImagePath);

                if (errorView.getText().equals(getString(R.string.alert_back_image))) {
                    errorView.setVisibility(View.INVISIBLE);
                }
            } else if (imageSlot == 3) {
                sideImagePath = data.getExtras().getString("image_path");

                Picasso.with(UpdateVehicleDetailsActivity.this)
                        .load("file://" + sideImagePath)
                        .into(sideImageView);

                AppLog.logVerbose("image_path " + sideImagePath);

                if (errorView.getText().equals(getString(R.string.alert_side_image))) {
                    errorView.setVisibility(View.INVISIBLE);
                }
            } else if (imageSlot == 4) {
                fullImagePath = data.getExtras().getString("image_path");

                Picasso.with(UpdateVehicleDetailsActivity.this)
                        .load("file://" + fullImagePath)
                        .into(fullImageView);

                AppLog.logVerbose("image_path " + fullImagePath);

                if (errorView.getText().equals(getString(R.string.alert_full_image))) {
                    errorView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public String validateForm() {
        // An empty string means valid; the checks run in a fixed order and the first failure wins,
        // so with no front photo and an empty plate the front photo message is returned.
        String error = "";

        // A photo counts as present if picked now (path) or already stored (key loaded in edit
        // mode).
        if (TextUtils.isEmpty(frontImagePath) && TextUtils.isEmpty(frontImageKey)) {
            error = getString(R.string.alert_front_image);
        } else if (TextUtils.isEmpty(backImagePath) && TextUtils.isEmpty(backImageKey)) {
            error = getString(R.string.alert_back_image);
        } else if (TextUtils.isEmpty(sideImagePath) && TextUtils.isEmpty(sideImageKey)) {
            error = getString(R.string.alert_side_image);
        } else if (TextUtils.isEmpty(fullImagePath) && TextUtils.isEmpty(fullImageKey)) {
            error = getString(R.string.alert_full_image);
        } else if (TextUtils.isEmpty(plateNumberInput.getText().toString().trim())) {
            error = getString(R.string.alert_vehicle_number);
        } else if (TextUtils.isEmpty(modelInput.getText().toString().trim())) {
            error = getString(R.string.alert_vehicle_model);
        } else if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
            error = getString(R.string.alert_vehicle_name);
        } else if (TextUtils.isEmpty(modelYearInput.getText().toString().trim())) {
            error = getString(R.string.alert_vehicle_model_year);
        } else if (TextUtils.isEmpty(carTypeView.getText().toString().trim())) {
            error = getString(R.string.alert_car_type);
        }

        return error;
    }

    // uploads the picked images one after another, then submits the vehicle details
    void uploadImage(final int slot) {
        String key = null, imagePath = null;

        // The progress stays up across the whole upload chain; it is hidden on upload failure or
        // in submitVehicle's request callbacks.
        showProgress(getString(R.string.progress_msg_update_vehicle_detail));

        // The user id from preferences becomes the first part of the storage key.
        int userId = BoteApp.getInstance().getPrefs().getInt("user_id");
        long time = new Date().getTime();

        // The key is assigned before uploading, so every attempt gets a new key
        // with a fresh timestamp. For example, user 7 at time 1500000000000 gives
        // "7_1500000000000_front_IMG.png". Only this part goes to the server and preferences; the
        // "vehicle_photo/" prefix is added for the upload only.
        if (slot == 1) {
            imagePath = frontImagePath;
            frontImageKey = userId + "_" + time + "_front_IMG.png";
            key = frontImageKey;
        } else if (slot == 2) {
            imagePath = backImagePath;
            backImageKey = userId + "_" + time + "_back_IMG.png";
            key = backImageKey;
        } else if (slot == 3) {
            imagePath = sideImagePath;
            sideImageKey = userId + "_" + time + "_side_IMG.png";
            key = sideImageKey;
        } else if (slot == 4) {
            imagePath = fullImagePath;
            fullImageKey = userId + "_" + time + "_full_IMG.png";
            key = fullImageKey;
        }

        // A new uploader is built for each slot; the listener's onEntered reports success with the
        // uploaded key and onCleared reports an error message.
        AmazonS3Uploader s3Uploader = new AmazonS3Uploader(UpdateVehicleDetailsActivity.this);
        s3Uploader.setFilePath(imagePath);
        s3Uploader.setKey("vehicle_photo/" + key);
        s3Uploader.setListener(new TextEntryListener() {
            @Override
            public void onEntered(final String uploadedKey) {
                AppLog.logVerbose("amazonS3Client onSuccess " + uploadedKey);

                // Posts to the UI thread so the following steps, which touch views, run there
                // whatever thread the uploader calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each branch moves to the next slot that has a new path, skipping the
                        // others. For example, with only front and full picked: after slot 1 the
                        // back and side paths are empty, full is set and 1 <= 3, so uploadImage(4)
                        // runs, and slot 4 then submits.
                        if (slot == 4) {
                            submitVehicle();
                        } else if (!TextUtils.isEmpty(backImagePath) && slot == 1) {
                            uploadImage(2);
                        } else if (!TextUtils.isEmpty(sideImagePath) && slot <= 2) {
                            uploadImage(3);
                        } else if (!TextUtils.isEmpty(fullImagePath) && slot <= 3) {
                            uploadImage(4);
                        } else {
                            submitVehicle();
                        }
                    }
                });
            }

            @Override
            public void onCleared(final String error) {
                AppLog.logVerbose("amazonS3Client onError " + error);

                // show the failure so the user can tap continue again
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        errorView.setText(error);
                        errorView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        // Starts the upload; the result arrives through the listener set above.
        s3Uploader.execute();
    }

    /**
     * Sends the form to addOrUpdateVehicle. In edit mode the saved vehicle id is included.
     * selectedCarType must be set by this point, since its capacity and id are read without a null
     * check.
     */
    void submitVehicle() {
        // The request is built and sent only when DialogUtils reports the network as available.
        if (!DialogUtils.isNetworkUnavailable(UpdateVehicleDetailsActivity.this)) {
            showProgress(getString(R.string.progress_msg_update_vehicle_detail));

            // Clears any stale message before the request is sent.
            if (errorView.getVisibility() == View.VISIBLE) {
                errorView.setVisibility(View.GONE);
            }

            Map<String, String> params = new HashMap<>();

            final SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            if (fromScreen != null && fromScreen.equals("my_profile")) {
                // The saved vehicle id is sent only in edit mode; the create flow sends none.
                params.put("id", prefs.getInt("vehicle_id") + "");
            }

            params.put("userId", prefs.getInt("user_id") + "");
            // Capacity is taken from the selected car type.
            params.put("capacity", selectedCarType.getCapacity() + "");
            params.put("carTypeId", selectedCarType.getId() + "");
            // Each key is either the one just uploaded or, for an unchanged photo in edit mode,
            // the one loaded from preferences.
            params.put("frontImage", frontImageKey);
            params.put("backImage", backImageKey);
            params.put("sideImage", sideImageKey);
            params.put("fullImage", fullImageKey);
            params.put("plateNumber", plateNumberInput.getText().toString().trim());
            params.put("model", modelInput.getText().toString().trim());
            params.put("brandName", nameInput.getText().toString().trim());
            params.put("makeYear", modelYearInput.getText().toString().trim());

            ApiClient.getService(UpdateVehicleDetailsActivity.this).addOrUpdateVehicle(params).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();

                    SimpleResult result = response.body();

                    // Retrofit gives a null body for a non-2xx response, and then nothing is
                    // shown; only a parsed result with success false shows its message.
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            // Sign-up flow continues to the license step; otherwise the form
                            // values are written back to preferences.
                            if (fromScreen == null) {
                                Intent intent = new Intent(UpdateVehicleDetailsActivity.this, UpdateLicenseDetailsActivity.class);
                                startActivity(intent);
                            } else {
                                // Updating preferences lets the next edit-mode opening prefill
                                // from the new values.
                                prefs.putString("vehicle_model", modelInput.getText().toString().trim());
                                prefs.putString("vehicle_brand_name", nameInput.getText().toString().trim());
                                prefs.putString("vehicle_plate_number", plateNumberInput.getText().toString().trim());
                                prefs.putString("vehicle_capacity", selectedCarType.getCapacity() + "");
                                prefs.putString("vehicle_front_image", frontImageKey);
                                prefs.putString("vehicle_full_image", fullImageKey);
                                prefs.putString("vehicle_back_image", backImageKey);
                                prefs.putString("vehicle_side_image", sideImageKey);
                                prefs.putInt("vehicle_car_type_id", selectedCarType.getId());
                                // The year was only checked for non-empty text, and it is stored
                                // as an int here.
                                prefs.putInt("vehicle_make_year", Integer.parseInt(modelYearInput.getText().toString().trim()));

                                // Local broadcast so screens that show vehicle details can refresh
                                // after an edit.
                                Intent intent = new Intent("vehicle_detail_updated");
                                LocalBroadcastManager.getInstance(UpdateVehicleDetailsActivity.this).sendBroadcast(intent);
                            }

                            // Finishes in both branches, once the next screen is started or the
                            // broadcast is sent.
                            finish();
                        } else {
                            String message = result.getMessage();
                            errorView.setText(message);
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    // A transport failure only logs and hides the progress; no message is shown to
                    // the user.
                    AppLog.logVerbose("onFailure " + t.getMessage());

                    hideProgress();
                }
            });
        }
    }

    void loadCarTypes() {
        if (!DialogUtils.isNetworkUnavailable(UpdateVehicleDetailsActivity.this)) {
            // Runs once from initViews, after carTypeId has been read.
            showProgress(getString(R.string.progress_msg_loading_data));

            // The car type request sends no parameters.
            HashMap<String, String> params = new HashMap<>();
            ApiClient.getService(UpdateVehicleDetailsActivity.this).getCarTypes(params).enqueue(new Callback<CarTypesResult>() {
                @Override
                public void onResponse(Call<CarTypesResult> call, Response<CarTypesResult> response) {
                    hideProgress();

                    CarTypesResult result = response.body();

                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            // Appends to the list the dialog reads, so types fetched here appear
                            // the next time the dialog opens.
                            carTypes.addAll(result.getData());

                            // preselect the saved car type
                            if (carTypeId != 0) {
                                // Linear scan that stops at the first matching id; with no match
                                // the label stays empty and validateForm asks for a car type.
                                for (InnerCarType carType : carTypes) {
                                    if (carType.getId() == carTypeId) {
                                        selectedCarType = carType;
                                        carTypeView.setText(selectedCarType.getName());
                                        break;
                                    }
                                }
                            }
                        } else {
                            String message = result.getMessage();
                            errorView.setText(message);
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CarTypesResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());

                    // Shows the throwable's message, unlike submitVehicle's failure handler, which
                    // only logs.
                    errorView.setText(t.getMessage());
                    errorView.setVisibility(View.VISIBLE);

                    hideProgress();
                }
            });
        }
    }

    /**
     * Shared by the plate, model, name and year inputs; only afterTextChanged does any work.
     */
    private TextWatcher fieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable edit) {
            // hide the error once the field it refers to is filled in
            if (edit.toString().trim().length() != 0) {
                // The Editable passed in is the field's own text object, so a reference comparison
                // with getText() finds which input changed.
                if (plateNumberInput.getText() == edit) {
                    // As elsewhere, only the message about this particular field is hidden.
                    if (errorView.getText().equals(getString(R.string.alert_vehicle_number))) {
                        errorView.setVisibility(View.INVISIBLE);
                    }
                } else if (modelInput.getText() == edit) {
                    if (errorView.getText().equals(getString(R.string.alert_vehicle_model))) {
                        errorView.setVisibility(View.INVISIBLE);
                    }
                } else if (nameInput.getText() == edit) {
                    if (errorView.getText().equals(getString(R.string.alert_vehicle_name))) {
                        errorView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    };
}
