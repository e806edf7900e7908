/*
 * On a broadcast, maps the device's default locale to a stored "language_code" of "es" or "en" and
 * sends it to the server through ApiClient's updateLanguage call. The request is asynchronous, and
 * its outcome is only logged.
 */
package com.altevo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altevo.BoteApp;
import com.altevo.network.ApiClient;
import com.altevo.network.result.SimpleResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleChangeReceiver extends BroadcastReceiver {
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept so that sendLanguage can build the API service.
        this.context = context;
        Locale locale = Locale.getDefault();
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();

        // Any language code ending in "es" is stored as "es"; every other language falls back to
        // "en".
        if(locale.getLanguage().endsWith("es")){
            prefs.putString("language_code","es");
        }else{
            prefs.putString("language_code","en");
        }
        sendLanguage();
    }
    void sendLanguage() {
        Map<String, String> params = new HashMap<>();
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        // Sends the value just stored in onReceive, read back from the same preferences.
        params.put("lang",prefs.getString("language_code"));
        ApiClient.getService(context).updateLanguage(params).enqueue(new retrofit2.Callback<SimpleResult>() {
            @Override
            public void onResponse(retrofit2.Call<SimpleResult> call, retrofit2.Response<SimpleResult> response) {
                SimpleResult body = response.body();
                if (response == null || body == null) {
                    return;
                }
                // Server success and failure are only logged; nothing is retried or stored.
                if (body.isSuccess()) {
                    AppLog.logVerbose("SimpleResult Success " + body.getMessage());
                } else {
                    AppLog.logVerbose("SimpleResult Error " + body.getMessage());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<SimpleResult> call, Throwable t) {
                AppLog.logVerbose("onFailure "+t.getMessage());
            }
        });
    }
}
