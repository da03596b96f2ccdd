/*
 * Picks and starts the next screen for the app's flows (splash, signup, login, setup, tata
 * deletion, return to detail and phone-number entry), normally finishing the current activity. One
 * lazily created instance shares its fields across flows: the Intent being built, the signed-in
 * user, a reusable login listener, and the splash flags timeReached and splashActivityStarted.
 * Routes branch on whether the user has a phone number, sending users without one to
 * AddPhoneNumberActivity. They also branch on the tata list: an empty list leads to EmptyActivity,
 * and a non-empty one to TataDetailActivity with "TATA" and "LIST_TATA" extras. Lists from
 * PersistenceMng arrive through DataListener callbacks that remove themselves after their first
 * result.
 */
package com.dalrenor.utilities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrenor.TataApp;
import com.dalrenor.listener.DataListener;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TataSharedDynamicLink;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.ui.activity.AddPhoneNumberActivity;
import com.dalrenor.ui.activity.EmptyActivity;
import com.dalrenor.ui.activity.LoginActivity;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.activity.SetupPermissionActivity;
import com.dalrenor.ui.activity.SignupActivity;
import com.dalrenor.ui.activity.SignupWelcome;
import com.dalrenor.ui.activity.SplashScreenActivity;
import com.dalrenor.ui.activity.TataActivity;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.ui.activity.WelcomeActivity;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * this class manage the displayed activity
 */
public class NavigationUtility {
    /**
     * Created on the first getInstance call and kept for the process, so state left by one flow is
     * visible to the next.
     */
    public static NavigationUtility instance;
    /**
     * new Handler() binds to the looper of the thread that first runs splashScreenNavigation, so
     * that thread needs a Looper, typically the main thread.
     */
    Handler splash;
    boolean activityChanged= false;
    FirebaseUser user;
    /**
     * Shared destination Intent. Each navigation method overwrites it, and the splash callbacks
     * read whatever value it holds when they run.
     */
    Intent activityIntent;
    /**
     * Set only by loginNavigation and cleared by the listener itself after it delivers, so calls
     * made while a load is pending reuse the same listener.
     */
    DataListener dataListener;
    boolean timeReached= false;

    private NavigationUtility() {
    }

    public static NavigationUtility getInstance() {
        if (instance==null){
            instance = new NavigationUtility();
        }
        return instance;
    }

