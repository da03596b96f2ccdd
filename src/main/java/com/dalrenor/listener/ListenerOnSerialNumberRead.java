package com.dalrenor.listener;

/**
 * Told when a device's serial number has been read over Bluetooth, or that the read failed.
 */
public interface ListenerOnSerialNumberRead {

    void onRead(String serialNumber);

    void onFailure();
}
