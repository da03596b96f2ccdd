/*
 * Intro screen of the permission setup flow. It inflates the start layout and, when its button is
 * tapped, asks the hosting SetupPermissionActivity to choose the next fragment. Because of this
 * cast, the fragment must be hosted by that activity.
 */
package com.dalrenor.ui.permissionFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupPermissionActivity;

public class SetupServiceFragmentStart extends Fragment {
    Button button;

    public static SetupServiceFragmentStart newInstance() {
        return new SetupServiceFragmentStart();
    }

    public SetupServiceFragmentStart() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.setup_permisson_startflow, container, false);
        button=view.findViewById(R.id.authorization_intro_button);
        // The click handler casts getActivity() at tap time, so a host of any other type throws
        // ClassCastException when the button is pressed.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SetupPermissionActivity)getActivity()).chooseFragment();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
