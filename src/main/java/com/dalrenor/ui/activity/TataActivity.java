/*
 * Base activity that carries a current Tata and a list of Tata objects, read from intent extras
 * and kept current by local broadcasts. Subclasses call getTataByActivityIntent and
 * getTataListByActivityIntent at start, and createExtraForIntent builds extras with the same keys
 * for the next activity. Between onResume and onDestroy, updateStatusReceiver takes four broadcast
 * actions. It merges the received Tata into tata and listTata through updateTataList, then passes
 * it to the subclass through newDataReceived. Two helpers open the sharing dialogs, passing the
 * link or Tata and the list as arguments.
 */
package com.dalrenor.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrenor.model.Alert;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TataSharedDynamicLink;
import com.dalrenor.model.TataTag;
import com.dalrenor.ui.dialog.AcceptSharing;
import com.dalrenor.ui.dialog.ConnectTataSharing;
import com.dalrenor.utilities.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public abstract class TataActivity extends AppCompatActivity {

    /**
     * Filled by getTataListByActivityIntent and edited in place by updateTataList. It is null
     * until a list has been read.
     */
    ArrayList<Tata> listTata;
    AcceptSharing acceptSharingdialog;
    /**
     * Set by getTataByActivityIntent, and replaced by updateTataList when an update with the same
     * serial number arrives.
     */
    Tata tata;

    public ArrayList<Tata> getListTata() {
        return listTata;
    }

    public abstract void newDataReceived(String action, Tata tata);

    public Tata getTata() {
        return tata;
    }

    public TataSharedDynamicLink getDynamicLink(Intent intent) {
        // getExtras returns null when the intent has no extras. The resulting NullPointerException
        // is caught, so null is returned, just as when the SHARED_LINK key is absent.
        Bundle extras = intent.getExtras();
        TataSharedDynamicLink link = null;
        try {
            link = extras.getParcelable("SHARED_LINK");
        } catch (NullPointerException e) {
            link = null;
        }
        return link;
    }

    public Tata getTataByActivityIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // The field is reset first, so a failed read leaves tata null rather than keeping the
        // previous value. Any exception, including one from null extras, is logged and swallowed.
        tata = null;
        try {
            tata = extras.getParcelable("TATA");
        } catch (Exception e) {
            Log.e("exc", e.getMessage());
        }
        if (tata != null)
            tata.setAllListener();

        return tata;
    }

    public ArrayList<Tata> getTataListByActivityIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        // If extras is null, the read throws before assigning, so this empty list is kept and
        // listTata becomes empty. If extras lacks LIST_TATA, the read returns null and listTata
        // keeps its previous value.
        ArrayList<Tata> list = new ArrayList<>();
        try {
            list = extras.getParcelableArrayList("LIST_TATA");
        } catch (Exception e) {
            Log.e("exc", e.getMessage());
        }
        if (list != null) {
            listTata = list;
        }

        // Entries are collected first and removed after the loop, because removing inside a
        // for-each would throw ConcurrentModificationException. Null entries and objects whose
        // exact class is TataTag are dropped; every other entry gets setAllListener.
        List<Tata> toRemove = new ArrayList<>();

        if (listTata != null && !listTata.isEmpty()) {
            for (Tata t : listTata) {
                if (t != null)
                    if (t.getClass().equals(TataTag.class)) {
                        toRemove.add(t);
                    } else {
                        t.setAllListener();
                    }
                else {
                    toRemove.add(t);
                }
            }
            listTata.removeAll(toRemove);
        }


        return listTata;
    }


    /**
     * The keys match those read by getTataByActivityIntent and getTataListByActivityIntent.
     */
    public Bundle createExtraForIntent(Tata tata, ArrayList<Tata> list) {
        Bundle extras = new Bundle();
        extras.putParcelable("TATA", tata);
        extras.putParcelableArrayList("LIST_TATA", list);
        return extras;
    }

    public void showSharedDialog(TataSharedDynamicLink link) {
        // Shown once while unanswered, not again on each resume.
        if (getSupportFragmentManager().findFragmentByTag("ACCEPT_SHARING") != null)
            return;
        acceptSharingdialog = new AcceptSharing();
        Bundle extra = new Bundle();
        extra.putParcelable("SHARED_LINK", link);
        extra.putParcelableArrayList("TATA_LIST", listTata);
        acceptSharingdialog.setArguments(extra);
        acceptSharingdialog.show(getSupportFragmentManager(), "ACCEPT_SHARING");
    }

    public void showConnectTataSharedDialog(Tata tata, ArrayList<Tata> list) {

        // Unlike showSharedDialog, there is no tag check, so each call shows another dialog. The
        // list goes under TATA_LIST, not under the LIST_TATA key used for intents.
        ConnectTataSharing connectSharingDialog = new ConnectTataSharing();

        Bundle extra = new Bundle();
        extra.putParcelable("TATA", tata);
        extra.putParcelableArrayList("TATA_LIST", list);
        connectSharingDialog.setArguments(extra);
        connectSharingDialog.show(getSupportFragmentManager(), "CONNECT_TATA_INSHARING");
    }

    /**
     * INTENT used for PUB/SUB WITH ACTIVITY
     */
    private IntentFilter broadCastFilter() {
        // onReceive branches on these same four strings, so an action added here needs a matching
        // branch there.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("onTataUpdate");
        intentFilter.addAction("onAlertChange");
        intentFilter.addAction("onTataRemoteUpdate");
        intentFilter.addAction("onTataTagUpdate");
        return intentFilter;
    }

    BroadcastReceiver updateStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each action must carry a bundle extra holding a Tata under the key Tata; a missing
            // bundle throws NullPointerException here. The per-action branches below read the same
            // key again, so the value is the same for all four actions.
            Tata tataToUpdate = intent.getBundleExtra("bundle").getParcelable("Tata");//For casting Simple tata

            if (Objects.equals(intent.getAction(), "onTataUpdate")) {
                Timber.i("VIEW - onTataUpdate received %s", intent.getExtras().toString());
                tataToUpdate = intent.getBundleExtra("bundle").getParcelable("Tata");
            }

            if (intent.getAction().equals("onAlertChange")) {
                Timber.i("VIEW - onAlertChange received %s", intent.getExtras().toString());

                Bundle extra = intent.getBundleExtra("bundle");
                Alert alert = extra.getParcelable("alert");
                tataToUpdate = extra.getParcelable("Tata");
            }

            if (intent.getAction().equals("onTataRemoteUpdate")) {
                Timber.i("VIEW - onTrackisafeUpdate received %s", intent.getExtras().toString());
                Bundle extra = intent.getBundleExtra("bundle");
                tataToUpdate = extra.getParcelable("Tata");
            }

            if (Objects.equals(intent.getAction(), "onTataTagUpdate")) {
                Timber.i("VIEW - onTataUpdate received %s", intent.getExtras().toString());
                tataToUpdate = intent.getBundleExtra("bundle").getParcelable("Tata");
            }

            // The list and tata are merged before the subclass is notified, so newDataReceived
            // already sees the updated state.
            updateTataList(tataToUpdate, intent.getAction());

            newDataReceived(intent.getAction(), tataToUpdate);
        }
    };

    /**
     * Merges an incoming Tata and returns whether listTata changed. For onTataUpdate, the matching
     * entry is replaced whole and moved to the end. For any other action, selected fields are
     * copied into the existing entry. Returns false for a null tata, a null or empty list, or no
     * serial-number match.
     */
    public boolean updateTataList(Tata tata, String action) {

        if (tata != null) {
            if (action.equals("onTataUpdate")) {
                // this.tata is replaced whenever the serial numbers match, even when the list
                // holds no such entry and the method returns false.
                if (this.tata != null)
                    if (this.tata.getSerialNumber().equals(tata.getSerialNumber())) {
                        this.tata = tata;
                    }

                boolean elementFound = false;
                int index = -1;

                if (listTata != null && !listTata.isEmpty()) {
                    // The loop does not break, so with duplicate serial numbers the last match is
                    // replaced. Example: list A, B, A with an incoming A gives index 2, and the
                    // list becomes A, B, new A.
                    for (int i = 0; i < listTata.size(); i++) {
                        Tata list_tata = listTata.get(i);
                        if (list_tata == null || tata == null || list_tata.getSerialNumber() == null || tata.getSerialNumber() == null) {
                        } else if (list_tata.getSerialNumber().equals(tata.getSerialNumber())) {
                            elementFound = true;
                            index = i;
                        }
                    }
                }

                if (elementFound && index != -1) {
                    // Removing and then appending moves the entry to the end. Example: list A, B,
                    // C with an incoming B becomes A, C, B.
                    listTata.remove(index);
                    listTata.add(tata);
                    return true;
                }

            } else {
                Tata finalTata = null;
                boolean updatedItem = false;

                if (listTata != null && !listTata.isEmpty()) {

                    for (int i = 0; i < listTata.size(); i++) {
                        Tata tataToEdit = listTata.get(i);
                        // Every entry and its serial number must be non-null here, because this
                        // loop has no null guard.
                        if (tataToEdit.getSerialNumber().equals(tata.getSerialNumber())) {

                            // Copy the changed fields into the listed item
                            if (tata.hasInvalidContactList() != tataToEdit.hasInvalidContactList()) {
                                tataToEdit.setHasInvalidContactList(tata.hasInvalidContactList() ? 1 : 0);
                                updatedItem = true;
                            }
                            // Subscription state is copied only when the incoming Tata says a
                            // subscription is required.
                            if (tata.getSubscriptionRequired()) {
                                if (tata.hasValidSubscription() != tataToEdit.hasValidSubscription()) {
                                    tataToEdit.setHasValidSubscription(tata.hasValidSubscription() ? 1 : 0);
                                    updatedItem = true;
                                }
                            }
                            if (tata.getCurrentAlert() != null)
                                if (tata.getCurrentAlert() != tataToEdit.getCurrentAlert()) {
                                    if (tataToEdit.getCurrentAlert() == null) {
                                        tataToEdit.setLocalAlert(tata.getCurrentAlert());
                                        updatedItem = true;
                                    } else if (tata.getCurrentAlert().getAlertCode() != tataToEdit.getCurrentAlert().getAlertCode()) {
                                        tataToEdit.setLocalAlert(tata.getCurrentAlert());
                                        updatedItem = true;
                                    }
                                }

                            if (tata.getDeviceType() != tataToEdit.getDeviceType()) {
                                tataToEdit.setDeviceType(tata.getDeviceType());
                                updatedItem = true;
                            }

                            if (tata.getCapabilities() != tataToEdit.getCapabilities()) {
                                tataToEdit.setCapabilities(tata.getCapabilities());
                                updatedItem = true;
                            }

                            if (tata.getTrackisafe() != tataToEdit.getTrackisafe()) {
                                tataToEdit.setTrackisafe(tata.getTrackisafe());
                                updatedItem = true;
                            }

                            // updatedItem is not reset per entry, so once it is set, any later
                            // entry with the same serial number is also taken as finalTata.
                            if (updatedItem)
                                finalTata = tataToEdit;
                        }
                    }
                    // this.tata becomes the list's own entry object, so after an update both refer
                    // to the same instance.
                    if (this.tata != null && this.tata.getSerialNumber().equals(tata.getSerialNumber()))
                        if (updatedItem)
                            this.tata = finalTata;

                    return updatedItem;
                }

            }
        }
        return false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered once: the registration of an earlier resume is removed first.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateStatusReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateStatusReceiver, broadCastFilter());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because the receiver is removed here rather than in onPause, updates keep arriving while
        // the activity is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateStatusReceiver);

    }

}
