/*
 * Drives the four pairing pages inside the setup activity's activation frame and watches a
 * secondary Firebase Realtime Database for the pairing to appear. chooseTrackimoFlowActivity swaps
 * the fragment synchronously, then sets the host's shared button label and visibility; the
 * constructor opens the instruction page at once. listeningOnTrackimoPaired keeps one
 * ValueEventListener on the user list of the activity's current serial and reports each dongle
 * from the activity's list that appears there as a key. The fields userListRef and listener hold
 * that single subscription, so pages can remove it on detach.
 */
package com.dalrenor.trackimo;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.utilities.Log;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackimoFlow {

    /**
     * Page codes for chooseTrackimoFlowActivity. Any other value falls to the default branch and
     * changes nothing.
     */
    public static final int FRAGMENT_SETUP_INSTRUCTION_TRACKIMO = 61;
    public static final int FRAGMENT_SETUP_ACTIVATING_TRACKIMO = 62;
    public static final int FRAGMENT_SETUP_SUCCESS_TRACKIMO = 63;
    public static final int FRAGMENT_SETUP_ERROR_TRACKIMO = 64;

    SetupActivity setupActivity;
    DatabaseReference userListRef;
    ValueEventListener listener;

    /**
     * The constructor commits a fragment immediately, so the host must already be able to commit
     * transactions into activation_frame when the flow is built.
     */
    public TrackimoFlow(SetupActivity setupActivity) {
        this.setupActivity = setupActivity;
        chooseTrackimoFlowActivity(FRAGMENT_SETUP_INSTRUCTION_TRACKIMO);
    }

    public void chooseTrackimoFlowActivity(int trackimoFlowPage) {
        switch (trackimoFlowPage) {
            case FRAGMENT_SETUP_INSTRUCTION_TRACKIMO:
                // commitNow completes the outgoing page's onDetach and the incoming page's
                // onAttach before returning, so the new page has registered its listeners before
                // the button is changed below.
                setupActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.activation_frame, SetupTrackimoInstructionFragment.newInstance())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commitNow();
                setupActivity.modifyButtonAction(setupActivity.getString(R.string.setup_trackimo_continue_button));
                break;

            case FRAGMENT_SETUP_ACTIVATING_TRACKIMO:
                setupActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.activation_frame, SetupTrackimoActivatingFragment.newInstance())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commitNow();
                // The wait page has no button handler, so the shared button is hidden. The success
                // and error pages show it again.
                setupActivity.hideButton();
                break;

            case FRAGMENT_SETUP_SUCCESS_TRACKIMO:
                setupActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.activation_frame, SetupTrackimoSuccessFragment.newInstance())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commitNow();
                setupActivity.showButton();
                setupActivity.modifyButtonAction(setupActivity.getString(R.string.setup_trackimo_continue_button));
                break;

            case FRAGMENT_SETUP_ERROR_TRACKIMO:
                setupActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.activation_frame, SetupTrackimoErrorFragment.newInstance())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commitNow();
                setupActivity.modifyButtonAction(setupActivity.getString(R.string.setup_trackimo_retry));
                setupActivity.showButton();
                break;

            default:
                break;
        }
    }

    /**
     * Each call replaces the listener on tataList/<serial>/userList that an earlier call added.
     * removeListeningOnTrackimoPaired removes it.
     */
    public void listeningOnTrackimoPaired(TataFirebaseRepository.FbListener fbListener) {

        // The pair holds the tata serial first and its candidate dongle ids second, and both are
        // read from the activity at call time.
        Pair<String, ArrayList<String>> serial2dongleList = setupActivity.serial2dongleList;
        // The old listener is removed before the fields are overwritten; otherwise it would stay
        // on the old reference and keep firing.
        removeListeningOnTrackimoPaired();

        String tataSerial = serial2dongleList.first;
        ArrayList<String> dongleList = serial2dongleList.second;

        // For example, serial "S1" gives the path "tataList/S1/userList" on the secondary
        // database.
        userListRef = TataFirebaseRepository.getInstance(setupActivity).getSecondaryDB().getReference("tataList/" + tataSerial + "/userList");

        listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                Object value = dataSnapshot.getValue();
                if (value != null) {
                    Log.fb("value", value.toString());
                }
                else {
                    Log.fb("VALUE ", "null");
                }
                // A missing node gives null, and nothing is reported, so the wait page keeps
                // waiting until its timeout.
                if (value == null) return;

                // The node is expected to be a map keyed by dongle id. A value of another type
                // makes this cast throw.
                HashMap valueList = (HashMap) value;

                // Example: with dongleList [A, B] and user-list keys {B, C}, only onSuccess("B")
                // is called. Each change event repeats the scan, so every matching dongle is
                // reported again.
                for (String dongle : dongleList) {

                    if (valueList.containsKey(dongle)) {
                        if (fbListener != null) {

                            try {
                                fbListener.onSuccess(dongle);
                            } catch (Exception e) {
                                e.toString();
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Failed to read value
                Log.fb("The read failed: ", "" + databaseError.getCode());
                // Cancellation, for example when the read is denied, reaches the page as
                // onFailure, which the wait page turns into the error page.
                if (fbListener != null) {
                    try {
                        fbListener.onFailure();
                    } catch (IllegalStateException e) {
                        e.toString();
                    }
                }
            }
        };
        userListRef.addValueEventListener(listener);
    }

    /**
     * Does nothing before the first listen. The fields are not cleared, so a second call removes
     * the same listener again.
     */
    public void removeListeningOnTrackimoPaired() {
        if (userListRef != null && listener != null) {
            userListRef.removeEventListener(listener);
        }
    }
}
