/*
 * Shows a device's status on the detail screen in the connected, on-board state. It follows the
 * same flow as the not-on-board screen but uses its own layout and title. onCreateView pulls the
 * device from the hosting TataDetailActivity, paints the status circle and text in the inactive
 * blue, and, when a device is present, fills in battery, status, tag and label extras. It then
 * chooses the error or normal background from the device's contact list. onAttach makes this
 * fragment the activity's update listener, so onUpdateStatus can redraw the status from the
 * current alert code. onActivityCreated gives the inflated view to the activity.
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

public class ConnectedOnBoardFragment extends Fragment implements TataDetailActivity.UpdateListener {

    View view;
    ImageView status_circle;
    TextView status_tata_text;
    ImageView battery_icon;
    private ImageView background;
    private Button button;
    public ConnectedOnBoardFragment() {
        // Required empty public constructor
    }

    public static ConnectedOnBoardFragment newInstance() {
        return new ConnectedOnBoardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.status_tata_connected_onboard, container, false);
        status_circle = view.findViewById(R.id.status_circle);
        status_circle.setColorFilter(ContextCompat.getColor(getActivity(), R.color.buttonBlueInactive));
        status_tata_text = view.findViewById(R.id.status_tata_text);
        // Both status views start in the inactive colour until a status update recolours them.
        status_tata_text.setTextColor(ContextCompat.getColor(getActivity(), R.color.buttonBlueInactive));

        TextView invalid_subscription_title = view.findViewById(R.id.invalid_subscription_title);
        TextView invalid_subscription_description = view.findViewById(R.id.invalid_subscription_description);
        invalid_subscription_title.setText(getString(R.string.title_connected_onboard));

        battery_icon=view.findViewById(R.id.battery);
        background = view.findViewById(R.id.tata_background_circle);

        button = view.findViewById(R.id.button_error);
        button.setEnabled(true);
        button.setPressed(false);
        button.setActivated(true);

        // Host must be a TataDetailActivity. When it has no device the block below is skipped,
        // while showSharedInfo is still called with null.
        final Tata tata = ((TataDetailActivity)getActivity()).getTata();
        if(tata != null) {

            StatusFragmentUtility.updateBattery(tata,battery_icon,getActivity());

            // The first draw uses alert code 0; the real code arrives later through
            // onUpdateStatus.
            StatusFragmentUtility.updateLocalStatusConnect2Tata(getActivity(), tata, status_tata_text, status_circle, 0);

            // Tag background and label need both the config flag and a tag on the device.
            if(Config.tatatngenabled && tata.getTag() != null){
                (((TataDetailActivity) getActivity())).showTataTagBackground(true);
                ((TataDetailActivity)getActivity()).showTngLabel(true);
            }

            if(tata.getTrackisafe() != null) {
                ((TataDetailActivity)getActivity()).addTrackimoLabel(view);
            }

            // With an invalid contact list the error background and the contacts button appear;
            // otherwise the button is hidden. In both cases the activity recalculates which
            // devices are in error.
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
        // Called after onCreateView, so this.view is already inflated when passed to the activity.
        super.onActivityCreated(savedInstanceState);
        ((TataDetailActivity)(getActivity())).setView(this.view);

    }

    @Override
    public void onAttach(Context context) {
        // Registration happens before onCreateView, so an update that arrives early would find the
        // status views still unset.
        super.onAttach(context);
        ((TataDetailActivity) context).setUpdateListener(this);

    }

    @Override
    public void onUpdateStatus(Tata tata) {
        // Uses the alert code of the device's current alert and refreshes only the status text and
        // circle.
        StatusFragmentUtility.updateLocalStatusConnect2Tata(getActivity(), tata, status_tata_text, status_circle, tata.getCurrentAlert().getAlertCode());
    }
}
