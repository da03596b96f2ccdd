/*
 * Shows a device's status on the detail screen in the connected, not-on-board state. onCreateView
 * reads the device from the hosting TataDetailActivity and colours the status circle and text with
 * the inactive blue. When a device is present, it fills in the battery and local status, adds the
 * tag and label extras, and picks the normal or error background by checking the device's contact
 * list. onAttach registers the fragment as the activity's update listener, so later updates go to
 * onUpdateStatus, which redraws the status from the device's current alert code. onActivityCreated
 * passes the inflated view back to the activity.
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

public class ConnectedNotOnBoardFragment extends Fragment implements TataDetailActivity.UpdateListener {

    View view;
    ImageView status_circle;
    TextView status_tata_text;
    ImageView battery_icon;
    private ImageView background;
    private Button button;
    public ConnectedNotOnBoardFragment() {
        // Required empty public constructor
    }

    public static ConnectedNotOnBoardFragment newInstance() {
        return new ConnectedNotOnBoardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.status_tata_connected_notonboard, container, false);
        status_circle = view.findViewById(R.id.status_circle);
        // Starts in the inactive colour until the status update below or onUpdateStatus recolours
        // it.
        status_circle.setColorFilter(ContextCompat.getColor(getActivity(), R.color.buttonBlueInactive));
        status_tata_text = view.findViewById(R.id.status_tata_text);

        background = view.findViewById(R.id.tata_background_circle);

        TextView invalid_subscription_title = view.findViewById(R.id.invalid_subscription_title);
        TextView invalid_subscription_description = view.findViewById(R.id.invalid_subscription_description);


        invalid_subscription_title.setText(getString(R.string.title_connected_notonboard));

        status_tata_text.setTextColor(ContextCompat.getColor(getActivity(), R.color.buttonBlueInactive));
        battery_icon=view.findViewById(R.id.battery);

        button = view.findViewById(R.id.button_error);
        button.setEnabled(true);
        button.setPressed(false);
        button.setActivated(true);

        // Host must be a TataDetailActivity. With no device this whole block is skipped, but
        // showSharedInfo below still receives null.
        final Tata tata = ((TataDetailActivity)getActivity()).getTata();
        if(tata != null) {

            StatusFragmentUtility.updateBattery(tata,battery_icon,getActivity());

            // Alert code 0 is used for the first draw; onUpdateStatus later passes the device's
            // real alert code.
            StatusFragmentUtility.updateLocalStatusConnect2Tata(getActivity(), tata, status_tata_text, status_circle, 0);

            // The tag background and label appear only when the config flag is on and the device
            // has a tag.
            if(Config.tatatngenabled && tata.getTag() != null ){
                (((TataDetailActivity) getActivity())).showTataTagBackground(true);
                ((TataDetailActivity)getActivity()).showTngLabel(true);
            }

            if(tata.getTrackisafe() != null) {
                ((TataDetailActivity)getActivity()).addTrackimoLabel(view);
            }



            // An invalid contact list switches to the error background and shows a button that
            // opens the device's contacts. Both branches then ask the activity to recalculate the
            // devices in error.
            if (tata.hasInvalidContactList()){

                background.setImageResource(R.drawable.ic_background_error_tata);
                button.setVisibility(View.VISIBLE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StatusFragmentUtility.gotoContactsOfTata((TataDetailActivity) getActivity(),tata,((TataDetailActivity) getActivity()).getListTata());
                    }
                });

                ((TataDetailActivity)getActivity()).recalculateTataInerror(tata);

            }else {
                background.setImageResource(R.drawable.ic_background_tata);
                button.setVisibility(View.GONE);
                ((TataDetailActivity)getActivity()).recalculateTataInerror(tata);
            }


        }

        //Set default view
        StatusFragmentUtility.showSharedInfo(tata,view.findViewById(R.id.shared_info_detail));

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the view handed to the activity is already inflated.
        super.onActivityCreated(savedInstanceState);
        ((TataDetailActivity)(getActivity())).setView(this.view);
    }

    @Override
    public void onAttach(Context context) {
        // Registering here means updates can arrive before onCreateView has set the status views.
        super.onAttach(context);
        ((TataDetailActivity) context).setUpdateListener(this);
    }

    @Override
    public void onUpdateStatus(Tata tata) {
        StatusFragmentUtility.updateLocalStatusConnect2Tata(getActivity(), tata, status_tata_text, status_circle, tata.getCurrentAlert().getAlertCode());

    }
}
