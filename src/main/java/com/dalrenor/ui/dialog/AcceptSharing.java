/*
 * Bottom-sheet dialog fragment that walks a shared-Tata invitation from offer to connection.
 * onCreateDialog sizes the window and reads the arguments, and onViewCreated fills the title and
 * wires the two buttons. Accept goes through FirebaseCallable.acceptTataInvitation. On success,
 * waitForSharedTata asks PersistenceMng for a fresh list, and offerWhenAdded steps in with a
 * list-change listener when the Tata is not in it yet. Both buttons stay disabled while a request
 * is out, and dataListener is kept in a field so that onDestroy can unregister it.
 */
package com.dalrenor.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dalrenor.listener.DataListener;
import com.dalrenor.listener.OnTataListChange;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TataSharedDynamicLink;
import com.dalrenor.requestListener.OnHttpCallableListener;
import com.dalrenor.service.FirebaseCallable;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataActivity;
import com.dalrenor.utilities.SharedTataUtility;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Offers to accept a Tata shared through a link. It needs the "SHARED_LINK" and "TATA_LIST"
 * arguments and a TataActivity host. Accepting calls acceptInvitation, reloads the user's list,
 * then hands the shared Tata over to the host's connect dialog once the list holds it. Either
 * way out clears the pending link, so the invitation is not offered again.
 */
public class AcceptSharing extends DialogFragment {
    /**
     * These fields are set by the lifecycle callbacks: dialog in onCreateDialog, view in
     * onViewCreated, and sharedLink and tataList from the arguments. tataList is read only as the
     * fallback list when the reload answers with null.
     */
    Dialog dialog;
    View view;
    TataSharedDynamicLink sharedLink;
    ArrayList<Tata> tataList;

