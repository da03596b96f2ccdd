/*
 * Models one Bluetooth device known to the connection layer: its handle, address, key, serial,
 * firmware, battery, signal strength and a connection state from DISCONNECTED to INITIALIZED. The
 * serial and state setters, and setNotifyChange, forward to an optional OnUpdate listener, so GATT
 * results reach interested code through this object. Identity is the MAC address alone and
 * ordering is by signal strength. It moves between components as a Parcelable.
 */
package com.solvano.corebt.connection;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solvano.corebt.HardwareType;

import java.util.Objects;

public class DeviceBT implements Comparable<DeviceBT>,Parcelable {

  /**
   * These connection states are stored in bleStatus. DispatcherEvent treats both CONNECTED and
   * INITIALIZED as connected.
   */
  public static final int DISCONNECTED = 0;
  public static final int CONNECTED = 1;
  public static final int INITIALIZED = 2;


  BluetoothDevice device;

  String macAddress;
  String key;
  public String serialNumber;
  protected int bleStatus = DISCONNECTED;
  int battery;
  String firmware;
  int rssi;
  /**
   * Defaults to 1. toString reports any nonzero value as paired.
   */
  int isPaired = 1;
  HardwareType hwType;

  /**
   * This listener is optional: each notifying setter skips it when it is null. It is not written
   * to the parcel.
   */
  private OnUpdate onChange;

  public OnUpdate getOnChange() {
    return onChange;
  }

  public void setOnChange(OnUpdate onChange) {
    this.onChange = onChange;
  }

  public DeviceBT(BluetoothDevice device, String macAddress) {
    this.device = device;
    this.macAddress = macAddress;
  }

  public DeviceBT(BluetoothDevice device, String macAddress, int rssi) {
    this.device = device;
    this.macAddress = macAddress;
    this.rssi = rssi;
  }

  public static final Parcelable.Creator<DeviceBT> CREATOR = new Creator<DeviceBT>() {
    @Override
    public DeviceBT createFromParcel(final Parcel parcel) {
      return new DeviceBT(parcel);
    }

    @Override
    public DeviceBT[] newArray(final int i) {
      return new DeviceBT[i];
    }
  };

  /**
   * Reads the fields in exactly the order writeToParcel writes them. isPaired, hwType and onChange
   * are not stored, so a rebuilt object has isPaired 1, no hwType and no listener.
   */
  public DeviceBT(Parcel parcel) {

    this.device = parcel.readParcelable(BluetoothDevice.class.getClassLoader());
    this.bleStatus = parcel.readInt();
    this.battery = parcel.readInt();
    this.rssi = parcel.readInt();
    this.macAddress = parcel.readString();
    this.key = parcel.readString();
    this.serialNumber = parcel.readString();
    this.firmware = parcel.readString();

  }

  public DeviceBT(String macAddress, BluetoothDevice device) {
    this.macAddress = macAddress;
    this.device = device;
  }

  public DeviceBT(String macAddress, String key) {
    this.macAddress = macAddress;
    this.key = key;
  }

  public DeviceBT(String macAddress, String key, BluetoothDevice device) {
    this.macAddress = macAddress;
    this.key = key;
    this.device = device;

  }

  public int getBattery() {
    return battery;
  }

  public void setBattery(final int battery) {
    this.battery = battery;
  }

  public String getFirmware() {
    return firmware;
  }

  public void setFirmware(final String firmware) {
    this.firmware = firmware;
  }

  public int isCorrectlyPaired() {
    return isPaired;
  }

  public void setIsCorrectlyPaired(int isPaired) {
    this.isPaired = isPaired;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(final String serialNumber) {
    this.serialNumber = serialNumber;
    if (onChange != null)
      onChange.onSerialNumberRead(serialNumber);
  }

  /**
   * Only forwards the value to the listener. Nothing is stored on the device.
   */
  public void setNotifyChange(final int val) {
    if (onChange != null)
      onChange.onCharacteristicNotify(val);
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  public void setDevice(final BluetoothDevice device) {
    this.device = device;
  }

  public int getRssi() {
    return rssi;
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public void setMacAddress(final String macAddress) {
    this.macAddress = macAddress;
  }

  public int getBleStatus() {
    return bleStatus;
  }

  public void setBleStatus(int bleStatus) {

    // The old state is captured before it is overwritten so that the listener receives both. The
    // listener is called even when the new state equals the old one.
    int oldStatus = this.bleStatus;
    this.bleStatus = bleStatus;
    Log.i("bleStatus", "" + this.bleStatus);
    if (onChange != null)
      onChange.onConnectionChange(oldStatus, bleStatus);

  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DeviceBT deviceBT = (DeviceBT) o;
    // Two devices with the same MAC address are equal whatever their other fields, and hashCode
    // uses the same single field. Sets and maps therefore hold one entry per address, and two null
    // addresses count as equal.
    return Objects.equals(macAddress, deviceBT.macAddress);
  }

  @Override
  public int hashCode() {
    return Objects.hash(macAddress);
  }

  @Override
  public int compareTo(DeviceBT o) {
    // The arguments are swapped so that the strongest signal sorts first. With this at -40 and o
    // at -70, Integer.compare(-70, -40) is negative, so this comes before o.
    return Integer.compare(o.rssi, rssi);
  }

  @Override
  public String toString() {
    return "DeviceBT{" +
            " macAddress='" + macAddress + '\'' +
            ", serialNumber='" + serialNumber + '\'' +
            ", key='" + key + '\'' +
            ", bleStatus=" + bleStatus +
            ", battery=" + battery +
            ", firmware='" + firmware + '\'' +
            ", rssi=" + rssi + '\'' +
            ", isPaired=" + (isPaired != 0) +
            '}';
  }

  public String getKey() {
    return key;
  }

  public void setKey(final String key) {
    this.key = key;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel parcel, final int i) {

    // The order must match the Parcel constructor. A new field must be added at the same position
    // in both.
    parcel.writeParcelable(this.device, i);
    parcel.writeInt(this.bleStatus);
    parcel.writeInt(this.battery);
    parcel.writeInt(this.rssi);
    parcel.writeString(this.macAddress);
    parcel.writeString(this.key);
    parcel.writeString(this.serialNumber);
    parcel.writeString(this.firmware);

  }

  public HardwareType getHwType() {
    return hwType;
  }

  public void setHwType(HardwareType hwType) {
    this.hwType = hwType;
  }
}
