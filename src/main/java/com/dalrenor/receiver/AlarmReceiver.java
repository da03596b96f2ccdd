/*
 * Handles broadcasts with the action "stopSound": it cancels the alarm sound for the serial number
 * in the "sn" extra, then stops the media player of the NotificationMng singleton, in that order.
 */
package com.dalrenor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrenor.NotificationMng;
import com.dalrenor.utilities.Log;

public class AlarmReceiver extends BroadcastReceiver {


    public AlarmReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NETWORK_RECEIVER", "triggering on connectivity change");

        if (intent.getAction().equals("stopSound")) {
            String serialnumber = intent.getStringExtra("sn");
            NotificationMng.getInstance().cancelAlarmSound(serialnumber);
            NotificationMng.getInstance().stopMediaPlayer();
        }
    }
}
