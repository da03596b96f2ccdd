/*
 * Robolectric tests of the device detail screen: the fragment shown in its status frame for each
 * connection and alert state, the list for switching devices, and the drawer and toolbar actions.
 * setUp grants the location permissions with GPS enabled, signs up, activates three pads, names
 * two, gives PAD100003 two contacts and writes a shared PAD100004 entry into the secondary
 * database. It then opens the detail screen on PAD100001 with the watched device list. A FakePad
 * carrying PAD100001's address and serial advertises, reports being on board and disconnects to
 * move the shown device through connection states, while remoteAlert writes alerts the way the
 * backend would. The helpers find devices in the list and wait for or check the fragment in the
 * status frame.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dalrenor.FakePad;
import com.dalrenor.RemoteConfig;
import com.dalrenor.TataApp;
import com.dalrenor.TestSupport;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.statusFragment.ConnectedNotOnBoardFragment;
import com.dalrenor.ui.statusFragment.ConnectedOnBoardFragment;
import com.dalrenor.ui.statusFragment.DisconnectedHardAlertFragment;
import com.dalrenor.ui.statusFragment.DisconnectedOnBoardFragment;
import com.dalrenor.ui.statusFragment.DisconnectedSoftAlertFragment;
import com.dalrenor.ui.statusFragment.DisconnectedTataSleepFragment;
import com.dalrenor.ui.statusFragment.TataErrorPaymentsFragment;
import com.dalrenor.ui.statusFragment.TataSharedPendingActivationFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.solvano.corebt.HardwareType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** M5: the detail screen's status for each state of the shown device, the device list and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenJobTest {

    private TataApp app;
    private FakePad pad;
    private ArrayList<Tata> list;
    private TataDetailActivity detail;
    /**
     * The time of the last alert written, so each remoteAlert is strictly later than the one
     * before.
     */
    private long alertTime;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = TataApp.getApplication();
        // The location permissions are granted and the GPS provider is enabled before the screen
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String uid = TestSupport.signUp("ada@example.com", "secret12", "Ada");
        TestSupport.activateDevice("PAD100001");
        TestSupport.activateDevice("PAD100003");
        TestSupport.activateDevice("PAD100002");
        // The names go into each device's clearData in the secondary database.
        device().getReference("tataList/PAD100001/clearData/name").setValue("Leo");
        device().getReference("tataList/PAD100003/clearData/name").setValue("Bea");
        // Bea needs a subscription that is not paid; her contacts are complete, so that is her only error.
        Map<String, Object> contact = new HashMap<>();
        contact.put("name", "Ann");
        contact.put("phone", "+393331234567");
        FirebaseDatabase.getInstance().getReference("tata2contact/PAD100003/contacts/c1").setValue(contact);
        FirebaseDatabase.getInstance().getReference("tata2contact/PAD100003/contacts/c2").setValue(contact);
        // PAD100004 shared with Ada by its owner, as the backend's acceptInvitation leaves it: not yet named by her.
        Map<String, Object> entry = new HashMap<>();
        entry.put("active", true);
        entry.put("role", "shared");
        device().getReference("user2tata/" + uid + "/tataList/PAD100004").setValue(entry);
        Map<String, Object> clearData = new HashMap<>();
        clearData.put("serialNumber", "PAD100004");
        clearData.put("macAddress", "C0:DE:00:00:10:04");
        clearData.put("key", "35E4CDE981B9552498F36C58CEC36479");
        clearData.put("deviceType", "tata_pad");
        device().getReference("tataList/PAD100004/sharedData/" + uid + "/clearData").setValue(clearData);

        // The pad's address and serial match PAD100001, the device the screen opens on.
        pad = new FakePad("C0:DE:00:00:10:01", HardwareType.PAD).serial("PAD100001").battery(60);
        // The returned list's Tata objects are updated as data arrives, so device() and the waits
        // below see live values such as firmware and alerts.
        list = TestSupport.watchDevices();
        // The cast picks the Parcelable overload of putExtra.
        Intent intent = new Intent(app, TataDetailActivity.class).putExtra("TATA", (Parcelable) device("PAD100001"))
                .putParcelableArrayListExtra("LIST_TATA", list);
        detail = Robolectric.buildActivity(TataDetailActivity.class, intent).setup().get();
        TestSupport.idle();
    }

    @Test
    public void statusFollowsEachStateOfTheShownDeviceAndOfTheDevicePickedInTheList() throws Exception {
        Tata leo = device("PAD100001");
        // Before any pad activity, the shown device is in the sleep state with the plain
        // disconnected text.
        assertStatus(DisconnectedTataSleepFragment.class, app.getString(R.string.disconnected));

        pad.advertise();
        awaitStatus(ConnectedNotOnBoardFragment.class);
        assertStatus(ConnectedNotOnBoardFragment.class, app.getString(R.string.near_tata_status));
        // The firmware read must finish before the on-board notification is sent.
        TestSupport.waitFor("the pad read", () -> leo.getFirmware() != null);
        TestSupport.notifyOnBoard(pad, 4);
        awaitStatus(ConnectedOnBoardFragment.class);
        // Once the pad reports being on board, the status shows its battery.
        assertEquals(View.VISIBLE, statusView(R.id.battery).getVisibility());
        // The screen looks its tracker label up in the shown status.
        assertSame(statusFragment().getView(), detail.getView());
        pad.disconnect();
        awaitStatus(DisconnectedOnBoardFragment.class);
        // The alert codes go 1, then 2, then -1, and each step must change the fragment before the
        // next is written.
        remoteAlert("PAD100001", 1);
        awaitStatus(DisconnectedSoftAlertFragment.class);
        assertSame(statusFragment().getView(), detail.getView());
        remoteAlert("PAD100001", 2);
        awaitStatus(DisconnectedHardAlertFragment.class);
        remoteAlert("PAD100001", -1);
        awaitStatus(DisconnectedTataSleepFragment.class);
        // An alert of another device leaves the shown one as it is.
        remoteAlert("PAD100003", 2);
        TestSupport.waitFor("Bea's alert", () -> device("PAD100003").getCurrentAlert() != null);
        assertTrue(statusFragment() instanceof DisconnectedTataSleepFragment);
        // The shown device keeps its own last alert, -1, after another device's alert arrives.
        assertEquals(-1, leo.getCurrentAlert().getAlertCode());

        pick("PAD100003");
        awaitStatus(TataErrorPaymentsFragment.class);
        // Picking PAD100003, whose only error is the unpaid subscription, shows the payments
        // status and flags the list title.
        assertEquals("A pad in the list needs attention.", ((TextView) detail.findViewById(R.id.tata_list_title)).getText().toString());
        pick("PAD100004");
        // PAD100004 is shared and not yet named, so it shows the pending-activation status.
        awaitStatus(TataSharedPendingActivationFragment.class);
        // Leo was last seen a minute and a half ago.
        leo.setConnectionUpdate(System.currentTimeMillis() - 90_000);
        pick("PAD100001");
        // Ninety seconds since the last connection reads as " 1 " minute, since 90,000 ms is 1.5
        // minutes.
        assertStatus(DisconnectedTataSleepFragment.class,
                app.getString(R.string.disconnected_status_text) + " 1 " + app.getString(R.string.min));
    }

    @Test
    public void pickingAnotherConnectedPadShowsItsOwnStatus() throws Exception {
        FakePad second = new FakePad("C0:DE:00:00:10:02", HardwareType.PAD).serial("PAD100002");
        pad.advertise();
        TestSupport.waitFor("the first pad read", () -> device("PAD100001").getFirmware() != null);
        second.advertise();
        TestSupport.waitFor("the second pad read", () -> device("PAD100002").getFirmware() != null);
        awaitStatus(ConnectedNotOnBoardFragment.class);
        Fragment firstPadsStatus = statusFragment();
        pick("PAD100002");
        // The second pad's status is a new fragment instance, not the first pad's one reused.
        assertNotSame(firstPadsStatus, statusFragment());
    }

    @Test
    public void drawerItemsAndTheAddActionOpenTheirScreens() {
        NavigationView drawer = detail.findViewById(R.id.nav_view);
        // Each drawer action is followed by started(), which takes the next started intent, so the
        // order of actions and checks must match.
        drawer.getMenu().performIdentifierAction(R.id.nav_account, 0);
        assertEquals(UserProfileActivity.class.getName(), started().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.nav_guide, 0);
        assertEquals(RemoteConfig.getInstance().getVodafone_qsg_link(), started().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.nav_gotosite, 0);
        assertEquals(app.getString(R.string.gotositeurl), started().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.nav_conformity, 0);
        assertEquals(RemoteConfig.getInstance().getConformityDeclaration(), started().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.nav_help, 0);
        assertEquals(HelpActivity.class.getName(), started().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.nav_terms, 0);
        drawer.getMenu().performIdentifierAction(R.id.nav_privacy, 0);
        TestSupport.idle();
        // Terms and privacy open as fragments, found by tag only after idling.
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("TERMS CONDITION"));
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("PRIVACY POLICY DIALOG"));

        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_plus, 0);
        assertEquals(SetupPermissionActivity.class.getName(), started().getComponent().getClassName());
        // The add action starts setup and finishes the detail screen.
        assertTrue(detail.isFinishing());
    }

    private Intent started() {
        // Each call consumes one started intent and fails if there is none.
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private Tata device(String serial) {
        for (Tata tata : list) {
            if (serial.equals(tata.getSerialNumber())) {
                return tata;
            }
        }
        // A missing serial fails the test, with the current list in the message.
        throw new AssertionError("no " + serial + " in " + list);
    }

    /** Picks the device from the screen's list of devices. */
    private void pick(String serial) {
        ListView devices = detail.findViewById(R.id.tata_list_device);
        // The device is found by its position in the list's adapter, clicked, and then idled so
        // the status can switch.
        for (int i = 0; i < devices.getCount(); i++) {
            if (serial.equals(((Tata) devices.getItemAtPosition(i)).getSerialNumber())) {
                shadowOf(devices).performItemClick(i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError(serial + " not listed");
    }

    private void awaitStatus(Class<? extends Fragment> status) throws InterruptedException {
        // This polls until the status frame holds an instance of the class, since the states
        // change asynchronously.
        TestSupport.waitFor(status.getSimpleName(), () -> status.isInstance(statusFragment()));
    }

    private void assertStatus(Class<? extends Fragment> status, String text) {
        // The check is made at once, with no waiting, and the failure message shows the fragment
        // actually found.
        assertTrue(String.valueOf(statusFragment()), status.isInstance(statusFragment()));
        assertEquals(text, ((TextView) statusView(R.id.status_tata_text)).getText().toString());
    }

    private View statusView(int id) {
        return statusFragment().getView().findViewById(id);
    }

    private Fragment statusFragment() {
        return detail.getSupportFragmentManager().findFragmentById(R.id.status_tata_frame);
    }

    /** The backend writes a device's alert, each newer than the last: 1 soft, 2 hard, -1 stopped. */
    private void remoteAlert(String serial, int code) {
        // The time is at least one second past both the last alert and now: with alertTime at 0
        // and now at T, it gives T+1000, and a call in the same millisecond gives T+2000.
        // alertTime is written in seconds and firebaseTimestamp in milliseconds.
        long now = alertTime = Math.max(alertTime, System.currentTimeMillis()) + 1000;
        Map<String, Object> alert = new HashMap<>();
        alert.put("alertCode", code);
        alert.put("alertTime", now / 1000);
        alert.put("firebaseTimestamp", now);
        device().getReference("tata2sessions/" + serial + "/alert").setValue(alert);
    }

    private static FirebaseDatabase device() {
        // Device data, shared entries and alerts live in the repository's secondary database.
        return TataFirebaseRepository.getInstance(TataApp.getApplication()).getSecondaryDB();
    }
}
