/*
 * Final setup screen. On attach it registers with SetupActivity as both the button listener and
 * the back listener, and either event makes the activity start its detail step. The button path is
 * guarded so that it fires only once.
 */
package com.dalrenor.ui.setupFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;

import timber.log.Timber;

public class SetupCompleteFragment extends Fragment implements ButtonListener, SetupActivity.BackListener {
    /**
     * Set after the first handled click, so repeated taps call startDetail only once. Back presses
     * do not check this flag.
     */
    boolean buttonClicked=false;
    public static SetupCompleteFragment newInstance() {
        return new SetupCompleteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_ok_all, container, false);
    }

    @Override
    public void onButtonClicked(View view) {
        Timber.i("button %s", "button_clicked");
        if(!buttonClicked) {
            // Calls toString on getTata() for logging, so getTata() must return a non-null value
            // at this point.
            Timber.i("TATA_DB %s", ((SetupActivity) getActivity()).getTata().toString());
            ((SetupActivity)getActivity()).startDetail();
            buttonClicked=true;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires a SetupActivity host. Both registrations point the activity's button
        // and back events at this fragment.
        SetupActivity activity=(SetupActivity)context;
        activity.setButtonListener(this);
        activity.setOnBackListener(this);
    }

    @Override
    public void onBackListener() {
        ((SetupActivity)getActivity()).startDetail();
    }
}
