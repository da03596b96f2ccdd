/*
 * Activating step: waits for the host activity to report that the tracker has paired with the
 * device, with a one-minute limit. The pairing listener is registered in onResume and removed in
 * onPause. The timeout is posted in onActivityCreated and cancelled on success, failure or detach.
 * Success builds a tracker record from the returned id and the device serial number, attaches it
 * to the activity's device and moves to the done step; failure or timeout moves to the error
 * screen.
 */
package com.dalrenor.ui.tbabyfragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TrackisafeMini;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TBabySetupActivity;
import com.dalrenor.utilities.Log;

public class TBabySetupTrackimoActivating extends Fragment  implements TataFirebaseRepository.FbListener{

    private Context context;

    private Handler timeoutHandler;
    private Runnable timeoutRunnable;

    private Tata tata;

    private ImageView trackimo_img_device;
    private TextView trackimo_is_connecting;

    public static TBabySetupTrackimoActivating newInstance() {
        return new TBabySetupTrackimoActivating();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.tbaby_start_setup_connecting, container, false);

        tata = ((TBabySetupActivity)getActivity()).getTata();


        trackimo_img_device = rootView.findViewById(R.id.trackimo_img_device);
        trackimo_is_connecting = rootView.findViewById(R.id.trackimo_is_connecting);

        if(tata.getDeviceType() == DeviceType.DOKODOKO.getValue()){
            trackimo_img_device.setImageResource(R.drawable.ic_mamori_isconnecting);
            trackimo_is_connecting.setText(getString(R.string.tbaby_isconnecting_mamori));
        } else {
            trackimo_img_device.setImageResource(R.drawable.ic_trackimo_isconnecting);
            trackimo_is_connecting.setText(getString(R.string.tbaby_isconnecting));
        }

        ((TBabySetupActivity)getActivity()).hideBackButton();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Give up and show the error screen if pairing doesn't complete within a minute
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // An IllegalStateException from the switch is caught and dropped, so the timer
                // firing at a bad moment does not crash the app; the screen then stays as it is.
                try {
                    ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_TATA_ERROR);
                } catch (IllegalStateException e){
                    e.toString();
                }
            }
        };

        // A Handler made without a looper uses the current thread's looper, here the main thread
        // where lifecycle callbacks run.
        timeoutHandler = new Handler();
        // The timer keeps running through onPause and is cancelled by onSuccess, onFailure or
        // leaving the screen (onDetach).
        timeoutHandler.postDelayed(timeoutRunnable, 60000);


    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        if(timeoutHandler != null) {
            // Removing the callback here keeps the timeout from switching screens after this step
            // is gone.
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        super.onDetach();
    }

    @Override
    public void onSuccess(Object dongleId) {
        // dongleId is logged before the cast, so a null result throws here rather than inside the try
        // below.
        Log.fb("success_trackimo", dongleId.toString());

        try {
            // The returned id becomes the IMEI of a new tracker record tied to this device's
            // serial number. Attaching the record to the activity's device lets the done step copy
            // it into the device list.
            String imei = (String) dongleId;
            TrackisafeMini trackisafeMini = new TrackisafeMini();
            trackisafeMini.setImei(imei);
            trackisafeMini.setTataId(((TBabySetupActivity) getActivity()).getTata().getSerialNumber());
            ((TBabySetupActivity) getActivity()).getTata().setTrackisafe(trackisafeMini);
        } catch (Exception e) {

        }

        // Cancelling before switching keeps the timeout from also sending the user to the error
        // screen a minute later.
        if(timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_ACTIVATION_DONE);
    }

    @Override
    public void onFailure() {
        // Same cancellation as in onSuccess, so only one screen switch happens.
        Log.fb("failure_trackimo", "obj");

        if(timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_TATA_ERROR);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((TBabySetupActivity)getActivity()).removeListeningOnTrackimoPaired();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((TBabySetupActivity)getActivity()).listeningOnTrackimoPaired(this, ((TBabySetupActivity)getActivity()).getTata().getSerialNumber(), ((TBabySetupActivity)getActivity()).getImei());
    }
}
