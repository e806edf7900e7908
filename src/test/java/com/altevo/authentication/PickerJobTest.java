package com.altevo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.panama.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PickerJobTest extends AppTestCase {

    /** Opens the picker the view starts, narrows it by the search text and taps the named row. */
    private static void pick(SignUpDetailActivity screen, int field, int all, int search, String query, int rows,
                             String name) {
        screen.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = dialog.getView().findViewById(R.id.listview);
        assertEquals(all, list.getAdapter().getCount());
        ((EditText) dialog.getView().findViewById(search)).setText(query);
        waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.textName).equals(name)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(null, screen.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER"));
                return;
            }
        }
        fail("no row " + name);
    }

    @Test
    public void picksNationalityStateAndCityFromTheSeededLists() {
        // the calling code picked at sign-up (+507) stored Panama's country id
        BoteApp.getInstance().getPrefs().putString("country_id", "591");
        SignUpDetailActivity screen = Robolectric.buildActivity(SignUpDetailActivity.class).setup().get();
        TextView error = screen.findViewById(R.id.tvErrorMessage);

        screen.findViewById(R.id.tvCity).performClick();
        assertEquals(screen.getString(R.string.alert_state), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());

        pick(screen, R.id.tvNationality, 43, R.id.edNationality, "panam", 1, "Panamanian");
        pick(screen, R.id.tvState, 13, R.id.edStateName, "CHI", 1, "Chiriquí");
        pick(screen, R.id.tvCity, 4, R.id.edCityName, "b", 2, "Boquete");

        assertEquals("Panamanian Chiriquí Boquete", text(screen, R.id.tvNationality) + " "
                + text(screen, R.id.tvState) + " " + text(screen, R.id.tvCity));
        assertEquals("PA-4 12", BoteApp.getInstance().getPrefs().getString("state_id") + " "
                + BoteApp.getInstance().getPrefs().getString("city_id"));
        assertEquals(View.INVISIBLE, error.getVisibility());
    }
}
