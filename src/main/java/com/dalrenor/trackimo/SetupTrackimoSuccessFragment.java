/*
 * Shows the pairing success page. The host's shared button leaves the pairing flow for the setup
 * activity's complete page, and the toolbar home item pops the fragment back stack. On attach it
 * registers itself as button listener and re-arms the flow's database watch with no listener.
 */
package com.dalrenor.trackimo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class SetupTrackimoSuccessFragment extends Fragment implements ButtonListener {
    public static SetupTrackimoSuccessFragment newInstance() {
        return new SetupTrackimoSuccessFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_trackimo_success, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onButtonClicked(View view) {
        Log.i("button", "button_clicked");
        SetupActivity activity = (SetupActivity) SetupTrackimoSuccessFragment.this.getActivity();
        // This calls the setup activity's own page chooser, not the flow's, so the flow's
        // activation frame is left behind.
        activity.chooseFragment(SetupActivity.FRAGMENT_SETUP_COMPLETE);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The pop runs synchronously, and returning true marks the item as handled.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                return true;
            default:
                break;
        }
        // Any other item returns false, so other handlers may still process it.
        return false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        SetupActivity activity = (SetupActivity) context;
        activity.setButtonListener(this);
        // As on the error page, this swaps in a watch that only logs. It stays on the user list
        // until a later listen or remove call on the flow.
        activity.flow.listeningOnTrackimoPaired(null);
    }

}
