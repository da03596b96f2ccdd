/*
 * Shows a fixed list of five contact slots: real contacts appear as editable rows, and empty slots
 * appear as "add" rows. The constructor and notifyDataSetChanged both pad the list with nulls up
 * to MAX_CONTACT_NUMBER. Both also recount the real contacts into contactNotNull, which checkIcon
 * reads to decide whether remove buttons appear. Clicks never edit the list here. They call back
 * into the owning ContactsFragment to pick, re-pick, add a country code or remove a contact. A
 * later notifyDataSetChanged then moves null slots to the end and pads the list again.
 */
package com.dalrenor.utilities.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalrenor.model.Contact;
import com.dalrenor.tata.R;
import com.dalrenor.ui.fragment.ContactsFragment;
import com.dalrenor.utilities.Log;

import java.util.List;

public class ContactListAdapter extends ArrayAdapter<Contact> {
    /**
     * This is the same list object passed to the superclass, and padding and compaction change it
     * in place, including the caller's copy of the reference.
     */
    List<Contact> data = null;
    int MAX_CONTACT_NUMBER = 5;

    // store the context
    private final ContactsFragment context;
    /**
     * Counts the non-null contacts. checkIcon shows remove buttons only when it is 3 or more, so
     * with two contacts neither one can be removed.
     */
    int contactNotNull = 0;

    public ContactListAdapter(ContactsFragment context, int textViewResourceId, List<Contact> data) {
        super(context.getActivity(), textViewResourceId, data);
        this.context = context;
        this.data = data;
        // Counted before padding so the added nulls are excluded. For a list of 2 contacts this is
        // 2, and the list then grows to 5 with three nulls. data must be non-null and must support
        // add.
        contactNotNull = data.size();
        // pad the list with empty slots up to the maximum number of contacts
        if (data.size() < MAX_CONTACT_NUMBER) {
            // Lists already at five or more entries are left untouched.
            for (int i = data.size(); i < MAX_CONTACT_NUMBER; i++)
                data.add(null);
        }
    }

