/*
 * Lets the user pick a state of one country from a filterable list. onCreateView reads the country
 * id from the arguments, loads that country's states from the app database, hands them to a
 * StateAdapter, and filters the adapter as the user types. A picked row comes back through the
 * adapter's callback, which closes the dialog and forwards the state name and ids to the
 * TripDetailsListener set by setListener.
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
import com.altevo.adapter.StateAdapter;
import com.altevo.listener.TripDetailsListener;
import com.altevo.db.model.State;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StateSelectionDialog extends DialogFragment {

    private TripDetailsListener listener;

    /**
     * loadStates replaces this list with the query result. It stays this empty list when there are
     * no arguments or the query throws.
     */
    private List<State> states = new ArrayList<>();
    private String countryId;

    public void setListener(TripDetailsListener listener) {
        this.listener = listener;
    }

    public static StateSelectionDialog newInstance(String title, Context appContext, String country_id) {
        StateSelectionDialog frag = new StateSelectionDialog();
        Bundle args = new Bundle();
        args.putString("dialogTitle", title);
        args.putString("country_id", country_id);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View llStateLayout = inflater.inflate(R.layout.dialog_state, null);

        Bundle bundle = getArguments();

        // Without arguments no states are loaded, countryId stays null and the list starts empty.
        if (bundle != null) {
            String title = bundle.getString("dialogTitle");
            countryId = bundle.getString("country_id");
            // This must run before the adapter is built below. loadStates assigns a new list to
            // states, and the adapter receives whichever list the field holds at that point.
            loadStates();
            getDialog().setTitle(title);
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        final ListView listview = (ListView) llStateLayout.findViewById(R.id.listview);
        final AutoCompleteTextView edStateName = (AutoCompleteTextView) llStateLayout.findViewById(R.id.edStateName);

        // The keyboard is forced open only when the search field takes focus.
        if (edStateName.requestFocus()) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        final ImageView imgSearch = (ImageView) llStateLayout.findViewById(R.id.imgSearch);

        final StateAdapter adapter = new StateAdapter(getActivity(), R.layout.item_country, states);
        listview.setAdapter(adapter);
        adapter.setListener(new TripDetailsListener() {
            @Override
            public void onDetailsSaved(String stateName, String stateId, String countryId) {
                // The dialog is dismissed before the pick is forwarded. A dialog the system
                // recreated, e.g. after a rotation, has no listener, and the pick only closes it.
                dismiss();
                AppLog.logVerbose("onCodeSelected " + stateId);
                if (listener != null)
                    listener.onDetailsSaved(stateName, stateId, countryId);
            }
        });

        edStateName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

                // Each edit passes the whole current text to the adapter's filter, so clearing the
                // field filters with an empty string.
                adapter.getFilter().filter(arg0.toString());
            }
        });

        edStateName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key down only hides the keyboard and is consumed, and it does not pick
                // a row.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                    DialogUtils.hideKeyboard(edStateName, getActivity());

                    return true;
                }
                return false;
            }
        });
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the text fires afterTextChanged, which runs the filter again on the
                // empty string.
                edStateName.setText("");
            }
        });
        return llStateLayout;
    }

    void loadStates() {
        try {
            // Fetches the State rows whose country_id column equals countryId. On SQLException the
            // trace is printed and states keeps its earlier list.
            states = BoteApp.getInstance().getDatabase().getDao(State.class).queryBuilder()
                    .where().eq("country_id", countryId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
