/*
 * Shows the pre-alarm screen for a disconnected device: a grey status circle, pre-alarm texts, and
 * the battery and connection state drawn with alert code 0. When the tag feature is enabled and
 * the Tata has a tag, the title is chosen from which device reports a BLE status above zero, and
 * the activity updates its tag label. onAttach registers the fragment as the activity's update
 * listener, and onUpdateStatus repeats the tag logic and refreshes the status with the current
 * alert's code, or 0 when there is none.
 */
package com.dalrenor.ui.statusFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalrenor.Config;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.utilities.StatusFragmentUtility;

import timber.log.Timber;

public class DisconnectedOnBoardFragment extends Fragment implements TataDetailActivity.UpdateListener {

        View view;
        TextView text;
        TextView title;
        TextView status_tata_text;
        ImageView battery_icon;
        ImageView status_circle;


    public DisconnectedOnBoardFragment() {
    }

    public static DisconnectedOnBoardFragment newInstance() {
        return new DisconnectedOnBoardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.status_disconnected_onboard_detail, container, false);
        status_circle = view.findViewById(R.id.status_circle);
        status_circle.setColorFilter(ContextCompat.getColor(getActivity(), R.color.iconGray));
        Tata tata = ((TataDetailActivity)getActivity()).getTata();
        text = view.findViewById(R.id.invalid_subscription_description);
        title = view.findViewById(R.id.invalid_subscription_title);
        // Default pre-alarm texts. The tag branch below may replace them.
        title.setText(getString(R.string.title_pre_alarm));
        text.setText(getString(R.string.text_pre_alarm));

        status_tata_text = view.findViewById(R.id.status_tata_text);
        battery_icon = view.findViewById(R.id.battery);
        status_tata_text.setTextColor(ContextCompat.getColor(getActivity(), R.color.textLittleGray));
        if(tata!=null) {
            StatusFragmentUtility.updateBattery(tata, battery_icon, getActivity());
            // Alert code 0 is used while the view is first built.
            StatusFragmentUtility.updateLocalStatusConnect2Tata(getActivity(), tata, status_tata_text,status_circle,0);
        }


        // The Tata's own BLE status is checked first, so when both it and the tag are above zero
        // the tag-disconnected title wins. When neither is above zero the default pre-alarm texts
        // stay.
        if(Config.tatatngenabled && tata.getTag() != null ) {
            ((TataDetailActivity) getActivity()).showTataTagBackground(true);
            ((TataDetailActivity) getActivity()).showTngLabel(true);
            title.setText(getString(R.string.title_pre_alarm));
            text.setText(getString(R.string.text_pre_alarm));
            if(tata.getBleStatus()>0){
                title.setText(getString(R.string.tng_title_pre_alarm_tagdisconnected));
                text.setText(getString(R.string.tng_text_pre_alarm));
            } else if(tata.getTag().getBleStatus()>0){
                title.setText(getString(R.string.tng_title_pre_alarm_tatadisconnected));
                text.setText(getString(R.string.tng_text_pre_alarm));
            }
            ((TataDetailActivity) getActivity()).updateTataTngLabel(tata);
        }
        // The activity adds its label to this view only when a trackisafe value is present.
        if(tata.getTrackisafe()!=null){
            ((TataDetailActivity) getActivity()).addTrackimoLabel(view);
        }
        StatusFragmentUtility.showSharedInfo(tata, view.findViewById(R.id.shared_info_detail));

        return view;
    }



    /**
     * Hands the inflated view to the activity once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((TataDetailActivity)getActivity()).setView(view);
    }
        /**
         * Registers this fragment so the activity sends it status updates. The context must be a
         * TataDetailActivity.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            ((TataDetailActivity)context).setUpdateListener(this);
        }

        /**
         * Runs the same tag logic as onCreateView, so the title and labels follow the latest BLE
         * statuses.
         */
        @Override
        public void onUpdateStatus(Tata tata) {
        if(Config.tatatngenabled && tata.getTag() != null ){
            ((TataDetailActivity) getActivity()).showTataTagBackground(true);
            ((TataDetailActivity) getActivity()).showTngLabel(true);
            title.setText(getString(R.string.title_pre_alarm));
            text.setText(getString(R.string.text_pre_alarm));
            if(tata.getBleStatus()>0){
                title.setText(getString(R.string.tng_title_pre_alarm_tagdisconnected));
                text.setText(getString(R.string.tng_text_pre_alarm));
            } else if(tata.getTag().getBleStatus()>0){
                title.setText(getString(R.string.tng_title_pre_alarm_tatadisconnected));
                text.setText(getString(R.string.tng_text_pre_alarm));
            }
            ((TataDetailActivity) getActivity()).updateTataTngLabel(tata);
        }
        // The circle is looked up again from the view kept since onCreateView.
        status_circle = view.findViewById(R.id.status_circle);
        int alertCode = 0;
        // A failure while logging the connection update time is only logged, so the refresh below
        // still runs.
        try {
            Timber.i("AGGIORNO TIME %s", "" + tata.getConnectionUpdate());
        } catch (Exception ex) {
            Timber.i("EXC %s", ex.getMessage());
        }
        // Falls back to 0 when there is no current alert, the same value onCreateView uses.
        if(tata.getCurrentAlert() != null) {
            alertCode = tata.getCurrentAlert().getAlertCode();
        }
        StatusFragmentUtility.updateLocalStatusConnect2Tata(getActivity(), tata, status_tata_text, status_circle, alertCode);
        }
}
