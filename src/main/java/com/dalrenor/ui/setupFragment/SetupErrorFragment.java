/*
 * Shows a setup error screen with one title string and sends the user back to the instruction
 * step. onAttach stores the context and registers this fragment with the host SetupActivity as
 * both its button listener and its back listener. After that, a press of the activity's button and
 * a back press do the same thing: each casts the stored context and calls chooseFragment with
 * FRAGMENT_SETUP_INSTRUCTION.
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

public class SetupErrorFragment extends Fragment implements SetupActivity.BackListener, ButtonListener {
    /**
     * Set in onAttach and read by both callbacks. Until onAttach runs it is null, and a callback
     * arriving earlier would throw NullPointerException.
     */
    private Context context;

    public static SetupErrorFragment newInstance() {
        return new SetupErrorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.setup_error, container, false);
        // The setup_error layout must contain this id. Otherwise findViewById returns null and
        // setText throws.
        TextView textTitle = view.findViewById(R.id.tbaby_activated_title);
        textTitle.setText(getString(R.string.error_something_problem));

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onBackListener() {
        ((SetupActivity) context).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be a SetupActivity. Any other context makes this cast throw
        // ClassCastException before either listener is registered.
        SetupActivity activity = (SetupActivity) context;
        activity.setButtonListener(this);
        activity.setOnBackListener(this);
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        ((SetupActivity) context).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION);
    }
}
