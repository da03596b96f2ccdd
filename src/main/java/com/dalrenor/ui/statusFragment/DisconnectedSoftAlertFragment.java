/*
 * Shows the warning-level (soft alert) status screen inside TataDetailActivity: warning-coloured
 * circle and text, the soft-alarm description, and a button that asks the activity to stop the
 * alert under the "warning_screen" tag. Unlike the hard-alert screen it has no countdown. onAttach
 * registers the fragment as the activity's update listener, and onUpdateStatus refreshes the
 * status with the current alert's code and reapplies the warning colour.
 */
package com.dalrenor.ui.statusFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalrenor.Config;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.utilities.StatusFragmentUtility;

public class DisconnectedSoftAlertFragment extends Fragment implements TataDetailActivity.UpdateListener {

    View view;

    TextView status_tata_text;
    ImageView battery_icon;
    ImageView status_circle;
    Button button;


    private ProgressBar progressBar;

    public DisconnectedSoftAlertFragment() {
    }

    public static DisconnectedSoftAlertFragment newInstance() {
        return new DisconnectedSoftAlertFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.status_tata_alarm_soft, container, false);

        status_circle = view.findViewById(R.id.status_circle);
        button = view.findViewById(R.id.button_alert);
        status_circle.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorWarning));
                // The button is enabled but left not activated.
                button.setEnabled(true);
                button.setPressed(false);
                button.setActivated(false);

        TextView titleView = view.findViewById(R.id.invalid_subscription_title);
        TextView textView = view.findViewById(R.id.invalid_subscription_description);
        textView.setText(getString(R.string.text_alarm_soft));
        // The progress bar field is read when the click happens. It is assigned later in this
        // method, so it is set before any click can arrive.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TataDetailActivity) getActivity()).stopAlert("warning_screen", button, progressBar);
            }
        });
        Tata tata = ((TataDetailActivity) getActivity()).getTata();
        // In tag mode the activity shows the tag background but hides the tag label here.
        if (Config.tatatngenabled && tata.getTag() != null) {
            ((TataDetailActivity) getActivity()).showTataTagBackground(true);
            ((TataDetailActivity) getActivity()).showTngLabel(false);
        }
        status_tata_text = view.findViewById(R.id.status_tata_text);
        battery_icon = view.findViewById(R.id.battery);
        if (tata != null) {
            StatusFragmentUtility.updateBattery(tata, battery_icon, getActivity());
            // The current alert's code is passed, so the Tata needs a current alert at this point.
            StatusFragmentUtility.updateLocalStatusConnect2Tata(getActivity(), tata, status_tata_text, status_circle,tata.getCurrentAlert().getAlertCode());
        }
        // The warning colour is applied after the status update so it is the colour that stays.
        status_tata_text.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWarning));

        progressBar = view.findViewById(R.id.progressBar);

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
     * Uses the same order as onCreateView: refresh the status, then set the warning colour again.
     */
    @Override
    public void onUpdateStatus(Tata tata) {
        StatusFragmentUtility.updateLocalStatusConnect2Tata(getActivity(), tata, status_tata_text, status_circle, tata.getCurrentAlert().getAlertCode());
        status_tata_text.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWarning));

    }

}
