/*
 * Setup step shown before pairing starts. It picks the text and image by device type, and its
 * continue button moves the host activity to the activating step. It also replaces the activity's
 * back handler so back returns to the IMEI entry step instead of closing, and shows the back
 * button.
 */
package com.dalrenor.ui.tbabyfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TBabySetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class TBabySetupStartTrackimoActivation extends Fragment implements ButtonListener {

    private Context context;
    private Button button;

    private Tata tata;

    private TextView tbaby_start_connecting_title;
    private TextView tbaby_start_connecting_subtitle;

    private ImageView trackimo_img_device;

    public static TBabySetupStartTrackimoActivation newInstance() {
        return new TBabySetupStartTrackimoActivation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.tbaby_start_trackimo_setup, container, false);

        tata = ((TBabySetupActivity)getActivity()).getTata();

        trackimo_img_device = rootView.findViewById(R.id.trackimo_img_device);
        tbaby_start_connecting_title = rootView.findViewById(R.id.tbaby_start_connecting_title);
        tbaby_start_connecting_subtitle= rootView.findViewById(R.id.tbaby_start_connecting_subtitle);

        // Both branches use the same title; only the subtitle and image differ for DOKODOKO
        // devices.
        if(tata.getDeviceType() == DeviceType.DOKODOKO.getValue()){
            tbaby_start_connecting_title.setText(getString(R.string.tbaby_start_connecting_title));
            tbaby_start_connecting_subtitle.setText(getString(R.string.tbaby_start_connecting_subtitle_mamori));
            trackimo_img_device.setImageResource(R.drawable.ic_mamori_start_connecting);
        } else {
            tbaby_start_connecting_title.setText(getString(R.string.tbaby_start_connecting_title));
            tbaby_start_connecting_subtitle.setText(getString(R.string.tbaby_start_connecting_subtitle));
            trackimo_img_device.setImageResource(R.drawable.ic_trackimo_start_connecting);
        }

        button = rootView.findViewById(R.id.button_continue);
        // No input is needed here, so unlike the IMEI step the button starts enabled.
        button.setEnabled(true);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_ACTIVATING);
            }
        });


        ((TBabySetupActivity)getActivity()).setOnBackPressedListener(new TBabySetupActivity.OnBackPressedListener() {
            // Back is routed to step 0 rather than leaving the activity. The next steps keep this
            // listener after this fragment is detached, so it uses the context kept at attach.
            @Override
            public void doBack() {
                ((TBabySetupActivity)context).chooseFragment(TBabySetupActivity.TBABY_SETUP_INSERT_IMEI);
            }
        });

        ((TBabySetupActivity)getActivity()).showBackButton();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onButtonClicked(View view) {
        // Only logs; clicks on the continue button are handled by the listener set in
        // onCreateView.
        Log.i("button", "button_clicked");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Kept for the back handler set in onCreateView.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
