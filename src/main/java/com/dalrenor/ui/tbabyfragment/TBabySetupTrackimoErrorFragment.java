/*
 * Shows a setup error screen whose subtitle and single button depend on the device type of the
 * Tata held by the hosting TBabySetupActivity. The fragment must be attached to that activity,
 * because the view setup casts getActivity() to it. onCreateView reads the Tata into a field and
 * picks the subtitle. It also registers a back handler that returns the activity to its IMEI
 * insertion step, and shows the back button. A button click then reads the same field to choose
 * one of two RemoteConfig links and opens it with an ACTION_VIEW intent, so it relies on
 * onCreateView having run first.
 */
package com.dalrenor.ui.tbabyfragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrenor.RemoteConfig;
import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TBabySetupActivity;

public class TBabySetupTrackimoErrorFragment extends Fragment {

    private Context context;
    private Button button;
    private TextView tbaby_error_sim_subtitle;

    /**
     * Set in onCreateView and read by gotoTrackimoApp; it is null until the view has been created.
     */
    private Tata tata;

    public TBabySetupTrackimoErrorFragment() {
        // Required empty public constructor
    }

    public static TBabySetupTrackimoErrorFragment newInstance() {
        return new TBabySetupTrackimoErrorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tbaby_setup_error_sim, container, false);

        button = view.findViewById(R.id.button_gototrackimo_app);
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTrackimoApp();
            }
        });

        tbaby_error_sim_subtitle = view.findViewById(R.id.tbaby_error_sim_subtitle);
        tata = ((TBabySetupActivity) getActivity()).getTata();
        // DOKODOKO devices get their own subtitle; every other device type gets the default one.
        if(tata.getDeviceType() == DeviceType.DOKODOKO.getValue()){
            tbaby_error_sim_subtitle.setText(getString(R.string.tbaby_error_sim_subtitle_mamori));
        }else{
            tbaby_error_sim_subtitle.setText(getString(R.string.tbaby_error_sim_subtitle));
        }

        ((TBabySetupActivity) getActivity()).setOnBackPressedListener(new TBabySetupActivity.OnBackPressedListener() {
            @Override
            public void doBack() {
                ((TBabySetupActivity) getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_INSERT_IMEI);
            }
        });

        ((TBabySetupActivity) getActivity()).showBackButton();

        return view;
    }

    private void gotoTrackimoApp() {

        String trackimoURL = RemoteConfig.getInstance().getTbaby_trackimo_app_link();
        // Uses the same device-type test as the subtitle, so the screen text and the opened link
        // stay matched.
        if(tata.getDeviceType() == DeviceType.DOKODOKO.getValue()) {
            trackimoURL = RemoteConfig.getInstance().getTbaby_mamori_app_link();
        }

        Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(trackimoURL));
        getActivity().startActivity(launchIntent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }




}
