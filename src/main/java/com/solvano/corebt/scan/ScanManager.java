/*
 * Runs Bluetooth LE scans on the adapter held by the static managerBT. The startScan taking an
 * ignore list scans without filters, reports the first advertisement whose hex record starts with
 * the hardware type's prefix through ScanResult, collects every such device not ignored in
 * devicesBt, and after scanTime stops, sorts and reports them and restarts BTConnectionManager's
 * scan. scanForDevice and scanForMyDevices filter by address, stop after the first hit and report
 * through OnResultScanCallback; the address-based startScan wraps scanForDevice in the same
 * ScanResult timing. All paths share one scanCallback field, and the address scans track progress
 * in the static scanStarted flag.
 */
package com.solvano.corebt.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import com.solvano.corebt.HardwareType;
import com.solvano.corebt.connection.BTConnectionManager;
import com.solvano.corebt.connection.DeviceBT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Reached as a singleton through getInstance, though the public constructor allows other
 * instances; scanStarted and managerBT are static and so shared by all of them.
 */
public class ScanManager {
    /**
     * Replaced by each startScan call; the stop task and the found-device paths read it through
     * ScanManager.this, so they see the latest one.
     */
    private ScanResult resultInterface;
    private final Set<DeviceBT> devicesBt;
    /**
     * Lets only the first matching device of a scan reach onDeviceFound; cleared at each start and
     * again in each stop task.
     */
    boolean firstDeviceSended;
    private BluetoothAdapter bluetoothAdapter;
    private final Context context;
    BluetoothLeScanner bluetoothScanner;
    /**
     * Addresses compared with each match's getMacAddress inside startStandardScan's callback; only
     * the list-based startScan sets it.
     */
    ArrayList ignoredDevicesList;
    /**
     * Compared with HardwareType.TAG's value to pick the scan prefix, and passed on to listeners
     * with each found device.
     */
    private int hardwareType = 0;
    private static ScanManager instance;
    /**
     * Replaced on every call to the two-argument getInstance, even when the instance already
     * exists; every scan method reads the adapter from it, so it must be set before any scan.
     */
    static BTConnectionManager managerBT;
    /**
     * Set by scanFunction and scanListFunction and cleared when their scan fails or gets a result,
     * when the address startScan's stop task runs, or when scanForDevice finds one running;
     * startStandardScan never touches it.
     */
    static boolean scanStarted;

    // costruttore
    public ScanManager(Context context) {
        this.context = context;
        devicesBt = new HashSet<>();
    }

    /**
     * The context is used only when the first instance is created; later calls keep that context
     * but still replace managerBT.
     */
    public static ScanManager getInstance(BTConnectionManager connectionBLE, Context context) {
        if(instance == null)
            instance = new ScanManager(context);
        ScanManager.managerBT = connectionBLE;
        return instance;
    }

    public static ScanManager getInstance(Context context) {
        if(instance == null)
            instance = new ScanManager(context);
        return instance;
    }

    /**
     * The stop task is posted before the scan starts, on a Handler bound to the calling thread's
     * Looper, so it runs scanTime milliseconds later on that thread; for example scanTime 10000
     * ends the scan after 10 s.
     */
    public void startScan(ScanResult resultInterface, ArrayList<String> ignoredDevicesList, int scanTime, final int hardwareType) {
        this.resultInterface = resultInterface;
        firstDeviceSended = false;
        this.ignoredDevicesList = ignoredDevicesList;
        this.hardwareType = hardwareType;
        Runnable stopRun = new Runnable() {
            @Override
            public void run() {
                // Skipped when scanCallback was already cleared by an earlier stop task.
                if(scanCallback != null) {
                    bluetoothScanner.stopScan(scanCallback);
                }
                firstDeviceSended = false;
                // Copies the set so sorting leaves devicesBt untouched; Collections.sort needs
                // DeviceBT to be Comparable.
                ArrayList<DeviceBT> result = new ArrayList(devicesBt);
                Collections.sort(result);
                Timber.i("SCAN CYCLEDLESCANNER - STOP SCAN WITH THIS LIST OF DEVICES: %s", result.toString());
                // Clearing the field lets the next startStandardScan register a new callback;
                // while it stays set, startStandardScan starts nothing.
                scanCallback = null;
                // Uses BTConnectionManager.getInstance(context) rather than the managerBT field,
                // and runs before the listener gets the final list.
                BTConnectionManager.getInstance(context).startScan();
                if (ScanManager.this.resultInterface != null) {
                    ScanManager.this.resultInterface.onScanStoppedResult(result);
                }

            }
        };
        Handler mHandler = new Handler();
        mHandler.postDelayed(stopRun,scanTime);

        startStandardScan();
    }
    /**
     * Set only by scanForMyDevices and used only by stopStandardScan; the other paths keep their
     * scanners in bluetoothScanner or a local variable.
     */
    BluetoothLeScanner scanner;

