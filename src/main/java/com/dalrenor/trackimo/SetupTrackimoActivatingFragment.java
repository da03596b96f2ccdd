/*
 * Shows the pairing wait page and turns the first answer from the flow's database watch, or a
 * 60-second timer, into a move to the success or error page. On attach it registers itself with
 * the host setup activity as the back handler and as the pairing listener of the activity's flow,
 * and it schedules the timeout. On success it stores the reported dongle id as the IMEI of the
 * activity's current tata before it switches pages. On detach it drops both the database watch and
 * the pending timeout.
 */
package com.dalrenor.trackimo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.model.TrackisafeMini;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.utilities.Log;

public class SetupTrackimoActivatingFragment extends Fragment implements SetupActivity.BackListener, TataFirebaseRepository.FbListener {

    /**
     * Set in onAttach from the host context, and every callback below reads it, so none of them
     * may run before attach.
     */
    SetupActivity activity;
    Handler handler;
    /**
     * Kept in a field because removeCallbacks only cancels the same Runnable instance that was
     * posted.
     */
    Runnable timeoutRunnable;

    public static SetupTrackimoActivatingFragment newInstance() {
        return new SetupTrackimoActivatingFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_trackimo_connecting, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onBackListener() {
        // Back leaves the pairing flow for the setup activity's own instruction page, not the
        // flow's instruction page.
        activity.chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        activity = (SetupActivity) context;
        activity.setOnBackListener(this);
        activity.flow.listeningOnTrackimoPaired(this);

        // Falls back to the error page if pairing is not confirmed in time
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Choosing a page commits a fragment transaction at once, and such a commit
                    // can throw IllegalStateException, for example after the activity state is
                    // saved; the catch keeps that throw inside this Runnable.
                    activity.flow.chooseTrackimoFlowActivity(TrackimoFlow.FRAGMENT_SETUP_ERROR_TRACKIMO);
                } catch (IllegalStateException e) {
                    e.toString();
                }
            }
        };

        // A Handler built without a looper binds to the calling thread's looper, here the main
        // thread that runs onAttach, so the timeout also runs there.
        handler = new Handler();
        // 60 * 1000 ms = 60 s from attach.
        handler.postDelayed(timeoutRunnable, 60 * 1000);
    }

    @Override
    public void onDetach() {
        // Leaving the page, by back or by closing the setup, ends both the wait and the timeout.
        activity.flow.removeListeningOnTrackimoPaired();
        handler.removeCallbacks(timeoutRunnable);
        super.onDetach();
    }

    @Override
    public void onSuccess(Object dongleId) {

        // dongleId is the dongle from the flow's list that was found as a key under the tata's
        // user list.
        Log.fb("success_trackimo", dongleId.toString());
        try {
            // If dongleId is not a String or there is no tata, the catch skips storing the device. The
            // page still moves to success below.
            String imei = (String) dongleId;
            TrackisafeMini trackisafeMini = new TrackisafeMini();
            trackisafeMini.setImei(imei);
            trackisafeMini.setTataId(activity.getTata().getSerialNumber());
            activity.getTata().setTrackisafe(trackisafeMini);
        } catch (Exception e) {

        }

        // The timeout is cancelled before the page switch so it cannot fire in the gap before
        // detach and replace the success page with the error page.
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        // The flow commits the new page synchronously, so this fragment's onDetach runs inside
        // this call and removes the database listener.
        activity.flow.chooseTrackimoFlowActivity(TrackimoFlow.FRAGMENT_SETUP_SUCCESS_TRACKIMO);
    }

    @Override
    public void onFailure() {
        Log.fb("failure_trackimo", "obj");
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        activity.flow.chooseTrackimoFlowActivity(TrackimoFlow.FRAGMENT_SETUP_ERROR_TRACKIMO);
    }

}
