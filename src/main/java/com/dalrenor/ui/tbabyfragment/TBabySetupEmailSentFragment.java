/*
 * Waits for a remote association record to be confirmed before letting the user leave the "e-mail
 * sent" setup step. Creating the view disables the done button and picks the title and subtitle by
 * device type. It then starts listening on the associations node keyed by the device's serial
 * number and the IMEI the host activity holds. Each data change re-checks the record and can
 * enable the button, and a cancelled listen disables it. The listener is removed in onDetach, and
 * a click moves the host activity to the start-activation step.
 */
package com.dalrenor.ui.tbabyfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.TataApp;
import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TBabySetupActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class TBabySetupEmailSentFragment extends Fragment implements ValueEventListener{

    private Context context;
    private Button button;
    private DatabaseReference associationReference;

    private Tata tata;


    private TextView tbaby_sentemail_title;
    private TextView tbaby_sentemail_subtitle;


    public static TBabySetupEmailSentFragment newInstance() {
        return new TBabySetupEmailSentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){


        View rootView = inflater.inflate(R.layout.tbaby_setup_sent_email, container, false);

        button = rootView.findViewById(R.id.button_done);
        // Starts disabled so the user can't move on until onDataChange sees a confirmed status.
        button.setEnabled(false);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_START_ACTIVATION);
            }
        });

        ((TBabySetupActivity)getActivity()).hideBackButton();

        tata = ((TBabySetupActivity)getActivity()).getTata();

        tbaby_sentemail_title = rootView.findViewById(R.id.tbaby_sentemail_title);
        tbaby_sentemail_subtitle = rootView.findViewById(R.id.tbaby_sentemail_subtitle);

        // DOKODOKO devices get their own wording; any other device type uses the default strings.
        if(tata.getDeviceType() == DeviceType.DOKODOKO.getValue()){
            tbaby_sentemail_title.setText(getString(R.string.tbaby_sentemail_title_mamori));
            tbaby_sentemail_subtitle.setText(getString(R.string.tbaby_sentemail_subtitle_mamori));
        } else {
            tbaby_sentemail_title.setText(getString(R.string.tbaby_sentemail_title));
            tbaby_sentemail_subtitle.setText(getString(R.string.tbaby_sentemail_subtitle));
        }



        // Called after the button is set, because onDataChange uses the button as soon as data
        // arrives.
        setListenerOnAssociation();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        // Leaving this step stops the listener that setListenerOnAssociation added.
        if (associationReference != null) {
            associationReference.removeEventListener(this);
        }
        super.onDetach();
    }

    public void setListenerOnAssociation(){
        // The path is associations/serial number/IMEI, and the IMEI is the one the insert step
        // stored in the activity, so that step must have run first.
        associationReference = TataFirebaseRepository.getInstance(TataApp.getApplication()).getSecondaryDB().getReference().child("associations").child(((TBabySetupActivity)getActivity()).getTata().getSerialNumber()).child(((TBabySetupActivity)getActivity()).getImei());
        // A value listener is called once with the current data and again on each change, so a
        // record that is already confirmed enables the button straight away.
        associationReference.addValueEventListener(this);
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        HashMap<String, String> association = (HashMap<String, String>)dataSnapshot.getValue();
        // A null value changes nothing. A record without a status key disables the button. Only
        // the exact value "CONFIRMED" enables it, and any other status leaves the button as it
        // was.
        if(association != null) {
            if (association.containsKey("status")) {
                if (association.get("status").toString().equals("CONFIRMED")) {
                    button.setEnabled(true);
                }
            } else {
                button.setEnabled(false);
            }
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        // If the listen is cancelled, the user stays on this step with the button off.
        button.setEnabled(false);
    }
}
