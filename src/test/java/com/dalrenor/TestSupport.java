package com.dalrenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.manager.LocationAndMotionMng;
import com.dalrenor.manager.LogMng;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.PhoneData;
import com.dalrenor.model.SubscriptionPlansForUser;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.service.FirebaseApi;
import com.dalrenor.service.TataForegroundService;
import com.dalrenor.trackimo.TrackimoStatus;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.ui.dialog.ControlDialog;
import com.dalrenor.utilities.NavigationUtility;
import com.dalrenor.utilities.PermissionUtilities;
import com.dalrenor.utilities.SharedTataUtility;
import com.dalrenor.utilities.SubscriptionUtilities;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.solvano.corebt.connection.BTConnectionManager;
import com.solvano.corebt.connection.BleUUID;
import com.solvano.corebt.connection.BleUUIDPad;
import com.solvano.corebt.connection.DeviceBT;
import com.solvano.corebt.connection.DispatcherEvent;
import com.solvano.corebt.event.ConnectionEvent;
import com.solvano.corebt.scan.ScanManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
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

    private static final List<Activity> ACTIVITIES = new ArrayList<>();

    /** Notes each activity the test creates. */
    private static class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle state) { ACTIVITIES.add(activity); }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /** Call first in every test's @Before. */
    public static void reset() throws Exception {
        // The detail screens of earlier tests stop their refresh thread, which would otherwise keep
        // posting to this test's main thread; the activities of this test are noted for the next.
        for (Activity activity : ACTIVITIES) {
            if (activity instanceof TataDetailActivity) {
                ((TataDetailActivity) activity).stopTimer();
            }
        }
        ACTIVITIES.clear();
        TataApp.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter());
        // The previous test's Bluetooth links finish their work (and its broadcasts) before the
        // engine that queued it is forgotten.
        if (BTConnectionManager.instance != null) {
            Map<String, Object> connections = ReflectionHelpers.getField(BTConnectionManager.instance, "connectionMap");
            for (Object connection : connections.values()) {
                ExecutorService worker = ReflectionHelpers.getField(connection, "worker");
                worker.shutdown();
                worker.awaitTermination(5, TimeUnit.SECONDS);
            }
        }
        for (Class<?> singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // Kept under other names: the notification manager (bound to the application of the test
        // that made it), the scan-running flag, and the listener map that every Tata shares.
        ReflectionHelpers.setStaticField(NotificationMng.class, "mng", null);
        ReflectionHelpers.setStaticField(ScanManager.class, "scanStarted", false);
        ReflectionHelpers.setStaticField(Tata.class, "ref2listener", new java.util.HashMap<>());
        // The local broadcast bus, with the receivers of the engines and screens of earlier tests
        // and what it still had to deliver to them.
        LocalBroadcastManager bus = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (bus != null) {
            ((Handler) ReflectionHelpers.getField(bus, "mHandler")).removeCallbacksAndMessages(null);
            ((List<?>) ReflectionHelpers.getField(bus, "mPendingBroadcasts")).clear();
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The alarm sound NotificationMng plays (a raw resource it names by id): Robolectric's media
        // player plays only the sources it is told about.
        String sound = "android.resource://" + TataApp.getApplication().getPackageName() + "/2131755009";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TataApp.getApplication(), Uri.parse(sound)),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        FirebaseDatabase.clearAll();
        FirebaseAuth.clearAll();
        // The repository opens its databases only when it creates the FirebaseApps it keeps in
        // static fields, which outlive the instance forgotten above: the new instance gets them.
        TataFirebaseRepository repository = TataFirebaseRepository.getInstance(TataApp.getApplication());
        ReflectionHelpers.setField(repository, "primaryDB", FirebaseDatabase.getInstance(repository.getUserApp()));
        ReflectionHelpers.setField(repository, "secondaryDB", FirebaseDatabase.getInstance(repository.getDeviceApp()));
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

    /** Verifies the phone number with the code the auth stand-in sent and links it to the signed-in user. */
    public static void linkPhone(String phone) {
        final String[] verificationId = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                });
        idle();
        FirebaseAuth.getInstance().getCurrentUser().linkWithCredential(
                PhoneAuthProvider.getCredential(verificationId[0], PhoneAuthProvider.lastCodeSentForTests()));
    }

    /**
     * Activates a device of stubs/localbackend/devices.json for the signed-in user through the app's
     * FirebaseApi.getDeviceKey, as setup does; the backend writes the user's entry and the device's data.
     */
    public static void activateDevice(String serial) throws InterruptedException {
        final AtomicInteger status = new AtomicInteger();
        new FirebaseApi().getDeviceKey(FirebaseAuth.getInstance().getUid(), serial, new FirebaseApi.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Object jsonResponse) {
                status.set(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Object errorMessage) {
                status.set(statusCode);
            }
        });
        waitFor("activation of " + serial, () -> status.get() != 0);
        if (status.get() != 200) {
            throw new AssertionError("activation of " + serial + " answered " + status.get());
        }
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

    /**
     * What the app does for a signed-in user with devices: loads the list (PersistenceMng), hands
     * it to TataApp.init and starts, as the system would, the foreground service init asked for.
     */
    public static ArrayList<Tata> watchDevices() throws InterruptedException {
        List<List<Tata>> loaded = new ArrayList<>();
        PersistenceMng.getInstance().getTataList(true, loaded::add);
        waitFor("the user's devices", () -> !loaded.isEmpty());
        ArrayList<Tata> list = new ArrayList<>(loaded.get(0));
        TataApp.getApplication().init(list);
        Intent started = shadowOf(TataApp.getApplication()).getNextStartedService();
        Robolectric.buildService(TataForegroundService.class, started).create().startCommand(0, 1);
        return list;
    }

    /** True while a Bluetooth LE scan runs. */
    public static boolean scanning() {
        BluetoothManager manager = (BluetoothManager) TataApp.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return !shadowOf(manager.getAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    /**
     * The pad drops its link; returns once the Bluetooth engine has handled the drop (its CONNECT
     * failure, the last of the broadcasts the link's end sends).
     */
    public static void dropLink(FakePad pad) throws InterruptedException {
        AtomicBoolean handled = new AtomicBoolean();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getBundleExtra("bundle");
                DeviceBT device = bundle.getParcelable("device");
                handled.compareAndSet(false, pad.mac.equals(device.getMacAddress())
                        && bundle.getInt("event") == ConnectionEvent.CONNECT.id && bundle.getInt("status") != 0);
            }
        };
        LocalBroadcastManager.getInstance(TataApp.getApplication()).registerReceiver(receiver, new IntentFilter("onComplete"));
        pad.disconnect();
        waitFor("the link drop handled", handled::get);
        LocalBroadcastManager.getInstance(TataApp.getApplication()).unregisterReceiver(receiver);
    }

    /** The connected pad notifies its on-board value: a session id while a child sits on it, 0 after. */
    public static void notifyOnBoard(FakePad pad, int value) {
        List<BluetoothGatt> gatts = shadowOf(pad.device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattCharacteristic onBoard = gatt.getService(BleUUIDPad.CUSTOM_SERVICE).getCharacteristic(BleUUID.ONBOARD_STATUS);
        onBoard.setValue(new byte[]{(byte) value});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, onBoard);
        idle();
    }
}
