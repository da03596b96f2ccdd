/*
 * Shows the tag variant of the no-network error, with a title and a subtitle, and returns the user
 * to the tag instruction step. onAttach registers the fragment as the host SetupActivity's button
 * and back listener without storing it. Each callback fetches the host through getActivity() and
 * calls chooseFragment with FRAGMENT_SETUP_INSTRUCTION_TAG.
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

public class SetupErrorNoConnFragmentTag extends Fragment implements SetupActivity.BackListener, ButtonListener {

    public static SetupErrorNoConnFragmentTag newInstance() {
        return new SetupErrorNoConnFragmentTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tag_setup_error_title_subtible, container, false);
        // Both ids must exist in tag_setup_error_title_subtible; a missing one gives a null view
        // and setText throws.
        TextView textTitle = view.findViewById(R.id.tbaby_activated_title);
        TextView textSubtitle = view.findViewById(R.id.error_subtitle);
        textTitle.setText(getString(R.string.findtag_error_nonetwork_title));
        textSubtitle.setText(getString(R.string.findtag_error_nonetwork_text));
        return view;
    }

    /**
     * getActivity() is null outside the attached period, so the cast result would be null and the
     * call would throw.
     */
    @Override
    public void onBackListener() {
        ((SetupActivity)getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION_TAG);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SetupActivity, or this cast throws ClassCastException.
        SetupActivity activity = (SetupActivity) context;
        activity.setButtonListener(this);
        activity.setOnBackListener(this);
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        ((SetupActivity)getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION_TAG);
    }
}
