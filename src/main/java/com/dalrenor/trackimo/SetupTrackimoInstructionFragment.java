/*
 * Shows the pairing instructions, and when the host setup activity's shared button is pressed it
 * asks the activity's flow to move to the wait page. It only registers itself as the button
 * listener on attach. It sets no back handler and does not touch the database watch.
 */
package com.dalrenor.trackimo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class SetupTrackimoInstructionFragment extends Fragment implements ButtonListener {
    public static SetupTrackimoInstructionFragment newInstance() {
        return new SetupTrackimoInstructionFragment();
    }

    private SetupActivity context;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_trackimo_instruction, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onButtonClicked(View view) {
        Log.i("button", "button_clicked");
        SetupActivity activity = (SetupActivity) SetupTrackimoInstructionFragment.this.getActivity();
        // The flow hides the shared button on the wait page, so this handler gets no further
        // clicks from there.
        activity.flow.chooseTrackimoFlowActivity(TrackimoFlow.FRAGMENT_SETUP_ACTIVATING_TRACKIMO);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be a SetupActivity, and any other host makes it throw
        // ClassCastException.
        SetupActivity activity = (SetupActivity) context;
        // The activity keeps one button listener, so the page attached last receives the shared
        // button's clicks.
        activity.setButtonListener(this);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
