package com.dalrenor;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.listener.DataListener;
import com.dalrenor.listener.OnTataChange;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TataTag;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.service.TataForegroundService;
import com.dalrenor.tata.R;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.solvano.corebt.connection.BTConnectionManager;
import com.solvano.corebt.connection.DeviceBT;
import com.solvano.corebt.receiver.BluetoothChangeCallback;
import com.solvano.corebt.receiver.BluetoothStatusReceiver;
import com.solvano.corebt.receiver.LocationChangeCallaback;
import com.solvano.corebt.receiver.LocationTurnOnOffReceiver;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The application. It sets up the user app (the default FirebaseApp), the Facebook SDK and the
 * network monitor, holds the Bluetooth and location receivers whose callbacks the screens set,
 * and drives the Bluetooth engine for the user's devices: it hands them to BTConnectionManager,
 * listens to their changes (OnTataChange, written to the database) and keeps
 * TataForegroundService running while it watches them.
 */
public class TataApp extends Application implements OnTataChange {

    private static TataApp application;

    private ConnectivityMng connectivityMng;
    private BluetoothStatusReceiver bluetoothStatusReceiver;
    private BluetoothChangeCallback screenBluetoothCallback;
    private LocationTurnOnOffReceiver locationTurnOnOffReceiver;
    /**
     * The devices handed to the Bluetooth engine: pads and their tags, one per MAC address.
     */
    private final ArrayList<DeviceBT> monitoredDevices = new ArrayList<>();

