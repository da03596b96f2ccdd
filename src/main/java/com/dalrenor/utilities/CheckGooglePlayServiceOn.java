/*
 * Checks the state of Google Play services on the device and steers the user toward fixing it.
 * Every check asks GoogleApiAvailability afresh for an availability code and compares it with
 * ConnectionResult constants. Each dialog built here has a button that leads to
 * downloadGooglePlayServices, which opens the store listing of the Play services package. The one
 * non-dialog path opens that package's settings page when the service is disabled. All members are
 * static, and activateGooglePlayServices stores the last code it read in the shared static field.
 */
package com.dalrenor.utilities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dalrenor.tata.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class CheckGooglePlayServiceOn {
    /**
     * The device's availability code, read by activateGooglePlayServices. The parameter of
     * manageErrorGooglePlayServices shadows it.
     */
    private static int code;

    /**
     * Both branches return the availability code itself, so callers get either SUCCESS or the
     * specific error code, ready to pass to manageErrorGooglePlayServices.
     */
    public static int googleServicesIsOk(Context context){
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int availabilityCode = api.isGooglePlayServicesAvailable(context);
        if(availabilityCode == ConnectionResult.SUCCESS)
            return ConnectionResult.SUCCESS;
        else return availabilityCode;
    }

    /**
     * Three outcomes. SERVICE_MISSING shows a download dialog. SERVICE_DISABLED opens the settings
     * page of the Play services package. Any other code, including SUCCESS, shows an update
     * dialog. Each dialog has only a positive button.
     */
    public static void manageErrorGooglePlayServices(final Context context, int code){
        if(code==ConnectionResult.SERVICE_MISSING){
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(
                            context.getString(R.string.downloadGPS)
                    )
                    .create();
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadGooglePlayServices(context);
                }
            });
            dialog.show();
        } else {
            if (code==ConnectionResult.SERVICE_DISABLED){
                try {
                    // Opens the system app-details page for the Play services package so the user
                    // can re-enable it; the package: URI selects which app is shown.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:com.google.android.gms"));
                context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no activity handles the details page, falls back to the general list of
                    // installed applications.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    context.startActivity(intent);
                }
            }else{
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setMessage(
                                context.getString(R.string.updateGPS)
                        )
                        .create();
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadGooglePlayServices(context);
                    }
                });
                dialog.show();
            }
        }
    }

    public static void activateGooglePlayServices(final Context context) {
        // Passing null for both messages makes the three-argument version build its default texts.
        activateGooglePlayServices(context, null, null);
    }

    /**
     * A null message is replaced by a default string formatted with device_name. Which dialog is
     * shown depends on the availability of Play services on the device.
     */
    public static void activateGooglePlayServices(final Context context, String messageUpdate, String messageDownload) {
        // Both default strings are format strings that take the device name as their argument.
        if(messageUpdate==null)messageUpdate=context.getString(R.string.updateGPS,context.getString(R.string.device_name));
        if(messageDownload==null)messageDownload=context.getString(R.string.downloadGPS,context.getString(R.string.device_name));

        // A missing or outdated service gets the update text, and a disabled service gets the
        // download text. Any other code, including SUCCESS, shows nothing. Both buttons lead to
        // the same store listing.
        code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        //System has not the Google Play Service or needs to update it
        if (code == ConnectionResult.SERVICE_MISSING || code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(
                            messageUpdate
                    )
                    .create();

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadGooglePlayServices(context);
                }
            });
            dialog.show();
        } else {
            if (code == ConnectionResult.SERVICE_DISABLED){
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setMessage(
                                messageDownload
                        )
                        .create();
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.download), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadGooglePlayServices(context);
                    }
                });
                dialog.show();
            }
        }
    }

    public static void downloadGooglePlayServices(Context context) {

        try {
            // Tries the store app's market: URI first; when no app can handle it, the
            // ActivityNotFoundException sends the user to the same listing on the web.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.gms")));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
        }
    }

    /**
     * True only for SERVICE_MISSING. Other error codes such as SERVICE_DISABLED return false.
     */
    public static boolean playServicesIsntAvailable(Context context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int availabilityCode = api.isGooglePlayServicesAvailable(context);
        return availabilityCode == ConnectionResult.SERVICE_MISSING;
    }

    public static boolean isntUpdated(Context context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int availabilityCode = api.isGooglePlayServicesAvailable(context);
        // True only for SERVICE_VERSION_UPDATE_REQUIRED; SUCCESS, SERVICE_MISSING,
        // SERVICE_DISABLED and every other code give false.
        if (availabilityCode == ConnectionResult.SUCCESS) return false;
        else if (availabilityCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
            return true;
        else return false;
    }
}
