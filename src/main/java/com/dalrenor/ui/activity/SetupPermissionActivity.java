/*
 * Walks the user through a fixed sequence of setup steps (Bluetooth, position, notifications,
 * contacts, motion, background), showing one PermissionFragment at a time in the activation frame.
 * chooseFragment reads the grant array from PermissionUtilities, picks the first missing step
 * after lastIndex, and builds its fragment with setupPermission. That method attaches a
 * HandlePermission whose onResumeCalled either posts a delayed system request or calls goInDone.
 * goInDone shows the check layout and, after two delays, calls chooseFragment again; when no step
 * is left, SetupActivity is started with the same Tata extras and this activity finishes.
 * Bluetooth and location status listeners live only between onResume and onPause, and permission
 * and activity results are forwarded to the current fragment or registered listener.
 */
package com.dalrenor.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dalrenor.TataApp;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.permissionFragment.PermissionFragment;
import com.dalrenor.ui.permissionFragment.SetupServiceFragmentStart;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.MyActivity;
import com.dalrenor.utilities.PermissionUtilities;
import com.solvano.corebt.receiver.BluetoothChangeCallback;
import com.solvano.corebt.receiver.LocationChangeCallaback;

import java.util.ArrayList;

import timber.log.Timber;

public class SetupPermissionActivity extends MyActivity {

    /**
     * Step indexes double as positions in the boolean array from checkPermission, so their order
     * is the order in which the steps are offered. FRAGMENT_SERVICE_TO_ENABLE has no case in
     * chooseFragment or setupPermission.
     */
    public static final int FRAGMENT_BLUETOOTH_TO_ENABLE = 0;
    public static final int FRAGMENT_POSITION_TO_ENABLE = 1;
    public static final int FRAGMENT_NOTIFICATION_TO_ENABLE = 2;
    public static final int FRAGMENT_CONTACTS_TO_ENABLE = 3;
    public static final int FRAGMENT_MOTIONS_TO_ENABLE = 4;
    public static final int FRAGMENT_BACKGROUND_TO_ENABLE = 5;
    public static final int FRAGMENT_SERVICE_TO_ENABLE = -1;
    /**
     * Used both before each system request and twice in goInDone, so going from a granted step to
     * the next screen takes 2000 ms for the check layout plus 2000 ms before chooseFragment, 4000
     * ms in all.
     */
    public static final long SYSTEM_ALERT_DELAY = 2000; /* Milliseconds */


    /**
     * Both values are read from the launching intent in onCreate and passed unchanged to
     * SetupActivity when the flow ends.
     */
    public Tata tata;
    public ArrayList<Tata> tataList;
    LocationChangeCallaback locationReceiver;

    int index = -1;
    /**
     * chooseFragment stops offering steps once lastIndex has reached this value.
     */
    int maxIndex = FRAGMENT_BACKGROUND_TO_ENABLE;
    /**
     * The step currently shown; the Bluetooth and location listeners compare against it so that a
     * state change only advances its own step.
     */
    int currentIndex = -1;
    /**
     * Last step committed by chooseFragment; -1 means none yet, so the first search starts at
     * index 0.
     */
    int lastIndex = -1;
    boolean onBackPressedDisable = false;
    /**
     * Holds the delayed system request of the current step; onPause and the final branch of
     * chooseFragment cancel it so no request pops up after the user has left.
     */
    Handler permissionHandler = new Handler();
    Runnable permissionRunnable;
    /**
     * goInDoneRunnable is created once and reused, so removeCallbacks in chooseFragment and
     * onDestroy can cancel it by reference.
     */
    Handler goInDoneHandler = new Handler();
    Runnable goInDoneRunnable;
    Handler chooserHandler = new Handler();
    /**
     * Set by the posted position request once it has run, so later position resumes with the
     * permission still missing show an error instead of asking again.
     */
    boolean positionPermissionRequested = false;
    /**
     * Gives fragments access to the same PermissionUtilities instance this activity drives.
     */
    public PermissionUtilities getpUtils() {
        return pUtils;
    }

