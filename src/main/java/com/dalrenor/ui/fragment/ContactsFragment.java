/*
 * Shows the contact list passed in through the arguments and lets the user replace a row with a
 * phone contact picked from the device, change a row's country prefix, or remove a row, mirroring
 * each valid change through TataFirebaseRepository. A pick runs in steps: pickContact records the
 * row and the contact it will replace, the picker result reaches onActivityResult or
 * onFragmentResult, which starts a CursorLoader on the returned URI, and onLoadFinished swaps the
 * row. The fields position, oldcontact, contactList and lm carry state between these steps. When
 * hosted by SetupActivity, the fragment also checks the list on the activity's button and chooses
 * the next setup screen.
 */
package com.dalrenor.ui.fragment;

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
import android.widget.ListView;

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
import com.dalrenor.ui.activity.ContactsForTata2;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.ui.listeners.OnFragmentListener;
import com.dalrenor.utilities.ContactsViewUtility;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.widget.ContactListAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.hbb20.CountryCodePicker;
import com.shasin.notificationbanner.Banner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class ContactsFragment extends Fragment implements CountryCodePicker.OnCountryChangeListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentListener {

    /**
     * Chooses which count rule the setup button check and haveOnly2Contact apply.
     */
    private static final int CONTACT_NUM = EnvConfig.CONTACT_NUM;
    /**
     * Request code for the contact picker, matched in both result paths.
     */
    public static int PICK_CONTACT = 6;
    View view;
    String[] nameText;
    private ListView contactView;
    private Tata tata;
    /**
     * Shared with the adapter, so direct changes to it are followed by
     * adapter.notifyDataSetChanged().
     */
    ArrayList<Contact> contactList;

    /**
     * Row whose prefix is being chosen; set by openCountrySelector and read back in
     * onCountrySelected.
     */
    int openCountryIndex = 0;




    private static final String ARG_CONTACTS = "contacts";


    private static final int PERMISSION_REQUEST_CONTACT = 5;
    // Set once this screen has shown the system prompt: before that no rationale is due either.
    private boolean contactPermissionAsked = false;

    private static final String ARG_TATA = "tata";

    /**
     * Stays null until the first pick result, so onPause and onLoaderReset test it before use.
     */
    LoaderManager lm;
    /**
     * Row being replaced by a pick; it is also the insert index and becomes the new contact's
     * second constructor argument as text.
     */
    int position = 0;


    /**
     * Contact that the pending pick will replace, captured before the loader runs.
     */
    Contact oldcontact = null;

    String tataID;


    private CustomizeAppBar appBar;
    private CountryCodePicker ccp;

    public ArrayList<Contact> getContactList() {
        return contactList;
    }

    /**
     * A null or empty list is stored as an empty list, so onCreate always gets a list; tata is
     * stored only when non-null, otherwise getParcelable returns null.
     */
    public static ContactsFragment newInstance(ArrayList<Contact> list, Tata tata) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle bundle = new Bundle();

        if(list != null && !list.isEmpty()){
            bundle.putParcelableArrayList(ARG_CONTACTS, list);
        }else{
            bundle.putParcelableArrayList(ARG_CONTACTS, new ArrayList<Contact>());
        }
        if(tata != null) {
            bundle.putParcelable(ARG_TATA, tata);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            contactList = getArguments().getParcelableArrayList(ARG_CONTACTS);
            Log.i("LIST_CONTACT1", contactList.toString());
            // Sorts in place by Contact's natural order, before the adapter is built on the same
            // list.
            Collections.sort(contactList);
            Log.i("LIST_CONTACT2", contactList.toString());
            tata = getArguments().getParcelable(ARG_TATA);
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        nameText = new String[]{
                getResources().getString(R.string.contact_1),
                getResources().getString(R.string.contact_2),
                getResources().getString(R.string.contact_3),
                getResources().getString(R.string.contact_4),
                getResources().getString(R.string.contact_5),

        };
        view = inflater.inflate(R.layout.list_contacts, container, false);
        ListView listView = view.findViewById(R.id.contact_list);


        // The adapter receives the same contactList reference, so edits to the list show up after
        // a notify.
        adapter = new ContactListAdapter(this, R.layout.contact_row, contactList);
        adapter.setNotifyOnChange(true);
        listView.setAdapter(adapter);


        return view;


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only ContactsForTata2 is checked by class; any other host is cast to SetupActivity and
        // gets the button, back and result listeners.
        if (getActivity().getClass().equals(ContactsForTata2.class)) {
            ((ContactsForTata2) context).setOnFragmentResult(this);
        } else {
            final SetupActivity setupActivity=(SetupActivity) context;
            setupActivity.setButtonListener(new ButtonListener() {
                @Override
                public void onButtonClicked(View view) {
                    com.dalrenor.utilities.Log.i("button", "button_clicked");

                    // Counts the non-null rows and how many of them are valid; for example [valid
                    // A, null, invalid B] gives count 2 and numValid 1.
                    int count = 0;
                    int numValid = 0;

                    for (Contact contact : contactList) {
                        if (contact != null) {
                            if (contact.getValidNumber()) {
                                numValid++;
                            }
                            count++;
                        }
                    }

                    // With more than 3 slots at least 2 contacts are needed, with exactly 3 slots
                    // all 3 are needed, and in every case each counted contact must be valid, so
                    // the example above fails on the third rule.
                    if (CONTACT_NUM > 3 && count < 2) {
                        ((SetupActivity) getActivity()).showNotification(getString(R.string.error_contacts_text),"",Banner.ERROR);
                    } else if (CONTACT_NUM == 3 && count < 3) {
                        ((SetupActivity) getActivity()).showNotification(getString(R.string.error_3contacts_text),"",Banner.ERROR );
                    } else if (numValid < count) {
                        ((SetupActivity) getActivity()).showNotification(getString(R.string.error_contacts_valid_numbers),"",Banner.ERROR );
                    } else {
                        // Once the list passes, the signed-in user is also stored as a contact
                        // before the next screen is chosen.
                        final Contact contact = new Contact(FirebaseAuth.getInstance().getCurrentUser().getDisplayName(), FirebaseAuth.getInstance().getUid(), FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
                        TataFirebaseRepository.getInstance(getActivity()).updateSingolContact(tata.getSerialNumber(), tata.getUserRole(), contact, null);
                        // Pad devices go to the instructions; if a subscription is required and
                        // the role is not "shared", screen 8 or 7 follows depending on
                        // hasValidSubscription; otherwise the setup completes, or the tracking
                        // flow starts when serial2dongleList is set.
                        if (tata.getDeviceType() == DeviceType.TATA_TNG_PAD.getValue()) {
                            ((SetupActivity) getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION_TAG);
                        } else if (tata.getSubscriptionRequired() && !tata.getUserRole().equals("shared")) {
                            if (!tata.hasValidSubscription()) {
                                ((SetupActivity) getActivity()).chooseFragment(8);
                            } else {
                                ((SetupActivity) getActivity()).chooseFragment(7);
                            }
                        } else {
                            if(((SetupActivity) getActivity()).serial2dongleList==null) {
                                ((SetupActivity) getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_COMPLETE);
                            }else{
                                ((SetupActivity) getActivity()).enableTrackimoFlow();
                            }
                        }
                        TataFirebaseRepository.getInstance(getActivity()).removeContactListener(tata.getSerialNumber());
                    }
                }
            });
            // Back presses get an empty handler here.
            setupActivity.setOnBackListener(new SetupActivity.BackListener() {
                @Override
                public void onBackListener() {

                }
            });
            setupActivity.setOnFragmentResult(this);

        }

    }

    ContactListAdapter adapter;
    /**
     * Precondition: id must be a valid index and the list an ArrayList, because of the cast and
     * get below. The picker is started from the activity, so Android delivers its result to the
     * activity rather than to this fragment's onActivityResult.
     */
    public void pickContact(List<Contact> contactList, int id) {
        position=id;
        this.contactList= (ArrayList<Contact>) contactList;
        oldcontact=contactList.get(position);
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        // Asking for the phone content type makes the returned URI point at a phone data row,
        // which carries the NUMBER column queried in onCreateLoader.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        getActivity().startActivityForResult(intent, PICK_CONTACT);
        Timber.i("LifeCycleApp %s", "pickContact");
    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        Timber.i("LifeCycleApp %s", "onActivityResult 1");
        // The first result creates the loader; later ones use restartLoader so the new URI
        // replaces the previous arguments.
        if (reqCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            if (contactList != null && contactList.get(position) != null) {
                oldcontact = contactList.get(position);
            }
            Uri contactData = data.getData();
            Bundle bundle = new Bundle();
            bundle.putParcelable("URI", contactData);
            if (lm == null) {
                lm = LoaderManager.getInstance(this);
                lm.initLoader(CURSOR_LOADER_ID, bundle, this);
            } else {

                lm.restartLoader(CURSOR_LOADER_ID, bundle, this);
            }

        }
    }


    /**
     * An index outside the list leaves it unchanged and returns null. The row is removed locally
     * at once; a valid number is also deleted remotely and the view refreshes only when that
     * succeeds, while an invalid one refreshes right away through a direct onSuccess call.
     */
    public Contact removeContactInPosition(int id) {
        Contact contact=null;
        if (contactList != null && !contactList.isEmpty() && contactList.size() > id) {
            contact=contactList.remove(id);
            TataFirebaseRepository.FirebaseListener firebaseListener = new TataFirebaseRepository.FirebaseListener() {
                @Override
                public void onSuccess() {
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure() {

                }
            };
            if (contact != null && contact.getValidNumber()) {
                TataFirebaseRepository.getInstance(getActivity()).removeContact(tata.getSerialNumber(), contact, tata.getUserRole(), firebaseListener);
            } else {
                firebaseListener.onSuccess();
            }
        }
        return contact;
    }



    /**
     * However the dialog closes, its dismiss handler opens this app's settings page on API 23 and
     * above, where the user can grant the permission by hand.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(getString(R.string.authorization_contacts_title));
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



    public void askForContactPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // The first time, and whenever a rationale is expected, permission is requested
                // directly. After a lasting denial the dialog points to app settings. Below API 23
                // nothing is asked.
                if (!contactPermissionAsked || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    contactPermissionAsked = true;
                    // Requested through the activity, so the outcome arrives in the activity's
                    // permission callback with code 5.
                    getActivity().requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACT);

                } else {
                    showDialog();
                }
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned.
     */
    public boolean isContactsPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }


    /**
     * The utility returns the valid count first. With more than 3 slots, 2 valid gives true; with
     * exactly 3 slots, 2 valid gives false and 1 gives true.
     */
    private boolean haveOnly2Contact() {
        Pair<Integer, Integer> num = ContactsViewUtility.countValidContact(contactList);
        int valid = num.first;
        int notValid = num.second;

        if (CONTACT_NUM > 3 && valid <= 2) {
            return true;
        } else if (CONTACT_NUM == 3 && valid < 2) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * One picker is created lazily and reused, so onCountrySelected reads the selection from the
     * same instance.
     */
    public void openCountrySelector(int position) {
        openCountryIndex = position;
        Log.i("BUTTON", "PREMUTO PREFISSO");
        if (ccp == null)
            ccp = new CountryCodePicker(getActivity());
        ccp.setOnCountryChangeListener(this);
        ccp.launchCountrySelectionDialog();

    }




    /**
     * The repository returns the id synchronously and it is set on the contact at once; the
     * listener reports the outcome later. A contact saved here therefore has an id, so replacing
     * it later also deletes the stored copy.
     */
    private void saveOnFirebase(final Contact contact, TataFirebaseRepository.FirebaseListener firebaseListener) {
        Log.i("update", contact.toString());
        String id = TataFirebaseRepository.getInstance(getActivity()).updateSingolContact(tata.getSerialNumber(), tata.getUserRole(), contact, firebaseListener);
        contact.setId(id);
    }



    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        // A query still running when the screen pauses is dropped, so it cannot deliver into a
        // paused fragment.
        if (lm != null && lm.hasRunningLoaders()) {
            lm.destroyLoader(CURSOR_LOADER_ID);
        }
        super.onPause();
    }

    private static final int CURSOR_LOADER_ID = 13;
    String ID = ContactsContract.Contacts._ID;
    String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri contactUri = args.getParcelable("URI");
        String[] projection = {ID, DISPLAY_NAME, NUMBER};
        return new CursorLoader(getActivity(), contactUri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each row of the cursor goes through the same replacement at the same position.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndex(ID));
            String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
            String number = cursor.getString(cursor.getColumnIndex(NUMBER));
            Log.i("NUMBER", number);
            // Whitespace is stripped before the 00 rewrite, so that check sees the real leading
            // digits.
            String num = number.replaceAll("\\s+", "");
            Log.i("NUMBER", num);
            // A leading 00 becomes +, so "0039 333 1234" becomes "+393331234".
            if (num.startsWith("00")) {
                num = "+" + num.substring(2);
            }

            Log.i("name", name);


            final Contact contact = new Contact(name, position + "", num);
            // Kept in a final local because oldcontact can change before the save callback runs.
            final Contact replaced = oldcontact;
            // A stored old contact passes its id to the new one and is deleted remotely. Otherwise
            // it is only removed locally; when it is null, remove drops the first null row, if
            // any, freeing the slot.
            if (oldcontact != null && oldcontact.getId()!=null) {
                contact.setId(oldcontact.getId());
                contactList.remove(oldcontact);
                TataFirebaseRepository.getInstance(getActivity()).removeContact(tata.getSerialNumber(), oldcontact, tata.getUserRole(), null);
            }else{
                contactList.remove(oldcontact);
            }

            // A contact with an invalid number is only inserted locally. A valid one is inserted
            // only when the save reports success; on failure the old contact goes back in its row
            // and, if it was stored, in the database.
            if (!contact.getValidNumber()) {

                Log.i("CONTACT", "NOT VALID");
                // add at position requires position not to exceed the list size after the removal.
                contactList.add(position, contact);

                Log.i("LIST_CONTACT", contactList.toString());
                adapter.notifyDataSetChanged();
            } else {
                Log.i("CONTACT", " VALID " + position);
                saveOnFirebase(contact, new TataFirebaseRepository.FirebaseListener() {
                    @Override
                    public void onSuccess() {
                        contactList.add(position, contact);
                        Log.i("LIST_CONTACT", contactList.toString());
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure() {
                        if (replaced != null) {
                            contactList.add(position, replaced);
                            if (replaced.getId() != null) saveOnFirebase(replaced, null);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            cursor.moveToNext();
        }
        // Destroying the loader after the rows are handled makes the next pick start a fresh
        // query.
        lm.destroyLoader(CURSOR_LOADER_ID);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Cancels a load still in progress when the loader is reset.
        if (lm != null && lm.hasRunningLoaders() && lm.getLoader(CURSOR_LOADER_ID) != null) {
            lm.getLoader(CURSOR_LOADER_ID).cancelLoad();
        }
    }


    @Override
    public void onCountrySelected() {
        if (ccp == null)
            ccp = new CountryCodePicker(getActivity());
        Log.i("COUNTRYCODE", ccp.getSelectedCountryCode());
        final String code = ccp.getSelectedCountryCodeWithPlus();
        String nat_number = null;
        final Contact contact;
        // openCountryIndex must be a valid index into the list.
        if (contactList != null && contactList.get(openCountryIndex) != null) {
            contact = contactList.get(openCountryIndex);
            nat_number = code + contact.getNumber();

            Log.i("NAT_NUMBER ", nat_number);
            if (contact.getPrefix() == null) {
                // it's a new Prefix so num is like 333333333 and only need to set prefix
                contact.setPrefix(code);
                contact.setNumber(contact.getNumber());
            } else {
                contact.setPrefix(code);
                if (contact.getNumber().startsWith("+")) {
                    contact.setNumber(contact.getNumber());
                } else {
                    contact.setNumber(contact.getNumber());
                }
            }

            if (contact.isValidNumber(nat_number)) {
                Log.i("NUMBER VALID", contact.getPrefix() + " " + contact.getNumber());


                saveOnFirebase(contact, new TataFirebaseRepository.FirebaseListener() {
                    @Override
                    public void onSuccess() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure() {

                    }
                });

            } else {
                Log.i("NUMBER ", contact.getPrefix() + " " + contact.getNumber());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same flow as onActivityResult, but a position beyond the list or an empty row sets
     * oldcontact to null, so onLoadFinished then only inserts.
     */
    @Override
    public void onFragmentResult(int reqCode, int resultCode, Intent data) {
        Timber.i("LifeCycleApp %s", "onActivityResult 1");
        if (reqCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            if(contactList!=null && position<contactList.size() && contactList.get(position) != null){
                oldcontact = contactList.get(position);
            }else{
                oldcontact=null;
            }
            Uri contactData = data.getData();
            Bundle bundle = new Bundle();
            bundle.putParcelable("URI", contactData);
            if (lm == null) {
                lm = LoaderManager.getInstance(this);
                lm.initLoader(CURSOR_LOADER_ID, bundle, this);
            } else {

                lm.restartLoader(CURSOR_LOADER_ID, bundle, this);
            }

        }
    }
}
