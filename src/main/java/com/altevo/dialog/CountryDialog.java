/*
 * Shows a searchable list of every country stored in the local database and reports the one the
 * user taps. newInstance stores only a title. onCreateView loads all Country rows through
 * loadCountries, hands them to CountryAdapter, and ties the keyword field to the adapter's Filter.
 * A pick reaches an inner CountryListener, which closes the dialog and forwards the country's id,
 * name, code and calling code to the listener set with setListener. Because loadCountries replaces
 * the countries list, it has to finish before the adapter is created.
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
import com.altevo.adapter.CountryAdapter;
import com.altevo.db.model.Country;
import com.altevo.listener.CountryListener;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CountryDialog extends DialogFragment {

    /**
     * Stays empty when there are no arguments or the query fails. Otherwise it holds the list that
     * loadCountries assigned.
     */
    private List<Country> countries = new ArrayList<>();
    private CountryListener listener;

    public CountryDialog() {

        super();
    }

    public void setListener(CountryListener listener) {

        this.listener = listener;
    }

    public static CountryDialog newInstance(String title, Context ctx) {

        CountryDialog f = new CountryDialog();
        Bundle args = new Bundle();
        args.putString("dialogTitle", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Requested before any content is added, which Window.requestFeature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_country, null);
        Bundle args = getArguments();

        if (args != null) {

            String title = args.getString("dialogTitle");
            // Loading happens only when arguments exist. Every instance built by newInstance has
            // them, because newInstance always sets a Bundle.
            loadCountries();
            getDialog().setTitle(title);
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        final ListView listView = (ListView) view.findViewById(R.id.listview);
        final AutoCompleteTextView edCountryKeyword = (AutoCompleteTextView) view.findViewById(R.id.edCountryName);
        if (edCountryKeyword.requestFocus())
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ImageView imgSearch = (ImageView) view.findViewById(R.id.imgSearch);

        final CountryAdapter adapter = new CountryAdapter(getActivity(), R.layout.item_country, countries);
        listView.setAdapter(adapter);

        // The adapter calls this inner listener on a tap, so the dialog closes itself before the
        // outer listener hears of the pick.
        adapter.setListener(new CountryListener() {

            @Override
            public void onCountrySelected(String countryId, String countryName, String countryCode, String callingCode) {

                // A dialog the system recreated, e.g. after a rotation, has no listener, and the
                // pick then only closes it.
                dismiss();
                AppLog.logVerbose("onCodeSelected " + countryCode);
                // All four values, including the calling code, pass through unchanged.
                if (listener != null)
                    listener.onCountrySelected(countryId, countryName, countryCode, callingCode);
            }
        });

        edCountryKeyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Hands the whole current keyword to the adapter's Filter, which works off the UI
                // thread and then updates the list.
                adapter.getFilter().filter(editable.toString());
            }
        });

        edCountryKeyword.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only Enter's down event is consumed, and it hides the keyboard. Returning false
                // for everything else lets normal key handling continue.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    DialogUtils.hideKeyboard(edCountryKeyword, getActivity());
                    return true;
                }
                return false;
            }
        });

        imgSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The empty text fires afterTextChanged, so the list is filtered again with an
                // empty keyword.
                edCountryKeyword.setText("");
            }
        });

        return view;
    }

    /**
     * Reads every Country row. An SQLException is printed and swallowed, so the earlier list,
     * empty at first, is kept.
     */
    void loadCountries() {

        try {

            // Assigns a new list object to the field. The adapter uses this list only because it
            // is created after this call.
            countries = BoteApp.getInstance().getDatabase().queryAll(Country.class);

        } catch (SQLException e) {

            e.printStackTrace();
        }
    }

}
