/*
 * Exercises the list pickers of sign-up: nationality, state and city on the detail screen, and the
 * calling code on the first screen. Every picker is a DialogFragment tagged "COUNTRY_PICKER", with
 * a ListView and a search box. pick() checks the full row count, types a filter, waits for the
 * rows, taps one by name and checks that the dialog closed. The state list needs country_id in
 * prefs and the city list needs state_id, so each test writes those first. The second test opens
 * pickers again after the system rebuilds them, once after a rotation and once from saved state
 * with CityDialog's static fields cleared.
 */
package com.altevo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.dialog.CityDialog;
import com.altevo.panama.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class PickerJobTest extends AppTestCase {

    /** Opens the picker the view starts, narrows it by the search text and taps the named row. */
    private static void pick(SignUpDetailActivity screen, int field, int all, int search, String query, int rows,
                             String name) {
        // Clicking the field commits the dialog fragment through a transaction, so the main looper
        // is idled before the lookup by tag can find it.
        screen.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = dialog.getView().findViewById(R.id.listview);
        // The unfiltered count is checked before typing, so a change in the seeded list fails here
        // instead of in the filter step.
        assertEquals(all, list.getAdapter().getCount());
        ((EditText) dialog.getView().findViewById(search)).setText(query);
        // Filtering is asynchronous, and the loop below reads laid-out child views, so the wait
        // needs both the adapter count and the child count to reach rows.
        waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows that are laid out are searched, so the filter must narrow the list enough
            // for the named row to be on screen.
            if (text(row, R.id.textName).equals(name)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Tapping a row must dismiss the picker, leaving no fragment under the tag.
                assertEquals(null, screen.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER"));
                return;
            }
        }
        // Reached only when no visible row carried the name.
        fail("no row " + name);
    }

    @Test
    public void picksNationalityStateAndCityFromTheSeededLists() {
        // the calling code picked at sign-up (+507) stored Panama's country id
        BoteApp.getInstance().getPrefs().putString("country_id", "591");
        // The screen is built after country_id is written, because the state list it offers
        // depends on that id.
        SignUpDetailActivity screen = Robolectric.buildActivity(SignUpDetailActivity.class).setup().get();
        TextView error = screen.findViewById(R.id.tvErrorMessage);

        // Tapping city with no state chosen shows alert_state in the error view instead.
        screen.findViewById(R.id.tvCity).performClick();
        assertEquals(screen.getString(R.string.alert_state), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());

        // The counts are 43 nationalities filtered by "panam" to 1, 13 states where "CHI" finds
        // Chiriquí despite the different case, and 4 cities in that state where "b" leaves 2.
        pick(screen, R.id.tvNationality, 43, R.id.edNationality, "panam", 1, "Panamanian");
        pick(screen, R.id.tvState, 13, R.id.edStateName, "CHI", 1, "Chiriquí");
        pick(screen, R.id.tvCity, 4, R.id.edCityName, "b", 2, "Boquete");

        assertEquals("Panamanian Chiriquí Boquete", text(screen, R.id.tvNationality) + " "
                + text(screen, R.id.tvState) + " " + text(screen, R.id.tvCity));
        // The picks store ids, not names: state_id "PA-4" and city_id "12".
        assertEquals("PA-4 12", BoteApp.getInstance().getPrefs().getString("state_id") + " "
                + BoteApp.getInstance().getPrefs().getString("city_id"));
        // A complete pick hides the earlier error as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, error.getVisibility());
    }

    /** Taps the first row of the picker the screen shows; the picker closes. */
    private static void pickFirst(android.support.v4.app.FragmentActivity screen) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        row(dialog.getView().findViewById(R.id.listview), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, screen.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER"));
    }

    @Test
    public void picksInPickersTheSystemRecreated() throws IllegalAccessException {
        // rotated with the country picker open
        ActivityController<SignUpActivity> signUp = Robolectric.buildActivity(SignUpActivity.class).setup();
        signUp.get().findViewById(R.id.edCountryCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity and rebuilds it, and the restored dialog must still list
        // rows and close on a tap.
        signUp.recreate();
        pickFirst(signUp.get());

        // the city picker restored in a new process, where the class's static fields start empty
        BoteApp.getInstance().getPrefs().putString("state_id", "PA-4");
        ActivityController<SignUpDetailActivity> detail = Robolectric.buildActivity(SignUpDetailActivity.class).setup();
        detail.get().findViewById(R.id.tvCity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        // Pauses and stops the activity and saves its state into the bundle, the way the system
        // does before ending the process.
        detail.pause().stop().saveInstanceState(saved);
        // Every static, non-final field of CityDialog is set to null; final fields are skipped
        // because Field.set throws on them, and a primitive static field would throw
        // IllegalArgumentException on null.
        for (Field field : CityDialog.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // A new activity built from the saved bundle restores the dialog, which must still show
        // rows with its statics cleared.
        pickFirst(Robolectric.buildActivity(SignUpDetailActivity.class).setup(saved).get());
    }
}
