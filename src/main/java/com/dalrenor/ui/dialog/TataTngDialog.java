/*
 * Shows a tutorial bottom sheet that closes through its own button. onCreateDialog sizes the
 * window to 88% of the visible frame and anchors it at the bottom. onCreateView inflates the
 * tutorial layout, and onViewCreated wires the button to dismiss.
 */
package com.dalrenor.ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dalrenor.model.Tata;
import com.dalrenor.model.TataSharedDynamicLink;
import com.dalrenor.tata.R;

import java.util.ArrayList;

public class TataTngDialog extends DialogFragment {
    private ProgressBar progressBar;
    TataSharedDynamicLink sharedLink;
    ArrayList<Tata> tataList;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        RelativeLayout layout = new RelativeLayout(getActivity());
        // The height is truncated to an int, so a visible frame 2000 px high gives a 1760 px
        // sheet.
        int height = (int) (displayRectangle.height() * 0.88);

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        // The empty onBackPressed ignores the back key, and setCanceledOnTouchOutside(false) below
        // ignores taps outside, so the dialog stays until its button is pressed.
        Dialog d = new Dialog(getActivity()) {

            @Override
            public void onBackPressed() {

            }
        };

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);
        d.setContentView(layout);
        d.getWindow().setGravity(Gravity.BOTTOM);
        d.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dialog_with_corner_bgd));
        // Applies the 88% height and full width to the window itself, so the sheet sits at the
        // bottom at that size.
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (displayRectangle.height() * 0.88));
        return d;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.tata_tng_tutorial_alarm, container);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button continueButton = view.findViewById(R.id.tata_tng_tutorial_alarm_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only place in this class that closes the dialog.
                dismiss();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
