/*
 * Shows the user's ID card image, card number and expiry date, all read from shared preferences.
 * It follows the same lifecycle as the other profile sections: it loads while binding views,
 * listens locally for "on_edit_click" to open UpdateIDCardDetailsActivity and for
 * "id_card_detail_updated" to reload, and unregisters when its view is destroyed.
 */
package com.altevo.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.altevo.BoteApp;
import com.altevo.panama.R;
import com.altevo.utils.SharedPreferencesHelper;
import com.squareup.picasso.Picasso;

public class IdProfileFragment extends Fragment {
    private Context context;
    private ImageView idCardImage;
    private EditText idNumberEdit;
    private EditText expiryDateEdit;

    /**
     * Branches on the action because both registered filters deliver to this one receiver.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (intent.getAction().equals("on_edit_click")) {
                Intent intentID = new Intent(IdProfileFragment.this.context,UpdateIDCardDetailsActivity.class);
                // The update screen receives from_screen set to "my_profile", the same extra the
                // licence and vehicle sections send.
                intentID.putExtra("from_screen", "my_profile");
                startActivity(intentID);
            } else if (intent.getAction().equals("id_card_detail_updated")) {
                loadIdCard();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_id_profile, container, false);
        // Set before bindViews because loadIdCard passes it to Picasso.
        context = getActivity();
        bindViews(view);
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                new IntentFilter("on_edit_click"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                new IntentFilter("id_card_detail_updated"));
        return view;
    }


    public void bindViews(View view){

        idCardImage = (ImageView)view.findViewById(R.id.ivIDCard);
        idNumberEdit = (EditText)view.findViewById(R.id.edIdNumber);
        expiryDateEdit = (EditText)view.findViewById(R.id.edExpiryDate);

        // Fills the views as soon as they are found, so the section never shows empty before a
        // broadcast.
        loadIdCard();
    }

    void loadIdCard(){
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        // URL is the ID card photo base URL plus the stored image name; the placeholder covers
        // both loading and failure.
        Picasso.with(context).load(BoteApp.getInstance()
                .getIdCardPhotoUrl() + prefs.getString("user_id_card_image"))
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(idCardImage);

        // Stored text is copied into the edit fields as is; empty values are shown as empty,
        // unlike the licence section, which shows "-".
        idNumberEdit.setText(prefs.getString("user_id_card_number"));
        expiryDateEdit.setText(prefs.getString("user_id_card_expiry_date"));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes both action registrations made in onCreateView.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
    }

}
