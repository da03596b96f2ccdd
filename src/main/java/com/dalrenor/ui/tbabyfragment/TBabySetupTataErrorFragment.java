package com.dalrenor.ui.tbabyfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TBabySetupActivity;

/**
 * Error step of the tracker setup when the pad side of the association fails (the server refuses
 * this Tata, or the request fails). Retry and back both return to the IMEI step.
 */
public class TBabySetupTataErrorFragment extends Fragment {

    private Context context;
    private Button button;

    public TBabySetupTataErrorFragment() {
        // Required empty public constructor
    }

    public static TBabySetupTataErrorFragment newInstance() {
        return new TBabySetupTataErrorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tbaby_setup_error_tata, container, false);

        button = view.findViewById(R.id.button_retry);
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TBabySetupActivity) getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_INSERT_IMEI);
            }
        });

        // The host must be a TBabySetupActivity, or these casts throw.
        ((TBabySetupActivity) getActivity()).setOnBackPressedListener(new TBabySetupActivity.OnBackPressedListener() {
            @Override
            public void doBack() {
                ((TBabySetupActivity) getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_INSERT_IMEI);
            }
        });

        ((TBabySetupActivity) getActivity()).showBackButton();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
