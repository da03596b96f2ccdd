/*
 * Shows the setup instructions and advances to the scan step when the host's button is pressed.
 * onAttach keeps the context and registers the fragment only as the SetupActivity's button
 * listener, not as a back listener. onButtonClicked then calls chooseFragment with
 * FRAGMENT_SETUP_SCAN.
 */
package com.dalrenor.ui.setupFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class SetupInstructionFragment extends Fragment implements ButtonListener {

    // FIELDS
    private Context context;

    // METHODS
    public static SetupInstructionFragment newInstance() {
        return new SetupInstructionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_instruction, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        // Any exception from the cast or from chooseFragment, including one caused by a null
        // context, is caught and dropped. A failed click leaves the user on this screen with only
        // the log line above.
        try {
            ((SetupActivity)context).chooseFragment(SetupActivity.FRAGMENT_SETUP_SCAN);

        } catch (Exception e) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored so onButtonClicked can reach the host later.
        this.context = context;
        ((SetupActivity) context).setButtonListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
