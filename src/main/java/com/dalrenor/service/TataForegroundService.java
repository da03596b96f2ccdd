package com.dalrenor.service;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.dalrenor.NotificationMng;
import com.dalrenor.TataApp;
import com.solvano.corebt.HardwareType;
import com.solvano.corebt.connection.BTConnectionManager;
import com.solvano.corebt.connection.DeviceBT;
import com.solvano.corebt.connection.TataBeaconListener;
import com.solvano.corebt.scan.ScanManager;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Keeps the app running while it watches the user's devices, under the status notification
 * (NotificationMng.FG_ID), and tells the Bluetooth engine when to look for them: when some are
 * disconnected it scans for those and connects each one found; when all are connected, or a
 * connection starts, it stops the scan.
 */
public class TataForegroundService extends Service implements TataBeaconListener {

    @Override
    public void onCreate() {
        super.onCreate();
        BTConnectionManager.getInstance(this).setBeaconCallback(this);
    }

    /**
     * Each start (after sign-in, after a pairing, or a restart by the system) looks for the
     * devices not connected.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = NotificationMng.getInstance().createForegroundNotification(this);
        if (notification != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NotificationMng.FG_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(NotificationMng.FG_ID, notification);
            }
        }
        someBeaconsDisconnected();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        BTConnectionManager manager = BTConnectionManager.instance;
        if (manager != null) {
            manager.setBeaconCallback(null);
            manager.getScanManager().stopStandardScan();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void allBeaconsConnected() {
        BTConnectionManager.getInstance(this).getScanManager().stopStandardScan();
    }

    /**
     * Scans for the watched devices that the engine still knows, that are paired and not
     * connected. A device found is connected with its own hardware type.
     */
    @Override
    public void someBeaconsDisconnected() {
        final BTConnectionManager manager = BTConnectionManager.getInstance(this);
        BluetoothAdapter adapter = manager.getBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Timber.i("SERVICE - BLUETOOTH OFF, NO SCAN");
            return;
        }
        ArrayList<DeviceBT> lost = new ArrayList<>();
        for (DeviceBT device : TataApp.getApplication().getMonitoredDevices()) {
            DeviceBT known = manager.getKnowedDevice(device.getMacAddress());
            if (known != null && known.getBleStatus() == 0 && known.isCorrectlyPaired() > 0) {
                lost.add(known);
            }
        }
        if (lost.isEmpty()) {
            return;
        }
        Timber.i("SERVICE - SCAN FOR %s", lost.toString());
        manager.getScanManager().scanForMyDevices(lost.toArray(new DeviceBT[0]), new ScanManager.OnResultScanCallback() {
            @Override
            public void onDeviceFinded(String address, BluetoothDevice device, int hardwareType) {
                DeviceBT known = manager.getKnowedDevice(address);
                if (known == null) {
                    return;
                }
                if (known.getDevice() == null) {
                    known.setDevice(device);
                }
                manager.connectDeviceWithMac(address, known.getHwType() != null ? known.getHwType() : HardwareType.PAD);
            }
        });
    }

    @Override
    public void stopScanIsRequired() {
        BTConnectionManager.getInstance(this).getScanManager().stopStandardScan();
    }
}
