/*
 * Shows a searchable list of car types in a dialog and reports the one the user taps. newInstance
 * packs a title and the car type list into the fragment arguments. onCreateView copies that list
 * into carTypes, hands it to CarTypeAdapter, and wires the keyword field so each edit filters the
 * adapter. A tap in the adapter reaches the inner CarTypeListener, which closes the dialog and
 * forwards the pick to the listener set through setListener. That listener is kept only in a
 * field, so setListener has to be called on the instance before a pick arrives.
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

import com.altevo.adapter.CarTypeAdapter;
import com.altevo.listener.CarTypeListener;
import com.altevo.network.result.InnerCarType;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class CarTypeDialog extends DialogFragment {

    /**
     * Backs the adapter. It is filled from the arguments in onCreateView before the adapter is
     * built, and stays empty when there are no arguments.
     */
    private List<InnerCarType> carTypes = new ArrayList<>();
    private CarTypeListener listener;

    public CarTypeDialog() {

        super();
    }

    public void setListener(CarTypeListener listener) {

        this.listener = listener;
    }

    /**
     * The keys dialogTitle and car_type_list must match the ones read back in onCreateView. The
     * list is stored as a Parcelable list, so it travels with the arguments.
     */
    public static CarTypeDialog newInstance(String title, Context ctx, ArrayList<InnerCarType> typeList) {

        CarTypeDialog f = new CarTypeDialog();
        Bundle args = new Bundle();
        args.putString("dialogTitle", title);
        args.putParcelableArrayList("car_type_list", typeList);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Asks for a window without a title bar before any content is set, as
        // Window.requestFeature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_car_type, null);
        Bundle args = getArguments();

        if (args != null) {

            String title = args.getString("dialogTitle");
            ArrayList<InnerCarType> innerCarTypes = args.getParcelableArrayList("car_type_list");
            carTypes.addAll(innerCarTypes);
            getDialog().setTitle(title);
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        final ListView listView = (ListView) view.findViewById(R.id.listview);
        final AutoCompleteTextView edCarTypeKeyword = (AutoCompleteTextView) view.findViewById(R.id.edCityName);
        // When the keyword field takes focus, the window is told to keep the soft keyboard
        // showing, so typing can start at once.
        if (edCarTypeKeyword.requestFocus())
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ImageView imgSearch = (ImageView) view.findViewById(R.id.imgSearch);

        final CarTypeAdapter adapter = new CarTypeAdapter(getActivity(), R.layout.item_car_type, carTypes);
        listView.setAdapter(adapter);

        // The adapter reports taps to this inner listener rather than to the outer one, so the
        // dialog can close itself on every pick.
        adapter.setListener(new CarTypeListener() {

            @Override
            public void onCarTypeSelected(InnerCarType innerCarType) {

                // A dialog the system recreated, e.g. after a rotation, has no listener, and the
                // pick then only closes it.
                dismiss();
                if (listener != null)
                    listener.onCarTypeSelected(innerCarType);
                AppLog.logVerbose("onSelectCarType " + innerCarType.getName());
            }
        });

        edCarTypeKeyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit passes the whole current text to the adapter's Filter, which filters
                // off the UI thread and then updates the list.
                adapter.getFilter().filter(editable.toString());
            }
        });

        edCarTypeKeyword.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of Enter is consumed, hiding the keyboard. Every other key,
                // including Enter's up event, returns false and is handled as usual.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    DialogUtils.hideKeyboard(edCarTypeKeyword, getActivity());
                    return true;
                }
                return false;
            }
        });

        imgSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Setting empty text fires afterTextChanged, so the list is refiltered with an
                // empty keyword.
                edCarTypeKeyword.setText("");
            }
        });

        return view;
    }
}
