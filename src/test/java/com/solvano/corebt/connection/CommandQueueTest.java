package com.solvano.corebt.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.dalrenor.FakePad;
import com.dalrenor.TestSupport;
import com.solvano.corebt.HardwareType;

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

/** The order of BTConnectionManager's command queue (MngEvent's order), one command at a time across devices. */
@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {

    private FakePad fakeA;
    private FakePad fakeB;
    private DeviceBT a;
    private DeviceBT b;
    private BTConnectionManager manager;

    /** Two known pads; A is being connected. */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Context context = RuntimeEnvironment.getApplication();
        fakeA = new FakePad("C0:DE:00:00:10:01", HardwareType.PAD);
        fakeB = new FakePad("C0:DE:00:00:10:02", HardwareType.PAD);
        a = new DeviceBT(fakeA.mac, "KEY-A");
        b = new DeviceBT(fakeB.mac, "KEY-B");
        manager = BTConnectionManager.getInstance(context, new DeviceBT[]{a, b});
        manager.connectDeviceWithMac(a.getMacAddress(), HardwareType.PAD);
    }

    @Test
    public void connectsGoFirstAndARefusedKeyWriteIsRetriedBeforeTheDevicesOtherCommands() throws Exception {
        // B is found while A's connect is under way: its commands queue behind A's.
        manager.connectDeviceWithMac(b.getMacAddress(), HardwareType.PAD);
        List<String> requestsToA = recordRequests(fakeA, b, null);

        TestSupport.waitFor("both devices read", () -> a.getFirmware() != null && b.getFirmware() != null);
        assertEquals(List.of("key, B connected", "key", "subscribe", "battery", "serial", "firmware"), requestsToA);
        assertEquals("KEY-A", fakeA.writtenKey());
    }

    @Test
    public void aPadFoundWhileAnotherPadsLastCommandRunsWaitsForItAndStillGetsItsKeyAndReads() throws Exception {
        // B is found while A's firmware read, the last of A's commands, is under way; its connect
        // must not start before that read is answered.
        AtomicBoolean connectedEarly = new AtomicBoolean();
        recordRequests(fakeA, b, () -> {
            manager.connectDeviceWithMac(b.getMacAddress(), HardwareType.PAD);
            LockSupport.parkNanos(300_000_000L);
            connectedEarly.set(!shadowOf(fakeB.device).getBluetoothGatts().isEmpty());
        });

        TestSupport.waitFor("both devices read", () -> a.getFirmware() != null && b.getFirmware() != null);
        assertFalse(connectedEarly.get());
        assertEquals("KEY-B", fakeB.writtenKey());
    }

    /**
     * Records the requests A's link answers, in order; A refuses the first key write (GATT error 133).
     * The first one also notes whether B is connected by then. beforeFirmware, if any, runs while the
     * firmware read is still unanswered.
     */
    private static List<String> recordRequests(FakePad fake, DeviceBT other, Runnable beforeFirmware) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(fake.device).getBluetoothGatts().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        BluetoothGatt gatt = shadowOf(fake.device).getBluetoothGatts().get(0);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                boolean first = requests.isEmpty();
                requests.add(first ? "key, B " + (other.getBleStatus() > 0 ? "connected" : "not connected") : "key");
                app.onCharacteristicWrite(g, c, first ? 133 : status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                requests.add("subscribe");
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (beforeFirmware != null && c.getUuid().equals(BleUUID.FIRMWARE_REVISION_STRING)) {
                    beforeFirmware.run();
                }
                requests.add(c.getUuid().equals(BleUUID.BATTERY_LEVEL) ? "battery"
                        : c.getUuid().equals(BleUUID.SERIAL_NUMBER_STRING) ? "serial" : "firmware");
                app.onCharacteristicRead(g, c, status);
            }
        });
        return requests;
    }
}
