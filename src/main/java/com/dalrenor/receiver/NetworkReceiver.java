/*
 * Turns each connectivity broadcast into an online or offline flag and passes it to the listener
 * set through setNetworkListener. Every broadcast asks ConnectivityManager afresh for the active
 * network. Broadcasts that arrive before a listener is set, or after it is set to null, are only
 * logged.
 */
package com.dalrenor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrenor.ui.listeners.UpdateNetworkStatusListener;
import com.dalrenor.utilities.Log;

public class NetworkReceiver extends BroadcastReceiver {


    public NetworkReceiver() {
    }

    UpdateNetworkStatusListener networkListener;

    public void setNetworkListener(UpdateNetworkStatusListener networkListener) {
        this.networkListener = networkListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NETWORK_RECEIVER", "triggering on connectivity change");

        // A null context is counted as offline, so the listener then receives false.
        if (context != null && isNetworkAvailable(context)) {
            if (networkListener != null) {
                networkListener.onStatusNetworkChange(true);
            }
            Log.i("NETWORK_RECEIVER", "Online");
        } else {
            Log.i("NETWORK_RECEIVER", "Offline");
            if (networkListener != null) {
                networkListener.onStatusNetworkChange(false);
            }
        }
    }

    /**
     * True only when the connectivity service is available and reports an active network that is
     * connected. A missing service or no active network gives false.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return null != activeNetwork && activeNetwork.isConnected();
        } else {
            return false;
        }
    }

    private void syncData(Context context) {

    }
}
