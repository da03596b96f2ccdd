package com.dalrenor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.manager.LocationAndMotionMng;
import com.dalrenor.manager.LogMng;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.PhoneData;
import com.dalrenor.model.SubscriptionPlansForUser;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.trackimo.TrackimoStatus;
import com.dalrenor.ui.dialog.ControlDialog;
import com.dalrenor.utilities.NavigationUtility;
import com.dalrenor.utilities.PermissionUtilities;
import com.dalrenor.utilities.SharedTataUtility;
import com.dalrenor.utilities.SubscriptionUtilities;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.solvano.corebt.connection.BTConnectionManager;
import com.solvano.corebt.connection.DispatcherEvent;
import com.solvano.corebt.scan.ScanManager;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

/**
 * The host's part for the tests: the local backend, empty databases and no users, and the app's
 * singletons forgotten between tests (Robolectric keeps static fields from one test to the next).
 */
public final class TestSupport {

    private static final Class<?>[] SINGLETONS = {
            PersistenceMng.class, LogMng.class, LocationAndMotionMng.class, TataFirebaseRepository.class,
            NavigationUtility.class, SharedTataUtility.class, SubscriptionUtilities.class,
            SubscriptionPlansForUser.class, PermissionUtilities.class, PhoneData.class, RemoteConfig.class,
            TrackimoStatus.class, ControlDialog.class, ConnectivityMng.class,
            BTConnectionManager.class, DispatcherEvent.class, ScanManager.class};

    private TestSupport() {
    }

    /** Call first in every test's @Before. */
    public static void reset() throws Exception {
        for (Class<?> singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        FirebaseDatabase.clearAll();
        FirebaseAuth.clearAll();
        LocalBackend.start();
    }

    /** Signs a new e-mail user up in the user app, as SignupActivity does, and saves the user node. */
    public static String signUp(String email, String password, String name) {
        // The auth stand-in completes its tasks at once.
        AuthResult result = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).getResult();
        String uid = result.getUser().getUid();
        FirebaseDatabase.getInstance().getReference(EnvConfig.userList_ref + "/" + uid + "/username").setValue(name);
        FirebaseDatabase.getInstance().getReference(EnvConfig.userList_ref + "/" + uid + "/email").setValue(email);
        return uid;
    }

    /** Runs what is posted to the main thread now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main thread until the condition holds, for work that comes back from another thread
     * (OkHttp's callbacks, the Bluetooth executor). Fails after five seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the main thread's clock run on, firing the delayed work due in that time. */
    public static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
