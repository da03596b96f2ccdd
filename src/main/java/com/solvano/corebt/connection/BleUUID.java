/*
 * Holds the GATT service, characteristic and descriptor UUIDs that the connection code looks up,
 * as static constants with static getters, plus one custom service UUID per instance. Every device
 * kind shares the static set. Subclasses choose the custom service in their constructor through
 * setCustomService, so callers hold a BleUUID instance and call getCustomService to get the value
 * for that kind.
 */
package com.solvano.corebt.connection;

import android.util.Log;

import java.util.UUID;

public class BleUUID {
  /**
   * Constants of the form 0000xxxx-0000-1000-8000-00805f9b34fb are Bluetooth SIG 16-bit assigned
   * numbers placed on the Bluetooth base UUID. The others are full 128-bit vendor UUIDs.
   */
  public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
  public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  public static final UUID RESET_SERVICE = UUID.fromString("da57b3eb-f775-4ba5-9708-7b039b07f772");


  public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
  public static final UUID SERIAL_NUMBER_STRING = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
  public static final UUID FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
  public static final UUID HARDWARE_REVISION_STRING = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
  public static final UUID SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");


  public static final UUID SERIAL_NUMBER_CUSTOM = UUID.fromString("fbbc2244-987f-47c1-85cc-32399cee9de2");
  public static final UUID WRITEKEY = UUID.fromString("5a7b2e11-57d9-4b0b-83b8-855402e69494");
  public static final UUID ONBOARD_STATUS = UUID.fromString("aeeabaec-7284-41e5-9def-dfa72e880a90");
  public static final UUID MAC_ADDRESS = UUID.fromString("0b4681c5-58a6-413d-a1b7-4fe790314098");
  /**
   * This is an alias, not a separate UUID. getConnId and getOnboardStatus return the same value,
   * so a lookup by either reaches the same characteristic.
   */
  public static final UUID CONN_ID = ONBOARD_STATUS;
  /**
   * Client Characteristic Configuration descriptor, which is written on a characteristic to turn
   * its notifications on or off.
   */
  public static final UUID NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public UUID CUSTOM_SERVICE;

  public static UUID getBatteryService() {
    return BATTERY_SERVICE;
  }

  public static UUID getDeviceInformation() {
    return DEVICE_INFORMATION;
  }

  /**
   * Throws NullPointerException at the log call when no custom service was set, as on a plain
   * BleUUID built without a subclass.
   */
  public UUID getCustomService() {
    Log.i("custom_service",CUSTOM_SERVICE.toString());
    return CUSTOM_SERVICE;
  }

  public void setCustomService(UUID CUSTOM_SERVICE) {
    this.CUSTOM_SERVICE = CUSTOM_SERVICE;
  }

  public static UUID getResetService() {
    return RESET_SERVICE;
  }

  public static UUID getBatteryLevel() {
    return BATTERY_LEVEL;
  }

  public static UUID getSerialNumberString() {
    return SERIAL_NUMBER_STRING;
  }

  public static UUID getFirmwareRevisionString() {
    return FIRMWARE_REVISION_STRING;
  }

  public static UUID getHardwareRevisionString() {
    return HARDWARE_REVISION_STRING;
  }

  public static UUID getSoftwareRevisionString() {
    return SOFTWARE_REVISION_STRING;
  }

  public static UUID getSerialNumberCustom() {
    return SERIAL_NUMBER_CUSTOM;
  }

  public static UUID getWRITEKEY() {
    return WRITEKEY;
  }

  public static UUID getOnboardStatus() {
    return ONBOARD_STATUS;
  }

  public static UUID getMacAddress() {
    return MAC_ADDRESS;
  }

  public static UUID getConnId() {
    return CONN_ID;
  }

  public static UUID getNotificationDescriptorUuid() {
    return NOTIFICATION_DESCRIPTOR_UUID;
  }
}
