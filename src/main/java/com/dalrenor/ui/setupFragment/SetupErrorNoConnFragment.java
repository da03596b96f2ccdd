/*
 * Shows a no-network error with a title and a subtitle, then returns the user to the instruction
 * step. No context field is kept. onAttach only registers the fragment with the host SetupActivity
 * for button and back events. Both callbacks look the host up again through getActivity() before
 * calling chooseFragment with FRAGMENT_SETUP_INSTRUCTION.
 */
package com.dalrenor.ui.setupFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class SetupErrorNoConnFragment extends Fragment implements SetupActivity.BackListener, ButtonListener {

    public static SetupErrorNoConnFragment newInstance() {
        return new SetupErrorNoConnFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.setup_error_title_subtible, container, false);
        // Both views come from setup_error_title_subtible. If either id is missing, findViewById
        // returns null and the matching setText throws.
        TextView textTitle = view.findViewById(R.id.tbaby_activated_title);
        TextView textSubtitle = view.findViewById(R.id.error_subtitle);
        textTitle.setText(getString(R.string.findfilo_error_nonetwork_title));
        textSubtitle.setText(getString(R.string.findfilo_error_nonetwork_text));
        return view;
    }

    /**
     * getActivity() returns null while the fragment is not attached, so this works only between
     * onAttach and onDetach.
     */
    @Override
    public void onBackListener() {
        ((SetupActivity)getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ClassCastException here if the host is not a SetupActivity.
        SetupActivity activity = (SetupActivity) context;
        activity.setButtonListener(this);
        activity.setOnBackListener(this);
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        ((SetupActivity)getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION);
    }
}