    /**
     * The splash screen leaves only when two things are done: the delay has passed and a
     * destination has been chosen. Whichever finishes last starts the activity. The Handler is
     * created once and reused; the destination and timeReached of an earlier splash are reset at
     * each call and timeReached when a screen is started, and each call starts at most one screen.
     */
    public synchronized void splashScreenNavigation(SplashScreenActivity activity, long delay) {
        if (splash==null){
            splash = new Handler();
        }
        timeReached = false;
        activityIntent = null;
        splashActivityStarted = false;
        // Runs on the Handler's thread after delay. If the destination is already known it starts
        // it; if not, timeReached stays true and the list callback below starts the screen when
        // the list arrives.
        splash.postDelayed(new Runnable() {
            @Override
            public void run() {
                timeReached= true;
                if (activityIntent!=null){
                    Log.i("SPLASH","sono nell'handler"+Thread.currentThread()+" "+System.currentTimeMillis());
                    startActivityFromSplash(activity,activityIntent);
                    timeReached=false;
                }
            }
        },delay);
        user = TataFirebaseRepository.getInstance(activity).getCurrentUser();

        if (user!=null){
            // With a null or empty phone number the destination is known at once and no list is
            // loaded.
            if (user.getPhoneNumber()==null || user.getPhoneNumber().isEmpty()){
                activityIntent = new Intent(activity, AddPhoneNumberActivity.class);
            } else {
                // The list arrives later through the listener, so the destination is set
                // asynchronously. The listener starts the screen itself only when the delay has
                // already passed and no splash screen has started; otherwise it leaves that to the
                // delayed runnable.
                PersistenceMng.getInstance().getTataList(new DataListener() {
                    @Override
                    public void onDataReady(List<Tata> tataList) {
                        // The condition reduces to a non-null, non-empty list. A null list or size
                        // 0 gives EmptyActivity, while size 3 opens detail on element 0 with all
                        // three as LIST_TATA.
                        if (tataList!=null && (tataList==null||tataList.size()>0)) {
                            Log.i("SPLASH_STARTDETAIL", "SetupNav");
                            activityIntent = new Intent(activity, TataDetailActivity.class);
                            Timber.i("TATA_NAV %s", tataList.get(0).toString());
                            Bundle b = new Bundle();
                            b.putParcelable("TATA", tataList.get(0));
                            // The cast needs PersistenceMng to deliver an ArrayList; any other
                            // List type throws ClassCastException here.
                            b.putParcelableArrayList("LIST_TATA", (ArrayList<? extends Parcelable>) tataList);
                            // JUST_OPEN is set only on this splash route.
                            b.putBoolean("JUST_OPEN", true);
                            activityIntent.putExtras(b);
                        } else {
                            Log.i("SPLASH_STARTEMPTY", "Setup 1");
                            activityIntent = new Intent(activity, EmptyActivity.class);
                        }
                        if (timeReached&&!splashActivityStarted) {
                            startActivityFromSplash(activity,activityIntent);
                        }
                        PersistenceMng.getInstance().removeOnUpdateListener(this);
                    }

                });
                // Remote config and the notification token are requested right after the list
                // request, without waiting for it.
                TataFirebaseRepository.getInstance(activity).getRemoteConfig(activity);
                TataFirebaseRepository.getInstance(activity).getNotificationToken();

            }
        } else {
            // With no signed-in user the destination is WelcomeActivity, known at once.
            activityIntent = new Intent(activity, WelcomeActivity.class);
            TataFirebaseRepository.getInstance(activity).getRemoteConfig(activity);
        }

        // Starts at once if the delayed runnable has already fired. When the Handler shares the
        // caller's thread the runnable cannot have run yet, so in that case the runnable starts
        // the screen.
        if (timeReached) {
            Log.i("SPLASH","sono nel navigation "+Thread.currentThread() +" "+System.currentTimeMillis());
            startActivityFromSplash(activity,activityIntent);
        }
    }
    /**
     * Set when a splash destination starts, so the list callback does not start a second screen
     * after the delayed runnable already has. It is reset at each splash call.
     */
    boolean splashActivityStarted= false;
    /**
     * Does nothing for a null intent. Otherwise it attaches the pending shared link as
     * SHARED_LINK, marks the start, clears timeReached and finishes the splash so back does not
     * return to it.
     */
    public synchronized void startActivityFromSplash(Activity activity, Intent intent) {
        //procederei a far partire l'attività
        if (intent!=null){
            intent.putExtra("SHARED_LINK",SharedTataUtility.getInstance().getSharedLink());
            splashActivityStarted = true;
            timeReached = false;
            activity.startActivity(intent);
            activity.finish();
        }

    }



    /**
     * A non-empty list opens detail on lastTata, not on the list's first element, which is only
     * logged. A null or empty list opens EmptyActivity.
     */
    public void setupNavigationBack(TataActivity activity, Tata lastTata, ArrayList<Tata> list) {
        if (list!=null&&!list.isEmpty()) {
            Timber.i("SETUP_STARTDETAIL %s", "SetupNav");
            activityIntent = new Intent(activity, TataDetailActivity.class);
            Timber.i("TATA_NAV %s", list.get(0).toString());
            Bundle b = new Bundle();
            b.putParcelable("TATA", lastTata);
            b.putParcelableArrayList("LIST_TATA", list);
            activityIntent.putExtras(b);
            activity.startActivity(activityIntent);
            activity.finish();
        } else {
            Timber.i("SETUP_STARTDETAIL %s", "EMPTY LIST");
            activityIntent = new Intent(activity, EmptyActivity.class);
            activity.startActivity(activityIntent);
            activity.finish();
        }
    }

