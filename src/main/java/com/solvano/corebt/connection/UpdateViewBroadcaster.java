/*
 * Re-sends device updates under the view-level actions onBoardViewUpdate and
 * onConnectionViewChange, using the same bundle layout as the connection-layer broadcasts.
 * DispatcherEvent calls it after BTConnectionManager has processed each event.
 */
package com.solvano.corebt.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

public class UpdateViewBroadcaster {


  public void broadcastOnBoardChange(final Context context, final DeviceBT deviceBT, final int onBoard) {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
    Intent intent = new Intent("onBoardViewUpdate");
    Bundle bundle = new Bundle();
    bundle.putParcelable("device", deviceBT);
    bundle.putInt("onBoard", onBoard);
    intent.putExtra("bundle", bundle);
    Timber.i("onBoardUpdate %s onBoard %d", deviceBT, onBoard);
    localBroadcastManager.sendBroadcast(intent);

  }


  public void onConnectionChanged(final Context context, final DeviceBT deviceBT, final int statusConn) {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
    Intent intent = new Intent("onConnectionViewChange");
    Bundle bundle = new Bundle();
    bundle.putParcelable("device", deviceBT);
    // When DispatcherEvent calls this, status is a DeviceBT state (0, 1 or 2). It is not the GATT
    // result that the same key holds in the onConnectionChange broadcast.
    bundle.putInt("status", statusConn);
    intent.putExtra("bundle", bundle);
    localBroadcastManager.sendBroadcast(intent);

  }

}
