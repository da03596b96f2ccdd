/*
 * Manages one Bluetooth LE GATT link to a DeviceBT on Android and turns each request's outcome
 * into a broadcast through releaseQueue. Public methods do not touch the radio directly; they
 * submit runnables to a single-thread worker, which also runs the bodies of the connection-state
 * and discovery callbacks, so requests go out one at a time in submission order. A session goes
 * through connect, then onConnectionStateChange storing bluetoothGatt and queuing discovery, then
 * onServicesDiscovered releasing CONNECT as SUCCESS. Only after that do reads, writes and
 * subscribes work, since they look services up on bluetoothGatt. Results come back in
 * gattCallback, which updates deviceBT and reports each event with SUCCESS, FAIL or GATT_NULL.
 */
package com.solvano.corebt.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.solvano.corebt.HardwareType;
import com.solvano.corebt.event.ConnectionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

@SuppressWarnings("MissingPermission")
public class DeviceConnection {

    /**
     * Status codes passed to releaseQueue: SUCCESS for a completed operation, FAIL for a refused
     * or failed one, and GATT_NULL when the request found no open bluetoothGatt.
     */
    public static int SUCCESS = 0;
    public static int GATT_NULL = -1;
    public static int FAIL = -2;
    /**
     * Being single-threaded, each submitted task, including the three-second sleep of
     * waitForNewAction, starts only after the previous one ends. It orders only the issuing of
     * requests and does not wait for their GATT callbacks, so completion is known only from
     * releaseQueue broadcasts.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    DeviceBT deviceBT;
    BleUUID bleUUID;
    DeviceStatusChangeBroadcaster devStatustBroadcast;
    /**
     * Set only by the connected branch of onConnectionStateChange and reset to null on disconnect
     * or connection failure; every read, write and subscribe runnable checks it for null before
     * use.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Connection stage as BluetoothProfile constants; it starts at 0, which is STATE_DISCONNECTED,
     * and disconnect uses it to decide whether a GATT disconnect is issued at all.
     */
    int state;
    private final Context context;
    /**
     * Run on the worker by discoveryService. If discovery cannot start, or no gatt is open, the
     * link is dropped and CONNECT is released as FAIL or GATT_NULL, so a CONNECT result is still
     * broadcast.
     */
    public Runnable discoverServicesRunnable = new Runnable() {
        @Override
        public void run() {
            if (bluetoothGatt != null) {
                if (!bluetoothGatt.discoverServices()) {
                    Timber.e("ERROR discoverServices failed to start");
                    disconnect();
                    releaseQueue(deviceBT, ConnectionEvent.CONNECT, FAIL);
                }
            } else {
                Timber.d("ERROR discoverServices failed to start");
                disconnect();
                releaseQueue(deviceBT, ConnectionEvent.CONNECT, GATT_NULL);
            }


        }
    };

    public DeviceConnection(Context context, DeviceBT deviceBT){
        this.context = context;
        this.deviceBT = deviceBT;
        // Pad UUIDs are the default and a TAG device switches to the tag set. Only
        // getCustomService is called on this instance; every other UUID here comes from static
        // BleUUID methods, so this choice changes only the custom service UUID.
        this.bleUUID = new BleUUIDPad();
        if(deviceBT.getHwType() == HardwareType.TAG)
            this.bleUUID = new BleUUIDTag();
        this.devStatustBroadcast = new DeviceStatusChangeBroadcaster();
        Timber.i("CONNECTION - CREATE DEVICE CONNECTION %s",deviceBT.getMacAddress());
    }

