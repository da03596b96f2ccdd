/*
 * Collects a name from a text field and enables the host's continue button only while that name is
 * non-empty. On click it passes the name to the host's getTata() object, shows a progress bar and
 * moves to the contacts step. The TextWatcher copies each edit into child_name and rechecks the
 * button. onCreateView runs that check once, after first disabling the button. onAttach must run
 * before any click, since it stores the host that onButtonClicked uses and registers the fragment
 * as its button listener.
 */
package com.dalrenor.ui.setupFragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class SetupNameFragment extends Fragment implements ButtonListener {

    // FIELDS
    String child_name;
    /**
     * Host cast once in onAttach and used by onButtonClicked. The button checks use getActivity()
     * instead.
     */
    SetupActivity context;
    /**
     * Only onButtonClicked changes its visibility, making it visible just before navigation.
     */
    ProgressBar loadingPanel;

    // METHODS
    public static SetupNameFragment newInstance() {
        return new SetupNameFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_name_gender, container, false);
        loadingPanel =  view.findViewById(R.id.loadingPanel);
        EditText edit_name = view.findViewById(R.id.edit_name);
        // Only afterTextChanged does work; the other two callbacks are required by TextWatcher and
        // left empty.
        edit_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("NAME", s.toString());
                // After any edit child_name is non-null; a cleared field disables the button again.
                child_name = s.toString();
                enableContinueButton();
            }
        });

        ((SetupActivity) getActivity()).disableButton();
        // child_name lives on the fragment instance, so if the view is recreated after typing
        // "Ana", the button is re-enabled here. On a fresh instance child_name is null and the
        // button stays disabled.
        enableContinueButton();

        return view;
    }

    /**
     * Reads getActivity() each time, so it needs the fragment attached.
     */
    private void enableContinueButton() {
        // null here means no edit has happened yet; an empty name is not sent either.
        if (child_name != null && !child_name.isEmpty()) {
            ((SetupActivity) getActivity()).enableButton();
        } else {
            ((SetupActivity) getActivity()).disableButton();
        }
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        // The name is handed to updateNameOnServer before the screen changes. It carries the last
        // text recorded by afterTextChanged.
        context.getTata().updateNameOnServer(child_name);
        loadingPanel.setVisibility(View.VISIBLE);
        // Navigation follows immediately after the progress bar is shown, without waiting on the
        // server call.
        context.chooseFragment(SetupActivity.FRAGMENT_SETUP_CONTACTS);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ClassCastException here if the host is not a SetupActivity.
        this.context = (SetupActivity)context;
        ((SetupActivity)context).setButtonListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
