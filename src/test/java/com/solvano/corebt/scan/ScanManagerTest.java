/*
 * Feeds BLE scan results to ScanManager through Robolectric's shadow scanner and records what its
 * listener reports. scan starts a scan for one hardware type, builds a ScanRecord from a hex
 * advertisement, hands it to the newest registered ScanCallback, then idles the main looper past
 * the scan's 1000 ms. found and foundTypes grow across every scan call in a test, so the first
 * test checks all four scans together, in order. The other tests check that a scan for one address
 * stops by itself without blocking, and how DeviceBT orders devices by signal.
 */
package com.solvano.corebt.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dalrenor.TestSupport;
import com.solvano.corebt.HardwareType;
import com.solvano.corebt.connection.BTConnectionManager;
import com.solvano.corebt.connection.DeviceBT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The scan job's rule: the advertisement prefix of BluetoothCostant picks the hardware type. */
@RunWith(RobolectricTestRunner.class)
public class ScanManagerTest {

    /**
     * Parallel lists: the address and hardware type of each report, in arrival order.
     */
    private final List<String> found = new ArrayList<>();
    private final List<Integer> foundTypes = new ArrayList<>();

    private final ScanResult listener = new ScanResult() {
        @Override
        public void onDeviceFound(DeviceBT deviceBT, int hardwareType) {
            found.add(deviceBT.getMacAddress());
            foundTypes.add(hardwareType);
        }

        @Override
        public void onScanStoppedResult(ArrayList<DeviceBT> resultList) {
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void reportsOnlyTheAdvertisementsOfTheRequestedHardwareType() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled so that startScan actually registers a scan.
        shadowOf(adapter).setEnabled(true);
        ScanManager scanManager = ScanManager.getInstance(BTConnectionManager.getInstance(context), context);

        scan(scanManager, adapter, HardwareType.PAD, "AA:00:00:00:00:01", BluetoothCostant.scanPktPad);
        scan(scanManager, adapter, HardwareType.TAG, "AA:00:00:00:00:02", BluetoothCostant.scanPktTag);
        // A pad's advertisement while looking for a tag, and an unrelated iBeacon.
        scan(scanManager, adapter, HardwareType.TAG, "AA:00:00:00:00:03", BluetoothCostant.scanPktPad);
        // Only the first two scans match their requested type, so only they are reported.
        scan(scanManager, adapter, HardwareType.PAD, "AA:00:00:00:00:04", "0201061AFF4C000215AABBCCDDEEFF00112233445566778899");

        assertEquals(List.of("AA:00:00:00:00:01", "AA:00:00:00:00:02"), found);
        assertEquals(List.of(HardwareType.PAD.getValue(), HardwareType.TAG.getValue()), foundTypes);
    }

    @Test
    public void aScanForOneAddressThatFindsNothingStopsAtItsTimeWithoutHoldingTheMainThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ScanManager scanManager = BTConnectionManager.getInstance(context).getScanManager();

        // The address never advertises, so the scan can only end by its 1000 ms limit.
        scanManager.startScan(listener, "AA:00:00:00:00:09", 1000, HardwareType.PAD.getValue());
        long start = System.nanoTime();
        // 1.5 s of looper time passes the limit; the real-time bound of 2.5 s shows no task held
        // the thread while waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue("the main thread was held", System.nanoTime() - start < 2_500_000_000L);
        // After the limit, no scan is left registered and the manager no longer reports scanning.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertFalse(scanManager.isScanning());
    }

    @Test
    public void devicesOfEqualSignalCompareEqualAndTheStrongerSortsFirst() {
        // The third argument is the signal value; -50 is stronger than -80.
        DeviceBT near = new DeviceBT(null, "AA:00:00:00:00:01", -50);
        DeviceBT far = new DeviceBT(null, "AA:00:00:00:00:02", -80);
        DeviceBT alsoFar = new DeviceBT(null, "AA:00:00:00:00:03", -80);
        // Equal signals compare as 0 even for different addresses, and the stronger device
        // compares below the weaker.
        assertEquals(0, far.compareTo(alsoFar));
        assertEquals(0, far.compareTo(far));
        assertTrue(near.compareTo(far) < 0 && far.compareTo(near) > 0);
    }

    private void scan(ScanManager scanManager, BluetoothAdapter adapter, HardwareType type, String mac, String advertisement) {
        // An empty address list scans for any device of the given type.
        scanManager.startScan(listener, new ArrayList<>(), 1000, type.getValue());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The newest callback is taken as the one this startScan registered.
        List<ScanCallback> callbacks = new ArrayList<>(scanner.getScanCallbacks());
        assertTrue("a scan is running", !callbacks.isEmpty());
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, advertisementBytes(advertisement)));
        // Delivered with signal -60 and timestamp 0.
        android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(device, record, -60, 0);
        callbacks.get(callbacks.size() - 1).onScanResult(1, result);
        // Idling past the scan's 1000 ms handles the result and the stop before the next scan
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** The advertisement as bytes, padded with zeros to a full 31-byte payload. */
    private static byte[] advertisementBytes(String hex) {
        // Bytes beyond the advertisement stay zero; hex longer than 31 bytes is cut at 31.
        byte[] bytes = new byte[31];
        // The "01" prefix keeps leading zero bytes that BigInteger would drop and keeps the number
        // positive, so value[0] is always 0x01. For example, "0201" becomes 0x010201, bytes {01,
        // 02, 01}.
        byte[] value = new BigInteger("01" + hex, 16).toByteArray();
        // Copying from index 1 skips that added byte, so "0201" fills bytes with 02, 01, then
        // zeros.
        System.arraycopy(value, 1, bytes, 0, Math.min(value.length - 1, bytes.length));
        return bytes;
    }
}