    /**
     * Runs when the object is garbage collected; shutdownNow interrupts a running task, so a
     * sleeping waitForNewAction ends and reports WAIT as FAIL.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        Timber.i("CONNECTION - WORKER SHUTDOWN %s",deviceBT.getMacAddress());
        worker.shutdownNow();
    }

    /**
     * Receives every GATT result for links opened by connect. Notification, read and write results
     * are handled on the thread that delivers them, while connection-state and discovery handling
     * is moved onto the worker.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Timber.i("CONNECTION - ON CHAR CHANGED CALLED FOR DEVICE %s",gatt.getDevice().getAddress());

            byte[] onBoardBytes = characteristic.getValue();
            if(onBoardBytes.length > 0)
                Timber.i("CONNECTION - onBoard_byte %s", onBoardBytes[0]);

            // The first byte, read as unsigned, is both stored and broadcast; a first byte of 0xFF
            // logs as -1 above because Java bytes are signed, but is stored and broadcast as 255.
            deviceBT.setNotifyChange(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            devStatustBroadcast.broadcastOnBoardChange(context,deviceBT, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Timber.i("CONNECTION - ON CHAR WRITE CALLED FOR DEVICE %s",gatt.getDevice().getAddress());

            // A successful key write releases WRITEKEY, and a successful write of any other
            // characteristic releases a null event. Every failed write releases WRITEKEY as FAIL,
            // whatever characteristic it was.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(BleUUID.getWRITEKEY()))
                    releaseQueue(deviceBT, ConnectionEvent.WRITEKEY, SUCCESS);
                else
                    releaseQueue(deviceBT, null, SUCCESS);
            } else {
                releaseQueue(deviceBT, ConnectionEvent.WRITEKEY, FAIL);
            }

            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Timber.i("CONNECTION - ON DESCRIPTOR WRITE CALLED FOR DEVICE %s",gatt.getDevice().getAddress());

            // Every descriptor write is taken as the answer to subscribeOnBoard, the only caller
            // that writes a descriptor, and is released as SUBSCRIBE_CAPACITYSENSOR_CHANGE.
            if(status == BluetoothGatt.GATT_SUCCESS){
                releaseQueue(deviceBT, ConnectionEvent.SUBSCRIBE_CAPACITYSENSOR_CHANGE, SUCCESS);
            } else {
                releaseQueue(deviceBT, ConnectionEvent.SUBSCRIBE_CAPACITYSENSOR_CHANGE, FAIL);
            }
            super.onDescriptorWrite(gatt, descriptor, status);
        }



        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Timber.i("CONNECTION - ON CHAR READ CALLED FOR DEVICE %s",gatt.getDevice().getAddress());

            boolean characteristicReadWasSuccessful = status == BluetoothGatt.GATT_SUCCESS;

            String value = "";
            String charName="";
            ConnectionEvent event = null;
            // The UUID picks both the event and the deviceBT field to fill. Values are read only
            // on success, so a failed read keeps the previous deviceBT value and logs "error"
            // instead.
            if(characteristic.getUuid().equals(BleUUID.getBatteryLevel())) {
                charName = "READ_BATTERY";
                event = ConnectionEvent.READ_BATTERY;
                if(characteristicReadWasSuccessful) {
                    // UINT8 at offset 0: a first byte 0x64 gives battery 100.
                    int bat = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    value = bat +"";
                    deviceBT.setBattery(bat);
                }
            } else if(characteristic.getUuid().equals(BleUUID.getOnboardStatus())){
                charName="READ_ONBOARD";
                event = ConnectionEvent.READ_ONBOARD;
                if(characteristicReadWasSuccessful){
                    int notifyChange = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    value = notifyChange +"";
                    deviceBT.setNotifyChange(notifyChange);
                }
            } else if(characteristic.getUuid().equals(BleUUID.getFirmwareRevisionString())){
                charName = "READ_FW";
                event = ConnectionEvent.READ_FW;
                if(characteristicReadWasSuccessful) {
                    value = characteristic.getStringValue(0);
                    deviceBT.setFirmware(value);
                }

            } else if(characteristic.getUuid().equals(BleUUID.getSerialNumberString())){
                charName = "READ_SN";
                event = ConnectionEvent.READ_SN;
                if(characteristicReadWasSuccessful){
                    value = characteristic.getStringValue(0);
                    deviceBT.setSerialNumber(value);
                }
            } else
                charName = "UNKNOW";


            if(characteristicReadWasSuccessful) {
                Timber.i("CONNECTION - ON CHAR READ %s CALLED FOR DEVICE %s",charName,gatt.getDevice().getAddress());
                Timber.i("%s CHAR %s status %d value %s ", deviceBT.macAddress, charName, status, value);
            } else {
                Timber.i("%s CHAR %s status %d value %s ", deviceBT.macAddress, charName, status, "error");
            }

            // GATT_SUCCESS is 0, the same value as SUCCESS, so any nonzero GATT status is reported
            // as FAIL; for example a status of 2 is released as -2.
            releaseQueue(deviceBT, event, status == SUCCESS?SUCCESS:FAIL);
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            Timber.d("GATT: onServicesDiscovered()");
            Timber.i("CONNECTION - ON SERVICE DISCOVERED CALLED FOR DEVICE %s",gatt.getDevice().getAddress());

            // Loop through available GATT Services.
            worker.submit(new Runnable() {
                @Override
                public void run() {
                    for (BluetoothGattService gattService : gatt.getServices()) {
                        // Log the characteristics of the service with our CustomService-UUID
                        if (gattService.getUuid().equals(bleUUID.getCustomService())) {
                            Timber.i("CONNECTION - FIND CUSTOM SERVICE FOR DEVICE %s",gatt.getDevice().getAddress());
                            List<BluetoothGattCharacteristic> gattCharacteristics =
                                    gattService.getCharacteristics();

                            //Loop through available Characteristics.
                            for (BluetoothGattCharacteristic gattCharacteristic :
                                    gattCharacteristics) {
                                Timber.d("Characteristic: " + gattCharacteristic.getUuid());
                            }

                        } else {
                            Timber.d("Wrong service uuid: " + gattService.getUuid());
                        }
                    }
                }
            });

            // CONNECT is released as SUCCESS only once services have been discovered, because
            // reads and writes look services up on bluetoothGatt. The service loop above runs
            // later on the worker and only logs. A failed discovery drops the link, whose end
            // releases CONNECT as FAIL.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnect();
                return;
            }
            releaseQueue(deviceBT, ConnectionEvent.CONNECT, SUCCESS);
            // Marks the device connected and broadcasts again now that services can be used, in
            // addition to the broadcast sent when the link came up.
            deviceBT.setBleStatus(BluetoothProfile.STATE_CONNECTED);
            devStatustBroadcast.onConnectionChanged(context, deviceBT, BluetoothGatt.GATT_SUCCESS);

            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Timber.d("GATT: onConnectionStateChange, state: " + newState + " status: " + status + "gatt: " + gatt);
            Timber.d("GATT %s : onConnectionStateChange, state: %d  status %d", deviceBT.macAddress, newState, status);
            Timber.i("CONNECTION - ON CONNECTION STATE CHANGE ON DEVICE %s STATE %d GATT_STATUS %d",gatt.getDevice().getAddress(),newState, status);

            // Handled on the worker so that it is ordered with queued requests and never runs at
            // the same time as one of them.
            worker.submit(new Runnable() {
                @Override
                public void run() {
                    Timber.d("Connection state changed to :" + newState);
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        // Set before newState is examined, so every successful status, including a
                        // disconnect, first records STATE_CONNECTED.
                        state = BluetoothProfile.STATE_CONNECTED;
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            Timber.d("We are connected");
                            // Stored before discovery is queued. discoveryService submits to this
                            // same worker, so discoverServicesRunnable runs only after this task
                            // ends and finds bluetoothGatt set.
                            bluetoothGatt = gatt;
                            Timber.d("GATT: gatt.discoverServices()");
                            discoveryService();

                            deviceBT.setBleStatus(BluetoothProfile.STATE_CONNECTED);
                            devStatustBroadcast.onConnectionChanged(context, deviceBT, status);
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            // These checks choose only the log message.
                            if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTING) {
                                Timber.d("CONN_STATUS disconnected %s on request ", gatt.getDevice().getAddress());
                            } else if (state == BluetoothProfile.STATE_CONNECTING) {
                                Timber.d("CONN_STATUS cancelling connect attempt");
                            }

                            Timber.d("completeDisconnect %s", bluetoothGatt.getDevice().getAddress());
                            // Closes and clears bluetoothGatt; requests that run later take their
                            // GATT_NULL path.
                            completeDisconnect(true, status);

                            deviceBT.setBleStatus(BluetoothProfile.STATE_DISCONNECTED);
                            devStatustBroadcast.onConnectionChanged(context, deviceBT, status);
                            // CONNECT is released as FAIL on every disconnect. This is how a
                            // pending connect ends after a failed discovery or a dropped link.
                            releaseQueue(deviceBT, ConnectionEvent.CONNECT, FAIL);

                        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                            Timber.d("peripheral is disconnecting");
                            // Intermediate states only update state, with no broadcast.
                            state = BluetoothProfile.STATE_DISCONNECTING;
                        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                            Timber.d("peripheral is connecting");
                            state = BluetoothProfile.STATE_CONNECTING;
                        }
                    } else {
                        Timber.d("Failure %d mac address %s", status, gatt.getDevice().getAddress());
                        // These checks are separate ifs and only log; the handling below is the
                        // same for any failing status.
                        if (status == BluetoothGatt.GATT_FAILURE){
                            Timber.d("(GATT_FAILURE)");
                        } if (status == 133){
                            Timber.d("(GATT_ERROR) from bt_if.h");
                        } if (status == 19) {
                            Timber.d("(WRITE_ERROR) %s", deviceBT.macAddress);
                        }
                        // The gatt of this callback is closed: on a failed first attempt
                        // bluetoothGatt was never set.
                        gatt.close();
                        Timber.d("GATT: close()");
                        bluetoothGatt = null;
                        deviceBT.setBleStatus(BluetoothProfile.STATE_DISCONNECTED);
                        devStatustBroadcast.onConnectionChanged(context, deviceBT, status);
                        releaseQueue(deviceBT, ConnectionEvent.CONNECT, FAIL);
                    }
                }
            });
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Timber.d("GATT: onMtuChanged() mtu: " + mtu + " status: " + status + " gatt: " + gatt);
            super.onMtuChanged(gatt, mtu, status);
        }
    };

    /**
     * When no link is up or starting, deviceBT and listeners are only told the device is
     * disconnected. Otherwise state becomes DISCONNECTED at once, so a second call takes the first
     * branch, and the GATT disconnect is queued. The device is reported disconnected as soon as
     * the disconnect is issued; closing bluetoothGatt waits for the STATE_DISCONNECTED callback.
     */
    public void disconnect(){

        if (state != BluetoothProfile.STATE_CONNECTED && state != BluetoothProfile.STATE_CONNECTING) {
            deviceBT.setBleStatus(BluetoothProfile.STATE_DISCONNECTED);
            devStatustBroadcast.onConnectionChanged(context, deviceBT, BluetoothGatt.GATT_SUCCESS);
            Timber.i("CONNECTION - REQUEST DISCONNECT %s",deviceBT.getMacAddress());
        } else {
            state = BluetoothProfile.STATE_DISCONNECTED;
            worker.submit(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the worker, because the link may have been closed by the
                    // time this task runs.
                    if(bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                        Timber.i("CONNECTION - REQUEST DISCONNECT %s",deviceBT.getMacAddress());
                        deviceBT.setBleStatus(BluetoothProfile.STATE_DISCONNECTED);
                        devStatustBroadcast.onConnectionChanged(context, deviceBT, BluetoothGatt.GATT_SUCCESS);
                    }
                }
            });
        }
    }

    /**
     * Opens a GATT link on the worker with autoConnect false. The returned BluetoothGatt is not
     * kept; bluetoothGatt is set only when onConnectionStateChange reports a connection. API 23
     * and later use the public TRANSPORT_LE overload, API 21 and 22 reach the same four-argument
     * method by reflection, and older versions use the three-argument call with no transport
     * choice.
     */
    public synchronized void connect() {
        final BluetoothDevice device = deviceBT.device;

        worker.submit(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Dirty trick to force TRANSPORT_LE connection
                    Method connectGatt = null;
                    try {
                        connectGatt = device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);

                    } catch (NoSuchMethodException e) {
                        Timber.e("NoSuchMethodException %s", e.getMessage());
                    }
                    try {
                        Timber.d("GATT: device.ConnectGatt (dynamically invoked with autoConnect false and transport LE)");
                        connectGatt.invoke(device, context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } catch (IllegalAccessException e) {
                        Timber.e("GATT: IllegalAccess%s", e.getMessage());
                    } catch (IllegalArgumentException e) {
                        Timber.e("GATT: IllegalArgument%s", e.getMessage());
                    } catch (InvocationTargetException e) {
                        Timber.e("GATT: InvocationTarget %s", e.getMessage());
                    }
                } else {
                    device.connectGatt(context, false, gattCallback);
                }
                Timber.i("CONNECTION - REQUEST CONNECT FOR DEVICE %s",device.getAddress());
            }
        });

    }

    /**
     * Moves state to DISCONNECTED and closes and clears bluetoothGatt when one is open, so a
     * repeat call only sets the state again.
     */
    private void completeDisconnect(boolean force, int status) {

            state = BluetoothProfile.STATE_DISCONNECTED;

            if (bluetoothGatt != null) {
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
    }


    // -----------------READ WRITE COMMAND------------------

    public void readOnBoard(){
        // Each of the four read requests queues one read whose result comes back through
        // onCharacteristicRead as the matching READ_ event. Only the onboard read uses the
        // hardware-specific custom service.
        Timber.i("CONNECTION - REQUEST READ ON BOARD %s",deviceBT.getMacAddress());
        worker.submit(readCharacteristicRunnable(bleUUID.getCustomService(), BleUUID.getOnboardStatus()));
    }

    public void readBattery(){
        Timber.i("CONNECTION - REQUEST READ BATTERY %s",deviceBT.getMacAddress());
        worker.submit(readCharacteristicRunnable(BleUUID.getBatteryService(), BleUUID.getBatteryLevel()));
    }

    public void readSerialNumber(){
        Timber.i("CONNECTION - REQUEST READ SERIAL NUMBER %s",deviceBT.getMacAddress());
        worker.submit(readCharacteristicRunnable(BleUUID.getDeviceInformation(), BleUUID.getSerialNumberString()));
    }

    public void readFirmware(){
        Timber.i("CONNECTION - REQUEST READ FIRMWARE %s",deviceBT.getMacAddress());
        worker.submit(readCharacteristicRunnable(BleUUID.getDeviceInformation(), BleUUID.getFirmwareRevisionString()));
    }

    public void writeKey(){
        Timber.i("CONNECTION - REQUEST WRITE KEY %s",deviceBT.getMacAddress());
        // The key is taken from deviceBT when the request is made, not when the worker runs it.
        worker.submit(writeCharacteristicRunnable(bleUUID.getCustomService(), BleUUID.getWRITEKEY(), deviceBT.getKey()));
    }

    public void subscribeOnBoard(){
        Timber.i("CONNECTION - REQUEST SUBSCRIBE ON BOARD %s",deviceBT.getMacAddress());
        // Completion is reported through onDescriptorWrite; later value changes then arrive in
        // onCharacteristicChanged.
        worker.submit(subscribe2Characteristic(bleUUID.getCustomService(), BleUUID.getOnboardStatus()));
    }

    public void discoveryService(){
        Timber.i("CONNECTION - REQUEST DISCOVERY SERVICE %s",deviceBT.getMacAddress());
        // Also called from the connected branch of onConnectionStateChange, which starts discovery
        // after each connection.
        worker.submit(discoverServicesRunnable);
    }

    /**
     * Issues the read on the worker. A refused read, including one for a missing service, releases
     * the matching READ_ event as FAIL. With no gatt, the link is dropped and the event is
     * released as GATT_NULL. A UUID outside the four known ones gives a null event.
     */
    private Runnable readCharacteristicRunnable(final UUID service, final UUID characteristic){
        return new Runnable() {
            @Override
            public void run() {
                if (bluetoothGatt!= null) {

                    boolean readCharacteristicWasSuccessful = readCharacteristic(service, characteristic);
                    Timber.d("Send result: " + readCharacteristicWasSuccessful);
                    if (!readCharacteristicWasSuccessful) {
                        Timber.d(bluetoothGatt.getDevice() + " GATT: readCharacteristic FAIL");
                        ConnectionEvent event = null;
                        if(characteristic.equals(BleUUID.getBatteryLevel()))
                            event = ConnectionEvent.READ_BATTERY;
                        if(characteristic.equals(BleUUID.getFirmwareRevisionString()))
                            event = ConnectionEvent.READ_FW;
                        if(characteristic.equals(BleUUID.getSerialNumberString()))
                            event = ConnectionEvent.READ_SN;
                        if(characteristic.equals(BleUUID.getOnboardStatus()))
                            event = ConnectionEvent.READ_ONBOARD;

                        releaseQueue(deviceBT, event, FAIL);

                    }
                } else {
                    Timber.d("ERROR READ bluetoothGatt null");
                    ConnectionEvent event = null;
                    if(characteristic.equals(BleUUID.getBatteryLevel()))
                        event = ConnectionEvent.READ_BATTERY;
                    if(characteristic.equals(BleUUID.getFirmwareRevisionString()))
                        event = ConnectionEvent.READ_FW;
                    if(characteristic.equals(BleUUID.getSerialNumberString()))
                        event = ConnectionEvent.READ_SN;
                    if(characteristic.equals(BleUUID.getOnboardStatus()))
                        event = ConnectionEvent.READ_ONBOARD;
                    disconnect();
                    releaseQueue(deviceBT, event, GATT_NULL);
                }
            }
        };
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param serviceUuid The UUID of your service
     * @param characteristicUuid The UUID of your bluetooth gatt characteristic
     */
    private boolean readCharacteristic(UUID serviceUuid, final UUID characteristicUuid) {
        // A service not yet discovered gives false here, so the caller reports FAIL.
        BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
        if (service == null) return false;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);

        return bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Every outcome is reported as WRITEKEY, whatever characteristic is written. Null data
     * releases FAIL without touching the GATT, and a write that was accepted is settled later in
     * onCharacteristicWrite.
     */
    private Runnable writeCharacteristicRunnable(final UUID service, final UUID characteristic, final String data){
        return new Runnable() {
            @Override
            public void run() {
                if (bluetoothGatt != null) {
                    if(data != null) {
                        boolean writeCharacteristicWasSuccessful = writeCharacteristic(service, characteristic, data);
                        Timber.d(" Send result: %s, %b", bluetoothGatt.getDevice(), writeCharacteristicWasSuccessful);
                        if (!writeCharacteristicWasSuccessful) {
                            Timber.d("%s GATT: writeCharacteristic Key FAIL", bluetoothGatt.getDevice());
                            releaseQueue(deviceBT, ConnectionEvent.WRITEKEY, FAIL);
                        }
                    } else {
                        releaseQueue(deviceBT, ConnectionEvent.WRITEKEY, FAIL);
                    }
                } else {
                    Timber.d("ERROR WRITE bluetoothGatt null");
                    disconnect();
                    releaseQueue(deviceBT, ConnectionEvent.WRITEKEY, GATT_NULL);
                }
            }
        };
    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param serviceUuid The UUID of your service
     * @param characteristicUuid The UUID of your bluetooth gatt characteristic
     * @param data The data you want to send
     */
    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, String data) {
        // Needs an open bluetoothGatt, which the runnable checks first; returns false when the
        // service or the characteristic is absent.
        BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(characteristicUuid) : null;
        if (characteristic == null) return false;
        Timber.d(bluetoothGatt.getDevice() + " GATT: writeCharacteristic");
        // getBytes uses the platform default charset, UTF-8 on Android, so a key "AB" is sent as
        // the two bytes 0x41 0x42.
        characteristic.setValue(data.getBytes());

        return bluetoothGatt.writeCharacteristic(characteristic);
    }


    /**
     * Looks up the characteristic on the worker; a missing service or characteristic is passed on
     * as null, and the overload below decides the result. A false result releases FAIL, while an
     * accepted request waits for onDescriptorWrite.
     */
    private Runnable subscribe2Characteristic(final UUID serviceUuid, final UUID characteristicUuid) {
        return new Runnable() {
            @Override
            public void run() {
                if (bluetoothGatt != null) {
                    BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
                    BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(characteristicUuid) : null;

                    boolean subscribeCharacteristicWasSuccessful = subscribe2Characteristic(service, characteristic);
                    Timber.d("Send result: " + subscribeCharacteristicWasSuccessful);
                    if (!subscribeCharacteristicWasSuccessful) {
                        Timber.d("GATT: subscribeChar FAIL");
                        releaseQueue(deviceBT, ConnectionEvent.SUBSCRIBE_CAPACITYSENSOR_CHANGE, FAIL);
                    }
                } else {
                    Timber.d("ERROR SUBSCRIBE NOTIFICATION bluetoothGatt null");
                    disconnect();
                    releaseQueue(deviceBT, ConnectionEvent.SUBSCRIBE_CAPACITYSENSOR_CHANGE, GATT_NULL);
                }
            }
        };
    }

    /**
     * Works in two steps: setCharacteristicNotification enables local delivery of changes, and
     * writing ENABLE_NOTIFICATION_VALUE to the notification descriptor asks the device to send
     * them. Returns true only when that descriptor write was accepted. A refused local enable or a
     * missing descriptor returns false, and a caught NullPointerException also gives false.
     */
    public boolean subscribe2Characteristic(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
        boolean success = false;
        try {
            Timber.d("GATT: mBluetoothGatt.setCharacteristicNotification");
            if (bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                BluetoothGattDescriptor notificationDescriptor = characteristic.getDescriptor(BleUUID.getNotificationDescriptorUuid());
                if (notificationDescriptor != null) {
                    notificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    Timber.d(bluetoothGatt.getDevice() + " GATT: mBluetoothGatt.writeDescriptor");
                    success = bluetoothGatt.writeDescriptor(notificationDescriptor);
                    Timber.d(bluetoothGatt.getDevice() + " Enabled callbacks successfully? " + success);
                    if (!success) {
                        Timber.d(bluetoothGatt.getDevice() + " GATT: writeDescriptor failed");
                        Timber.d(bluetoothGatt.getDevice() + " Characterisitc: " + notificationDescriptor.getCharacteristic());
                        if (notificationDescriptor.getCharacteristic() != null) {
                            Timber.d(bluetoothGatt.getDevice() + " Service: " + notificationDescriptor.getCharacteristic().getService());
                        } else {
                            Timber.d(bluetoothGatt.getDevice() + " Service: null");
                        }
                        return success;
                    }

                } else {
                    Timber.w("Cannot get descriptor to set notifcations. Here are the ones that exist:");
                }
            }
        } catch (NullPointerException e) {
            Timber.d("GATT: NPE");
            Timber.w("Android OS NullPointerException trying to set characteristic notification %s", e.getMessage());
            Timber.w("mBluetoothGATT: " + bluetoothGatt);
            return false;
        }
        return success;
    }

    /**
     * Single exit for results: it logs and broadcasts the event and status for deviceBT. The event
     * may be null, as for an unknown read or a write of another characteristic.
     */
    public void releaseQueue(DeviceBT deviceBT, ConnectionEvent event, int status){
        Timber.i("CONNECTION - RELEASE QUEUE %s EVENT %s STATUS %d",deviceBT.getDevice().getAddress(),event,status);
        devStatustBroadcast.broadcastStatusChange(context, deviceBT, event, status);
    }

    /**
     * Holds the worker for 3000 ms, so every request queued after it waits too, then releases WAIT
     * as SUCCESS; an interrupt, such as the one from shutdownNow in finalize, releases WAIT as
     * FAIL.
     */
    public void waitForNewAction() {
        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    releaseQueue(deviceBT, ConnectionEvent.WAIT, SUCCESS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    releaseQueue(deviceBT, ConnectionEvent.WAIT, FAIL);
                }
            }
        });
    }
}
