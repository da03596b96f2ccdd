/*
 * Shows the screen for a sleeping, disconnected device: a grey circle, the battery level and the
 * connection status drawn with alert code 0. When the Tata has an invalid contact list, the screen
 * switches to the error background and shows a button that opens the Tata's contacts. Otherwise it
 * shows the normal background with the button gone, and in both cases the activity recalculates
 * which Tata are in error. onAttach registers the fragment for status updates, and onUpdateStatus
 * refreshes the status through the activity kept in the context field.
 */
package com.dalrenor.ui.statusFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalrenor.Config;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.utilities.StatusFragmentUtility;

public class DisconnectedTataSleepFragment extends Fragment implements TataDetailActivity.UpdateListener {

    View view;
    /**
     * Activity saved in onCreateView. onUpdateStatus uses it.
     */
    Context context;

    TextView status_tata_text;
    ImageView battery_icon;
    ImageView status_circle;
    Button button;

    private ImageView background;

    public DisconnectedTataSleepFragment() {
    }

    public static DisconnectedTataSleepFragment newInstance() {
        return new DisconnectedTataSleepFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.status_tata_sleep, container, false);
        status_circle = view.findViewById(R.id.status_circle);
        context = getActivity();
        status_circle.setColorFilter(ContextCompat.getColor(getActivity(), R.color.iconGray));
        battery_icon = view.findViewById(R.id.battery);

        Tata tata = ((TataDetailActivity)getActivity()).getTata();
        status_tata_text = view.findViewById(R.id.status_tata_text);
        status_tata_text.setTextColor(ContextCompat.getColor(getActivity(), R.color.textLittleGray));

        background = view.findViewById(R.id.tata_background_circle);
        button = view.findViewById(R.id.button_error);
        // The button is prepared here, and its visibility is decided by the contact-list check
        // below.
        button.setEnabled(true);
        button.setPressed(false);
        button.setActivated(true);

        if(tata!=null) {
            StatusFragmentUtility.updateBattery(tata, battery_icon, getActivity());
            StatusFragmentUtility.updateLocalStatusConnect2Tata(getActivity(), tata,status_tata_text,status_circle,0);
            // In tag mode the activity shows both the tag background and the tag label.
            if(Config.tatatngenabled && tata.getTag() != null ){
                ((TataDetailActivity) getActivity()).showTataTagBackground(true);
                ((TataDetailActivity) getActivity()).showTngLabel(true);
            }
            if(tata.getTrackisafe()!=null){
                ((TataDetailActivity) getActivity()).addTrackimoLabel(view);
            }
            // On an invalid contact list the error background and a visible button are shown. The
            // button opens the contacts of this Tata.
            if (tata.hasInvalidContactList()) {
                background.setImageResource(R.drawable.ic_background_error_tata);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity's Tata list is fetched when the button is clicked, not when
                        // the view is built.
                        StatusFragmentUtility.gotoContactsOfTata(((TataDetailActivity)getActivity()), tata, ((TataDetailActivity)getActivity()).getListTata());
                    }
                });
                ((TataDetailActivity) getActivity()).recalculateTataInerror(tata);
            }else {
                // GONE, not INVISIBLE, so the hidden button takes no space in the layout.
                background.setImageResource(R.drawable.ic_background_tata);
                button.setVisibility(View.GONE);
                ((TataDetailActivity) getActivity()).recalculateTataInerror(tata);
            }
        }

        StatusFragmentUtility.showSharedInfo(tata, view.findViewById(R.id.shared_info_detail));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((TataDetailActivity)getActivity()).setView(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((TataDetailActivity)context).setUpdateListener(this);
    }

    /**
     * Uses the current alert's code and the saved context. The grey text colour set in
     * onCreateView is not reapplied here.
     */
    @Override
    public void onUpdateStatus(Tata tata) {
        StatusFragmentUtility.updateLocalStatusConnect2Tata(context, tata, status_tata_text,status_circle,tata.getCurrentAlert().getAlertCode());

    }
}
