/*
 * Drives the setup permission activity under Robolectric, with Bluetooth and notifications
 * switched off before the activity is built so that each mandatory step starts out missing. The
 * helpers play the user's part: answering the system permission prompt, coming back from a
 * settings screen through a pause and a resume, and moving the clock past the delayed step
 * transition. The tests check the step order (Bluetooth, location, notifications, contacts,
 * motion, background), that satisfied steps are skipped, and that refused contacts or motion steps
 * still lead to setup. They also check that delayed transitions start nothing once the activity is
 * destroyed. Every step is entered by clicking the intro button, and its prompt or dialog appears
 * only after the clock has moved by SYSTEM_ALERT_DELAY.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalrenor.TestSupport;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.PermissionUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetupPermissionJobTest {

    private Application app;
    private ActivityController<SetupPermissionActivity> controller;
    private SetupPermissionActivity activity;

    @Before
    public void setUp() throws Exception {
        // The reset runs first, so the signup and the shadowed services below apply on top of its
        // state.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signUp("anna@example.com", "secret12", "Anna");
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth and notifications are turned off before setup() builds the activity, so the
        // activity sees these steps as missing when it starts; mandatoryStepsDone turns them back
        // on in the tests that want them skipped.
        shadowOf(adapter).setEnabled(false);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // setup() takes the activity through create, start and resume, so the intro screen is live
        // when a test begins.
        controller = Robolectric.buildActivity(SetupPermissionActivity.class, new Intent()).setup();
        activity = controller.get();
    }

    /**
     * Reads the current step's title, which is how the tests tell which step is on screen.
     */
    private String stepTitle() {
        return ((TextView) activity.findViewById(R.id.permission_title)).getText().toString();
    }

    /** The user answers the system's permission prompt with Allow. */
    private void allowSystemPrompt() {
        answerSystemPrompt(PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Takes the last request the shadow recorded and gives the same answer for every permission in
     * it, then hands the result to the activity with the request's own code, just as the system
     * callback would.
     */
    private void answerSystemPrompt(int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The grant is registered before the result is delivered, so the activity's own
            // permission check inside the callback agrees with the answer; a denial grants nothing
            // and leaves earlier grants as they were.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Lets the activity's reaction to the answer run before the caller asserts.
        TestSupport.idle();
    }

    /** Bluetooth on, notifications on, location always allowed and on, battery exemption given. */
    private void mandatoryStepsDone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** The user comes back from a system settings screen. */
    private void backFromSettings() {
        // Gives the activity the pause and resume pair it gets when a settings screen closes,
        // which is when it sees the setting the test just changed.
        controller.pause().resume();
        TestSupport.idle();
    }

    /** The step's check mark and the next step, about four seconds after a step is satisfied. */
    private void stepDone() {
        // Two delayed transitions have to run, so the clock moves twice the delay plus a 100 ms
        // margin; for a delay of D ms that is 2·D + 100 ms.
        TestSupport.advance(Duration.ofMillis(2 * SetupPermissionActivity.SYSTEM_ALERT_DELAY + 100));
    }

    @Test
    public void walksThroughTheSixStepsToSetup() {
        // The intro button starts the first step that is still missing; here every step is
        // missing, so Bluetooth comes first.
        activity.findViewById(R.id.authorization_intro_button).performClick();
        TestSupport.idle();

        assertEquals(activity.getString(R.string.authorization_bluetooth_title), stepTitle());
        // The step's system dialog appears only after SYSTEM_ALERT_DELAY, so the clock is moved by
        // exactly that much before the dialog is read.
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The step completes on the Bluetooth state-changed broadcast, which the test sends by
        // hand with STATE_ON after the adapter reports enabled.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        stepDone();

        assertEquals(activity.getString(R.string.authorization_location_title), stepTitle());
        // The GPS provider is switched on before the prompt, so the location services check passes
        // and only the permissions are still missing.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        // Fine location is asked for alone; background location is then allowed in the settings.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Allowing fine location alone leaves background location missing, so the error dialog
        // appears and its button leads to the app details settings.
        allowSystemPrompt();
        PermissionUtilities.getInstance(activity).getDialogError().getDialog().findViewById(R.id.button_permission_error).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        backFromSettings();
        stepDone();

        assertEquals(activity.getString(R.string.authorization_notification_title), stepTitle());
        // The notification step shows no system prompt: its error dialog appears directly and
        // sends the user to the app's notification settings.
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        DialogFragment error = PermissionUtilities.getInstance(activity).getDialogError();
        error.getDialog().findViewById(R.id.button_permission_error).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        backFromSettings();
        stepDone();

        assertEquals(activity.getString(R.string.authorization_contacts_title), stepTitle());
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        allowSystemPrompt();
        stepDone();

        assertEquals(activity.getString(R.string.authorization_motion_title), stepTitle());
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        allowSystemPrompt();
        stepDone();

        assertEquals(activity.getString(R.string.authorization_background_title), stepTitle());
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        // The background step opens the battery optimization request screen instead of a
        // permission prompt.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        backFromSettings();
        stepDone();

        // After the sixth step the activity starts SetupActivity and finishes itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedStepsAreSkippedAndARefusedOptionalStepDoesNotBlock() {
        // With every mandatory step already satisfied, the intro button jumps straight to
        // contacts.
        mandatoryStepsDone();
        activity.findViewById(R.id.authorization_intro_button).performClick();
        assertEquals(activity.getString(R.string.authorization_contacts_title), stepTitle());
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        answerSystemPrompt(PackageManager.PERMISSION_DENIED);
        // A denial moves on to the next step, asserted right after the answer without the stepDone
        // wait.
        assertEquals(activity.getString(R.string.authorization_motion_title), stepTitle());
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        answerSystemPrompt(PackageManager.PERMISSION_DENIED);
        // Refusing motion as well still ends in SetupActivity.
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWhileAStepIsDoneStartsNothingAfterwards() {
        mandatoryStepsDone();
        // Motion is granted ahead of time, so once contacts is allowed the only delayed action
        // left is starting SetupActivity.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        activity.findViewById(R.id.authorization_intro_button).performClick();
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        allowSystemPrompt();
        // Clears the intents recorded so far, so the null check below looks only at what happens
        // after destruction.
        shadowOf(activity).clearNextStartedActivities();
        // The activity is destroyed before the delay has passed, and moving the clock afterwards
        // must launch nothing.
        controller.pause().stop().destroy();
        stepDone();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nextStepIsInPlaceWhenTheUserComesBackDuringTheWait() {
        mandatoryStepsDone();
        activity.findViewById(R.id.authorization_intro_button).performClick();
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        allowSystemPrompt();
        // The activity is stopped while the delay runs; the clock moves with it in the background,
        // and the motion step must be showing when it comes back.
        controller.pause().stop();
        stepDone();
        controller.start().resume();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.authorization_motion_title), stepTitle());
    }

    @Test
    public void backgroundLocationRefusedOnceIsAskedForAlone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location is already granted and the rationale flag is set for background location,
        // so the location step asks for background location alone.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(R.id.authorization_intro_button).performClick();
        assertEquals(activity.getString(R.string.authorization_location_title), stepTitle());
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        allowSystemPrompt();
        stepDone();
        assertEquals(activity.getString(R.string.authorization_notification_title), stepTitle());
    }

    @Test
    public void positionRequestWithEverythingGrantedCompletesTheStep() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.findViewById(R.id.authorization_intro_button).performClick();
        assertEquals(activity.getString(R.string.authorization_location_title), stepTitle());
        // Everything the location step needs is granted before the request, so calling
        // requestPositionPermission completes the step without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PermissionUtilities.getInstance(activity).requestPositionPermission();
        stepDone();
        assertEquals(activity.getString(R.string.authorization_notification_title), stepTitle());
    }

    @Test
    public void bluetoothTurnedOffAfterACheckIsMissingAgain() {
        mandatoryStepsDone();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACTIVITY_RECOGNITION);
        PermissionUtilities permissions = PermissionUtilities.getInstance(activity);
        // allPermissionGranted is asked twice; the second answer reflects Bluetooth being turned
        // off between the calls, so the result is not kept from the first check.
        assertTrue(permissions.allPermissionGranted());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(permissions.allPermissionGranted());
    }

    @Test
    public void aRefusedLocationShowsItsErrorAndStaysOnTheStep() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.findViewById(R.id.authorization_intro_button).performClick();
        assertEquals(activity.getString(R.string.authorization_location_title), stepTitle());
        TestSupport.advance(Duration.ofMillis(SetupPermissionActivity.SYSTEM_ALERT_DELAY));
        // Denying location shows the error dialog with the location title; ten seconds later the
        // activity is still on this step and not finishing.
        answerSystemPrompt(PackageManager.PERMISSION_DENIED);
        DialogFragment error = PermissionUtilities.getInstance(activity).getDialogError();
        assertTrue(error.isAdded());
        assertEquals(activity.getString(R.string.authorization_location_title),
                ((TextView) error.getDialog().findViewById(R.id.title_permission_error)).getText().toString());
        TestSupport.advance(Duration.ofSeconds(10));
        assertEquals(activity.getString(R.string.authorization_location_title), stepTitle());
        assertFalse(activity.isFinishing());
    }
}
