/*
 * Binds up to five contact slots of an edit screen to Contact objects and builds the contact array
 * those slots show. setNameAndNumberInLayout fills a slot's name and number fields and keeps the
 * Contact in step with every edit. It also refreshes the validity icon, buttons and image from
 * Contact.getValidNumber. The two static widget arrays remember each slot's fields, so that
 * removeNameAndNumberInLayout and setAddContactLayout can detach their text listeners before the
 * slot is cleared or reused. initContactStructure turns a raw map of contacts keyed by user id
 * into a sorted map, plus an array whose last slot holds the current user. countValidContact
 * counts filled and valid numbers in that array, skipping the last slot.
 */
package com.dalrenor.utilities;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.model.Contact;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.ui.listeners.OnContactUpdate;
import com.dalrenor.utilities.widget.EditTextWidget;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsViewUtility {
    /**
     * Static and shared by every screen that calls these methods; the slot index selects an entry,
     * so an index of 5 or more throws ArrayIndexOutOfBoundsException.
     */
    static EditTextWidget[] editNumbers = new EditTextWidget[5];
    static EditTextWidget[] editNames = new EditTextWidget[5];

    /**
     * Orders entries by Contact's natural ordering. Values and keys are each sorted; then, for
     * each value in order, the first remaining key in sorted order whose contact equals it is
     * taken and removed. This way equal contacts still each get a distinct key. Example: {b=X,
     * a=Y} with Y sorting before X gives {a=Y, b=X}. The nested scan costs up to n squared
     * comparisons.
     */
    public static LinkedHashMap<String, Contact> sortHashMapByValues(
            Map<String, Contact> passedMap) {
        List<String> mapKeys = new ArrayList<String>(passedMap.keySet());
        List<Contact> mapValues = new ArrayList<Contact>(passedMap.values());
        Collections.sort(mapValues);
        Collections.sort(mapKeys);

        LinkedHashMap<String, Contact> sortedMap =
                new LinkedHashMap<String, Contact>();
        Iterator<Contact> valueIt = mapValues.iterator();
        while (valueIt.hasNext()) {
            Contact val = valueIt.next();
            Iterator<String> keyIt = mapKeys.iterator();

            while (keyIt.hasNext()) {
                String key = keyIt.next();
                Contact comp1 = passedMap.get(key);
                if (comp1.equals(val)) {
                    keyIt.remove();
                    sortedMap.put(key, val);
                    break;
                }
            }
        }
        return sortedMap;
    }


    /**
     * Binds contact to the slot at index and writes edits straight back into contact. The text listeners
     * update contact on every change; editor and keyboard actions also notify updateListener. Index
     * must be below 5.
     */
    public static void setNameAndNumberInLayout(final Contact contact, final RelativeLayout layout, final ImageView image, final Activity activity, final Button buttons[], final Button[] secondButtons, final int index, final ButtonListener listener, final OnContactUpdate updateListener) {
        Log.i("CONTACT", contact.toString() + " " + index);
        Log.i("CONTACT temp", contact.toString() + " " + index);
        // Captured once for the initial text; the listeners below read the live fields of contact
        // instead.
        final String name = contact.name;
        final String number = contact.number;
        final String prefix = contact.prefix;


        final EditTextWidget editnumber = layout.findViewById(R.id.edit_number);
        editnumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
        final EditTextWidget editname = layout.findViewById(R.id.edit_name);
        editname.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editname.setText(name);


        editname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                contact.name = editname.getText().toString();
                contact.number = contact.number;
                if (updateListener != null)
                    updateListener.onUpdateName(contact);
                Log.i("CLICKED", "ONEDITORACTION" + actionId + " key event " + event);


                // Returning false leaves the action unconsumed, so the widget's default handling
                // of the done action still runs.
                return false;
            }
        });


        editname.setOnKeyboardListener(new EditTextWidget.OnKeyboardListener() {
            @Override
            public void onBackPressed() {
                contact.name = editname.getText().toString();
                contact.number = contact.number;
                if (updateListener != null)
                    updateListener.onUpdateName(contact);
            }

            @Override
            public void onDonePressed() {
                contact.name = editname.getText().toString();
                contact.number = contact.number;
                if (updateListener != null)
                    updateListener.onUpdateName(contact);
            }

        });
        // Keeps contact's name current on each keystroke, even when neither done nor back is pressed.
        editname.setAddTextChangedListener(new EditTextWidget.TextListener() {
            @Override
            public void listener(String text) {
                contact.setName(text);
            }
        });

        // Remembered so that removeNameAndNumberInLayout and setAddContactLayout can detach this
        // field's text listener.
        editNames[index] = editname;

        // Unlike the name field, this editor action reports through onUpdateNumber; it still
        // copies the name field's text into contact.
        editnumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i("CLICKED", "ONEDITORACTION" + actionId + " key event " + event);
                contact.name = editname.getText().toString();
                contact.number = contact.number;
                if (updateListener != null)
                    updateListener.onUpdateNumber(contact);
                return false;
            }
        });

        // Shows prefix and number separated by a space, e.g. prefix +39 and number 12345 give "+39
        // 12345"; without a prefix, the number is shown alone.
        if (prefix != null)
            editnumber.setText(prefix + " " + number);
        else editnumber.setText(number);

        Log.i("CONTACT", contact.toString() + " " + index);
        Log.i("CONTACT temp", contact.toString() + " " + index);

        editnumber.setAddTextChangedListener(new EditTextWidget.TextListener() {
            @Override
            public void listener(String text) {
                Log.i("STO CAMBIANDO IL TESTO", "TRUE");

                String newText = text;

                // A leading international 00 becomes +, e.g. "0039123" is stored in contact as
                // "+39123"; the field's own text is left unchanged.
                if (text.startsWith("00")) {
                    newText = "+" + text.substring(2);
                }

                contact.setNumber(newText);
                boolean validNumber = contact.getValidNumber();

                // Each edit re-evaluates validity, then updates the field's error icon, the slot's
                // buttons and the slot image.
                addIconOnEditText(validNumber, editnumber, activity, buttons, secondButtons, index);
                changeImageForNumber(image, validNumber, contact, activity, listener);
                if (validNumber) {
                    Log.i("SALVO", "CONTATTO" + contact.toString());
                }
                Log.i("CONTACT", contact.toString() + " " + index);
                Log.i("CONTACT temp", contact.toString() + " " + index);
            }
        });
        editNumbers[index] = editnumber;

        // Sets the icons from the stored number at bind time, so the slot shows its state before
        // any edit.
        boolean validNumber = contact.getValidNumber();
        addIconOnEditText(validNumber, editnumber, activity, buttons, secondButtons, index);
        Log.i("CONTACT", contact.toString() + " " + index);
        Log.i("CONTACT temp", contact.toString() + " " + index);
        editnumber.setOnKeyboardListener(new EditTextWidget.OnKeyboardListener() {
            @Override
            public void onBackPressed() {

                contact.name = editname.getText().toString();
                contact.number = contact.number;
                // Back and done on the number field also report through onUpdateName, like the
                // name field's keyboard listener.
                if (updateListener != null)
                    updateListener.onUpdateName(contact);
            }

            @Override
            public void onDonePressed() {
                contact.name = editname.getText().toString();
                contact.number = contact.number;
                Log.i("CONTACT", contact.toString() + " " + index);
                Log.i("CONTACT temp", contact.toString() + " " + index);
                if (updateListener != null)
                    updateListener.onUpdateName(contact);
            }

        });
        changeImageForNumber(image, contact.getValidNumber(), contact, activity, listener);
        Log.i("CONTACT", contact.toString() + " " + index);
        Log.i("CONTACT temp", contact.toString() + " " + index);
        // The slot becomes visible only after all fields and listeners are set.
        layout.setVisibility(View.VISIBLE);
    }


    /**
     * Detaches the slot's text listeners first, so later edits no longer write into the removed
     * contact. A contact with a valid number is deleted through TataFirebaseRepository under the
     * Tata's serial number and user role, and that call reports to listener. A null or invalid
     * contact skips the repository and calls listener.onSuccess at once. The caller therefore gets
     * a callback on both paths, and listener must not be null.
     */
    public static void removeNameAndNumberInLayout(final Tata tata, final Contact contact, final RelativeLayout addLayoutparam, RelativeLayout layout, Activity activity, ImageView[] images, final Button[] firstButtons, final Button[] buttons, final int index, final TataFirebaseRepository.FirebaseListener listener) {
        if (editNumbers != null && editNumbers[index] != null) {
            editNumbers[index].removeTextChangedListener();

        }

        if (editNames != null && editNames[index] != null) {
            editNames[index].removeTextChangedListener();
        }
        if (contact != null && contact.getValidNumber()) {
            TataFirebaseRepository tataFirebaseRepository = TataFirebaseRepository.getInstance(activity);
            tataFirebaseRepository.removeContact(tata.getSerialNumber(), contact, tata.getUserRole(), listener);
        } else {
            listener.onSuccess();
        }

    }

    /**
     * Returns the slot to its empty state. The listeners are detached and the contact layout
     * hidden, with INVISIBLE keeping its space. The add layout is shown, both buttons are hidden
     * and the slot image goes back to the plus icon.
     */
    public static void setAddContactLayout(final RelativeLayout addLayoutparam, RelativeLayout layout, final Activity activity, final ImageView[] images, final Button buttons[], final Button secondButtons[], final int index) {
        if (editNumbers != null && editNumbers[index] != null) {
            editNumbers[index].removeTextChangedListener();
        }
        if (editNames != null && editNames[index] != null) {
            editNames[index].removeTextChangedListener();
        }
        layout.setVisibility(View.INVISIBLE);
        addLayoutparam.setVisibility(View.VISIBLE);
        buttons[index].setVisibility(View.INVISIBLE);
        secondButtons[index].setVisibility(View.INVISIBLE);

        removeImageForNumber(images[index], activity);

    }

    /**
     * For an invalid number, the field gets an error icon and the second button is shown; when
     * EnvConfig.CONTACT_NUM is above 3, the first button reads add country code. For a valid
     * number, the error is cleared. Above 3, the first button then reads modify and the second
     * stays visible; otherwise the second is hidden.
     */
    public static void addIconOnEditText(boolean isValidNumber, EditTextWidget editnumber, final Activity activity, final Button[] buttons, final Button[] secondButtons, int index) {

        Drawable img = ContextCompat.getDrawable(activity, R.drawable.ic_success_icon);
        if (!isValidNumber) {
            img = ContextCompat.getDrawable(activity, R.drawable.ic_error_icon);
            int h = img.getIntrinsicHeight();
            int w = img.getIntrinsicWidth();
            // A drawable passed to setError must have bounds, so they are set to its intrinsic
            // size.
            img.setBounds(new Rect(0, 0, w, h));
            editnumber.setError(null, img);

            if (EnvConfig.CONTACT_NUM > 3) {
                buttons[index].setText(activity.getString(R.string.add_country_code));
                secondButtons[index].setVisibility(View.VISIBLE);
            } else {
                secondButtons[index].setVisibility(View.VISIBLE);
            }

        } else {
            editnumber.setError(null);
            // Clears both the error message and the error icon that the invalid branch sets.
            editnumber.setError(null, null);
            if (EnvConfig.CONTACT_NUM > 3) {
                buttons[index].setText(activity.getString(R.string.modify));
                secondButtons[index].setVisibility(View.VISIBLE);
            } else {
                secondButtons[index].setVisibility(View.INVISIBLE);
            }
        }

    }

    public static void changeImageForNumber(final ImageView image, final boolean isValidNumber, Contact contact, final Activity activity, final ButtonListener listener) {

        // The tag marks the image's state: "validator" here, "plus" after removeImageForNumber.
        image.setTag("validator");

        // Only an invalid number leaves the image clickable; a valid one shows the success icon
        // and ignores taps.
        if (!isValidNumber) {

            Log.i("CONTACT", "NOT VALID");
            image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_not_valid_number));
            image.setClickable(true);
        } else {
            Log.i("CONTACT", " VALID");
            image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_success_icon));
            image.setClickable(false);
        }


    }

    public static void removeImageForNumber(final ImageView image, final Activity activity) {
        image.setTag("plus");
        image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_appbar_plus_tata));
        image.setClickable(true);


    }


    /**
     * Expects contacts to be a HashMap from user id to a field map with username, phone, role and
     * an optional order; any other type fails the unchecked cast with ClassCastException. The
     * returned array has lengthList + 1 slots: the first lengthList hold the other contacts in
     * sorted order, and the last holds the current user. Null or empty contacts give an empty map
     * and an all-null array, and oldValues is then ignored.
     */
    public static Pair<LinkedHashMap<String, Contact>, Contact[]> initContactStructure(int lengthList, Object contacts, Contact[] oldValues) {
        Log.i("contacts", contacts != null ? contacts.toString() : "null");
        LinkedHashMap<String, Contact> mapContacts = new LinkedHashMap<String, Contact>();
        Contact myContact = null;
        Contact labelValues[] = new Contact[lengthList + 1];

        Map<String, Contact> myMap = new HashMap<String, Contact>();
        HashMap<String, HashMap<String, Object>> hashMap = (HashMap<String, HashMap<String, Object>>) contacts;
        if (hashMap != null && hashMap.keySet().size() > 0) {

            for (String key : hashMap.keySet()) {
                final HashMap<String, Object> data = hashMap.get(key);
                String username = (String) data.get("username");
                String phone = (String) data.get("phone");
                String role = (String) data.get("role");
                Integer order = null;
                if (data.get("order") != null)
                    order = Integer.parseInt(data.get("order") + "");

                Log.i("Username", username + " phone " + phone + " role " + role);
                Log.i("uid", FirebaseAuth.getInstance().getUid());
                Log.i("currentUid", FirebaseAuth.getInstance().getCurrentUser().getUid());
                // When lengthList is 0, every entry goes to myContact, not just the current
                // user's, and the last one read wins.
                if (!key.equals(FirebaseAuth.getInstance().getUid()) && lengthList > 0) {
                    //Not current User
                    Contact newContact = new Contact(username, key, phone);
                    newContact.setRole(role);
                    newContact.setOrder(order);
                    myMap.put(key, newContact);
                } else {
                    myContact = new Contact(username, key, phone);
                    myContact.setRole(role);
                    myContact.setOrder(order);
                }

                Log.i("DATA", data.toString());

            }
            if (oldValues != null) {
                for (int i = 0; i < oldValues.length; i++) {
                    Contact temp = oldValues[i];
                }
                // Earlier contacts are merged back only when fewer were fetched than oldValues
                // holds, and only those whose id is absent. oldValues.length includes the self
                // slot, whose contact, the current user's, is never merged.
                if (myMap.size() < oldValues.length - 0) {
                    for (int i = 0; i < oldValues.length; i++) {
                        if (oldValues[i] != null && !FirebaseAuth.getInstance().getUid().equals(oldValues[i].getId())) {
                            if (!myMap.containsKey(oldValues[i].getId())) {
                                myMap.put(oldValues[i].getId(), oldValues[i]);
                            }
                        }
                    }
                }


            }
            mapContacts = ContactsViewUtility.sortHashMapByValues(myMap);

            int i = 0;
            for (Contact singleContact : mapContacts.values()) {
                // Contacts beyond lengthList stay in the returned map but get no array slot.
                // Example: lengthList 4 with three others and the current user fills slots 0 to 2,
                // leaves slot 3 null and puts the user in slot 4.
                if (i < lengthList) {
                    labelValues[i] = singleContact;
                }
                i++;
            }
            // Null when no entry matched the current user.
            labelValues[lengthList] = myContact;
        }
        return new Pair<LinkedHashMap<String, Contact>, Contact[]>(mapContacts, labelValues);

    }

    /**
     * Stops before the last element, the current user's slot. A non-null number counts as filled,
     * and getValidNumber decides valid, e.g. [valid A, invalid B, null, self] gives (2, 1). Null
     * or empty input gives (0, 0).
     */
    public static Pair<Integer, Integer> countValidContact(Contact[] labelValues) {
        int filledCount = 0;
        int validCount = 0;
        //TODO INCLUDE MYCONTACT
        if (labelValues != null) {
            for (int i = 0; i < labelValues.length - 1; i++) {
                if (labelValues[i] != null) {
                    if (labelValues[i].getNumber() != null) filledCount++;
                    if (labelValues[i].getValidNumber()) validCount++;
                }
            }
        }
        return new Pair<Integer, Integer>(filledCount, validCount);
    }

    /**
     * Gives the same counts for a list, again skipping its last element; an empty list makes the
     * bound -1, so the loop never runs.
     */
    public static Pair<Integer, Integer> countValidContact(ArrayList<Contact> labelValues) {
        int filledCount = 0;
        int validCount = 0;
        //TODO INCLUDE MYCONTACT
        if (labelValues != null) {
            for (int i = 0; i < labelValues.size() - 1; i++) {
                if (labelValues.get(i) != null) {
                    if (labelValues.get(i).getNumber() != null) filledCount++;
                    if (labelValues.get(i).getValidNumber()) validCount++;
                }
            }
        }
        return new Pair<Integer, Integer>(filledCount, validCount);
    }
}
