/*
 * Shows the pairing error page with a fixed problem message and sends the user back to the flow's
 * instruction page, either through the host's shared button or through back. On attach it
 * registers itself as button and back handler and re-arms the flow's database watch with no
 * listener, which replaces the wait page's watch with one that reports nothing. Detach removes
 * that watch.
 */
package com.dalrenor.trackimo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class SetupTrackimoErrorFragment extends Fragment implements SetupActivity.BackListener, ButtonListener {

    SetupActivity activity;

    public static SetupTrackimoErrorFragment newInstance() {
        return new SetupTrackimoErrorFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_trackimo_error, container, false);
        // The layout's title view is reused, and its text is set here in code.
        TextView title = view.findViewById(R.id.tbaby_activated_title);
        title.setText(getString(R.string.error_something_problem));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onBackListener() {
        activity.flow.chooseTrackimoFlowActivity(TrackimoFlow.FRAGMENT_SETUP_INSTRUCTION_TRACKIMO);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        activity = (SetupActivity) context;
        activity.setButtonListener(this);
        activity.setOnBackListener(this);
        // With a null listener, data changes and cancellations are logged only and never reach a
        // page.
        activity.flow.listeningOnTrackimoPaired(null);
    }

    @Override
    public void onDetach() {
        activity.flow.removeListeningOnTrackimoPaired();
        super.onDetach();
    }

    @Override
    public void onButtonClicked(View view) {
        Log.i("button", "button_clicked");
        // Reads the host through getActivity rather than the field. While the fragment is
        // attached, both refer to the same SetupActivity.
        SetupActivity activity = (SetupActivity) SetupTrackimoErrorFragment.this.getActivity();
        activity.flow.chooseTrackimoFlowActivity(TrackimoFlow.FRAGMENT_SETUP_INSTRUCTION_TRACKIMO);
    }
}
