/*
 * Simulates a Bluetooth LE pad or tag on Robolectric's Bluetooth shadows. The constructor switches
 * the adapter on, builds three primary GATT services with default values and registers a
 * connection interceptor on the shadow device. Each time the app connects, the interceptor
 * remembers the new BluetoothGatt, makes the current service list discoverable, allows
 * notifications on the on-board characteristic and reports the connection. without() therefore
 * takes effect only for connections made after it is called. The setters change the characteristic
 * objects that reads return, advertise() feeds a scan result to running scans, and disconnect()
 * reports link loss on the most recent connection.
 */
package com.dalrenor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.solvano.corebt.HardwareType;
import com.solvano.corebt.connection.BleUUID;
import com.solvano.corebt.connection.BleUUIDPad;
import com.solvano.corebt.connection.BleUUIDTag;
import com.solvano.corebt.scan.BluetoothCostant;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A pad or a tag for the tests, through Robolectric's Bluetooth shadows: it advertises as
 * BluetoothCostant says for its hardware type, accepts GATT connections, answers reads of serial,
 * battery and firmware, accepts writes (the key) and the on-board subscription, and can drop its
 * link.
 */
public final class FakePad {

    /**
     * Looks up the remote device, goes into the default serial, and is reported on connection and
     * disconnection.
     */
    public final String mac;
    private final HardwareType hwType;
    public final BluetoothDevice device;
    private final BluetoothGattService deviceInformation;
    private final BluetoothGattService batteryService;
    private final BluetoothGattService customService;
    private final BluetoothGattCharacteristic onBoard;
    private final List<BluetoothGattService> services;
    /**
     * Set by the connection interceptor on every connect, so it holds the most recent connection;
     * stays null until the app first connects.
     */
    private BluetoothGatt gatt;

    public FakePad(String mac, HardwareType hwType) {
        this.mac = mac;
        this.hwType = hwType;
        BluetoothAdapter adapter = adapter();
        // The adapter is switched on before the device is looked up, so the app finds Bluetooth
        // enabled.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);

        deviceInformation = new BluetoothGattService(BleUUID.DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        deviceInformation.addCharacteristic(readable(BleUUID.SERIAL_NUMBER_STRING));
        deviceInformation.addCharacteristic(readable(BleUUID.FIRMWARE_REVISION_STRING));
        batteryService = new BluetoothGattService(BleUUID.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryService.addCharacteristic(readable(BleUUID.BATTERY_LEVEL));
        // The custom service UUID follows the hardware type: TAG gets the tag UUID and every other
        // type the pad UUID.
        customService = new BluetoothGattService(hwType == HardwareType.TAG ? BleUUIDTag.CUSTOM_SERVICE : BleUUIDPad.CUSTOM_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Write-only characteristic for the key; writtenKey() decodes whatever value the app last
        // wrote into it.
        customService.addCharacteristic(new BluetoothGattCharacteristic(BleUUID.WRITEKEY,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        onBoard = readable(BleUUID.ONBOARD_STATUS);
        // Descriptor the app writes to subscribe to on-board notifications; the status starts as a
        // single zero byte.
        onBoard.addDescriptor(new BluetoothGattDescriptor(BleUUID.NOTIFICATION_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        onBoard.setValue(new byte[]{0});
        customService.addCharacteristic(onBoard);
        // Runs after the characteristics are added, because the setters find them by UUID. Default
        // serial for mac C0:DE:00:00:10:01 is "SN-C0:DE:00:00:10:01", with battery 100 and
        // firmware "1.0.0".
        serial("SN-" + mac).battery(100).firmware("1.0.0");
        // A mutable copy, since without() removes entries and List.of is immutable.
        services = new ArrayList<>(List.of(deviceInformation, batteryService, customService));

        // Services are added before notifyConnection, so discovery started on connection finds
        // them.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            for (BluetoothGattService service : services) {
                shadowOf(newGatt).addDiscoverableService(service);
            }
            // Only the on-board characteristic is allowed to notify on this connection.
            shadowOf(newGatt).allowCharacteristicNotification(onBoard);
            shadowOf(newGatt).notifyConnection(mac);
        });
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static BluetoothGattCharacteristic readable(java.util.UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    }

    /** The device lacks the service (discovery does not find it). */
    public FakePad without(java.util.UUID service) {
        // Matches by service UUID; a UUID that no service has leaves the list unchanged.
        services.removeIf(s -> s.getUuid().equals(service));
        return this;
    }

    /** The serial number a read answers. */
    public FakePad serial(String serial) {
        deviceInformation.getCharacteristic(BleUUID.SERIAL_NUMBER_STRING).setValue(serial.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** The firmware revision a read answers. */
    public FakePad firmware(String firmware) {
        deviceInformation.getCharacteristic(BleUUID.FIRMWARE_REVISION_STRING).setValue(firmware.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** The level (0-100) a battery read answers. */
    public FakePad battery(int level) {
        // The cast keeps the low 8 bits: 100 is stored as 0x64, while 200 becomes the signed byte
        // -56.
        batteryService.getCharacteristic(BleUUID.BATTERY_LEVEL).setValue(new byte[]{(byte) level});
        return this;
    }

    /**
     * Sends this device's advertisement (the BluetoothCostant prefix of its hardware type) to every
     * running scan whose filters let it through.
     */
    public void advertise() {
        String prefix = hwType == HardwareType.TAG ? BluetoothCostant.scanPktTag : BluetoothCostant.scanPktPad;
        byte[] bytes = new byte[31];
        // A "01" is put in front of the hex so that BigInteger keeps leading zero bytes and adds
        // no sign byte, and that byte is skipped when copying. For example, "0201" becomes
        // "010201", giving bytes {1,2,1}, and {2,1} is copied.
        byte[] value = new BigInteger("01" + prefix, 16).toByteArray();
        // At most 31 bytes are copied, the size of the record buffer; a longer prefix is cut and a
        // shorter one is zero-padded.
        System.arraycopy(value, 1, bytes, 0, Math.min(value.length - 1, bytes.length));
        // parseFromBytes is hidden from the public SDK, so it is called by reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, bytes));
        ScanResult result = new ScanResult(device, record, -60, System.nanoTime());
        // A copy, so a callback that stops or starts a scan does not change the list being
        // iterated.
        List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getActiveScans());
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                // Callback type 1 is CALLBACK_TYPE_ALL_MATCHES.
                scan.scanCallback().onScanResult(1, result);
            }
        }
    }

    /**
     * A null or empty filter list accepts every result; otherwise at least one filter must match.
     */
    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** The last key written to the device, or null. */
    public String writtenKey() {
        // Null until the app writes a key.
        byte[] value = customService.getCharacteristic(BleUUID.WRITEKEY).getValue();
        return value != null ? new String(value, StandardCharsets.UTF_8) : null;
    }

    /** The device drops its link (out of range or switched off). */
    public void disconnect() {
        // No-op before the first connection.
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }
}
