/*
 * Runs the pairing flow for a PAD device or a tag as a series of fragment screens in
 * R.id.activation_frame, each chosen by an integer step code passed to chooseFragment. A scan step
 * starts a Bluetooth scan and a not-found timer. The first device reported to onDeviceFound goes
 * to tryConnectDevice, which waits for its serial number and then asks the server for a key
 * (requiredKeyFromServer) or for tag data (requiredTagInformation). Answers reach showSuccess or
 * showError, which return to the UI thread and call chooseFragment. The flags finded and
 * onSetupOK, the pairing candidates, lastFragmentCode and ignoreDeviceList are shared by all these
 * callbacks.
 */
package com.dalrenor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.dalrenor.NotificationMng;
import com.dalrenor.TataApp;
import com.dalrenor.listener.ListenerOnSerialNumberRead;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.Contact;
import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TataTag;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.service.FirebaseApi;
import com.dalrenor.service.ServerDeviceDBApi;
import com.dalrenor.tata.R;
import com.dalrenor.trackimo.TrackimoFlow;
import com.dalrenor.ui.fragment.ContactsFragment;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.ui.listeners.ContactListener;
import com.dalrenor.ui.listeners.OnFragmentListener;
import com.dalrenor.ui.setupFragment.SetupActivatingFragment;
import com.dalrenor.ui.setupFragment.SetupActivatingFragmentTag;
import com.dalrenor.ui.setupFragment.SetupCompleteFragment;
import com.dalrenor.ui.setupFragment.SetupErrorFragment;
import com.dalrenor.ui.setupFragment.SetupErrorFragmentTag;
import com.dalrenor.ui.setupFragment.SetupErrorNoConnFragment;
import com.dalrenor.ui.setupFragment.SetupErrorNoConnFragmentTag;
import com.dalrenor.ui.setupFragment.SetupErrorNoFindFragment;
import com.dalrenor.ui.setupFragment.SetupErrorNoFindFragmentTag;
import com.dalrenor.ui.setupFragment.SetupErrorProbKeyFragment;
import com.dalrenor.ui.setupFragment.SetupErrorProbKeyFragmentTag;
import com.dalrenor.ui.setupFragment.SetupInstructionFragment;
import com.dalrenor.ui.setupFragment.SetupInstructionFragmentTag;
import com.dalrenor.ui.setupFragment.SetupNameFragment;
import com.dalrenor.ui.setupFragment.SetupOkFragment;
import com.dalrenor.ui.setupFragment.SetupOkFragmentTag;
import com.dalrenor.ui.setupFragment.SetupServiceFragment;
import com.dalrenor.ui.setupFragment.SetupSubscriptionCompletedFragment;
import com.dalrenor.ui.setupFragment.SetupSubscriptionRequiredFragment;
import com.dalrenor.utilities.LocalDBUtility;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.MyActivity;
import com.dalrenor.utilities.NavigationUtility;
import com.google.firebase.auth.FirebaseAuth;
import com.solvano.corebt.HardwareType;
import com.solvano.corebt.connection.BTConnectionManager;
import com.solvano.corebt.connection.DeviceBT;
import com.solvano.corebt.scan.ScanManager;
import com.solvano.corebt.scan.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import timber.log.Timber;

/**
 * The initial activity set up
 */
public class SetupActivity extends MyActivity implements ScanResult {

    /**
     * Step codes for the PAD flow that chooseFragment switches on. The codes below 10 are normal
     * steps, and the codes from 30 to 33 are error screens.
     */
    public static final int FRAGMENT_SETUP_NAME = 5;
    public static final int FRAGMENT_SETUP_FINDED = 4;

    /**
     * Tag variants of the instruction, scan and found steps. They are chosen when the hardware
     * type being paired is HardwareType.TAG.
     */
    public static final int FRAGMENT_SETUP_INSTRUCTION_TAG = 10;
    public static final int FRAGMENT_SETUP_SCAN_TAG = 11;
    public static final int FRAGMENT_SETUP_FINDED_TAG = 12;

    public static final int FRAGMENT_SETUP_INSTRUCTION = 1;
    public static final int FRAGMENT_SETUP_SCAN = 2;
    public static final int FRAGMENT_SETUP_GENERICERROR = 30;
    public static final int FRAGMENT_SETUP_ERROR_NONETWORK = 31;
    public static final int FRAGMENT_SETUP_ERROR_NOFIND = 32;
    public static final int FRAGMENT_SETUP_ERROR_ALREADYPAIRED = 33;

    /**
     * Each tag error code is its PAD counterpart plus 100. For example,
     * FRAGMENT_SETUP_ERROR_NOFIND is 32 and FRAGMENT_SETUP_ERROR_NOFIND_TAG is 132.
     */
    public static final int FRAGMENT_SETUP_GENERICERROR_TAG = 130;
    public static final int FRAGMENT_SETUP_ERROR_NONETWORK_TAG = 131;
    public static final int FRAGMENT_SETUP_ERROR_NOFIND_TAG = 132;
    public static final int FRAGMENT_SETUP_ERROR_ALREADYPAIRED_TAG = 133;



