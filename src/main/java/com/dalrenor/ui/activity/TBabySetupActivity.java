/*
 * Runs a device setup flow as a series of fragments that are swapped into one frame, starting with
 * the IMEI entry step. chooseFragment maps the seven step constants to fragment classes. The
 * hosted fragments share the IMEI, the current Tata and the Tata list through this activity's
 * getters and setters. Back presses go to the last registered OnBackPressedListener, or to the
 * default behaviour when none is set. listeningOnTrackimoPaired attaches a Firebase value listener
 * and keeps it in fields so that removeListeningOnTrackimoPaired can detach it later.
 */
package com.dalrenor.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.tbabyfragment.TBabySetupEmailSentFragment;
import com.dalrenor.ui.tbabyfragment.TBabySetupInsertImeiFragment;
import com.dalrenor.ui.tbabyfragment.TBabySetupStartTrackimoActivation;
import com.dalrenor.ui.tbabyfragment.TBabySetupTataErrorFragment;
import com.dalrenor.ui.tbabyfragment.TBabySetupTrackimoActivating;
import com.dalrenor.ui.tbabyfragment.TBabySetupTrackimoCompleted;
import com.dalrenor.ui.tbabyfragment.TBabySetupTrackimoErrorFragment;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.Log;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class TBabySetupActivity extends TataActivity {

    /**
     * Step indices accepted by chooseFragment. The values 0 to 6 match its switch cases, and the
     * modulo 7 in tryView relies on there being exactly seven.
     */
    public static final int TBABY_SETUP_INSERT_IMEI = 0;
    public static final int TBABY_SETUP_CHECK_EMAIL = 1;
    public static final int TBABY_SETUP_START_ACTIVATION = 2;
    public static final int TBABY_SETUP_ACTIVATING = 3;
    public static final int TBABY_SETUP_ACTIVATION_DONE = 4;
    public static final int TBABY_SETUP_TATA_ERROR = 5;
    public static final int TBABY_SETUP_TRACKIMO_ERROR = 6;

    /**
     * Nothing in this class fills this except setImei, and getImei returns it.
     */
    private String imei;
    private Tata tata;
    private CustomizeAppBar appBar;
    /**
     * Null until setOnBackPressedListener is called; onBackPressed checks for null before
     * delegating.
     */
    protected OnBackPressedListener onBackPressedListener;
    /**
     * Counter used only by tryView: each tick shows step stepCount % 7 and then increments it.
     */
    int stepCount = 0;
    int lastFragment;
    /**
     * Hold the reference and listener from the most recent listeningOnTrackimoPaired call, so that
     * the listener can be detached later.
     */
    DatabaseReference ref;
    ValueEventListener pairedListener;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tbaby_setup);
        // commitNow attaches the first step synchronously, so it runs before tata and listTata are
        // read from the intent below.
        getSupportFragmentManager().beginTransaction().replace(R.id.tbaby_activation_frame, TBabySetupInsertImeiFragment.newInstance()).commitNow();
        appBar = new CustomizeAppBar(this, getString(R.string.tbaby_detail_title));

        // Both values come from the launching intent's extras. getTataListByActivityIntent also
        // assigns listTata itself, so the assignment here repeats the same reference.
        tata = getTataByActivityIntent(getIntent());
        listTata = getTataListByActivityIntent(getIntent());
    }

    private void tryView() {
        // Each run schedules the next one, so once started the steps cycle every 3000 ms on the
        // calling thread's looper, with no stop condition in this method.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // stepCount % 7 keeps the index within the seven steps. For example, stepCount 9 shows step
                // 2.
                chooseFragment(stepCount % 7);
                stepCount++;
                tryView();
            }
        }, 3000);
    }

    /**
     * Replaces the frame content with the fragment for the given step, using a fade transition. If
     * commitNow throws IllegalStateException, for example after the state has been saved, the
     * exception is caught and the current fragment stays. A position outside 0 to 6 matches no
     * case and changes nothing.
     */
    public void chooseFragment(int position) {
        switch (position) {
            case TBABY_SETUP_INSERT_IMEI:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.tbaby_activation_frame, TBabySetupInsertImeiFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    lastFragment = 1;
                } catch (IllegalStateException iex) {
                    iex.toString();
                }
                break;
            case TBABY_SETUP_CHECK_EMAIL:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.tbaby_activation_frame, TBabySetupEmailSentFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                } catch (IllegalStateException iex) {
                    iex.toString();
                }
                break;
            case TBABY_SETUP_START_ACTIVATION:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.tbaby_activation_frame, TBabySetupStartTrackimoActivation.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                } catch (IllegalStateException iex) {
                    iex.toString();
                }
                break;
            case TBABY_SETUP_ACTIVATING:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.tbaby_activation_frame, TBabySetupTrackimoActivating.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                } catch (IllegalStateException iex) {
                    iex.toString();
                }
                break;
            case TBABY_SETUP_ACTIVATION_DONE:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.tbaby_activation_frame, TBabySetupTrackimoCompleted.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                } catch (IllegalStateException iex) {
                    iex.toString();
                }
                break;
            case TBABY_SETUP_TATA_ERROR:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.tbaby_activation_frame, TBabySetupTataErrorFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                } catch (IllegalStateException iex) {
                    iex.toString();
                }
                break;
            case TBABY_SETUP_TRACKIMO_ERROR:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.tbaby_activation_frame, TBabySetupTrackimoErrorFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                } catch (IllegalStateException iex) {
                    iex.toString();
                }
                break;
        }
    }

    @Override
    public void newDataReceived(String action, Tata tata) {
    }

    @Override
    public Tata getTata() {
        // Returns this class's own tata field, which hides TataActivity's field of the same name.
        // updateTataList changes only the TataActivity field, so this value stays as it was read
        // from the intent in onCreate.
        return tata;
    }

    /**
     * Returns the same list that getListTata in TataActivity returns.
     */
    public ArrayList<Tata> getTataList() {
        return listTata;
    }

    /**
     * Interface definition for a callback to be invoked when the user presses the back button.
     *
     * @see #setOnBackPressedListener(OnBackPressedListener)
     */
    public interface OnBackPressedListener {
        void doBack();
    }

    /**
     * Base implementation of OnBackPressedListener
     * which pops the whole back stack.
     *
     * @see #setOnBackPressedListener(OnBackPressedListener)
     */
    public class BaseBackPressedListener implements OnBackPressedListener {
        private final FragmentActivity activity;

        public BaseBackPressedListener(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void doBack() {
            // popBackStack is queued rather than run at once, and it pops only entries that were
            // added with addToBackStack.
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Sets the OnBackPressedListener.
     *
     * @see OnBackPressedListener
     */
    public void setOnBackPressedListener(final OnBackPressedListener listener) {
        this.onBackPressedListener = listener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The app bar's up arrow is routed through onBackPressed, so it follows the same listener
        // rule. Other items return false so that default handling applies.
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
        // A registered listener replaces the default entirely. super.onBackPressed is not called,
        // so the activity closes only if the listener closes it.
        if (onBackPressedListener != null)
            onBackPressedListener.doBack();
        else {
            super.onBackPressed();
        }
    }

    public void hideBackButton() {
        // getSupportActionBar returns null when the theme provides no action bar. Together, the
        // two calls hide the up arrow and stop it from reacting.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    public void showBackButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    public void removeListeningOnTrackimoPaired(){
        // Does nothing until listeningOnTrackimoPaired has run. The fields are not cleared
        // afterwards, so a later call targets the same listener again.
        if(ref != null && pairedListener != null){
            ref.removeEventListener(pairedListener);
        }
    }

    /**
     * Watches tataList/<userID>/userList/<dongleID> in the secondary database. onSuccess(dongleID)
     * fires on every change while the node has a value. Each call overwrites ref and pairedListener,
     * so removeListeningOnTrackimoPaired detaches only the latest listener.
     */
    public void listeningOnTrackimoPaired(TataFirebaseRepository.FbListener listener, String userID, String dongleID){

        // Example path: userID u1 and dongleID d7 give tataList/u1/userList/d7.
        ref = TataFirebaseRepository.getInstance(this).getSecondaryDB().getReference("tataList/" + userID + "/userList/"+dongleID);

        pairedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A deleted or never-written node arrives as a null value. It is only logged, and
                // the listener stays attached.
                if (dataSnapshot.getValue() != null) {
                    if (listener != null)
                        try {
                            listener.onSuccess(dongleID);
                        } catch (Exception e) {
                            e.toString();
                        }
                } else {
                    Log.fb("VALUE ", "null");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.fb("The read failed: ", "" + databaseError.getCode());
                if (listener != null) {
                    // Only IllegalStateException from onFailure is caught here, whereas onSuccess
                    // has every exception caught.
                    try {
                        listener.onFailure();
                    } catch (IllegalStateException e) {
                        e.toString();
                    }
                }
                // On cancellation the listener detaches itself, so no further events arrive even
                // if removeListeningOnTrackimoPaired is never called.
                ref.removeEventListener(this);
            }
        };
        ref.addValueEventListener(pairedListener);
    }


}
