/*
 * Lists users who accepted a sharing invitation, one row per SharedLink, showing the user's name
 * and a cancel action. Cancelling asks FirebaseCallable to revoke that link for the activity's
 * current Tata serial number. The activity's loading indicator stays on until either callback
 * returns.
 */
package com.dalrenor.utilities.widget;

import android.content.Context;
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

public class InvitationListAdapter extends ArrayAdapter<SharedLink> {
    List<SharedLink> data = null;

    // store the context
    private final SharedTataActivity context;

    public InvitationListAdapter(SharedTataActivity context, int textViewResourceId, List<SharedLink> data) {
        super(context, textViewResourceId, data);
        this.context = context;
        this.data = data;
    }

    // return the view for a specific record
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // inflate the layout for a record
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.invitation_accepted_row, null);

        TextView userTextView = row.findViewById(R.id.user_accepted_text);
        userTextView.setText(data.get(position).getSharedUserName());

        TextView cancelSharingButton = row.findViewById(R.id.action_cancel_sharing);
        cancelSharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is fixed when the row is built, so the click cancels whichever link
                // sits at that index in data at click time.
                cancelSharing(data.get(position));

            }
        });



        return row;
    }

    public void cancelSharing(SharedLink sharedLink){
        Tata tata = context.getTata();
        // Without a Tata nothing happens: there is no loading indicator and no request.
        if (tata != null) {
            context.startLoading();
            FirebaseCallable firebaseCallable = new FirebaseCallable();
            firebaseCallable.cancelInvitation(tata.getSerialNumber(), sharedLink, new OnHttpCallableListener() {
                @Override
                public void onSuccess(Object obj) {
                    context.stopLoading();
                    // Both callbacks only stop loading and log. Success does not remove the row
                    // from data.
                    Timber.i("cancel sharing success %s", obj.toString());

                }

                @Override
                public void onFailure(Object error) {
                    //failing  to cancel sharing
                    String res = (String)error;
                    context.stopLoading();
                    Timber.i("cancel sharing error %s", res);

                }
            });
        }
    }


}
