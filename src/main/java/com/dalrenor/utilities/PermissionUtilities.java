/*
 * Checks and requests what the app depends on: Bluetooth, location (fine, background and the
 * location service itself), notifications, contacts, activity recognition and the background
 * whitelist. It also shows explanation and error dialogs when something is missing. One shared
 * instance comes from getInstance, and many request and dialog methods cast the held context to
 * AppCompatActivity, so setContext has to point it at the current activity first. Request methods
 * call requestPermissions with a REQUEST_* code, open a settings screen, or call
 * onRequestPermissionsResult on the activity directly once everything is already in place.
 * createAndShowErrorDialog keeps a single PermissionErrorDialog in a static field, dismisses any
 * earlier one, and records the permission shown in lastPermission.
 */
package com.dalrenor.utilities;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dalrenor.NotificationMng;
import com.dalrenor.tata.R;
import com.dalrenor.ui.dialog.PermissionErrorDialog;
import com.dalrenor.ui.listeners.ButtonListener;

/**
 * getInstance ignores the context it is given once the instance exists. For example,
 * getInstance(a) followed by getInstance(b) returns the instance still holding a, and only
 * setContext swaps it.
 */
public class PermissionUtilities {

  //Codes requested to Activity
  public static int MANDATORY_PERMISSION_SIZE = 2;

  /**
   * These are request codes for requestPermissions and startActivityForResult, so the activity can
   * tell results apart. The seven values run from 1 to 7 and are all distinct, but as non-final
   * statics they can be reassigned.
   */
  public static int REQUEST_ENABLE_BT = 1;
  public static int REQUEST_PERMISSION_CONTACTS = 5;
  public static int REQUEST_PERMISSION_MOTIONS = 6;


  public static int REQUEST_ENABLE_POSITION = 2;
  public static int REQUEST_PERMISSION_POSITION = 3;
  /**
   * Besides notifications, code 4 is also the request code for the Do Not Disturb policy settings
   * screen.
   */
  public static int REQUEST_PERMISSION_NOTIFICATION = 4;
  public static int REQUEST_PERMISSION_POSITION_BGD = 7;

  /**
   * Static, so the current error dialog is shared across instances and kept across setContext.
   * createAndShowErrorDialog replaces it, and hideErrorDialog dismisses it without clearing the
   * reference.
   */
  static PermissionErrorDialog dialogFragment;
  /**
   * Holds the explanation dialog last built or set. Its button listeners read this field at click
   * time and dismiss whatever it holds then.
   */
  AlertDialog alertDialog;
  /**
   * Set true only after the error dialog's show call succeeds. It is reset to false when an
   * earlier error dialog is dismissed to make room for a new one.
   */
  boolean dialog_showed;
  Dialog dialog;
  /**
   * Written at the end of createAndShowErrorDialog, whether or not the dialog could be shown.
   */
  Permission lastPermission;

  /**
   * The parameter shadows the field, so the caller chooses the permission, for example with
   * getLastPermission(). Only BLUETOOTH and POSITION send a notification; every other value falls
   * through the switch and does nothing.
   */
  public void sendPermissionNotification(Permission lastPermission) {
    NotificationMng mng = NotificationMng.getInstance();
    switch (lastPermission){
      case BLUETOOTH:
        mng.sendBluetoothOffNotification(context);
        break;
      case POSITION:
        mng.sendLocationOffNotification(context);
        break;
    }
  }

  /**
   * Dismisses only while the fragment is resumed. A dialog that is not showing, or whose activity
   * is paused, is left as it is.
   */
  public void hideErrorDialog() {
    if (dialogFragment != null){
      if (dialogFragment.isResumed())
        dialogFragment.dismiss();
    }
  }

  //Permission Enumeration
  public enum Permission {
    /**
     * createAndShowErrorDialog has no case for BACKGROUND and throws IllegalStateException for it.
     * createAndShowExplainDialog has no case for POSITION_BGD or POSITION_OFF.
     */
    BLUETOOTH, POSITION, NOTIFICATION, BACKGROUND, CONTACTS, MOTIONS, POSITION_BGD, POSITION_OFF
  }

