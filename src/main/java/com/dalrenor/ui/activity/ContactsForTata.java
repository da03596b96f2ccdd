/*
 * Lets the user fill, change, remove and set the country prefix of EnvConfig.CONTACT_NUM contact
 * slots for a Tata read from the launching intent, and keeps them in sync with
 * TataFirebaseRepository. Remote contacts arrive through onDataChange. A local pick follows a
 * fixed path: a slot's button stores its index, pickContact opens the phone picker,
 * onActivityResult starts a cursor loader on the returned URI, and onLoadFinished builds the
 * Contact, saves it and redraws the slot. contactArray (by slot) and MapContactOrdered (by id, in
 * insertion order) are the shared state, and addToView draws from the map and then rewrites the
 * array in map order. The country picker and the remove button also store a slot index before
 * their callback runs, and leaving the screen saves each valid contact with its slot as order
 * before opening TataDetailActivity.
 */
package com.dalrenor.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dalrenor.Config;
import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.model.Contact;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.ui.listeners.ContactListener;
import com.dalrenor.ui.listeners.OnContactUpdate;
import com.dalrenor.utilities.ContactsViewUtility;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.MyActivity;
import com.hbb20.CountryCodePicker;
import com.shasin.notificationbanner.Banner;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Activity used to view and edit the contacts of a tata
 */
