/*
 * Coordinates Bluetooth LE work for a set of known devices by sending every per-device operation
 * through one shared event queue that runs a single command at a time. Callers register devices in
 * a map keyed by MAC address and queue a fixed sequence of events for each one: connect, key
 * write, subscribe and reads. nextCommand sorts the queue, polls the head, marks the manager busy
 * and hands the event to that device's DeviceConnection through chooseAction. Results come back
 * through onComplete, which clears busy and advances the queue, re-queuing some failed steps and
 * dropping a device's pending events when it disconnects. Connection changes are reported to a
 * listener, and a process-wide instance is handed out by getInstance.
 */
package com.solvano.corebt.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.solvano.corebt.HardwareType;
import com.solvano.corebt.event.ConnectionEvent;
import com.solvano.corebt.event.MngEvent;
import com.solvano.corebt.scan.ScanManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class BTConnectionManager
{

    private final Context context;
    private final boolean ready = false;
    /*Maps devices that can have connection*/
    HashMap<String, DeviceConnection> connectionMap = new HashMap<String, DeviceConnection>();
    /**
     * Pending commands for all devices, shared in one list. It stays null until one of the
     * queue-building methods runs, and nextCommand expects it to exist.
     */
    LinkedList<MngEvent> eventQueue;
    /*Maps of known devices*/
    HashMap<String, DeviceBT> devicesMap;
    TataBeaconListener listener;
    /**
     * Set by the first getInstance call; later calls return it and ignore their arguments.
     */
    public static BTConnectionManager instance = null;
    private DispatcherEvent dispatcherEvent;
    /**
     * True from when nextCommand hands an event to chooseAction until completedCommand runs; while
     * it is set, nextCommand starts nothing.
     */
    private boolean commandQueueBusy;
    ScanManager scanMng;

    private final BluetoothAdapter bluetoothAdapter;

    public BTConnectionManager(final Context context)
    {
        // Keeping the application context means the long-lived singleton does not hold on to a
        // shorter-lived context passed in by the caller.
        this.context = context.getApplicationContext();
        final BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        commandQueueBusy = false;
        // Links the shared dispatcher back to this manager before any device work can be queued.
        initializeDispatcherEvent();
        // The field has no initializer, so this check always creates the map in the constructor.
        if (devicesMap == null)
        {
            devicesMap = new HashMap<String, DeviceBT>();
        }
    }

    /**
     * Only appends events for the address; it starts nothing, so the caller must call nextCommand
     * afterwards, as connectDevice does.
     */
    public void initializeEventForDevice(String address)
    {
        synchronized (this)
        {
            Timber.i("MANAGER - Initialize events for device %s", address);
            // This array sets only the insertion order. nextCommand sorts the queue before each
            // poll, so the run order follows MngEvent's ordering rather than this list.
            final MngEvent[] event = new MngEvent[]{
                new MngEvent(address, ConnectionEvent.CONNECT),
                new MngEvent(address, ConnectionEvent.WRITEKEY),
                new MngEvent(address, ConnectionEvent.SUBSCRIBE_CAPACITYSENSOR_CHANGE),
                new MngEvent(address, ConnectionEvent.READ_BATTERY),
                new MngEvent(address, ConnectionEvent.READ_SN),
                new MngEvent(address, ConnectionEvent.READ_FW)};
            // Java monitors are reentrant, so re-entering the same lock here adds no further
            // locking.
            synchronized (this)
            {
                if (eventQueue == null)
                {
                    // The first call builds the queue straight from the array, so no duplicate
                    // check is needed.
                    eventQueue = new LinkedList<MngEvent>(Arrays.asList(event));
                }
                else
                {
                    // Busy is left as it is: the queue is also empty while its last command is
                    // still in flight, and the new events wait for that command to complete.
                    // The bound 6 is the length of the event array above and must change with it.
                    // contains() skips events already queued, going by MngEvent equality, so
                    // repeated calls do not duplicate work.
                    for (int i = 0; i < 6; i++)
                    {
                        if (!eventQueue.contains(event[i]))
                        {
                            eventQueue.add(event[i]);
                        }
                    }
                }

            }
            Timber.i("MANAGER - Event Queue %s", eventQueue.toString());
        }
    }

    /**
     * Initialize singleton class
     */
    public static BTConnectionManager getInstance(final Context context, final DeviceBT[] deviceBTArray)
    {
        // The device array is applied only when this call creates the instance; if an instance
        // already exists, the array is ignored.
        if (instance == null)
        {
            instance = new BTConnectionManager(context);
            instance.initializeDeviceMap(deviceBTArray);
        }
        return instance;
    }

    /**
     * This overload creates the instance with an empty device map.
     */
    public static BTConnectionManager getInstance(final Context context)
    {
        if (instance == null)
        {
            instance = new BTConnectionManager(context);
        }
        return instance;
    }

    public BluetoothAdapter getBluetoothAdapter()
    {
        return bluetoothAdapter;
    }

    /**
     * The null check makes this run at most once per manager. It registers this manager with the
     * shared dispatcher and sets up its local broadcaster with the application context.
     */
    public void initializeDispatcherEvent()
    {
        if (dispatcherEvent == null)
        {
            dispatcherEvent = DispatcherEvent.getInstance(context);
            dispatcherEvent.setManagerBT(this);
            dispatcherEvent.initializeLocalBroadcaster(context);
        }
    }

    /**
     * Each device is added under its MAC address; null devices, null addresses and addresses
     * already present are skipped, so an existing entry is never replaced. A null array throws
     * NullPointerException in the for-each loop.
     */
    public void initializeDeviceMap(final DeviceBT[] deviceBTArray)
    {
        for (final DeviceBT device : deviceBTArray)
        {
            if (device != null && device.getMacAddress() != null && !devicesMap.containsKey(device.getMacAddress()))
            {
                devicesMap.put(device.getMacAddress(), device);
            }
        }
    }

    /**
     * Receives the result of the command that chooseAction started, and every path ends in
     * completedCommand, so busy is cleared and the next event can start. GATT_NULL and a failed
     * CONNECT both go through updateDisconnected, which drops the device's pending events. A
     * failed key write is re-queued as FIRST_WRITEKEY, and failed subscriptions and reads are
     * re-queued as the same event, so they retry after the next sort; other failures are only
     * logged.
     */
    void onComplete (final DeviceBT deviceBT, final int status, final ConnectionEvent event)
    {
        if (status == DeviceConnection.SUCCESS)
        {
            Timber.i("MANAGER - Queue nextCommand onComplete " + status + " " + deviceBT.macAddress + " event " + event);
            completedCommand();
        }
        else
        {
            if (status == DeviceConnection.GATT_NULL)
            {
                Timber.i("MANAGER - GATT_NULL Unconsistent connection status %s", deviceBT.macAddress);
                deviceBT.setBleStatus(DeviceBT.DISCONNECTED);
                Timber.i("MANAGER - GATT_NULL Disconnect device %s status  %d", deviceBT.macAddress, deviceBT.getBleStatus());
                updateDisconnected(deviceBT);
            }
            else if (event == ConnectionEvent.CONNECT)
            {
                updateDisconnected(deviceBT);
            }
            else if (event == ConnectionEvent.WRITEKEY || event == ConnectionEvent.FIRST_WRITEKEY)
            {
                synchronized (this)
                {
                    // The retry is always FIRST_WRITEKEY, whichever key event failed, and no
                    // contains check is made here, so each failure adds one more event.
                    eventQueue.add(new MngEvent(deviceBT.macAddress, ConnectionEvent.FIRST_WRITEKEY));
                    Timber.i("MANAGER - QUEUE WRITE KEY ERROR %s status  %d", deviceBT.macAddress, deviceBT.getBleStatus());
                }
            }
            else if (event == ConnectionEvent.SUBSCRIBE_CAPACITYSENSOR_CHANGE)
            {
                synchronized (this)
                {
                    eventQueue.add(new MngEvent(deviceBT.macAddress, ConnectionEvent.SUBSCRIBE_CAPACITYSENSOR_CHANGE));
                    Timber.i("MANAGER - QUEUE SUBSCRIBE CHAR ERROR %s status  %d", deviceBT.macAddress, deviceBT.getBleStatus());
                }
            }
            else if (event == ConnectionEvent.READ_ONBOARD || event == ConnectionEvent.READ_BATTERY || event == ConnectionEvent.READ_SN | event == ConnectionEvent.READ_FW)
            {
                synchronized (this)
                {
                    eventQueue.add(new MngEvent(deviceBT.macAddress, event));
                    Timber.i("MANAGER - QUEUE READ CHAR %s ERROR %s status  %d", event, deviceBT.macAddress, deviceBT.getBleStatus());
                }
            }
            else
            {
                Timber.i("MANAGER - QUEUE FAILURE EVENT %s on DEVICE %s status  %d", event, deviceBT.macAddress, deviceBT.getBleStatus());
            }
            // This runs after the failure branches, so a re-queued event is already in the queue
            // when nextCommand sorts and polls it, and may be picked at once.
            completedCommand();
        }
    }

    /**
     * Returns true when the address is a key in devicesMap, and as a side effect makes sure the
     * dispatcher is set up. The lookup is by exact string, so the case must match the stored MAC.
     */
    public boolean isKnowedDevice(String address)
    {
        if(devicesMap != null && devicesMap.containsKey(address))
        {
            Timber.i("MANAGER - Device knowed %s", address);
            initializeDispatcherEvent();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns null for an unknown address or a missing map.
     */
    public DeviceBT getKnowedDevice(String address) {
        if(devicesMap != null && devicesMap.containsKey(address))
        {
            return devicesMap.get(address);
        }
        else
        {
            return null;
        }
    }

    /**
     * Acts only for a known device whose isPaired is above zero; otherwise it does nothing. The
     * given hardware type fills in only a missing one, and a connect starts only when the status
     * is DISCONNECTED.
     */
    public void connectDeviceWithMac(String address, HardwareType hwType) {
        DeviceBT deviceBT = getKnowedDevice(address);
        if(deviceBT != null && deviceBT.isPaired > 0)
        {
            if(deviceBT.getHwType() == null)
            {
                deviceBT.setHwType(hwType);
            }
            if (deviceBT.getBleStatus() == DeviceBT.DISCONNECTED)
            {
                Timber.i("MANAGER - TRY TO CONNECT %s", deviceBT.getMacAddress());
                connectDevice(deviceBT);
            }
            else Timber.i("MANAGER - ALREADY CONNECTED %s %d", deviceBT.getMacAddress(), deviceBT.getBleStatus());
        }
    }

    /**
     * Uses the adapter found at construction and falls back to the system default adapter when
     * none was found.
     */
    public void turnOnBluetooth(){
        if (bluetoothAdapter != null) bluetoothAdapter.enable();
        else  BluetoothAdapter.getDefaultAdapter().enable();
    }

    /**
     * A DeviceBT that already holds a BluetoothDevice is set up directly. Otherwise the address is
     * upper-cased, because Android's getRemoteDevice accepts only upper-case hex MAC strings, and
     * a device of unknown type is first located by a scan.
     */
    private void connectDevice(final DeviceBT deviceBT)
    {
        if (deviceBT.getDevice() != null)
        {
            Timber.i("MANAGER - Device %s NOT NULL", deviceBT.getMacAddress());
            initializeConnectForDevice(deviceBT);
        }
        else
        {
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceBT.macAddress.toUpperCase());
            if (device == null)
            {
                Timber.i("MANAGER - Cannot find scanned BLE device: %s", deviceBT.getMacAddress());
                Timber.e("Cannot find scanned BLE device: " + deviceBT.macAddress);
                return;
            }
            // Type 0 is BluetoothDevice.DEVICE_TYPE_UNKNOWN. The device is scanned for first. The
            // callback queues its events and advances the queue itself.
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN)
            {
                // Unknown device type: scan for it before connecting
                Timber.i("MANAGER - Device type unknown: %s need to scan", deviceBT.getMacAddress());
                getScanManager().scanForDevice(deviceBT.macAddress, new ScanManager.OnResultScanCallback()
                {
                    @Override
                    public void onDeviceFinded(final String address, final BluetoothDevice device, final int type)
                    {
                        // If the scan returns a null device, nothing is queued and nothing is
                        // started for this address.
                        if(device !=null)
                        {
                            Timber.i("MANAGER - Device type unknown %s finded post scan", deviceBT.getMacAddress());
                            deviceBT.setDevice(device);
                            initializeConnectForDevice(deviceBT);
                            nextCommand();
                        }
                    }
                });
                return;
            }
            else
            {
                deviceBT.setDevice(device);
                initializeConnectForDevice(deviceBT);
            }
        }
        // Reached on both direct paths; it starts the newly queued CONNECT if no other command is
        // busy.
        nextCommand();

    }

    /**
     * Queues the routine events and creates a DeviceConnection only if the address has none, so an
     * existing connection object and its state are reused.
     */
    public void initializeConnectForDevice(DeviceBT deviceBT){
        initializeEventForDevice(deviceBT.macAddress);
        Timber.i("MANAGER - Initialize events for device %s", deviceBT.getMacAddress());
        if(!connectionMap.containsKey(deviceBT.getMacAddress()))
        {
            DeviceConnection deviceConnection = new DeviceConnection(context, deviceBT);
            connectionMap.put(deviceBT.macAddress, deviceConnection);
            Timber.i("MANAGER - Added device %s to ConnectionMap with this status %s", deviceBT.getMacAddress(), deviceConnection.toString());
        }
    }

    /**
     * Maps a polled event to one operation on that address's DeviceConnection, so the connection
     * must already be in connectionMap because every case dereferences it. FIRST_CONNECT,
     * FIRST_WRITEKEY and FIRST_READ_SN act the same as their plain counterparts and differ only as
     * distinct events in the queue. Both connect cases notify the listener's allBeaconsConnected
     * before connecting.
     */
    private void chooseAction(MngEvent event)
    {
        DeviceConnection deviceConnection = connectionMap.get(event.address);
        switch (event.event)
        {
            case CONNECT:
                if (listener != null)
                {
                    listener.allBeaconsConnected();
                }
                Timber.i("MANAGER - CHOOSE NEW ACTION CONNECT ON DEVICE %s", deviceConnection.deviceBT.toString());
                deviceConnection.connect();
                break;
            case FIRST_CONNECT:
                if (listener != null)
                {
                    listener.allBeaconsConnected();
                }
                Timber.i("MANAGER - CHOOSE NEW ACTION CONNECT ON DEVICE %s", deviceConnection.deviceBT.toString());
                deviceConnection.connect();
                break;
            case WAIT:
                Timber.i("MANAGER - CHOOSE NEW ACTION WAIT FOR DEVICE %s", deviceConnection.deviceBT.toString());
                deviceConnection.waitForNewAction();
                break;
            case WRITEKEY:
                Timber.i("MANAGER - CHOOSE NEW ACTION WRITE KEY ON DEVICE %s", deviceConnection.deviceBT.toString());
                // With no key, no write is issued for this event and the queue moves on.
                if(deviceConnection.deviceBT.getKey() != null) deviceConnection.writeKey(); else completedCommand();
                break;
            case FIRST_WRITEKEY:
                Timber.i("MANAGER - CHOOSE NEW ACTION WRITE KEY ON DEVICE %s", deviceConnection.deviceBT.toString());
                if(deviceConnection.deviceBT.getKey() != null) deviceConnection.writeKey(); else completedCommand();
                break;
            case READ_BATTERY:
                Timber.i("MANAGER - CHOOSE NEW ACTION READ BATTERY FOR DEVICE %s", deviceConnection.deviceBT.toString());
                deviceConnection.readBattery();
                break;
            case READ_FW:
                Timber.i("MANAGER - CHOOSE NEW ACTION READ FIRMWARE FOR DEVICE %s", deviceConnection.deviceBT.toString());
                deviceConnection.readFirmware();
                break;
            case SUBSCRIBE_CAPACITYSENSOR_CHANGE:
                Timber.i("MANAGER - CHOOSE NEW ACTION SUBSCRIBE CHAR ON DEVICE %s", deviceConnection.deviceBT.toString());
                deviceConnection.subscribeOnBoard();
                break;
            case READ_SN:
                Timber.i("MANAGER - CHOOSE NEW ACTION READ SERIAL NUMBER FOR DEVICE %s", deviceConnection.deviceBT.toString());
                deviceConnection.readSerialNumber();
                break;
            case FIRST_READ_SN:
                Timber.i("MANAGER - CHOOSE NEW ACTION READ SERIAL NUMBER FOR DEVICE %s", deviceConnection.deviceBT.toString());
                deviceConnection.readSerialNumber();
                break;
            case READ_ONBOARD:
                Timber.i("MANAGER - CHOOSE NEW ACTION READ ON BOARD FOR DEVICE %s", deviceConnection.deviceBT.toString());
                deviceConnection.readOnBoard();
                break;
            // Only the default case and a key write without a key clear busy themselves; every
            // other case leaves it set until onComplete.
            default:
                Timber.i("MANAGER - CHOOSE NEW ACTION DEFAULT FOR DEVICE %s", deviceConnection.deviceBT.toString());
                this.commandQueueBusy = false;
                break;

        }
    }

    /**
     * The passed DeviceBT replaces the stored entry only if its address is already known.
     * allConnected stays true unless some known device reports DISCONNECTED, so any other status
     * counts as connected, and an empty map counts as all connected. Example: three devices, one
     * DISCONNECTED, gives allConnected false and a someBeaconsDisconnected call.
     */
    public synchronized void updateConnected(DeviceBT device)
    {
        if (devicesMap.containsKey(device.getMacAddress()))
        {
            devicesMap.put(device.getMacAddress(), device);
        }
        boolean allConnected = true;
        for (DeviceBT dev : devicesMap.values())
        {
            if (dev.getBleStatus() == DeviceBT.DISCONNECTED)
            {
                allConnected = false;
            }
        }
        Timber.i("MANAGER - UPDATE CONNECTED DEVICE %s", device.getMacAddress());
        if (allConnected)
        {
            onAllConnected();
            Timber.i("MANAGER - allConnected = true");
        }
        else if(listener != null)
        {
            listener.someBeaconsDisconnected();
        }
    }

    /**
     * The status is set to DISCONNECTED only for a known device, but pending events for the
     * address are dropped either way. A known device is itself DISCONNECTED after this, so
     * someOneDisconnected always follows for it.
     */
    public synchronized void updateDisconnected(DeviceBT device)
    {
        if (devicesMap.containsKey(device.getMacAddress()))
        {
            device.setBleStatus(DeviceBT.DISCONNECTED);
            devicesMap.put(device.getMacAddress(), device);
        }
        clearQueueForDevice(device.getMacAddress());
        boolean someDisconnected = false;
        for (DeviceBT dev : devicesMap.values())
        {
            if (dev.getBleStatus() == DeviceBT.DISCONNECTED)
            {
                someDisconnected = true;
            }
        }
        Timber.i("MANAGER - UPDATE DISCONNECTED DEVICE %s", device.getMacAddress());
        if (someDisconnected) someOneDisconnected();
    }

    /**
     * Matches are collected first and removed after the loop, because removing from a LinkedList
     * while iterating it with for-each throws ConcurrentModificationException.
     */
    private void clearQueueForDevice(String macAddress) {
        synchronized (this){
            List<MngEvent> eventList = new LinkedList<>() ;
            if(eventQueue != null && !eventQueue.isEmpty()){
                for (MngEvent event: eventQueue) {
                    if(event.address.equals(macAddress)){
                        eventList.add(event);
                    }
                }
                eventQueue.removeAll(eventList);
            }
        }
        Timber.i("MANAGER - CLEAR QUEUE FOR DEVICE %s", macAddress);
        // Events for other devices are restarted here, though nextCommand still returns early
        // while a command is busy.
        if(eventQueue != null && !eventQueue.isEmpty()){
            nextCommand();
        }
    }


    /**
     * Busy must be cleared before nextCommand; in the other order, nextCommand would see the flag
     * set and start nothing.
     */
    private void completedCommand()
    {
        commandQueueBusy = false;
        nextCommand();
    }

    /**
     * Starts at most one event per call: it returns while busy, and otherwise sorts the queue and
     * polls the head. Several paths reach this method, and the monitor keeps any two from polling
     * and dispatching at once.
     */
    private void nextCommand()
    {

        synchronized (this)
        {
            Timber.i("MANAGER - QUEUE BUSY  %b EVENTS: %s ", commandQueueBusy, eventQueue.toString() );
            // An empty queue leaves the busy flag alone: the last polled command may still be in
            // flight, and only its onComplete clears the flag.
            if (eventQueue.isEmpty())
            {
                Timber.i("MANAGER - NEXT COMMAND -> QUEUE EMPTY");
            }
            else
            {
                Timber.i("MANAGER - NEXT COMMAND ->  NEW EVENT");
                if (commandQueueBusy){
                    Timber.i("MANAGER - NEXT COMMAND ERROR ->  COMMAND QUEUE BUSY");
                    return;
                }
                // Sorting before every poll means events added later in any order, such as retries
                // from onComplete, still run in MngEvent's order.
                sortQueue();
                Timber.i("MANAGER - NEXT COMMAND ->  QUEUE %s", eventQueue.toString());
                final MngEvent event = eventQueue.poll();
                Timber.i("MANAGER - NEXT COMMAND ->  NEW EVENT %s", event.toString());
                // poll returns null only on an empty queue, which the branch above has already
                // ruled out.
                if(event != null)
                {
                    commandQueueBusy = true;
                    chooseAction(event);
                }
            }
        }
    }

    /**
     * Reports through stopScan, which tells the listener that all beacons are connected.
     */
    public void onAllConnected()
    {
        stopScan();
    }

    /**
     * Reports through startScan, which tells the listener that some beacons are disconnected.
     */
    public void someOneDisconnected()
    {
        startScan();
    }

    public void startScan() {

        if(listener != null)
        {
            Timber.i("MANAGER - RESTART SCAN -> Someone Disconnected");
            listener.someBeaconsDisconnected();
        }
        else
            {
            Timber.i("MANAGER - RESTART SCAN ERROR (LISTENER NULL)-> Someone Disconnected");
        }
    }

    public void stopScan(){
        if(listener != null)
        {
            Timber.i("MANAGER - STOP SCAN -> ALL DEVICE CONNECTED");
            listener.allBeaconsConnected();
        }
        else
        {
            Timber.i("MANAGER - STOP SCAN ERROR (LISTENER NULL)-> ALL DEVICE CONNECTED");
        }
    }

    public void addEventWriteKey (DeviceBT deviceBT) {

    }

    /**
     * Uses the same listener check as stopScan but calls stopScanIsRequired instead.
     */
    public void stopScanIsRequired(){
        if(listener != null)
        {
            Timber.i("MANAGER - STOP SCAN -> ALL DEVICE CONNECTED");
            listener.stopScanIsRequired();
        }
        else
        {
            Timber.i("MANAGER - STOP SCAN ERROR (LISTENER NULL)-> ALL DEVICE CONNECTED");
        }
    }

    /**
     * Uses MngEvent's natural ordering; Collections.sort is stable, so equal events keep their
     * insertion order.
     */
    private void sortQueue(){
        Collections.sort(eventQueue);
    }

    /**
     * The listener may stay null; every method that uses it checks for null first.
     */
    public void setBeaconCallback(TataBeaconListener listener) {
        this.listener = listener;
    }

    /**
     * Disconnects only connections whose device is not DISCONNECTED and marks those DISCONNECTED
     * itself. Unlike updateDisconnected, it neither clears the queue nor notifies the listener.
     */
    public  void disconnectAll()
    {
        for (DeviceConnection connection : connectionMap.values())
        {
            if(connection.deviceBT.getBleStatus() != DeviceBT.DISCONNECTED)
            {
                connection.disconnect();
                connection.deviceBT.setBleStatus(DeviceBT.DISCONNECTED);
            }
        }
    }

    /**
     * Queues the two pairing steps for one device and skips any already queued; it does not start
     * the queue, which tryToPairing does.
     */
    public void initializeQueueForTataPairing(DeviceBT deviceBT) {
        final MngEvent[] event = new MngEvent[]{
                new MngEvent(deviceBT.macAddress, ConnectionEvent.FIRST_CONNECT),
                new MngEvent(deviceBT.macAddress, ConnectionEvent.FIRST_READ_SN)};
        // Busy is left as it is: a command still in flight completes before a pairing event
        // starts.
        synchronized (this)
        {
            if (eventQueue == null)
            {
                eventQueue = new LinkedList<MngEvent>(Arrays.asList(event));
            }
            else
            {
                for (int i = 0; i < 2; i++)
                {
                    if (!eventQueue.contains(event[i]))
                    {
                        eventQueue.add(event[i]);
                    }
                }
            }
        }
    }

    /**
     * The hardware type defaults to PAD and becomes TAG only when hwType equals TAG's value, so
     * any other number stays PAD. It then queues the pairing events, makes sure a DeviceConnection
     * exists and starts the queue.
     */
    public void tryToPairing(DeviceBT deviceBT, int hwType){
        deviceBT.setHwType(HardwareType.PAD);
        if (hwType == HardwareType.TAG.getValue()) {
            deviceBT.setHwType(HardwareType.TAG);
        }
        initializeQueueForTataPairing(deviceBT);
        if(!connectionMap.containsKey(deviceBT.getMacAddress()))
        {
            DeviceConnection deviceConnection = new DeviceConnection(context, deviceBT);
            connectionMap.put(deviceBT.macAddress, deviceConnection);
            Timber.i("MANAGER - Added device %s to ConnectionMap with this status %s", deviceBT.getMacAddress(), deviceConnection.toString());
        }
        nextCommand();
    }

    /**
     * Unlike initializeEventForDevice, this queues FIRST_WRITEKEY and leaves out CONNECT and
     * READ_SN. It then starts the queue itself.
     */
    public void completeEventForDevice(DeviceBT deviceBT) {
        final MngEvent[] event = new MngEvent[]{
                new MngEvent(deviceBT.macAddress, ConnectionEvent.FIRST_WRITEKEY),
                new MngEvent(deviceBT.macAddress, ConnectionEvent.SUBSCRIBE_CAPACITYSENSOR_CHANGE),
                new MngEvent(deviceBT.macAddress, ConnectionEvent.READ_BATTERY),
                new MngEvent(deviceBT.macAddress, ConnectionEvent.READ_FW)
        };
        synchronized (this)
        {
            if (eventQueue == null)
            {
                eventQueue = new LinkedList<MngEvent>(Arrays.asList(event));
            }
            else
            {
                // Busy is left as it is, as in initializeQueueForTataPairing.
                for (int i = 0; i < event.length; i++)
                {
                    if (!eventQueue.contains(event[i]))
                    {
                        eventQueue.add(event[i]);
                    }
                }
            }
        }
        nextCommand();
    }

    /**
     * Drops the device from both maps, disconnecting its connection if it has one, then clears its
     * queued events. The listener is not notified.
     */
    public void removedDevice(DeviceBT deviceBT) {
        devicesMap.remove(deviceBT.getMacAddress());
        if(connectionMap.containsKey(deviceBT.getMacAddress()))
        {
            connectionMap.get(deviceBT.getMacAddress()).disconnect();
            connectionMap.remove(deviceBT.getMacAddress());
        }
        clearQueueForDevice(deviceBT.getMacAddress());
    }

    /**
     * An existing entry is kept, not replaced. A connection and routine events are set up only for
     * a device already CONNECTED or INITIALIZED that has no connection yet, and nothing here
     * starts the queue.
     */
    public void addDevice(DeviceBT deviceBT) {
        if(!devicesMap.containsKey(deviceBT.getMacAddress()))
        {
            devicesMap.put(deviceBT.getMacAddress(), deviceBT);
        }
        if((deviceBT.getBleStatus() == DeviceBT.CONNECTED || deviceBT.getBleStatus() == DeviceBT.INITIALIZED) && !connectionMap.containsKey(deviceBT.getMacAddress())){
            initializeConnectForDevice(deviceBT);
        }
    }

    public void removeAll() {
        // Every connection, a pairing one too, is disconnected and its queue cleared. Both maps
        // are then replaced.
        for (DeviceConnection connection : connectionMap.values())
        {
            connection.disconnect();
            clearQueueForDevice(connection.deviceBT.getMacAddress());
        }
        // New maps are assigned rather than cleared, so the loop above iterates the old
        // connectionMap while it is left unchanged.
        devicesMap = new HashMap<>();
        connectionMap = new HashMap<>();
    }

    /**
     * The scan manager is created on first use and bound to this manager and the application
     * context.
     */
    public ScanManager getScanManager()
    {
        if ( scanMng == null )
        {
            scanMng = ScanManager.getInstance(this, context);
        }
        return scanMng;
    }

    public void connectAllDisconnectedDevices(HardwareType hwType) {
        Log.i("devices", devicesMap.toString());
    }
}
