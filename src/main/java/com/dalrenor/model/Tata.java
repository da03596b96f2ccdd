/*
 * Models one Bluetooth PAD device: its connection state, on-board value, session id and alert,
 * plus settings mirrored from Firebase Realtime Database. Bluetooth callbacks from DeviceBT update
 * these fields and pass events to TataMessageLogic. Changes also go out as LocalBroadcastManager
 * intents that carry this object as a Parcelable. Once the serial number and user role are known,
 * Firebase listeners are attached to the alert, clear-data, contacts and sharing nodes and
 * recorded in a static map shared by all instances. A cancelled listener is re-attached after a
 * delay, a bounded number of times, and tag data is loaded lazily from shared preferences or a
 * remote call.
 */
package com.dalrenor.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrenor.NotificationMng;
import com.dalrenor.TataApp;
import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.listener.ListenerOnSerialNumberRead;
import com.dalrenor.listener.OnTataChange;
import com.dalrenor.manager.LogMng;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.service.EventLog;
import com.dalrenor.service.FirebaseApi;
import com.dalrenor.ui.listeners.ContactListener;
import com.dalrenor.utilities.LocalDBUtility;
import com.dalrenor.utilities.Log;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvano.corebt.HardwareType;
import com.solvano.corebt.connection.DeviceBT;
import com.solvano.corebt.connection.OnUpdate;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class Tata extends DeviceBT implements Cloneable, OnUpdate, Parcelable {

    ValueEventListener mTataTrackimoListener;
    DatabaseReference mTataTrackimoData;

    public int deviceType;
    ContactListener contactListener;
    DatabaseReference mClearDataRef;
    ValueEventListener clearDataListener;

    /**
     * Last value read from the contacts node, keyed by user uid. Cached here so a contact listener
     * added later can be served at once.
     */
    HashMap<String, Object> contacts;
    Alert currentAlert;
    int sessionId;
    long connectionUpdate;
    public String name;
    int onBoard;
    /**
     * -1 means no value seen yet, so the first real status or on-board value always differs from
     * it.
     */
    int lastConnectionStatus = -1;
    int lastOnBoard = -1;
    DatabaseReference mAlertReference;
    ValueEventListener alertListener;
    /**
     * 0/1 flags that stop a second registration of the same listener. onCancelled sets them back
     * to 0 so a retry can register again.
     */
    int mAlertListenerSetted = 0;
    int mClearDataListenerSetted = 0;
    /**
     * Same object as this. The anonymous listener classes use it to reach the device without
     * writing Tata.this.
     */
    Tata me = this;
    LocalBroadcastManager lbm;
    TataMessageLogic tataMessageLogic;
    TrackisafeMini trackisafe;
    /**
     * Static, so it holds the Firebase reference-to-listener pairs of every Tata instance. The
     * setters check it before adding, and retry2SetListener removes entries from it.
     */
    static Map<DatabaseReference, ValueEventListener> ref2listener = new HashMap<>();
    TataTag tag = null;
    Alert localAlert;
    Alert remoteAlert;
    DatabaseReference mContactsReference;
    int mTrackisafeSetted = 0;
    int mContactsListenerSetted = 0;
    String userRole = "";
    int shared = 0;
    /**
     * 1000 * 60 * 3 = 180000 ms, three minutes.
     */
    long deltaValidationTime = 1000 * 60 * 3;
    /**
     * Tri-state: -1 unknown, 0 false, 1 true. The boolean getters treat -1 as false unless noted.
     */
    private int hasInvalidContactList = -1;
    int hasValidSubscription = -1;
    int retry2setAlert = 0;
    /**
     * Upper bound for each retry counter. Every successful onDataChange resets its counter to 0,
     * so the bound applies to cancellations in a row.
     */
    int MAX_RETRIES = 5;
    int retry2setClearData = 0;
    ListenerOnSerialNumberRead listenerOnSerialNumberRead = null;
    Handler handler;
    TataTag.OnConnectionListener onListenerTagStatus;
    Integer tagStatus;
    int subscriptionRequired;
    int retry2setContacts = 0;
    /**
     * 1000 * 20 = 20000 ms wait before a cancelled listener is registered again.
     */
    long delaySetListener = 1000 * 20;
    /**
     * Set before the remote tag request starts, so repeated getTag calls do not send parallel
     * requests.
     */
    boolean tagRequested = false;

    Capabilities capabilities;
    /**
     * Stored by setDisconnectionOnBoardTimestamp. setCurrentAlert uses it as the start of the
     * window in which an alarm alert raises a notification.
     */
    long disconnectionOnBoardTimestamp;

    /**
     * These three constructors only pass through to DeviceBT and set the hardware type. They do
     * not register as OnUpdate and attach no Firebase listeners.
     */
    public Tata(BluetoothDevice bluetoothDevice, String bleMacAddress, int rssi) {
        super(bluetoothDevice, bleMacAddress, rssi);
        setHwType(HardwareType.PAD);
    }

    public Tata(String bleMacAddress, String key, BluetoothDevice bluetoothDevice) {
        super(bleMacAddress, key, bluetoothDevice);
        setHwType(HardwareType.PAD);
    }

    public Tata(String bleMacAddress, String key) {
        super(bleMacAddress, key);
        setHwType(HardwareType.PAD);
    }

    /**
     * Full constructor for a device already known by serial. It registers itself as the DeviceBT
     * change callback. A non-null name marks it as correctly paired, and a known serial starts the
     * remote listeners.
     */
    public Tata(String macAddress, String serialNumber, String key, String name) {
        super(macAddress, key);
        setOnChange(this);
        this.name = name;
        this.serialNumber = serialNumber;
        connectionUpdate = 0;
        // Returns at once when the serial is null. Otherwise it registers, and the later call in
        // the serial block returns early on the flag.
        setListenerOnAlert();
        lastOnBoard = -1;
        lastConnectionStatus = -1;
        tataMessageLogic = new TataMessageLogic();
        if (name != null) {
            setIsCorrectlyPaired(1);
        }
        if (getSerialNumber() != null) {
            // userRole is still "" here. So the sharing listener (owner only) and the clear-data
            // listener (needs a role) register nothing, and they get another chance through
            // setAllListener once the role is set.
            setListenerOnSharing();
            setListenerOnAlert();
            setListenerOnClearData();
            setListenerOnTataRemoteChange();
            setListenerOnContacts();
        }
        setHwType(HardwareType.PAD);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any new field must be added
     * to both at the same position. Listener references, the handler, the clear-data and contacts
     * flags, tagStatus and the retry counters are not carried and start at their defaults.
     * mAlertListenerSetted is carried, so a copy that came through a parcel skips alert
     * registration.
     */
    public Tata(Parcel in) {
        super(in);
        this.currentAlert = in.readParcelable(Alert.class.getClassLoader());
        sessionId = in.readInt();
        this.connectionUpdate = in.readLong();
        this.name = in.readString();
        this.onBoard = in.readInt();
        this.lastConnectionStatus = in.readInt();
        this.lastOnBoard = in.readInt();
        mAlertListenerSetted = in.readInt();
        this.tataMessageLogic = in.readParcelable(TataMessageLogic.class.getClassLoader());
        this.trackisafe = in.readParcelable(TrackisafeMini.class.getClassLoader());
        this.localAlert = in.readParcelable(Alert.class.getClassLoader());
        this.remoteAlert = in.readParcelable(Alert.class.getClassLoader());
        this.userRole = in.readString();
        this.shared = in.readInt();
        this.hasInvalidContactList = in.readInt();
        this.subscriptionRequired = in.readInt();
        this.hasValidSubscription = in.readInt();
        this.deviceType = in.readInt();
        this.capabilities = in.readParcelable(Capabilities.class.getClassLoader());
        this.disconnectionOnBoardTimestamp = in.readLong();
        this.tag = in.readParcelable(TataTag.class.getClassLoader());
        this.contacts = in.readHashMap(HashMap.class.getClassLoader());
    }

    /**
     * Used by Bundle and Intent to rebuild the objects placed under the "Tata" key by the
     * broadcast methods.
     */
    public static final Parcelable.Creator<Tata> CREATOR = new Parcelable.Creator<Tata>() {
        @Override
        public Tata[] newArray(int size) {
            return new Tata[size];
        }

        @Override
        public Tata createFromParcel(Parcel in) {
            return new Tata(in);
        }
    };

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Registers as the DeviceBT change callback but leaves the hardware type and tataMessageLogic
     * unset. A message logic is created later by setOnChangeListener or setOnBoard.
     */
    public Tata(String macAddress, BluetoothDevice bleDevice) {
        super(macAddress, bleDevice);
        setOnChange(this);
    }

    public boolean hasValidSubscription() {
        return hasValidSubscription == 1;
    }

    public void setHasValidSubscription(int hasValidSubscription) {
        this.hasValidSubscription = hasValidSubscription;
    }

    public int getOnBoard() {
        return onBoard;
    }

    /**
     * Normalises any positive value to 1 and anything else to 0. For example 7 becomes 1, and 0 or
     * -2 become 0.
     */
    public void setOnBoard(int onBoard) {
        if (onBoard > 0) {
            this.onBoard = 1;
        } else {
            this.onBoard = 0;
        }
        //logica x notificare la variazione di stato valido/non valido
        if (lastOnBoard != this.onBoard) {
            //callback OnBoard change
            if (tataMessageLogic != null && tataMessageLogic.getOnTataChangeListener() != null) {
                tataMessageLogic.getOnTataChangeListener().onBoardChange(this);
            }
        } else {
            //controllo che il timer sia attivo
            if (tataMessageLogic != null && tataMessageLogic.getOnTataChangeListener() != null) {
                tataMessageLogic.checkPeriodicallyUpdateTimerWorks(this);
            } else {
                tataMessageLogic = new TataMessageLogic();
                tataMessageLogic.startPeriodicallyUpdate(this);
            }
        }

        // Broadcasts only when connectionUpdate is non-zero. onCharacteristicNotify stamps it
        // before calling here.
        sendTataUpdate();
        lastOnBoard = this.onBoard;
    }

    public String getName() {
        return name;
    }

    /**
     * The paired flag follows whether a name exists. sendTataUpdate drops broadcasts while the
     * flag is not 1.
     */
    public void setName(String name) {
        this.name = name;
        if (name != null) {
            setIsCorrectlyPaired(1);
        } else {
            setIsCorrectlyPaired(0);
        }
    }

    /**
     * Like setName, but a non-null name is also written remotely after a delay. A null name only
     * clears the paired flag locally.
     */
    public void updateNameOnServer(String name) {
        this.name = name;
        if (name != null) {
            setIsCorrectlyPaired(1);
            tryUpdateTataNameOnFirebase(name);
        } else {
            setIsCorrectlyPaired(0);
        }
    }

    @Override
    public String toString() {
        // Any exception while building the text yields "" instead of propagating.
        try {
            return hashCode() + " " +
                    "Tata{" +
                    "name='" + name + '\'' +
                    ", connectionUpdate=" + connectionUpdate +
                    ", onBoard=" + onBoard +
                    ", bleStatus" + super.getBleStatus() +
                    ", tagStatus" + tagStatus +
                    ", macAddress=" + super.getMacAddress() +
                    ", hasInvalidContactList=" + hasInvalidContactList +
                    ", hasValidPayment=" + hasValidSubscription +
                    ", trackimo=" + (trackisafe != null) +
                    ", tag=" + (tag != null ? tag.toString() : null) +
                    '}';
        } catch (Exception e) {
            return "";
        }

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * Without an attached change listener the id is only stored. With one, the listener gets
     * onSessionChange and the message logic is told the device is connected.
     */
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
        if (tataMessageLogic != null && tataMessageLogic.getOnTataChangeListener() != null) {
            tataMessageLogic.getOnTataChangeListener().onSessionChange(this);
            tataMessageLogic.callConnected(this);

        }
    }

    public Alert getCurrentAlert() {
        return currentAlert;
    }

    public long getDisconnectionOnBoardTimestamp() {
        return disconnectionOnBoardTimestamp;
    }

    /**
     * Chooses whether an incoming alert replaces the current one and whether to broadcast it. Only
     * an alert with a strictly newer Firebase timestamp replaces an existing one. Equal or older
     * alerts change nothing.
     */
    public void setCurrentAlert(Alert currentAlert) {
        com.dalrenor.utilities.Log.i("currentAlertCalled", "tata");
        boolean send = false;
        if (this.currentAlert == null) {
            this.currentAlert = currentAlert;
            // An alarm (code 1) raises a notification only if its timestamp falls after the
            // on-board disconnection and within 3.5 * 60 * 1000 = 210000 ms of it. With the
            // disconnection at 1000000, an alert at 1100000 is 100000 ms later and notifies; one
            // at 1300000 is 300000 ms later and does not.
            if (this.currentAlert.getAlertCode() == 1 &&
                    getCurrentAlert().getFirebaseTimestamp() > disconnectionOnBoardTimestamp &&
                    getCurrentAlert().getFirebaseTimestamp() - disconnectionOnBoardTimestamp < 3.5 * 60 * 1000) {
                NotificationMng.getInstance().createAlarmNotification(getName(), getSerialNumber());
            }
            if (this.currentAlert.getAlertCode() < 0 && this.currentAlert.getAlertCode() >= 0 && currentAlert.getAlertCode() < 0) {
                resetAlertStatus();
            }
            // The first alert is broadcast only when its code is positive.
            if (this.currentAlert.getAlertCode() > 0) {
                send = true;
            }
        } else {
            if (currentAlert != null && getCurrentAlert() != null && currentAlert.getFirebaseTimestamp() > getCurrentAlert().getFirebaseTimestamp()) {
                // Only a switch into code 1 from another code is handled here. Outside the 210000
                // ms window no notification is shown, but the alert is still broadcast.
                if (currentAlert.getAlertCode() == 1 && this.currentAlert.getAlertCode() != 1) {
                    if (currentAlert.getFirebaseTimestamp() > disconnectionOnBoardTimestamp &&
                            (currentAlert.getFirebaseTimestamp() - disconnectionOnBoardTimestamp < 3.5 * 60 * 1000)) {
                        NotificationMng.getInstance().createAlarmNotification(getName(), getSerialNumber());
                    } else {
                        Timber.i("non invio la notifica per via del timestamp");
                    }
                    send = true;
                }

                // Clearing needs a recorded disconnection (non-zero), a new timestamp after it, a
                // current code of 0 or more and a new negative code. Then the sound and alarm
                // timer stop and the status is reset.
                if (this.currentAlert.getAlertCode() >= 0 && disconnectionOnBoardTimestamp > 0 && currentAlert.getFirebaseTimestamp() > disconnectionOnBoardTimestamp) {
                    if (((currentAlert.getAlertCode() < 0 && this.currentAlert.getAlertCode() >= 0) && (currentAlert.getAlertCode() < 0))) {

                        cancelAlarmSound();

                        tataMessageLogic.stopAlarmTimer();
                        resetAlertStatus();
                        Timber.i("ho tolto l'allarme");
                        send = true;
                    }
                }

                // Any change of code is broadcast, except a move between two negative codes.
                if (currentAlert.getAlertCode() != this.currentAlert.getAlertCode()) {
                    if (currentAlert.getAlertCode() < 0 && this.currentAlert.getAlertCode() < 0) {
                        //non faccio nulla
                    } else {
                        send = true;
                    }
                }
                this.currentAlert = currentAlert;
            }
            Timber.i("currentAlert %s new alert %s", this.currentAlert, currentAlert);
        }

        // After a replacement, this.currentAlert is already the new alert, so listeners receive
        // the incoming one.
        if (send) sendAlertBroadcast(this.currentAlert);
    }

    public long getConnectionUpdate() {
        return connectionUpdate;
    }

    public void setConnectionUpdate(long connectionUpdate) {
        this.connectionUpdate = connectionUpdate;
    }

    /**
     * Acts only while the Bluetooth status is 0. While connected it only logs and returns. When
     * disconnected with a positive on-board value, it sets onBoard to 0, stops the periodic update
     * and alarm sound, and broadcasts.
     */
    public void resetAlertStatus() {
        com.dalrenor.utilities.Log.i("resetAlertStatus", "tata");
        if (super.bleStatus != 0) {
            Timber.i("RESET Update %s", this.toString());
            return;
        }

        Timber.i("Update %s", this);

        if (super.bleStatus == 0 && onBoard > 0) {
            this.onBoard = 0;
            this.bleStatus = 0;
            tataMessageLogic.stopPeriodicallyUpdate();
            Timber.i("Update RESET %s", this);

            cancelAlarmSound();

            sendTataUpdate();
        }
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Capabilities capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * The write order here defines the Parcel format read by the Parcel constructor. Both must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(currentAlert, flags);
        dest.writeInt(sessionId);
        dest.writeLong(connectionUpdate);
        dest.writeString(name);
        dest.writeInt(onBoard);
        dest.writeInt(lastConnectionStatus);
        dest.writeInt(lastOnBoard);
        dest.writeInt(mAlertListenerSetted);
        dest.writeParcelable(tataMessageLogic, flags);
        dest.writeParcelable(trackisafe, flags);
        dest.writeParcelable(localAlert, flags);
        dest.writeParcelable(remoteAlert, flags);
        dest.writeString(userRole);
        dest.writeInt(shared);
        dest.writeInt(hasInvalidContactList);
        dest.writeInt(subscriptionRequired);
        dest.writeInt(hasValidSubscription);
        dest.writeInt(deviceType);
        dest.writeParcelable(capabilities, flags);
        dest.writeLong(disconnectionOnBoardTimestamp);
        dest.writeParcelable(tag, flags);
        dest.writeMap(contacts);
    }

    /**
     * DeviceBT.setBleStatus passes the old status first and the new one second. A drop from ≥1 to ≤0
     * stamps connectionUpdate and calls callDisconnected. A move between two connected values
     * calls callConnected. A connect from ≤0 to ≥1 stamps connectionUpdate and calls
     * callConnected.
     */
    @Override
    public void onConnectionChange(int oldConnectionStatus, int connectionStatus) {
        // Reset so the listeners and runnables that read me point at this instance.
        me = this;

        if (oldConnectionStatus != connectionStatus) {//Cambiato lo stato
            if (oldConnectionStatus >= 1) {
                if (connectionStatus <= 0) {//mi sono disconnesso
                    connectionUpdate = System.currentTimeMillis();
                    if (tataMessageLogic != null) tataMessageLogic.callDisconnected(this);
                } else {
                    if (tataMessageLogic != null) tataMessageLogic.callConnected(this);
                }
            }
            if (oldConnectionStatus <= 0 && connectionStatus >= 1) {//introduco la connessione
                connectionUpdate = System.currentTimeMillis();
                if (tataMessageLogic != null) tataMessageLogic.callConnected(this);
            }
        } else {
            // Same connected status reported again: the stamp is stored unchanged, so it is not
            // refreshed.
            if (connectionStatus >= 1) {
                setConnectionUpdate(connectionUpdate);
            }
        }

        com.dalrenor.utilities.Log.i("ConnectionChange", "TATA ONCONN %s lastConnection %d preStatus %d newStatus %d " + getMacAddress() + " " + lastConnectionStatus + " " + oldConnectionStatus + " " + connectionStatus);

        // Sent after every status report, but sendTataUpdate drops it while connectionUpdate is
        // still 0, that is before the first connection.
        sendTataUpdate();
        // Stores the new status.
        lastConnectionStatus = connectionStatus;
        com.dalrenor.utilities.Log.i("TATA ONCONN %s connUpdate %d connected %d", getMacAddress() + " " + connectionUpdate + " " + getBleStatus());
    }

    @Override
    public void onCharacteristicNotify(int value) {
        if (getBleStatus() > 0) {
            // Stamped before setOnBoard so its broadcast passes the connectionUpdate != 0 gate.
            connectionUpdate = System.currentTimeMillis();
            setOnBoard(value);
            if (value > 0 && getSessionId() != value) {
                this.setSessionId(value);
            }
        }
        Timber.i("TATA ONCONN %s connUpdate %d sessionId %d value %d", getMacAddress(), connectionUpdate, sessionId, value);
    }

    @Override
    public void onSerialNumberRead(String serialNumber) {

        if (serialNumber != null) {
            if (this.listenerOnSerialNumberRead != null) {
                listenerOnSerialNumberRead.onRead(serialNumber);
            }
            setListenerOnAlert();
            setListenerOnClearData();
        }
    }

    /**
     * Creates the message logic lazily, so a listener can be attached on instances built without
     * one.
     */
    public void setOnChangeListener(OnTataChange listener) {
        if (tataMessageLogic == null) {
            tataMessageLogic = new TataMessageLogic();
        }

        tataMessageLogic.setOnChangeListener(listener);
    }

    public void stopAlert(Context c, String message, TataFirebaseRepository.HandleAlarmListener listener) {
        TataFirebaseRepository firebase = TataFirebaseRepository.getInstance(c);
        firebase.stopAlert(this, message, listener);
    }

    /**
     * Only the owner watches the sharedLink node. shared becomes 1 as soon as any child has status
     * "active", otherwise 0. For example {a:{status:"pending"}, b:{status:"active"}} gives 1. An
     * empty or missing node leaves shared unchanged.
     */
    public void setListenerOnSharing() {

        if (userRole.equals("owner")) {

            TataFirebaseRepository repository = TataFirebaseRepository.getInstance(TataApp.getApplication());

            DatabaseReference sharingDataReference = repository.getSecondaryDB().getReference().child(EnvConfig.tataList_ref).
                    child(getSerialNumber()).child("sharedLink");

            ValueEventListener sharingDataListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {

                    } else {
                        HashMap<String, HashMap<String, Object>> map = (HashMap<String, HashMap<String, Object>>) dataSnapshot.getValue();
                        for (String s : map.keySet()) {
                            HashMap<String, Object> hashMap = map.get(s);
                            if (hashMap != null && hashMap.containsKey("status") && hashMap.get("status").equals("active")) {
                                shared = 1;
                                return;
                            } else {

                                shared = 0;
                            }
                        }
                        shared = 0;
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Getting Post failed, log a message
                    Log.w("EVENT", "loadPost:onCancelled" + databaseError.toException());
                }

            };

            sharingDataReference.addValueEventListener(sharingDataListener);
            ref2listener.put(sharingDataReference, sharingDataListener);
        }
    }

    /**
     * Synchronized, and the flag is set before the listener is built, so concurrent or repeated
     * calls return early. A null serial also returns, leaving the flag at 0 for a later call.
     */
    public synchronized void setListenerOnAlert() {

        if (mAlertListenerSetted == 1 || getSerialNumber() == null) {
            return;
        }
        mAlertListenerSetted = 1;

        mAlertReference = TataFirebaseRepository.getInstance(TataApp.getApplication()).getSecondaryDB().getReference().
                child(EnvConfig.tata2sessions_ref).child(this.getSerialNumber()).child("alert");

        alertListener = new ValueEventListener() {
            //to check if value exists and perform action on value change
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                retry2setAlert = 0;
                Alert alert = dataSnapshot.getValue(Alert.class);

                if (alert != null) {
                    com.dalrenor.utilities.Log.i("CHANGE", alert.toString());
                    Timber.i("tata %s alert %s", getSerialNumber(), alert);
                    // Alerts with a Firebase timestamp are always passed on. Alerts without one
                    // are passed on only when their code is above 1. Every non-null alert is
                    // logged either way.
                    if (alert.getFirebaseTimestamp() != null) {
                        remoteAlert = alert;
                        setCurrentAlert(remoteAlert);
                        Timber.i("considera l'allarme remoto %s", alert.toString());
                    } else if (alert.getAlertCode() > 1) {
                        remoteAlert = alert;
                        setCurrentAlert(remoteAlert);
                    } else {
                        Timber.i("ignora allarme remoto, \u00e8 troppo vecchio");
                    }
                    LogMng.getInstance().createPacketForLogs(EventLog.ALARM_CHANGED_RECEIVED, System.currentTimeMillis(), Tata.this, alert);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.w("EVENT", "loadPost:onCancelled" + databaseError.toException());
                if (databaseError.getCode() == DatabaseError.PERMISSION_DENIED) {
                    com.dalrenor.utilities.Log.i("Permission", "alert denied " + serialNumber);
                }
                // Clearing the flag and nulling the reference lets the scheduled
                // setListenerOnAlert rebuild both. With MAX_RETRIES 5, five cancellations in a row
                // without a successful read schedule five retries, and the sixth schedules none.
                mAlertListenerSetted = 0;
                if (retry2setAlert != MAX_RETRIES) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Tata.this.setListenerOnAlert();
                            } catch (NullPointerException e) {
                            }
                        }
                    };
                    retry2SetListener(mAlertReference, r);
                    mAlertReference = null;
                    retry2setAlert++;
                }
            }
        };

        // If the static map already holds a listener under this reference, nothing new is
        // attached, but the flag is still set.
        if (ref2listener.get(mAlertReference) == null) {
            mAlertReference.addValueEventListener(alertListener);

            ref2listener.put(mAlertReference, alertListener);
        }
        mAlertListenerSetted = 1;
    }

    public TrackisafeMini getTrackisafe() {
        return trackisafe;
    }

    public void setTrackisafe(TrackisafeMini trackisafe) {
        this.trackisafe = trackisafe;
    }

    public void setListenerOnTataRemoteChange() {
    }

    /**
     * Requires a serial, a non-empty role and no existing reference. Owners, and any role other
     * than "shared", watch tataList/<serial>/clearData. Shared users watch their own entry under
     * sharedData/<uid>.
     */
    public void setListenerOnClearData() {
        if (this.getSerialNumber() != null && this.mClearDataListenerSetted != 1) {
            if (getUserRole() == null || getUserRole().isEmpty() || mClearDataRef != null)
                return;

            mClearDataRef = TataFirebaseRepository.getInstance(TataApp.getApplication()).getSecondaryDB().getReference().child("tataList").
                    child(getSerialNumber()).child("clearData");

            if (getUserRole().equals("shared")) {

                mClearDataRef = TataFirebaseRepository.getInstance(TataApp.getApplication()).getSecondaryDB().getReference().child("tataList").
                        child(getSerialNumber()).child("sharedData").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("clearData");
            }

            clearDataListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    retry2setClearData = 0;
                    System.out.println("print1" + this);
                    com.dalrenor.utilities.Log.i("CLEAR DATA INFO %s", "tataX0" + System.currentTimeMillis() / 1000);
                    com.dalrenor.utilities.Log.i("entro qui", "tataX0" + me.toString());
                    // Every value delivered by Firebase, including the first read after attaching,
                    // goes through updateNewInfo.
                    updateNewInfo(dataSnapshot);
                    com.dalrenor.utilities.Log.i("CLEAR DATA INFO %s", "tataX0" + dataSnapshot.toString());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Getting Post failed, log a message
                    Log.w("EVENT", "loadPost:onCancelled" + databaseError.toException());
                    mClearDataListenerSetted = 0;
                    if (retry2setClearData != MAX_RETRIES) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    Tata.this.setListenerOnClearData();
                                } catch (NullPointerException e) {
                                }
                            }
                        };
                        // Same retry scheme as the alert listener, with its own counter, 20 s
                        // delay and MAX_RETRIES bound.
                        retry2SetListener(mClearDataRef, r);
                        mClearDataRef = null;
                        retry2setClearData++;
                    }
                }
            };

            // Unlike the alert and contacts setters, an existing listener under the same reference
            // is detached and replaced by the new one.
            if (ref2listener.get(mClearDataRef) == null) {
                mClearDataRef.addValueEventListener(clearDataListener);

                ref2listener.put(mClearDataRef, clearDataListener);
            } else {
                mClearDataRef.removeEventListener(ref2listener.get(mClearDataRef));
                mClearDataRef.addValueEventListener(clearDataListener);
                ref2listener.put(mClearDataRef, clearDataListener);
            }

            mClearDataListenerSetted = 1;
        }
    }

    /**
     * Parses the snapshot into a temporary Tata through the repository and copies selected values
     * over. Subscription values are copied only when the new data says a subscription is required,
     * otherwise the current values stay. Capabilities are copied only when present. The result is
     * broadcast as onTataRemoteUpdate.
     */
    private void updateNewInfo(DataSnapshot dataSnapshot) {
        com.dalrenor.utilities.Log.i("tata1", "tataX1" + me.toString());
        if (dataSnapshot.getValue() != null) {
            Tata newTata = TataFirebaseRepository.getInstance(TataApp.getApplication()).getDeviceInformation(me, dataSnapshot.getValue());
            if(newTata.getName()!=me.getName()){
                setName(newTata.getName());
                if(tataMessageLogic!= null && tataMessageLogic.getOnTataChangeListener()!=null){
                    tataMessageLogic.getOnTataChangeListener().onNameChanged(this);
                }
            }
            if(newTata.getSubscriptionRequired()){
                setSubscriptionRequired(newTata.getSubscriptionRequired()?1:0);
                hasValidSubscription = newTata.hasValidSubscription()?1:0;
            }
            if(newTata.getCapabilities()!= null){
                setCapabilities(newTata.getCapabilities());
            }
            sendTataUpdateRemoteParameters();
        }
    }

    /**
     * Sent regardless of connectionUpdate, unlike sendTataUpdate(), but still subject to the
     * paired check.
     */
    public void sendAlertBroadcast(Alert alert) {
        Bundle b = new Bundle();
        b.putParcelable("Tata", this);
        b.putParcelable("alert", alert);
        sendTataUpdate("onAlertChange", b);
    }

    /**
     * Gated on connectionUpdate != 0, so nothing is broadcast or notified before the device has
     * been seen connected once.
     */
    public void sendTataUpdate() {
        if (connectionUpdate != 0) {
            Bundle b = new Bundle();
            b.putParcelable("Tata", this);
            sendTataUpdate("onTataUpdate", b);
            notifyStatus();
        }
    }

    /**
     * setTag keeps only the first valid tag, so a different tag passed later is not stored. The
     * broadcast still goes out with the current object.
     */
    public void sendTagUpdate(TataTag tag) {
        Bundle b = new Bundle();
        setTag(tag);
        b.putParcelable("Tata", this);
        sendTataUpdate("onTataTagUpdate", b);
    }

    /**
     * The tag argument is the intent action, not a TataTag. The payload goes under the "bundle"
     * extra, and nothing is sent unless the device is marked correctly paired.
     */
    public void sendTataUpdate(String tag, Bundle b) {
        com.dalrenor.utilities.Log.i("connection_timestamp", "" + connectionUpdate);
        if (lbm == null) {
            lbm = LocalBroadcastManager.getInstance(TataApp.getApplication());
        }
        Intent in = new Intent(tag);
        in.putExtra("bundle", b);
        com.dalrenor.utilities.Log.i("log", in.getExtras().toString());
        if (this.isCorrectlyPaired() == 1) {
            lbm.sendBroadcast(in);
        } else {
            com.dalrenor.utilities.Log.i("LBM", "data not sent");
        }
    }

    public void sendTataUpdateRemoteParameters() {
        Bundle b = new Bundle();
        b.putParcelable("Tata", this);
        sendTataUpdate("onTataRemoteUpdate", b);
    }

    /**
     * If the serial is already known, the new listener is called at once instead of waiting for
     * onSerialNumberRead.
     */
    public void setListenerOnSerialNumber(ListenerOnSerialNumberRead listener) {
        this.listenerOnSerialNumberRead = listener;
        if (serialNumber != null) {
            listenerOnSerialNumberRead.onRead(serialNumber);
        }
    }

    /**
     * Needs the paired flag and a positive connectionUpdate, so negative stamps are excluded here
     * even though sendTataUpdate only checks for non-zero.
     */
    public void notifyStatus() {
        NotificationMng n = NotificationMng.getInstance();
        if (isCorrectlyPaired() == 1) {
            if (connectionUpdate > 0) {//nel caso mi sono visto vivo almeno 1 volta perche ho un timestamp di aggiornamento
                n.updateNotificationForTata(this);
            }
        }
    }

    /**
     * Local alerts follow the same setCurrentAlert rules as remote ones, so one that is not newer
     * than the current alert is ignored.
     */
    public void setLocalAlert(Alert alert) {
        localAlert = alert;
        setCurrentAlert(localAlert);
    }

    /**
     * Detaches every listener in the static map, those of other instances included. Map entries
     * and the registration flags are left as they are.
     */
    public void removeAllListener() {
        if (ref2listener != null && !ref2listener.isEmpty()) {
            for (DatabaseReference ref :
                    ref2listener.keySet()) {
                ref.removeEventListener(ref2listener.get(ref));
            }
        }
    }

    public String getUserRole() {
        return userRole;
    }

    /**
     * Every branch ends with the field equal to the argument, null included.
     */
    public void setUserRole(String userRole) {
        if (this.userRole != userRole) {
            if (this.userRole == null || this.userRole.equals("")) {
                this.userRole = userRole;

            } else {
                this.userRole = userRole;
            }
        }
        this.userRole = userRole;

    }

    public int getShared() {
        return shared;
    }

    /**
     * Without a name, a shared device detaches all listeners and is marked unpaired, and false is
     * returned. With a name, it is marked paired and all listeners are set up.
     */
    public boolean nameIsConfigured() {
        if (getName() == null) {
            if (this.getUserRole().equals("shared")) {
                removeAllListener();
                setIsCorrectlyPaired(0);
            }
            return false;
        }
        setIsCorrectlyPaired(1);
        setAllListener();
        return true;
    }

    /**
     * The alert, clear-data and contacts setters return early when already registered, so calling
     * this again does not duplicate them.
     */
    public void setAllListener() {
        setListenerOnClearData();
        setListenerOnAlert();
        setListenerOnTataRemoteChange();
        setListenerOnContacts();
        setListenerOnSharing();
        setListenerOnTagConnectionChanged();
    }

    /**
     * When the contacts listener is already registered, cached contacts are delivered at once.
     * Otherwise registration starts and data arrives with the first snapshot. The given listener
     * replaces any earlier one in all cases.
     */
    public void setOnContactChangeListener(ContactListener listener) {
        if (mContactsListenerSetted == 1) {
            if (contactListener == null) {
                contactListener = listener;
            }
            if (contactListener != null) {
                contactListener.onDataChange(contacts);
                listener.onDataChange(contacts);
            }
        } else {
            setListenerOnContacts();
        }
        contactListener = listener;
    }

    public void setListenerOnContacts() {
        if (mContactsListenerSetted == 1 || getSerialNumber() == null || mContactsReference != null) {
            return;
        }

        // Contacts come from the primary database, while alert, clear-data and sharing use the
        // secondary one.
        FirebaseDatabase primaryDB = TataFirebaseRepository.getInstance(TataApp.getApplication()).getPrimaryDB();

        mContactsReference = primaryDB.getReference(EnvConfig.tata2contact_ref + "/" + this.getSerialNumber() + "/" + EnvConfig.tata2contact_child);

        if (this.userRole != null && this.userRole.equals("shared")) {
            mContactsReference = primaryDB.getReference(EnvConfig.tata2contact_ref + "/" + this.getSerialNumber() + "/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + EnvConfig.tata2contact_child);
        }
        // Keeps this path cached and synchronised locally by the Firebase client even without
        // active reads.
        mContactsReference.keepSynced(true);

        ValueEventListener contactsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot == null) {
                } else {
                    retry2setContacts = 0;
                    contacts = (HashMap<String, Object>) dataSnapshot.getValue();
                    // Null or empty data counts as invalid. If the current user's uid is a key, at
                    // least 3 entries are needed, otherwise at least 2. For example {self, a} is
                    // invalid and {a, b} is valid. Only a non-empty map reaches the contact
                    // listener, and every snapshot ends with a broadcast.
                    if (contacts != null) {
                        if (contacts.isEmpty()) {
                            setHasInvalidContactList(1);
                        } else {
                            //verifico che l'owner sia incluso e verifico che ci siano almeno 2 contatti.
                            if (contacts.containsKey(TataFirebaseRepository.getInstance(TataApp.getApplication()).getCurrentUser().getUid())) {
                                // l'owner e` presente, la lista e` completa se ha almeno 3 elementi
                                if (contacts.size() < 3) {
                                    setHasInvalidContactList(1);
                                } else {
                                    setHasInvalidContactList(0);
                                }
                            } else {
                                //l'owner non e` presente, la lista e` completa se ha almeno 2 elementi
                                if (contacts.size() < 2) {
                                    setHasInvalidContactList(1);
                                } else {
                                    setHasInvalidContactList(0);
                                }
                            }

                            if (contactListener != null) {
                                contactListener.onDataChange(contacts);
                            }
                        }
                    } else {
                        setHasInvalidContactList(1);
                    }
                    sendTataUpdate();
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Timber.e("The read failed: " + databaseError.getCode());
                mContactsListenerSetted = 0;
                if (retry2setContacts != MAX_RETRIES) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Tata.this.setListenerOnContacts();
                            } catch (NullPointerException e) {
                            }
                        }
                    };
                    // Same retry scheme as the alert listener, with its own counter.
                    retry2SetListener(mContactsReference, r);
                    mContactsReference = null;
                    retry2setContacts++;
                }

            }

        };
        if (ref2listener.get(mContactsReference) == null) {
            mContactsReference.addValueEventListener(contactsListener);
            ref2listener.put(mContactsReference, contactsListener);
        }
        mContactsListenerSetted = 1;
    }

    // detaches the current listener and schedules the runnable to set it again after delaySetListener
    public void retry2SetListener(DatabaseReference firebaseRef, Runnable r) {

        // Detaches the current listener and drops its map entry first, so the retry adds a fresh
        // one and does not stack a second one. On a thread without a looper one is prepared. The
        // handler is created once, so every later post runs on the looper of the first thread
        // that called this or tryUpdateTataNameOnFirebase.
        if (firebaseRef != null && ref2listener.get(firebaseRef) != null) {
            firebaseRef.removeEventListener(ref2listener.remove(firebaseRef));
        }
        // Looper.prepare only creates a looper; posted runnables run only if that thread's looper
        // is running.
        if (Looper.myLooper() == null)
            Looper.prepare();
        if (handler == null) {
            handler = new Handler(Looper.myLooper());
        }
        handler.postDelayed(r, delaySetListener);
    }

    public void setDisconnectionOnBoardTimestamp(long disconnectionOnBoardTimestamp) {
        this.disconnectionOnBoardTimestamp = disconnectionOnBoardTimestamp;
    }

    public void cancelAlarmSound() {
        NotificationMng.getInstance().cancelAlarmSound(serialNumber);
    }

    /**
     * Three or more contacts force the cached flag to 0 whether or not the owner is among them.
     * Otherwise the last value from the contacts listener decides, and -1 reads as false.
     */
    public boolean hasInvalidContactList() {
        if (contacts != null && contacts.size() >= 3) {
            hasInvalidContactList = 0;
        }
        return hasInvalidContactList == 1;
    }


    /**
     * Broadcasts only when the value actually changes.
     */
    public void setHasInvalidContactList(int hasInvalidContactList) {
        if (this.hasInvalidContactList != hasInvalidContactList) {
            sendTataUpdate();
        }
        this.hasInvalidContactList = hasInvalidContactList;
    }

    public void setSubscriptionRequired(int subscriptionIsRequired) {
        this.subscriptionRequired = subscriptionIsRequired;
    }

    public boolean getSubscriptionRequired() {
        return subscriptionRequired == 1;
    }

    /**
     * Posts the write 2000 ms later on the shared handler. Each failure calls this method again,
     * so the write is retried every 2 s with no upper bound until it succeeds.
     */
    public void tryUpdateTataNameOnFirebase(String name) {
        com.dalrenor.utilities.Log.i("childName", name);
        final Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                PersistenceMng.getInstance().updateTataName(me, new TataFirebaseRepository.FirebaseOnWrite() {
                    @Override
                    public void onSuccess() {
                        com.dalrenor.utilities.Log.i("success", "I update my name");
                    }

                    @Override
                    public void onFailure() {
                        com.dalrenor.utilities.Log.i("failure", "sorry I cannot update my name");
                        tryUpdateTataNameOnFirebase(name);
                    }
                });

            }
        };

        if (Looper.myLooper() == null)
            Looper.prepare();
        if (handler == null) {
            handler = new Handler(Looper.myLooper());
        }
        handler.postDelayed(updateRunnable, 2000);
    }

    /**
     * Stops the periodic update and the alarm timer of the message logic, if one exists.
     */
    public void removeAllTimer() {
        if (tataMessageLogic != null) {
            tataMessageLogic.stopPeriodicallyUpdate();
            tataMessageLogic.stopAlarmTimer();
        }
    }

    public TataTag getTag() {
        // Tag data is fetched lazily, and a remote fetch happens only while tagRequested is false.
        if (isCorrectlyPaired() == 1 && tag == null) {
            if (!tagRequested) {
                retryTataTag();
            }
        }
        return tag;
    }

    /**
     * Keeps only the first tag that has both a MAC address and a key. Null tags, incomplete tags
     * and any tag offered while one is already held are ignored. Accepting a tag records its
     * status and attaches the connection listener.
     */
    public void setTag(TataTag tag) {

        if (tag != null && this.tag == null) {
            if (tag.getMacAddress() != null && tag.getKey() != null) {
                this.tag = tag;
                tagStatus = tag.getBleStatus();
                setListenerOnTagConnectionChanged();

            }
        }
    }

    /**
     * The listener is created once and attached to the current tag, if any. A status of 1 or more
     * falling to 0 calls callDisconnectedTag, and 0 rising to 1 or more calls callConnectedTag. A
     * null status is only recorded. For example 2 then 0 disconnects, 2 then 1 only records 1.
     * Every report is broadcast.
     */
    public void setListenerOnTagConnectionChanged() {
        if (onListenerTagStatus == null) {
            onListenerTagStatus = new TataTag.OnConnectionListener() {
                @Override
                public void onStatusChanged(TataTag tag, int bleStatus) {
                    if (tagStatus != null && tagStatus >= 1 && bleStatus == 0) {
                        tagStatus = bleStatus;
                        if (tataMessageLogic != null) {
                            tataMessageLogic.callDisconnectedTag(me);
                        }
                    } else {
                        if (tagStatus != null && tagStatus == 0 && bleStatus >= 1) {
                            //mi sono connesso
                            if (tataMessageLogic != null) {
                                tataMessageLogic.callConnectedTag(me);
                            }
                        }
                        tagStatus = bleStatus;
                    }
                    sendTagUpdate(tag);
                    com.dalrenor.utilities.Log.i("TagStatus", tagStatus + "");
                }
            };
        }
        if (this.tag != null) {
            this.tag.setListenerOnConnectionChanged(onListenerTagStatus);
        }
    }

    /**
     * Tries the shared-preference cache under "TAG_DATA_" plus the serial first. Entries missing a
     * MAC address or key are rejected by setTag.
     */
    public void retryTataTag() {
        HashMap<String, String> hashMap = LocalDBUtility.getDataOnSharedPreference(new String[]{"tag_id", "tag_key", "tag_mac_address"}, "TAG_DATA_" + serialNumber);

        if (hashMap != null) {
            String mac = hashMap.get("tag_mac_address");

            String macAddress = TataFirebaseRepository.getInstance(TataApp.getApplication().getApplicationContext()).parseMacAddress(mac);
            String id = hashMap.get("tag_id");
            String key = hashMap.get("tag_key");
            setTag(new TataTag(macAddress, id, key, null));

        }
        // Only one remote request is made while tagRequested stays true. A success caches the tag
        // data locally and then stores the tag.
        if (tag == null && !tagRequested) {
            tagRequested = true;
            FirebaseApi api = new FirebaseApi();
            // The request is made with the current user's uid from the repository.
            String uid = TataFirebaseRepository.getInstance(TataApp.getApplication()).getCurrentUser().getUid();
            api.getTataTag(uid, getSerialNumber(), new FirebaseApi.ResponseListener() {
                @Override
                public void onSuccess(int statusCode, Object response) {
                    HashMap<String, String> hashTag = (HashMap<String, String>) response;

                    String mac = hashTag.get("tag_mac_address");

                    String macAddress = TataFirebaseRepository.getInstance(TataApp.getApplication()).parseMacAddress(mac);
                    String id = hashTag.get("tag_id");
                    String key = hashTag.get("tag_key");

                    TataTag tag = new TataTag(macAddress, id, key, null);

                    HashMap<String, String> hashForSaveOrUpdate = new HashMap<>();
                    hashForSaveOrUpdate.put("tag_id", id);
                    hashForSaveOrUpdate.put("tag_key", key);
                    hashForSaveOrUpdate.put("tag_mac_address", macAddress);

                    LocalDBUtility.saveOnSharedPreference(hashForSaveOrUpdate, "TAG_DATA_" + getSerialNumber());
                    setTag(tag);
                }

                @Override
                public void onFailure(int statusCode, Object response) {
                    // Status 3 keeps tagRequested true so no further remote fetches happen. Any other
                    // failure lets the next getTag try again.
                    if (statusCode == 3) {
                        tagRequested = true;
                    } else {
                        tagRequested = false;
                    }

                }
            });
        } else {
            // Here either a tag is held or a request is already pending. setTag ignores the
            // current field in both cases.
            setTag(tag);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