    private ProgressBar progressBar;
    private Button acceptButton;
    private Button declineButton;
    /**
     * Kept so that both its own callback and onDestroy can remove it from PersistenceMng; it stays
     * null until an acceptance succeeds.
     */
    private DataListener dataListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Sizes the sheet to 60% of the host window's visible frame; for example, a 2000 px frame
        // gives 1200 px. The same height is set on the root view and on the window.
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        final RelativeLayout dialogView = new RelativeLayout(getActivity());
        dialogView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (displayRectangle.height() * 0.6)));

        // Back counts as "not now".
        dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                decline();
            }
        };
        // requestWindowFeature has to run before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dialog_with_corner_bgd));

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (displayRectangle.height() * 0.6));

        // Arguments must be set before show().
        sharedLink = getArguments().getParcelable("SHARED_LINK");
        // A missing SHARED_LINK leaves sharedLink null. The title then falls back to the no-owner
        // text, and accept behaves as decline.
        tataList = getArguments().getParcelableArrayList("TATA_LIST");
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.accept_sharing_dialog, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;

        TextView title = view.findViewById(R.id.accept_sharing_title);
        // The owner's name goes into the title only when it is present and non-empty; a null link,
        // a null name or an empty name all use the no-owner string.
        if (sharedLink != null && sharedLink.getOwnerName() != null && !sharedLink.getOwnerName().isEmpty())
            title.setText(getString(R.string.scr_accept_sharing_title, sharedLink.getOwnerName()));
        else
            title.setText(getString(R.string.scr_accept_sharing_title_noowner));

        progressBar = view.findViewById(R.id.loadingPanel);
        // Starts hidden; showProgressBar and hideProgressBar toggle it together with the buttons.
        progressBar.setVisibility(View.GONE);

        acceptButton = view.findViewById(R.id.button_accept_sharing);
        declineButton = view.findViewById(R.id.button_decline_sharing);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptInvitation();
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decline();
            }
        });
    }

    private void acceptInvitation() {
        // Without a link there is nothing to accept, so the click only clears the pending state
        // and closes.
        if (sharedLink == null) {
            decline();
            return;
        }
        // Disables both buttons first, so a second tap cannot send a second request while this one
        // is out.
        showProgressBar();
        FirebaseCallable fc = new FirebaseCallable();
        fc.acceptTataInvitation(sharedLink, new OnHttpCallableListener() {
            @Override
            public void onSuccess(Object data) {
                Timber.i("accept invitation success %s", data);
                // The link is cleared as soon as the server accepts, before the list reload, so
                // the offer is not made again even if the reload never answers. The progress bar
                // stays up until onDataReady.
                clearPendingLink();
                waitForSharedTata();
            }

            @Override
            public void onFailure(Object errorMsg) {
                Timber.i("accept invitation error %s", errorMsg);
                // On failure the buttons come back, the link is kept and the dialog stays open, so
                // the user can try again or decline.
                hideProgressBar();
                // The fragment may have been detached while the request ran, and without a host
                // there is no context to build the alert from.
                if (getActivity() == null)
                    return;
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.shared_generic_error)).create();
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * The accepted Tata reaches the user's list through PersistenceMng, reloaded here. When the
     * reloaded list holds the link's Tata, the host's connect dialog takes over with that Tata and
     * the updated list; otherwise the dialog closes and the offer waits for PersistenceMng to add
     * the Tata (a reload can answer before the new device's data is read).
     */
    private void waitForSharedTata() {
        // The host is captured now, while the fragment is attached, and is used again after
        // dismiss, inside offerWhenAdded. The cast requires a TataActivity host.
        final TataActivity host = (TataActivity) getActivity();
        dataListener = new DataListener() {
            @Override
            public void onDataReady(List<Tata> list) {
                // Removes itself on the first answer, so later list updates do not run this
                // handler again.
                PersistenceMng.getInstance().removeOnUpdateListener(dataListener);
                Tata shared = null;
                if (list != null) {
                    // Compares the link's tata id with each serial number; if several entries
                    // match, the last one wins.
                    for (Tata t : list) {
                        if (t != null && sharedLink.getTataId().equals(t.getSerialNumber()))
                            shared = t;
                    }
                }
                // A detached fragment stops here: no offer is made and the dialog is left as it
                // is.
                if (getActivity() == null)
                    return;
                final Tata sharedTata = shared;
                // A copy of the reloaded list is handed on; a null list falls back to the list
                // passed in as TATA_LIST.
                final ArrayList<Tata> updatedList = list != null ? new ArrayList<>(list) : tataList;
                // runOnUiThread runs the view and dialog work on the main thread, whatever thread
                // the answer arrives on.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        dismiss();
                        if (sharedTata != null)
                            host.showConnectTataSharedDialog(sharedTata, updatedList);
                        else
                            offerWhenAdded(host);
                    }
                });
            }
        };
        // The listener is registered through getTataList and removed either by its own first call
        // or by onDestroy.
        PersistenceMng.getInstance().getTataList(true, dataListener);
    }

    /**
     * The listener stays registered on PersistenceMng after this dialog has closed, until the
     * matching Tata is added or the whole list is cleared. Additions of other serials are ignored,
     * and the host is checked to be alive before its connect dialog is shown.
     */
    private void offerWhenAdded(final TataActivity host) {
        final String serial = sharedLink.getTataId();
        PersistenceMng.getInstance().addOnTataListChangeListener(new OnTataListChange() {
            @Override
            public void onTataAddedInList(ArrayList<Tata> list, Tata tata) {
                if (!serial.equals(tata.getSerialNumber()))
                    return;
                PersistenceMng.getInstance().removeOnTataListChangeListener(this);
                if (!host.isFinishing() && !host.isDestroyed())
                    host.showConnectTataSharedDialog(tata, list);
            }

            @Override
            public void onTataRemoveInList(ArrayList<Tata> list, Tata tata) {
            }

            @Override
            public void onRemoveAllTata() {
                PersistenceMng.getInstance().removeOnTataListChangeListener(this);
            }
        });
    }

    /**
     * Shared by the decline button, the back key, and accept when there is no link.
     */
    private void decline() {
        clearPendingLink();
        dismiss();
    }

    /**
     * Clears the cached link and the SHARED_LINK extra of the host's intent, the two places the
     * host looks in when it resumes.
     */
    private void clearPendingLink() {
        SharedTataUtility.getInstance().initializeSharedLink();
        if (getActivity() != null && getActivity().getIntent() != null)
            getActivity().getIntent().removeExtra("SHARED_LINK");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers a fragment destroyed before the reload answered; after an answer, the listener
        // has already removed itself.
        if (dataListener != null)
            PersistenceMng.getInstance().removeOnUpdateListener(dataListener);
    }

    private void hideProgressBar() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (acceptButton != null)
            acceptButton.setEnabled(true);
        if (declineButton != null)
            declineButton.setEnabled(true);
    }

    /**
     * Called when the request starts; hideProgressBar undoes it on failure and before the dialog
     * closes. The null checks let it run before the views are looked up.
     */
    private void showProgressBar() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        if (acceptButton != null)
            acceptButton.setEnabled(false);
        if (declineButton != null)
            declineButton.setEnabled(false);
    }
}
