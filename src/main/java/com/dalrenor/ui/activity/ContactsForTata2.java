/*
 * Shows the contacts of the device passed in the intent and then returns to the device detail
 * screen. onCreate asks TataFirebaseRepository once for the device's contacts. It turns the
 * returned map into Contact objects, leaving out the signed-in user, and puts a ContactsFragment
 * with that list into the frame. Activity results go to the listener registered through
 * setOnFragmentResult. On each pause the user's own contact entry is written back, and onDestroy
 * removes the repository's contact listener for the device's serial.
 */
package com.dalrenor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.dalrenor.Config;
import com.dalrenor.model.Contact;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.fragment.ContactsFragment;
import com.dalrenor.ui.listeners.ContactListener;
import com.dalrenor.ui.listeners.OnFragmentListener;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.MyActivity;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import timber.log.Timber;

public class ContactsForTata2 extends MyActivity {

    private Tata tata;
    private ArrayList<Tata> tataList;
    boolean donothing;
    private CustomizeAppBar appBar;
    /**
     * Stays null until the first non-null answer arrives, and onBackPressed reads it to decide
     * whether the device's invalid-contact flag can be cleared.
     */
    ArrayList<Contact> contactArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        appBar = new CustomizeAppBar(this, getString(R.string.tata_contacts_settings_title));

        setContentView(R.layout.activity_contacts_for_tata2);

        // The device is used straight away for its serial and role, so the intent must carry it.
        tata = getTataByActivityIntent(getIntent());
        tataList = getTataListByActivityIntent(getIntent());

        // The answer maps each user id to a map of fields read by name: "username", "phone",
        // "role" and "order".
        TataFirebaseRepository.getInstance(this).getTataContactsOnce(tata.getSerialNumber(), tata.getUserRole(), new ContactListener() {
            @Override
            public void onDataChange(Object data) {
                if (data != null) {
                    HashMap<String, HashMap<String, Object>> hmContacts = (HashMap<String, HashMap<String, Object>>) data;
                    // A fresh list is built on every non-null answer, so a repeated callback
                    // replaces the entries rather than adding duplicates.
                    contactArrayList = new ArrayList<>();
                    Set<String> set = hmContacts.keySet();
                    for (String key : set) {
                        HashMap<String, Object> hdata = hmContacts.get(key);
                        String name = (String) hdata.get("username");
                        String phone = (String) hdata.get("phone");
                        String role = (String) hdata.get("role");
                        // The stored order is turned into text and parsed, so a Long 3 becomes "3"
                        // and then 3; a missing order stays null instead of becoming zero.
                        Integer position = hdata.get("order") != null ? Integer.parseInt("" + hdata.get("order")) : null;
                        Log.i("Username", name + " phone " + phone + " role " + role);
                        Log.i("uid", FirebaseAuth.getInstance().getUid());
                        Log.i("currentUid", FirebaseAuth.getInstance().getCurrentUser().getUid());

                        // The current user is not listed among the contacts
                        if (!key.equals(FirebaseAuth.getInstance().getUid())) {
                            // The map key, which is the contact's user id, becomes the Contact's
                            // id.
                            Contact parsedContact = new Contact(name, key, phone);
                            parsedContact.setOrder(position);
                            contactArrayList.add(parsedContact);
                        }
                    }
                }
                // This also runs when data is null. In that case the fragment gets the list from
                // the last non-null callback, or null if none has arrived yet. The answer may come
                // after the activity was stopped, when a plain commit would throw.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_contact_container, ContactsFragment.newInstance(contactArrayList, tata));
                ft.commitAllowingStateLoss();
            }
        });

    }


    @Override
    public void newDataReceived(String action, Tata tata) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.i("LifeCycleApp %s", "onActivityResult ");
        super.onActivityResult(requestCode, resultCode, data);

        if (onFragmentListener != null)
            onFragmentListener.onFragmentResult(requestCode, resultCode, data);
    }

    /**
     * While this is null, results only reach the superclass.
     */
    OnFragmentListener onFragmentListener;

    public void setOnFragmentResult(OnFragmentListener onFragmentListener) {
        this.onFragmentListener = onFragmentListener;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Builds a Contact from the signed-in user's display name, uid and phone number, and sends
        // it without a listener, so the outcome is not observed.
        Contact me = new Contact(FirebaseAuth.getInstance().getCurrentUser().getDisplayName(), FirebaseAuth.getInstance().getUid(), FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        TataFirebaseRepository.getInstance(this).updateSingolContact(tata.getSerialNumber(), tata.getUserRole(), me, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TataFirebaseRepository.getInstance(this).removeContactListener(tata.getSerialNumber());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the app bar's home item is handled here, by going back; returning false for any
        // other item leaves it to other handlers.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return false;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        donothing = true;
        if (Config.newGraphics) {
            Intent myIntent = new Intent(this, TataDetailActivity.class);

            // The flag is cleared only with at least two loaded contacts, the user excluded: two
            // other users clear it, one keeps it. The older-graphics branch never clears it.
            if (tata.hasInvalidContactList() && contactArrayList != null && contactArrayList.size() >= 2) {

                tata.setHasInvalidContactList(0);

            }

            // The updated device and the untouched list go to a new TataDetailActivity as "TATA"
            // and "LIST_TATA", and this screen then finishes.
            Bundle extras = new Bundle();
            extras.putParcelable("TATA", tata);
            extras.putParcelableArrayList("LIST_TATA", tataList);
            myIntent.putExtras(extras);
            startActivity(myIntent);
            finish();
        } else {


            Intent myIntent = new Intent(this, TataDetailActivity.class);
            Bundle extras = new Bundle();
            extras.putParcelable("TATA", tata);
            extras.putParcelableArrayList("LIST_TATA", tataList);
            myIntent.putExtras(extras);
            startActivity(myIntent);
            finish();
        }

    }


}