public class ContactsForTata extends MyActivity implements ContactListener, CountryCodePicker.OnCountryChangeListener, LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Loader id shared by initLoader, restartLoader and destroyLoader, so each pick replaces the
     * earlier loader instead of adding one.
     */
    private static final int CURSOR_LOADER_ID = 13;
    LoaderManager loaderManager;
    /**
     * Request code matched in onRequestPermissionsResult; any other code goes to the superclass.
     */
    private static final int PERMISSION_REQUEST_CONTACT = 5;
    /**
     * One included slot layout per contact, read by index in initView; slot i uses view_ids[i] and
     * nameText[i].
     */
    int[] view_ids = {R.id.contact1, R.id.contact2, R.id.contact3, R.id.contact4, R.id.contact5};
    TextView names[] = new TextView[EnvConfig.CONTACT_NUM];
    String nameText[];

    View contacts_view[] = new View[EnvConfig.CONTACT_NUM];
    ImageView plusImages[] = new ImageView[EnvConfig.CONTACT_NUM];
    RelativeLayout contactToAddlayouts[] = new RelativeLayout[EnvConfig.CONTACT_NUM];
    RelativeLayout editLayouts[] = new RelativeLayout[EnvConfig.CONTACT_NUM];
    /**
     * Slot-indexed contacts matching the views at the same index; null means an empty slot. When
     * this class creates the array itself it has CONTACT_NUM + 1 entries.
     */
    private Contact[] contactArray;
    /**
     * Contact that held the picked slot before the pick, or null when the slot was empty.
     */
    Contact oldcontact;

    Button buttons[] = new Button[EnvConfig.CONTACT_NUM];
    /**
     * When CONTACT_NUM is above 3 these are remove buttons; otherwise initView fills them with
     * country-code buttons.
     */
    Button removeButton[] = new Button[EnvConfig.CONTACT_NUM];
    /**
     * Slots remembered between a click and the callback it triggers; onCountrySelected reads
     * openCountryIndex.
     */
    int removeContactIndex = 0, openCountryIndex = 0;
    public static int PICK_CONTACT = 6;
    /**
     * Slot of the pending pick; onActivityResult and onLoadFinished place the new contact there.
     */
    int position = 0;
    /**
     * Contact id to contact; insertion order is display order, since addToView draws the map's
     * i-th entry in slot i.
     */
    private LinkedHashMap<String, Contact> MapContactOrdered = new LinkedHashMap<>();
    /**
     * Set by onDataChange and never cleared, so after the first change every later update is
     * applied.
     */
    boolean somethingChanged = false;
    /**
     * Column names used both as the loader projection and to read the cursor in onLoadFinished.
     */
    String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    String ID = ContactsContract.Contacts._ID;
    private ListView contactView;
    private Tata tata;
    private ArrayList<Tata> tataList;
    private CustomizeAppBar appBar;
    private CountryCodePicker ccp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appBar = new CustomizeAppBar(this, getString(R.string.tata_contacts_settings_title));
        setContentView(R.layout.activity_contacts_for_tata);
        nameText = new String[]{getResources().getString(R.string.contact_1), getResources().getString(R.string.contact_2),
                getResources().getString(R.string.contact_3), getResources().getString(R.string.contact_4), getResources().getString(R.string.contact_5)};
        // The tata must be present, as its serial number and role are used on the next line.
        tata = getTataByActivityIntent(getIntent());
        tataList = getTataListByActivityIntent(getIntent());
        // Results come back through onDataChange; if none has arrived when addToView runs,
        // contactArray is null and every slot gets the add layout.
        TataFirebaseRepository.getInstance(this).getTataContacts(tata.getSerialNumber(), tata.getUserRole(), this);
        // initView must run first, because addToView draws into the view arrays it fills.
        initView();
        addToView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CONTACT: {
                // A grant does nothing here; the user taps the slot again to open the picker.
                if (grantResults.length > 0) {
                    boolean isPermitted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (!isPermitted && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        showDialog();
                    }
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * The OK button has no handler of its own; dismissing the dialog in any way runs the listener,
     * which on API 23 and later opens this app's system settings page.
     */
    public void showDialog()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.authorization_contacts_title));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setMessage(getString(R.string.authorization_contacts_required));
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }

        });

        builder.show();

    }
    public void askForContactPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // The system prompt is shown; after a permanent denial it answers at once, and
                // onRequestPermissionsResult then shows a dialog that sends the user to this
                // app's settings page when it is dismissed.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACT);
            }
        }
    }
    /**
     * Below API 23 permissions are granted at install, so true is returned without a check.
     */
    public boolean isContactsPermissionGranted() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Left empty; contact updates for this screen come through onDataChange.
     */
    @Override
    public void newDataReceived(String action, Tata tata) {

    }

    private void initView() {

        for(int i = 0; i<EnvConfig.CONTACT_NUM; i++){

            contacts_view[i] = findViewById(view_ids[i]);
            contactToAddlayouts[i] = contacts_view[i].findViewById(R.id.include_layout);
            editLayouts[i] = contacts_view[i].findViewById(R.id.include_edit_layout);
            names[i] = contacts_view[i].findViewById(R.id.contact_name);
            names[i].setText(nameText[i]);

            // Copied to a final local so each listener keeps its own slot index.
            final int index = i;
            plusImages[i] = contacts_view[i].findViewById(R.id.add_contact_button);
            plusImages[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is set to "plus" just after this listener; any other tag on the
                    // image shows the prefix error banner instead of picking.
                    if(v.getTag().equals("plus")) {
                        if(isContactsPermissionGranted()) {
                            pickContact(index);
                        } else {
                            askForContactPermission();
                        }
                    }
                    else{
                        showNotification(ContactsForTata.this.getString(R.string.prefix_contact_error),"", Banner.ERROR);
                    }
                }
            });
            plusImages[i].setTag("plus");
            buttons[i] = contacts_view[i].findViewById(R.id.modify);
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Decided by the button's current text: the modify label picks a new contact,
                    // and any other label opens the country selector for the slot.
                    if (((Button) v).getText().equals(getString(R.string.modify))) {

                        if(isContactsPermissionGranted()) {
                            pickContact(index);
                            Log.i("BUTTON", "PREMUTO MODIFICA");
                        }
                        else{
                            askForContactPermission();
                        }
                    } else {
                        openCountrySelector(index);
                    }
                }
            });
            // Chosen by CONTACT_NUM: above 3 the extra button removes a contact unless
            // haveOnly2Contact refuses; otherwise it opens the country selector.
            if(EnvConfig.CONTACT_NUM > 3) {
                removeButton[i] = contacts_view[i].findViewById(R.id.removecontact);
                final int removeIndex = i;
                removeButton[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (haveOnly2Contact()) {
                            ContactsForTata.this.showNotification(ContactsForTata.this.getString(R.string.error_contacts_text),"", Banner.ERROR);

                        } else {
                            removeContact(removeIndex);
                        }

                    }
                });
            }
            else{
                removeButton[i] = contacts_view[i].findViewById(R.id.addcountrycode);
                final int countryIndex = i;
                removeButton[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCountrySelector(countryIndex);

                    }
                });

            }

        }
    }

    /**
     * Uses the first value of countValidContact's pair as the count. With CONTACT_NUM 5 and 2
     * valid contacts it returns true and removal is refused; with CONTACT_NUM 3 it refuses only
     * below 2; other sizes give false.
     */
    private boolean haveOnly2Contact() {
        Pair<Integer, Integer> pair = ContactsViewUtility.countValidContact(contactArray);
        int nContact = pair.first;
        int indexFirst = pair.second;


        if (EnvConfig.CONTACT_NUM > 3 && nContact <= 2) {
            return true;
        } else if (EnvConfig.CONTACT_NUM == 3 && nContact < 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the slot, then clears it remotely and locally through removeContactInLayout; both
     * listener callbacks are empty, so a failed removal is not reported.
     */
    public void removeContact(int index) {

        removeContactIndex = index;
        Log.i("BUTTON", "PREMUTO REMOVE");
        removeContactInLayout(contactArray[removeContactIndex], contactToAddlayouts[removeContactIndex],
                editLayouts[removeContactIndex], removeContactIndex, new TataFirebaseRepository.FirebaseListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {

                    }
                });
    }




    /**
     * One picker is created lazily and reused; its listener is set again on every call, and the
     * selection returns in onCountrySelected, which reads openCountryIndex.
     */
    public void openCountrySelector(int index) {
        openCountryIndex = index;
        Log.i("BUTTON", "PREMUTO PREFISSO");
        if(ccp == null){
            ccp = new CountryCodePicker(ContactsForTata.this);
        }
        ccp.setOnCountryChangeListener(ContactsForTata.this);
        ccp.launchCountrySelectionDialog();


    }




    @Override
    public void onDataChange(Object data) {

        // The current array is passed in along with the new data; the view is redrawn only if
        // somethingChanged ends up true.
        Pair<LinkedHashMap<String, Contact>, Contact[]> pair = ContactsViewUtility.initContactStructure(EnvConfig.CONTACT_NUM, data, this.contactArray);
        LinkedHashMap<String, Contact> contactMap = pair.first;
        Contact[] contacts = pair.second;


        // A size change or the first delivery counts as a change; otherwise slots are compared
        // with equals, skipping any slot that is null on either side.
        if (contactMap.size() != MapContactOrdered.size() || contactArray == null) {
            this.somethingChanged = true;
        }else {



            for (int i = 0; i < contacts.length; i++) {
                if(this.contactArray != null && contacts != null && this.contactArray[i] != null && contacts[i] != null &&
                        !this.contactArray[i].equals(contacts[i])){
                    this.somethingChanged = true;
                    break;
                }
            }
        }


        if (somethingChanged) {

            // Both structures are replaced before addToView, which adds any array contact missing
            // from the map and then rewrites the array from the map.
            MapContactOrdered = pair.first;

            contactArray = pair.second;


            // Any exception thrown while drawing is swallowed; the new map and array stay stored.
            try {

                addToView();
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getLoaderManager().destroyLoader(CURSOR_LOADER_ID);
    }

    public void addToView(){
        if(contactArray != null) {

            for(int i = 0; i<EnvConfig.CONTACT_NUM; i++){
                // Only contacts not already present are added, so new ones go to the end of the
                // order. The last slot holds the current user, who is not listed.
                if(contactArray[i] != null && !MapContactOrdered.containsValue(contactArray[i])){
                    MapContactOrdered.put(contactArray[i].getId(), contactArray[i]);
                }
            }
        }


        // Sized CONTACT_NUM so toArray fills it in place; positions past the map size hold null
        // keys.
        String[] keys = new String[EnvConfig.CONTACT_NUM];
        keys = MapContactOrdered.keySet().toArray(keys);




        // Slots below the map size show its contacts in order, the rest the add layout: 2 contacts
        // with CONTACT_NUM 5 fill slots 0 and 1 and give slots 2 to 4 the add layout.
        for (int i = 0; i < MapContactOrdered.size(); i++) {
            setContactInLayout(MapContactOrdered.get(keys[i]), editLayouts[i], plusImages[i],
                    buttons[i], removeButton[i], i);
        }
        for (int i = MapContactOrdered.size(); i < EnvConfig.CONTACT_NUM; i++) {
            // The contact argument is not used by setAddContactLayout.
            setAddContactLayout(MapContactOrdered.get(keys[i]), contactToAddlayouts[i], editLayouts[i],
                    plusImages[i], buttons[i], removeButton[i], i);
        }



        //reorder contacts
        int index = 0;
        // Writes the map back in order, so after a removal the rest move down: with contacts in
        // slots 0, 1 and 2 and slot 1 removed, slot 2's contact lands in slot 1.
        for(Contact value : MapContactOrdered.values()){
            contactArray[index] = value;
            index++;
        }
        // The slots after the compacted contacts are emptied, so no contact is left twice.
        for (; contactArray != null && index < EnvConfig.CONTACT_NUM; index++) {
            contactArray[index] = null;
        }
    }

    /**
     * Only the two layouts and the index are used; the contact and single views passed in are
     * ignored, and the utility receives the whole field arrays.
     */
    private void setAddContactLayout(Contact contact, RelativeLayout include, RelativeLayout name_number, ImageView plusImages, Button buttons, Button removeButton, int i) {

        ContactsViewUtility.setAddContactLayout(include, name_number, this, this.plusImages, this.buttons, this.removeButton, i);
    }


    /**
     * The slot is stored first, as the result comes back asynchronously; filtering by phone
     * content type makes the picker return one phone-number entry, whose URI the loader queries.
     */
    private void pickContact(int i) {


        position = i;
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Cancelled results and other request codes are ignored.
        if (reqCode == PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            // Remembered so that onLoadFinished can give the new contact the replaced one's id. An
            // empty slot replaces nothing.
            oldcontact = null;
            if(contactArray != null && contactArray[position] != null) {
                oldcontact = contactArray[position];
            }
            // Handed to the loader under the bundle key "URI", which onCreateLoader reads back.
            Uri contactData = data.getData();
            Bundle bundle = new Bundle();
            bundle.putParcelable("URI", contactData);

            // The first pick initializes the loader; later picks restart it so the new bundle's
            // URI is used rather than an existing loader's old arguments.
            if (loaderManager == null) {
                loaderManager = LoaderManager.getInstance(this);
                loaderManager.initLoader(CURSOR_LOADER_ID, bundle, this);
            } else {
                loaderManager.restartLoader(CURSOR_LOADER_ID, bundle, this);
            }
        }
    }




    public void removeContactInLayout(Contact contact, RelativeLayout addContact_layout, RelativeLayout editlayout, int index, TataFirebaseRepository.FirebaseListener listener) {

        // Remote and view clearing go through the utility with the tata and listener; the local
        // array and map are updated next.
        ContactsViewUtility.removeNameAndNumberInLayout(this.tata, contact, addContact_layout, editlayout, this, plusImages, buttons, removeButton, index, listener);
        removeContactInPosition(index);


    }

    /**
     * Drops the slot's contact from the map by id, nulls the slot and moves each later non-null
     * entry one place left, stopping before the last index; addToView then redraws and rewrites
     * the array from the map.
     */
    public void removeContactInPosition(int position){
        if(contactArray == null){
            // Created with CONTACT_NUM + 1 entries when nothing has been loaded yet.
            contactArray = new Contact[EnvConfig.CONTACT_NUM +1];
        }
        if(contactArray[position] != null){
            // Any exception from the map removal is swallowed and the slot is still cleared.
            try {
                MapContactOrdered.remove(contactArray[position].getId());
            } catch (Exception e) {
                e.toString();
            }
        }
        contactArray[position] = null;

        if(position < contactArray.length) {

            for (int i = position + 1; i < contactArray.length -1; i++) {
                if(contactArray[i] != null) {
                    contactArray[i - 1] = contactArray[i];
                    contactArray[i] = null;
                }
            }
        }
        addToView();
    }


    public void setContactInLayout(Contact contact, RelativeLayout name_number, ImageView plus, Button buttons, Button removeButton, int i){

        // Draws a filled slot and then makes the two given buttons visible; name or number edits
        // are saved only when the contact reports a valid number, with empty callbacks.
        ContactsViewUtility.setNameAndNumberInLayout(contact, name_number, plus, this, this.buttons, this.removeButton, i, new ButtonListener() {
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
        buttons.setVisibility(View.VISIBLE);
        removeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow takes the back-key path, so it also saves and navigates.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return false;
        }
    }
    boolean donothing;
    /**
     * Saves each valid contact in its own repository call whose result is not awaited, then opens
     * TataDetailActivity with the tata and list and finishes.
     */
    @Override
    public void onBackPressed() {


        super.onBackPressed();
        donothing = true;

        if(contactArray != null){
            for(int i = 0; i<EnvConfig.CONTACT_NUM; i++){
                if(contactArray[i] != null && contactArray[i].getValidNumber() ) {
                    // Order is the slot index, so the contact in slot 2 is saved with order 2.
                    contactArray[i].setOrder(i);
                    saveOnFirebase(contactArray[i],new TataFirebaseRepository.FirebaseListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
            }
        }
        // Both branches start the detail screen with the same "TATA" and "LIST_TATA" extras; only
        // this one may first clear the tata's invalid-contact-list flag.
        if(Config.newGraphics) {
            Intent myIntent = new Intent(this, TataDetailActivity.class);
            if(tata.hasInvalidContactList()){
                // Cleared when the second value of countValidContact's pair is at least 2, so the
                // detail screen gets the updated tata.
                if(contactArray != null && ContactsViewUtility.countValidContact(contactArray).second >= 2){
                    tata.setHasInvalidContactList(0);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("TATA", tata);
            bundle.putParcelableArrayList("LIST_TATA", tataList);
            myIntent.putExtras(bundle);
            this.startActivity(myIntent);
            this.finish();
        }
        else{
            Intent myIntent = new Intent(this, TataDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("TATA", tata);
            bundle.putParcelableArrayList("LIST_TATA", tataList);
            myIntent.putExtras(bundle);
            this.startActivity(myIntent);
            this.finish();
        }
    }

    /**
     * The repository returns an id that is written back into the contact, so the caller's object
     * carries the stored id.
     */
    private void saveOnFirebase(final Contact contact, TataFirebaseRepository.FirebaseListener listener) {

            Log.i("update", contact.toString());
           String id = TataFirebaseRepository.getInstance(this).updateSingolContact(tata.getSerialNumber(), tata.getUserRole(), contact, listener);
           contact.setId(id);
            Log.i("update", contact.toString());

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same serial number as the getTataContacts call in onCreate.
        TataFirebaseRepository.getInstance(this).removeContactListener(this.tata.getSerialNumber());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads the URI stored by onActivityResult and queries it for the id, display name and
        // number, with no selection or sort.
        Uri contactsUri = args.getParcelable("URI");
        String[] projection = {ID, DISPLAY_NAME, NUMBER};
        return new CursorLoader(this, contactsUri,
                projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {




        // Each cursor row becomes a Contact in the pending slot; a later row overwrites an earlier
        // one there.
        data.moveToFirst();

        while (!data.isAfterLast()) {
            final String id = data.getString(data.getColumnIndex(ID));
            final String name = data.getString(data.getColumnIndex(DISPLAY_NAME));
            final String number = data.getString(data.getColumnIndex(NUMBER));
            Log.i("NUMBER", number);
            // Whitespace is removed and a leading "00" becomes "+": "0039 333 1234567" gives
            // "00393331234567" and then "+393331234567".
            String number_no_space = number.replaceAll("\\s+", "");
            Log.i("NUMBER", number_no_space);
            String number_plus = number_no_space;
            if(number_no_space.startsWith("00")){
                number_plus = "+" + number_no_space.substring(2);
            }
            Log.i("name", name);

            final Contact contact = new Contact(name,position + "", number_plus);
            if(oldcontact != null && oldcontact.getId() != null){
                contact.setId(oldcontact.getId());
            }
            // An invalid number is only logged; the contact is still stored and drawn below, but
            // not saved.
            if(!contact.getValidNumber()){
                Log.i("CONTACT", "NOT VALID");
            }

            else{
                Log.i("CONTACT"," VALID " + position);
                // A valid number is saved with the slot as order; on success the slot is set and
                // drawn again.
                contact.setOrder(position);
                saveOnFirebase(contact,new TataFirebaseRepository.FirebaseListener() {
                    @Override
                    public void onSuccess() {
                        if(contactArray == null) {
                            contactArray = new Contact[EnvConfig.CONTACT_NUM +1];
                        }
                        contactArray[position] = contact;
                        setContactInLayout(contactArray[position], editLayouts[position], plusImages[position], buttons[position], removeButton[position], position);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
            // Runs for valid and invalid numbers alike, so the slot shows the picked contact at
            // once.
            if(contactArray == null) {
                contactArray = new Contact[EnvConfig.CONTACT_NUM +1];
            }
            contactArray[position] = contact;
            setContactInLayout(contactArray[position], editLayouts[position], plusImages[position], buttons[position], removeButton[position], position);

            data.moveToNext();
        }

        // Destroyed after use so this finished loader does not deliver the cursor again; the next
        // pick goes through restartLoader.
        if (loaderManager != null) {
            loaderManager.destroyLoader(CURSOR_LOADER_ID);
        }

    }

    /**
     * No cursor is kept after onLoadFinished, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Acts on the contact in openCountryIndex; nothing happens for an empty slot or before any
     * contacts are loaded.
     */
    @Override
    public void onCountrySelected() {
        if(ccp == null){
            ccp = new CountryCodePicker(this);
        }
        Log.i("COUNTRYCODE",ccp.getSelectedCountryCode());
        final String code = ccp.getSelectedCountryCodeWithPlus();
        if(contactArray != null && contactArray[openCountryIndex] != null) {
            Contact contact = contactArray[openCountryIndex];


            // Validation uses the code plus the stored number: "+39" and "3331234567" give
            // "+393331234567".
            String nat_number = code + contact.getNumber();


            Log.i("NAT_NUMBER ", nat_number);


            // Every branch sets the prefix to the chosen code and writes the number back
            // unchanged.
            if (contact.getPrefix() == null) {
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


            // A valid combination is saved with the slot as order and redrawn on success; an
            // invalid one is redrawn at once without saving.
            if (contact.isValidNumber(nat_number)) {
                Log.i("NUMBER VALID", contact.getPrefix() + " " + contact.getNumber());

                contact.setOrder(openCountryIndex);
                saveOnFirebase(contact, new TataFirebaseRepository.FirebaseListener() {
                    @Override
                    public void onSuccess() {
                        setContactInLayout(contact, editLayouts[openCountryIndex], plusImages[openCountryIndex], buttons[openCountryIndex], removeButton[openCountryIndex], openCountryIndex);
                    }

                    @Override
                    public void onFailure() {

                    }
                });


            } else {

                Log.i("NUMBER ", contact.getPrefix() + " " + contact.getNumber());


                setContactInLayout(contact, editLayouts[openCountryIndex], plusImages[openCountryIndex], buttons[openCountryIndex], removeButton[openCountryIndex], openCountryIndex);


            }
        }
    }

}
