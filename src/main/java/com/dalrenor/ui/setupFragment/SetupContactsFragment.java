/*
 * Runs one step of a setup flow in which the user fills a fixed number of contact slots, each from
 * the system contact picker, with a country prefix that can be corrected, and saves the results
 * through a remote repository. Slots are filled in two ways. Repository snapshots arrive in
 * onDataChange, replace the ordered map and the array, and then addToView redraws. A pick runs
 * pickContact, then the activity result, then onActivityResult, then a cursor loader, then
 * onLoadFinished, which cleans the number, saves it and fills the slot. MapContactOrdered and
 * contactArray are shared state that addToView keeps in the same order, while position and
 * openCountryIndex carry the slot from the moment a dialog opens to its callback. The host must be
 * SetupActivity, which receives this fragment's listeners in onAttach and calls onButtonClicked to
 * finish the step.
 */
package com.dalrenor.ui.setupFragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.model.Contact;
import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.ui.listeners.ContactListener;
import com.dalrenor.ui.listeners.OnContactUpdate;
import com.dalrenor.ui.listeners.OnFragmentListener;
import com.dalrenor.utilities.ContactsViewUtility;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.Log;
import com.hbb20.CountryCodePicker;
import com.shasin.notificationbanner.Banner;

import java.util.LinkedHashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Implements six listener interfaces so that the host activity, the repository, the country picker
 * and the loader all call back into the same slot state.
 */
