/*
 * Lists invitations that are still pending, and each row offers only a cancel action bound to its
 * SharedLink. Cancelling calls FirebaseCallable for the activity's current Tata serial number
 * while the activity shows loading. Success just stops loading. Failure also logs and shows a
 * generic error dialog with an OK button.
 */
package com.dalrenor.utilities.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrenor.model.SharedLink;
import com.dalrenor.model.Tata;
import com.dalrenor.requestListener.OnHttpCallableListener;
import com.dalrenor.service.FirebaseCallable;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SharedTataActivity;

import java.util.List;

import timber.log.Timber;

public class PendingInvitationListAdapter extends ArrayAdapter<SharedLink> {
    List<SharedLink> data = null;

    // store the context
    private final SharedTataActivity context;
    /**
     * Holds the most recent error dialog. The OK listener reads this field when clicked and
     * dismisses whichever dialog it holds at that moment.
     */
    AlertDialog alertDialog;


    public PendingInvitationListAdapter(SharedTataActivity context, int textViewResourceId, List<SharedLink> data) {
        super(context, textViewResourceId, data);
        this.context = context;
        this.data = data;
    }

    // return the view for a specific record
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // inflate the layout for a record
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Nothing from the SharedLink is written into the row; only the cancel action is bound.
        View row = inflater.inflate(R.layout.invitation_pending_row, null);

        TextView cancelSharingButton = row.findViewById(R.id.action_cancel_pending_invitation);
        cancelSharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is fixed when the row is built, and the link is looked up in data at
                // click time.
                cancelPendingInvitation(data.get(position));

            }
        });

        return row;
    }

    public void cancelPendingInvitation(SharedLink sharedLink){
        Tata tata = context.getTata();
        // With no Tata the click does nothing, so neither the loading indicator nor a dialog
        // appears.
        if (tata != null) {
            context.startLoading();
            FirebaseCallable firebaseCallable = new FirebaseCallable();
            firebaseCallable.cancelPendingInvitation(tata.getSerialNumber(), sharedLink, new OnHttpCallableListener() {
                @Override
                public void onSuccess(Object obj) {
                    context.stopLoading();

                }

                @Override
                public void onFailure(Object error) {
                    //failing  to cancel sharing
                    String res = (String)error;
                    context.stopLoading();
                    Timber.i("cancel sharing error %s", res);
                    // Built on the activity passed to the constructor, so the dialog shows over
                    // that activity's window.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.shared_generic_error));
                    alertDialog = builder.create();
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();

                }
            });
        }
    }

}