    public static final int FRAGMENT_SUBSCRIPTION_COMPLETED = 9;
    public static final int FRAGMENT_SETUP_SUBSCRIPTION = 8;
    public static final int FRAGMENT_SETUP_COMPLETE = 7;
    public static final int FRAGMENT_SETUP_CONTACTS = 6;
    public static final int FRAGMENT_SERVICE_TO_ENABLE = 0;
    /**
     * Both values are milliseconds. The scan runs for scan_period (30 s), and the not-found timer
     * fires after scan_period + delta_notfound = 40000 ms, which is 10 s after the scan window has
     * ended.
     */
    public static final int scan_period = 30000;
    public static final int delta_notfound = 10000;
    /**
     * Both are replaced on every call to startNotFoundHandler. As a result,
     * notFoundHandlerRemovedCallback can cancel only the Runnable most recently stored here.
     */
    Handler notFoundHandler;
    Runnable findDevice;
    Button continue_btn;
    /**
     * Holds the last device passed to tryConnectDevice.
     */
    DeviceBT deviceBT;
    ServerDeviceDBApi deviceApi;
    /**
     * tag2pairing is the candidate that is being paired. tag receives it only after the server
     * returns a key, or when the FRAGMENT_SETUP_FINDED_TAG screen is shown.
     */
    TataTag tag;
    TataTag tag2pairing;
    /**
     * tata is the device this screen works on, taken from the intent or set after a successful key
     * request. tata2pairing is the candidate built from the scanned device. It is cleared to null
     * by startActivation and showError.
     */
    Tata tata;
    Tata tata2pairing;
    TextView scanTextView;
    public TrackimoFlow flow;
    boolean testContactList = true;
    /**
     * Receives clicks on continue_btn. While it is null, a click does nothing.
     */
    private ButtonListener buttonListener;
    /**
     * When set, this takes over onBackPressed, so the default navigation back and finish are
     * skipped.
     */
    private BackListener backListener;
    OnFragmentListener onFragmentListener;

    /**
     * Each chooseFragment branch stores a code here that usually differs from the screen it shows.
     * For example, showing FRAGMENT_SETUP_SCAN (2) stores FRAGMENT_SETUP_GENERICERROR (30).
     * showSuccess and showError write a code here and then pass it to chooseFragment.
     */
    int lastFragmentCode = 0;
    public ArrayList<Tata> tataList;
    /**
     * When true, the scan looks only for the MAC address of tata instead of skipping the devices
     * in ignoreDeviceList.
     */
    public boolean isSharedTataPad = false;

    public boolean isSharedTataPad() {
        return isSharedTataPad;
    }

    /**
     * Set to true once a found screen is shown. While it is true, showSuccess does nothing, so a
     * late or repeated success answer cannot switch screens again. startActivation and the tag
     * instruction step reset it.
     */
    private boolean onSetupOK = false;
    /**
     * Contacts parsed from the last server answer. If an answer is null, the previous list, or
     * null on the first call, is passed to ContactsFragment.
     */
    ArrayList<Contact> contactArrayList = null;
    /**
     * Set to true when the first device is reported during a scan. While it is true, onDeviceFound
     * ignores further devices and the not-found timer shows no error. Scan stop, read failures,
     * timeouts and showError reset it.
     */
    boolean finded = false;
    boolean onBackPressedDisable = false;
    /**
     * Created in tryConnectDevice after pairing starts. startKeyFindedHandler posts the 60 s key
     * timeout on it.
     */
    private Handler keyFindedHandler;
    private Runnable keyFinded;

