package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 4.x GraphRequest: only the "me" request. executeAsync answers on
 * the main looper with the profile of the account signed in by LoginManager (see
 * LoginManager.signInAccount) when the request's token is that account's: the fields named in
 * the "fields" parameter that the profile has (id and name when there is no such parameter).
 * Otherwise (no token, or no such account) the answer has a null object and an error, as a
 * failed request does. No network.
 *
 * Differs from the real API: executeAsync returns nothing (the real one returns its
 * GraphRequestAsyncTask, which the app does not use).
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public final Bundle getParameters() {
        return parameters;
    }

    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    private GraphResponse execute() {
        JSONObject profile = LoginManager.getSignedInAccount();
        if (accessToken == null) {
            return new GraphResponse(this, null, "An active access token must be used to query information about the current user.");
        }
        if (profile == null || !accessToken.getUserId().equals(profile.optString("id"))) {
            return new GraphResponse(this, null, "Error validating access token: the user is not signed in.");
        }
        String fields = parameters != null ? parameters.getString("fields") : null;
        if (fields == null) {
            fields = "id,name";
        }
        JSONObject answer = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                // Keeps only the name before any '.', '{' or '(', so "picture.type(large)" gives
                // the stored picture value as is, where the Graph API would apply the modifier.
                String name = field.trim().split("[.{(]", 2)[0];
                if (profile.has(name)) {
                    answer.put(name, profile.get(name));
                }
            }
            answer.put("id", profile.get("id"));
        } catch (JSONException e) {
            throw new FacebookException(e);
        }
        return new GraphResponse(this, answer, null);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
