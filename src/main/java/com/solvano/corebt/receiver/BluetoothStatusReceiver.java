/*
 * Turns Bluetooth broadcasts into calls on one optional BluetoothChangeCallback set through
 * setListener. A state-change broadcast, under either the platform action or the custom
 * "Bluetooth.STATE_CHANGED" string, is read for its EXTRA_STATE and mapped to bluetoothOnAction or
 * bluetoothOffAction; in-between states such as turning on match neither test and are ignored. A
 * boot-completed broadcast is only logged. The custom "Bluetooth_off" action enables the default
 * adapter when it is off, or reports on straight away when it is already on.
 */
package com.solvano.corebt.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class BluetoothStatusReceiver extends BroadcastReceiver {
    /**
     * Null until setListener is called; every branch checks it and only logs when it is null.
     */
    private BluetoothChangeCallback bluetoothChangeCallback;

    public void setListener(BluetoothChangeCallback listener) {
        bluetoothChangeCallback = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) || "Bluetooth.STATE_CHANGED".equals(action)) {
            // A missing EXTRA_STATE yields BluetoothAdapter.ERROR, which matches neither STATE_ON
            // nor STATE_OFF, so no callback runs.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                if (bluetoothChangeCallback != null) {
                    bluetoothChangeCallback.bluetoothOnAction();
                    Timber.i("RECEIVER - BT ON -> CALLBACK NOT NULL");
                }else {
                    Timber.i("RECEIVER - BT ON -> CALLBACK NULL");
                }
            }
            if(state == BluetoothAdapter.STATE_OFF){
                if (bluetoothChangeCallback != null) {
                    bluetoothChangeCallback.bluetoothOffAction();
                    Timber.i("RECEIVER - BT OFF -> CALLBACK NOT NULL");
                }else {
                    Timber.i("RECEIVER - BT OFF -> CALLBACK NULL");
                }
            }
        } else if("android.intent.action.BOOT_COMPLETED".equals(action)){
            Timber.i("RECEIVER - ON_BOOT_RESTART CALLED");
        }else if(action.equals("Bluetooth_off")){
            // An adapter switched on here tells the listener through its STATE_ON broadcast.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothAdapter.getDefaultAdapter().enable();
            } else if (bluetoothChangeCallback != null) {
                bluetoothChangeCallback.bluetoothOnAction();
            }
        }
    }
}