    private PermissionUtilities pUtils;
    /**
     * The step on screen; goInDone detaches its handler and permission results are forwarded to
     * it.
     */
    PermissionFragment permissionFragment;
    OnFragmentListener onFragmentListener;
    /**
     * Kept so onSaveInstanceState can store the visible step fragment.
     */
    private Fragment lastfragment;
    private BackListener backListener;



    @Override
    protected void onStart() {
        super.onStart();
        Log.i("FRAGMENT","setup");

    }

    @Override
    protected void onResume(){
        super.onResume();

            TataApp.getApplication().setListenerOnBluetoothStatusChange(new BluetoothChangeCallback() {
                @Override
                public void bluetoothOnAction() {

                    // A Bluetooth switch-on is ignored unless the Bluetooth step is the one shown.
                    if (currentIndex == FRAGMENT_BLUETOOTH_TO_ENABLE) {
                        goInDone();
                    }
                }

                @Override
                public void bluetoothOffAction() {
                }
            });

            TataApp.getApplication().setListenerOnLocationStatusChange(new LocationChangeCallaback() {
                @Override
                public void locationOn() {
                    if (currentIndex == FRAGMENT_POSITION_TO_ENABLE) {
                        // The location callback switches to the UI thread before touching the
                        // error dialog and before goInDone starts fragment work.
                        SetupPermissionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Location coming on clears any error dialog such as the
                                // position-off one; the step only advances when both foreground
                                // and background position are already granted.
                                if (pUtils.getDialogError() != null) {
                                    pUtils.getDialogError().dismiss();
                                }
                                if (pUtils.checkFrgPositionGranted() && pUtils.checkBgdPositionGranted()) {
                                    goInDone();
                                }
                            }
                        });

                    }
                }

