package com.dalrenor.manager;

import android.app.Activity;

import com.dalrenor.TataApp;
import com.dalrenor.listener.DataListener;
import com.dalrenor.listener.OnTataListChange;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.google.firebase.auth.FirebaseUser;
import com.solvano.corebt.connection.BTConnectionManager;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The signed-in user's Tata list, kept in memory. It is loaded from the device database through
 * TataFirebaseRepository and follows that list's later changes; devices paired on this phone are
 * added with addTataInList. A device is known by its serial number, and the first instance held
 * for a serial stays the live one (the one connected over Bluetooth) until it is replaced or
 * removed here. Lists handed out are copies, as ArrayList.
 */
public class PersistenceMng {

    private static PersistenceMng instance;

    private final ArrayList<Tata> tataList = new ArrayList<>();
    /**
     * Waiting for the list; each is answered once and then dropped.
     */
    private final List<DataListener> onUpdateListeners = new ArrayList<>();
    private final List<OnTataListChange> onTataListChangeListeners = new ArrayList<>();
    /**
     * The uid whose list has been delivered by the database, null before the first delivery.
     */
    private String loadedUid;
    /**
     * The uid whose list has been requested from the database.
     */
    private String requestedUid;
    /**
     * Always the same object: the repository keeps the listener of the first request for a user
     * and answers later requests through it.
     */
    private final TataFirebaseRepository.OnDataListener repositoryListener = new TataFirebaseRepository.OnDataListener() {
        @Override
        public void onDataChange(Object value) {
            onRepositoryData(value);
        }
    };

    private PersistenceMng() {
    }

    public static synchronized PersistenceMng getInstance() {
        if (instance == null) {
            instance = new PersistenceMng();
        }
        return instance;
    }

    public void getTataList(DataListener listener) {
        getTataList(false, listener);
    }

    /**
     * Answers listener with the list: at once when the signed-in user's list is already loaded
     * and reload is false, otherwise when the database delivers it. Without a signed-in user
     * there is no list and no answer.
     */
    public void getTataList(boolean reload, DataListener listener) {
        TataFirebaseRepository repository = TataFirebaseRepository.getInstance(TataApp.getApplication());
        FirebaseUser user = repository.getCurrentUser();
        String uid = user != null ? user.getUid() : null;
        if (uid == null) {
            Timber.i("PERSISTENCE - no user, no list");
            return;
        }
        boolean ready;
        boolean request = false;
        synchronized (this) {
            ready = !reload && uid.equals(loadedUid);
            if (!ready) {
                if (listener != null && !onUpdateListeners.contains(listener)) {
                    onUpdateListeners.add(listener);
                }
                if (!uid.equals(requestedUid) && !uid.equals(loadedUid)) {
                    tataList.clear();
                }
                // A request still waiting for the same user's list is not repeated.
                request = reload || !uid.equals(requestedUid);
                requestedUid = uid;
            }
        }
        if (ready) {
            if (listener != null) {
                listener.onDataReady(copy());
            }
            return;
        }
        if (request) {
            repository.getTataListForUser(repositoryListener);
        }
    }

    public synchronized void removeOnUpdateListener(DataListener listener) {
        onUpdateListeners.remove(listener);
    }

    public synchronized void addOnTataListChangeListener(OnTataListChange listener) {
        if (listener != null && !onTataListChangeListeners.contains(listener)) {
            onTataListChangeListeners.add(listener);
        }
    }

    public synchronized void removeOnTataListChangeListener(OnTataListChange listener) {
        onTataListChangeListeners.remove(listener);
    }

    /**
     * Adds a device paired on this phone, replacing the instance held for the same serial.
     * Returns the list after the change.
     */
    public ArrayList<Tata> addTataInList(Tata tata) {
        ArrayList<Tata> result;
        synchronized (this) {
            Tata held = find(tata.getSerialNumber());
            if (held == null) {
                tataList.add(tata);
            } else if (held != tata) {
                tataList.set(tataList.indexOf(held), tata);
            }
            result = copy();
        }
        for (OnTataListChange listener : changeListeners()) {
            listener.onTataAddedInList(new ArrayList<>(result), tata);
        }
        return result;
    }

