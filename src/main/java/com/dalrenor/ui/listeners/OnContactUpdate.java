/*
 * Two callbacks, one for a name change and one for a number change, each handed the affected
 * Contact.
 */
package com.dalrenor.ui.listeners;

import com.dalrenor.model.Contact;

//to update a contact
public interface OnContactUpdate {

        void onUpdateName(Contact contact);

        void onUpdateNumber(Contact contact);
}