public class SetupContactsFragment extends Fragment implements ButtonListener,
        SetupActivity.BackListener,
        CountryCodePicker.OnCountryChangeListener,
        ContactListener,
        OnFragmentListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Slot captions loaded from resources in onCreateView; initView reads them, so they must be
     * set first.
     */
    String[] nameText;

    /**
     * Number of slots shown; view_ids and nameText hold five entries, so this must not exceed
     * five.
     */
    private static final int CONTACT_NUM = EnvConfig.CONTACT_NUM;
    TextView[] names = new TextView[CONTACT_NUM];
    int[] view_ids = {R.id.contact1, R.id.contact2, R.id.contact3, R.id.contact4, R.id.contact5};
    View[] contacts_view = new View[CONTACT_NUM];
    ImageView[] plusImages = new ImageView[CONTACT_NUM];
    RelativeLayout[] contactToAddlayouts = new RelativeLayout[CONTACT_NUM];
    RelativeLayout[] editLayouts = new RelativeLayout[CONTACT_NUM];
    Button[] buttons = new Button[CONTACT_NUM];
    Button[] removeButton = new Button[CONTACT_NUM];
    /**
     * Slot of the last remove request, kept so removeContact can pass the same index to every
     * step.
     */
    int removeContactIndex = 0;
    /**
     * Slot whose prefix dialog is open; onCountrySelected reads it because the picker callback
     * carries no index.
     */
    int openCountryIndex = 0;
    private CountryCodePicker ccp;
    /**
     * Slot-ordered contacts. When created in this class it gets CONTACT_NUM + 1 entries, so the
     * shift loop in removeContactInPosition can read one slot past the last visible one.
     */
    private Contact[] contactArray;
    private Tata tata;
    /**
     * Request code that both onActivityResult and onFragmentResult filter on.
     */
    public static int PICK_CONTACT = 6;
    private static final int PERMISSION_REQUEST_CONTACT = 5;
    // Set once this screen has shown the system prompt.
    private boolean contactPermissionAsked = false;
    /**
     * Holds contacts keyed by id in display order; insertion order decides which layout slot each
     * contact lands in.
     */
    private Map<String, Contact> contactList;
    private CustomizeAppBar appBar;
    private ListView contactView;
    /**
     * Only one loader id is used, so a new pick restarts the same loader instead of adding
     * another.
     */
    private static final int CURSOR_LOADER_ID = 13;
    private LinkedHashMap<String,Contact> MapContactOrdered = new LinkedHashMap<>();
    /**
     * Obtained lazily on the first successful pick; null until then, which onPause and
     * onLoaderReset check.
     */
    LoaderManager lm;
    /**
     * Contact that was in the slot before the current pick; onLoadFinished copies its id to the
     * new contact.
     */
    Contact oldcontact = null;
    /**
     * Set by onDataChange when a snapshot differs from the shown state; it is not cleared here, so
     * after the first change every later snapshot redraws.
     */
    boolean somethingChanged = false;
    /**
     * Slot targeted by the pending contact pick; set in pickContact and read when the loader
     * delivers.
     */
    int position = 0;
    String DISPLAY_NAME = "display_name";
    /**
     * Phone DATA1 is the column that holds the phone number for phone rows.
     */
    String NUMBER = ContactsContract.CommonDataKinds.Phone.DATA1;
    String ID = ContactsContract.Contacts._ID;
    String tataID;

    public SetupContactsFragment() {
    }

    /**
     * Takes no arguments; all state comes from the host activity and the repository once the
     * fragment is attached.
     */
    public static SetupContactsFragment newInstance() {
        return new SetupContactsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Casts the host to SetupActivity, so this fragment cannot run under any other activity.
        this.tata = ((SetupActivity) getActivity()).getTata();
        ((SetupActivity) getActivity()).disableOnBackPressed();
        nameText = new String[]{getResources().getString(R.string.contact_1),
                getResources().getString(R.string.contact_2),
                getResources().getString(R.string.contact_3),
                getResources().getString(R.string.contact_4),
                getResources().getString(R.string.contact_5)};

        // Uses the three-slot layout unless CONTACT_NUM is above three, in which case the larger
        // layout replaces it before any views are looked up.
        View root = inflater.inflate(R.layout.setup_3contacts, container, false);
        if (CONTACT_NUM > 3) {
            root = inflater.inflate(R.layout.setup_contacts, container, false);
        }

        // Registers this fragment as the repository's contact listener, so later snapshots arrive
        // through onDataChange; onButtonClicked removes it again.
        TataFirebaseRepository.getInstance(getActivity()).getTataContacts(tata.getSerialNumber(), tata.getUserRole(), this);
        // initView must fill the per-slot view arrays before addToView indexes them.
        initView(root);
        addToView();
        return root;
    }

    /**
     * Redraws every slot from the map. The first map.size() slots show contacts in insertion
     * order, the remaining slots show the add layout, and then the map values are copied back to
     * the front of contactArray so the array index matches the layout slot.
     */
    public void addToView() {
        //rango della lista (array) di contatti ricevuti
        int slotIndex = 0;

        if (contactArray != null) {
            for (int i = 0; i < contactArray.length; i++) {
                // Skips null slots and contacts already in the map, so calling this again does not
                // duplicate entries.
                if (contactArray[i] != null && !MapContactOrdered.containsValue(contactArray[i])) {
                    MapContactOrdered.put(contactArray[i].getId(), contactArray[i]);
                }
            }
        }

        String[] ids = new String[CONTACT_NUM];
        // ids has CONTACT_NUM entries, so with fewer contacts the keys fill the front and the
        // entries after them are null.
        String[] array_id = MapContactOrdered.keySet().toArray(ids);

        for (int i = 0; i < MapContactOrdered.size(); i++) {
            setContactInLayout(MapContactOrdered.get(array_id[i]), editLayouts[i], plusImages[i], buttons[i], removeButton[i], i);
        }


        //i valori passati alla funzione rappresentano un contatto vuoto
        for (int i = MapContactOrdered.size(); i < CONTACT_NUM; i++) {
            // array_id[i] is null or past the keys here, so the contact passed is null;
            // setAddContactLayout does not read it anyway.
            setAddContactLayout(MapContactOrdered.get(array_id[i]), contactToAddlayouts[i], editLayouts[i], plusImages[i], buttons[i], removeButton[i], i);
        }

        // Packs the contacts to the front, e.g. map {a, c} with array [a, null, c] gives [a, c,
        // c]; later slots are not cleared here.
        for (Contact c : MapContactOrdered.values()) {
            contactArray[slotIndex] = c;
            slotIndex++;
        }



    }

    /**
     * Hands the slot to ContactsViewUtility, which receives the shared view arrays and the index
     * rather than the single views passed in.
     */
    private void setAddContactLayout(Contact updateContact, RelativeLayout addContactLayout, RelativeLayout editContactLayout,
                                     ImageView plusImage, Button addContactCountry, Button removeContact, int index) {

        ContactsViewUtility.setAddContactLayout(addContactLayout, editContactLayout, getActivity(), plusImages, buttons, removeButton, index);
    }

    @Override
    public void onButtonClicked(View v) {

        Log.i("button", "button_clicked");

        // The pair is read as (contacts counted, valid numbers counted); both feed the checks
        // below.
        Pair<Integer, Integer> count = ContactsViewUtility.countValidContact(contactArray);
        int count_contacts = count.first;
        int count_number = count.second;

        // With more than three slots at least two contacts are needed; with exactly three, all
        // three are needed. Each failure shows a banner and stops before anything is saved.
        if (CONTACT_NUM > 3 && count_contacts < 2) {
            ((SetupActivity) getActivity()).showNotification(getString(R.string.error_contacts_text),"",Banner.ERROR);
            return;
        } else if (CONTACT_NUM == 3 && count_contacts < 3) {
            ((SetupActivity) getActivity()).showNotification(getString(R.string.error_3contacts_text),"",Banner.ERROR);
            return;
        }
        // Any counted contact without a valid number blocks the step, e.g. three contacts and two
        // valid numbers fails.
        if (count_number < count_contacts) {
            ((SetupActivity) getActivity()).showNotification(getString(R.string.error_contacts_valid_numbers),"",Banner.ERROR);

            return;
        }

        // Writes the whole array at once before moving on, so the next step sees the final list.
        TataFirebaseRepository.getInstance(getActivity()).updateContacts(tata.getSerialNumber(), tata.getUserRole(), contactArray);

        // Chooses the next step: pad devices get step 10. Otherwise, when a subscription is
        // required and the role is not shared, the step depends on whether the subscription is
        // valid. Otherwise it depends on whether serial2dongleList is set, and when it is set an
        // alternate flow on the activity is used instead of a step number.
        if (tata.getDeviceType() == DeviceType.TATA_TNG_PAD.getValue()) {
            ((SetupActivity) getActivity()).chooseFragment(10);
        } else {
            if (tata.getSubscriptionRequired() && !tata.getUserRole().equals("shared")) {
                if (!tata.hasValidSubscription()) {
                    ((SetupActivity) getActivity()).chooseFragment(8);
                } else {
                    ((SetupActivity) getActivity()).chooseFragment(7);
                }
            } else {
                if (((SetupActivity) getActivity()).serial2dongleList == null) {
                    ((SetupActivity) getActivity()).chooseFragment(7);
                } else {
                    ((SetupActivity) getActivity()).enableTrackimoFlow();
                }
            }
        }

        // Stops snapshot delivery after navigation, so onDataChange does not redraw a screen that
        // is leaving.
        TataFirebaseRepository.getInstance(getActivity()).removeContactListener(tata.getSerialNumber());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Registers this fragment for the activity's main button, back press and forwarded
        // activity results; the cast requires a SetupActivity host.
        super.onAttach(context);
        ((SetupActivity) context).setButtonListener(this);
        ((SetupActivity) context).setOnBackListener(this);
        ((SetupActivity) context).setOnFragmentResult(this);
    }

    //callback to be called in order to show the intern contact picker activity
    private void pickContact(int index) {

        // Saved before launch because the result callback carries no slot index.
        position = index;

        // Picks among phone rows only, so the returned URI points to a single phone entry with a
        // number column.
        Intent contact_Intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        contact_Intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

        // Started on the activity, so the result reaches it; onFragmentResult, registered in
        // onAttach, routes that result into onActivityResult here.
        getActivity().startActivityForResult(contact_Intent, PICK_CONTACT);

        Timber.i("LifeCycleApp %s", "pickContact");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Timber.i("LifeCycleApp %s", "onActivityResult 1");
        // Other request codes belong to other screens and are ignored.
        if (requestCode != PICK_CONTACT) {
            return;
        }


        // A cancelled pick leaves the slot, oldcontact and the loader untouched.
        if (resultCode == Activity.RESULT_OK) {
            // Keeps the replaced contact so its id survives the new pick; an empty slot keeps none.
            oldcontact = null;
            if (contactArray != null && contactArray[position] != null) {
                oldcontact = contactArray[position];
            }


            // The picked URI travels to onCreateLoader inside the bundle under the "URI" key.
            Uri contactData = data.getData();
            Bundle bundle = new Bundle();
            bundle.putParcelable("URI", contactData);

            // initLoader with an existing id would reuse the old loader and its old arguments, so
            // every pick after the first restarts the loader to load the new URI.
            if (lm == null) {
                lm = LoaderManager.getInstance(this);
                lm.initLoader(CURSOR_LOADER_ID, bundle, this);
            } else lm.restartLoader(CURSOR_LOADER_ID, bundle, this);

        }
    }

    @Override
    public void onBackListener() {
        Log.i("BACK", "CONTACTS_FRAGMENT");
    }

    /**
     * Empties one slot and shifts later contacts left. E.g. with five slots and [A,B,C,D,E,null],
     * removing index 1 gives [A,C,D,E,null,null]. The map entry is removed first, so addToView
     * redraws without the contact.
     */
    public void removeContactInPosition(int index) {

        //se passo da contatto in posizione index a null, crealo null e shifta dalla prossima
        if (contactArray == null) {
            // Allocated with the extra slot like elsewhere, so the shift loop has the same bounds.
            contactArray = new Contact[CONTACT_NUM + 1];
        }

        if (contactArray[index] != null) {
            try {
                // Exceptions while removing from the map are caught and ignored, so removal from
                // the array still happens.
                MapContactOrdered.remove(contactArray[index].getId());
            } catch (Exception e) {
                e.toString();
            }
        }
        contactArray[index] = null;

        if (index < contactArray.length)
            for (int i = index + 1; i < contactArray.length - 1; i++) {
                if (contactArray[i] != null) {
                    contactArray[i - 1] = contactArray[i];
                    contactArray[i] = null;
                }
            }
        // Redraw runs at once, without waiting for any remote result.
        addToView();
    }

    private void initView(View v) {
        // Binds each slot's views and listeners; index is a per-iteration copy so each listener
        // keeps its own slot.
        for (int i = 0; i < CONTACT_NUM; i++) {

            contacts_view[i] = v.findViewById(view_ids[i]);
            contactToAddlayouts[i] = contacts_view[i].findViewById(R.id.include_layout);
            editLayouts[i] = contacts_view[i].findViewById(R.id.include_edit_layout);
            names[i] = contacts_view[i].findViewById(R.id.contact_name);
            names[i].setText(nameText[i]);
            plusImages[i] = contacts_view[i].findViewById(R.id.add_contact_button);
            //listener del plus
            int index = i;
            plusImages[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "plus" tag means the slot can take a new pick; any other tag shows the
                    // prefix error banner instead of opening the picker.
                    if (v.getTag().equals("plus")) {
                        if (isContactsPermissionGranted()) {
                            // Without permission the picker is not opened; the user must tap again
                            // after granting.
                            pickContact(index);
                        } else {
                            askForContactPermission();
                        }
                    } else {

                        ((SetupActivity) getActivity()).showNotification(getString(R.string.prefix_contact_error),"",Banner.ERROR);
                    }
                }
            });
            // Tag is set after the listener, so the first tap already finds "plus".
            plusImages[i].setTag("plus");
            //listener del modifica_tel
            buttons[i] = contacts_view[i].findViewById(R.id.modify);
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button b = (Button) v;
                    // The button acts by its current label: the "modify" text opens the picker and
                    // any other text opens the country prefix dialog.
                    if (b.getText().equals(SetupContactsFragment.this.getString(R.string.modify))) {
                        if (isContactsPermissionGranted()) {
                            pickContact(index);
                        } else {
                            askForContactPermission();
                        }
                        Log.i("BUTTON", "PREMUTO MODIFICA");
                    } else {
                        openCountrySelector(index);

                    }
                }
            });
            // With more than three slots the array holds remove buttons; with three it holds the
            // add-country-code buttons, which open the prefix dialog.
            if (CONTACT_NUM > 3) {
                //listener del bottone remove_contact
                removeButton[i] = contacts_view[i].findViewById(R.id.removecontact);
                removeButton[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Blocks removal while two or fewer contacts remain, matching the minimum
                        // that onButtonClicked enforces.
                        if (haveOnly2Contact()) {

                            ((SetupActivity) getActivity()).showNotification(getString(R.string.error_contacts_text),"",Banner.ERROR);

                        } else
                            removeContact(index);
                    }
                });
            } else {
                removeButton[i] = contacts_view[i].findViewById(R.id.addcountrycode);
                removeButton[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCountrySelector(index);
                    }
                });
            }
        }
    }

    /**
     * Shown after a lasting denial. Dismissing it, including via OK whose listener is null, opens
     * this app's settings page on API 23 and above.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.authorization_contacts_title));
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setMessage(getString(R.string.authorization_contacts_required));
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });
        builder.show();
    }

    /**
     * Does nothing below API 23 or when the permission is already granted.
     */
    public void askForContactPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) !=
                        PackageManager.PERMISSION_GRANTED) {
            // No rationale is due before the first request either, so the first time the system
            // prompt is shown; only after a lasting denial does the settings dialog come.
            if (!contactPermissionAsked || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {
                // Set before the request, so a later denial without a rationale leads to
                // showDialog instead of another prompt.
                contactPermissionAsked = true;
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACT);
            } else {
                showDialog();
            }
        }
    }

    public boolean isContactsPermissionGranted() {
        // Below API 23 the permission is granted at install, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only remove buttons call this, and they exist only when CONTACT_NUM is above three; the
     * three-slot branch is not reached from them.
     */
    private boolean haveOnly2Contact() {

        if (CONTACT_NUM > 3) {
            Pair<Integer, Integer> count = ContactsViewUtility.countValidContact(contactArray);
            int count_contacts = count.first;
            int count_number = count.second;
            // E.g. three contacts counted allows one removal; two contacts counted blocks it.
            if (count_contacts <= 2) {
                return true;
            } else return false;
        } else {
            Pair<Integer, Integer> count = ContactsViewUtility.countValidContact(contactArray);
            int count_contacts = count.first;
            int count_number = count.second;
            return CONTACT_NUM == 3 && count_contacts < 2;

        }

    }

    /**
     * The listener passed in has empty callbacks, so the outcome of the remote removal does not
     * change the screen.
     */
    public void removeContact(int index) {
        removeContactIndex = index;
        Log.i("BUTTON", "PREMUTO REMOVE");
        //RIMUOVO SU FIREBASE E DALL'ARRAY
        removeContactInLayout(contactArray[removeContactIndex],
                contactToAddlayouts[removeContactIndex],
                editLayouts[removeContactIndex],
                removeContactIndex,
                new TataFirebaseRepository.FirebaseListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {

                    }

                });
    }

    /**
     * One picker instance is reused across slots; the listener is set again on each open, and
     * openCountryIndex tells the callback which slot to change.
     */
    public void openCountrySelector(int index) {
        openCountryIndex = index;
        //Open country prefix Selector
        Log.i("BUTTON", "PREMUTO PREFISSO");

        if (ccp == null) {
            ccp = new CountryCodePicker(getActivity());
        }
        ccp.setOnCountryChangeListener(this);
        ccp.launchCountrySelectionDialog();

    }

    /**
     * Fills one slot through ContactsViewUtility. Edits made there are saved only when the contact
     * reports a valid number; invalid edits stay local.
     */
    public void setContactInLayout(Contact updateContact, RelativeLayout edit_layout, ImageView plusImage,
                                   Button modify, Button removeContact, int index) {

        ContactsViewUtility.setNameAndNumberInLayout(updateContact, edit_layout, plusImage, getActivity(),
                buttons, removeButton, index, new ButtonListener() {
                    @Override
                    public void onButtonClicked(View v) {

                    }
                }, new OnContactUpdate() {

                    @Override
                    public void onUpdateName(Contact contact) {
                        if (contact.getValidNumber()) {
                            saveOnFirebase(contact, new TataFirebaseRepository.FirebaseListener() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                        }
                    }

                    @Override
                    public void onUpdateNumber(Contact contact) {
                        if (contact.getValidNumber()) {
                            saveOnFirebase(contact, new TataFirebaseRepository.FirebaseListener() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                        }
                    }
                });

        // In the three-slot layout removeContact holds the country-code button, whose visibility
        // is left as the utility set it.
        modify.setVisibility(View.VISIBLE);
        if (CONTACT_NUM > 3)
            removeContact.setVisibility(View.VISIBLE);
    }


    /**
     * Clears the slot views through the utility, which also gets tata and the listener, then
     * compacts the array and redraws without waiting for the listener.
     */
    public void removeContactInLayout(Contact contact,
                                      RelativeLayout addContactToLayout,
                                      RelativeLayout editContactLayout,
                                      int index,
                                      TataFirebaseRepository.FirebaseListener firebaseListener
    ) {

        ContactsViewUtility.removeNameAndNumberInLayout(tata, contact, addContactToLayout, editContactLayout,
                getActivity(), plusImages,
                buttons, removeButton, index, firebaseListener);
        removeContactInPosition(index);
    }


    private void saveOnFirebase(Contact contact, TataFirebaseRepository.FirebaseListener firebaseListener) {
        Log.i("update", contact.toString());

        // The key the repository returns becomes the contact's id, so later saves of the same
        // object carry that id.
        String key = TataFirebaseRepository.getInstance(getActivity()).updateSingolContact(tata.getSerialNumber(),
                tata.getUserRole(),
                contact, firebaseListener);
        contact.setId(key);
    }

    @Override
    public void onDataChange(Object object) {

        // Builds a fresh map and array from the snapshot, sized by CONTACT_NUM.
        Pair<LinkedHashMap<String, Contact>, Contact[]> result = ContactsViewUtility.initContactStructure(CONTACT_NUM, object, contactArray);
        LinkedHashMap<String, Contact> pairMapContacts = result.first;
        Contact[] pairArrayContacts = result.second;

        // A size change or a first snapshot forces a redraw; otherwise slots are compared one by
        // one, and a slot that is null on either side counts as unchanged.
        if (pairMapContacts.size() != MapContactOrdered.size() || contactArray == null) {
            somethingChanged = true;
        } else
            for (int i = 0; i < pairArrayContacts.length; i++) {
                {
                    if (contactArray != null && pairArrayContacts != null && contactArray[i] != null && pairArrayContacts[i] != null
                            && !contactArray[i].equals(pairArrayContacts[i])) {
                        somethingChanged = true;
                        break;
                    }

                }
            }
        if (somethingChanged) {
            // Replaces both structures together so addToView sees a map and an array that match.
            MapContactOrdered = result.first;
            contactArray = result.second;
            // An exception from the redraw is caught and ignored, leaving the new data in place
            // but the views possibly unchanged.
            try {
                addToView();
            } catch (Exception e) {

            }


        }

    }

    @Override
    public void onResume() {
        ((SetupActivity) getActivity()).disableOnBackPressed();
        super.onResume();
    }

    @Override
    public void onPause() {

        // Drops a loader that is still running, so its result is not delivered after the screen
        // pauses.
        if (lm != null && lm.hasRunningLoaders()) {
            lm.destroyLoader(CURSOR_LOADER_ID);
        }

        super.onPause();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Forwards results that the activity received for picks launched in pickContact.
        onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        // The URI comes from the bundle built in onActivityResult; the projection asks only for
        // id, name and number.
        Uri contactData = bundle.getParcelable("URI");

        String[] projection = new String[]{ID,
                DISPLAY_NAME,
                NUMBER};


        return new CursorLoader(getActivity(), contactData, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndex(ID));
            String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
            String number = cursor.getString(cursor.getColumnIndex(NUMBER));
            Log.i("NUMBER", number);
            // Cleans the number: whitespace is removed and a leading "00" becomes "+", e.g. "00 12
            // 345" becomes "0012345" and then "+12345".
            number = number.replaceAll("\\s+", ""); //rimuovo spazi
            Log.i("NUMBER", number);

            if (number.startsWith("00")) {
                number = "+" + number.substring(2);
            }
            Log.i("name", name);
            // The second argument is the slot index as text.
            Contact contact = new Contact(name, position + "", number);
            if (oldcontact != null && oldcontact.getId() != null) {
                contact.setId(oldcontact.getId());
            }

            // An invalid number is not saved remotely, but it is still placed in the slot below so
            // the user can fix its prefix.
            if (!contact.getValidNumber()) {
                Log.i("CONTACT", "NOT VALID");
            } else {
                Log.i("CONTACT", " VALID " + position);
                // The order is set to the slot index before saving, so stored contacts keep the
                // slot they were picked into.
                contact.setOrder(position);
                saveOnFirebase(contact, new TataFirebaseRepository.FirebaseListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {

                    }
                });


            }

            //Contact Obj created
            // update UI
            if (contactArray == null) {
                contactArray = new Contact[CONTACT_NUM + 1];
            }
            // Each row overwrites the same slot, so with several rows the last one is shown.
            contactArray[position] = contact;
            setContactInLayout(contact, editLayouts[position], plusImages[position], buttons[position], removeButton[position], position);
            cursor.moveToNext();
        }

        // Destroyed after one delivery so the same result is not delivered again; the next pick
        // recreates it through restartLoader.
        lm.destroyLoader(CURSOR_LOADER_ID);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        {
            // Cancels a load still in progress for the single loader id.
            if (lm != null && lm.hasRunningLoaders()) {
                if (lm.getLoader(CURSOR_LOADER_ID) != null) {
                    lm.getLoader(CURSOR_LOADER_ID).cancelLoad();

                }
            }
        }
    }

    @Override
    public void onCountrySelected() {
        // Created here too in case the callback runs before openCountrySelector has made the
        // picker.
        if (ccp == null) {
            ccp = new CountryCodePicker(getActivity());
        }

        Log.i("COUNTRYCODE", ccp.getSelectedCountryCode());
        final String prefix = ccp.getSelectedCountryCodeWithPlus();

        // Acts only when the slot opened for the prefix holds a contact; an empty slot ignores the
        // selection.
        if (contactArray != null && contactArray[openCountryIndex] != null) {
            Contact contact = contactArray[openCountryIndex];
            // Validity is checked on prefix plus the stored number, e.g. "+12" and "345" give
            // "+12345".
            String nationalNumber = prefix + contact.getNumber();
            Log.i("NAT_NUMBER ", nationalNumber);
            if (contact.getPrefix() == null) {
                contact.setPrefix(prefix);
                contact.setNumber(contact.getNumber());
            } else {
                contact.setPrefix(prefix);
                if (contact.getNumber().startsWith("+"))
                    contact.setNumber(contact.getNumber());
                else contact.setNumber(contact.getNumber());
            }

            if (contact.isValidNumber(nationalNumber)) {
                Log.i("NUMBER VALID", contact.getPrefix() + " " + contact.getNumber());
                contact.setOrder(openCountryIndex);

                // On a valid number the slot is redrawn only after the save succeeds; a failed
                // save leaves the old view.
                saveOnFirebase(contact, new TataFirebaseRepository.FirebaseListener() {
                    @Override
                    public void onSuccess() {
                        setContactInLayout(contact,
                                editLayouts[openCountryIndex],
                                plusImages[openCountryIndex],
                                buttons[openCountryIndex],
                                removeButton[openCountryIndex],
                                openCountryIndex);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else {

                Log.i("NUMBER ", contact.getPrefix() + " " + contact.getNumber());

                // An invalid combination is redrawn with the new prefix but not saved.
                setContactInLayout(contact,
                        editLayouts[openCountryIndex],
                        plusImages[openCountryIndex],
                        buttons[openCountryIndex],
                        removeButton[openCountryIndex],
                        openCountryIndex);
            }

        }
    }
}
