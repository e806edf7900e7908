/*
 * Shows a searchable list of the cities that belong to one state and reports the city the user
 * taps. newInstance puts a title and the state id into the arguments. onCreateView reads them, and
 * loadCities queries the City table for rows whose state_id matches. The result backs a
 * CityAdapter whose Filter follows the keyword field. The adapter's pick goes to an inner
 * CountryCodeListener, which closes the dialog and forwards the city name, city id and state id to
 * the listener given to setListener. loadCities must run before the adapter is built, because it
 * replaces the cities list rather than filling it.
 */
package com.altevo.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.altevo.BoteApp;
import com.altevo.adapter.CityAdapter;
import com.altevo.db.model.City;
import com.altevo.listener.CountryCodeListener;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CityDialog extends DialogFragment {

    /**
     * Stays empty when the arguments are missing or the query fails, so the dialog then opens with
     * no rows.
     */
    private List<City> cities = new ArrayList<>();
    private CountryCodeListener listener;
    /**
     * Copied from the arguments just before loadCities, which uses it as the state_id filter.
     */
    private String stateId;

    public CityDialog() {

        super();
    }

    public void setListener(CountryCodeListener listener) {

        this.listener = listener;
    }

    public static CityDialog newInstance(String title, Context ctx, String stateId) {

        CityDialog f = new CityDialog();
        Bundle args = new Bundle();
        args.putString("dialogTitle", title);
        args.putString("state_id", stateId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Set before the dialog's content exists, as Window.requestFeature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_city, null);
        Bundle args = getArguments();
        if (args != null) {

            String title = args.getString("dialogTitle");
            stateId = args.getString("state_id");
            loadCities();
            getDialog().setTitle(title);
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        final ListView listView = (ListView) view.findViewById(R.id.listview);
        final AutoCompleteTextView edCityKeyword = (AutoCompleteTextView) view.findViewById(R.id.edCityName);
        if (edCityKeyword.requestFocus())
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ImageView imgSearch = (ImageView) view.findViewById(R.id.imgSearch);

        final CityAdapter adapter = new CityAdapter(getActivity(), R.layout.item_country, cities);
        listView.setAdapter(adapter);

        // Taps arrive here with the name and ids the adapter supplies, and they are passed on
        // unchanged.
        adapter.setListener(new CountryCodeListener() {

            @Override
            public void onCodeSelected(String cityName, String cityId, String stateId) {

                // A dialog the system recreated, e.g. after a rotation, has no listener, and the
                // pick then only closes it.
                dismiss();
                AppLog.logVerbose("onCodeSelected " + cityName);
                if (listener != null)
                    listener.onCodeSelected(cityName, cityId, stateId);
            }
        });

        edCityKeyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The full current text goes to the adapter's Filter on every edit. Filtering runs
                // off the UI thread and then refreshes the list.
                adapter.getFilter().filter(editable.toString());
            }
        });

        edCityKeyword.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Consumes only Enter's down event, to hide the keyboard. Other keys, and Enter's
                // up event, fall through by returning false.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    DialogUtils.hideKeyboard(edCityKeyword, getActivity());
                    return true;
                }
                return false;
            }
        });

        imgSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Clearing the text triggers afterTextChanged, which refilters the list with an
                // empty keyword.
                edCityKeyword.setText("");
            }
        });

        return view;
    }

    /**
     * Runs an equality query on the state_id column with the current stateId. An SQLException is
     * printed and swallowed, leaving cities unchanged.
     */
    void loadCities() {

        try {

            // The query result replaces the field rather than being copied into it. The adapter
            // takes whichever list is in the field at the moment it is built.
            cities = BoteApp.getInstance().getDatabase().getDao(City.class).queryBuilder().where().eq("state_id", stateId).query();

        } catch (SQLException e) {

            e.printStackTrace();
        }
    }

}
