/*
 * Tests how the app reacts when Bluetooth, location or the network is switched off and on. setUp
 * grants location permissions, turns location on, signs up, activates PAD100001 with a name,
 * creates a fake pad whose serial read answers that id, and watches the device list. The
 * bluetooth, location and network helpers change the shadowed system state, tell the app through
 * broadcasts or network callbacks, then idle the looper so the app has reacted before the
 * assertions. The tests cover the permission error dialog on the detail screen and its survival
 * through recreation, the background Bluetooth-off notification and reconnect, and the offline
 * banner.
 */
package com.dalrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.ui.dialog.PermissionErrorDialog;
import com.solvano.corebt.HardwareType;
import com.solvano.corebt.receiver.BluetoothChangeCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** M6: Bluetooth, location and the network switched off and on. */
@RunWith(RobolectricTestRunner.class)
public class StatusChangesJobTest {

    private TataApp app;
    private BluetoothAdapter adapter;
    private FakePad pad;
    /**
     * Filled by watchDevices; element 0 is the activated pad that the detail screen opens.
     */
    private ArrayList<Tata> list;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = TataApp.getApplication();
        // Fine and background location are granted, so the only errors left are the switches
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        location(true);
        TestSupport.signUp("ada@example.com", "secret12", "Ada");
        TestSupport.activateDevice("PAD100001");
        TataFirebaseRepository.getInstance(app).getSecondaryDB().getReference("tataList/PAD100001/clearData/name").setValue("Leo");
        // The serial read returns the activated id rather than the default "SN-" serial.
        pad = new FakePad("C0:DE:00:00:10:01", HardwareType.PAD).serial("PAD100001");
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        list = TestSupport.watchDevices();
    }

    @Test
    public void bluetoothOrLocationOffShowsItsErrorDialogOnTheDetailScreenUntilItIsBackOn() throws Exception {
        TataDetailActivity detail = openDetail().get();
        bluetooth(false);
        assertEquals(app.getString(R.string.authorization_bluetooth_title), errorDialogTitle(detail));
        bluetooth(true);
        // Null means no fragment with the PermissionError tag remains, so the dialog was
        // dismissed.
        assertNull(errorDialogTitle(detail));
        location(false);
        assertEquals(app.getString(R.string.authorization_poweroff_location_title), errorDialogTitle(detail));
        location(true);
        assertNull(errorDialogTitle(detail));
    }

    @Test
    public void errorDialogKeepsItsTextsWhenTheScreenIsRecreated() throws Exception {
        ActivityController<TataDetailActivity> controller = openDetail();
        bluetooth(false);
        // Destroys and rebuilds the activity; the fragment manager restores the dialog it held.
        controller.recreate();
        TestSupport.idle();
        List<Fragment> restored = new ArrayList<>();
        // Every PermissionError dialog after recreation must still show the Bluetooth title.
        for (Fragment dialog : controller.get().getSupportFragmentManager().getFragments()) {
            if (dialog instanceof PermissionErrorDialog) {
                TextView title = dialog.requireView().findViewById(R.id.title_permission_error);
                assertEquals(app.getString(R.string.authorization_bluetooth_title), title.getText().toString());
                restored.add(dialog);
            }
        }
        // The re-created dialog, under the one the new screen shows, can still be closed.
        restored.get(0).requireView().findViewById(R.id.button_permission_error).performClick();
        TestSupport.idle();
        assertFalse(restored.get(0).isAdded());
    }

    @Test
    public void bluetoothOffInTheBackgroundIsNotifiedAndBackOnTheDroppedPadReconnects() throws Exception {
        pad.advertise();
        // A firmware value shows that the connection got as far as reading the firmware
        // characteristic.
        TestSupport.waitFor("the pad connected", () -> list.get(0).getFirmware() != null);
        bluetooth(false);
        TestSupport.dropLink(pad);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The Bluetooth-off notification is looked up by its id, 17.
        Notification notification = shadowOf(manager).getNotification(17);
        assertEquals(app.getString(R.string.bluetooth_off_title_notify), notification.extras.getString(Notification.EXTRA_TITLE));

        AtomicInteger backOn = new AtomicInteger();
        // Counts Bluetooth-on callbacks, so the test can check that the app hears the switch-on
        // only once.
        app.setListenerOnBluetoothStatusChange(new BluetoothChangeCallback() {
            @Override
            public void bluetoothOnAction() {
                backOn.incrementAndGet();
            }

            @Override
            public void bluetoothOffAction() {
            }
        });
        // The notification's first action is fired, then the test waits until the adapter reports
        // enabled.
        notification.actions[0].actionIntent.send();
        TestSupport.waitFor("Bluetooth on", adapter::isEnabled);
        // The system tells the app once the adapter is on, and the app hears it once.
        bluetooth(true);
        TestSupport.waitFor("a scan", TestSupport::scanning);
        assertEquals(1, backOn.get());
        // Once Bluetooth is back, notification 17 is gone.
        assertNull(shadowOf(manager).getNotification(17));
        pad.advertise();
        // A positive BLE status marks the reconnected pad.
        TestSupport.waitFor("the pad reconnected", () -> list.get(0).getBleStatus() > 0);
    }

    @Test
    public void networkLostShowsTheOfflineBannerAndNetworkBackRemovesIt() throws Exception {
        TataDetailActivity detail = openDetail().get();
        network(false);
        // The banner is not shown as soon as the network is lost.
        assertNull(detail.findViewById(R.id.explandable_layout));
        // ConnectivityMng reports the loss once it has lasted five seconds.
        TestSupport.advance(Duration.ofSeconds(5));
        assertNotNull(detail.findViewById(R.id.explandable_layout));
        network(true);
        assertNull(detail.findViewById(R.id.explandable_layout));
    }

    private static String errorDialogTitle(TataDetailActivity detail) {
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("PermissionError");
        // Looked up by the PermissionError tag; the dialog's view is assumed to exist once the
        // fragment is found.
        return dialog != null ? ((TextView) dialog.getView().findViewById(R.id.title_permission_error)).getText().toString() : null;
    }

    private ActivityController<TataDetailActivity> openDetail() {
        // The cast picks the Parcelable overload of putExtra; the whole list travels with it.
        Intent intent = new Intent(app, TataDetailActivity.class).putExtra("TATA", (Parcelable) list.get(0))
                .putParcelableArrayListExtra("LIST_TATA", list);
        ActivityController<TataDetailActivity> controller = Robolectric.buildActivity(TataDetailActivity.class, intent).setup();
        TestSupport.idle();
        return controller;
    }

    /** The user switches Bluetooth: the adapter changes and the system tells the app. */
    private void bluetooth(boolean on) {
        // The adapter changes before the broadcast, so receivers that query isEnabled agree with
        // EXTRA_STATE.
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        TestSupport.idle();
    }

    /** The phone's network goes or comes back: the system tells the app's network callbacks. */
    private void network(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info while off, Wi-Fi connected while on.
        shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // A copy, so a callback that registers or unregisters callbacks does not disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (on) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            } else {
                callback.onLost(ShadowNetwork.newInstance(1));
            }
        }
        TestSupport.idle();
    }

    /** The user switches location: the providers and the setting change and the system tells the app. */
    private void location(boolean on) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        // The location mode setting is changed as well, for code that reads the mode rather than
        // the providers.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
        // The providers-changed broadcast is sent after both providers and the setting are
        // updated.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        TestSupport.idle();
    }
}