    /**
     * start right activity after user Phone checking related with signup activity
     * the result depend on fact that user has already authorized phoneNumber related to account
     * @param activity
     * @param type
     */
    public void signupNavigation(AppCompatActivity activity, String type, FirebaseUser u) {
        // type picks which activity's stopActivity runs, "SignupWelcome" or "SignupActivity"; any
        // other value skips it, and type must be non-null. A null user starts nothing and leaves
        // the activity open.
        user =u;
        if (user!=null){
            if (user.getPhoneNumber()==null || user.getPhoneNumber().isEmpty()){
                activityIntent = new Intent(activity, AddPhoneNumberActivity.class);
                activity.startActivity(activityIntent);
                if (type.equals("SignupWelcome")) ((SignupWelcome)activity).stopActivity();
                if (type.equals("SignupActivity")) ((SignupActivity)activity).stopActivity();
                activity.finish();
            } else {
                if (user.getPhoneNumber()!=null && !user.getPhoneNumber().isEmpty()){
                    PersistenceMng.getInstance().getTataList(new DataListener() {
                        @Override
                        public void onDataReady(List<Tata> tataList) {

                            // tataList must not be null here. An empty list goes to EmptyActivity,
                            // otherwise detail opens on the first tata.
                            if (tataList.isEmpty()) {
                                activity.startActivity(new Intent(activity, EmptyActivity.class));
                                if (type.equals("SignupWelcome")) ((SignupWelcome) activity).stopActivity();
                                if (type.equals("SignupActivity")) ((SignupActivity) activity).stopActivity();
                                activity.finish();
                            } else {
                                Log.i("SPLASH_STARTDETAIL", "SetupNav");
                                activityIntent = new Intent(activity, TataDetailActivity.class);
                                Bundle b = new Bundle();
                                b.putParcelable("TATA", tataList.get(0));
                                b.putParcelableArrayList("LIST_TATA", (ArrayList<? extends Parcelable>) tataList);
                                activityIntent.putExtras(b);
                                activity.startActivity(activityIntent);
                                if (type.equals("SignupWelcome")) ((SignupWelcome) activity).stopActivity();
                                if (type.equals("SignupActivity")) ((SignupActivity) activity).stopActivity();
                                activity.finish();
                            }
                            // Removes this listener only after starting the screen, so each
                            // listener handles one delivery.
                            PersistenceMng.getInstance().removeOnUpdateListener(this);

                        }
                    });
                }
            }
        }
    }

    /**
     * Same routing as signupNavigation, except that the list is loaded with getTataList(true, ...)
     * and a non-empty list is first passed to TataApp.init. A null user starts nothing.
     */
    public void loginNavigation(LoginActivity activity, FirebaseUser u) {
        if (u!=null){
            if (u.getPhoneNumber()==null || u.getPhoneNumber().isEmpty()){
                activityIntent = new Intent(activity, AddPhoneNumberActivity.class);
                activity.startActivity(activityIntent);
                activity.stopActivity();
                activity.finish();
            } else {
                if (u.getPhoneNumber()!=null && !u.getPhoneNumber().isEmpty()){
                    // A listener made by an earlier call that has not yet fired is reused here,
                    // and it still acts on the activity from that earlier call.
                    if (dataListener==null) {
                        dataListener = new DataListener() {
                            @Override
                            public void onDataReady(List<Tata> tataList) {

                                if (tataList.isEmpty()) {
                                    Timber.i("LOGIN => STARTEMPTY %s", "login Nav");
                                    activityIntent = new Intent(activity, EmptyActivity.class);
                                    activity.startActivity(activityIntent);
                                    activity.stopActivity();
                                    activity.finish();
                                } else {
                                    // The list is handed to TataApp.init before detail opens; the
                                    // cast needs it to be an ArrayList.
                                    TataApp.getApplication().init((ArrayList<Tata>) tataList);
                                    Log.i("SPLASH_STARTDETAIL", "SetupNav");
                                    activityIntent = new Intent(activity, TataDetailActivity.class);
                                    Timber.i("TATA_NAV %s", tataList.get(0).toString());

                                    Bundle b = new Bundle();
                                    b.putParcelable("TATA", tataList.get(0));
                                    b.putParcelableArrayList("LIST_TATA", (ArrayList<? extends Parcelable>) tataList);
                                    activityIntent.putExtras(b);
                                    activity.startActivity(activityIntent);
                                    activity.stopActivity();
                                    activity.finish();

                                }
                                // Unregistering and nulling the field lets the next
                                // loginNavigation build a new listener bound to its own activity.
                                PersistenceMng.getInstance().removeOnUpdateListener(dataListener);
                                dataListener= null;
                            }
                        };
                    }
                    PersistenceMng.getInstance().getTataList(true,dataListener);
                }
            }
        }
    }

    /**
     * Removes lastTata from the list in place (by equals, first match only), then opens detail on
     * the new first element, or EmptyActivity if none remain. For example, [A, B] with lastTata A
     * opens B with [B], while [A] opens EmptyActivity. A null list starts nothing, but the
     * activity is still finished.
     */
    public void afterDeleteTataNavigation(TataActivity activity, Tata lastTata, ArrayList<Tata> list) {
        if (list!=null){
            if (!list.isEmpty()){
                list.remove(lastTata);
            }
            if (list.isEmpty()) {
                activityIntent = new Intent(activity, EmptyActivity.class);
            } else {
                Timber.i("SETUP_STARTDETAIL %s", "SetupNav");
                activityIntent = new Intent(activity, TataDetailActivity.class);
                Bundle b = new Bundle();
                b.putParcelable("TATA", list.get(0));
                b.putParcelableArrayList("LIST_TATA", list);
                activityIntent.putExtras(b);
            }
            activity.startActivity(activityIntent);
        }
        activity.finish();
    }

