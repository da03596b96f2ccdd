/*
 * Shows the tag_setup_ok_btconnection screen. Unlike SetupOkFragment, it sends the user straight
 * to FRAGMENT_SETUP_COMPLETE when the host's button is pressed. onAttach stores the host and
 * registers this fragment as its button listener, while onButtonClicked reaches the host through
 * getActivity(). The action bar home item pops the fragment back stack.
 */
package com.dalrenor.ui.setupFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class SetupOkFragmentTag extends Fragment implements ButtonListener {

    // FIELDS
    private SetupActivity context;

    // METHODS
    public static SetupOkFragmentTag newInstance() {
        return new SetupOkFragmentTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tag_setup_ok_btconnection, container, false);
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        ((SetupActivity)getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_COMPLETE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SetupActivity, or this cast throws ClassCastException.
        this.context = (SetupActivity)context;
        ((SetupActivity)context).setButtonListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The pop runs at once through popBackStackImmediate, and true reports the item as
            // consumed. Other ids fall to default and return false.
            case android.R.id.home:
                // app icon in action bar clicked; go back
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
