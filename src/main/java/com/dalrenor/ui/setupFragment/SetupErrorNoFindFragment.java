/*
 * Shows a not-found error with a title and a subtitle and sends the user back to the instruction
 * step. onAttach stores the host context and registers this fragment as the SetupActivity's button
 * and back listener. Both callbacks then cast that stored context and call chooseFragment with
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

public class SetupErrorNoFindFragment extends Fragment implements SetupActivity.BackListener, ButtonListener {
    /**
     * Set in onAttach. A null value here is what the try block in onBackListener absorbs.
     */
    private Context context;

    public static SetupErrorNoFindFragment newInstance() {
        return new SetupErrorNoFindFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.setup_error_title_subtible, container, false);
        // Same two-line layout and ids as the no-network screen; only the strings differ.
        TextView textTitle = view.findViewById(R.id.tbaby_activated_title);
        TextView textSubtitle = view.findViewById(R.id.error_subtitle);
        textTitle.setText(getString(R.string.findfilo_error_notfound_title));
        textSubtitle.setText(getString(R.string.findfilo_error_notfound_text));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onBackListener() {
        // A NullPointerException from this call, for example a back press while context is still
        // null, is caught and ignored, so the press does nothing. onButtonClicked does not catch
        // it.
        try {
            ((SetupActivity) context).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION);
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be a SetupActivity, or this cast throws ClassCastException.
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
