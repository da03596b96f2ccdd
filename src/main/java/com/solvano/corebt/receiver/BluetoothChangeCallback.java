/*
 * Receives BluetoothStatusReceiver's notices that the Bluetooth adapter turned on or off.
 */
package com.solvano.corebt.receiver;

public interface BluetoothChangeCallback {
    void bluetoothOnAction();
    void bluetoothOffAction();
}
