/*
 * Keeps one shared repository that works with two Firebase apps. The default app holds user
 * records, notification tokens, consent data and per-device contacts. A second named app, built
 * from EnvConfig.optionsDevice, holds device lists, device clearData, subscriptions and session
 * telemetry. Session, tag-status, device-list and connection-update work first passes through
 * createUserOnFiloDeviceDB. That method signs the same user into the device app by trading the
 * user app's ID token for a custom token from the createTokenCall callable, then continues in a
 * FirebaseListener callback. Realtime listeners are cached in maps keyed by uid or serial, so
 * later calls can replace them and signOut can detach them.
 */
package com.dalrenor.repository;

import android.app.Activity;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.dalrenor.Config;
import com.dalrenor.RemoteConfig;
import com.dalrenor.TataApp;
import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.manager.LocationAndMotionMng;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.Alert;
import com.dalrenor.model.Capabilities;
import com.dalrenor.model.Contact;
import com.dalrenor.model.DeviceType;
import com.dalrenor.model.MotionSensor;
import com.dalrenor.model.Position;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TataTag;
import com.dalrenor.model.TataUser;
import com.dalrenor.model.TrackisafeMini;
import com.dalrenor.tata.R;
import com.dalrenor.ui.listeners.ContactListener;
import com.dalrenor.utilities.LocalDBUtility;
import com.dalrenor.utilities.Log;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Lazily created singleton whose two FirebaseApp fields are static and so outlive any single
 * instance. Callers get results only through the callback interfaces declared at the end of the
 * class, never as return values, except for stopAlert and updateSingolContact.
 */
public class TataFirebaseRepository {

    /**
     * Set by either getInstance overload. The four-argument overload swaps it for a new instance
     * whenever the apps passed in differ from the static ones.
     */
    public static TataFirebaseRepository instance;
    private static Context context;
    private static final String primary_name = "primary";
    private static final String secondary_name = "secondary";
    /**
     * Static so each app is set up once per process. The no-argument constructor initializes an
     * app only while its field is still null, because FirebaseApp.initializeApp throws when the
     * name is already registered.
     */
    static FirebaseApp secondary;
    static FirebaseApp primary;
    /**
     * Region used for callable functions. When null, stopAlert and verifyIdToken fall back to the
     * SDK's default region.
     */
    String region;
    ValueEventListener tataListListener;
    /**
     * Assigned in getRemoteConfig and read inside the fetch callback, so getFirebaseRemoteConfig
     * may only run after getRemoteConfig has set it.
     */
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Only the reference and listener from the latest add call are held, and
     * removeListenterOnCurrentSubscritpionForUser detaches exactly that pair.
     */
    ValueEventListener currentSubscriptionListener;
    DatabaseReference currentSubscriptionReference;
    /**
     * Devices shown for the signed-in user. getTataListForUser fills it through checkIsInList,
     * getActiveDevicesPair and the size checks read it, clearPersistence walks it, and
     * initTataList replaces it.
     */
    List<Tata> tataList;
    private FirebaseDatabase primaryDB;
    private FirebaseDatabase secondaryDB;
    private ValueEventListener sharedTataListListener;
    public boolean testcionzo = false;
    public boolean test = true;
    /**
     * Every contact listener recorded per serial by getTataContacts and getTataContactsOnce.
     * Entries are only appended; the removal methods detach the listeners but keep the lists.
     */
    Map<String, List<Pair<DatabaseReference, ValueEventListener>>> serial2referenceForContacts = new HashMap<>();
    /**
     * One device-list listener per uid, used by getTataListByUser and getTataList.
     * removeListenerForUserTataList swaps the whole map for a new one.
     */
    HashMap<String, Pair<DatabaseReference, ValueEventListener>> user2referenceForTataList = new HashMap<>();
    /**
     * One clearData read per serial, kept so getInfoForDevice can replace it and
     * removeListenerForTata can detach it.
     */
    HashMap<String, Pair<DatabaseReference, ValueEventListener>> serial2referenceForTataDetail = new HashMap<>();
    Map<String, Pair<DatabaseReference, ValueEventListener>> alertMapForSerial;

    public FirebaseApp getDeviceApp() {
        return secondary;
    }

    public FirebaseApp getUserApp() {
        return primary;
    }

    public FirebaseDatabase getPrimaryDB() {
        return primaryDB;
    }

    public FirebaseDatabase getSecondaryDB() {
        return secondaryDB;
    }

    /**
     * Uses the default app for users and registers the device app under the name secondary, each
     * with on-disk persistence for its database.
     */
    private TataFirebaseRepository() {

        if (primary == null) {
            primary = FirebaseApp.getInstance();
            primaryDB = FirebaseDatabase.getInstance();
            // setPersistenceEnabled must run before the database is first used, which is why it
            // follows getInstance directly and sits inside the null check, so it runs once.
            primaryDB.setPersistenceEnabled(true);
        }
        FirebaseOptions options = EnvConfig.optionsDevice;
        if (secondary == null) {
            // A named app lets FirebaseAuth, FirebaseDatabase and FirebaseFunctions be obtained
            // for it separately from the default app, through getInstance(secondary).
            secondary = FirebaseApp.initializeApp(TataApp.getApplication().getApplicationContext(), options, secondary_name);
            secondaryDB = FirebaseDatabase.getInstance(secondary);
            secondaryDB.setPersistenceEnabled(true);
        }
        region = EnvConfig.region;
        tataList = new ArrayList<>();

    }

    /**
     * Takes prepared apps and databases and fixes the region to europe-west1. Because primary and
     * secondary are static, this also replaces the apps seen by any other instance.
     */
    private TataFirebaseRepository(FirebaseApp primaryApp, FirebaseApp secondaryApp, FirebaseDatabase primaryDB, FirebaseDatabase secondaryDB) {
        this.primary = primaryApp;
        this.secondary = secondaryApp;
        this.primaryDB = primaryDB;
        this.secondaryDB = secondaryDB;
        this.region = "europe-west1";
        tataList = new ArrayList<>();
    }

    /**
     * The context argument is not read. Creation happens once under the class lock, so concurrent
     * first calls share one instance.
     */
    public static synchronized TataFirebaseRepository getInstance(Context context) {
        if (instance == null) {
            instance = new TataFirebaseRepository();
        }
        return instance;
    }

    /**
     * Returns the cached instance only when both apps passed in equal the static ones. Otherwise
     * it builds and stores a new instance with them. Unlike the one-argument overload, it is not
     * synchronized.
     */
    public static TataFirebaseRepository getInstance(FirebaseApp primaryApp, FirebaseApp secondaryApp, FirebaseDatabase primaryDB, FirebaseDatabase secondaryDB) {
        if (primaryApp.equals(primary) && secondary.equals(secondaryApp))
            return instance;
        else {
            instance = new TataFirebaseRepository(primaryApp, secondaryApp, primaryDB, secondaryDB);
            return instance;
        }
    }

    /**
     * Reads the latest motion and position snapshot held by LocationAndMotionMng and sends them
     * with the device state through the three-argument updateDataSession.
     */
    public void startTataSession(Tata currentTata) {
        MotionSensor currentMotionStatus = LocationAndMotionMng.getInstance().getCurrentMotionStatus();
        Position currentPosition = LocationAndMotionMng.getInstance().getCurrentPosition();
        updateDataSession(currentTata, currentMotionStatus, currentPosition);
    }

    /**
     * Returns the charge as an integer percentage through BATTERY_PROPERTY_CAPACITY, which exists
     * from API 21 on. It returns -1 on older releases, and that value is written as phoneBattery.
     */
    private int getPhoneBatteryLevel() {
        BatteryManager bm = (BatteryManager) TataApp.getApplication().getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        else {
            return -1;
        }
    }

    /**
     * Same snapshot read as startTataSession; both entry points end in the three-argument form.
     */
    public void updateDataSession(Tata currentData) {
        MotionSensor currentMotionStatus = LocationAndMotionMng.getInstance().getCurrentMotionStatus();
        Position currentPosition = LocationAndMotionMng.getInstance().getCurrentPosition();
        updateDataSession(currentData, currentMotionStatus, currentPosition);
    }


