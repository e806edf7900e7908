/*
 * Routes the launch. It reads the is_login flag from the shared preferences, opens the home or
 * login screen, then finishes so that Back never returns to this screen, which has no layout.
 */
package com.altevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.altevo.authentication.LoginActivity;
import com.altevo.home.HomeActivity;

/**
 * The launcher. Opens HomeActivity when a user is logged in, LoginActivity otherwise, and
 * finishes. It has no layout of its own.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is false after BaseActivity.onSessionExpired runs.
        if (BoteApp.getInstance().getPrefs().getBoolean("is_login")) {
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }
}
