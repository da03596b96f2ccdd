/*
 * Shows the setup_ok_btconnection screen and moves on to the name step when the host's button is
 * pressed. onAttach stores the host and registers this fragment as its button listener, but
 * onButtonClicked looks the host up through getActivity() instead. onOptionsItemSelected handles
 * the action bar home item by popping the fragment back stack.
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

public class SetupOkFragment extends Fragment implements ButtonListener {

    // FIELDS
    private SetupActivity context;

    // METHODS
    public static SetupOkFragment newInstance() {
        return new SetupOkFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.setup_ok_btconnection, container, false);
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        ((SetupActivity)getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_NAME);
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
            // popBackStackImmediate pops synchronously. Returning true marks the item as handled;
            // any other id returns false so other handlers can take it.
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
