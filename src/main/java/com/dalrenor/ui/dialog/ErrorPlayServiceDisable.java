/*
 * Shows a full-screen, titleless dialog telling the user that Google Play services are off. The
 * tip text is built from a format string filled with the device-name resource. The close icon only
 * dismisses. The enable button calls CheckGooglePlayServiceOn.downloadGooglePlayServices with the
 * host activity and then dismisses. All three views are looked up in onViewCreated, so the layout
 * must contain each id.
 */
package com.dalrenor.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalrenor.tata.R;
import com.dalrenor.utilities.CheckGooglePlayServiceOn;

public class ErrorPlayServiceDisable extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        return dialog;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.playservices_off, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textTip = view.findViewById(R.id.google_services_error_tip);
        // google_services_error_tip is a format resource. getString fills it with the device_name
        // string, so the text follows the localized device name.
        textTip.setText(getString(R.string.google_services_error_tip, getString(R.string.device_name)));

        ImageView close = view.findViewById(R.id.dialog_control_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorPlayServiceDisable.this.dismiss();
            }
        });


        Button enableButton = view.findViewById(R.id.enable_playservices_dialog_button);
        enableButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runs before dismiss() so getActivity() still returns the host; calling it after
                // dismissal could pass null.
                CheckGooglePlayServiceOn.downloadGooglePlayServices(getActivity());
                ErrorPlayServiceDisable.this.dismiss();
            }

        });

    }


    @Override
    public void onResume() {
        super.onResume();
    }


}