  ;

  ;

  /**
   * Six slots whose order is fixed by checkPermission: 0 Bluetooth, 1 location always on, 2
   * notifications, 3 contacts, 4 activity recognition, 5 background whitelist. The same array is
   * returned each time, so a caller's reference reflects later calls.
   */
  boolean permission[] = {false, false, false, false, false, false};

  Context context;

  /**
   * The constructor is public, so instances can also be made outside getInstance; they share only
   * the static dialogFragment.
   */
  public PermissionUtilities(Context context) {
    this.context = context;

  }


  public static PermissionUtilities getInstance(Context context_) {
    if (instance == null) {
      instance = new PermissionUtilities(context_);
    }

    return instance;
  }

  /**
   * Needed whenever the foreground activity changes. Requests, settings screens and error dialogs
   * are all launched on this context, many of them through a cast to AppCompatActivity.
   */
  public void setContext(Context context) {
    this.context = context;
  }

  public static PermissionUtilities instance;

  /**
   * Each slot is set from the current state on every call, so a permission revoked or a service
   * turned off since the last check reads false again.
   */
  public boolean[] checkPermission() {
    permission[0] = isBTOn();
    permission[1] = checkPositionAlwaysOn();
    permission[2] = isNotificationEnabled();
    permission[3] = isContactPermissionOn();
    permission[4] = isActivityRecognitionOn();
    // Slot 5 reads the same whitelist check as isBackgroundOn.
    permission[5] = checkBackgroundPermissionOn();
    return permission;
  }

  /**
   * Counts against MANDATORY_PERMISSION_SIZE (2). For example, with Bluetooth on and background
   * location granted but the location service off, the result is 1.
   */
  public int checkMandatoryPermissionGranted() {
    int permissionGranted = 0;
    if (isBTOn())
      permissionGranted++;
    if (checkPositionAlwaysOn())
      permissionGranted++;



    return permissionGranted;
  }

  /**
   * checkPermission refreshes all six slots first, and the loop returns false at the first one
   * missing. For example, with everything granted except contacts, slot 3 is false and the result
   * is false.
   */
  public boolean allPermissionGranted() {
    boolean[] result = checkPermission();
    for (boolean p : result) {
      if (!p)
        return false;
    }
    return true;
  }

  public DialogFragment getDialogError() {
    return dialogFragment;
  }

  public Dialog getDialog() {
    return dialog;
  }

  /**
   * Inside this class the dialog field is read and written only through this getter and setter.
   */
  public void setDialog(Dialog dialog) {
    this.dialog = dialog;
  }

  public Dialog getExplainDialog() {
    return alertDialog;
  }

  /**
   * Replacing the field changes which dialog the explanation buttons dismiss, because their
   * listeners read alertDialog when clicked.
   */
  public void setExplainDialog(AlertDialog dialog) {
    this.alertDialog = dialog;
  }

  /**
   * Called from the explanation dialog's buttons after that dialog has already dismissed itself.
   */
  public interface DialogListener {
    void allowClicked();

    void denyClicked();
  }

  ;

  public interface PermissionHandler {
    void goInSuccess();

    void goInFailure();
  }

  ;

