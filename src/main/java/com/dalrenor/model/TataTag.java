/*
 * Wraps a Bluetooth tag device from the core BT library, and its non-Parcel constructors register
 * it as its own OnUpdate handler so connection changes and characteristic notifications come back
 * into this class. Those callbacks keep connectionUpdate as the time of the last connect or
 * disconnect crossing, refreshed by notifications while connected. They also forward the status to
 * an OnConnectionListener. Serial numbers are passed to a ListenerOnSerialNumberRead. For
 * parcelling, the superclass state goes first and this class's fields follow in a fixed order
 * shared by writeToParcel and the Parcel constructor.
 */
package com.dalrenor.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrenor.listener.ListenerOnSerialNumberRead;
import com.dalrenor.utilities.Log;
import com.solvano.corebt.HardwareType;
import com.solvano.corebt.connection.DeviceBT;
import com.solvano.corebt.connection.OnUpdate;

import timber.log.Timber;

public class TataTag extends DeviceBT implements Cloneable, OnUpdate, Parcelable {
    /**
     * Timestamp in ms of the last connection crossing or connected notification; resetAlertStatus
     * sets it to 0 and the string constructor to -1.
     */
    int sessionId;
    long connectionUpdate;
    long disconnectionOnBoardTimestamp;

    OnConnectionListener connectionListener;
    int lastOnBoard = -1;
    int lastConnectionStatus = -1;

    ListenerOnSerialNumberRead listenerOnSerialNumberRead = null;

    /**
     * Reads the superclass state first, then the six fields in the order writeToParcel writes
     * them; no change handler is registered here, unlike the other constructors.
     */
    public TataTag(Parcel in) {
        super(in);
        sessionId = in.readInt();
        connectionUpdate = in.readLong();
        lastConnectionStatus = in.readInt();
        lastOnBoard = in.readInt();
        bleStatus = in.readInt();
        disconnectionOnBoardTimestamp = in.readLong();
    }

    public TataTag(String macAddress, BluetoothDevice device) {
        super(macAddress, device);
        super.setOnChange(this);
    }

    LocalBroadcastManager localBroadcastManager;

    public TataTag(String macAddress, String serialNumber, String key, String hardwareRevision) {
        super(macAddress, key);
        super.setOnChange(this);
        this.serialNumber=serialNumber;
        this.connectionUpdate = -1;
        this.lastOnBoard = -1;
        this.lastConnectionStatus = -1;
        setHwType(HardwareType.TAG);
    }

    /**
     * Prefixed with hashCode so separate instances can be told apart in logs.
     */
    @Override
    public String toString() {
        return hashCode() + " TataTag{" +
                " connectionUpdate=" + connectionUpdate +
                ", bleStatus" + super.getBleStatus() +
                ", macAddress=" + super.getMacAddress() +
                ", key=" + super.getKey() +
                "}";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public long getConnectionUpdate() {
        return connectionUpdate;
    }

    public void setConnectionUpdate(long connectionUpdate) {
        this.connectionUpdate = connectionUpdate;
    }

    /**
     * Acts only when bleStatus is 0, then clears connectionUpdate to 0; a connected tag keeps its
     * timestamp.
     */
    public void resetAlertStatus() {
        if (bleStatus != 0) return;
        Timber.i("Update %s",this);

        if(bleStatus==0) {
            bleStatus = 0;
            connectionUpdate = 0;
            Timber.i("Update RESET %s",this);
        }
    }

    public long getDisconnectionOnBoardTimestamp() {
        return disconnectionOnBoardTimestamp;
    }

    public static final Creator<TataTag> CREATOR = new Creator<TataTag>() {
        @Override
        public TataTag createFromParcel(Parcel in) {

            return new TataTag(in);
        }

        @Override
        public TataTag[] newArray(int size) {
            return new TataTag[size];
        }
    };

    /**
     * bleStatus is written between lastOnBoard and disconnectionOnBoardTimestamp, matching the
     * read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(sessionId);
        out.writeLong(connectionUpdate);
        out.writeInt(lastConnectionStatus);
        out.writeInt(lastOnBoard);
        out.writeInt(bleStatus);
        out.writeLong(disconnectionOnBoardTimestamp);
    }

    /**
     * connectionUpdate is stamped only when crossing between connected (>0) and disconnected
     * (<=0). The listener gets 0 for >0 to ≤0 and for ≤0 to ≤0, and gets 1 for ≤0 to >0 and for >0
     * to >0. Equal statuses leave the timestamp unchanged.
     */
    @Override
    public void onConnectionChange(int oldConnectionStatus, int connectionStatus) {
        if(oldConnectionStatus!=connectionStatus) {
            if(oldConnectionStatus>0){
                if(connectionStatus<=0) {
                    connectionUpdate = System.currentTimeMillis();
                    if (this.connectionListener != null) this.connectionListener.onStatusChanged(this, 0);
                }else {
                    if (this.connectionListener != null) this.connectionListener.onStatusChanged(this, 1);
                }

            }
            // The two outer checks cannot both hold, so a changed status reaches the listener
            // exactly once, when one is set.
            if(oldConnectionStatus<=0){
                if(connectionStatus>=1){
                    connectionUpdate = System.currentTimeMillis();
                    if (this.connectionListener != null) this.connectionListener.onStatusChanged(this, 1);
                }else{
                    if (this.connectionListener != null) this.connectionListener.onStatusChanged(this, 0);
                }
            }
        }else{
            if(connectionStatus>=1){
                setConnectionUpdate(connectionUpdate);
            }
        }

        // Stores the new status.
        lastConnectionStatus=connectionStatus;
        Log.i("TATA ONCONN %s connUpdate %d connected %d",getMacAddress()+" "+connectionUpdate+" "+getBleStatus());
    }

    @Override
    public void onCharacteristicNotify(int value) {
        // Notifications refresh the timestamp only while connected, so after a disconnect
        // connectionUpdate keeps the disconnection time set in onConnectionChange.
        if(getBleStatus()>0){
            connectionUpdate = System.currentTimeMillis();
        }
        Timber.i("TATA_Tag ONCONN %s connUpdate %d ",getMacAddress(), connectionUpdate);
    }

    /**
     * If the serial number is already known the new listener is called at once, so it must not be
     * null in that case.
     */
    public void setListenerOnSerialNumber(ListenerOnSerialNumberRead listenerOnSerialNumberRead) {
        this.listenerOnSerialNumberRead = listenerOnSerialNumberRead;
        if (serialNumber != null) {
            this.listenerOnSerialNumberRead.onRead(serialNumber);
        }
    }

    @Override
    public void onSerialNumberRead(String serialNumber) {
        // A null serial number, or no listener yet, is dropped.
        if (serialNumber != null) {
            if (listenerOnSerialNumberRead != null)
                listenerOnSerialNumberRead.onRead(serialNumber);
        }
    }

    public void setListenerOnConnectionChanged(OnConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Receives 1 when the tag becomes or stays connected and 0 otherwise, as mapped in
     * onConnectionChange.
     */
    public interface OnConnectionListener{
        public void onStatusChanged(TataTag tataTag, int newStatus);
    }
}
