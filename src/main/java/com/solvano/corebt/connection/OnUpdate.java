/*
 * DeviceBT calls this listener when its serial, connection state or notified value changes.
 */
package com.solvano.corebt.connection;

public interface OnUpdate {

  void onSerialNumberRead(String serialNumber);

  void onConnectionChange(int oldConnectionStatus, int connectionStatus);

  void onCharacteristicNotify(int val);

}
