/*
 * Snapshots the phone's model, battery level and current time, and exposes them through one shared
 * instance that getInstance creates on its first call and reuses after.
 */
package com.dalrenor.model;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

import com.dalrenor.TataApp;

public class PhoneData {

    int phoneBattery;
    long phoneTimestamp;
    String phoneModel;

    public static PhoneData getInstance() {
        if(instance == null){
            instance = new PhoneData();
        }
        return instance;
    }

    static PhoneData instance;

    public PhoneData(){
        this.phoneModel = Build.MODEL;
        this.phoneBattery = getPhoneBattery();
        this.phoneTimestamp = getPhoneTimestamp();
    }

    public void setPhoneBattery(int phoneBattery) {
        this.phoneBattery = phoneBattery;
    }

    /**
     * Returns the current clock on every call; the phoneTimestamp captured at construction is not
     * read here.
     */
    public long getPhoneTimestamp(){
        return System.currentTimeMillis();
    }

    public String getPhoneModel(){
        return phoneModel;
    }

    /**
     * Queries the battery capacity percentage live on each call rather than returning the
     * phoneBattery field; below Lollipop (API 21) the property is unavailable and -1 is returned.
     */
    public int getPhoneBattery() {
        BatteryManager batteryManager = (BatteryManager) TataApp.getApplication().getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
        int batteryLevel = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        return batteryLevel;
    }
}