    /**
     * Copies lastTata's trackisafe value onto every entry with the same serial number, then opens
     * detail on lastTata with the updated list. list, lastTata and each entry's serial number must
     * be non-null. An empty list skips the loop and goes to EmptyActivity.
     */
    public void return2Details(TataActivity activity, Tata lastTata, ArrayList<Tata> list) {
        for (Tata tata: list){
            if (tata.getSerialNumber().equals(lastTata.getSerialNumber())){
                tata.setTrackisafe(lastTata.getTrackisafe());
            }
        }
        if (list.isEmpty()) {
            activityIntent = new Intent(activity, EmptyActivity.class);
            activity.startActivity(activityIntent);
            activity.finish();
        } else {
            Timber.i("SETUP_STARTDETAIL %s", "SetupNav");
            activityIntent = new Intent(activity, TataDetailActivity.class);
            Bundle b = new Bundle();
            b.putParcelable("TATA", lastTata);
            b.putParcelableArrayList("LIST_TATA", list);
            activityIntent.putExtras(b);
            activity.startActivity(activityIntent);
            activity.finish();
        }
    }

    /**
     * A null list is replaced by, or an empty list filled with, just tata, so detail always
     * receives a list holding at least the shown tata; for example, null becomes [tata]. A
     * non-empty list is passed as is, even if it lacks tata.
     */
    public void startDetailBySetup(SetupActivity activity, Tata tata, ArrayList<Tata> tataList) {
        if (tataList==null||(tataList!=null &&(tataList.size()<=0))){
            Timber.i("SETUP_STARTDETAIL %s","EMPTY LIST");
            if (tataList==null) tataList= new ArrayList<>();
            tataList.add(tata);
        }
        Timber.i("SETUP_STARTDETAIL %s","SetupNav");
        activityIntent = new Intent(activity, TataDetailActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("TATA", tata);
        b.putParcelableArrayList("LIST_TATA", tataList);
        activityIntent.putExtras(b);
        activity.startActivity(activityIntent);
        activity.finish();
    }

    /**
     * A pending shared link sends the user to EmptyActivity carrying it as SHARED_LINK. Without
     * one, SetupActivity opens when PermissionUtilities reports allPermissionGranted, and
     * otherwise SetupPermissionActivity opens.
     */
    public void startActivityFromAddPhoneNumber(AddPhoneNumberActivity activity) {
        TataSharedDynamicLink link = SharedTataUtility.getInstance().getSharedLink();
        if (link!=null) {
            Intent linkIntent =new Intent(activity, EmptyActivity.class);
            linkIntent.putExtra("SHARED_LINK",link);
            activity.startActivity(linkIntent);
            activity.finish();
        } else {
            Intent setupIntent = new Intent(activity, SetupPermissionActivity.class);
            activity.startActivity((PermissionUtilities.getInstance(activity).allPermissionGranted())?new Intent(activity, SetupActivity.class):setupIntent);

            activity.finish();
        }
    }

    /**
     * Same list handling as startDetailBySetup: a null or empty list becomes a one-element list of
     * tata before detail opens on tata.
     */
    public void startDetailByEmptyList(EmptyActivity activity, Tata tata, ArrayList<Tata> tataList) {
        if (tataList==null||(tataList!=null &&(tataList.size()<=0))){
            Timber.i("EMPTY_ACTIVITY %s","EMPTY LIST");
            if (tataList==null) tataList= new ArrayList<>();
            tataList.add(tata);
        }
        Timber.i("EMPTY_ACTIVITY %s","EmptypNav");
        activityIntent = new Intent(activity, TataDetailActivity.class);
        Timber.i("TATA_NAV %s",tataList.get(0).toString());
        Bundle b = new Bundle();
        b.putParcelable("TATA", tata);
        b.putParcelableArrayList("LIST_TATA", tataList);
        activityIntent.putExtras(b);
        activity.startActivity(activityIntent);
        activity.finish();
    }

    /**
     * Opens SplashScreenActivity rather than WelcomeActivity directly.
     */
    public void gotoWelcome(Activity activity) {
        activityIntent = new Intent(activity, SplashScreenActivity.class);
        activity.startActivity(activityIntent);
        activity.finish();
    }
}
