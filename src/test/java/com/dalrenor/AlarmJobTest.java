/*
 * Robolectric tests of the on-board alarm on the detail screen. setUp signs a user up, activates
 * one pad in the local backend, lets a FakePad connect and report on-board, then opens
 * TataDetailActivity on it. Each test then disconnects the pad or writes an alert into the device
 * database, and checks the status fragment, the notifications, the alarm player and the backend
 * event log. There are two ways in: the phone's own pre-alarm timer, run by hand through
 * reflection in alarmTimerFires, or an alert written as the backend would write it, in
 * remoteAlert.
 */
package com.dalrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.ui.statusFragment.DisconnectedHardAlertFragment;
import com.dalrenor.ui.statusFragment.DisconnectedOnBoardFragment;
import com.dalrenor.ui.statusFragment.DisconnectedSoftAlertFragment;
import com.dalrenor.ui.statusFragment.DisconnectedTataSleepFragment;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.solvano.corebt.HardwareType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import localbackend.LocalBackend;

/** M3 and M4: the child-left-on-board alarm, raised on the phone or by the backend, and stopped. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {

    /**
     * Used both as the FakePad's serial and in every device database path.
     */
    private static final String SERIAL = "PAD100002";

    private TataApp app;
    private FakePad pad;
    private Tata tata;
    private TataDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = TataApp.getApplication();
        // Location permissions and the GPS provider are set before any device work starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.signUp("ada@example.com", "secret12", "Ada");
        TestSupport.activateDevice(SERIAL);
        // The device's display name is written into the device database before the list is
        // watched.
        deviceRef("tataList/" + SERIAL + "/clearData/name").setValue("Mia");
        pad = new FakePad("C0:DE:00:00:10:02", HardwareType.PAD).serial(SERIAL);
        ArrayList<Tata> list = TestSupport.watchDevices();
        tata = list.get(0);
        pad.advertise();
        // A non-null firmware is the sign that the pad has connected and been read; the on-board
        // notice is sent only after that.
        TestSupport.waitFor("the pad connected", () -> tata.getFirmware() != null);
        TestSupport.notifyOnBoard(pad, 3);
        // Casting to Parcelable picks the Parcelable overload of putExtra; the activity reads the
        // TATA and LIST_TATA extras.
        Intent intent = new Intent(app, TataDetailActivity.class).putExtra("TATA", (Parcelable) tata)
                .putParcelableArrayListExtra("LIST_TATA", list);
        detail = Robolectric.buildActivity(TataDetailActivity.class, intent).setup().get();
    }

    @Test
    public void childLeftOnBoardRaisesThePreAlarmThenTheAlarmWithItsSound() throws Exception {
        // Losing the link while the child is on board first gives the pre-alarm: the on-board
        // status fragment and a new foreground notification title.
        pad.disconnect();
        TestSupport.waitFor("the pre-alarm", () -> statusFragment() instanceof DisconnectedOnBoardFragment);
        assertEquals(app.getString(R.string.not_title_disc_onboard, "Tata"), title(NotificationMng.FG_ID));

        // Runs the timer by hand instead of waiting for it; the alert that follows has code 1 and
        // shows the soft-alert fragment.
        alarmTimerFires();
        assertEquals(1, tata.getCurrentAlert().getAlertCode());
        assertTrue(statusFragment() instanceof DisconnectedSoftAlertFragment);
        assertEquals(app.getString(R.string.warning_not_title), title(NotificationMng.alarmId));
        assertTrue(NotificationMng.getInstance().mMediaPlayer.isPlaying());
        // Events reach the log asynchronously, so the test waits for two of them before checking
        // their order: scheduled first, then sent.
        TestSupport.waitFor("the alarm events logged", () -> LocalBackend.eventLog().size() >= 2);
        assertTrue(LocalBackend.eventLog().get(0).contains("\"first_level_alarm_scheduled\""));
        assertTrue(LocalBackend.eventLog().get(1).contains("\"first_alarm_sent\""));
    }

    @Test
    public void remoteAlertRaisesTheAlarmAndEscalatesToTheHardAlert() throws Exception {
        pad.disconnect();
        TestSupport.waitFor("the pre-alarm", () -> statusFragment() instanceof DisconnectedOnBoardFragment);
        // Each timestamp lies a little ahead of now, and code 2 following code 1 moves the screen
        // from the soft alert to the hard alert.
        remoteAlert(1, System.currentTimeMillis() + 1000);
        TestSupport.waitFor("the remote alarm", () -> statusFragment() instanceof DisconnectedSoftAlertFragment);
        assertEquals(app.getString(R.string.warning_not_title), title(NotificationMng.alarmId));
        assertTrue(NotificationMng.getInstance().mMediaPlayer.isPlaying());
        TestSupport.waitFor("the alert logged", () -> String.join("", LocalBackend.eventLog()).contains("\"alarm_changed_received\""));

        remoteAlert(2, System.currentTimeMillis() + 2000);
        TestSupport.waitFor("the hard alert", () -> statusFragment() instanceof DisconnectedHardAlertFragment);
    }

    @Test
    public void alertScreenButtonStopsTheAlarmThroughTheBackend() throws Exception {
        raiseAlarm();
        // The status fragment's alert button sends the stop to the backend.
        statusFragment().getView().findViewById(R.id.button_alert).performClick();
        TestSupport.waitFor("the stop logged", () -> String.join("", LocalBackend.eventLog()).contains("\"stop_alarm_success\""));
        // A stopped alert is written back as alertCode -1, the player is released to null, and the
        // screen falls back to the sleep fragment.
        assertEquals(-1L, deviceRef("tata2sessions/" + SERIAL + "/alert/alertCode").readNow());
        assertNull(NotificationMng.getInstance().mMediaPlayer);
        assertTrue(statusFragment() instanceof DisconnectedTataSleepFragment);
    }

    @Test
    public void stopRefusedByTheBackendShowsTheErrorAndLogsIt() throws Exception {
        raiseAlarm();
        // The device app's session has ended: the backend refuses the call.
        com.google.firebase.auth.FirebaseAuth.getInstance(TataFirebaseRepository.getInstance(app).getDeviceApp()).signOut();
        Button stop = statusFragment().getView().findViewById(R.id.button_alert);
        stop.performClick();
        TestSupport.waitFor("the failure logged", () -> String.join("", LocalBackend.eventLog()).contains("\"stop_alarm_failure\""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.mustconnection2internet), shadowOf(dialog).getMessage().toString());
        // The button stays disabled while the error dialog is up and comes back only after its
        // neutral button is pressed. The alert keeps code 1 because nothing was stopped.
        assertFalse(stop.isEnabled());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertTrue(stop.isEnabled());
        assertEquals(1, tata.getCurrentAlert().getAlertCode());
    }

    @Test
    public void dismissingTheAlarmNotificationStopsTheSound() throws Exception {
        raiseAlarm();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the notification's delete intent does what a swipe-away does, and it must
        // release the player.
        shadowOf(manager).getNotification(NotificationMng.alarmId).deleteIntent.send();
        TestSupport.idle();
        assertNull(NotificationMng.getInstance().mMediaPlayer);
    }

    @Test
    public void soundThatCannotBeOpenedStillLeavesTheAlarmShown() throws Exception {
        // Players keep a real player's state rules; the sound resource cannot be opened.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Opening this data source throws IOException, yet the alarm notification must still
        // appear, with a player that is not playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, alarmSound()), new IOException("no sound"));
        raiseAlarm();
        assertEquals(app.getString(R.string.warning_not_title), title(NotificationMng.alarmId));
        assertFalse(NotificationMng.getInstance().mMediaPlayer.isPlaying());
    }

    @Test
    public void aPlaybackErrorLeavesTheNextAlarmItsSound() throws Exception {
        raiseAlarm();
        MediaPlayer failed = NotificationMng.getInstance().mMediaPlayer;
        // The current player reports an error, and the next createAlarmNotification must build a
        // player that plays.
        shadowOf(failed).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        NotificationMng.getInstance().createAlarmNotification("Mia", SERIAL);
        assertTrue(NotificationMng.getInstance().mMediaPlayer.isPlaying());
    }

    @Test
    public void cancelledAlertAndContactsListenersListenAgainAfterTheirRetry() throws Exception {
        // Reads the static ref2listener map by reflection to reach the listeners on the Tata's
        // alert and contacts references; each is then cancelled with PERMISSION_DENIED.
        Map<DatabaseReference, ValueEventListener> listeners = ReflectionHelpers.getStaticField(Tata.class, "ref2listener");
        DatabaseError denied = ReflectionHelpers.callConstructor(DatabaseError.class,
                ReflectionHelpers.ClassParameter.from(int.class, DatabaseError.PERMISSION_DENIED),
                ReflectionHelpers.ClassParameter.from(String.class, "Permission denied"));
        listeners.get(ReflectionHelpers.getField(tata, "mAlertReference")).onCancelled(denied);
        listeners.get(ReflectionHelpers.getField(tata, "mContactsReference")).onCancelled(denied);
        // Twenty seconds of advanced time must cover the retry, or the two checks below fail.
        TestSupport.advance(Duration.ofSeconds(20));

        remoteAlert(1, System.currentTimeMillis() + 1000);
        TestSupport.waitFor("the alert received", () -> String.join("", LocalBackend.eventLog()).contains("\"alarm_changed_received\""));
        Map<String, Object> contact = new HashMap<>();
        contact.put("name", "Nonna");
        // Contacts are written to the primary database, while alerts and device data use the
        // secondary one through deviceRef.
        TataFirebaseRepository.getInstance(app).getPrimaryDB().getReference("tata2contact/" + SERIAL + "/contacts/c1").setValue(contact);
        TestSupport.idle();
        // The new contact reaches the Tata's contacts map only if the contacts listener was
        // attached again.
        assertEquals(contact, ((Map<?, ?>) ReflectionHelpers.getField(tata, "contacts")).get("c1"));
    }

    private void raiseAlarm() throws Exception {
        pad.disconnect();
        TestSupport.waitFor("the pre-alarm", () -> statusFragment() instanceof DisconnectedOnBoardFragment);
        alarmTimerFires();
    }

    private Uri alarmSound() {
        // Builds an android.resource URI from the package name and a resource id. It must match
        // the data source the alarm's player opens for addException to take effect.
        return Uri.parse("android.resource://" + app.getPackageName() + "/2131755009");
    }

    /** The pre-alarm's timer (a java.util.Timer, 3 minutes of real time) fires. */
    private void alarmTimerFires() {
        ((Runnable) ReflectionHelpers.getField(ReflectionHelpers.getField(tata, "tataMessageLogic"), "alarmTask")).run();
        TestSupport.idle();
    }

    /** The backend writes the device's alert, as it does when its own timers raise one. */
    private static void remoteAlert(int code, long timestamp) {
        Map<String, Object> alert = new HashMap<>();
        alert.put("alertCode", code);
        // alertTime is in seconds and firebaseTimestamp in milliseconds, so a timestamp of 5000 ms
        // gives an alertTime of 5. The execution id differs for each code.
        alert.put("alertTime", timestamp / 1000);
        alert.put("executionId", "exec-" + code);
        alert.put("firebaseTimestamp", timestamp);
        deviceRef("tata2sessions/" + SERIAL + "/alert").setValue(alert);
    }

    private Fragment statusFragment() {
        // Returns whatever fragment the detail screen holds in status_tata_frame at that moment,
        // which changes as the alert moves on.
        return detail.getSupportFragmentManager().findFragmentById(R.id.status_tata_frame);
    }

    private String title(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // Null when no notification with that id has been posted.
        return notification != null ? notification.extras.getString(Notification.EXTRA_TITLE) : null;
    }

    private static DatabaseReference deviceRef(String path) {
        // Device data lives in the secondary database.
        return TataFirebaseRepository.getInstance(TataApp.getApplication()).getSecondaryDB().getReference(path);
    }
}