    public void startStandardScan(){
        // One empty filter lets every advertisement through, so matching is done on the hex record
        // in the callback.
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder()
                .build();
        filters.add(scanFilter);
        bluetoothAdapter = managerBT.getBluetoothAdapter();
        bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .setReportDelay(0)
                .build();
        // A scan starts only when no callback is registered; if any earlier path left scanCallback
        // set, this call registers nothing until it is null again.
        if(scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
                        Timber.e("SCAN_FAILED stef %d", errorCode);

                    Timber.i("SCAN STANDARD - FAILED  %d",errorCode);
                }

                @Override
                public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // The whole advertisement record becomes uppercase hex so it can be
                    // prefix-tested against the constant strings.
                    byte[] scanData = result.getScanRecord().getBytes();
                    BluetoothDevice device = result.getDevice();
                    int mRssi = result.getRssi();
                    String scanPkt = BluetoothCostant.scanPktPad;
                    // With HardwareType.TAG's value the record must start with scanPktTag; every
                    // other hardwareType uses scanPktPad.
                    if (hardwareType == HardwareType.TAG.getValue())
                        scanPkt = BluetoothCostant.scanPktTag;
                    String hexString = byte2hex(scanData);
                    if (hexString.startsWith(scanPkt)) {
                        Timber.i("SCAN CYCLEDLESCANNER - FIND A TATA DEVICE %s", device.getAddress());
                        final DeviceBT deviceBT = new DeviceBT(device, device.getAddress(), mRssi);

                        // devices in the ignore list are skipped
                        if((!ignoredDevicesList.isEmpty()) && (ignoredDevicesList.contains(deviceBT.getMacAddress()))) {
                            Timber.i("DEVICE IGNORED %s", deviceBT.getMacAddress());
                        }else {
                            // Locks the callback object around the test and set of
                            // firstDeviceSended so one device per scan reaches onDeviceFound.
                            synchronized (this) {
                                if (!firstDeviceSended && resultInterface != null) {
                                    resultInterface.onDeviceFound(deviceBT, hardwareType);
                                    firstDeviceSended = true;
                                }
                            }

                            // Each non-ignored match goes into the set, including the one already
                            // sent to onDeviceFound; the HashSet merges devices by DeviceBT's
                            // equals and hashCode.
                            devicesBt.add(deviceBT);
                        }
                    }
                }
            };

            bluetoothScanner.startScan(filters, settings, scanCallback);
        }
    }

    /**
     * Holds the latest registered callback from whichever path started last; the stop paths pass
     * it to stopScan.
     */
    ScanCallback scanCallback;

    /**
     * Each byte becomes two uppercase hex digits, negatives through their low eight bits: bytes
     * {0x02, 0x1A, -1} give "021AFF".
     */
    public String byte2hex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        for (byte aByte : bytes) {
            buffer.append(String.format("%02X", aByte));
        }
        return buffer.toString();
    }

    // scan per cercare un dispositivo in particolare
    public void scanForDevice(String macAddress, ScanManager.OnResultScanCallback resultScanCallback) {
        // An adapter that is off only logs; a null address returns without logging.
        bluetoothAdapter = managerBT.getBluetoothAdapter();
        if(bluetoothAdapter.isEnabled()) {
            if (macAddress == null) {
                return;
            }
            List<ScanFilter> filters = new ArrayList<>();
            // checkBluetoothAddress accepts only the uppercase colon form, such as
            // 00:11:22:AA:BB:CC, so lowercase input is logged and no scan starts.
            if (BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(macAddress).build();
                filters.add(filter);
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .setReportDelay(0)
                        .build();
                Timber.i("SCAN STANDARD - TRY START SCAN FOR DEVICE  %s", macAddress);
                // When scanStarted is set it stops the scan held in scanner and clears the flag
                // instead of starting, so the caller must call again to search.
                if(!isScanning()){
                    scanFunction(scanner, filters, settings, resultScanCallback);
                }
                else{
                    stopStandardScan();
                    scanStarted = false;
                    Timber.i("managerBT is already in scanning");
                }

            } else {
                Timber.e("ERROR_SCAN %s is not a valid address. Make sure all alphabetic characters are uppercase.", macAddress);
            }
        }else{
            Timber.i("bluetooth is disable");
        }
    }

    /**
     * Replaces the shared scanCallback; the new callback stops its own scan after the first result
     * or on failure and clears scanStarted either way.
     */
    private void scanFunction(BluetoothLeScanner scanner, List<ScanFilter> filters, ScanSettings settings, ScanManager.OnResultScanCallback resultScanCallback){
        scanStarted = true;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Timber.i("SCAN STANDARD - FAILED  %d", errorCode);
                Timber.e("SCAN_FAILED stef %d", errorCode);
                scanner.stopScan(this);
                scanStarted = false;
            }

            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                Timber.i("SCAN STANDARD - RESULT SUCCESS  %s", result.getDevice().toString());
                if (resultScanCallback != null) {
                    Timber.i("SCAN STANDARD - DEVICE FINDED  %s", result.getDevice().getAddress());
                    // queryDevice and foundDevice carry the same address; hardwareType is the
                    // field value from the latest startScan.
                    resultScanCallback.onDeviceFinded(result.getDevice().getAddress(), result.getDevice(),hardwareType);
                }
                scanner.stopScan(this);
                scanStarted = false;

                super.onScanResult(callbackType, result);
            }
        };
        scanner.startScan(filters, settings, scanCallback);
    }

    /**
     * Finds one address through scanForDevice. Unlike the other startScan, stopRun does not
     * restart BTConnectionManager's scan. After notifying the listener it logs the adapter's
     * discovery state 3 s later, without holding the Handler's thread.
     */
    public void startScan(ScanResult resultInterface, String macAddress, int scanTime, final int hardwareType) {
        // This path adds nothing to devicesBt, so onScanStoppedResult receives the set as
        // list-based scans left it.
        this.resultInterface = resultInterface;
        firstDeviceSended = false;
        this.hardwareType = hardwareType;
        Runnable stopRun = new Runnable() {
            @Override
            public void run() {
                // scanForDevice's scan is stopped through the adapter's scanner: only
                // startStandardScan sets bluetoothScanner.
                BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
                if(scanCallback != null && leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
                firstDeviceSended = false;
                ArrayList<DeviceBT> result = new ArrayList(devicesBt);
                Collections.sort(result);
                Timber.i("SCAN CYCLEDLESCANNER - STOP SCAN WITH THIS LIST OF DEVICES: %s", result.toString());
                scanCallback = null;
                // Cleared even when the scan already stopped itself on a find, so the next address
                // scan is not refused.
                scanStarted = false;
                if (ScanManager.this.resultInterface != null) {
                    ScanManager.this.resultInterface.onScanStoppedResult(result);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Timber.i("stop scan isDiscovering = %b", bluetoothAdapter.isDiscovering());
                    }
                }, 3000);

            }
        };
        Handler mHandler = new Handler();
        mHandler.postDelayed(stopRun,scanTime);
        // scanForDevice may start nothing (adapter off, bad address, scan running); the stop task
        // still runs after scanTime and reports the list.
        ScanManager.this.scanForDevice(macAddress, new ScanManager.OnResultScanCallback() {
            @Override
            public void onDeviceFinded(String queryDevice, BluetoothDevice foundDevice, int hardwareType) {

                // Built from the address alone, without the RSSI the list-based scan records.
                final DeviceBT deviceBT = new DeviceBT(foundDevice, foundDevice.getAddress());

                Timber.i("I'm in scan isDiscovering works %b", ScanManager.this.bluetoothAdapter.isDiscovering());

                // Locks the anonymous listener, not ScanManager, around the first-device test.
                synchronized (this) {
                    if (!firstDeviceSended && ScanManager.this.resultInterface != null) {
                        ScanManager.this.resultInterface.onDeviceFound(deviceBT, hardwareType);
                        firstDeviceSended = true;
                    }
                }

            }
        });
    }

    /**
     * Stops only the scan in scanner, the one scanForMyDevices stores; an off or missing adapter
     * skips the call, and any exception from stopScan is ignored.
     */
    public void stopStandardScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (scanner != null) {
                try {
                    scanner.stopScan(scanCallback);
                } catch (Exception e) {

                }
            }
        }
    }

    public void scanForMyDevices(DeviceBT[] devicesBt, ScanManager.OnResultScanCallback resultScanCallback) {
        bluetoothAdapter = managerBT.getBluetoothAdapter();
        if(bluetoothAdapter.isEnabled()) {

            // A null or empty array logs and returns before any scanner is touched.
            if (devicesBt == null || devicesBt.length == 0) {
                Timber.e("ERROR_SCAN %s is not a valid address. Make sure all alphabetic characters are uppercase.", devicesBt);
                return;
            }

            List<ScanFilter> filters = new ArrayList<>();
            // Null entries and entries without an address add no filter, so the filter list may
            // end up smaller than the array.
            for (DeviceBT deviceBT : devicesBt) {
                if (deviceBT != null && deviceBT.getMacAddress() != null) {
                    ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(deviceBT.getMacAddress()).build();
                    filters.add(filter);
                }
            }

            scanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .setReportDelay(0)
                    .build();
            Timber.i("SCAN STANDARD - TRY START SCAN FOR DEVICE  %s", devicesBt);

            // Unlike scanForDevice, a running scan here is left alone and only logged.
            if(!isScanning())
                scanListFunction(devicesBt, scanner, filters, settings, resultScanCallback);
            else
                Timber.i("managerBT is already in scanning");
        }else{
            Timber.i("bluetooth is disable");
        }
    }
    /**
     * The callback stops the scan after its first result, so one address is reported per call even
     * when several filters were given.
     */
    private void scanListFunction(DeviceBT[] devicesBt, BluetoothLeScanner scanner, List<ScanFilter> filters, ScanSettings settings, ScanManager.OnResultScanCallback resultScanCallback){
        final Set<String> listFinded = new HashSet<>();
        scanStarted = true;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Timber.i("SCAN STANDARD - FAILED  %d", errorCode);
                Timber.e("SCAN_FAILED stef %d", errorCode);
                scanner.stopScan(this);
                scanStarted = false;
            }

            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                Timber.i("SCAN STANDARD - RESULT SUCCESS  %s", result.getDevice().toString());
                if (resultScanCallback != null) {
                    Timber.i("SCAN STANDARD - DEVICE FINDED  %s", result.getDevice().getAddress());
                    resultScanCallback.onDeviceFinded(result.getDevice().getAddress(), result.getDevice(), hardwareType);
                    listFinded.add(result.getDevice().getAddress());
                }
                scanner.stopScan(this);
                scanStarted = false;

                super.onScanResult(callbackType, result);
            }
        };
        scanner.startScan(filters, settings, scanCallback);
    }

    /**
     * Reflects only the address scans; the list-based startScan never sets it.
     */
    public boolean isScanning() {
        return scanStarted;
    }

    /**
     * Called from scanFunction and scanListFunction with the found device's address as
     * queryDevice.
     */
    public interface  OnResultScanCallback {
        void onDeviceFinded(String queryDevice, BluetoothDevice foundDevice, int hardwareType);
    }
}
