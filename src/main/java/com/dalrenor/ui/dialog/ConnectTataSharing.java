/*
 * Presents a bottom sheet offering two choices for a shared Tata: start its setup now or accept it
 * for later. onCreateDialog sizes the sheet to 91% of the visible window height and reads the Tata
 * and the Tata list from the arguments, which happens before onViewCreated wires the two buttons.
 * Starting marks the Tata with the shared role and hands it to the host's startSetup. Accepting
 * later passes the list to the host only when it is a TataDetailActivity, then closes the sheet.
 * The progress helpers look up the spinner lazily and cache it.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.NavBarActivity;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.utilities.Log;

import java.util.ArrayList;

/**
 * Asks whether to start setup for a shared Tata now or later. It needs "TATA" and "TATA_LIST"
 * arguments and a TataDetailActivity or EmptyActivity host.
 */
public class ConnectTataSharing extends DialogFragment {
    Dialog dialog;
    String serialNumber, tag;

    View view;
    Tata tata;
    ArrayList<Tata> tataList;

    private ProgressBar progressBar;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        final RelativeLayout dialogView = new RelativeLayout(getActivity());
        dialogView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(displayRectangle.height() * 0.91) ));

        // Back press dismisses the sheet.
        dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dialog_with_corner_bgd));

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(displayRectangle.height() * 0.91) );

        // Read here rather than in onViewCreated; both click handlers rely on these fields already
        // being set.
        tata = getArguments().getParcelable("TATA");
        tataList = getArguments().getParcelableArrayList("TATA_LIST");
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.connect_tatashared_dialog, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        Button startConnection = view.findViewById(R.id.button_start_connection);
        Button acceptLater = view.findViewById(R.id.button_accept_later);

        startConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoConfigureNewTata();
            }
        });

        acceptLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With any other host the list is not passed on, but the sheet is still dismissed.
                if (getActivity() instanceof TataDetailActivity)
                    ((TataDetailActivity)getActivity()).updateTataListWithSharedDevice(tataList);
                dismiss();
            }
        });
    }

    /**
     * The host is cast to NavBarActivity, so the start button needs a host of that type; the
     * shared role is set on the Tata object before it is handed over.
     */
    private void gotoConfigureNewTata() {
        tata.setUserRole("shared");
        ((NavBarActivity)getActivity()).startSetup(tata);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void hideProgressBar() {
        // The spinner is looked up once and then cached; any failure, such as a missing progress
        // layout, is logged with its message and not rethrown.
        try {
            if (progressBar == null) {
                RelativeLayout progressLayout = view.findViewById(R.id.progress_bar);
                progressBar = progressLayout.findViewById(R.id.loadingPanel);
            }
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.i("EXC", e.getMessage());
        }
    }

    private void showProgressBar() {
        try {
            if (progressBar == null) {
                RelativeLayout progressLayout = view.findViewById(R.id.progress_bar);
                progressBar = progressLayout.findViewById(R.id.loadingPanel);
            }
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.i("EXC", e.getMessage());
        }
    }
}
