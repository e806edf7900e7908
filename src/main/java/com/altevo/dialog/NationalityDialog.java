/*
 * Shows a searchable list of every nationality stored in the local database and reports the name
 * the user taps. onCreateView loads all Nationality rows, builds a NationalityAdapter over them
 * and filters it from the keyword field. A pick goes to an inner NationalityListener that forwards
 * the name to the listener from setListener. loadNationalities assigns a new list to the field, so
 * it runs before the adapter is built. The list stays empty when there are no arguments or the
 * query fails.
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
import com.altevo.adapter.NationalityAdapter;
import com.altevo.db.model.Nationality;
import com.altevo.listener.NationalityListener;
import com.altevo.panama.R;
import com.altevo.utils.DialogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NationalityDialog extends DialogFragment {

    /**
     * Replaced, not filled, by loadNationalities. The adapter sees whatever list is here when it
     * is constructed.
     */
    private List<Nationality> nationalities = new ArrayList<>();
    private NationalityListener listener;

    public NationalityDialog() {

        super();
    }

    public void setListener(NationalityListener listener) {

        this.listener = listener;
    }

    public static NationalityDialog newInstance(String title, Context ctx) {

        NationalityDialog f = new NationalityDialog();
        Bundle args = new Bundle();
        args.putString("dialogTitle", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Must come before the dialog's content is set, as Window.requestFeature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_nationality, null);
        Bundle args = getArguments();

        if (args != null) {

            String title = args.getString("dialogTitle");
            // Runs before the adapter is created, so the loaded rows are the ones the list shows.
            loadNationalities();
            getDialog().setTitle(title);
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        final ListView listView = (ListView) view.findViewById(R.id.listview);
        final AutoCompleteTextView edKeyword = (AutoCompleteTextView) view.findViewById(R.id.edNationality);
        if (edKeyword.requestFocus())
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ImageView imgSearch = (ImageView) view.findViewById(R.id.imgSearch);

        final NationalityAdapter adapter = new NationalityAdapter(getActivity(), R.layout.item_country, nationalities);
        listView.setAdapter(adapter);

        // The adapter reports taps to this inner listener, which lets the dialog close itself
        // after every pick.
        adapter.setListener(new NationalityListener() {

            @Override
            public void onNationalitySelected(String nationality) {

                // Unlike the other pickers, the listener is told before dismiss() runs. A dialog the
                // system recreated, e.g. after a rotation, has no listener and only closes.
                if (listener != null)
                    listener.onNationalitySelected(nationality);
                dismiss();
            }
        });

        edKeyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Each edit sends the complete keyword to the adapter's Filter, which filters on a
                // worker thread and then refreshes the list.
                adapter.getFilter().filter(editable.toString());
            }
        });

        edKeyword.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Consumes Enter's down event to hide the keyboard. Every other key event returns
                // false and is handled normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    DialogUtils.hideKeyboard(edKeyword, getActivity());
                    return true;

                }

                return false;
            }
        });

        imgSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Emptying the field fires afterTextChanged, which refilters the list with an
                // empty keyword.
                edKeyword.setText("");
            }
        });

        return view;
    }

    /**
     * Fetches all Nationality rows. An SQLException is printed and swallowed, keeping the previous
     * list, which is empty on first use.
     */
    void loadNationalities() {

        try {

            // Assigns a new list object instead of adding to the existing one.
            nationalities = BoteApp.getInstance().getDatabase().queryAll(Nationality.class);

        } catch (SQLException e) {

            e.printStackTrace();
        }
    }

}
