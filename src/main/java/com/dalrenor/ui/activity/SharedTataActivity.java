/*
 * Runs the sharing screen for one Tata read from the intent, in one of two modes picked by the
 * user's role. An owner gets the invite layout and a live subscription to the Tata's sharedLink
 * node in the secondary Firebase database. Each snapshot is split into active and pending
 * invitation lists, which updateInvitationView renders. The share control fetches a dynamic link
 * from FirebaseCallable and, after a confirmation dialog, passes it to the system share chooser.
 * Any other role gets a single cancel action that cancels the invitation on the backend and then
 * navigates as after a deletion.
 */
package com.dalrenor.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrenor.TataApp;
import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.model.SharedLink;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.requestListener.OnHttpCallableListener;
import com.dalrenor.service.FirebaseCallable;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.NavigationUtility;
import com.dalrenor.utilities.widget.InvitationListAdapter;
import com.dalrenor.utilities.widget.PendingInvitationListAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class SharedTataActivity extends TataActivity implements ValueEventListener {

    private CustomizeAppBar appBar;
    /**
     * Every shared link from the latest snapshot, keyed by its child key under sharedLink; rebuilt
     * from scratch on each onDataChange.
     */
    HashMap<String, SharedLink> sharedDataLink;
    /**
     * Both lists are replaced with new objects on every snapshot, not cleared in place.
     */
    ArrayList<SharedLink> pendingInvitation = new ArrayList<SharedLink>();
    ArrayList<SharedLink> activeInvitation = new ArrayList<SharedLink>();
    /**
     * Stays null for non-owners, which is what onDestroy checks before removing the listener.
     */
    DatabaseReference sharingReference;
    /**
     * Set only by startLoading or stopLoading; shareLink relies on one of them having run first.
     */
    private ProgressBar loading;

    private LinearLayout shareControl;
    private PendingInvitationListAdapter adapterPendingLink ;
    private InvitationListAdapter adapterActivatedLink ;

    /**
     * Holds the most recently built dialog so its OK button listener can dismiss it.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appBar = new CustomizeAppBar(this, getString(R.string.sharing_tatapad_title));
        tata = getTataByActivityIntent(getIntent());
        listTata = getTataListByActivityIntent(getIntent());
        // Only the exact string "owner" gets the invite screen and the live subscription; any
        // other role, including a differently cased one, gets the cancel screen.
        if(tata.getUserRole().equals("owner")) {

            setContentView(R.layout.activity_sharing_invite);
            shareControl = findViewById(R.id.share_control);
            setListenerOnSharing();
        }else {

            setContentView(R.layout.activity_sharing_data);
            TextView actionCancel = findViewById(R.id.action_cancel_sharing);
            actionCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSharingFunction();
                }
            });
        }

        // shareControl is assigned only in the owner branch, so this click handler is installed
        // only on the invite screen.
        if (shareControl != null) {
            shareControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The spinner stays visible until one of the two callbacks below calls
                    // stopLoading.
                    startLoading();
                    FirebaseCallable firebaseCallable = new FirebaseCallable();
                    firebaseCallable.createDynamicLink(tata.getSerialNumber(), new OnHttpCallableListener() {
                        @Override
                        public void onFailure(Object e) {
                            // The failure payload is cast to String and only logged; the dialog
                            // always shows the generic error text.
                            String error = (String) e;
                            stopLoading();
                            Timber.i("error_sharing %s", error);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SharedTataActivity.this);
                            alertDialogBuilder.setMessage(getString(R.string.shared_generic_error));
                            alertDialog = alertDialogBuilder.create();
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.show();

                        }

                        @Override
                        public void onSuccess(Object res) {
                            // The link is shared only when the user presses the dialog's positive
                            // button; closing the dialog any other way shares nothing.
                            final String link = (String) res;
                            stopLoading();
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SharedTataActivity.this);
                            alertDialogBuilder.setTitle(getString(R.string.share_tata_alert_title));
                            alertDialogBuilder.setMessage(getString(R.string.share_tata_alert_message));
                            alertDialog = alertDialogBuilder.create();
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.share_tata_alert_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    shareLink(link);
                                }
                            });
                            alertDialog.show();

                        }

                    });


                }
            });
        }

        // Draws the initial empty state before any snapshot arrives; any exception thrown here is
        // discarded so the screen still opens.
        try {
            updateInvitationView(activeInvitation, pendingInvitation);
        } catch (Exception e) {
            //Swallow exception..
        }


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void newDataReceived(String action, Tata tata) {
        // DO NOTHING
    }


    /**
     * Builds a plain-text ACTION_SEND intent whose body is sharing_metainformation formatted with
     * the link, and shows it through a chooser titled sharing_metatitle. It is reached only from
     * the success dialog, after startLoading and stopLoading have set loading, so the field is
     * non-null here.
     */
    public void shareLink(String link) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");


        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_metainformation, link));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_metatitle));

        startActivity(Intent.createChooser(sendIntent, getString(R.string.sharing_metatitle)));

        loading.setVisibility(View.GONE);


    }

    /* Listener and view section */
    public void setListenerOnSharing(){
        // The path is tataList_ref, then the Tata's serial number, then sharedLink. The activity
        // is the listener, so onDataChange fires once with the current value and again on every
        // change.
        sharingReference = TataFirebaseRepository.getInstance(TataApp.getApplication()).getSecondaryDB().getReference()
                .child(EnvConfig.tataList_ref).child(tata.getSerialNumber()).child("sharedLink");
        sharingReference.addValueEventListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the owner path subscribed.
        if (sharingReference != null) {
            sharingReference.removeEventListener(this);
        }
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // The node is read as a map from link key to that link's field map; an absent node gives
        // null.
        HashMap<String, HashMap<String, Object>> sharedLinkValues = (HashMap<String, HashMap<String, Object>>) dataSnapshot.getValue();
        /* Extract the shared links */
        sharedDataLink = new HashMap<>();
        // With no sharedLink node, both lists are emptied.
        if(sharedLinkValues!=null){
            for(String key : sharedLinkValues.keySet()){

                HashMap data = sharedLinkValues.get(key);
                SharedLink link = new SharedLink(key, data);
                sharedDataLink.put(key, link);

            }
            Timber.i("SHARED_DATA %s" , sharedDataLink.toString());

            /* Clean */
            activeInvitation = new ArrayList<SharedLink>();
            pendingInvitation = new ArrayList<SharedLink>();
            for(String link: sharedDataLink.keySet()){

                SharedLink sharedLink = sharedDataLink.get(link);

                if(sharedLink.getStatus().equals("active")){
                    if(!activeInvitation.contains(sharedLink))
                        activeInvitation.add(sharedLink);
                    if(pendingInvitation.contains(sharedLink)){
                        pendingInvitation.remove(sharedLink);
                    }
                }


                if(sharedLink.getStatus().equals("pending")){
                    if(!pendingInvitation.contains(sharedLink))
                        pendingInvitation.add(sharedLink);
                }

                if(sharedLink.getStatus().equals("cancelled")) {
                    if (!pendingInvitation.contains(sharedLink))
                        pendingInvitation.remove(sharedLink);

                    if (!activeInvitation.contains(sharedLink))
                        activeInvitation.remove(sharedLink);

                }

            }

            updateInvitationView(activeInvitation, pendingInvitation);

        } else {
            activeInvitation = new ArrayList<SharedLink>();
            pendingInvitation = new ArrayList<SharedLink>();
            updateInvitationView(activeInvitation, pendingInvitation);
        }

    }

    /**
     * The parameters shadow the fields of the same name. A list gets a fresh adapter only when it
     * is non-empty. The divider view is hidden whenever either list is empty and shown only when
     * both have entries, so the both-non-empty check must come after the two else branches that
     * hide it.
     */
    private void updateInvitationView(ArrayList<SharedLink> activeInvitation,  ArrayList<SharedLink> pendingInvitation ){
        // ok display list to active to pending

        if(activeInvitation.size()>0){
            // The same layout_invite_pending container is made visible for active links too, not
            // only for pending ones.
            LinearLayout layout_invite_pending = findViewById(R.id.layout_invite_pending);
            layout_invite_pending.setVisibility(View.VISIBLE);
            ListView list_activated = findViewById(R.id.invitation_list_activated);
            list_activated.setVisibility(View.VISIBLE);
            adapterActivatedLink = new InvitationListAdapter(this, R.layout.invitation_accepted_row, activeInvitation);
            adapterActivatedLink.setNotifyOnChange(true);
            list_activated.setAdapter(adapterActivatedLink);

        }else{
            ListView list_activated = findViewById(R.id.invitation_list_activated);
            list_activated.setVisibility(View.GONE);
            View view = findViewById(R.id.view);
            view.setVisibility(View.GONE);

        }

        if (pendingInvitation.size()>0) {
            LinearLayout layout_invite_pending = findViewById(R.id.layout_invite_pending);
            layout_invite_pending.setVisibility(View.VISIBLE);
            ListView list_pending = findViewById(R.id.invitation_list_pending);
            list_pending.setVisibility(View.VISIBLE);
            adapterPendingLink = new PendingInvitationListAdapter(this, R.layout.invitation_pending_row, pendingInvitation);
            adapterPendingLink.setNotifyOnChange(true);
            list_pending.setAdapter(adapterPendingLink);

        } else {
            ListView list_pending = findViewById(R.id.invitation_list_pending);
            list_pending.setVisibility(View.GONE);
            View view = findViewById(R.id.view);
            view.setVisibility(View.GONE);

        }

        if(activeInvitation.size() >0 && pendingInvitation.size() >0){
            LinearLayout layout_invite_pending = findViewById(R.id.layout_invite_pending);
            layout_invite_pending.setVisibility(View.VISIBLE);
            View view = findViewById(R.id.view);
            view.setVisibility(View.VISIBLE);
        }


        // When both lists are empty the surrounding container is hidden as well.
        if(activeInvitation.size() == 0 && pendingInvitation.size()==0) {

            LinearLayout layout_invite_pending = findViewById(R.id.layout_invite_pending);
            layout_invite_pending.setVisibility(View.GONE);
        }

        // Invitations are capped at two. Example: one active plus one pending gives 2, which hides
        // the share control; one active and none pending gives 1 and keeps it visible. The null
        // check covers a layout where findViewById finds no share_control.
        if((activeInvitation.size() + pendingInvitation.size()) >= 2){
            shareControl = findViewById(R.id.share_control);
            if (shareControl != null) {
                shareControl.setVisibility(View.GONE);
            }
        } else{
            shareControl = findViewById(R.id.share_control);
            if (shareControl != null) {
                shareControl.setVisibility(View.VISIBLE);
            }
        }


        // An empty list gets no new adapter, so these fields may still hold adapters built by an
        // earlier call around an older list object.
        if(adapterActivatedLink!=null) {
            adapterActivatedLink.notifyDataSetChanged();
        }

        if(adapterPendingLink!=null) {
            adapterPendingLink.notifyDataSetChanged();
        }

    }



    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A cancelled listener is only logged; the lists keep whatever they last showed.
        Log.w("EVENT", "loadPost:onCancelled" + databaseError.toException());
    }


    /**
     * Looks the spinner up on each call rather than once in onCreate, and stores it for shareLink.
     */
    public void startLoading() {
        loading = findViewById(R.id.loadingPanel);
        loading.setVisibility(View.VISIBLE);

    }


    public void stopLoading() {
        loading = findViewById(R.id.loadingPanel);
        loading.setVisibility(View.GONE);

    }

    /**
     * Wired only to the non-owner cancel action. Does nothing when tata is null, and passes null
     * as the second argument to cancelInvitation.
     */
    public void cancelSharingFunction() {

        if (tata != null) {
            startLoading();

            FirebaseCallable firebaseCallable = new FirebaseCallable();
            firebaseCallable.cancelInvitation(tata.getSerialNumber(), null, new OnHttpCallableListener() {
                @Override
                public void onFailure(Object e) {

                    String error = (String) e;
                    stopLoading();
                    Timber.i("cancel sharing error %s", error);


                    String error_message = getString(R.string.shared_generic_error);
                    // Only the exact code "403-permission-denied" swaps in
                    // beta_sharing_generic_error; every other failure shows the generic message.
                    if(error.equals("403-permission-denied")){
                        error_message = getString(R.string.beta_sharing_generic_error);
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SharedTataActivity.this);
                    alertDialogBuilder.setMessage(error_message);
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();


                }

                @Override
                public void onSuccess(Object res) {

                    stopLoading();
                    Timber.i("cancel sharing success %s", res.toString());
                    // On success, navigation continues through afterDeleteTataNavigation with this
                    // Tata and the list taken from the intent.
                    NavigationUtility.getInstance().afterDeleteTataNavigation(SharedTataActivity.this, tata, listTata);
                }

            });


        }
    }

}
