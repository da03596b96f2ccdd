package com.dalrenor.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * The battery-optimisation exemption that lets the app keep its Bluetooth links while in the
 * background.
 */
public class BackgroundUtils {

    /**
     * True when the system does not optimise the app's battery use. Before Android 6 there is no
     * such optimisation, so the app always counts as exempt.
     */
    public static boolean isAppInWhiteList(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Opens the system dialog that asks the user to exempt the app. The caller checks the result
     * again with isAppInWhiteList when it resumes.
     */
    public static void putAppInWhitelist(Activity activity) {
        if (activity == null || isAppInWhiteList(activity)) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