    /**
     * Removes the device with tata's serial, stops its timers, its Bluetooth link and the
     * repository's listeners on it. Returns the list after the change.
     */
    public ArrayList<Tata> deleteTata(Tata tata) {
        Tata held;
        ArrayList<Tata> result;
        synchronized (this) {
            held = find(tata.getSerialNumber());
            if (held != null) {
                tataList.remove(held);
            }
            result = copy();
        }
        if (held != null) {
            forget(held);
            for (OnTataListChange listener : changeListeners()) {
                listener.onTataRemoveInList(new ArrayList<>(result), held);
            }
        }
        return result;
    }

    public synchronized boolean containsTata(String serialNumber) {
        return find(serialNumber) != null;
    }

    /**
     * Writes the device's current name to the database.
     */
    public void updateTataName(Tata tata, TataFirebaseRepository.FirebaseOnWrite listener) {
        TataFirebaseRepository.getInstance(TataApp.getApplication()).updateTataName(tata.getSerialNumber(), tata.getName(), tata.getUserRole(), listener);
    }

    /**
     * Drops the list and every device's timers and Bluetooth link, then signs out; listener hears
     * the sign-out's result.
     */
    public void logout(Activity activity, TataFirebaseRepository.FirebaseListener listener) {
        ArrayList<Tata> removed;
        synchronized (this) {
            removed = copy();
            tataList.clear();
            onUpdateListeners.clear();
            loadedUid = null;
            requestedUid = null;
        }
        for (Tata tata : removed) {
            tata.removeAllTimer();
        }
        if (BTConnectionManager.instance != null) {
            BTConnectionManager.instance.removeAll();
        }
        for (OnTataListChange changeListener : changeListeners()) {
            changeListener.onRemoveAllTata();
        }
        TataFirebaseRepository.getInstance(activity).signOut(listener);
    }

    /**
     * The repository's list after a change, or null when the device database could not be
     * reached. Devices are matched by serial: new serials are added and missing ones removed,
     * while the instances already held are kept.
     */
    private void onRepositoryData(Object value) {
        ArrayList<Tata> added = new ArrayList<>();
        ArrayList<Tata> removed = new ArrayList<>();
        List<DataListener> waiting;
        ArrayList<Tata> result;
        synchronized (this) {
            if (value != null) {
                List<Tata> fresh = new ArrayList<>((List<Tata>) value);
                for (Tata tata : fresh) {
                    if (tata != null && tata.getSerialNumber() != null && find(tata.getSerialNumber()) == null) {
                        tataList.add(tata);
                        added.add(tata);
                    }
                }
                for (Tata held : new ArrayList<>(tataList)) {
                    if (!containsSerial(fresh, held.getSerialNumber())) {
                        tataList.remove(held);
                        removed.add(held);
                    }
                }
                loadedUid = requestedUid;
            } else {
                // The next request asks again.
                requestedUid = loadedUid;
                Timber.i("PERSISTENCE - device list not reached");
            }
            result = copy();
            waiting = new ArrayList<>(onUpdateListeners);
            onUpdateListeners.clear();
        }
        for (Tata tata : removed) {
            forget(tata);
        }
        for (DataListener listener : waiting) {
            listener.onDataReady(new ArrayList<>(result));
        }
        for (Tata tata : added) {
            for (OnTataListChange listener : changeListeners()) {
                listener.onTataAddedInList(new ArrayList<>(result), tata);
            }
        }
        for (Tata tata : removed) {
            for (OnTataListChange listener : changeListeners()) {
                listener.onTataRemoveInList(new ArrayList<>(result), tata);
            }
        }
    }

    private void forget(Tata tata) {
        tata.removeAllTimer();
        if (BTConnectionManager.instance != null && tata.getMacAddress() != null) {
            BTConnectionManager.instance.removedDevice(tata);
        }
        TataFirebaseRepository.getInstance(TataApp.getApplication()).removeListenerForTata(tata.getSerialNumber());
    }

    private Tata find(String serialNumber) {
        if (serialNumber == null) {
            return null;
        }
        for (Tata tata : tataList) {
            if (serialNumber.equals(tata.getSerialNumber())) {
                return tata;
            }
        }
        return null;
    }

    private static boolean containsSerial(List<Tata> list, String serialNumber) {
        for (Tata tata : list) {
            if (tata != null && serialNumber != null && serialNumber.equals(tata.getSerialNumber())) {
                return true;
            }
        }
        return false;
    }

    private synchronized ArrayList<Tata> copy() {
        return new ArrayList<>(tataList);
    }

    private synchronized List<OnTataListChange> changeListeners() {
        return new ArrayList<>(onTataListChangeListeners);
    }
}
