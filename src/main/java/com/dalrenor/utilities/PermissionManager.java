/*
 * Checks and requests the device state the app depends on: Bluetooth enabled, location providers
 * and location permission, and whether BackgroundUtils reports the app as whitelisted. Checks read
 * through the TataApp application context, while dialogs and permission requests need a calling
 * Activity. Location authorization branches on API level, using a runtime permission request from
 * API 23 up and a dialog below that.
 */
package com.dalrenor.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalrenor.TataApp;
import com.dalrenor.tata.R;

public class PermissionManager {

    public PermissionManager() {
    }

    // ******************************** BLUETOOTH ********************************

    public boolean isBTOn() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, which counts as off.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void authorizeBluetooth() {
        TataApp.getApplication().enableBluetooth();
    }

    public void enableBluetooth(Activity parentActivity) {
        final AlertDialog alertDialog;

        String serviceString = parentActivity.getString(R.string.bluetooth_off_message_notify);

        alertDialog = new AlertDialog.Builder(parentActivity)
                .setTitle(parentActivity.getString(R.string.bluetooth_off_title_notify))
                .setMessage(serviceString)
                .create();
        // Only the positive button is set. It asks TataApp to enable Bluetooth, and closing the
        // dialog any other way does nothing.
        alertDialog.setButton(Dialog.BUTTON_POSITIVE, parentActivity.getString(R.string.bluetooth_off_action_notify), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                authorizeBluetooth();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

    }

    // ******************************** GPS ********************************

    public boolean isPositionOn() {

        Context ctx = TataApp.getApplication();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled is enough.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isPositionAuthorized() {
        // Above LOLLIPOP_MR1, that is API 23 and later, location is a runtime permission, so
        // coarse location is checked. Earlier versions grant it at install, so this falls back to
        // whether a provider is on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return ContextCompat.checkSelfPermission(TataApp.getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return isPositionOn();
        }
    }


    /**
     * When the system permission prompt is used, requestCode comes back to the activity's
     * onRequestPermissionsResult.
     */
    public void authorizePosition(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestPermission(activity, requestCode);
        } else {
            requireEnablePosition(activity, requestCode);
        }
    }
    private void requestPermission(Activity parentActivity, int requestCode) {

        String[] permissionRequired = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Fine location is requested here, while isPositionAuthorized checks coarse location. If
        // fine is already granted, the dialog is shown instead of requesting again.
        boolean statusPermission = ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (statusPermission) {
            requireEnablePosition(parentActivity, requestCode);
        } else {
            ActivityCompat.requestPermissions(parentActivity, permissionRequired, requestCode);
        }
    }

    public void requireEnablePosition(Activity mainActivity, int requestCode) {
        String serviceString = "Tata ha bisogno della posizione";
        final AlertDialog alertDialog;

        alertDialog = new AlertDialog.Builder(mainActivity).setTitle("PERMISSION REQUIRED")
                .setMessage(serviceString)
                .create();


        // Both buttons only close the dialog; the choice is not reported anywhere.
        alertDialog.setButton(Dialog.BUTTON_POSITIVE, "Consenti", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Nega", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

    }

    // ******************************** Background Activity ********************************

    public boolean isBackgroundOn() {
        // Delegates to BackgroundUtils with the application context.
        return BackgroundUtils.isAppInWhiteList(TataApp.getApplication());
    }

}
