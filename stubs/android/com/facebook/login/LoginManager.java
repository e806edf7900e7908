package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK 4.x LoginManager. There is no Facebook app or web dialog here:
 * logInWithReadPermissions answers, on the main looper, through the activity's own
 * onActivityResult (request code CallbackManagerImpl.RequestCodeOffset.Login, 64206), as the
 * real login dialog does; the activity hands it to its CallbackManager, which calls the
 * FacebookCallback registered with registerCallback:
 * - onCancel(), unless an account has been signed in with signInAccount;
 * - otherwise onSuccess(LoginResult) with a new AccessToken of that account (a token string made
 *   from the account's id, the same at each sign-in, so a server knows a returning user; the
 *   account's id; the asked permissions granted), which also becomes the current
 *   AccessToken.
 *
 * Not in the real API, for tests: signInAccount(...) sets the account the user signs in with
 * (its profile is what GraphRequest.newMeRequest answers), signOutAccount() forgets it and the
 * current AccessToken, getSignedInAccount() reads it.
 */
public class LoginManager {
    static final String EXTRA_TOKEN = "com.facebook.stand_in.token";
    static final String EXTRA_USER_ID = "com.facebook.stand_in.user_id";
    static final String EXTRA_PERMISSIONS = "com.facebook.stand_in.permissions";

    private static LoginManager instance;
    private static JSONObject signedInAccount;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Stand-in only: the account the user signs in with from now on. Its profile holds the given
     * fields; a null one is left out.
     */
    public static void signInAccount(String id, String name, String email, String firstName, String lastName, String gender) {
        JSONObject profile = new JSONObject();
        try {
            profile.put("id", id);
            profile.putOpt("name", name);
            profile.putOpt("email", email);
            profile.putOpt("first_name", firstName);
            profile.putOpt("last_name", lastName);
            profile.putOpt("gender", gender);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        signInAccount(profile);
    }

    /**
     * Stand-in only: the account the user signs in with from now on, given as its Graph API
     * profile (must hold "id"; may hold any other field, e.g. "location": {"name": ...},
     * "picture": {"data": {"url": ...}}, "birthday").
     */
    public static synchronized void signInAccount(JSONObject profile) {
        try {
            signedInAccount = new JSONObject(profile.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (!signedInAccount.has("id")) {
            throw new IllegalArgumentException("the profile has no id");
        }
    }

    /**
     * Stand-in only: no account is signed in any more, and there is no current AccessToken.
     */
    public static synchronized void signOutAccount() {
        signedInAccount = null;
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Stand-in only: a copy of the signed-in account's profile, or null.
     */
    public static synchronized JSONObject getSignedInAccount() {
        if (signedInAccount == null) {
            return null;
        }
        try {
            return new JSONObject(signedInAccount.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A CallbackManager not made by CallbackManager.Factory fails the cast with
     * ClassCastException; the real SDK throws FacebookException for it.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        // The asked permissions are not checked, so publish permissions are granted too; the real
        // logInWithReadPermissions throws FacebookException for them.
        final ArrayList<String> asked = new ArrayList<>(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject account = getSignedInAccount();
                int resultCode = Activity.RESULT_CANCELED;
                Intent data = null;
                if (account != null) {
                    resultCode = Activity.RESULT_OK;
                    data = new Intent()
                            .putExtra(EXTRA_TOKEN, UUID.nameUUIDFromBytes(account.optString("id").getBytes()).toString())
                            .putExtra(EXTRA_USER_ID, account.optString("id"))
                            .putStringArrayListExtra(EXTRA_PERMISSIONS, asked);
                }
                deliverActivityResult(activity, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), resultCode, data);
            }
        });
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(EXTRA_TOKEN)) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        HashSet<String> granted = new HashSet<>(data.getStringArrayListExtra(EXTRA_PERMISSIONS));
        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID),
                granted, Collections.<String>emptySet());
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token, granted, new HashSet<String>()));
        }
        return true;
    }

    /**
     * The login dialog's answer reaches the activity as a result does: through its (protected)
     * onActivityResult.
     */
    private static void deliverActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new FacebookException(cause);
        } catch (ReflectiveOperationException e) {
            throw new FacebookException(e);
        }
    }
}
