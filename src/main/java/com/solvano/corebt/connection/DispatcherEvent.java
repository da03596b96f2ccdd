/*
 * Receives the connection-layer local broadcasts, hands each one to a BTConnectionManager, and
 * re-publishes onboard and connection changes at view level through UpdateViewBroadcaster. Callers
 * get the shared instance with getInstance and call initializeLocalBroadcaster to start listening.
 * They must call setManagerBT before any event arrives, because the receiver dereferences
 * managerBT without a check.
 */
package com.solvano.corebt.connection;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvano.corebt.event.ConnectionEvent;

import timber.log.Timber;

public class DispatcherEvent {


  BTConnectionManager managerBT;

  public void setManagerBT(final BTConnectionManager managerBT) {
    this.managerBT = managerBT;
    // Logs true when the manager is being cleared to null.
    Timber.i("SET_MANAGER %b", managerBT == null);
  }

  public static DispatcherEvent instance;
  private final UpdateViewBroadcaster updateViewBroadCaster;

  /**
   * Creates the instance on the first call. Later calls return that instance, and the constructor
   * does not use the context.
   */
  public static DispatcherEvent getInstance(final Context context) {
    if (instance == null) {
      instance = new DispatcherEvent(context);

    }

    return instance;
  }


  public DispatcherEvent(final Context context) {
    Timber.i("SET_DISPATCHER");
    this.updateViewBroadCaster = new UpdateViewBroadcaster();
  }


  /**
   * Each call registers one more receiver, so after two calls every broadcast is handled twice.
   */
  public void initializeLocalBroadcaster(final Context context) {

    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {

        if (intent.getAction().equals("onComplete")) {
          final Bundle bundle = intent.getBundleExtra("bundle");
          DeviceBT deviceBT = bundle.getParcelable("device");
          int gattStatus = bundle.getInt("status");
          ConnectionEvent event = ConnectionEvent.getValue(bundle.getInt("event"));
          managerBT.onComplete(deviceBT, gattStatus, event);

        } else if (intent.getAction().equals("onBoardUpdate")) {

          // Relays to the view-level broadcast. An update that carries only an address relays
          // the manager's known device of that address.
          final Bundle bundle = intent.getBundleExtra("bundle");
          int onBoard = bundle.getInt("onBoard");
          DeviceBT deviceBT = bundle.getParcelable("device");
          if (deviceBT == null) deviceBT = managerBT.getKnowedDevice(bundle.getString("address"));
          if (updateViewBroadCaster != null)
            updateViewBroadCaster.broadcastOnBoardChange(context, deviceBT, onBoard);

        } else if (intent.getAction().equals("onConnectionChange")) {

          final Bundle bundle = intent.getBundleExtra("bundle");
          int gattStatus = bundle.getInt("status");
          DeviceBT deviceBT = bundle.getParcelable("device");

          Timber.i("onConnectionChange macAddress: %s, statusConn: %d, gattStatus: %d", deviceBT.getMacAddress(), deviceBT.getBleStatus(), gattStatus);

          // Only a successful GATT result with state CONNECTED or INITIALIZED marks the device
          // connected. For example, gattStatus 0 with state 2 calls updateConnected, while any
          // non-success result calls updateDisconnected even when the device reports CONNECTED.
          if (gattStatus == BluetoothGatt.GATT_SUCCESS) {

            if (deviceBT.getBleStatus() == DeviceBT.CONNECTED || deviceBT.getBleStatus() == DeviceBT.INITIALIZED) {

              managerBT.updateConnected(deviceBT);

            } else {
              managerBT.updateDisconnected(deviceBT);
            }

          } else {

            Timber.i("deviceFailure %s  status  %d", deviceBT.getMacAddress(), gattStatus);
            managerBT.updateDisconnected(deviceBT);

          }

          // The view broadcast carries the device's connection state, not the GATT status
          // received. It is sent after the manager has been updated.
          if (updateViewBroadCaster != null)
            updateViewBroadCaster.onConnectionChanged(context, deviceBT, deviceBT.getBleStatus());

        }
      }
    }, broadCastFilter());

  }

  /**
   * Must list every action that the onReceive branches test, because an action missing here is
   * never delivered.
   */
  private IntentFilter broadCastFilter() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("onComplete");
    intentFilter.addAction("onConnectionChange");
    intentFilter.addAction("onBoardUpdate");
    return intentFilter;
  }


}
