/*
 * Publishes connection-layer events as in-process LocalBroadcastManager intents with the actions
 * onComplete, onBoardUpdate and onConnectionChange, which are the actions DispatcherEvent's
 * receiver listens for. Every payload is a Bundle stored under the extra key bundle, with the
 * device under device and integers under event, status or onBoard. The receiver reads the same
 * keys, so renaming a key on one side breaks delivery.
 */
package com.solvano.corebt.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvano.corebt.event.ConnectionEvent;

import timber.log.Timber;

public class DeviceStatusChangeBroadcaster {


  public void broadcastStatusChange(final Context context, final DeviceBT deviceBT, final ConnectionEvent connectionEvent, final int statusConn) {

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
    Intent intent = new Intent("onComplete");
    Bundle bundle = new Bundle();
    bundle.putParcelable("device", deviceBT);
    // The enum travels as its id. On the receiving side ConnectionEvent.getValue turns it back
    // into a ConnectionEvent.
    bundle.putInt("event", connectionEvent.id);
    bundle.putInt("status", statusConn);
    intent.putExtra("bundle", bundle);
    Timber.i("CONNECTION - OnComplete event %s for device %s status %d", connectionEvent, deviceBT.getMacAddress(), statusConn);
    localBroadcastManager.sendBroadcast(intent);

  }


  /**
   * Sends only the address. The receiver then finds no device in the bundle and looks it up with
   * getKnowedDevice.
   */
  public void broadcastOnBoardChange(final Context context, final String macAddress,final int onBoard) {

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
    Intent intent = new Intent("onBoardUpdate");
    Bundle bundle = new Bundle();
    bundle.putString("address",macAddress);
    bundle.putInt("onBoard", onBoard);
    intent.putExtra("bundle", bundle);
    Timber.i("CONNECTION - OnBoardUpdate for device %s onBoard %d", macAddress, onBoard);
    localBroadcastManager.sendBroadcast(intent);

  }


  public void broadcastOnBoardChange(final Context context, final DeviceBT deviceBT,final int onBoard) {

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
    Intent intent = new Intent("onBoardUpdate");
    Bundle bundle = new Bundle();
    bundle.putParcelable("device", deviceBT);
    bundle.putInt("onBoard", onBoard);
    intent.putExtra("bundle", bundle);
    Timber.i("CONNECTION - OnBoardUpdate for device %s onBoard %d", deviceBT.getMacAddress(), onBoard);
    localBroadcastManager.sendBroadcast(intent);

  }

  /**
   * The receiver treats status as a GATT result and compares it with GATT_SUCCESS. It reads the
   * connection state itself from deviceBT.getBleStatus().
   */
  public void onConnectionChanged(final Context context, final DeviceBT deviceBT, final int statusConn) {

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
    Intent intent = new Intent("onConnectionChange");
    Bundle bundle = new Bundle();
    bundle.putParcelable("device", deviceBT);
    bundle.putInt("status", statusConn);
    intent.putExtra("bundle", bundle);
    Timber.i("CONNECTION - OnConnectionChanged for device %s status %d", deviceBT.getMacAddress(), statusConn);
    localBroadcastManager.sendBroadcast(intent);

  }


}