    // return the view for a specific record
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // inflate the layout for a record
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.contact_row, null);
        Contact contact = data.get(position);
        if (contact == null) {
            row = inflater.inflate(R.layout.contact_row_empty, null);
            TextView contactTextView = row.findViewById(R.id.contact_name);
            // Positions 0 to 4 get a numbered label. Any other position gets the generic label,
            // which can only happen when the list holds more than five entries.
            switch (position) {
                case 0:
                    contactTextView.setText(getContext().getString(R.string.contact_1));
                    break;
                case 1:
                    contactTextView.setText(getContext().getString(R.string.contact_2));
                    break;
                case 2:
                    contactTextView.setText(getContext().getString(R.string.contact_3));
                    break;
                case 3:
                    contactTextView.setText(getContext().getString(R.string.contact_4));
                    break;
                case 4:
                    contactTextView.setText(getContext().getString(R.string.contact_5));
                    break;
                default:
                    contactTextView.setText(getContext().getString(R.string.contact));
                    break;
            }
            ImageView buttonPickContact = row.findViewById(R.id.add_contact_button);
            buttonPickContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener acts only while the view's tag is "plus".
                    if(v.getTag().equals("plus")){
                        if (context.isContactsPermissionGranted())
                            context.pickContact(data, position);
                        else
                            context.askForContactPermission();
                    }
                }
            });
            buttonPickContact.setTag("plus");
        } else {
            RelativeLayout layout = row.findViewById(R.id.include_edit_layout);
            layout.setVisibility(View.VISIBLE);

            EditTextWidget nameEdit = layout.findViewById(R.id.edit_name);
            nameEdit.setText(contact.getName());

            EditTextWidget numberEdit = layout.findViewById(R.id.edit_number);
            // A non-null prefix is joined to the number with a space, so prefix "+1" and number
            // "5550100" show as "+1 5550100".
            if (contact.getPrefix() != null)
                numberEdit.setText(contact.getPrefix() + " " + contact.getNumber());
            else
                numberEdit.setText(contact.getNumber());

            ImageView buttonPickContact = row.findViewById(R.id.add_contact_button);
            // This is the same view as buttonPickContact, looked up again under another name.
            ImageView plusIcon = row.findViewById(R.id.add_contact_button);
            Button modifyButton = row.findViewById(R.id.modify);
            Button removeButton = row.findViewById(R.id.removecontact);
            checkIcon(contact.getValidNumber(), numberEdit, modifyButton, removeButton);
            changeImageForNumber(plusIcon, contact.getValidNumber());

            buttonPickContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getTag().equals("plus")){
                        if (context.isContactsPermissionGranted())
                            context.pickContact(data, position);
                        else
                            context.askForContactPermission();
                    }
                }
            });

            // This runs after changeImageForNumber has set the tag to "validator", so the final
            // tag is "plus" and the click check passes.
            buttonPickContact.setTag("plus");


            //SET MODIFY CONTACT LISTENER
            Button modify = row.findViewById(R.id.modify);
            modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The label holds the button's mode. checkIcon sets it to the modify string
                    // for a valid number, which re-picks the contact. Otherwise it sets the
                    // add-country-code string, which opens the country selector for this slot.
                    if (((Button) view).getText().equals(context.getString(R.string.modify))) {
                        if (context.isContactsPermissionGranted())
                            context.pickContact(data, position);
                        else
                            context.askForContactPermission();
                        Log.i("BUTTON", "PREMUTO MODIFICA");
                    } else
                        context.openCountrySelector(position);

                }
            });

            //SET REMOVE CONTACT LISTENER
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal is handed to the fragment by position.
                    context.removeContactInPosition(position);
                }
            });
        }
        return row;
    }


    @Override
    public void notifyDataSetChanged() {
        // Automatic notification is switched off while the list is rewritten, then switched back
        // on after the superclass has notified.
        setNotifyOnChange(false);
        contactNotNull = 0;
        // i advances only when an entry is kept, so the element that shifts into i after a removal
        // is checked too. For example, [A, null, null, B, null] becomes [A, B] with contactNotNull
        // at 2, then is padded back to [A, B, null, null, null].
        for (int i = 0; i < data.size(); ) {
            if (data.get(i) == null)
                data.remove(i);
            else {
                contactNotNull++;
                i++;
            }
        }
        if (data.size() < MAX_CONTACT_NUMBER) {
            for (int i = data.size(); i < MAX_CONTACT_NUMBER; i++)
                data.add(null);
        }
        super.notifyDataSetChanged();
        setNotifyOnChange(true);
    }

    /**
     * Puts the number's status on the number field and sets the modify button's label, which the
     * modify listener reads. Remove visibility is the same in both branches and depends only on
     * contactNotNull.
     */
    public void checkIcon(boolean validNumber, EditTextWidget numberEdit, Button modifyButton, Button removeButton) {
        Drawable iconDraw = ContextCompat.getDrawable(context.getActivity(), R.drawable.ic_success_icon);
        if (!validNumber) {
            Drawable notValid = ContextCompat.getDrawable(context.getActivity(), R.drawable.ic_error_icon);
            // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
            // to its intrinsic size.
            notValid.setBounds(new Rect(0, 0, notValid.getIntrinsicWidth(), notValid.getIntrinsicHeight()));
            numberEdit.setError(null, notValid);
            modifyButton.setText(context.getString(R.string.add_country_code));

            if (contactNotNull >= 3)
                removeButton.setVisibility(View.VISIBLE);
            else
                 removeButton.setVisibility(View.INVISIBLE);

        } else {
            // Both calls reach EditTextWidget's two-argument override with a null icon, which
            // clears the right-hand drawable.
            numberEdit.setError(null);
            numberEdit.setError(null, null);
            modifyButton.setText(context.getString(R.string.modify));

            if (contactNotNull >= 3)
                removeButton.setVisibility(View.VISIBLE);
            else
                removeButton.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * This view is also the pick-contact button, and getView replaces the "validator" tag set here
     * with "plus" afterwards.
     */
    public void changeImageForNumber(ImageView imageView, boolean validNumber) {
        imageView.setTag("validator");
        if (!validNumber) {
            Log.i("CONTACT", "NOT VALID");
            imageView.setImageDrawable(ContextCompat.getDrawable(context.getActivity(), R.drawable.ic_not_valid_number));
            imageView.setClickable(true);
        } else {
            Log.i("CONTACT", " VALID");
            imageView.setImageDrawable(ContextCompat.getDrawable(context.getActivity(), R.drawable.ic_success_icon));
            imageView.setClickable(false);
        }
    }

}