    /**
     * Waits until the device app is signed in as the same user, then merges one session record at
     * tata2sessions_ref/<serial>/tata2sessions_child/<sessionId>/<uid> on the device database.
     * Nothing is written when that sign-in fails, when currentData or its serial is null, or when
     * Config.writeOnFirebase is off.
     */
    public void updateDataSession(final Tata currentData, final MotionSensor currentMotionStatus, final Position currentPosition) {
        createUserOnFiloDeviceDB(new FirebaseListener() {
            @Override
            public void onSuccess() {
                // tag stays null unless the tag feature is on and a tag is attached. A tag BLE
                // status above zero then maps to 1 and anything else to 0, e.g. 3 gives 1 and 0
                // gives 0.
                Integer tag = null;
                if (Config.tatatngenabled && currentData != null && currentData.getTag() != null)
                    tag = Integer.valueOf(currentData.getTag().getBleStatus()) > 0 ? 1 : 0;

                if (currentData != null) {

                    Map<String, Object> values = new HashMap<>();

                    // These motion fields feed only the log line below. The session map stores the
                    // MotionSensor object itself under motionSensor.
                    if (currentMotionStatus != null) {
                        values.put("confidence", currentMotionStatus.getConfidence());
                        values.put("stateDescription", currentMotionStatus.getState());
                        values.put("state", currentMotionStatus.getType());
                        values.put("timeStamp", currentMotionStatus.getTimestamp());
                    }
                    Log.i("FB_PHONE", values.toString());
                    Map<String, Object> values_phone = new HashMap<>();
                    values_phone.put("phoneTimestamp", System.currentTimeMillis());
                    // -1 here means the release has no capacity property, not an empty battery.
                    values_phone.put("phoneBattery", getPhoneBatteryLevel());
                    values_phone.put("phoneModel", Build.MODEL);
                    values_phone.put("os", Build.VERSION.RELEASE);
                    Log.i("FB_PHONE", values_phone.toString());

                    Map<String, Object> positionMap = new HashMap<>();
                    if (currentPosition != null) {
                        positionMap.put("accuracy", currentPosition.getAccuracy());
                        positionMap.put("latitude", currentPosition.getLatitude());
                        positionMap.put("longitude", currentPosition.getLongitude());
                        positionMap.put("lastUpdate", currentPosition.getLastUpdate());
                    }

                    Map<String, Object> valuesTata = new HashMap<>();
                    valuesTata.put("battery", currentData.getBattery());
                    // onBoard and bleStatus are reduced to 0 or 1: any positive value becomes 1,
                    // and zero or a negative value becomes 0, e.g. onBoard 2 is written as 1.
                    if (currentData.getOnBoard() > 0) {
                        valuesTata.put("onBoard", 1);
                    } else {
                        valuesTata.put("onBoard", 0);
                    }
                    // tataStatus is one key of the updateChildren map, so it replaces the stored
                    // tataStatus as a whole. A write without a position fix therefore drops any
                    // position stored earlier for that session record.
                    if (currentPosition != null) {
                        valuesTata.put("position", positionMap);
                    }
                    // The name falls back to the literal Tata when the device has none.
                    valuesTata.put("name", currentData.getName() != null ? currentData.getName() : "Tata");
                    if (currentData.getBleStatus() > 0) {
                        valuesTata.put("bleStatus", 1);
                    } else {
                        valuesTata.put("bleStatus", 0);
                    }
                    // The same clock reading also appears under phoneInformation; both are taken
                    // separately, so they can differ by a few milliseconds.
                    valuesTata.put("phoneTimestamp", System.currentTimeMillis());
                    valuesTata.put("connectionUpdate", currentData.getConnectionUpdate());

                    Map<String, Object> valuesSessions = new HashMap<>();
                    valuesSessions.put("tataStatus", valuesTata);
                    // The MotionSensor goes in as an object and the database SDK converts it like
                    // a bean. A null status is stored as null, which updateChildren treats as
                    // deleting motionSensor.
                    valuesSessions.put("motionSensor", currentMotionStatus);
                    valuesSessions.put("phoneInformation", values_phone);

                    if (Config.writeOnFirebase) {
                        // tagStatus is added only when the feature flag is on and a tag value was
                        // worked out above, so a missing tag leaves any stored tagStatus in place.
                        if (Config.tatatngenabled && tag != null) {
                            valuesSessions.put("tagStatus", tag);
                        }
                        try {
                            if (currentData.getSerialNumber() != null) {
                                // sessionId + "" turns the number into a path key, e.g. 42 becomes
                                // "42". The chain calls getUid on the user app's current user; any
                                // exception, a null user included, is caught below and the write
                                // is skipped.
                                secondaryDB.getReference(EnvConfig.tata2sessions_ref).child(currentData.getSerialNumber()).child(EnvConfig.tata2sessions_child).child(currentData.getSessionId() + "").child(FirebaseAuth.getInstance(primary).getCurrentUser().getUid()).updateChildren(valuesSessions);
                            }

                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                } else {
                    Timber.i("TFR PROBLEM SEND DATA: %s", "Tata null");
                }
            }

            // A failed device sign-in drops this update without notice; no retry is scheduled
            // here.
            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Stores the token as a map key with the value true. setValue replaces the whole tokens node,
     * so only the latest token remains. Nothing happens when no user is signed in.
     */
    public void saveToken(String token) {
        FirebaseUser user = FirebaseAuth.getInstance(this.primary).getCurrentUser();
        if (user != null) {
            Map<String, Object> values = new HashMap<>();
            values.put(token, true);
            primaryDB.getReference(EnvConfig.userList_ref).child(user.getUid()).child("tokens").setValue(values);
        }
    }

    /**
     * Records consent for the terms and the privacy policy, each with the same time value, IP and
     * a link read from string resources. A signed-in user is required, because the uid is read
     * without a null check.
     */
    public void saveCredentials(long data, String ip) {
        DatabaseReference firebaseUserMapRef = FirebaseDatabase.getInstance().getReference(EnvConfig.userList_ref);
        Map<String, Object> termsconditions = new HashMap<>();
        termsconditions.put("data", data);
        termsconditions.put("ip", ip);
        termsconditions.put("url_link", TataApp.getApplication().getApplicationContext().getString(R.string.termsurl));
        Map<String, Object> privacyPolicy = new HashMap<>();
        privacyPolicy.put("data", data);
        privacyPolicy.put("ip", ip);
        privacyPolicy.put("url_link", TataApp.getApplication().getApplicationContext().getString(R.string.privacyurl));
        Map<String, Object> values = new HashMap<>();
        values.put("terms", termsconditions);
        values.put("privacyPolicy", privacyPolicy);
        // updateChildren replaces only terms and privacyPolicy and keeps the other fields of the
        // user record, such as email and tokens.
        firebaseUserMapRef.child(FirebaseAuth.getInstance(this.primary).getCurrentUser().getUid()).updateChildren(values);
    }

    public FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance(this.primary).getCurrentUser();
    }

    public FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance(this.primary);
    }

    /**
     * Writes a device's contact list to the user database from an array indexed by slot. Every
     * index below EnvConfig.CONTACT_NUM is read, so contacts must have at least that many slots.
     * The signed-in user is added with role owner, or shared when userRole is shared. A shared
     * user writes under their own uid branch of the device's contacts.
     */
    public synchronized void updateContacts(String serialNumber, String userRole, Contact[] contacts) {
        Map<String, Object> contactsMap = new HashMap<>();
        if (serialNumber != null && contacts != null) {
            for (int i = 0; i < EnvConfig.CONTACT_NUM; i++) {
                Contact contact = contacts[i];
                if (contact != null) {
                    // Only an id longer than two characters counts as an existing key. e.g. an id
                    // of "1" is treated as new and gets a push key in the else branch.
                    if (contact.getId() != null && contact.getId().length() > 2) {
                        // The signed-in user is left out of the array pass because it is added
                        // below with its own role.
                        if (!contact.getId().equals(FirebaseAuth.getInstance(primary).getCurrentUser().getUid())) {
                            Map<String, Object> values = new HashMap<>();
                            values.put("phone", contact.getPrefix() + contact.getNumber());
                            values.put("username", contact.getName());
                            values.put("role", contact.getRole() != null ? contact.getRole() : "contact");
                            // order keeps the array index, so a slot position survives being
                            // stored in a keyed map.
                            values.put("order", i);
                            contactsMap.put(contact.getId(), values);
                            Log.i("contact", values.toString());
                        }
                    } else {
                        Map<String, Object> values = new HashMap<>();
                        values.put("phone", contact.getPrefix() + contact.getNumber());
                        values.put("username", contact.getName());
                        values.put("order", i);
                        values.put("role", contact.getRole() != null ? contact.getRole() : "contact");
                        if (userRole != null && userRole.equals("shared")) {
                            // push().getKey() only generates a unique key on the client; nothing
                            // reaches the database until the updateChildren call below.
                            String key = primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(FirebaseAuth.getInstance(primary).getCurrentUser().getUid()).child(EnvConfig.tata2contact_child).push().getKey();
                            contactsMap.put(key, values);
                            Log.i("key_generated", key);
                            Log.i("contact", values.toString());
                        } else {
                            String key = primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(EnvConfig.tata2contact_child).push().getKey();
                            contactsMap.put(key, values);
                            Log.i("key_generated", key);
                            Log.i("contact", values.toString());
                        }
                    }
                } else {
                    Log.i("Contatto in posizione", i + " null");
                }
            }

            // The user's entry is keyed by uid and takes phone and display name from the auth
            // profile. Either can be null, e.g. for an account without a phone number, and a null
            // value deletes that field.
            if (userRole != null && userRole.equals("shared")) {
                Map<String, Object> owner = new HashMap<>();
                owner.put("phone", FirebaseAuth.getInstance(primary).getCurrentUser().getPhoneNumber());
                owner.put("username", FirebaseAuth.getInstance(primary).getCurrentUser().getDisplayName());
                owner.put("role", "shared");
                contactsMap.put(FirebaseAuth.getInstance(primary).getCurrentUser().getUid(), owner);
                Log.i("contact", owner.toString());

                // updateChildren merges by key, so contacts no longer in the array stay stored
                // until removeContact deletes them.
                primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(FirebaseAuth.getInstance(primary).getCurrentUser().getUid()).child(EnvConfig.tata2contact_child).updateChildren(contactsMap);
            } else {
                Map<String, Object> owner = new HashMap<>();
                owner.put("phone", FirebaseAuth.getInstance(primary).getCurrentUser().getPhoneNumber());
                owner.put("username", FirebaseAuth.getInstance(primary).getCurrentUser().getDisplayName());
                owner.put("role", "owner");
                contactsMap.put(FirebaseAuth.getInstance(primary).getCurrentUser().getUid(), owner);
                Log.i("contact", owner.toString());

                // Owners write directly under the device's contacts node, without a uid level.
                primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(EnvConfig.tata2contact_child).updateChildren(contactsMap);
            }
        }
    }

    /**
     * Detaches the contact listeners recorded for this serial, and every cached device-detail
     * listener whatever its serial. The detail pairs stay cached until getInfoForDevice replaces
     * them.
     */
    public void removeListenerForTata(String serialNumber) {

        List<Pair<DatabaseReference, ValueEventListener>> values = serial2referenceForContacts.get(serialNumber);
        if (values != null && !values.isEmpty()) {
            for (Pair<DatabaseReference, ValueEventListener> p : values) {
                p.first.removeEventListener(p.second);
                // keepSynced(false) stops the local cache from keeping this path in sync once its
                // listener is gone.
                p.first.keepSynced(false);
            }
        }
        if (serial2referenceForTataDetail != null && !serial2referenceForTataDetail.isEmpty()) {
            for (Pair<DatabaseReference, ValueEventListener> p : serial2referenceForTataDetail.values()) {
                p.first.removeEventListener(p.second);
            }
        }

    }

    /**
     * Watches subscriptions/users/<uid>/current on the device database and passes every snapshot,
     * including one without data, to listener.onSuccess. Cancellation calls onFailure.
     */
    public void addListenterOnCurrentSubscritpionForUser(FirebaseOnRead listener) {
        // A signed-in user is required here. The fallback to the default FirebaseAuth only applies
        // when that user reports no uid.
        String uid = TataFirebaseRepository.getInstance(TataApp.getApplication()).getCurrentUser().getUid();
        if (uid == null) {
            uid = FirebaseAuth.getInstance().getUid();
        }
        if (uid != null) {
            currentSubscriptionReference = TataFirebaseRepository.getInstance(TataApp.getApplication()).getSecondaryDB()
                    .getReference()
                    .child("subscriptions")
                    .child("users")
                    .child(uid)
                    .child("current");

            // Unlike the other reads in this class, the listener receives the DataSnapshot itself,
            // not its decoded value.
            currentSubscriptionListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    listener.onSuccess(dataSnapshot);
                    Timber.i("PLAN %s", dataSnapshot.toString());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w("EVENT", "loadPost:onCancelled" + databaseError.toException());
                    listener.onFailure();
                }
            };
            // addValueEventListener fires once with the current data and again on every change
            // until removeListenterOnCurrentSubscritpionForUser detaches it.
            currentSubscriptionReference.addValueEventListener(currentSubscriptionListener);
        }

    }

    /**
     * Clears both fields after detaching, so a second call does nothing.
     */
    public void removeListenterOnCurrentSubscritpionForUser() {
        if (currentSubscriptionReference != null && currentSubscriptionListener != null) {
            currentSubscriptionReference.removeEventListener(currentSubscriptionListener);
            currentSubscriptionReference = null;
            currentSubscriptionListener = null;
        }
    }

    /**
     * Listens to the user's record on the user database. Each change passes the decoded value,
     * usually a Map, to onSuccess, and a record without data calls onFailure. No handle is kept,
     * so nothing in this class detaches the listener.
     */
    public void getUserInformation(String uid, FirebaseOnRead listener) {
        DatabaseReference firebaseMapRef = FirebaseDatabase.getInstance(primary).getReference(EnvConfig.userList_ref + "/" + uid + "/");
        firebaseMapRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object value = dataSnapshot.getValue();
                if (value != null) {
                    System.out.println(value.toString());
                    if (listener != null)
                        listener.onSuccess(value);
                } else {
                    if (listener != null)
                        listener.onFailure();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("The read failed: " + databaseError.getCode());
                if (listener != null)
                    listener.onFailure();
            }
        });
    }

    /**
     * Signs the device app in first, then merges only tagStatus into the same session record that
     * updateDataSession writes, leaving the rest of the record as it is.
     */
    public void updateTataTagStatus(String serialNumber, int sessionId, int bleStatus) {

        createUserOnFiloDeviceDB(new FirebaseListener() {
            @Override
            public void onSuccess() {

                // A positive bleStatus becomes 1 and anything else 0, e.g. 2 gives 1 and -1 gives
                // 0.
                Integer ble = Integer.valueOf(bleStatus) > 0 ? 1 : 0;
                Map<String, Object> values = new HashMap<>();
                values.put("tagStatus", ble);
                try {
                    if (serialNumber != null) {
                        secondaryDB.getReference(EnvConfig.tata2sessions_ref).child(serialNumber).child(EnvConfig.tata2sessions_child).child(sessionId + "").child(FirebaseAuth.getInstance(primary).getCurrentUser().getUid()).updateChildren(values);
                    }

                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Calls the stopAlert callable on the device app with the serial as tataId and the role as
     * message. The returned Task resolves to the function's result as a String.
     * handleAlarmListener gets onSuccess on success and onFailure with the exception message
     * otherwise. currentTata must have a current alert, since its toString is logged first.
     */
    public Task<String> stopAlert(Tata currentTata, String role, HandleAlarmListener handleAlarmListener) {
        Alert currentAlert = currentTata.getCurrentAlert();
        Log.i("STOP ALERT", currentTata.getSerialNumber() + " ALERT " + currentTata.getCurrentAlert().toString());
        // Looks the device app up by its registered name, so the constructor must have created it
        // under secondary before this runs.
        FirebaseApp app = FirebaseApp.getInstance("secondary");
        FirebaseFunctions mFunctions;

        Map<String, Object> data = new HashMap<>();
        data.put("tataId", currentTata.getSerialNumber());
        data.put("message", role);

        // With a region set, the callable is addressed in that region; otherwise the SDK default
        // region is used.
        if (this.region != null) {
            mFunctions = FirebaseFunctions.getInstance(app, this.region);
        } else {
            mFunctions = FirebaseFunctions.getInstance(app);

            data.put("sessionId", currentTata.getSessionId());
            data.put("executionId", currentAlert.getExecutionId());

        }
        return mFunctions
                .getHttpsCallable("stopAlert")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        // On success the result data is logged and the alarm listener is told; a
                        // failed task reports its exception message instead.
                        if (task.isSuccessful()) {
                            if (task.getException() == null) {
                                Log.i("COMPLETE", task.getResult().getData() + "");
                                if (handleAlarmListener != null) {
                                    handleAlarmListener.onSuccess();
                                }
                            } else {
                                Log.i("task_successful", task.isSuccessful() + "");
                                Log.i("EXC", task.getException() != null ? task.getException().getMessage() : "");
                            }
                        } else {
                            if (handleAlarmListener != null) {
                                handleAlarmListener.onFailure(task.getException().getMessage());
                            }
                        }


                    }
                })
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        // When the call failed, getResult throws here and the returned Task fails
                        // with that exception. A non-String result also fails it through the cast.
                        return (String) task.getResult().getData();
                    }
                });
    }

    /**
     * Merges email and username, plus phone and lang when set, into the record keyed by the user's
     * id. A null id writes nothing and fetches no token. The write is not awaited before the token
     * fetch, which ends in saveToken on the same record.
     */
    public void saveUser(TataUser tataUser) {

        if (tataUser.getId() != null) {
            Map<String, Object> user = new HashMap<>();
            user.put("email", tataUser.getEmail());
            user.put("username", tataUser.getFullname());
            if (tataUser.getNumber() != null) {
                user.put("phone", tataUser.getNumber());
            }
            if (tataUser.getLanguage() != null) {
                user.put("lang", tataUser.getLanguage());
            }
            primaryDB.getReference(EnvConfig.userList_ref).child(tataUser.getId()).updateChildren(user);
            getNotificationToken();
        }

    }

    /**
     * Merges the phone into the user's record after rewriting a leading 00 to +, e.g. 0044123
     * becomes +44123. A null uid skips everything, and listener is never called.
     */
    public void updatePhoneNumber(String uid, String phone, FirebaseListener listener) {

        if (uid != null) {
            Map<String, Object> user = new HashMap<>();

            if (phone != null) {
                // Only a leading 00 is rewritten; a number already starting with + or a local
                // number is stored as given.
                if (phone.startsWith("00")) {
                    phone = phone.substring(2);
                    phone = "+" + phone;
                }
                user.put("phone", phone);
            }
            primaryDB.getReference(EnvConfig.userList_ref).child(uid).updateChildren(user).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (listener != null)
                            listener.onSuccess();
                        Log.i("PhoneSaved", "success");
                    } else {
                        Log.i("PhoneSaved", "failure");
                        if (listener != null)
                            listener.onFailure();
                    }

                }
            });
        }


    }

    /**
     * Signs the device app in, then listens to the user's device list. Each change is filtered to
     * active entries, and every active serial is read through getDataForSerial, with the results
     * merged into tataList. listener gets tataList once its size equals the number of active
     * entries still expected, or at once when the list is empty or missing or the read fails. It
     * gets null when the device sign-in fails.
     */
    public void getTataListForUser(OnDataListener listener) {


        createUserOnFiloDeviceDB(new FirebaseListener() {

            @Override
            public void onSuccess() {
                // createUserOnFiloDeviceDB only calls back when the user app has a signed-in user,
                // so getUid is safe to call here.
                String uid = FirebaseAuth.getInstance(primary).getCurrentUser().getUid();
                try {

                    // getTataListByUser keeps a live listener, so this callback runs again on
                    // every change of the list and repeats the steps below each time.
                    getTataListByUser(uid, secondaryDB, new FirebaseOnRead() {
                        @Override
                        public void onSuccess(Object value) {
                            if (value != null) {
                                Log.conn("value", value.toString());
                                HashMap<String, Object> hashMapUser = (HashMap<String, Object>) value;
                                if (hashMapUser != null && hashMapUser.keySet().size() > 0) {
                                    List<Pair<String, String>> devicesActiveList = getActiveDevicesPair(hashMapUser);

                                    if (!devicesActiveList.isEmpty()) {

                                        // When tataList is no bigger than the active set, every
                                        // active serial is fetched. When it is bigger, a stored
                                        // device missing from the active set is dropped instead.
                                        // e.g. 3 stored and 2 active takes the else branch, which
                                        // removes the last stored device whose serial is not
                                        // active.
                                        if (tataList.size() <= devicesActiveList.size()) {
                                            for (Pair<String, String> serial2role : devicesActiveList) {

                                                // Each serial answers asynchronously, so completion
                                                // is judged by comparing sizes inside every callback
                                                // rather than by counting calls.
                                                getDataForSerial(serial2role.first, serial2role.second, new FirebaseOnRead() {
                                                    @Override
                                                    public void onSuccess(Object value) {
                                                        Tata device = (Tata) value;
                                                        if (device != null) {
                                                            // checkIsInList adds the device when tataList does
                                                            // not contain it, or else refreshes the role and
                                                            // name of the stored entry with the same serial.
                                                            checkIsInList(device, tataList);
                                                            device.setUserRole(serial2role.second);
                                                            device.setAllListener();
                                                        } else {
                                                            // A null device shrinks the expected set and deletes
                                                            // the stored copy through PersistenceMng, so the
                                                            // size check below expects one device fewer.
                                                            try {
                                                                devicesActiveList.remove(serial2role);
                                                                for (Tata tata : tataList) {
                                                                    if (tata.serialNumber.equals(serial2role.first))
                                                                        PersistenceMng.getInstance().deleteTata(tata);
                                                                }
                                                            } catch (ConcurrentModificationException exc) {
                                                                Timber.i("exc %s", exc.getMessage());
                                                            }
                                                        }

                                                        // e.g. with 2 active serials, tataList is reported
                                                        // once both devices are in and both sizes are 2.
                                                        if (tataList.size() == devicesActiveList.size() && listener != null) {
                                                            listener.onDataChange(tataList);
                                                        }

                                                    }

                                                    @Override
                                                    public void onFailure() {
                                                        // A failed read also removes the serial from the
                                                        // expected set, so the remaining devices can still
                                                        // complete the count.
                                                        devicesActiveList.remove(serial2role);
                                                        if (tataList.size() == devicesActiveList.size() && listener != null) {
                                                            listener.onDataChange(tataList);
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            // Only one device is removed per change: the last one
                                            // in tataList whose serial is not among the active
                                            // pairs.
                                            Tata toRemove = null;
                                            for (Tata tata : tataList) {
                                                if (tata != null && tata.getSerialNumber() != null) {
                                                    boolean contains = containsDeviceInList(tata.getSerialNumber(), devicesActiveList);
                                                    if (!contains) {
                                                        toRemove = tata;
                                                    }
                                                }
                                            }
                                            if (toRemove != null) {
                                                tataList.remove(toRemove);
                                                if (tataList.size() == devicesActiveList.size() && listener != null) {
                                                    listener.onDataChange(tataList);
                                                }
                                            }
                                        }

                                    } else {
                                        // No active entries: tataList is emptied and reported as
                                        // an empty list.
                                        if (tataList.size() > 0)
                                            tataList.clear();
                                        if (listener != null) {
                                            listener.onDataChange(tataList);
                                        }
                                    }
                                }
                            } else {
                                // A null value, meaning no list node for this user, reports
                                // tataList as it is.
                                if (listener != null) {
                                    listener.onDataChange(tataList);
                                }
                            }

                        }

                        @Override
                        public void onFailure() {
                            if (listener != null) {
                                listener.onDataChange(tataList);
                            }
                        }
                    });

                } catch (InterruptedException e) {
                    // getTataListByUser declares InterruptedException; if it is thrown, the
                    // listener receives null.
                    e.printStackTrace();
                    Log.i("LISTENER", "torno dal catch");
                    if (listener != null) {
                        listener.onDataChange(null);
                    }
                }
            }

            @Override
            public void onFailure() {
                // Callers receive null here, unlike the empty or cached list of the other paths.
                Log.i("LISTENER", "torno dal failure date tata");
                Log.i("Failure", "dave tata");
                if (listener != null) {
                    listener.onDataChange(null);
                }
            }
        });
    }

    /**
     * Linear scan that compares only the serial in each pair's first slot and ignores the role.
     */
    public boolean containsDeviceInList(String serial, List<Pair<String, String>> list) {
        for (Pair<String, String> pair : list) {
            if (pair.first.equals(serial))
                return true;
        }
        return false;
    }

    /**
     * Reads the device's clearData, or the user's shared copy when the role is shared, and builds
     * a new Tata through getDeviceInformation. A cancelled read arrives as onSuccess(null) from
     * getInfoForDevice and is forwarded as a null device. A path without data produces no
     * callback. role must be non-null; getActiveDevicesPair supplies an empty string when none is
     * stored.
     */
    private void getDataForSerial(String serial, String role, FirebaseOnRead firebaseOnRead) {
        getInfoForDevice(serial, role, secondaryDB, new FirebaseOnRead() {
            @Override
            public void onSuccess(Object value) {
                Tata device = getDeviceInformation(null, value);
                if (role != null && device != null) {
                    device.setUserRole(role);
                }

                // When clearData holds no serialNumber, the serial from the path is used, so the
                // device still matches entries in tataList.
                if (device != null && device.getSerialNumber() == null) {
                    device.setSerialNumber(serial);
                }
                firebaseOnRead.onSuccess(device);
            }

            @Override
            public void onFailure() {
                firebaseOnRead.onFailure();
            }
        });
    }

    /**
     * Adds toCheck when list.contains, which relies on Tata.equals, finds no match. Otherwise it
     * copies role and name onto the stored entry with the same serial, the last one if several
     * match. Entries whose serial is null are skipped through the caught NullPointerException.
     */
    private void checkIsInList(Tata toCheck, List<Tata> list) {

        if (!list.contains(toCheck)) {
            list.add(toCheck);
        } else {
            Tata toRemove = null;
            for (Tata u : list) {
                try {
                    if (u.getSerialNumber().equals(toCheck.getSerialNumber())) {
                        toRemove = u;
                    }
                } catch (NullPointerException e) {
                    Log.i("SERIAL_NULL", e.toString());
                }
            }
            if (toRemove != null) {
                if (toCheck.getUserRole() != toRemove.getUserRole()) {
                    toRemove.setUserRole(toCheck.getUserRole());
                }
                if (toCheck.getName() != toRemove.getName()) {
                    toRemove.setName(toCheck.getName());
                }
            }
        }

        Timber.i("TATA_LIST_CHECK %s", list.toString());
    }

    /**
     * Turns a bare address into upper-case colon form, e.g. a1b2c3d4e5f6 becomes
     * A1:B2:C3:D4:E5:F6. A null or empty string, or one that contains a colon or is 17 characters
     * long, comes back unchanged.
     */
    public String parseMacAddress(String macAddress) {
        if (macAddress != null) {
            if (!macAddress.isEmpty() && !macAddress.contains(":") && macAddress.length() != 17) {
                macAddress = macAddress.toUpperCase();
                String formatted = "";
                // Six two-character slices are cut, so other input must hold at least 12
                // characters; anything past the twelfth character is dropped.
                for (int i = 0; i <= 5; i++) {
                    String pair = macAddress.substring(0, 2);
                    macAddress = macAddress.substring(2);
                    if (i == 5) {
                        formatted = formatted + pair;
                    } else
                        formatted = formatted + pair + ":";
                }
                macAddress = formatted;
            }
        }
        return macAddress;
    }

    /**
     * Builds or updates a Tata from a clearData map. When currentTata is null, a new one is made
     * from name, macAddress, key and serialNumber; otherwise those four fields are left as they
     * are. The result is null only when values is null.
     */
    public Tata getDeviceInformation(Tata currentTata, Object values) {
        if (values != null) {
            HashMap<String, Object> map = (HashMap<String, Object>) values;
            String tataName = (String) map.get("name");
            String macAddress = (String) map.get("macAddress");
            String key = (String) map.get("key");
            String serial = (String) map.get("serialNumber");

            macAddress = parseMacAddress(macAddress);
            // deviceType defaults to TATA_PAD and is replaced by the enum value of the stored
            // deviceType string when that key is present.
            int deviceType = DeviceType.TATA_PAD.getValue();

            if (map.containsKey("deviceType")) {
                deviceType = DeviceType.getEnumType((String) map.get("deviceType"));
            }


            if (currentTata != null) {
                Log.i("not_null", currentTata.toString());
            } else {
                currentTata = new Tata(macAddress, serial, key, tataName);
                Log.i("null", currentTata.toString());
            }
            currentTata.setDeviceType(deviceType);
            // With EnvConfig.addTrackimoInapp on, a haveDongle entry creates a TrackisafeMini
            // once, using its value as IMEI, with correctlyPaired starting at 0. The
            // TrackisafeMini is then filled from trackimoStatus[<that value>]. Without haveDongle,
            // any existing one is cleared.
            if (EnvConfig.addTrackimoInapp) {
                if (map.containsKey("haveDongle")) {
                    String trackisafeId = map.get("haveDongle").toString();

                    if (currentTata.getTrackisafe() == null) {
                        TrackisafeMini trc = new TrackisafeMini();
                        trc.setImei(trackisafeId);
                        trc.setTataId(currentTata.getSerialNumber());
                        trc.setCorrectlyPaired(0);
                        currentTata.setTrackisafe(trc);
                    }

                    // A missing status map for this id hands null to
                    // updateTrackisafeMiniInformation, which then keeps the TrackisafeMini
                    // unchanged.
                    HashMap<String, Object> trackimoStatus = (HashMap<String, Object>) map.get("trackimoStatus");
                    if (trackimoStatus != null) {
                        HashMap<String, Object> trackisafeObj = (HashMap<String, Object>) trackimoStatus.get(trackisafeId);
                        updateTrackisafeMiniInformation(trackisafeObj, currentTata);
                    }
                } else {
                    currentTata.setTrackisafe(null);
                }
            }

            // Capabilities are set only from a non-empty capabilities.trackimo map, and a missing
            // associable or dissociable flag counts as false. Otherwise the Tata keeps the
            // capabilities it already had.
            if (map.containsKey("capabilities")) {
                HashMap<String, Object> cap = (HashMap<String, Object>) map.get("capabilities");
                if (cap != null && !cap.isEmpty()) {

                    if (cap.containsKey("trackimo")) {
                        HashMap<String, Object> trackimo = (HashMap<String, Object>) cap.get("trackimo");
                        if (trackimo != null && !trackimo.isEmpty()) {
                            boolean associable = trackimo.containsKey("associable") ? (Boolean) trackimo.get("associable") : false;
                            boolean dissociable = trackimo.containsKey("dissociable") ? (Boolean) trackimo.get("dissociable") : false;
                            currentTata.setCapabilities(new Capabilities(associable, dissociable));
                        }
                    }
                }
            }

            // battery is parsed from its string form, so a stored Long 87 and a String "87" both
            // give 87.
            if (map.containsKey("battery")) {
                currentTata.setBattery(Integer.parseInt(map.get("battery").toString()));
            }

            // subscriptionRequired sets required to 1 or 0. hasValidSubscription is only touched
            // when required, taking paymentOk or 0 when that key is missing, e.g. required true
            // without paymentOk gives required 1 and valid 0.
            if (map.containsKey("subscriptionRequired")) {
                boolean subscriptionRequired = (boolean) map.get("subscriptionRequired");
                int required = subscriptionRequired ? 1 : 0;
                if (subscriptionRequired) {
                    if (map.containsKey("paymentOk"))
                        currentTata.setHasValidSubscription(((boolean) map.get("paymentOk")) ? 1 : 0);
                    else
                        currentTata.setHasValidSubscription(0);
                }
                currentTata.setSubscriptionRequired(required);
            }

            // For TATA_TNG_PAD devices with the tag flag on, the TataTag is rebuilt from shared
            // preferences stored under TAG_DATA_<serial>, not from the database, with its MAC
            // normalized by parseMacAddress.
            if (Config.tatatngenabled) {

                if (deviceType == DeviceType.TATA_TNG_PAD.getValue()) {
                    HashMap<String, String> tagMap = LocalDBUtility.getDataOnSharedPreference(new String[]{"tag_id", "tag_key", "tag_mac_address"}, "TAG_DATA_" + currentTata.getSerialNumber());
                    if (tagMap != null) {
                        String tagMAc = parseMacAddress(tagMap.get("tag_mac_address"));
                        String tagid = tagMap.get("tag_id");
                        String tagkey = tagMap.get("tag_key");
                        currentTata.setTag(new TataTag(tagMAc, tagid, tagkey, null));
                    }
                }

            }
            return currentTata;
        }
        return null;
    }

    /**
     * Returns a (serial, role) pair for each entry whose active flag is true, whether stored as a
     * Boolean or as a string; role falls back to an empty string. For an entry that is inactive or
     * has no flag, the matching Tata in tataList, if any, is deleted through PersistenceMng.
     */
    private List<Pair<String, String>> getActiveDevicesPair(HashMap<String, Object> hashMapUser) {
        List<Pair<String, String>> active = new ArrayList<>();
        for (String serial : hashMapUser.keySet()) {
            HashMap<String, Object> map = (HashMap<String, Object>) hashMapUser.get(serial);
            boolean isActive = false;
            String role = "";
            // Boolean.parseBoolean never throws and ignores case, e.g. "True" counts as active
            // while "yes" counts as inactive.
            if (map != null && map.containsKey("active")) {
                if (map.get("active").getClass().equals(String.class)) {
                    String activeString = (String) map.get("active");
                    try {
                        isActive = Boolean.parseBoolean(activeString);
                    } catch (Exception e) {
                        /*no-op*/
                    }
                    if (map.get("role") != null) {
                        role = (String) map.get("role");
                    }
                } else {
                    isActive = (Boolean) map.get("active");
                    if (map.get("role") != null) {
                        role = (String) map.get("role");
                    }
                }
            }

            if (isActive) {
                active.add(new Pair<>(serial, role));
            } else {
                Tata toRemove = null;
                if (tataList != null) {
                    for (Tata t : tataList) {
                        if (t != null) {
                            if (t.getSerialNumber().equals(serial)) {
                                toRemove = t;
                            }
                        }
                    }
                }
                active.remove(serial);
                if (toRemove != null) {
                    PersistenceMng.getInstance().deleteTata(toRemove);
                }
            }
        }
        return active;
    }

    /**
     * Uses the same active test as getActiveDevicesPair but returns serials only and deletes
     * nothing. Every non-null entry must carry an active key, since the class of that value is
     * read directly.
     */
    private List<String> getActiveDevices(HashMap<String, Object> hashMapUser) {
        List<String> active = new ArrayList<>();

        for (String serial : hashMapUser.keySet()) {
            HashMap<String, Object> map = (HashMap<String, Object>) hashMapUser.get(serial);
            boolean active_state = false;
            if (map != null) {
                if (map.get("active").getClass().equals(String.class)) {
                    String activeString = (String) map.get("active");
                    try {
                        active_state = Boolean.parseBoolean(activeString);
                    } catch (Exception e) {
                        /*no-op*/
                    }
                } else {
                    active_state = (Boolean) map.get("active");
                }
            }
            if (active_state) {
                active.add(serial);
            }

        }
        return active;
    }

    /**
     * Copies a status map into the Tata's TrackisafeMini, creating one if missing, and sets
     * correctlyPaired to 1. With a null map, only the set at the end happens.
     */
    public void updateTrackisafeMiniInformation(HashMap<String, Object> map, Tata currentTata) {
        if (currentTata != null) {
            TrackisafeMini trc =
                    currentTata.getTrackisafe() != null ?
                            currentTata.getTrackisafe() :
                            new TrackisafeMini();

            if (map != null) {

                trc.setImei((String) map.get("dongleId"));
                // Numeric fields must be present and arrive as Long, the database's whole-number
                // type. Each is cast and then parsed from its string form, e.g. 87L becomes "87"
                // and then 87. A missing field turns into "null", which parseInt rejects.
                trc.setTataBattery(Integer.parseInt("" + (Long) map.get("tataBattery")));
                trc.setBleStatus(Integer.parseInt("" + (Long) map.get("bleStatus")));
                trc.setServerTimestamp((Long) map.get("serverTimestamp"));
                trc.setBattery(Integer.parseInt("" + (Long) map.get("dongleBattery")));
                trc.setTemperature(Integer.parseInt("" + (Long) map.get("temperature")));
                trc.setOnBoard(Integer.parseInt("" + (Long) map.get("onBoard")));
                trc.setDongleTimestamp((Long) map.get("dongleTimestamp"));
                // simActive is true only when the key is present and its string form reads true,
                // ignoring case.
                trc.setSimStatus(map.containsKey("simActive") && Boolean.parseBoolean("" + map.get("simActive")));
                trc.setCorrectlyPaired(1);
                Timber.i("TRACKISAFE %s", trc.toString());
            }

            // This runs even when map is null, so a Tata without a TrackisafeMini ends up with an
            // empty one.
            currentTata.setTrackisafe(trc);

        }

    }

    private void getInfoForDevice(String serialNumber, String role, FirebaseDatabase secondaryDB, FirebaseOnRead listener) {
        // Shared devices read the user's own copy under sharedData/<uid>; role must be non-null.
        // Every read here goes through the field this.secondaryDB, and the parameter is only
        // passed on in the recursive call.
        DatabaseReference firebaseMapRef = this.secondaryDB.getReference("tataList/" + serialNumber + "/clearData");
        if (role.equals("shared")) {
            firebaseMapRef = this.secondaryDB.getReference("tataList/" + serialNumber + "/sharedData" + "/" + getCurrentUser().getUid() + "/clearData");
        }
        // Each call caches its reference and listener per serial, until a later call for the
        // serial or sign-out forgets them. The result goes to the FirebaseOnRead of the latest
        // call, on the path of its role.
        if (!serial2referenceForTataDetail.containsKey(serialNumber)) {

            // Only non-null values reach the caller. A path without data ends without any
            // callback, and a cancellation is reported as onSuccess(null).
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Object value = dataSnapshot.getValue();
                    if (value != null) {

                        Log.fb("value", value.toString());
                        if (listener != null) {
                            Log.fb("VALUE1 ", "listener!=null");
                            listener.onSuccess(value);
                        } else {
                            Log.fb("VALUE1 ", "listener==null");
                        }

                    } else {
                        Log.fb("VALUE ", "null");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.fb("The read failed: ", databaseError.getCode() + "");
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }
            };
            // keepSynced(true) keeps this path cached locally after the one-off read, so later
            // reads can be answered from disk while offline.
            firebaseMapRef.keepSynced(true);
            // A single-value listener fires once and then detaches itself. The pair is stored only
            // so a later call or removeListenerForTata can remove it if it has not fired yet.
            firebaseMapRef.addListenerForSingleValueEvent(postListener);
            Pair<DatabaseReference, ValueEventListener> tmp = new Pair(firebaseMapRef, postListener);
            serial2referenceForTataDetail.put(serialNumber, tmp);
        } else {
            // After the cached pair is removed, the recursive call finds no key and takes the
            // first branch, so the recursion is one level deep.
            Pair<DatabaseReference, ValueEventListener> tmp = serial2referenceForTataDetail.remove(serialNumber);
            tmp.first.removeEventListener(tmp.second);
            getInfoForDevice(serialNumber, role, secondaryDB, listener);
        }

    }

    /**
     * Sets active=true on the user's tataList/<serial> entry on the device database. updateChildren
     * leaves its role and the other serials in place.
     */
    public void writeNewTataForUser(String serialNumber, FirebaseOnWrite firbaseOnWrite) {
        // Requires a signed-in user app, and firbaseOnWrite must be non-null.
        // updateTataLastConnectionUpdate calls this only after createUserOnFiloDeviceDB has
        // succeeded.
        String uid = FirebaseAuth.getInstance(primary).getCurrentUser().getUid();
        DatabaseReference firbaseMapRef = secondaryDB.getReference(EnvConfig.user2tata_ref + "/" + uid + "/tataList/" + serialNumber);
        Log.i("secDB", secondaryDB.getApp().toString());
        Map<String, Object> values = new HashMap<>();
        values.put("active", true);
        firbaseMapRef.updateChildren(values).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful())
                    firbaseOnWrite.onSuccess();
                else
                    firbaseOnWrite.onFailure();
            }


        });
    }

    /**
     * Makes the device app's signed-in user match the user app's. With the same uid, onSuccess
     * runs at once. A different uid is signed out first and then goes through the token exchange,
     * as does a device app with no user. With no user-app user, nothing happens and listener is
     * never called.
     */
    public void createUserOnFiloDeviceDB(FirebaseListener listener) {

        if (FirebaseAuth.getInstance(primary).getCurrentUser() != null) {
            FirebaseAuth firebaseAuthDevice = FirebaseAuth.getInstance(secondary);
            if (firebaseAuthDevice.getCurrentUser() != null) {

                if (firebaseAuthDevice.getCurrentUser().getUid().equals(FirebaseAuth.getInstance(primary).getCurrentUser().getUid())) {
                    Log.i("user", "sono già loggata");
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    // The signOut comes first, so the device app does not act as the previous
                    // account while the new token is fetched.
                    firebaseAuthDevice.signOut();
                    requireAccessToken(listener);
                }
            } else {
                requireAccessToken(listener);
            }
        }
    }

    /**
     * getAccessToken(false) returns the cached ID token unless it has expired. Failure reaches
     * listener.onFailure from the failure listener. Success continues in the complete listener,
     * which returns early on failure so onFailure is not called a second time.
     */
    public void requireAccessToken(FirebaseListener listener) {
        FirebaseAuth.getInstance(primary).getAccessToken(false)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.i("FAILURE", " token ");
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    @Override
                    public void onSuccess(GetTokenResult result) {
                        Log.i("SUCCESS", " token ");
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        if (!task.isSuccessful())
                            return;
                        String token = task.getResult().getToken();

                        // The ID token goes to createTokenCall, whose custom token then signs in
                        // the device app.
                        verifyIdToken(token, listener);

                    }
                });
    }

    /**
     * Calls createTokenCall on the user app with the ID token and signs the device app in with the
     * customToken it returns. listener.onSuccess fires only after that sign-in succeeds. A
     * callable or sign-in failure calls onFailure, and a response without customToken ends without
     * calling the listener at all.
     */
    public synchronized void verifyIdToken(String token, FirebaseListener listener) {

        FirebaseFunctions mFunctions;
        Map<String, Object> data = new HashMap<>();
        data.put("token", token);
        if (this.region != null) {
            mFunctions = FirebaseFunctions.getInstance(primary, this.region);
        } else {
            mFunctions = FirebaseFunctions.getInstance(primary);
        }
        mFunctions
                .getHttpsCallable("createTokenCall")
                .call(data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.i("FAILURE", "firebase exc");
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {

                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                            }

                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
                    @Override
                    public void onSuccess(HttpsCallableResult result) {
                        // The callable's returned object is decoded as a map of strings, and only
                        // its customToken entry is read.
                        HashMap<String, String> response = (HashMap<String, String>) result.getData();
                        if (response.get("customToken") != null)
                            FirebaseAuth.getInstance(secondary).signInWithCustomToken(response.get("customToken"))
                                    .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                                        @Override
                                        public void onSuccess(AuthResult authResult) {
                                            Log.i("SUCCESS", " auth token ");
                                            if (listener != null) {
                                                listener.onSuccess();
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            Log.i("FAILURE", " auth token ");
                                            if (listener != null) {
                                                listener.onFailure();
                                            }
                                        }
                                    })
                                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(Task<AuthResult> task) {
                                            Log.i("COMPLETE", " auth token ");
                                        }
                                    });
                    }
                });
    }


    /**
     * Signs out of the user app, then Facebook when a profile is present, then the device app, and
     * finally detaches the device-list and device listeners and forgets the device reads. The uid
     * is read first because it is gone after sign-out. listener must be non-null.
     */
    public void signOut(FirebaseListener listener) {
        // The uid is read before any signOut, while a user is still present.
        String uid = FirebaseAuth.getInstance(primary).getUid();
        Log.i("uid to disconnect", uid);
        FirebaseAuth.getInstance(primary).signOut();
        if (Profile.getCurrentProfile() != null)
            LoginManager.getInstance().logOut();
        FirebaseAuth.getInstance(secondary).signOut();
        FirebaseAuth.getInstance(primary).signOut();
        Log.i("FirebaseAuth.getInstance", FirebaseAuth.getInstance(primary).getCurrentUser() != null ? FirebaseAuth.getInstance(primary).getCurrentUser().getUid() : "null");
        // clearPersistence walks tataList as it stands; it does not empty it, and initTataList is
        // the separate call that does.
        clearPersistence(uid);
        listener.onSuccess();
        // The foreground service is stopped after listener.onSuccess has run, so the callback runs
        // before the service stops.
        TataApp.getApplication().stopForegroundService();

    }

    /**
     * Replaces tataList with a new empty list. Lists already handed to OnDataListener callers stay
     * as they were.
     */
    public void initTataList() {
        tataList = new ArrayList<>();
    }

    /**
     * Turns off sync and detaches every cached device-list listener, then starts a new map so the
     * next getTataListByUser attaches a fresh listener.
     */
    private void removeListenerForUserTataList() {

        if (user2referenceForTataList != null && !user2referenceForTataList.isEmpty()) {
            for (Pair<DatabaseReference, ValueEventListener> p : user2referenceForTataList.values()) {
                p.first.keepSynced(false);
                p.first.removeEventListener(p.second);
            }

        }
        user2referenceForTataList = new HashMap<>();
    }

    private void clearPersistence(String uid) {
        removeListenerForUserTataList();
        // Contact listeners are detached only for serials still present in tataList.
        for (Tata t : tataList) {
            removeListenerForTata(t.getSerialNumber());
        }
        // The next account reads its devices with its own path, role and callback.
        serial2referenceForTataDetail.clear();
    }

    /**
     * Adds the signed-in user as a Contact to contactMap, which changes the caller's map, then
     * writes each entry under tata2contact_ref/<serial>/tata2contact_child. An entry is written
     * under its id when set, or under a new push key otherwise. Each write merges phone, username
     * and role, and role defaults to contact.
     */
    public synchronized void setContacts(String serialNumber, Map<String, Contact> contactMap) {
        if (serialNumber != null && contactMap != null) {
            Map<String, Object> owner = new HashMap<>();
            owner.put("phone", FirebaseAuth.getInstance(primary).getCurrentUser().getPhoneNumber());
            owner.put("username", FirebaseAuth.getInstance(primary).getCurrentUser().getDisplayName());
            owner.put("role", "user");
            Contact c = new Contact(FirebaseAuth.getInstance(primary).getCurrentUser().getDisplayName(), FirebaseAuth.getInstance(primary).getCurrentUser().getUid(), FirebaseAuth.getInstance(primary).getCurrentUser().getPhoneNumber());
            contactMap.put(FirebaseAuth.getInstance(primary).getCurrentUser().getUid(), c);
            for (String key : contactMap.keySet()) {
                Contact contact = contactMap.get(key);
                Map<String, Object> values = new HashMap<>();
                // The phone here is the number alone, without the prefix that updateContacts,
                // removeContact and updateSingolContact add.
                values.put("phone", contact.getNumber());
                values.put("username", contact.getName());
                values.put("role", contact.getRole() != null ? contact.getRole() : "contact");
                if (contact.getId() != null)
                    primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(EnvConfig.tata2contact_child).child(contact.getId()).updateChildren(values);
                else
                    primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(EnvConfig.tata2contact_child).push().updateChildren(values);
            }

        }

    }

    /**
     * Deletes a contact by id, from the user's own branch when type is shared and from the
     * device's branch otherwise. A contact without an id does nothing, and the listener is not
     * called.
     */
    public synchronized void removeContact(String serialNumber, Contact contact, String type, FirebaseListener listener) {
        if (serialNumber != null && contact != null) {
            Map<String, Object> values = new HashMap<>();
            values.put("phone", contact.getPrefix() + contact.getNumber());
            values.put("username", contact.getName());
            values.put("role", contact.getRole() != null ? contact.getRole() : "contact");
            DatabaseReference reference;
            if (contact.getId() != null) {
                if (type != null) {
                    if (type.equals("shared")) {
                        reference = primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(FirebaseAuth.getInstance(primary).getCurrentUser().getUid()).child(EnvConfig.tata2contact_child).child(contact.getId());
                    } else {
                        reference = primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(EnvConfig.tata2contact_child).child(contact.getId());
                    }
                } else {
                    reference = primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(EnvConfig.tata2contact_child).child(contact.getId());
                }

                // removeValue reports through the CompletionListener; a null DatabaseError means
                // the node is gone.
                reference.removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure();
                            }
                        }

                        Log.i("databaseReference", databaseReference.toString());
                    }
                });
            }
        }
    }

    /**
     * Writes a single contact and returns the key it used. With a null serial or contact it writes
     * nothing and returns the contact's id, or null when the contact is null. The key is returned
     * at once, before the write completes, while listener reports the outcome later.
     */
    public synchronized String updateSingolContact(String serialNumber, String type, Contact contact, FirebaseListener listener) {
        String keyGenerated = contact != null ? contact.getId() : null;
        if (serialNumber != null && contact != null) {
            Map<String, Object> values = new HashMap<>();
            values.put("phone", contact.getPrefix() + contact.getNumber());
            values.put("username", contact.getName());
            values.put("role", contact.getRole() != null ? contact.getRole() : "contact");
            if (contact.getOrder() != null) {
                values.put("order", contact.getOrder());
            }
            // An id longer than two characters is reused as the key; anything shorter gets a push
            // key from the branch chosen by type, e.g. id "7" gets a new key.
            if (contact.getId() != null && contact.getId().length() > 2) {
                keyGenerated = contact.getId();
            } else {
                DatabaseReference reference;
                if (type != null) {
                    if (type.equals("shared")) {
                        reference = primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(FirebaseAuth.getInstance(primary).getCurrentUser().getUid()).child(EnvConfig.tata2contact_child);
                        keyGenerated = reference.push().getKey();
                    } else {
                        reference = primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(EnvConfig.tata2contact_child);
                        keyGenerated = reference.push().getKey();
                    }
                } else {
                    reference = primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(EnvConfig.tata2contact_child);
                    keyGenerated = reference.push().getKey();
                }
            }

            if (keyGenerated != null) {
                Log.i("key_generated", keyGenerated);
                // A type of shared writes under the user's uid branch; any other type, or null,
                // writes under the device's branch.
                if (type != null) {
                    if (type.equals("shared")) {
                        primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(FirebaseAuth.getInstance(primary).getCurrentUser().getUid()).child(EnvConfig.tata2contact_child).child(keyGenerated).updateChildren(values).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // Success is judged by the absence of an exception on the
                                // completed task.
                                if (task.getException() == null) {
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailure();
                                    }
                                }
                            }
                        });
                    } else {
                        primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(EnvConfig.tata2contact_child).child(keyGenerated).updateChildren(values).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.getException() == null) {
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailure();
                                    }
                                }
                            }
                        });
                    }
                } else {
                    primaryDB.getReference(EnvConfig.tata2contact_ref).child(serialNumber).child(EnvConfig.tata2contact_child).child(keyGenerated).updateChildren(values).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.getException() == null) {
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure();
                                }
                            }
                        }
                    });
                }
            }
        }

        return keyGenerated;
    }

    /**
     * Sets clearData/name on the device database, in the user's sharedData copy when type is
     * shared; getInfoForDevice reads that same node. A signed-in user is required even for a
     * non-shared write, since its uid is read before the branch.
     */
    public synchronized void updateTataName(String serialNumber, String name, String type, FirebaseOnWrite listener) {

        if (serialNumber != null) {
            FirebaseDatabase database = getSecondaryDB();
            Map<String, Object> values = new HashMap<>();
            values.put("name", name);
            DatabaseReference reference = database.getReference("tataList").child(serialNumber).child("clearData");
            FirebaseAuth.getInstance(primary).getCurrentUser().getUid();
            if (type != null) {
                if (type.equals("shared")) {
                    reference = database.getReference("tataList").child(serialNumber).child("sharedData").child(FirebaseAuth.getInstance(primary).getCurrentUser().getUid()).child("clearData");

                }
            }
            reference.child("name").setValue(name).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }
                }
            });

        }
    }

    /**
     * Writes tataTag with MAC, tag serial and key into the device's main clearData, never into the
     * shared copy. A tag without a MAC or serial writes nothing, and the listener is not called.
     */
    public synchronized void updateTataTag(String serialNumber, TataTag tag, FirebaseOnWrite listener) {

        if (tag != null && tag.getMacAddress() != null && tag.getSerialNumber() != null) {
            FirebaseDatabase database = getSecondaryDB();
            Map<String, Object> values = new HashMap<>();
            Map<String, Object> tagMap = new HashMap<>();
            tagMap.put("tag_mac_address", tag.getMacAddress());
            tagMap.put("tag_sn", tag.getSerialNumber());
            tagMap.put("tag_key", tag.getKey());
            values.put("tataTag", tagMap);
            // updateChildren replaces the whole tataTag child, so a null key leaves the stored tag
            // with no tag_key.
            database.getReference("tataList").child(serialNumber).child("clearData").updateChildren(values)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure();
                                }
                            }
                        }
                    });

        }
    }

    /**
     * Merges battery into clearData without signing the device app in first and only logs the
     * outcome; getDeviceInformation parses the same key back.
     */
    public synchronized void updateTataBattery(String serialNumber, int battery) {

        if (serialNumber != null) {
            Map<String, Object> values = new HashMap<>();
            values.put("battery", battery);

            secondaryDB.getReference("tataList").child(serialNumber).child("clearData")
                    .updateChildren(values)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.i("Battery", "success write");

                            } else {
                                Log.i("Battery", "failure write");
                            }
                        }
                    });

        }
    }


    /**
     * Signs the device app in, marks the serial active for the user through writeNewTataForUser,
     * and merges connectionUpdate into clearData only after that write succeeds. Each call
     * therefore also re-activates the device in the user's list, and a failure at any step ends
     * without notice.
     */
    public synchronized void updateTataLastConnectionUpdate(final String tataID, final long lastconnection) {

        if (tataID != null) {
            createUserOnFiloDeviceDB(new FirebaseListener() {
                @Override
                public void onSuccess() {
                    writeNewTataForUser(tataID, new FirebaseOnWrite() {
                        @Override
                        public void onSuccess() {
                            Map<String, Object> values = new HashMap<>();
                            values.put("connectionUpdate", lastconnection);

                            secondaryDB.getReference("tataList").child(tataID).child("clearData")
                                    .updateChildren(values);
                        }

                        @Override
                        public void onFailure() {
                        }
                    });

                }

                @Override
                public void onFailure() {
                    Log.i("Failure", "dave tata");
                }
            });
        }
    }

    /**
     * Attaches a live listener to the device's contacts on the user database, using the user's own
     * branch when type is shared, and records it under the serial. Only non-empty values reach the
     * listener, and cancellations are only printed. Each call adds one more listener, so repeated
     * calls for a serial deliver each change once per call until removeContactListener runs.
     */
    public synchronized void getTataContacts(String serialNumber, String type, ContactListener listener) {

        FirebaseDatabase database = FirebaseDatabase.getInstance(primary);
        DatabaseReference reference = database.getReference(EnvConfig.tata2contact_ref + "/" + serialNumber + "/" + EnvConfig.tata2contact_child);
        if (type != null) {
            if (type.equals("shared")) {
                reference = database.getReference(EnvConfig.tata2contact_ref + "/" + serialNumber + "/" + FirebaseAuth.getInstance(primary).getCurrentUser().getUid() + "/" + EnvConfig.tata2contact_child);
            }
        }

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object value = dataSnapshot.getValue();
                if (value != null) {
                    System.out.println(value.toString());
                    if (listener != null) {
                        listener.onDataChange(value);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("The read failed: " + databaseError.getCode());
            }
        };
        reference.addValueEventListener(postListener);
        Pair<DatabaseReference, ValueEventListener> temp = new Pair(reference, postListener);
        if (serial2referenceForContacts.containsKey(serialNumber)) {
            serial2referenceForContacts.get(serialNumber).add(temp);
        } else {
            List<Pair<DatabaseReference, ValueEventListener>> items = new LinkedList<>();
            items.add(temp);
            serial2referenceForContacts.put(serialNumber, items);
        }

    }

    /**
     * One-off read of the same node as getTataContacts. Unlike that method, it also passes a null
     * value on, so a device with no contacts still gets a callback.
     */
    public synchronized void getTataContactsOnce(String serialNumber, String type, ContactListener listener) {

        FirebaseDatabase database = FirebaseDatabase.getInstance(primary);
        DatabaseReference reference = database.getReference(EnvConfig.tata2contact_ref + "/" + serialNumber + "/" + EnvConfig.tata2contact_child);
        if (type != null) {
            if (type.equals("shared")) {
                reference = database.getReference(EnvConfig.tata2contact_ref + "/" + serialNumber + "/" + FirebaseAuth.getInstance(primary).getCurrentUser().getUid() + "/" + EnvConfig.tata2contact_child);
            }
        }

        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object value = dataSnapshot.getValue();
                if (value != null) {
                    System.out.println(value.toString());
                    if (listener != null) {
                        listener.onDataChange(value);
                    }
                } else if (listener != null) {
                    listener.onDataChange(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("The read failed: " + databaseError.getCode());
            }
        };
        // The pair is recorded as well, so removeContactListener can detach it if it has not fired
        // yet.
        reference.addListenerForSingleValueEvent(postListener);
        Pair<DatabaseReference, ValueEventListener> temp = new Pair(reference, postListener);
        if (serial2referenceForContacts.containsKey(serialNumber)) {
            serial2referenceForContacts.get(serialNumber).add(temp);
        } else {
            List<Pair<DatabaseReference, ValueEventListener>> items = new LinkedList<>();
            items.add(temp);
            serial2referenceForContacts.put(serialNumber, items);
        }
    }

    /**
     * Detaches every recorded contact listener of the serial and turns off sync for each path, but
     * keeps the list in the map.
     */
    public synchronized void removeContactListener(String serialNumber) {
        List<Pair<DatabaseReference, ValueEventListener>> values = serial2referenceForContacts.get(serialNumber);
        if (values != null && !values.isEmpty()) {
            for (Pair<DatabaseReference, ValueEventListener> p : values) {
                p.first.removeEventListener(p.second);
                p.first.keepSynced(false);
            }
        }
    }

    /**
     * Behaves like getTataListByUser for a new uid. When the uid already has a listener, this call
     * attaches nothing, its listener is never used, and results keep going to the first caller.
     * Both apps must have a signed-in user, since both uids are read.
     */
    public void getTataList(String uid, FirebaseDatabase secondaryDB, FirebaseOnRead listener) throws InterruptedException {
        DatabaseReference firbaseMapRef = this.secondaryDB.getReference(EnvConfig.user2tata_ref + "/" + uid + "/tataList");
        firbaseMapRef.keepSynced(true);
        Log.i("secDB", this.secondaryDB.getApp().toString());
        // This comparison only logs; a mismatch does not stop the read.
        if (FirebaseAuth.getInstance(primary).getCurrentUser().getUid().equals(FirebaseAuth.getInstance(secondary).getCurrentUser().getUid())) {
            Log.i("SONO LOGGATA UGUALE", "ciao");
        }
        Log.conn("USER_1", FirebaseAuth.getInstance(primary).getCurrentUser().getUid());
        Log.conn("USER_2", FirebaseAuth.getInstance(secondary).getCurrentUser().getUid());
        Log.i("ref", firbaseMapRef.toString());
        if (!user2referenceForTataList.containsKey(uid)) {
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.i("TATALIST", "recupero la nuova lista dei device");
                    Object value = dataSnapshot.getValue();
                    if (value != null) {

                        Timber.i("Value %s", value.toString());

                    }
                    if (listener != null) {
                        listener.onSuccess(value);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Timber.e("The read failed: " + databaseError.getCode());
                    if (listener != null)
                        listener.onFailure();
                }
            };
            firbaseMapRef.addValueEventListener(postListener);
            user2referenceForTataList.put(uid, new Pair<>(firbaseMapRef, postListener));
        }
    }

    /**
     * Sets a minimum fetch interval of 3600 seconds, so fetches within an hour of the last one are
     * answered from the cache, then fetches and activates.
     */
    public void getRemoteConfig(Activity c) {

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        getFirebaseRemoteConfig(c);
    }

    private void getFirebaseRemoteConfig(Activity c) {
        Log.i("filo", "sono nel firebaserepotconfig");
        // The listener is bound to the Activity and is removed when the Activity stops, so values
        // fetched after that are not copied this time.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(c, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();

                            // Copies each activated value into the RemoteConfig singleton on
                            // success; on failure the singleton keeps its current values. Keys
                            // missing from both the fetched and the default config read as the
                            // library's static defaults.
                            RemoteConfig rm = RemoteConfig.getInstance();
                            String vodafoneRemote = mFirebaseRemoteConfig.getString(RemoteConfig.vodafoneQsgLink_remote);
                            rm.setVodafone_qsg_link(vodafoneRemote);
                            // getLong values are cast to int, so a value beyond the int range
                            // wraps. btDisconnectionTimeout is the one number kept as a long.
                            int donePermissionTimeout = (int) mFirebaseRemoteConfig.getLong(RemoteConfig.donePermissionTimeout_remote);
                            rm.setDonePermissionTimeout(donePermissionTimeout);
                            int offlineFgTimeTolerance = (int) mFirebaseRemoteConfig.getLong(RemoteConfig.offlineFgTimeTolerance_remote);
                            rm.setOfflineFgTimeTolerance(offlineFgTimeTolerance);
                            int offlineNotificationTimeWindow = (int) mFirebaseRemoteConfig.getLong(RemoteConfig.offlineNotificationTimeWindow_remote);
                            rm.setOfflineNotificationTimeWindow(offlineNotificationTimeWindow);
                            int vodafone_tolerance = (int) mFirebaseRemoteConfig.getLong(RemoteConfig.vodafone_timestamp_tolerance_remote);
                            rm.setVodafone_timestamp_tolerance(vodafone_tolerance);
                            int androidUpdateDetailView = (int) mFirebaseRemoteConfig.getLong(RemoteConfig.androidUpdateDetailView_remote);
                            rm.setAndroidUpdateDetailView(androidUpdateDetailView);
                            String comformityDeclr = mFirebaseRemoteConfig.getString(RemoteConfig.comformity_declaration_remote);
                            rm.setConformityDeclaration(comformityDeclr);
                            String buyTataLink = mFirebaseRemoteConfig.getString(RemoteConfig.buyTata_link_remote);
                            rm.setBuyTataLink(buyTataLink);
                            String privacyPolicyLink = mFirebaseRemoteConfig.getString(RemoteConfig.privacyPolicyLink_remote);
                            rm.setPrivacyPolicyLink(privacyPolicyLink);
                            String termsConditilink = mFirebaseRemoteConfig.getString(RemoteConfig.termsConditionLink_remote);
                            rm.setTermsConditionLink(termsConditilink);
                            long btTimeout = mFirebaseRemoteConfig.getLong(RemoteConfig.btDisconnectionTimeout_remote);
                            rm.setBtDisconnectionTimeout(btTimeout);

                            String trackimoAppLink = mFirebaseRemoteConfig.getString(RemoteConfig.tbaby_trackimo_app_link_remote);
                            rm.setTbaby_trackimo_app_link(trackimoAppLink);

                            String mamoriAppLink = mFirebaseRemoteConfig.getString(RemoteConfig.tbaby_mamori_app_link_remote);
                            rm.setTbaby_mamori_app_link(mamoriAppLink);

                            String helpcenter_link = mFirebaseRemoteConfig.getString(RemoteConfig.helpcenter_url_remote);
                            rm.setHelpcenter_url(helpcenter_link);

                            String helpcenter_composition_param = mFirebaseRemoteConfig.getString(RemoteConfig.helpcenter_close_button_params);
                            rm.setHelpcenter_close_button_params(helpcenter_composition_param);
                        }
                    }
                });
    }

    /**
     * Fetches the instance ID token asynchronously and passes it to saveToken, which stores it
     * only if a user is signed in when the result arrives.
     */
    public void getNotificationToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("PUSH", "getInstanceId failed" + task.getException().toString());
                            return;
                        }

                        String token = task.getResult().getToken();

                        Log.w("TOKEN", "getInstanceId failed");
                        saveToken(token);
                    }
                });
    }

    /**
     * .info/connected is the Realtime Database flag for the client's connection to the server on
     * the default app. This listener only logs it, and no handle is kept to remove it.
     */
    public void listenIfOnline() {
        FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A cancelled read shows a long toast on the application context instead.
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    Log.i("APP", "ONLINE");
                } else {
                    Log.i("APP", "OFFLINE");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
                Toast.makeText(TataApp.getApplication(), "APP UNKNOW", Toast.LENGTH_LONG).show();
                Log.i("APP", "UNKNOW");
            }
        });
    }

    /**
     * Write outcome callback; onFailure carries no reason.
     */
    public interface FirebaseOnWrite {
        public void onSuccess();

        public void onFailure();
    }

    /**
     * Read callback whose onSuccess may receive null, e.g. from getInfoForDevice on a cancelled
     * read or from getTataListByUser when the list node has no data.
     */
    public interface FirebaseOnRead {
        public void onSuccess(Object value);

        public void onFailure();
    }

    /**
     * Listens to user2tata_ref/<uid>/tataList on the device database and passes each value, null
     * included, to listener.onSuccess; cancellation calls onFailure. Both apps must have a
     * signed-in user, since both uids are read for logging. The secondaryDB parameter is only
     * passed along, and the field does the reads.
     */
    public void getTataListByUser(String uid, FirebaseDatabase secondaryDB, FirebaseOnRead listener) throws InterruptedException {
        DatabaseReference firbaseMapRef = this.secondaryDB.getReference(EnvConfig.user2tata_ref + "/" + uid + "/tataList");
        firbaseMapRef.keepSynced(true);
        Log.i("secDB", this.secondaryDB.getApp().toString());
        if (FirebaseAuth.getInstance(primary).getCurrentUser().getUid().equals(FirebaseAuth.getInstance(secondary).getCurrentUser().getUid())) {
            Log.i("SONO LOGGATA UGUALE", "ciao");
        }
        Log.conn("USER_1", FirebaseAuth.getInstance(primary).getCurrentUser().getUid());
        Log.conn("USER_2", FirebaseAuth.getInstance(secondary).getCurrentUser().getUid());
        Log.i("ref", firbaseMapRef.toString());
        if (!user2referenceForTataList.containsKey(uid)) {
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.i("TATALIST", "recupero la nuova lista dei device");
                    Object value = dataSnapshot.getValue();
                    if (value != null) {

                        Timber.i("Value %s", value.toString());

                    }
                    if (listener != null) {
                        listener.onSuccess(value);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Timber.e("The read failed: " + databaseError.getCode());
                    if (listener != null)
                        listener.onFailure();
                }
            };
            // The listener stays attached until removeListenerForUserTataList or a later call for
            // the same uid removes it.
            firbaseMapRef.addValueEventListener(postListener);
            user2referenceForTataList.put(uid, new Pair<>(firbaseMapRef, postListener));
        } else {
            // A later call for the same uid detaches the cached listener and attaches its own, so
            // its results go to the FirebaseOnRead of this call.
            Pair<DatabaseReference, ValueEventListener> ref = user2referenceForTataList.remove(uid);
            ref.first.removeEventListener(ref.second);
            getTataListByUser(uid, secondaryDB, listener);

        }
    }

    /**
     * Used by stopAlert; onFailure receives the exception message of the failed call.
     */
    public interface HandleAlarmListener {
        public void onSuccess();

        public void onFailure(String msg);
    }

    public interface FbListener {
        public void onSuccess(Object value);

        public void onFailure();
    }

    /**
     * Receives tataList from getTataListForUser, or null when the device sign-in fails or the list
     * read throws.
     */
    public interface OnDataListener {
        public void onDataChange(Object value);
    }

    /**
     * Outcome callback for the device-app sign-in in createUserOnFiloDeviceDB, and for contact
     * writes and deletes.
     */
    public interface FirebaseListener {
        public void onSuccess();

        public void onFailure();
    }

}
