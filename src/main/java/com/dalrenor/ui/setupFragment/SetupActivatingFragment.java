/*
 * Scanning screen of SetupActivity's setup flow. On attach it registers itself as the activity's
 * back handler and hides the back button. When its view is built, it hands its status TextView to
 * the activity so the activity can change that text later. Back returns to the instruction
 * fragment, and on detach the back handler is cleared so the activity stops calling into this
 * fragment.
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

public class SetupActivatingFragment extends Fragment implements SetupActivity.BackListener {
    /**
     * Assigned in onAttach, which runs before onCreateView, so it is non-null by the time the view
     * is built.
     */
    SetupActivity context;


    public static SetupActivatingFragment newInstance() {
        return new SetupActivatingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_activating, container, false);
        TextView textView = view.findViewById(R.id.find_tata_text);
        textView.setText(getString(R.string.tata_looking_for));
        // The activity keeps this TextView reference, so the text shown can change after this
        // method returns.
        context.setScanTextView(textView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onBackListener() {
        // Pressing back steps the flow back to the plain instruction screen instead of leaving the
        // activity.
        context.chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (SetupActivity) context;
        this.context.setOnBackListener(this);
        this.context.hideBackButton();

    }

    @Override
    public void onDetach() {
        this.context.setOnBackListener(null);
        super.onDetach();
    }
}