                @Override
                public void locationOff() {
                }
            });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_mandatory_permission);

        // tataList and tata come from the intent through MyActivity helpers and are only carried
        // forward here.
        tataList = getTataListByActivityIntent(getIntent());
        tata = getTataByActivityIntent(getIntent());


        // The shared helper is fetched and given this activity as context before any step uses it.
        pUtils = PermissionUtilities.getInstance(this);
        pUtils.setContext(this);

        // A fresh start shows the start fragment synchronously. After recreation, lastIndex is
        // back at -1, so chooseFragment searches from index 0 and shows the first missing step.
        if(savedInstanceState == null){
            Log.i("FRAGMENT","setup");
            getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupServiceFragmentStart.newInstance()).commitNow();
        } else {
            chooseFragment();

        }
    }


    public  void chooseFragment(){
        // Example: lastIndex 1 and array [true, true, false, true, false, true] make the loop
        // start at 2, so notCheckedI becomes 2; later misses at 4 are left for a following call.
        boolean[] permissionList = pUtils.checkPermission();
        int notCheckedI = lastIndex + 1;
        boolean found = false;
        // find the first permission not yet granted after the last one shown
        for(int i = notCheckedI; i < permissionList.length; i++){
            if(!permissionList[i]){
                if(!found){
                    notCheckedI = i;
                    found = true;
                }
            }
        }
        // A step is shown only when the last step has not yet been reached, something is still
        // missing, and a missing entry was found after lastIndex; otherwise the flow ends. With
        // lastIndex -1 and all granted, the else branch runs at once.
        if(lastIndex != maxIndex && (!pUtils.allPermissionGranted()) && found) {

            // lastIndex moves forward before the commit. The advance may run while the activity is
            // stopped, so the commit allows state loss: the step is in place when the user returns.
            lastIndex = notCheckedI;
            try {
                // Each case sets currentIndex to the same value as lastIndex, keeping the listener
                // checks in step with the screen.
                switch (lastIndex) {

                    case FRAGMENT_BLUETOOTH_TO_ENABLE:
                        permissionFragment = setupPermission(FRAGMENT_BLUETOOTH_TO_ENABLE);
                        currentIndex = FRAGMENT_BLUETOOTH_TO_ENABLE;
                        break;

                    case FRAGMENT_POSITION_TO_ENABLE:
                        permissionFragment = setupPermission(FRAGMENT_POSITION_TO_ENABLE);
                        currentIndex = FRAGMENT_POSITION_TO_ENABLE;
                        break;

                    case FRAGMENT_NOTIFICATION_TO_ENABLE:
                        permissionFragment = setupPermission(FRAGMENT_NOTIFICATION_TO_ENABLE);
                        currentIndex = FRAGMENT_NOTIFICATION_TO_ENABLE;
                        break;
                    case FRAGMENT_CONTACTS_TO_ENABLE:
                        permissionFragment = setupPermission(FRAGMENT_CONTACTS_TO_ENABLE);
                        currentIndex = FRAGMENT_CONTACTS_TO_ENABLE;
                        break;
                    case FRAGMENT_MOTIONS_TO_ENABLE:
                        permissionFragment = setupPermission(FRAGMENT_MOTIONS_TO_ENABLE);
                        currentIndex = FRAGMENT_MOTIONS_TO_ENABLE;
                        break;
                    case FRAGMENT_BACKGROUND_TO_ENABLE:
                        permissionFragment = setupPermission(FRAGMENT_BACKGROUND_TO_ENABLE);
                        currentIndex = FRAGMENT_BACKGROUND_TO_ENABLE;
                        break;
                }

                // The four animations cover enter, exit, pop enter and pop exit, so a back pop
                // slides the old step out toward the end.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_enter_from_end_fadein, R.anim.fragment_exit_to_start_fadeout, R.anim.fragment_enter_from_end_fadein, R.anim.fragment_exit_to_end_fadeout).replace(R.id.activation_frame, permissionFragment).commitNowAllowingStateLoss();
                this.lastfragment = permissionFragment;

            } catch (IllegalStateException e) {
                Timber.e(e);
            }
        }else{

            Log.i("test","go to new activity");
            Intent setupintent = new Intent(this,SetupActivity.class);
            setupintent.putExtras(createExtraForIntent(tata,tataList));
            // Pending advances and requests are cancelled before leaving so none of them runs
            // against the finished activity.
            goInDoneHandler.removeCallbacks(goInDoneRunnable);
            permissionHandler.removeCallbacks(permissionRunnable);
            startActivity(setupintent);
            finish();
        }
    }





    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void setOnBackListener(BackListener listener) {
        this.backListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(onFragmentListener!=null){
            onFragmentListener.onFragmentResult(requestCode, resultCode, data);
        }
    }

    public void setOnFragmentResult(OnFragmentListener listener) {
        onFragmentListener = listener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves like the back button; any other item is reported as not
        // handled.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // While back handling is enabled and a listener exists, the listener decides what back
        // does and the default finish never runs.
        if(!onBackPressedDisable && backListener!=null) {
            backListener.onBackListener();

        }else{
            super.onBackPressed();
        }
    }
    @Override
    protected void onDestroy() {
        Log.i("ONDESTROY", "FRAGMENT called");
        super.onDestroy();
        // A pending advance must not start the next screen or commit a step after the user left.
        goInDoneHandler.removeCallbacks(goInDoneRunnable);
        // A null token removes every pending chooseFragment post, not just one.
        chooserHandler.removeCallbacksAndMessages(null);

    }
    @Override
    protected void onPause() {

        super.onPause();
        TataApp.getApplication().setListenerOnBluetoothStatusChange(null);
        TataApp.getApplication().setListenerOnLocationStatusChange(null);
        permissionHandler.removeCallbacks(permissionRunnable);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionFragment != null) {
            permissionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Detaching the handler first stops further resumes of this fragment from posting requests or
     * calling goInDone again; any error dialog is dismissed before the delayed advance.
     */
    public void goInDone(){
        synchronized (this) {
            permissionFragment.setHandlePerm(null);
            if (pUtils.getDialogError() != null) {
                pUtils.getDialogError().dismiss();
            }
            if (goInDoneRunnable == null) {
                goInDoneRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The check layout may be absent from the current view; the exception is
                        // swallowed and the next step is still scheduled.
                        RelativeLayout layout = findViewById(R.id.check_layout);
                        try {
                            layout.setVisibility(View.VISIBLE);
                        }catch (NullPointerException e) {

                        }
                        chooserHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chooseFragment();
                            }
                        }, SYSTEM_ALERT_DELAY);
                    }

                };
            }
            goInDoneHandler.postDelayed(goInDoneRunnable, SYSTEM_ALERT_DELAY);
        }


    }

    boolean notseen_fgd = false;
    boolean notseen_bgd = false;


    /**
     * Builds the step fragment for mode with its texts and a HandlePermission. Texts default to
     * the Bluetooth ones and the handler to null, so an unmatched mode gets a Bluetooth-looking
     * fragment with no behaviour.
     */
    public PermissionFragment setupPermission(int mode) {
        PermissionFragment fragment;
        CharSequence title = getText(R.string.authorization_bluetooth_title);;
        CharSequence subtitle = getText(R.string.authorization_bluetooth_subtitle);
        CharSequence contentText = getText(R.string.authorization_bluetooth_message);
        PermissionFragment.HandlePermission handlePermission = null;
        switch (mode) {
            case FRAGMENT_BLUETOOTH_TO_ENABLE:
                title = getText(R.string.authorization_bluetooth_title);
                subtitle = getText(R.string.authorization_bluetooth_subtitle);
                contentText = getText(R.string.authorization_bluetooth_message);

                handlePermission = new PermissionFragment.HandlePermission() {
                    @Override
                    public void onResumeCalled() {
                        // With Bluetooth off, enabling is requested after the delay and the
                        // onResume listener advances once it turns on; with it already on, the
                        // step finishes right away.
                        if (!pUtils.isBTOn()) {
                            //enable bluetooth



                            if(permissionHandler == null) {
                                permissionHandler = new Handler();
                            }
                            permissionRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    pUtils.enableBluetooth();
                                }

                            };

                            permissionHandler.postDelayed(permissionRunnable, SYSTEM_ALERT_DELAY);


                        } else {

                                goInDone();


                        }

                    }

                    // No result handling here; the Bluetooth state listener advances the step.
                    @Override
                    public void onRequestPermissionResultCalled(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

                    }
                };
                break;
            case FRAGMENT_POSITION_TO_ENABLE:

                title = getText(R.string.authorization_location_title);
                subtitle = getText(R.string.authorization_location_subtitle);
                contentText = getText(R.string.authorization_location_message);

                 notseen_fgd = false;
                notseen_bgd = false;

                handlePermission = new PermissionFragment.HandlePermission() {

                    @Override
                    public void onResumeCalled() {
                       // Checks run in order: foreground permission, then background permission,
                       // then whether the position service is on. Each resume works on the first
                       // one still missing.
                       if (!pUtils.checkFrgPositionGranted()) {
                           // positionPermissionRequested turns true once the first system request has
                           // run. On later resumes with the permission still missing, an error
                           // dialog is shown instead of asking again.
                           if (!positionPermissionRequested) {
                               if (permissionHandler == null) {
                                   permissionHandler = new Handler();

                               }
                               permissionRunnable = new Runnable() {

                                   @Override
                                   public void run() {
                                       pUtils.handlePermissionForegroundPosition(true);
                                       positionPermissionRequested = true;
                                   }
                               };
                               permissionHandler.postDelayed(permissionRunnable, SYSTEM_ALERT_DELAY);

                           } else {
                               // After one request has been made, a denied foreground permission
                               // only brings up the position error on later resumes.
                               pUtils.createAndShowError(PermissionUtilities.Permission.POSITION);
                           }
                       } else { // position foreground granted

                           if (!pUtils.checkBgdPositionGranted()) {
                               //position background not granted
                               if (!positionPermissionRequested) {
                                   if (permissionHandler == null) {
                                       permissionHandler = new Handler();
                                   }
                                   permissionRunnable = new Runnable() {

                                       @Override
                                       public void run() {
                                           // The background request is made through the helper;
                                           // the false second argument differs from the true used
                                           // when it follows a granted foreground request.
                                           pUtils.handlePermissionBackgroundPosition(true,false);
                                           positionPermissionRequested = true;
                                       }
                                   };
                                   permissionHandler.postDelayed(permissionRunnable, SYSTEM_ALERT_DELAY);

                               } else {
                                   // Background still missing after a request shows the background
                                   // error instead of asking again.
                                   pUtils.createAndShowError(PermissionUtilities.Permission.POSITION_BGD);
                               }
                           } else { // position background and foreground granted
                               // if not position service enabled
                               if(!pUtils.isPositionOn()){
                                   // Once the service is switched on, the location listener in
                                   // onResume dismisses this dialog and advances.
                                   pUtils.createAndShowError(PermissionUtilities.Permission.POSITION_OFF);
                               } else {
                                   goInDone();
                               }

                           }

                       }

                    }

                    @Override
                    public void onRequestPermissionResultCalled(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
                        // A granted foreground request chains straight into the background request
                        // when that is missing; a granted background request only waits for the
                        // position service.
                        if (grantResults.length > 0) {
                            if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
                                if(requestCode==PermissionUtilities.REQUEST_PERMISSION_POSITION) {
                                    if (!pUtils.checkBgdPositionGranted()) {
                                        pUtils.handlePermissionBackgroundPosition(true,true);
                                    }else {
                                        if(!pUtils.isPositionOn()){
                                            pUtils.createAndShowError(PermissionUtilities.Permission.POSITION_BGD);
                                        } else {
                                            goInDone();
                                        }
                                    }
                                }
                                if(requestCode==PermissionUtilities.REQUEST_PERMISSION_POSITION_BGD){

                                    if(!pUtils.isPositionOn()){
                                        pUtils.createAndShowError(PermissionUtilities.Permission.POSITION_BGD);
                                    } else {
                                        goInDone();
                                    }

                                }




                            } else{
                                // A denied request shows the error matching whichever request was
                                // denied.
                                if(requestCode==PermissionUtilities.REQUEST_PERMISSION_POSITION) {
                                    pUtils.createAndShowError(PermissionUtilities.Permission.POSITION);
                                }
                                if(requestCode==PermissionUtilities.REQUEST_PERMISSION_POSITION_BGD) {
                                    pUtils.createAndShowError(PermissionUtilities.Permission.POSITION_BGD);
                                }

                            }
                        }else{
                            // An empty result array is handled like a denial.
                            if(requestCode==PermissionUtilities.REQUEST_PERMISSION_POSITION) {
                                pUtils.createAndShowError(PermissionUtilities.Permission.POSITION);
                            }
                            if(requestCode==PermissionUtilities.REQUEST_PERMISSION_POSITION_BGD) {
                                pUtils.createAndShowError(PermissionUtilities.Permission.POSITION_BGD);
                            }
                        }
                    }
                };






                break;
            case FRAGMENT_NOTIFICATION_TO_ENABLE:
                title = getText(R.string.authorization_notification_title);
                subtitle = getText(R.string.authorization_notification_subtitle);
                contentText = getText(R.string.authorization_notification_message);
                handlePermission = new PermissionFragment.HandlePermission() {
                    @Override
                    public void onResumeCalled() {
                            // Missing notifications are requested after the delay; already enabled
                            // ones finish the step.
                            if (!pUtils.isNotificationEnabled()) {
                                if(permissionHandler == null) {
                                    permissionHandler = new Handler();
                                }
                                permissionRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        pUtils.authorizeNotification();
                                    }

                                };

                                permissionHandler.postDelayed(permissionRunnable, SYSTEM_ALERT_DELAY);
                            } else {

                                    goInDone();


                            }
                    }

                    @Override
                    public void onRequestPermissionResultCalled(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
                        // A grant with the notification code advances after the usual delays. A
                        // denial calls chooseFragment at once, which searches from the index after
                        // this step; for example, from lastIndex 2 it looks from 3. Empty results
                        // do nothing.
                        if (grantResults.length > 0) {
                            if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
                                if(requestCode==PermissionUtilities.REQUEST_PERMISSION_NOTIFICATION) {
                                    goInDone();
                                }

                            } else {
                                chooseFragment();

                            }
                        }
                    }
                };

                break;
            case FRAGMENT_CONTACTS_TO_ENABLE:
                title = getText(R.string.authorization_contacts_title);
                subtitle = getText(R.string.authorization_contacts_subtitle);
                contentText = getText(R.string.authorization_contacts_message);
                handlePermission = new PermissionFragment.HandlePermission() {
                    @Override
                    public void onResumeCalled() {

                            // Missing contacts permission is requested after the delay; already
                            // granted finishes the step.
                            if (!pUtils.isContactPermissionOn()) {
                                if(permissionHandler == null) {
                                    permissionHandler = new Handler();
                                }
                                permissionRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        pUtils.requireContactsPermission();
                                    }

                                };

                                permissionHandler.postDelayed(permissionRunnable, SYSTEM_ALERT_DELAY);
                            } else {

                                    goInDone();


                            }
                    }

                    @Override
                    public void onRequestPermissionResultCalled(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
                        // Grant with the contacts code advances through goInDone; denial skips
                        // straight to the next missing step; empty results do nothing.
                        if (grantResults.length > 0) {
                            if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
                                if(requestCode==PermissionUtilities.REQUEST_PERMISSION_CONTACTS) {
                                    goInDone();
                                }

                            } else {
                                chooseFragment();

                            }
                        }
                    }
                };

                break;

            case FRAGMENT_MOTIONS_TO_ENABLE:
                title = getText(R.string.authorization_motion_title);
                subtitle = getText(R.string.authorization_motion_subtitle);
                contentText = getText(R.string.authorization_motion_message);
                handlePermission = new PermissionFragment.HandlePermission() {
                    @Override
                    public void onResumeCalled() {

                            // Missing activity recognition is requested after the delay; already
                            // granted finishes the step.
                            if (!pUtils.isActivityRecognitionOn()) {
                                if(permissionHandler == null) {
                                    permissionHandler = new Handler();
                                }
                                permissionRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        pUtils.requireActivityRecognitionPermission();
                                    }

                                };

                                permissionHandler.postDelayed(permissionRunnable, SYSTEM_ALERT_DELAY);
                            } else {

                                    goInDone();

                            }



                    }

                    @Override
                    public void onRequestPermissionResultCalled(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
                        // Grant with the motions code advances; denial moves directly to the next
                        // missing step; empty results do nothing.
                        if (grantResults.length > 0) {
                            if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
                                if(requestCode==PermissionUtilities.REQUEST_PERMISSION_MOTIONS) {
                                    goInDone();

                                }

                            } else {
                                chooseFragment();

                            }
                        }
                    }
                };
                break;
            case FRAGMENT_BACKGROUND_TO_ENABLE:
                title = getText(R.string.authorization_background_title);
                subtitle = getText(R.string.authorization_background_subtitle);
                contentText = getText(R.string.authorization_background_message);
                handlePermission = new PermissionFragment.HandlePermission() {
                    @Override
                    public void onResumeCalled() {
                        // Missing background authorization is asked for after the delay; the step
                        // advances when a later resume finds it on.
                        if (!pUtils.isBackgroundOn()) {
                            if(permissionHandler == null) {
                                permissionHandler = new Handler();
                            }
                            permissionRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    pUtils.authorizeBackground();
                                }

                            };

                            permissionHandler.postDelayed(permissionRunnable, SYSTEM_ALERT_DELAY);

                        } else {

                            goInDone();

                        }
                    }

                    // No result handling here; progress comes from onResumeCalled finding the
                    // background setting on.
                    @Override
                    public void onRequestPermissionResultCalled(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
                    }
                };

                break;

        }

        // The handler is attached after the fragment is created, so it is set by this activity
        // rather than carried in the newInstance arguments.
        fragment = PermissionFragment.newInstance(title,subtitle,contentText);
        fragment.setHandlePerm(handlePermission);
        return fragment;
    }


    /**
     * Receives activity results forwarded from onActivityResult; only the last registered listener
     * gets them.
     */
    public interface OnFragmentListener {
        void onFragmentResult(int requestCode, int resultCode, Intent data);
    }



    /**
     * Lets the current screen take over back presses while back handling is enabled.
     */
    public interface BackListener {

        void onBackListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Stores the visible step fragment under "lastFragment". A NullPointerException here
            // is swallowed, so the state keeps only what the superclass saved.
            getSupportFragmentManager().putFragment(outState, "lastFragment", this.lastfragment);
        }catch (NullPointerException e)
        {

        }
    }

    @Override
    public void newDataReceived(String action, Tata t) {

    }
}
