/*
 * Shows the tag setup instructions and advances to the tag scan step when the host's button is
 * pressed. onAttach stores the context and registers this fragment only as the SetupActivity's
 * button listener. onButtonClicked then calls chooseFragment with FRAGMENT_SETUP_SCAN_TAG.
 */
package com.dalrenor.ui.setupFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class SetupInstructionFragmentTag extends Fragment implements ButtonListener {

    // FIELDS
    private Context context;

    // METHODS
    public static SetupInstructionFragmentTag newInstance() {
        return new SetupInstructionFragmentTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tag_setup_instruction, container, false);
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        // Every exception, including a null or non-SetupActivity context, is caught and ignored,
        // so the click then only produces the log entry.
        try {
            ((SetupActivity)context).chooseFragment(SetupActivity.FRAGMENT_SETUP_SCAN_TAG);

        } catch (Exception e) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read later by onButtonClicked; null until this point.
        this.context = context;
        ((SetupActivity) context).setButtonListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
