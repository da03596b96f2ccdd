/*
 * Last setup step: shows a connected message and image chosen by device type. Its button opens the
 * device detail screen and closes the setup. Before leaving, it copies the set-up device's tracker
 * record onto the entry with the same serial number in the activity's device list. It then passes
 * both the device and the list to the detail screen.
 */
package com.dalrenor.ui.tbabyfragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TBabySetupActivity;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

import java.util.ArrayList;

public class TBabySetupTrackimoCompleted extends Fragment implements ButtonListener{

    private Context context;
    private Button button;

    private Tata tata;

    private ImageView trackimo_img_device;
    private TextView tbaby_activated_title;

    public static TBabySetupTrackimoCompleted newInstance() {
        return new TBabySetupTrackimoCompleted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.tbaby_setup_completed, container, false);

        button = rootView.findViewById(R.id.button_continue);
        button.setEnabled(true);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent mainButtonIntent = new Intent(getActivity(), TataDetailActivity.class);

                Bundle bundle = new Bundle();
                // tata is assigned further down in onCreateView; the click runs later, so it is
                // set by then.
                bundle.putParcelable("TATA", tata);

                ArrayList<Tata> tataList = ((TBabySetupActivity)getActivity()).getTataList();
                // Matching is by serial number, so a list entry that is a different object from
                // the setup's device still gets the new tracker record; every entry with that
                // serial is updated.
                for(Tata tataObj: tataList){
                    if(tataObj.getSerialNumber().equals(tata.getSerialNumber())){
                        tataObj.setTrackisafe(tata.getTrackisafe());
                    }
                }

                bundle.putParcelableArrayList("LIST_TATA", tataList);
                mainButtonIntent.putExtras(bundle);
                // Starting the detail screen and then finishing this activity puts the detail
                // screen in place of setup, so back does not return to setup.
                startActivity(mainButtonIntent);

                getActivity().finish();
            }
        });

        ((TBabySetupActivity)getActivity()).hideBackButton();

        tata = ((TBabySetupActivity)getActivity()).getTata();

        trackimo_img_device = rootView.findViewById(R.id.trackimo_img_device);
        tbaby_activated_title = rootView.findViewById(R.id.tbaby_activated_title);

        // DOKODOKO devices get their own image and title; all other types use the default ones.
        if(tata.getDeviceType() == DeviceType.DOKODOKO.getValue()){
            trackimo_img_device.setImageResource(R.drawable.ic_mamori_connected);
            tbaby_activated_title.setText(getString(R.string.tbaby_connected_mamori));
        } else {
            trackimo_img_device.setImageResource(R.drawable.ic_trackimo_isconnected);
            tbaby_activated_title.setText(getString(R.string.tbaby_connected));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onButtonClicked(View view) {
        Log.i("button", "button_clicked");
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
