/*
 * Shows the pending-activation status screen for a shared device inside the detail activity that
 * hosts it. Building the view reads the device from that activity and asks the activity to adjust
 * its tag background and labels to match. It also wires one button that marks the device's role as
 * "shared" and hands the device to the activity's setup flow. Once the activity is created, the
 * inflated view is passed back to it.
 */
package com.dalrenor.ui.statusFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.Config;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataDetailActivity;

public class TataSharedPendingActivationFragment extends Fragment{

    View view;
    TextView status_tata_text;
    ImageView battery_icon;
    ImageView status_circle;


    public static TataSharedPendingActivationFragment newInstance() {
        return new TataSharedPendingActivationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.status_shared_tata_pending_activation, container, false);

        final Tata tata = ((TataDetailActivity)getActivity()).getTata();

        if(tata != null){
            // The tag background and label change only when the config flag is on and the device
            // has a tag; otherwise the activity's look is left as is.
            if(Config.tatatngenabled && tata.getTag() != null){
                ((TataDetailActivity)getActivity()).showTataTagBackground(true);
                ((TataDetailActivity)getActivity()).showTngLabel(false);
            }

            // The label is added into this fragment's own view, so this must run after inflation.
            if(tata.getTrackisafe() != null){
                ((TataDetailActivity)getActivity()).addTrackimoLabel(view);
            }
        }

        Button invalid_subscription_button = view.findViewById(R.id.invalid_subscription_button);
        invalid_subscription_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The role is set on the same object the activity returned, so the setup started
                // next sees it as shared.
                tata.setUserRole("shared");
                ((TataDetailActivity)getActivity()).startSetup(tata);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so the view field is already set when the activity receives it.
        super.onActivityCreated(savedInstanceState);
        ((TataDetailActivity)getActivity()).setView(view);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }


}