    public static TataApp getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        initFirebase();
        initFacebook();
        connectivityMng = ConnectivityMng.getInstance(this);
        registerStatusReceivers();
        watchSignedInUserDevices();
    }

    /**
     * The user app is the default FirebaseApp, built from EnvConfig (there are no google-services
     * values). The device app ("secondary") is created by TataFirebaseRepository.
     */
    private void initFirebase() {
        for (FirebaseApp app : FirebaseApp.getApps(this)) {
            if (FirebaseApp.DEFAULT_APP_NAME.equals(app.getName())) {
                return;
            }
        }
        FirebaseApp.initializeApp(this, EnvConfig.optionsUser);
    }

    /**
     * Facebook sign-in and sign-out (LoginManager, Profile) need the SDK initialised with the
     * app id.
     */
    private void initFacebook() {
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(this);
    }

    /**
     * One receiver of each kind for the whole process; the screens set and clear their callbacks.
     * "Bluetooth_off" is the action of the Bluetooth-off notification's button.
     */
    private void registerStatusReceivers() {
        bluetoothStatusReceiver = new BluetoothStatusReceiver();
        bluetoothStatusReceiver.setListener(bluetoothCallback);
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothFilter.addAction("Bluetooth.STATE_CHANGED");
        bluetoothFilter.addAction("Bluetooth_off");
        register(bluetoothStatusReceiver, bluetoothFilter);

        locationTurnOnOffReceiver = new LocationTurnOnOffReceiver();
        register(locationTurnOnOffReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * When the process starts with a user already signed in (the app reopened, or the system
     * restarting the service), that user's devices are watched again.
     */
    private void watchSignedInUserDevices() {
        if (TataFirebaseRepository.getInstance(this).getCurrentUser() != null) {
            PersistenceMng.getInstance().getTataList(new DataListener() {
                @Override
                public void onDataReady(List<Tata> tataList) {
                    init(new ArrayList<>(tataList));
                }
            });
        }
    }

    public ConnectivityMng getConnectivityMng() {
        return connectivityMng;
    }

    /**
     * callback receives the adapter turning on and off; null clears it.
     */
    public void setListenerOnBluetoothStatusChange(BluetoothChangeCallback callback) {
        screenBluetoothCallback = callback;
    }

    /**
     * The adapter's changes, for the Bluetooth engine and then for the screen that listens. Back on,
     * the devices the radio dropped are scanned for again. Off with no screen listening while
     * devices are watched, the Bluetooth-off notification asks to turn it on.
     */
    private final BluetoothChangeCallback bluetoothCallback = new BluetoothChangeCallback() {
        @Override
        public void bluetoothOnAction() {
            // 17 is the Bluetooth-off notification's id (NotificationMng).
            NotificationManagerCompat.from(TataApp.this).cancel(17);
            if (BTConnectionManager.instance != null) {
                BTConnectionManager.instance.startScan();
            }
            if (screenBluetoothCallback != null) {
                screenBluetoothCallback.bluetoothOnAction();
            }
        }

        @Override
        public void bluetoothOffAction() {
            if (screenBluetoothCallback != null) {
                screenBluetoothCallback.bluetoothOffAction();
            } else if (getMonitoredDevices().length > 0) {
                NotificationMng.getInstance().sendBluetoothOffNotification(TataApp.this);
            }
        }
    };

    /**
     * callback receives the location setting turning on and off; null clears it.
     */
    public void setListenerOnLocationStatusChange(LocationChangeCallaback callback) {
        locationTurnOnOffReceiver.setListener(callback);
    }

    public void enableBluetooth() {
        BTConnectionManager.getInstance(this).turnOnBluetooth();
    }

    /**
     * Starts watching the user's devices after sign-in.
     */
    public void init(ArrayList<Tata> tataList) {
        watch(tataList);
    }

    /**
     * Starts watching the list that now holds the device just paired. That device is already
     * connected, with its remaining setup commands queued, so it is only added.
     */
    public void initAfterFirstPairing(ArrayList<Tata> tataList) {
        watch(tataList);
    }

    /**
     * Hands each device (and a TNG pad's tag) to the Bluetooth engine, listens to each Tata's
     * changes and starts the foreground service, which scans for the ones not connected. Devices
     * already known to the engine are kept as they are.
     */
    private void watch(ArrayList<Tata> tataList) {
        if (tataList == null || tataList.isEmpty()) {
            return;
        }
        ArrayList<DeviceBT> devices = new ArrayList<>();
        for (Tata tata : tataList) {
            if (tata == null || tata.getMacAddress() == null) {
                continue;
            }
            tata.setOnChangeListener(this);
            devices.add(tata);
            if (Config.tatatngenabled && tata.getDeviceType() == DeviceType.TATA_TNG_PAD.getValue()) {
                TataTag tag = tata.getTag();
                if (tag != null && tag.getMacAddress() != null) {
                    devices.add(tag);
                }
            }
        }
        if (devices.isEmpty()) {
            return;
        }
        BTConnectionManager manager = BTConnectionManager.getInstance(this, devices.toArray(new DeviceBT[0]));
        synchronized (monitoredDevices) {
            for (DeviceBT device : devices) {
                manager.addDevice(device);
                monitoredDevices.remove(device);
                monitoredDevices.add(device);
            }
        }
        Timber.i("APP - WATCHING %s", devices.toString());
        ContextCompat.startForegroundService(this, new Intent(this, TataForegroundService.class));
    }

    /**
     * The devices handed to the Bluetooth engine so far. The engine's own map tells which of them
     * it still knows.
     */
    public DeviceBT[] getMonitoredDevices() {
        synchronized (monitoredDevices) {
            return monitoredDevices.toArray(new DeviceBT[0]);
        }
    }

    public void stopForegroundService() {
        stopService(new Intent(this, TataForegroundService.class));
    }

    private TataFirebaseRepository repository() {
        return TataFirebaseRepository.getInstance(this);
    }

    /**
     * The on-board state is part of the session's data. The notification that changes it sets
     * the new session id right after this call, so the write is posted to run after it.
     */
    @Override
    public void onBoardChange(Tata tata) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (tata.getSessionId() > 0) {
                    repository().updateDataSession(tata);
                }
            }
        });
    }

    /**
     * A new session id opens a session node with the device's, the phone's and the position's
     * data.
     */
    @Override
    public void onSessionChange(Tata tata) {
        repository().startTataSession(tata);
    }

    @Override
    public void onNameChanged(Tata tata) {
        NotificationMng.getInstance().updateNotificationForTata(tata);
    }

    /**
     * The time of the disconnection is the device's last connection update; the open session
     * records the link down.
     */
    @Override
    public void onDisconnected(Tata tata) {
        repository().updateTataLastConnectionUpdate(tata.getSerialNumber(), tata.getConnectionUpdate());
        if (tata.getSessionId() > 0) {
            repository().updateDataSession(tata);
        }
        NotificationMng.getInstance().updateNotificationForTata(tata);
    }

    @Override
    public void onConnected(Tata tata) {
        repository().updateTataLastConnectionUpdate(tata.getSerialNumber(), tata.getConnectionUpdate());
        NotificationMng.getInstance().updateNotificationForTata(tata);
    }

    /**
     * Runs every TataMessageLogic interval while a session is open. A device still connected is
     * seen now; its battery, last connection update and session data are written.
     */
    @Override
    public void onPeriodicallyUpdate(Tata tata) {
        if (tata.getBleStatus() > 0) {
            tata.setConnectionUpdate(System.currentTimeMillis());
            if (tata.getBattery() > 0) {
                repository().updateTataBattery(tata.getSerialNumber(), tata.getBattery());
            }
        }
        repository().updateTataLastConnectionUpdate(tata.getSerialNumber(), tata.getConnectionUpdate());
        if (tata.getSessionId() > 0) {
            repository().updateDataSession(tata);
        }
    }
}
