/*
 * Shows an already-bound error title on the setup_error layout and sends the user back to the
 * instruction step. onAttach registers the fragment with the host SetupActivity for button and
 * back events but keeps no reference. Both callbacks fetch the host through getActivity() and call
 * chooseFragment with FRAGMENT_SETUP_INSTRUCTION.
 */
package com.dalrenor.ui.setupFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class SetupErrorProbKeyFragment extends Fragment implements SetupActivity.BackListener, ButtonListener {

    public static SetupErrorProbKeyFragment newInstance() {
        return new SetupErrorProbKeyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.setup_error, container, false);
        // Only a title is filled in. This is the same layout SetupErrorFragment uses, with a
        // different string.
        TextView textTitle = view.findViewById(R.id.tbaby_activated_title);
        textTitle.setText(getString(R.string.findfilo_error_alreadybound));

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * getActivity() is null when the fragment is not attached, so this call works only while
     * attached.
     */
    @Override
    public void onBackListener() {
        ((SetupActivity)getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SetupActivity, or this cast throws ClassCastException.
        SetupActivity activity = (SetupActivity)context;
        activity.setButtonListener(this);
        activity.setOnBackListener(this);
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        ((SetupActivity)getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION);
    }
}
