/*
 * Runs background monitoring end to end. A user is signed up, PAD100001 is activated, and
 * watchDevices hands the list to TataApp.init and starts the foreground service. A FakePad then
 * advertises over Robolectric's Bluetooth so the app's engine connects to it. The tests check the
 * key written to the pad, the battery and firmware read into the Tata, the records in the device
 * database, the foreground notification's title and the detail screen's status fragment. The
 * Bluetooth work comes back from executor threads, so checks wait through TestSupport.waitFor.
 */
package com.dalrenor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.dalrenor.FakePad;
import com.dalrenor.NotificationMng;
import com.dalrenor.TataApp;
import com.dalrenor.TestSupport;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.ui.statusFragment.ConnectedNotOnBoardFragment;
import com.dalrenor.ui.statusFragment.ConnectedOnBoardFragment;
import com.google.firebase.database.DatabaseReference;
import com.solvano.corebt.HardwareType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** M1 and M2: a known pad reconnected in the background, and its on-board session. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMonitoringJobTest {

    /**
     * Used both for the activation and for the database paths checked below.
     */
    private static final String SERIAL = "PAD100001";

    private String uid;
    private FakePad pad;
    private ArrayList<Tata> list;
    private Tata tata;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        uid = TestSupport.signUp("ada@example.com", "secret12", "Ada");
        TestSupport.activateDevice(SERIAL);
        // Written to the device database before the list is loaded.
        deviceRef("tataList/" + SERIAL + "/clearData/name").setValue("Leo");
        // The battery 80 and firmware "2.1.0" set here are what the Tata must read back after
        // connecting.
        pad = new FakePad("C0:DE:00:00:10:01", HardwareType.PAD).serial(SERIAL).battery(80).firmware("2.1.0");
        list = TestSupport.watchDevices();
        // The list holds only the activated device, so index 0 is its Tata.
        tata = list.get(0);
    }

    @Test
    public void knownPadIsReconnectedInTheBackground() throws Exception {
        // Before any pad advertises, the foreground notification shows the sleep title.
        assertEquals(TataApp.getApplication().getString(R.string.title_sleep_text), statusNotificationTitle());

        pad.advertise();
        // A non-null firmware is taken as the sign that the connection was made and the pad was
        // read.
        TestSupport.waitFor("the pad connected and read", () -> tata.getFirmware() != null);
        assertTrue(tata.getBleStatus() > 0);
        // The pad keeps the key the app wrote to it. It must be the key of the activated device.
        assertEquals("542BD1F3DD86244D169061F2436D0510", pad.writtenKey());
        assertEquals(80, tata.getBattery());
        assertEquals("2.1.0", tata.getFirmware());
        // The connection time reaches the device database asynchronously, so it needs a wait of
        // its own.
        TestSupport.waitFor("the connection time stored",
                () -> deviceRef("tataList/" + SERIAL + "/clearData/connectionUpdate").readNow() != null);
    }

    @Test
    public void onBoardSessionReachesTheDatabaseTheNotificationAndTheDetailScreen() throws Exception {
        connect();
        // The cast makes Java use the Parcelable overload of putExtra.
        Intent intent = new Intent(TataApp.getApplication(), TataDetailActivity.class)
                .putExtra("TATA", (Parcelable) tata).putParcelableArrayListExtra("LIST_TATA", list);
        TataDetailActivity detail = Robolectric.buildActivity(TataDetailActivity.class, intent).setup().get();
        // Runs the fragment transactions that setup posted before the status fragment is checked.
        TestSupport.idle();
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.status_tata_frame) instanceof ConnectedNotOnBoardFragment);

        // The value 7 is the session id, which is why the session path below contains sessions/7.
        TestSupport.notifyOnBoard(pad, 7);
        // The session record sits under the signed-in user's uid.
        String session = "tata2sessions/" + SERIAL + "/sessions/7/" + uid + "/tataStatus/";
        TestSupport.waitFor("the session written", () -> deviceRef(session + "onBoard").readNow() != null);
        // Integers read back from the database come back as Long, hence 1L.
        assertEquals(1L, deviceRef(session + "onBoard").readNow());
        assertEquals(1L, deviceRef(session + "bleStatus").readNow());
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.status_tata_frame) instanceof ConnectedOnBoardFragment);
        // The title resource is formatted with the argument "Tata".
        assertEquals(TataApp.getApplication().getString(R.string.not_title_connect_onboard, "Tata"), statusNotificationTitle());
    }

    @Test
    public void padThatDropsIsScannedForAndReconnected() throws Exception {
        connect();
        // dropLink returns only after the engine has broadcast the failed CONNECT, so a scan
        // should already be running.
        TestSupport.dropLink(pad);
        assertTrue(TestSupport.scanning());
        pad.advertise();
        // A positive bleStatus marks the pad as linked again.
        TestSupport.waitFor("the pad reconnected", () -> tata.getBleStatus() > 0);
    }

    private void connect() throws InterruptedException {
        pad.advertise();
        TestSupport.waitFor("the pad connected and read", () -> tata.getFirmware() != null);
    }

    /**
     * Reads the title extra of the notification posted under NotificationMng.FG_ID, which is the
     * foreground service's notification.
     */
    private static String statusNotificationTitle() {
        NotificationManager manager = (NotificationManager) TataApp.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NotificationMng.FG_ID).extras.getString(Notification.EXTRA_TITLE);
    }

    private static DatabaseReference deviceRef(String path) {
        // The secondary database belongs to the device app and holds tataList and tata2sessions.
        return TataFirebaseRepository.getInstance(TataApp.getApplication()).getSecondaryDB().getReference(path);
    }
}