  /**
   * Button labels default to the allow and deny strings; BLUETOOTH and CONTACTS replace both.
   * POSITION_BGD and POSITION_OFF match no case, so their title and message stay null.
   */
  public void createAndShowExplainDialog(Permission permission, DialogListener dialogListener) {
    String title = null;
    String message = null;
    String yes = context.getString(R.string.allow);
    String no = context.getString(R.string.deny);

    switch (permission) {
      case BLUETOOTH:
        title = context.getString(R.string.bluetooth_off_title_notify);
        message = context.getString(R.string.bluetooth_off_message_notify);
        yes = context.getString(R.string.authorization_bluetooth_button);
        no = context.getString(R.string.cta_bt_not_now);
        break;
      case POSITION:
        title = context.getString(R.string.authorization_poweroff_location_title);
        message = context.getString(R.string.authorization_poweroff_location_message);
        break;
        case CONTACTS:
        title = context.getString(R.string.authorization_contacts_title);
        message = context.getString(R.string.authorization_contacts_message);
        yes = context.getString(R.string.cta_contacts_enable);
        no = context.getString(R.string.cta_contacts_not_now);
        break;
      case NOTIFICATION:
        title = context.getString(R.string.authorization_notification_title);
        message = context.getString(R.string.authorization_notification_message);
        break;
      case BACKGROUND:
        title = context.getString(R.string.authorization_background_title);
        message = context.getString(R.string.authorization_background_message);
        break;
      case MOTIONS:
        title = context.getString(R.string.authorization_motion_title);
        message = context.getString(R.string.authorization_motion_message);
        break;
    }

    // The dialog is not cancelable, so back presses and outside touches cannot close it. One of
    // the two buttons, and so one listener callback, ends it.
    alertDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false).create();
    // Dismissing before the callback means a callback that opens another dialog does not leave
    // this one showing underneath.
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        alertDialog.dismiss();
        dialogListener.allowClicked();
      }
    });
    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        alertDialog.dismiss();
        dialogListener.denyClicked();
      }
    });
    alertDialog.setCancelable(false);
    alertDialog.show();
  }

  public boolean isBackgroundOn() {
    return BackgroundUtils.isAppInWhiteList(context);
  }

  /**
   * Casts the context to AppCompatActivity, so a non-activity context throws ClassCastException
   * here.
   */
  public void authorizeBackground() {
    BackgroundUtils.putAppInWhitelist((AppCompatActivity) context);
  }

  public boolean checkBackgroundPermissionOn() {
    return BackgroundUtils.isAppInWhiteList(context);
  }


  public boolean isBTOn() {
    // A device without a Bluetooth adapter counts as Bluetooth off.
    return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
  }

  /**
   * Allow turns the adapter on straight away through authorizeBluetooth. Deny shows the Bluetooth
   * error dialog in setup mode, and that dialog's button also calls authorizeBluetooth.
   */
  public void enableBluetooth() {
    createAndShowExplainDialog(Permission.BLUETOOTH, new DialogListener() {
      @Override
      public void allowClicked() {
        authorizeBluetooth();
      }

      @Override
      public void denyClicked() {
        createAndShowError(Permission.BLUETOOTH);
      }
    });
  }

  /**
   * Setup variant: it passes atSetup true, while createAndShowErrorAtRuntime passes false. The
   * flag is only handed to PermissionErrorDialog.newInstance.
   */
  public void createAndShowError(Permission permission) {
    createAndShowErrorDialog(permission, true);
  }

  /**
   * Turns the adapter on through BluetoothAdapter.enable instead of sending an enable intent, and
   * does nothing when it is already enabled.
   */
  public void authorizeBluetooth() {
    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = bluetoothManager.getAdapter();
    if (!adapter.isEnabled()) {
      adapter.enable();
    }
  }

  /**
   * Above P (API 29 and later) the background location permission is checked. On P and below there
   * is no separate background permission, so fine location is checked instead.
   */
  public boolean checkBgdPositionGranted() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
      return checkSinglePermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }
    return checkSinglePermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  public boolean checkFrgPositionGranted() {
    return checkSinglePermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private boolean checkSinglePermissionGranted(String permission) {
    int result = ContextCompat.checkSelfPermission(context, permission);

    if (result == PackageManager.PERMISSION_GRANTED) {
      return true;
    }
    return false;
  }

  /**
   * Needs both a permission and the location service. On API 29 and later the permission is
   * background location; earlier it is coarse location. For example, on API 30 with fine granted
   * and background denied, the result is false even with GPS on.
   */
  public boolean checkPositionAlwaysOn() {

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
        return isPositionOn();
      }
      return false;
    }
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {

      return isPositionOn();
    }

    return false;
  }

  /**
   * Climbs one rung per call: fine location, then background location (API 29 and later), then the
   * location service. When fine or background would show a rationale (denied before), app settings
   * open instead of a new request. When everything is already in place, the activity's
   * onRequestPermissionsResult is called with REQUEST_PERMISSION_POSITION_BGD and a single GRANTED
   * entry, so its result handling runs as if the user had just granted.
   */
  public void requestPositionPermission() {
    // From R on, fine and background are asked for in separate requests. A later call reaches the
    // background step once fine has been granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (context.checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(((AppCompatActivity) context), Manifest.permission.ACCESS_FINE_LOCATION))
          ((AppCompatActivity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_POSITION);
        else {
          gotoAppSetting();
        }
      } else if (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(((AppCompatActivity) context), Manifest.permission.ACCESS_BACKGROUND_LOCATION))
          ((AppCompatActivity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_POSITION_BGD);
        else {
          gotoAppSetting();
        }
      } else if (!isPositionOn())
        goToEnablePositionSettings();
      else {
        ((AppCompatActivity) context).onRequestPermissionsResult(REQUEST_PERMISSION_POSITION_BGD, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // On Q, both permissions go into one request while fine is missing; only background is
      // requested once fine is granted.
      if (context.checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(((AppCompatActivity) context), Manifest.permission.ACCESS_FINE_LOCATION))
          ((AppCompatActivity) context).requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_POSITION);
        else {
          gotoAppSetting();
        }
      } else if (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(((AppCompatActivity) context), Manifest.permission.ACCESS_BACKGROUND_LOCATION))
          ((AppCompatActivity) context).requestPermissions(new String[]{ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_POSITION_BGD);
        else {
          gotoAppSetting();
        }
      } else if (!isPositionOn()){
        goToEnablePositionSettings();
      }
      else {
        ((AppCompatActivity) context).onRequestPermissionsResult(REQUEST_PERMISSION_POSITION_BGD, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      // From M to P there is no background permission, so only fine location is requested.
      if (context.checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        if (!ActivityCompat.shouldShowRequestPermissionRationale(((AppCompatActivity) context), Manifest.permission.ACCESS_FINE_LOCATION))
          ((AppCompatActivity) context).requestPermissions(new String[]{ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_POSITION);
        else {
          gotoAppSetting();
        }
      } else if (!isPositionOn())
        goToEnablePositionSettings();
      else {
        ((AppCompatActivity) context).onRequestPermissionsResult(REQUEST_PERMISSION_POSITION_BGD, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
      }
    } else {

      // Below M there are no runtime permissions to ask for, so only the location service is
      // checked.
      if (!isPositionOn())
        goToEnablePositionSettings();
      else {
        ((AppCompatActivity) context).onRequestPermissionsResult(REQUEST_PERMISSION_POSITION_BGD, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
      }
    }
  }


  /**
   * Either provider is enough. For example, GPS off with network location on returns true.
   */
  public boolean isPositionOn() {
    final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
      return true;
    else
      return false;
  }

  /**
   * The request code is REQUEST_PERMISSION_POSITION (3), so onActivityResult sees the
   * return from location settings under that code.
   */
  public void goToEnablePositionSettings() {
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    ((AppCompatActivity) context).startActivityForResult(intent, REQUEST_PERMISSION_POSITION);
  }

  /**
   * With fine granted, the flow moves on to the background step with requested set to true, so
   * that step shows an error dialog instead of requesting again. Without fine and with a rationale
   * due, the POSITION error dialog is shown, in setup or runtime form according to atSetup.
   * Otherwise fine is requested.
   */
  public void handlePermissionForegroundPosition(boolean atSetup) {

    if (ContextCompat.checkSelfPermission((AppCompatActivity) context, ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      handlePermissionBackgroundPosition(atSetup, true);
    } else {

      if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, ACCESS_FINE_LOCATION)) {
        if (atSetup) {
          createAndShowError(Permission.POSITION);
        } else {
          createAndShowErrorAtRuntime(Permission.POSITION);
        }
      } else {
        // From R on, the system ignores a request for fine and background location together, so
        // fine location is asked for alone and background follows once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
          ((AppCompatActivity) context).requestPermissions(new String[]{ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_POSITION);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
          ((AppCompatActivity) context).requestPermissions(new String[]{ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_POSITION);
      }
    }
  }

  /**
   * Does nothing below Q. With background granted, only the location service is checked, and the
   * POSITION_OFF error dialog appears when it is off; with the service on, nothing happens.
   */
  public void handlePermissionBackgroundPosition(boolean atSetup, boolean requested) {


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {

        if (!isPositionOn()) {
          if (atSetup) {
            createAndShowError(Permission.POSITION_OFF);

          } else {
            createAndShowErrorAtRuntime(Permission.POSITION_OFF);
          }
        }

      } else {

        // A new request for fine and background location (background alone from R on, as the
        // system ignores the pair there) is made only when a rationale would be shown and the
        // caller has not just requested it. Otherwise the POSITION_BGD error dialog is shown,
        // which prevents a request loop after a denial.
        if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, ACCESS_BACKGROUND_LOCATION) && !requested) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ((AppCompatActivity) context).requestPermissions(new String[]{ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_POSITION_BGD);
          else
            ((AppCompatActivity) context).requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_POSITION);
        } else {
          if (atSetup) {
            createAndShowError(Permission.POSITION_BGD);
          } else {
            createAndShowErrorAtRuntime(Permission.POSITION_BGD);
          }

        }

      }
    }
  }


  /**
   * Notifications are not requested here. Above M (API 24 and later), when they are off, the
   * NOTIFICATION error dialog is shown, and its button opens this app's notification settings. On
   * M and below this is a no-op.
   */
  public void authorizeNotification() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

      if (!isNotificationEnabled()) {
        createAndShowError(Permission.NOTIFICATION);
      }

    }
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. EXTRA_APP_PACKAGE opens
   * the page for this package.
   */
  public void showSettingToShowNotificationEnabled() {
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    context.startActivity(intent);
  }

  /**
   * Before M there is no policy access to grant, so it counts as granted.
   */
  public boolean isDoNotDisturbPermissionEnabled() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return true;
    else {
      final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      return notificationManager.isNotificationPolicyAccessGranted();
    }
  }

  /**
   * Opens the policy access screen with code 4, so the return arrives under
   * REQUEST_PERMISSION_NOTIFICATION.
   */
  private void requestDoNotDisturbPermission() {
    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
    ((AppCompatActivity) context).startActivityForResult(intent, REQUEST_PERMISSION_NOTIFICATION);
  }

  /**
   * Before Q activity recognition is not a runtime permission, so it counts as granted.
   */
  public boolean isActivityRecognitionOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
        return true;
      }
    } else {
      return true;
    }
    return false;
  }

  /**
   * Nothing happens below Q or when already granted. After an earlier denial (rationale due), the
   * MOTIONS error dialog with its settings and not-now buttons is shown; otherwise the system
   * request is made with REQUEST_PERMISSION_MOTIONS.
   */
  public void requireActivityRecognitionPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED
          ) {
        if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, Manifest.permission.ACTIVITY_RECOGNITION)) {
          createAndShowError(Permission.MOTIONS);
        } else
          ((AppCompatActivity) context).requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, REQUEST_PERMISSION_MOTIONS);
      }
    }
  }

  /**
   * Before M contacts access is granted at install, so it counts as on.
   */
  public boolean isContactPermissionOn() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      return true;
    else {
      return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
    }
  }
  /**
   * Same pattern as activity recognition, with the CONTACTS error dialog and
   * REQUEST_PERMISSION_CONTACTS.
   */
  public void requireContactsPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
          ) {
        if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, Manifest.permission.READ_CONTACTS)) {
          createAndShowError(Permission.CONTACTS);
        } else
          ((AppCompatActivity) context).requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSION_CONTACTS);
      }
    }
  }

  /**
   * Reflects the app-level notification switch in system settings.
   */
  public boolean isNotificationEnabled() {
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  /**
   * The package URI built from getPackageName selects this app's details page, and
   * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context.
   */
  public void gotoAppSetting() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
    intent.setData(uri);
    context.startActivity(intent);
  }

  public void createAndShowErrorAtRuntime(Permission permission) {
    createAndShowErrorDialog(permission, false);
  }

  public Permission getLastPermission(){
    return lastPermission;
  }

  /**
   * True only if the latest createAndShowErrorDialog call got the dialog shown.
   */
  public boolean isDialog_showed() {
    return dialog_showed;
  }

  /**
   * Dismisses any previous error dialog, builds a new one with its title, message, button text,
   * image and button listener according to p, shows it as non-cancelable, then records p. Only one
   * error dialog exists at a time because the static field is overwritten.
   */
  public void createAndShowErrorDialog(Permission p, boolean atSetup) {
    String message = "";
    String title = "";
    String buttonText = "";
    // Any exception from dismissing the old dialog is swallowed, so building the new one still
    // goes ahead.
    if (dialogFragment != null) {
      try {
        dialogFragment.dismiss();
      } catch (Exception ex) {
      }
      dialog_showed = false;
    }
    switch (p) {
      case BLUETOOTH:
        title = context.getString(R.string.authorization_bluetooth_title);
        message = context.getString(R.string.authorization_bluetooth_message);
        buttonText = context.getString(R.string.authorization_denied_bluetooth_button);
        dialogFragment = PermissionErrorDialog.newInstance(title, message, buttonText, R.drawable.bluetooth_control_img, atSetup, false, null);
        dialogFragment.setButtonListener(new ButtonListener() {
          @Override
          public void onButtonClicked(View view) {
            authorizeBluetooth();
          }
        });
        break;

      case MOTIONS:
        title = context.getString(R.string.authorization_motion_title);
        message = context.getString(R.string.authorization_motion_message);
        buttonText = context.getString(R.string.cta_motion_enable);
        // MOTIONS and CONTACTS pass true and a not-now label to newInstance; the other cases pass
        // false and null.
        dialogFragment = PermissionErrorDialog.newInstance(title, message, buttonText, R.drawable.motion_error_icons, atSetup, true, context.getString(R.string.cta_motion_not_now));
        dialogFragment.setButtonListener(new ButtonListener() {
          @Override
          public void onButtonClicked(View view) {
            // The two buttons are told apart by the view tag "NOT_NOW". Not now feeds a DENIED
            // result, with null permissions, into the activity under REQUEST_PERMISSION_MOTIONS,
            // so the decline reaches the same handler as a system refusal. The other button opens
            // app settings.
            if (view.getTag() == "NOT_NOW") {
              ((AppCompatActivity) context).onRequestPermissionsResult(REQUEST_PERMISSION_MOTIONS, null, new int[]{PackageManager.PERMISSION_DENIED});
            } else {
              gotoAppSetting();
            }
          }
        });
        break;


      case NOTIFICATION:
        title = context.getString(R.string.authorization_notification_title);
        message = context.getString(R.string.authorization_notification_message);
        buttonText = context.getString(R.string.authorization_notification_button);
        dialogFragment = PermissionErrorDialog.newInstance(title, message, buttonText, R.drawable.notification_image_error, atSetup, false, null);
        dialogFragment.setButtonListener(new ButtonListener() {
          @Override
          public void onButtonClicked(View view) {
            // The outer instance is named explicitly because this runs inside an anonymous
            // ButtonListener.
            PermissionUtilities.this.showSettingToShowNotificationEnabled();
          }
        });
        break;

      case CONTACTS:
        title = context.getString(R.string.authorization_contacts_title);
        message = context.getString(R.string.authorization_contacts_message);
        buttonText = context.getString(R.string.cta_contacts_enable);
        dialogFragment = PermissionErrorDialog.newInstance(title, message, buttonText, R.drawable.contacts_error_icon, atSetup, true, context.getString(R.string.cta_contacts_not_now));
        dialogFragment.setButtonListener(new ButtonListener() {
          @Override
          public void onButtonClicked(View view) {
            // Same split as for MOTIONS, but the decline is reported under
            // REQUEST_PERMISSION_CONTACTS.
            if (view.getTag() == "NOT_NOW") {
              ((AppCompatActivity) context).onRequestPermissionsResult(REQUEST_PERMISSION_CONTACTS, null, new int[]{PackageManager.PERMISSION_DENIED});
            } else {
              gotoAppSetting();
            }
          }
        });
        break;

      case POSITION:
        title = context.getString(R.string.authorization_location_title);
        message = context.getString(R.string.authorization_location_message);
        buttonText = context.getString(R.string.authorization_location_button);
        dialogFragment = PermissionErrorDialog.newInstance(title, message, buttonText, R.drawable.position_always, atSetup, false, null);
        dialogFragment.setButtonListener(new ButtonListener() {
          @Override
          public void onButtonClicked(View view) throws RuntimeException {

            // Below M the button does nothing. With fine already granted, it opens app settings;
            // otherwise it requests fine location, whether or not a rationale is due.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

              if (((AppCompatActivity) context).checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(((AppCompatActivity) context), Manifest.permission.ACCESS_FINE_LOCATION)) {

                  if (!checkSinglePermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // On P and below there is no background permission, and from R on it must be
                    // asked for alone, so the pair is requested only on Q. For example, API 29
                    // fails both tests and asks for fine and background together.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                      ((AppCompatActivity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_POSITION);
                    } else
                      ((AppCompatActivity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_POSITION);

                  } else {
                    gotoAppSetting();
                  }

                } else {

                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    ((AppCompatActivity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_POSITION);
                  } else
                    ((AppCompatActivity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_POSITION);

                }

              } else {
                gotoAppSetting();
              }
            }
          }
        });
        break;

      case POSITION_BGD:
        title = context.getString(R.string.authorization_location_title);
        message = context.getString(R.string.authorization_location_message);
        buttonText = context.getString(R.string.authorization_location_button);
        dialogFragment = PermissionErrorDialog.newInstance(title, message, buttonText, R.drawable.position_always, atSetup, false, null);
        dialogFragment.setButtonListener(new ButtonListener() {
          @Override
          public void onButtonClicked(View view) {


            // When background is missing and no rationale would be shown, app settings open. When
            // a rationale is due, background alone is requested under
            // REQUEST_PERMISSION_POSITION_BGD.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

              if (((AppCompatActivity) context).checkSelfPermission(ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (!((AppCompatActivity) context).shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                  gotoAppSetting();
                } else {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    context.getPackageManager().getBackgroundPermissionOptionLabel();
                  }
                  ((AppCompatActivity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_POSITION_BGD);
                }
              }
            }
            // Unlike the other cases, this dialog dismisses itself after every click.
            dialogFragment.dismiss();
          }
        });
        break;
      case POSITION_OFF:
        title = context.getString(R.string.authorization_poweroff_location_title);
        message = context.getString(R.string.authorization_poweroff_location_message);
        buttonText = context.getString(R.string.authorization_poweroff_button);
        dialogFragment = PermissionErrorDialog.newInstance(title, message, buttonText, R.drawable.location_control_img, atSetup, false, null);
        dialogFragment.setButtonListener(new ButtonListener() {
          @Override
          public void onButtonClicked(View view) {
            // Settings come back through onActivityResult under REQUEST_PERMISSION_POSITION.
            goToEnablePositionSettings();
          }
        });
        break;
      // BACKGROUND is the enum value that lands here.
      default:
        throw new IllegalStateException("Unexpected value: " + p);
    }
    // Not cancelable, so the dialog's own button is the way out.
    dialogFragment.setCancelable(false);
    // If show throws IllegalStateException, for example once the activity has saved its state, the
    // exception is swallowed and dialog_showed stays false.
    try {
      dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "PermissionError");
      dialog_showed = true;
    } catch (IllegalStateException ex) {

    }
    // Set even when show failed, so getLastPermission names the last dialog built, not necessarily
    // one the user saw.
    this.lastPermission = p;
  }
}
