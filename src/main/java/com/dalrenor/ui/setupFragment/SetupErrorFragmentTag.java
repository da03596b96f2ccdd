/*
 * Shows a setup error title on the tag_setup_error layout and routes the user back to the tag
 * instruction step. onAttach keeps the context and registers this fragment as the host
 * SetupActivity's button and back listener. Either event then calls chooseFragment with
 * FRAGMENT_SETUP_INSTRUCTION_TAG.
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

public class SetupErrorFragmentTag extends Fragment implements SetupActivity.BackListener, ButtonListener {
    /**
     * Assigned only in onAttach. Before that it is null, so onBackListener or onButtonClicked
     * would throw NullPointerException on it.
     */
    private Context context;

    public static SetupErrorFragmentTag newInstance() {
        return new SetupErrorFragmentTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tag_setup_error, container, false);
        // The tag layout reuses the same title id as setup_error, so this lookup fails with a null
        // view if that id is absent.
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
        ((SetupActivity) context).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION_TAG);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // This cast throws ClassCastException unless the host is a SetupActivity, which the two
        // registration calls below need.
        SetupActivity activity = (SetupActivity) context;
        activity.setButtonListener(this);
        activity.setOnBackListener(this);
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        ((SetupActivity) context).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION_TAG);
    }
}