    /**
     * MAC addresses that the scan skips. It starts with the devices already in tataList, grows on
     * 401 and 409 errors, and is emptied once a PAD is found.
     */
    public ArrayList<String> ignoreDeviceList;
    /**
     * Pairs a serial number with the DONGLE_LIST from the last key response. It is set only when
     * that list is present.
     */
    public Pair<String, ArrayList<String>> serial2dongleList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The activity receives the existing device list and an optional current device from its
        // intent. Both may be null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        tataList = getTataListByActivityIntent(getIntent());
        tata = getTataByActivityIntent(getIntent());
        isSharedTataPad = false;
        // A device counts as a shared PAD to rescan when its role is "shared" and it has no name
        // yet. getUserRole() must not be null here, because equals is called on it.
        if(tata != null && tata.getUserRole().equals("shared") && tata.getName() == null){
            Timber.i("scan for shared tata %s", tata.getMacAddress());
            isSharedTataPad = true;
        }
        // Known devices are added to the ignore list before any scan, so the scan does not report
        // a device that is already paired again.
        initializeDeviceToIgnore(tataList);
        continue_btn = findViewById(R.id.button_active5);
        // The button itself has no logic. Each fragment installs its own handler through
        // setButtonListener.
        continue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonListener != null) {
                    buttonListener.onButtonClicked(view);
                }
            }
        });
        // A first fragment is placed only on a fresh start. On recreation, the fragment manager
        // restores the fragment that was showing.
        if (savedInstanceState == null) {
            if (!testContactList) {
                tata = new Tata("A0:BB:3E:A0:00:01", "contactTestAndroid", "aaaa", "name");
                TataFirebaseRepository.getInstance(this).getTataContactsOnce(tata.getSerialNumber(), tata.getUserRole(), new ContactListener() {
                    @Override
                    public void onDataChange(Object object) {
                        if (object != null) {
                            final HashMap<String, Object> userData = (HashMap<String, Object>) object;
                            contactArrayList = new ArrayList<>();
                            for (String uid : userData.keySet()) {
                                HashMap<String, Object> userInfo = (HashMap<String, Object>) userData.get(uid);
                                String userName = (String) userInfo.get("username");
                                String phone = (String) userInfo.get("phone");
                                String orderString = null;
                                Integer order = null;
                                if(userInfo.get("order") != null){
                                    orderString = userInfo.get("order")+"";
                                    order = Integer.parseInt(orderString);
                                }
                                String role = (String) userInfo.get("role");
                                Log.i("Username", userName + " phone " + phone + " role " + role);
                                Log.i("uid", FirebaseAuth.getInstance().getUid());
                                Log.i("currentUid", FirebaseAuth.getInstance().getCurrentUser().getUid());
                                if (uid.equals(FirebaseAuth.getInstance().getUid())) {
                                    continue;
                                }
                                Contact contact = new Contact(userName, uid, phone);
                                contact.setOrder(order);
                                contactArrayList.add(contact);
                            }

                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame,
                                ContactsFragment.newInstance(contactArrayList, tata))
                                .commitNow();
                    }
                });
            } else {
                Log.i("FRAGMENT", "setup");
                // commitNow makes the instruction fragment attached before onCreate returns.
                getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupInstructionFragment.newInstance())
                        .commitNow();
            }
        }
    }

    /**
     * Creates the ignore list only if it is still null, then appends the MAC address of every
     * device in tataList. A null or empty list leaves it empty.
     */
    private void initializeDeviceToIgnore(ArrayList<Tata> tataList) {
        if (ignoreDeviceList == null)
            ignoreDeviceList = new ArrayList<>();
        if (tataList == null || tataList.isEmpty())
            return;
        for (Tata _tata : tataList) {
            ignoreDeviceList.add(_tata.getMacAddress());
        }
    }

    /**
     * Shows the screen for fragmentCode and updates the flow state for that step. Codes that match
     * no case do nothing. The scan cases start a Bluetooth scan, the found cases cancel both
     * timers and promote the candidate, and the error cases show the continue button and cancel
     * both timers.
     */
    public void chooseFragment(int fragmentCode) {


        // Every branch runs commitNow before its state changes, inside one try. If commitNow
        // throws IllegalStateException (as it does once instance state is saved), the exception is
        // swallowed. The screen then stays as it was and lastFragmentCode, onSetupOK, tata and the timers also
        // keep their old values.
        switch (fragmentCode) {
            case FRAGMENT_SETUP_INSTRUCTION_TAG:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupInstructionFragmentTag.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    onSetupOK = false;
                    lastFragmentCode = FRAGMENT_SETUP_INSTRUCTION_TAG;
                } catch (IllegalStateException ise) {

                }
                break;
            case FRAGMENT_SETUP_SCAN_TAG:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupActivatingFragmentTag.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    // Scanning for a tag stores its own code as lastFragmentCode and starts the
                    // scan with HardwareType.TAG.
                    lastFragmentCode = FRAGMENT_SETUP_SCAN_TAG;
                    startActivation(HardwareType.TAG.getValue());
                } catch (IllegalStateException ise) {

                }
                break;
            case FRAGMENT_SETUP_FINDED_TAG:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupOkFragmentTag.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    // Both timers are cancelled so that neither a not-found screen nor a
                    // no-network screen can replace this success screen later.
                    notFoundHandlerRemovedCallback();
                    keyFindedHandlerRemovedCallback();
                    onSetupOK = true;
                    lastFragmentCode = FRAGMENT_SETUP_COMPLETE;
                    // The confirmed tag is attached to tata, so tata must already be set. This is
                    // the case after a PAD pairing or when the activity is opened with a device.
                    tag = tag2pairing;
                    tata.setTag(tag);
                } catch (IllegalStateException ise) {

                }
                break;


            case FRAGMENT_SETUP_NAME:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupNameFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    lastFragmentCode = FRAGMENT_SETUP_CONTACTS;
                    notFoundHandlerRemovedCallback();
                    keyFindedHandlerRemovedCallback();
                    // If there is no current device, the PAD candidate becomes tata. Either way,
                    // its listeners are registered and it is added to tataList, with duplicates
                    // removed by serial number.
                    if(tata != null) {
                        tata.setListenerOnClearData();
                        tata.setListenerOnContacts();
                        addTataToList(tata);
                    }
                    else{
                        tata = tata2pairing;
                        tata.setListenerOnClearData();
                        tata.setListenerOnContacts();
                        addTataToList(tata);
                    }
                } catch (IllegalStateException ise) {

                }
                break;

            case FRAGMENT_SETUP_CONTACTS:
                try {
                    if (!testContactList) {
                        Intent intent = new Intent(this, ContactsForTata2.class);
                        intent.putExtra("TATA", tata);
                        startActivity(intent);
                    } else {
                        // This try only covers sending the request. The commitNow inside
                        // onDataChange runs later, outside it, so an IllegalStateException there
                        // is not caught here. lastFragmentCode changes only after the contacts arrive.
                        TataFirebaseRepository.getInstance(this).getTataContactsOnce(tata.getSerialNumber(), tata.getUserRole(), new ContactListener() {
                            @Override
                            public void onDataChange(Object object) {
                                if (object != null) {
                                    // The server answer maps each user id to a map that holds
                                    // username, phone, role and an optional order.
                                    final HashMap<String, Object> userData = (HashMap<String, Object>) object;
                                    contactArrayList = new ArrayList<>();
                                    for (String uid : userData.keySet()) {
                                        HashMap<String, Object> userInfo = (HashMap<String, Object>) userData.get(uid);
                                        String userName = (String) userInfo.get("username");
                                        String phone = (String) userInfo.get("phone");
                                        String role = (String) userInfo.get("role");
                                        String orderString = null;
                                        Integer order = null;
                                        // order is turned into text and parsed. For example, a
                                        // stored 3 becomes "3" and then 3. A value whose text is
                                        // not a plain integer, such as "2.0", makes
                                        // Integer.parseInt throw NumberFormatException.
                                        if(userInfo.get("order") != null){
                                            orderString = userInfo.get("order")+"";
                                            order = Integer.parseInt(orderString);
                                        }
                                        Log.i("Username", userName + " phone " + phone + " role " + role);
                                        Log.i("uid", FirebaseAuth.getInstance().getUid());
                                        // This log line calls getCurrentUser().getUid(), so a
                                        // signed-in user is needed.
                                        Log.i("currentUid", FirebaseAuth.getInstance().getCurrentUser().getUid());
                                        // The signed-in user is left out of the contact list. For
                                        // example, answers for users u1 and u2 while u1 is signed
                                        // in give one contact, u2.
                                        if (uid.equals(FirebaseAuth.getInstance().getUid())) {
                                            continue;
                                        }
                                        Contact contact = new Contact(userName, uid, phone);
                                        contact.setOrder(order);
                                        contactArrayList.add(contact);
                                    }
                                }
                                // The fragment is shown even when the answer is null. In that case
                                // it receives whatever contactArrayList held before.
                                getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame,
                                        ContactsFragment.newInstance(contactArrayList, tata))
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                                lastFragmentCode = FRAGMENT_SETUP_COMPLETE;


                            }
                        });
                    }
                } catch (IllegalStateException ise) {

                }


                break;


            case FRAGMENT_SETUP_COMPLETE:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupCompleteFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    lastFragmentCode = FRAGMENT_SETUP_INSTRUCTION;
                } catch (IllegalStateException ise) {

                }
                break;


            case FRAGMENT_SETUP_INSTRUCTION:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupInstructionFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    // After the instructions, lastFragmentCode points to the scan step and the continue button is
                    // shown and enabled.
                    lastFragmentCode = FRAGMENT_SETUP_SCAN;
                    // enableButton is needed because disableButton may have left the button
                    // disabled on an earlier screen.
                    continue_btn.setVisibility(View.VISIBLE);
                    enableButton();
                } catch (IllegalStateException ise) {

                }
                break;


            case FRAGMENT_SETUP_SCAN:
                try {
                    // The scan screen is committed before startActivation, so setScanTextView can
                    // be called by the new fragment before a device is reported.
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupActivatingFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    lastFragmentCode = FRAGMENT_SETUP_GENERICERROR;
                    startActivation(HardwareType.PAD.getValue());
                } catch (IllegalStateException ise) {

                }
                break;


            case FRAGMENT_SETUP_FINDED:
                try {

                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupOkFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    notFoundHandlerRemovedCallback();
                    keyFindedHandlerRemovedCallback();
                    onSetupOK = true;
                    lastFragmentCode = FRAGMENT_SETUP_NAME;
                    // The found PAD becomes tata. The ignore list is emptied, so a later scan in
                    // this activity no longer skips the devices known before.
                    tata = tata2pairing;
                    ignoreDeviceList = new ArrayList<>();
                } catch (IllegalStateException ise) {

                }
                break;
            case FRAGMENT_SETUP_ERROR_NONETWORK:
                try {
                    // Every error screen shows the continue button again, because startActivation
                    // hid it.
                    continue_btn.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupErrorNoConnFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    notFoundHandlerRemovedCallback();
                    keyFindedHandlerRemovedCallback();
                    lastFragmentCode = FRAGMENT_SETUP_FINDED;
                } catch (IllegalStateException ise) {

                }
                break;
            case FRAGMENT_SETUP_ERROR_ALREADYPAIRED:
                try {
                    continue_btn.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupErrorProbKeyFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    notFoundHandlerRemovedCallback();
                    keyFindedHandlerRemovedCallback();
                    lastFragmentCode = FRAGMENT_SETUP_FINDED;
                } catch (IllegalStateException ise) {

                }
                break;
            case FRAGMENT_SETUP_ERROR_NOFIND:
                try {
                    continue_btn.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupErrorNoFindFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    notFoundHandlerRemovedCallback();
                    keyFindedHandlerRemovedCallback();
                    lastFragmentCode = FRAGMENT_SETUP_FINDED;
                } catch (IllegalStateException ise) {

                }
                break;

            case FRAGMENT_SETUP_GENERICERROR:
                try {
                    continue_btn.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupErrorFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    notFoundHandlerRemovedCallback();
                    keyFindedHandlerRemovedCallback();
                    lastFragmentCode = FRAGMENT_SETUP_FINDED;
                } catch (IllegalStateException ise) {

                }
                break;

            case FRAGMENT_SETUP_ERROR_NONETWORK_TAG:
                try {
                    continue_btn.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupErrorNoConnFragmentTag.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    notFoundHandlerRemovedCallback();
                    keyFindedHandlerRemovedCallback();
                    lastFragmentCode = FRAGMENT_SETUP_FINDED_TAG;
                } catch (IllegalStateException ise) {

                }
                break;
            case FRAGMENT_SETUP_ERROR_ALREADYPAIRED_TAG:
                try {
                    continue_btn.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupErrorProbKeyFragmentTag.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    notFoundHandlerRemovedCallback();
                    keyFindedHandlerRemovedCallback();
                    lastFragmentCode = FRAGMENT_SETUP_FINDED;
                } catch (IllegalStateException ise) {

                }
                break;
            case FRAGMENT_SETUP_ERROR_NOFIND_TAG:
                try {
                    continue_btn.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupErrorNoFindFragmentTag.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    notFoundHandlerRemovedCallback();
                    keyFindedHandlerRemovedCallback();
                    lastFragmentCode = FRAGMENT_SETUP_FINDED_TAG;
                } catch (IllegalStateException ise) {

                }
                break;

            case FRAGMENT_SETUP_GENERICERROR_TAG:
                try {
                    continue_btn.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupErrorFragmentTag.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    notFoundHandlerRemovedCallback();
                    keyFindedHandlerRemovedCallback();
                    lastFragmentCode = FRAGMENT_SETUP_FINDED_TAG;
                } catch (IllegalStateException ise) {

                }
                break;
            // Shows the subscription-completed screen. Unlike the steps before it,
            // lastFragmentCode keeps the code of the screen that is shown.
            case FRAGMENT_SUBSCRIPTION_COMPLETED:

                try {

                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupSubscriptionCompletedFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    lastFragmentCode = FRAGMENT_SUBSCRIPTION_COMPLETED;
                } catch (IllegalStateException ise) {

                }
                break;
            case FRAGMENT_SETUP_SUBSCRIPTION:
                try {
                    // The continue button is hidden while the subscription-required screen is
                    // shown.
                    continue_btn.setVisibility(View.GONE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupSubscriptionRequiredFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    lastFragmentCode = FRAGMENT_SETUP_SUBSCRIPTION;
                } catch (IllegalStateException ise) {

                }
                break;
            // After the service screen, lastFragmentCode points back to the instructions.
            case FRAGMENT_SERVICE_TO_ENABLE:
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.activation_frame, SetupServiceFragment.newInstance()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                    lastFragmentCode = FRAGMENT_SETUP_INSTRUCTION;
                } catch (IllegalStateException ise) {

                }
                break;
        }
    }

    /**
     * Adds tata to tataList unless an entry with an equal serial number is already there, and
     * creates the list if it is null. For example, with entries of serial A and B, adding B
     * changes nothing and adding C appends it. Every entry must have a non-null serial number.
     */
    private void addTataToList(Tata tata) {
        if(this.tataList == null){
            this.tataList = new ArrayList<>();
        }
        boolean isAdded = false;
        for(Tata _t : this.tataList){
            if(_t.getSerialNumber().equals(tata.getSerialNumber()))
                isAdded = true;
        }
        if(!isAdded)
            this.tataList.add(tata);
    }

    /**
     * Resets the state of the previous attempt, starts the not-found timer, hides the continue
     * button and then starts a scan of scan_period ms for the given hardware type.
     */
    private void startActivation(int deviceTypeToPairing) {
        onSetupOK = false;
        // The timer starts before the scan, so a scan that reports no device still ends on the
        // no-find screen after 40 s.
        startNotFoundHandler(deviceTypeToPairing);
        finded = false;
        tata2pairing = null;
        continue_btn.setVisibility(View.INVISIBLE);
        ScanManager scanManager = BTConnectionManager.getInstance(this).getScanManager();
        // A shared PAD is scanned for by its own MAC address. Any other scan passes
        // ignoreDeviceList, so known devices are skipped.
        if(isSharedTataPad){
            scanManager.startScan(this, tata.getMacAddress(), scan_period, deviceTypeToPairing);
        }else {
            scanManager.startScan(this, ignoreDeviceList, scan_period, deviceTypeToPairing);
        }
    }

    /**
     * Posts a check on the main looper that runs 40 s later. If no device has been found by then,
     * it shows the no-find screen that matches deviceType.
     */
    private void startNotFoundHandler(final int deviceType) {
        findDevice = new Runnable() {
            @Override
            public void run() {
                if (!finded) {
                    if(deviceType == HardwareType.TAG.getValue())
                        chooseFragment(FRAGMENT_SETUP_ERROR_NOFIND_TAG);
                    else
                        chooseFragment(FRAGMENT_SETUP_ERROR_NOFIND);
                }
            }
        };
        notFoundHandler = new Handler(Looper.getMainLooper());
        notFoundHandler.postDelayed(findDevice, scan_period+delta_notfound);
    }
    /**
     * notFoundHandler is assigned only in startNotFoundHandler, so this method needs a scan to
     * have started first.
     */
    private void notFoundHandlerRemovedCallback() {
        notFoundHandler.removeCallbacks(findDevice);
    }
    /**
     * Logs the current device and returns it, which may be null.
     */
    @Override
    public Tata getTata() {
        if(tata != null){
            Log.i("TATA", tata.toString());
        }else{
            Log.i("TATA", "null");
        }
        return tata;
    }

    /**
     * Stores tata in the persisted list, runs the first-pairing setup when that list is not empty,
     * restarts notifications and opens the detail screen with tata and the list. Only a device of
     * type TATA_TNG_PAD also shows the loading panel while this runs.
     */
    public void startDetail() {
        Timber.i("STARTDETAIL %s","SetupActivity");
        if (tata.getDeviceType() == DeviceType.TATA_TNG_PAD.getValue()) {
            final RelativeLayout progressBar = findViewById(R.id.loadingPanel);
            progressBar.setVisibility(View.VISIBLE);
            // The list returned by addTataInList replaces tataList, so the detail screen receives
            // the stored list.
            this.tataList = PersistenceMng.getInstance().addTataInList(tata);
            if (tataList != null && tataList.size() > 0) {
                TataApp.getApplication().initAfterFirstPairing(tataList);
                Timber.i("SETUP_TATA %s", tata.toString());
            }
            NotificationMng.getInstance().restartNotification();
            // When called on the UI thread, runOnUiThread runs the action at once. The panel is
            // therefore hidden before navigation starts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
            NavigationUtility.getInstance().startDetailBySetup(this, tata, tataList);
        } else {
            this.tataList = PersistenceMng.getInstance().addTataInList(tata);
            if (tataList != null && tataList.size() > 0) {
                TataApp.getApplication().initAfterFirstPairing(tataList);
                Timber.i("SETUP_TATA %s", tata.toString());
            }
            NotificationMng.getInstance().restartNotification();
            NavigationUtility.getInstance().startDetailBySetup(this, tata, tataList);
        }

    }

    /**
     * Reacts only to code 200 and only while onSetupOK is false. For a tag, it first stores the
     * tag id, key and MAC address in shared preferences under "TAG_DATA_" plus the serial number
     * of tata. The screen change then runs on the UI thread.
     */
    public void showSuccess(final int code, final int deviceType) {
        if(code == 200) {
            if (deviceType == HardwareType.TAG.getValue()) {
                if (!onSetupOK) {
                    // All three values come from tag2pairing, which tryConnectDevice set for this
                    // attempt.
                    String tag_key = tag2pairing.getKey();
                    String tag_id = tag2pairing.getSerialNumber();
                    String tag_mac = tag2pairing.getMacAddress();
                    HashMap<String, String> tag_data = new HashMap<>();
                    tag_data.put("tag_id", tag_id);
                    tag_data.put("tag_key", tag_key);
                    tag_data.put("tag_mac_address", tag_mac);
                    LocalDBUtility.saveOnSharedPreference(tag_data,"TAG_DATA_"+tata.getSerialNumber());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Passing lastFragmentCode shows the found screen. That branch then
                            // overwrites lastFragmentCode with its own next step.
                            lastFragmentCode = FRAGMENT_SETUP_FINDED_TAG;
                            chooseFragment(lastFragmentCode);
                            continue_btn.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else {
                if (!onSetupOK) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lastFragmentCode = FRAGMENT_SETUP_FINDED;
                            chooseFragment(lastFragmentCode);
                            continue_btn.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Turns a server result code into an error screen for the hardware type, clears the candidate
     * and shows the continue button, all on the UI thread. Examples for a PAD: 401 gives the
     * already-paired screen, 409 gives the generic error, 500 gives no network, and 300 (no key)
     * or any other code gives the generic error. For a tag: 409 gives already paired, 500 gives no
     * network, and any other code gives the generic tag error.
     */
    public void showError(final int code, final int deviceType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (code) {
                    case 400:{
                        if(deviceType == HardwareType.TAG.getValue()) {
                            lastFragmentCode = FRAGMENT_SETUP_GENERICERROR_TAG;
                        }else {
                            lastFragmentCode = FRAGMENT_SETUP_GENERICERROR;
                        }
                    }
                    break;
                    case 401: {
                        // the device is excluded from the next scans
                        if (deviceType == HardwareType.TAG.getValue()) {
                            // This reads tag2pairing or tata2pairing before they are cleared
                            // below, so the candidate of this attempt must still be set when the
                            // 401 or 409 answer arrives.
                            ignoreDeviceList.add(tag2pairing.getMacAddress());
                            lastFragmentCode = FRAGMENT_SETUP_GENERICERROR_TAG;
                        } else {
                            ignoreDeviceList.add(tata2pairing.getMacAddress());
                            lastFragmentCode = FRAGMENT_SETUP_ERROR_ALREADYPAIRED;
                        }
                    }
                    break;
                    case 409: {
                        if (deviceType == HardwareType.TAG.getValue()) {
                            ignoreDeviceList.add(tag2pairing.getMacAddress());
                            lastFragmentCode = FRAGMENT_SETUP_ERROR_ALREADYPAIRED_TAG;
                        } else {
                            ignoreDeviceList.add(tata2pairing.getMacAddress());
                            lastFragmentCode = FRAGMENT_SETUP_GENERICERROR;
                        }
                    }
                    break;
                    case 500: {
                        if (deviceType == HardwareType.TAG.getValue()) {
                            lastFragmentCode = FRAGMENT_SETUP_ERROR_NONETWORK_TAG;
                        }
                        else {
                            lastFragmentCode = FRAGMENT_SETUP_ERROR_NONETWORK;
                        }
                    }
                    break;
                    default: {
                        if (deviceType == HardwareType.TAG.getValue()) {
                            lastFragmentCode = FRAGMENT_SETUP_GENERICERROR_TAG;
                        }
                        else {
                            lastFragmentCode = FRAGMENT_SETUP_GENERICERROR;
                        }
                    }
                }
                // Clearing finded and tata2pairing lets the next scan accept a device again.
                finded = false;
                tata2pairing = null;
                chooseFragment(lastFragmentCode);
                continue_btn.setVisibility(View.VISIBLE);
            }
        });
    }

    public void enableTrackimoFlow(){
        flow = new TrackimoFlow(this);
    }
    /**
     * Fragments use this to change the text of the shared continue button.
     */
    public void modifyButtonAction(String buttonText){
        continue_btn.setText(buttonText);
    }
    public void hideButton(){
        continue_btn.setVisibility(View.INVISIBLE);
    }
    public void showButton(){
        continue_btn.setVisibility(View.VISIBLE);
    }
    /**
     * Reacts only to the first non-null device of a scan. It updates the optional status text,
     * sets finded and starts pairing. A null device clears finded, so a later report can be
     * accepted.
     */
    @Override
    public void onDeviceFound(DeviceBT deviceObj, int deviceTypeToPairing) {
        if (deviceObj != null) {
            if (!finded) {
                if(scanTextView != null){
                    if(deviceTypeToPairing == HardwareType.TAG.getValue()){
                        scanTextView.setText(getText(R.string.tag_is_activating));
                    }else{
                        scanTextView.setText(getText(R.string.tata_is_activating));
                    }
                }
                finded = true;
                tryConnectDevice(deviceObj, deviceTypeToPairing);
            }
        } else {
            finded = false;
        }
    }

    /**
     * When the scan stops without a PAD candidate, finded is cleared so that a new scan can accept
     * a device. deviceList must not be null because of the log call.
     */
    @Override
    public void onScanStoppedResult(ArrayList<DeviceBT> deviceList) {
        Timber.i("DEVICE_LIST %s",deviceList.toString());
        if (tata2pairing == null)
            finded = false;
    }
    /**
     * Empty: this activity does not use this callback of the scan listener.
     */
    @Override
    public void newDataReceived(String action, Tata pairingTata) {}


    public void setButtonListener(ButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }
    public void setOnBackListener(BackListener backListener) {
        this.backListener = backListener;
    }
    public void disableButton(){
        continue_btn.setEnabled(false);
    }
    public void enableButton(){
        continue_btn.setEnabled(true);
    }

    /**
     * Forwards activity results to the fragment that registered through setOnFragmentResult, if
     * there is one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.i("LifeCycleApp %s","onActivityResult ");
        super.onActivityResult(requestCode, resultCode, data);
        if(onFragmentListener != null)
            onFragmentListener.onFragmentResult(requestCode, resultCode, data);
    }

    public void setOnFragmentResult(OnFragmentListener listener){
        this.onFragmentListener = listener;
    }
    /**
     * The toolbar home button goes through onBackPressed, so it follows the same back rules.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return false;
        }
    }

    /**
     * If back is enabled and no fragment has set a back listener, the method restores the
     * listeners of tata and hands tata and tataList to setupNavigationBack. It then drops the
     * button listener before finishing. If back is disabled, only the default back action runs,
     * without that navigation.
     */
    @Override
    public void onBackPressed() {
        Timber.i("LifeCycleApp %s","onBackPressed");
        if(!onBackPressedDisable) {
            if (backListener != null)
                backListener.onBackListener();
            else {
                Log.i("FRAGMENT","finish SetupActivity");
                if(tata != null)
                    tata.setAllListener();
                NavigationUtility.getInstance().setupNavigationBack(this, tata, tataList);
                buttonListener = null;
                super.onBackPressed();
            }
        }else{
            super.onBackPressed();
        }
    }

    public void disableOnBackPressed() {
        onBackPressedDisable = true;
    }

    /**
     * Besides enabling back, this clears any backListener a fragment had set, so the next back
     * press uses the default navigation.
     */
    public void enableOnBackPressed() {
        onBackPressedDisable = false;
        backListener = null;
    }

    @Override
    protected void onDestroy() {
        Log.i("ONDESTROY", "FRAGMENT called");
        super.onDestroy();
    }

    /**
     * Hides the up arrow and swaps the app bar layout for one without a back button.
     * showBackButton does the reverse.
     */
    public void hideBackButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setCustomView(R.layout.custom_appbar_withlogo_noback);
        }
    }
    public void showBackButton(){
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setCustomView(R.layout.custom_appbar_withlogo);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds the pairing candidate from the scanned device and starts Bluetooth pairing. Once the
     * serial number is known, the server request runs. For a PAD whose current tata already has a
     * serial, the request starts right away. In every other case, it waits for the serial-number
     * callback.
     */
    public void tryConnectDevice(final DeviceBT deviceObj, final int deviceTypeToPairing) {
        deviceBT = deviceObj;
        if (deviceTypeToPairing == HardwareType.PAD.getValue()) {
            tata2pairing = new Tata(deviceBT.getMacAddress(), deviceBT.getDevice());
            Timber.i("TATA2PAIRING %s", deviceBT.toString());
            // When re-pairing a known device, its role and serial are copied onto the new
            // candidate, so the key can be requested without waiting for the device.
            if (tata != null && tata.getSerialNumber() != null) {
                tata2pairing.setUserRole(tata.getUserRole());
                tata2pairing.setSerialNumber(tata.getSerialNumber());
                requiredKeyFromServer(tata2pairing, tata2pairing.getSerialNumber(), deviceTypeToPairing);
            } else {
                tata2pairing.setListenerOnSerialNumber(new ListenerOnSerialNumberRead() {
                    @Override
                    public void onRead(String serialNumber) {
                        // The 60 s key timeout starts only after the serial has been read, and it
                        // covers just the server request.
                        startKeyFindedHandler(deviceTypeToPairing);
                        Timber.i("TATA2PAIRING %s", tata2pairing.toString());
                        requiredKeyFromServer(tata2pairing, serialNumber, deviceTypeToPairing);
                    }

                    @Override
                    public void onFailure() {
                        // A failed read clears finded, so another device reported by the scan can
                        // be tried.
                        finded = false;
                    }
                });
            }
            BTConnectionManager.getInstance(this).tryToPairing(tata2pairing, deviceTypeToPairing);
            keyFindedHandler = new Handler(Looper.getMainLooper());
        } else {
            tag2pairing = new TataTag(deviceBT.getMacAddress(), deviceBT.getDevice());
            Timber.i("TAG2PAIRING1 %s",deviceBT.toString());
            // Checks the freshly built tag for a serial and a key that are already set. Otherwise,
            // the server call waits for the serial to be read from the tag.
            if (tag2pairing != null && tag2pairing.getSerialNumber() != null && tag2pairing.getKey() != null) {
                requiredTagInformation(tata, tag2pairing, tata2pairing.getSerialNumber(), deviceTypeToPairing);
            } else {
                tag2pairing.setListenerOnSerialNumber(new ListenerOnSerialNumberRead() {
                    @Override
                    public void onRead(String serialNumber) {
                        startKeyFindedHandler(deviceTypeToPairing);
                        Timber.i("TAG2PAIRING2 %s", tag2pairing.toString());
                        // The tag is associated with the current tata, which must already be set.
                        requiredTagInformation(tata, tag2pairing, serialNumber, deviceTypeToPairing);
                    }

                    @Override
                    public void onFailure() {
                        finded = false;
                    }
                });
            }
            BTConnectionManager.getInstance(this).tryToPairing(tag2pairing, deviceTypeToPairing);
            keyFindedHandler = new Handler(Looper.getMainLooper());
        }
    }
    /**
     * Posts a 60000 ms timeout on keyFindedHandler. If neither server callback cancels it first,
     * it clears finded and shows the no-network screen for the hardware type.
     */
    private void startKeyFindedHandler(final int deviceTypeToPairing) {
        keyFinded = new Runnable() {
            @Override
            public void run() {
                finded = false;
                if(deviceTypeToPairing == HardwareType.TAG.getValue()) {
                    chooseFragment(FRAGMENT_SETUP_ERROR_NONETWORK_TAG);
                }
                else
                    chooseFragment(FRAGMENT_SETUP_ERROR_NONETWORK);
            }
        };
        keyFindedHandler.postDelayed(keyFinded, 60000);
    }
    private void keyFindedHandlerRemovedCallback() {
        if(keyFindedHandler != null && keyFinded != null)
            keyFindedHandler.removeCallbacks(keyFinded);
    }

    /**
     * Asks the server, for the signed-in user and the given serial, for the device key, role, type
     * and subscription data. It stores these on the candidate. With a key, it completes the device
     * event, promotes the candidate to tata and calls showSuccess(200). Without a key, it calls
     * showError(300). Any failure code is passed on to showError.
     */
    public void requiredKeyFromServer(final Tata tata2pairing_, final String serialNumber, final int deviceTypeToPairing) {


        // Notifications for the serial number of the candidate are stopped before the server
        // request.
        NotificationMng.getInstance().stopNotificationDuringSetupTata(tata2pairing_.getSerialNumber());

        deviceApi = new FirebaseApi();
        Timber.i("USER_FB_AUTH %s", FirebaseAuth.getInstance().getUid());
        Timber.i("TATA_MNG_AUTH %s", TataFirebaseRepository.getInstance(this).getCurrentUser().getUid());
        deviceApi.getDeviceKey(TataFirebaseRepository.getInstance(this).getCurrentUser().getUid(), serialNumber, new FirebaseApi.ResponseListener() {

            @Override
            public void onSuccess(int code, Object object) {
                // The key timeout is cancelled first, so it cannot show a no-network screen after
                // the answer has been handled.
                keyFindedHandlerRemovedCallback();
                HashMap<String,Object> responseHashMap = (HashMap<String,Object>)object;
                String key = (String)responseHashMap.get("KEY");
                String role = (String)responseHashMap.get("ROLE");
                // DEVICE_TYPE and SUBSCRIPTION_REQ are unboxed, so the answer must contain both. A
                // missing value throws NullPointerException.
                int deviceType = (int)responseHashMap.get("DEVICE_TYPE");
                Boolean subscriptionRequired = (Boolean) responseHashMap.get("SUBSCRIPTION_REQ");
                Boolean paymentOK = (Boolean) responseHashMap.get("PAYMENT_OK");
                ArrayList<String> dongleList = null;
                try{
                    // If DONGLE_LIST is not an ArrayList, the cast fails and is caught, and
                    // dongleList stays null.
                    dongleList = (ArrayList<String>) responseHashMap.get("DONGLE_LIST");
                }catch (Exception e){}
                if(dongleList != null){
                    serial2dongleList = new Pair<>(serialNumber, dongleList);
                    Log.i("MAC2DONGLELIST", serial2dongleList.toString());
                }
                // showError may have cleared tata2pairing in the meantime. In that case, the
                // candidate passed to this call is used again.
                if(tata2pairing == null)
                    tata2pairing = tata2pairing_;
                tata2pairing.setDeviceType(deviceType);
                int haveSubscription = subscriptionRequired ? 1 : 0;
                tata2pairing.setSubscriptionRequired(haveSubscription);
                // With a subscription required and PAYMENT_OK true, the valid-subscription flag
                // becomes 1. If no subscription is required, it becomes 0. If a subscription is
                // required but payment is not confirmed, the flag is left as it was.
                if (subscriptionRequired){
                    if(paymentOK != null && paymentOK)
                        tata2pairing.setHasValidSubscription(1);
                }
                else
                    tata2pairing.setHasValidSubscription(0);
                if (role != null) {
                    tata2pairing.setUserRole(role);
                    Timber.i("USER_ROLE %s", role);
                }

                // The key must be set before completeEventForDevice, and tata must be updated
                // before showSuccess, because the found screen reads both.
                if (key != null) {
                    tata2pairing.setKey(key);
                    BTConnectionManager.getInstance(SetupActivity.this).completeEventForDevice(tata2pairing);
                    tata = tata2pairing;
                    showSuccess(200, deviceTypeToPairing);
                } else {
                    Log.i("error","key non valida");
                    showError(300, deviceTypeToPairing);
                }
            }

            @Override
            public void onFailure(int code, Object strObj) {
                // strObj is cast to String, so the failure payload has to be text or null.
                String str = (String) strObj;
                Log.i("RES",code+ " "+str);
                keyFindedHandlerRemovedCallback();
                showError(code, deviceTypeToPairing);
            }
        });
    }

    /**
     * Lets the scan fragment register the text view that onDeviceFound updates when a device is
     * reported.
     */
    public void setScanTextView(TextView scanTextView) {
        this.scanTextView = scanTextView;

    }
    /**
     * Asks the server to associate the serial of the tag with the serial of tata_ and reads
     * tag_key from the answer. With a key, it stores the key on tag2pairing, completes the device
     * event, sets tag and calls showSuccess(200). Without a key, it calls showError(300). Any
     * failure code is passed on to showError.
     */
    public void requiredTagInformation(final Tata tata_, final TataTag tag, final String serialNumber, final int deviceTypeToPairing) {

        NotificationMng.getInstance().stopNotificationDuringSetupTata(tata_.getSerialNumber());

        deviceApi = new FirebaseApi();
        Timber.i("USER_FB_AUTH %s", FirebaseAuth.getInstance().getUid());
        Timber.i("TATA_MNG_AUTH %s", TataFirebaseRepository.getInstance(this).getCurrentUser().getUid());
        // The association uses tag.getSerialNumber() from the candidate, not the serialNumber
        // argument.
        deviceApi.associateTataTag(TataFirebaseRepository.getInstance(this).getCurrentUser().getUid(), tata_.getSerialNumber(), tag.getSerialNumber(), new FirebaseApi.ResponseListener() {

            @Override
            public void onSuccess(int code, Object object) {
                keyFindedHandlerRemovedCallback();
                Log.i("TAG_KEY %s", "received");
                HashMap<String,Object> responseHashMap = (HashMap<String,Object>)object;
                String macAddress = (String)responseHashMap.get("tag_mac_address");
                String key = (String)responseHashMap.get("tag_key");

                if (key != null) {
                    tag2pairing.setKey(key);
                    BTConnectionManager.getInstance(SetupActivity.this).completeEventForDevice(tag2pairing);
                    // tag is set before showSuccess, which then stores the data of tag2pairing in
                    // shared preferences and shows the found screen.
                    SetupActivity.this.tag = tag2pairing;
                    showSuccess(200, deviceTypeToPairing);
                } else {
                    Log.i("error","key non valida");
                    showError(300, deviceTypeToPairing);
                }
            }

            @Override
            public void onFailure(int code, Object strObj) {
                String str = (String) strObj;
                Log.i("RES",code+ " "+str);
                keyFindedHandlerRemovedCallback();
                showError(code, deviceTypeToPairing);
            }
        });
    }

    /**
     * Implemented by fragments that take over the back press through setOnBackListener.
     */
    public interface BackListener{
        void onBackListener();
    }
}
