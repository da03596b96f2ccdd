/*
 * Holds one status snapshot of a tracked device: battery, temperature, IMEI, SIM state, on-board
 * state, two timestamps, BLE status, a second battery reading and a pairing flag. It can be passed
 * between Android components as a Parcelable. writeToParcel writes the fields in a fixed order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order. Adding
 * or moving a field therefore means editing both lists together.
 */
package com.dalrenor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackisafeMini implements Parcelable {


    public String tataId;
    public int battery;
    public int temperature;
    public String imei;
    /**
     * Sent through the parcel as an int (1 or 0), because the write side and the read side both
     * use plain ints.
     */
    public boolean simStatus;
    public int onBoard;
    public long dongleTimestamp;
    public long serverTimestamp;
    public int bleStatus;
    public int tataBattery;
    /**
     * Int flag where toString treats only the value 1 as paired; any other value, including the
     * default 0, prints false.
     */
    public int correctlyPaired = 0;

    public TrackisafeMini() {
    }

    /**
     * Reads each value at the position writeToParcel wrote it. If one read is skipped or
     * reordered, every later field picks up the wrong bytes, for example an int read where a
     * string was written.
     */
    public TrackisafeMini(Parcel in) {
        tataId = in.readString();
        battery = in.readInt();
        temperature = in.readInt();
        imei = in.readString();
        // Only an exact 1 becomes true; writeToParcel never writes anything but 1 or 0.
        simStatus = in.readInt() == 1;
        onBoard = in.readInt();
        dongleTimestamp = in.readLong();
        serverTimestamp = in.readLong();
        bleStatus = in.readInt();
        tataBattery = in.readInt();
        correctlyPaired = in.readInt();
    }

    @Override
    public String toString() {
        // tataId is left out of this text; every other field appears, with the pairing flag shown
        // as a boolean.
        return "TrackisafeMini{" +
                "paired=" + (correctlyPaired == 1) +
                "battery=" + battery +
                ", onBoard=" + onBoard +
                ", dongleTimestamp=" + dongleTimestamp +
                ", serverTimestamp=" + serverTimestamp +
                ", bleStatus=" + bleStatus +
                ", tataBattery=" + tataBattery +
                ", temperature=" + temperature +
                ", imei='" + imei + '\'' +
                ", simStatus=" + simStatus +
                '}';
    }

    public String getTataId() {
        return tataId;
    }

    public void setTataId(String tataId) {
        this.tataId = tataId;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public boolean getSimStatus() {
        return simStatus;
    }

    public void setSimStatus(boolean simStatus) {
        this.simStatus = simStatus;
    }

    /**
     * Returns the int field widened to long, while the matching setter takes an int, so values
     * stay in int range.
     */
    public long getOnBoard() {
        return onBoard;
    }

    public void setOnBoard(int onBoard) {
        this.onBoard = onBoard;
    }

    public long getDongleTimestamp() {
        return dongleTimestamp;
    }

    public void setDongleTimestamp(long dongleTimestamp) {
        this.dongleTimestamp = dongleTimestamp;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(long serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    /**
     * Returns the int field widened to long, like getOnBoard and getTataBattery.
     */
    public long getBleStatus() {
        return bleStatus;
    }

    public void setBleStatus(int bleStatus) {
        this.bleStatus = bleStatus;
    }

    public long getTataBattery() {
        return tataBattery;
    }

    public void setTataBattery(int tataBattery) {
        this.tataBattery = tataBattery;
    }

    public int getCorrectlyPaired() {
        return correctlyPaired;
    }

    public void setCorrectlyPaired(int correctlyPaired) {
        this.correctlyPaired = correctlyPaired;
    }


    /**
     * Android uses this to rebuild instances. createFromParcel hands the parcel to the Parcel
     * constructor, and newArray returns an array of the given size with every slot null.
     */
    public static final Creator<TrackisafeMini> CREATOR = new Creator<TrackisafeMini>() {
        @Override
        public TrackisafeMini[] newArray(int size) {
            return (new TrackisafeMini[size]);
        }

        @Override
        public TrackisafeMini createFromParcel(Parcel in) {
            return new TrackisafeMini(in);
        }
    };


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(tataId);
        parcel.writeInt(battery);
        parcel.writeInt(temperature);
        parcel.writeString(imei);
        parcel.writeInt(simStatus ? 1 : 0);
        parcel.writeInt(onBoard);
        parcel.writeLong(dongleTimestamp);
        parcel.writeLong(serverTimestamp);
        parcel.writeInt(bleStatus);
        parcel.writeInt(tataBattery);
        parcel.writeInt(correctlyPaired);
    }

    /**
     * Returns 0 because only strings and numbers are written, never file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
