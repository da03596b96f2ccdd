/*
 * Checks BTConnectionManager's command queue against simulated FakePad links under Robolectric.
 * setUp registers two known pads with their keys and starts connecting A. Each test either wraps
 * A's GATT callback through recordRequests or listens to onComplete broadcasts through outcomes.
 * recordRequests logs each request A's link answers, refuses the first key write with status 133,
 * and can run a hook while the firmware read is still unanswered, so other connects or pairings
 * can start at a chosen moment. outcomes turns each broadcast for one pad into an "EVENT status"
 * string, the form the asserts compare. Answers arrive later, so tests wait on conditions with
 * TestSupport.waitFor.
 */
package com.solvano.corebt.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrenor.FakePad;
import com.dalrenor.TestSupport;
import com.solvano.corebt.HardwareType;
import com.solvano.corebt.event.ConnectionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * BTConnectionManager's command queue: its order (MngEvent's order), one command at a time across
 * devices, and an answer for every command, a failed one too.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {

    /**
     * Simulated pads whose Bluetooth devices the manager connects to.
     */
    private FakePad fakeA;
    private FakePad fakeB;
    /**
     * The manager's view of the two pads, each holding the key it writes after connecting.
     */
    private DeviceBT a;
    private DeviceBT b;
    private BTConnectionManager manager;

    /** Two known pads; A is being connected. */
    @Before
    public void setUp() throws Exception {
        // Resets TestSupport's shared state before the pads are built.
        TestSupport.reset();
        Context context = RuntimeEnvironment.getApplication();
        fakeA = new FakePad("C0:DE:00:00:10:01", HardwareType.PAD);
        fakeB = new FakePad("C0:DE:00:00:10:02", HardwareType.PAD);
        a = new DeviceBT(fakeA.mac, "KEY-A");
        b = new DeviceBT(fakeB.mac, "KEY-B");
        // Both pads are handed to the manager as known devices.
        manager = BTConnectionManager.getInstance(context, new DeviceBT[]{a, b});
        // A's connect starts here, so every test begins with A's commands in the queue.
        manager.connectDeviceWithMac(a.getMacAddress(), HardwareType.PAD);
    }

    @Test
    public void connectsGoFirstAndARefusedKeyWriteIsRetriedBeforeTheDevicesOtherCommands() throws Exception {
        // B is found while A's connect is under way: its commands queue behind A's.
        manager.connectDeviceWithMac(b.getMacAddress(), HardwareType.PAD);
        // Installed once A's link exists, so every request to A from the first key write on is
        // logged.
        List<String> requestsToA = recordRequests(fakeA, b, null);

        TestSupport.waitFor("both devices read", () -> a.getFirmware() != null && b.getFirmware() != null);
        // Connects run first, so B is already connected when A's first key write is answered. That
        // refused write (133) is repeated before A's subscribe and three reads, in this order.
        assertEquals(List.of("key, B connected", "key", "subscribe", "battery", "serial", "firmware"), requestsToA);
        // The retried write carried A's own key.
        assertEquals("KEY-A", fakeA.writtenKey());
    }

    @Test
    public void aPadFoundWhileAnotherPadsLastCommandRunsWaitsForItAndStillGetsItsKeyAndReads() throws Exception {
        // B is found while A's firmware read, the last of A's commands, is under way; its connect
        // must not start before that read is answered.
        AtomicBoolean connectedEarly = new AtomicBoolean();
        recordRequests(fakeA, b, () -> {
            manager.connectDeviceWithMac(b.getMacAddress(), HardwareType.PAD);
            // Holding the callback for 0.3 s gives the manager time to start B's connect if it did
            // not wait.
            LockSupport.parkNanos(300_000_000L);
            // Any GATT opened on B's device means its connect began early.
            connectedEarly.set(!shadowOf(fakeB.device).getBluetoothGatts().isEmpty());
        });

        TestSupport.waitFor("both devices read", () -> a.getFirmware() != null && b.getFirmware() != null);
        assertFalse(connectedEarly.get());
        assertEquals("KEY-B", fakeB.writtenKey());
    }

    @Test
    public void aPadOfUnknownTypeFoundByItsScanIsConnectedWhileTheQueueIsIdle() throws Exception {
        // Registered before waiting so A's outcomes from the start are kept.
        List<String> outcomesOfA = outcomes(fakeA);
        // A successful firmware read is A's last command, so the queue is idle afterwards.
        TestSupport.waitFor("A's last read answered", () -> outcomesOfA.contains("READ_FW 0"));
        // With an unknown device type, B can only be reached after the scan hears its
        // advertisement.
        shadowOf(fakeB.device).setType(BluetoothDevice.DEVICE_TYPE_UNKNOWN);
        manager.connectDeviceWithMac(b.getMacAddress(), HardwareType.PAD);
        fakeB.advertise();
        TestSupport.waitFor("B read", () -> b.getFirmware() != null);
    }

    @Test
    public void pairingStartedWhileAnotherPadsCommandRunsWaitsForItAndSigningOutLetsThePairedPadGo() throws Exception {
        FakePad fakeC = new FakePad("C0:DE:00:00:10:03", HardwareType.PAD);
        // C is built from its BluetoothDevice and address rather than as a known pad with a key.
        DeviceBT c = new DeviceBT(fakeC.device, fakeC.mac);
        List<String> outcomesOfA = outcomes(fakeA);
        List<String> outcomesOfC = outcomes(fakeC);
        AtomicBoolean connectedEarly = new AtomicBoolean();
        recordRequests(fakeA, b, () -> {
            // Pairing is requested while A's firmware read is unanswered; C must get no link
            // within the 0.3 s park.
            manager.tryToPairing(c, HardwareType.PAD.getValue());
            LockSupport.parkNanos(300_000_000L);
            connectedEarly.set(!shadowOf(fakeC.device).getBluetoothGatts().isEmpty());
        });
        // C's serial read shows the pairing went ahead once A's read was answered.
        TestSupport.waitFor("A read and C's serial read", () -> a.getFirmware() != null && c.getSerialNumber() != null);
        assertFalse(connectedEarly.get());

        // Signing out must end both links: each pad reports CONNECT -2 and C's GATT is closed.
        manager.removeAll();
        TestSupport.waitFor("A's and C's links closed", () -> outcomesOfA.contains("CONNECT -2") && outcomesOfC.contains("CONNECT -2")
                && shadowOf(shadowOf(fakeC.device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void aConnectThatFailsOrFindsNoServicesIsReportedFailedAndItsLinkClosed() throws Exception {
        FakePad refusing = new FakePad("C0:DE:00:00:10:03", HardwareType.PAD);
        // This pad answers every connect attempt with a disconnect carrying status 133.
        shadowOf(refusing.device).setGattConnectionInterceptor(gatt ->
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        assertConnectFailsAndClosesItsLink(refusing);

        FakePad undiscovered = new FakePad("C0:DE:00:00:10:04", HardwareType.PAD);
        // This pad connects and offers a battery service, but its discovery is reported to the app
        // as GATT_FAILURE.
        shadowOf(undiscovered.device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            // Only discovery is changed; the connection state still goes straight to the app.
            shadowOf(gatt).setGattCallback(new Forwarding(app) {
                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, BluetoothGatt.GATT_FAILURE);
                }
            });
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(BleUUID.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            // Announcing the connection is what makes the manager start service discovery.
            shadowOf(gatt).notifyConnection(undiscovered.mac);
        });
        assertConnectFailsAndClosesItsLink(undiscovered);
    }

    @Test
    public void aCommandForAServiceThePadLacksIsAnsweredAsFailed() throws Exception {
        // A failed command is retried ahead of the next pad's later commands, so each pad's
        // failing command comes earlier in the queue's order than the one before.
        assertAnswered(new FakePad("C0:DE:00:00:10:03", HardwareType.PAD).without(BleUUID.BATTERY_SERVICE), "KEY-C", "READ_BATTERY -2");
        // Without a key, the awaited failure is the subscribe on the missing custom service.
        assertAnswered(new FakePad("C0:DE:00:00:10:04", HardwareType.PAD).without(BleUUIDPad.CUSTOM_SERVICE), null, "SUBSCRIBE_CAPACITYSENSOR_CHANGE -2");
        // With a key and no custom service, the key write itself fails.
        assertAnswered(new FakePad("C0:DE:00:00:10:05", HardwareType.PAD).without(BleUUIDPad.CUSTOM_SERVICE), "KEY-E", "WRITEKEY -2");
    }

    @Test
    public void anOnBoardUpdateThatNamesOnlyTheAddressReachesTheScreensWithTheKnownPad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Collects the device each onBoardViewUpdate broadcast carries.
        List<DeviceBT> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                shown.add(intent.getBundleExtra("bundle").getParcelable("device"));
            }
        }, new IntentFilter("onBoardViewUpdate"));
        // The broadcaster is given only B's address; the broadcast must carry a device with that
        // address.
        new DeviceStatusChangeBroadcaster().broadcastOnBoardChange(context, b.getMacAddress(), 7);
        // LocalBroadcastManager delivers on the main looper, so idling runs the receiver.
        TestSupport.idle();
        assertEquals(b.getMacAddress(), shown.get(0).getMacAddress());
    }

    /** A known pad is connected; its first answer is a failed connect, and its link is closed. */
    private void assertConnectFailsAndClosesItsLink(FakePad fake) throws InterruptedException {
        List<String> outcomes = outcomes(fake);
        // Makes this pad the known device before connecting to it.
        manager.initializeDeviceMap(new DeviceBT[]{new DeviceBT(fake.mac, "KEY")});
        manager.connectDeviceWithMac(fake.mac, HardwareType.PAD);
        TestSupport.waitFor("the connect answered", () -> !outcomes.isEmpty());
        // The first outcome must be the failed connect.
        assertEquals("CONNECT -2", outcomes.get(0));
        // The first GATT opened on the pad's device must end up closed.
        TestSupport.waitFor("the link closed", () -> shadowOf(shadowOf(fake.device).getBluetoothGatts().get(0)).isClosed());
    }

    /** A known pad with this key is connected, and one of its commands reports the outcome. */
    private void assertAnswered(FakePad fake, String key, String outcome) throws InterruptedException {
        // Waits only for the expected outcome; other outcomes before or after it do not matter.
        List<String> outcomes = outcomes(fake);
        manager.initializeDeviceMap(new DeviceBT[]{new DeviceBT(fake.mac, key)});
        manager.connectDeviceWithMac(fake.mac, HardwareType.PAD);
        TestSupport.waitFor(outcome, () -> outcomes.contains(outcome));
    }

    /** The outcomes of the pad's commands as the Bluetooth engine hears them: "EVENT status". */
    private static List<String> outcomes(FakePad fake) {
        List<String> outcomes = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getBundleExtra("bundle");
                DeviceBT device = bundle.getParcelable("device");
                // onComplete carries every pad's events, so only this pad's are kept.
                if (fake.mac.equals(device.getMacAddress())) {
                    // The event number is turned into its ConnectionEvent value before the status
                    // is added, giving for example "READ_FW 0".
                    outcomes.add(ConnectionEvent.getValue(bundle.getInt("event")) + " " + bundle.getInt("status"));
                }
            }
        }, new IntentFilter("onComplete"));
        return outcomes;
    }

    /**
     * Records the requests A's link answers, in order; A refuses the first key write (GATT error 133).
     * The first one also notes whether B is connected by then. beforeFirmware, if any, runs while the
     * firmware read is still unanswered.
     */
    private static List<String> recordRequests(FakePad fake, DeviceBT other, Runnable beforeFirmware) throws InterruptedException {
        // Polls for up to 5 s until the manager opens a link to the pad; if none appears, get(0)
        // below throws.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(fake.device).getBluetoothGatts().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        BluetoothGatt gatt = shadowOf(fake.device).getBluetoothGatts().get(0);
        // The app's callback is kept so every intercepted answer can still be forwarded to it.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        shadowOf(gatt).setGattCallback(new Forwarding(app) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The first logged request is taken to be the key write, since an empty log means
                // nothing was answered yet.
                boolean first = requests.isEmpty();
                // B counts as connected when its BLE status is above zero.
                requests.add(first ? "key, B " + (other.getBleStatus() > 0 ? "connected" : "not connected") : "key");
                // The first write is answered 133 whatever its real status; later writes pass
                // their status through.
                app.onCharacteristicWrite(g, c, first ? 133 : status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                requests.add("subscribe");
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The hook runs before the read is forwarded, so to the manager the firmware read
                // is still under way.
                if (beforeFirmware != null && c.getUuid().equals(BleUUID.FIRMWARE_REVISION_STRING)) {
                    beforeFirmware.run();
                }
                // Any read that is neither battery level nor serial number is logged as firmware.
                requests.add(c.getUuid().equals(BleUUID.BATTERY_LEVEL) ? "battery"
                        : c.getUuid().equals(BleUUID.SERIAL_NUMBER_STRING) ? "serial" : "firmware");
                app.onCharacteristicRead(g, c, status);
            }
        });
        return requests;
    }

    /** Hands the link's state and its service discovery on to the app's own callback. */
    private static class Forwarding extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Forwarding(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }
    }
}
