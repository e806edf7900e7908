/*
 * Keeps the FCM registration token in sync with the server. When Firebase reports a new token, the
 * token is written to shared preferences under device_token. It is then read back and posted to
 * the updateNotification endpoint. The post goes out only when a non-empty app_cookie is stored;
 * otherwise the token is just kept locally. The server's reply is only logged, whether the call
 * succeeds or fails.
 */
package com.altevo.fcm;

import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.altevo.BoteApp;
import com.altevo.network.ApiClient;
import com.altevo.network.result.SimpleResult;
import com.altevo.utils.AppLog;
import com.altevo.utils.SharedPreferencesHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;
import java.util.Map;

public class BoteFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppLog.logDebugAlways("Refreshed token");

        // The save must come first, because sendTokenToServer reads the token back from
        // preferences and does not take it as an argument.
        saveDeviceToken(refreshedToken);
    }

    /**
     * Stores the token locally and sends it to the server.
     *
     * @param token The new token.
     */
    private void saveDeviceToken(String token) {
        BoteApp.getInstance().getPrefs().putString("device_token", token);
        sendTokenToServer();
    }

    void sendTokenToServer() {

        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();

        String appCookie = prefs.getString("app_cookie");

        // With no stored cookie nothing is sent, but the token stays in preferences for a later
        // call of this method.
        if (!TextUtils.isEmpty(appCookie)) {
            Map<String, String> params = new HashMap<>();
            params.put("notificationToken", prefs.getString("device_token"));

            Call<SimpleResult> call = ApiClient.getService(this).updateNotification(params);
            // enqueue runs the request asynchronously, so this method returns before any reply
            // arrives and nothing reaches the caller.
            call.enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    // An answer with an HTTP error status carries no body.
                    AppLog.logVerbose("onFailure " + (response.body() != null ? response.body().getMessage() : response.message()));
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                }
            });
        }
    }
}
