/*
 * Shows the tag variant of the already-bound error title on tag_setup_error and sends the user
 * back to the tag instruction step. onAttach registers this fragment as the host SetupActivity's
 * button and back listener without storing it. Both callbacks get the host from getActivity() and
 * call chooseFragment with FRAGMENT_SETUP_INSTRUCTION_TAG.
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

public class SetupErrorProbKeyFragmentTag extends Fragment implements SetupActivity.BackListener, ButtonListener {

    public static SetupErrorProbKeyFragmentTag newInstance() {
        return new SetupErrorProbKeyFragmentTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tag_setup_error, container, false);
        // Only the title view is set; the layout is shared with SetupErrorFragmentTag.
        TextView textTitle = view.findViewById(R.id.tbaby_activated_title);
        textTitle.setText(getString(R.string.findtag_error_alreadybound));

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Depends on getActivity() being non-null, which holds only while the fragment is attached.
     */
    @Override
    public void onBackListener() {
        ((SetupActivity)getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION_TAG);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SetupActivity; otherwise this cast throws ClassCastException.
        SetupActivity activity = (SetupActivity)context;
        activity.setButtonListener(this);
        activity.setOnBackListener(this);
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        ((SetupActivity)getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION_TAG);
    }
}
