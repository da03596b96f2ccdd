/*
 * Watches provider-change broadcasts and tells an optional LocationChangeCallaback whether
 * location is off or on. The secure LOCATION_MODE setting decides the case: LOCATION_MODE_OFF
 * calls locationOff, and any other mode calls locationOn. In the on case it also asks
 * LocationManager which of the GPS and network providers are enabled, only to log a text
 * describing the mode.
 */
package com.solvano.corebt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import timber.log.Timber;

public class LocationTurnOnOffReceiver extends BroadcastReceiver {

    /**
     * Package-private and null until setListener is called; both branches skip the call when it is
     * null.
     */
    LocationChangeCallaback locationCallback;

    public void setListener(LocationChangeCallaback listener) {
        locationCallback = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().matches("android.location.PROVIDERS_CHANGED")){
            // If the setting is absent, the default LOCATION_MODE_OFF is returned, so the off
            // branch runs.
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

            if(locationMode == Settings.Secure.LOCATION_MODE_OFF){
                Timber.i("LOCATION - OFF ");
                if (locationCallback != null) {
                    locationCallback.locationOff();
                }

            }else {
                String locationProviders;
                LocationManager manager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
                 // Both providers together are tested first, then GPS alone, then network alone; a
                 // mode that is not off but has neither provider enabled logs an empty text and
                 // still calls locationOn.
                 if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
                     locationProviders = "High accuracy. Uses GPS, Wi-Fi, and mobile networks to determine location";
                } else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationProviders = "Device only. Uses GPS to determine location";
                } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationProviders = "Battery saving. Uses Wi-Fi and mobile networks to determine location";
                } else {
                    locationProviders = "";
                }

                Timber.i("LOCATION - ON -> %s", locationProviders);

                if (locationCallback != null) {
                    locationCallback.locationOn();
                }
            }
        }
    }
}
