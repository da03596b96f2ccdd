/*
 * Robolectric tests that drive the emergency-contacts flow end to end, from the device detail
 * screen through the contacts screen, and check what lands in the primary database under the
 * device's contacts path. setUp resets shared test state, signs a user in, registers the in-test
 * PhoneBook provider under the contacts authority, grants the read permission and activates and
 * names one device, so each test starts with no saved contacts. Helpers build the detail screen
 * from the loaded device list, follow the intent each click starts to reach the next screen, and
 * answer the system contact picker with a PhoneBook row. savedNumbers drops the signed-in user's
 * own entry and sorts the rest, so assertions can compare plain lists.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrenor.TataApp;
import com.dalrenor.TestSupport;
import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.Contact;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.ContactsViewUtility;
import com.dalrenor.utilities.PhoneNumberValidationUtility;
import com.dalrenor.utilities.widget.EditTextWidget;
import com.google.firebase.auth.FirebaseAuth;
import com.hbb20.CountryCodePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    /** The phone book: rows of ContactsContract's phone data, by id. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Keyed by the id that ends the picked URI, with index 0 holding the display name and
         * index 1 the number. It is static so that pick() and the provider instance Robolectric
         * creates see the same rows, and setUp clears it so ids restart at "1" in each test.
         */
        static final Map<String, String[]> ROWS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns; an id with no row gives an empty
            // cursor rather than null.
            MatrixCursor cursor = new MatrixCursor(projection);
            String[] row = ROWS.get(uri.getLastPathSegment());
            if (row != null) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Columns are answered by name: _ID gives the id from the URI, DISPLAY_NAME
                    // gives row[0], and any other column gives the number in row[1]. For example,
                    // the projection {_ID, DISPLAY_NAME, NUMBER} for id "1" holding {"Luca", "347
                    // 123 4567"} yields {"1", "Luca", "347 123 4567"}.
                    values[i] = projection[i].equals(ContactsContract.Contacts._ID) ? uri.getLastPathSegment()
                            : projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? row[0] : row[1];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the single phone item type, whatever id it ends in.
            return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not served: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The serial in this path must match the device setUp activates, or savedNumbers reads an
     * empty node.
     */
    private static final String CONTACTS = "tata2contact/PAD100001/contacts";

    @Before
    public void setUp() throws Exception {
        // Shared state is reset before signing up, so the uid used by savedNumbers belongs to this
        // test's user.
        TestSupport.reset();
        TestSupport.signUp("olga@example.com", "secret123", "Olga");
        // The rows are cleared before the provider is registered, so no entry from an earlier test
        // is answered.
        PhoneBook.ROWS.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(TataApp.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        TestSupport.activateDevice("PAD100001");
        // The device is named with the owner role before any screen loads the device list.
        repository().updateTataName("PAD100001", "Car", "owner", null);
    }

    private static TataFirebaseRepository repository() {
        return TataFirebaseRepository.getInstance(TataApp.getApplication());
    }

    /** The contacts as setup saves them, with the signed-in user. */
    private static void saveContacts(String... numbers) {
        // The array is sized to the full slot count, and slots past the given numbers stay null.
        // Passing one number therefore saves one contact, named "Contact 0", and leaves every
        // other slot empty.
        Contact[] contacts = new Contact[EnvConfig.CONTACT_NUM];
        for (int i = 0; i < numbers.length; i++) {
            contacts[i] = new Contact("Contact " + i, null, numbers[i]);
        }
        repository().updateContacts("PAD100001", "owner", contacts);
        // Idling lets the write settle before a screen or savedNumbers reads it.
        TestSupport.idle();
    }

    /** Phone numbers saved for the device, the signed-in user's entry left out. */
    private static List<Object> savedNumbers() {
        // readNow reads synchronously; a null result means nothing was saved, which gives an empty
        // list.
        Map<?, ?> saved = (Map<?, ?>) repository().getPrimaryDB().getReference(CONTACTS).readNow();
        List<Object> numbers = new ArrayList<>();
        if (saved != null) {
            for (Map.Entry<?, ?> entry : saved.entrySet()) {
                // The entry keyed by the signed-in uid is the user's own, so only contacts that
                // were saved or picked are counted.
                if (!entry.getKey().equals(FirebaseAuth.getInstance().getUid())) {
                    numbers.add(((Map<?, ?>) entry.getValue()).get("phone"));
                }
            }
        }
        // Sorting by string form keeps the result independent of map order, so two numbers always
        // compare in the same sequence.
        Collections.sort(numbers, (a, b) -> a.toString().compareTo(b.toString()));
        return numbers;
    }

    private TataDetailActivity detail() throws Exception {
        // getTataList answers through a callback, so the result is held in an AtomicReference and
        // polled by waitFor until it is set.
        AtomicReference<List<Tata>> loaded = new AtomicReference<>();
        PersistenceMng.getInstance().getTataList(loaded::set);
        TestSupport.waitFor("device list", () -> loaded.get() != null);
        ArrayList<Tata> list = new ArrayList<>(loaded.get());
        Intent intent = new Intent(TataApp.getApplication(), TataDetailActivity.class);
        // The first loaded device is the one shown, and the whole list goes along as the screen's
        // device list.
        intent.putExtra("TATA", list.get(0));
        intent.putParcelableArrayListExtra("LIST_TATA", list);
        TataDetailActivity detail = Robolectric.buildActivity(TataDetailActivity.class, intent).setup().get();
        TestSupport.idle();
        return detail;
    }

    private ContactsForTata2 contactsScreen() throws Exception {
        TataDetailActivity detail = detail();
        // This walks the user's own path: the settings button starts DetailTataSpec, and its
        // manage-contacts entry starts ContactsForTata2. Each next screen is built from the intent
        // that the previous click started.
        detail.findViewById(R.id.tata_setting).performClick();
        DetailTataSpec spec = Robolectric.buildActivity(DetailTataSpec.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        spec.findViewById(R.id.detail_manage_emergency_contact).performClick();
        ContactsForTata2 screen = Robolectric.buildActivity(ContactsForTata2.class,
                shadowOf(spec).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        return screen;
    }

    private static View row(ContactsForTata2 screen, int slot) {
        ListView list = screen.findViewById(R.id.contact_list);
        // The slot's row is built straight from the adapter, so no measure or layout of the list
        // is needed; each call gives a new view reflecting the current data.
        return list.getAdapter().getView(slot, null, list);
    }

    /** Picks a phone-book entry for the slot through the button given, as the system picker answers. */
    private static void pick(ContactsForTata2 screen, View button, String name, String number) throws Exception {
        // The next id is one past the row count, giving "1", "2" and so on within a test.
        String id = String.valueOf(PhoneBook.ROWS.size() + 1);
        PhoneBook.ROWS.put(id, new String[]{name, number});
        button.performClick();
        // The click must start a pick for result; the test answers it with RESULT_OK and a Data
        // URI ending in the id, which PhoneBook resolves to the stored name and number.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, id)));
        ListView list = screen.findViewById(R.id.contact_list);
        // The screen reads the picked contact asynchronously, so this waits until some list item
        // carries the picked name.
        TestSupport.waitFor("picked contact", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Contact c = (Contact) list.getAdapter().getItem(i);
                if (c != null && name.equals(c.getName())) {
                    return true;
                }
            }
            return false;
        });
        TestSupport.idle();
    }

    @Test
    public void contactFromPhoneBookIsSavedForTheDevice() throws Exception {
        TataDetailActivity detail = detail();
        View error = detail.findViewById(R.id.button_error);
        // With no contacts saved, the detail screen shows its error button, and clicking it opens
        // the contacts screen directly.
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        ContactsForTata2 screen = Robolectric.buildActivity(ContactsForTata2.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        pick(screen, row(screen, 0).findViewById(R.id.add_contact_button), "Marco", "+39 347 123 4567");
        // The number is saved with its spaces removed: "+39 347 123 4567" becomes "+393471234567".
        assertEquals(Arrays.asList("+393471234567"), savedNumbers());
    }

    @Test
    public void numberWithoutCountryCodeIsSavedOnlyOnceOneIsChosen() throws Exception {
        ContactsForTata2 screen = contactsScreen();
        pick(screen, row(screen, 0).findViewById(R.id.add_contact_button), "Luca", "347 123 4567");
        // A number with no country code is kept off the database; instead the row's modify button
        // turns into an offer to add a country code.
        assertEquals(Collections.emptyList(), savedNumbers());
        Button modify = row(screen, 0).findViewById(R.id.modify);
        assertEquals(screen.getString(R.string.add_country_code), modify.getText().toString());

        modify.performClick();
        Dialog countries = ShadowDialog.getLatestDialog();
        ((EditText) countries.findViewById(com.hbb20.R.id.editText_search)).setText("Italy");
        RecyclerView rows = countries.findViewById(com.hbb20.R.id.recycler_countryDialog);
        // A RecyclerView creates no children until it is measured and laid out, so that is done
        // here at 1080 by 1920 before the first row is clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(0).performClick();
        TestSupport.idle();
        // Once a country is chosen, the number is saved with its code: "347 123 4567" becomes
        // "+393471234567", and the button label goes back to modify.
        assertEquals(Arrays.asList("+393471234567"), savedNumbers());
        assertEquals(screen.getString(R.string.modify),
                ((Button) row(screen, 0).findViewById(R.id.modify)).getText().toString());
    }

    @Test
    public void contactsAnsweredAfterTheScreenStoppedShowOnReturn() throws Exception {
        // Linking a phone number gives the user an entry of their own among the contacts.
        TestSupport.linkPhone("+393331112222");
        saveContacts("+39 347 123 4567", "+39 348 765 4321");
        TataDetailActivity detail = detail();
        Intent intent = new Intent(TataApp.getApplication(), ContactsForTata2.class).putExtra("TATA", detail.getTata())
                .putParcelableArrayListExtra("LIST_TATA", detail.getListTata());
        ActivityController<ContactsForTata2> controller = Robolectric.buildActivity(ContactsForTata2.class, intent).create().start().resume();
        // The screen is stopped before the pending answers arrive, then started again; the contact
        // fragment must be in its container on return.
        controller.pause().stop();
        TestSupport.idle();
        controller.start().resume();
        TestSupport.idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.frame_contact_container));
    }

    @Test
    public void firstTapWithoutThePermissionAsksTheSystemBeforeSendingToSettings() throws Exception {
        // The permission is denied before the screen opens, so the first tap has to ask for it.
        shadowOf(TataApp.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ContactsForTata2 screen = contactsScreen();
        Dialog before = ShadowDialog.getLatestDialog();
        row(screen, 0).findViewById(R.id.add_contact_button).performClick();
        // The first tap only asks the system for the permission and shows no dialog of its own.
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        assertEquals(before, ShadowDialog.getLatestDialog());
        row(screen, 0).findViewById(R.id.add_contact_button).performClick();
        // A second tap, still without the permission, shows a dialog different from the one there
        // before.
        assertNotEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void detailScreenShowsContactsErrorUntilTwoContacts() throws Exception {
        saveContacts("+39 347 123 4567");
        // Each check builds a fresh detail screen. The error is shown with one saved contact and
        // is gone after the second save.
        assertEquals(View.VISIBLE, detail().findViewById(R.id.button_error).getVisibility());
        saveContacts("+39 348 765 4321");
        assertEquals(View.GONE, detail().findViewById(R.id.button_error).getVisibility());
    }

    @Test
    public void removedContactLeavesTheDatabase() throws Exception {
        saveContacts("+39 347 123 4567", "+39 348 765 4321", "+39 349 111 2222");
        ContactsForTata2 screen = contactsScreen();
        View remove = row(screen, 0).findViewById(R.id.removecontact);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // The slot's number is read before removal so the database can be checked for it
        // afterwards.
        String removed = ((Contact) ((ListView) screen.findViewById(R.id.contact_list)).getAdapter().getItem(0)).getNumber();
        remove.performClick();
        TestSupport.idle();
        assertEquals(2, savedNumbers().size());
        // Saved numbers carry +39 while the listed number is compared without it, so the check
        // prepends +39.
        assertEquals(false, savedNumbers().contains("+39" + removed));
        // Two contacts are the fewest kept: no more removing.
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.removecontact).getVisibility());
    }

    @Test
    public void refreshWithFewerContactsKeepsTheUserOutOfThem() {
        String me = FirebaseAuth.getInstance().getUid();
        HashMap<String, HashMap<String, Object>> fetched = new HashMap<>();
        HashMap<String, Object> olga = new HashMap<>();
        olga.put("role", "owner");
        olga.put("phone", "+393480000000");
        fetched.put(me, olga);
        HashMap<String, Object> marco = new HashMap<>();
        marco.put("username", "Marco");
        marco.put("phone", "+393471234567");
        fetched.put("marco", marco);
        // With no earlier array, the user's own entry is placed at index CONTACT_NUM, one past the
        // pickable slots.
        Contact[] shown = ContactsViewUtility.initContactStructure(EnvConfig.CONTACT_NUM, fetched, null).second;
        assertEquals(me, shown[EnvConfig.CONTACT_NUM].getId());
        // When that array is passed back in as the earlier one, the returned map keeps only the
        // other contact's key and leaves the user's uid out.
        assertEquals(Collections.singleton("marco"),
                ContactsViewUtility.initContactStructure(EnvConfig.CONTACT_NUM, fetched, shown).first.keySet());
    }

    @Test
    public void contactFormSeedsThePickerWithTheNumberInTheField() {
        CountryCodePicker picker = new CountryCodePicker(TataApp.getApplication());
        picker.setDefaultCountryUsingNameCode("US");
        picker.resetToDefaultCountry();
        AppCompatEditText field = new AppCompatEditText(TataApp.getApplication());
        field.setText("2025550123");
        // The validator seeds the picker with the field's number, so with a US default,
        // "2025550123" gives "+12025550123".
        new PhoneNumberValidationUtility().ccValidatorContacts(picker, field);
        assertEquals("+12025550123", picker.getFullNumberWithPlus());
    }

    @Test
    public void removedFieldListenerHearsNoMoreText() {
        EditTextWidget field = new EditTextWidget(TataApp.getApplication());
        List<String> heard = new ArrayList<>();
        field.setAddTextChangedListener(heard::add);
        // The first listener must be detached by the removal and must not come back when a new
        // listener is set, so the later setText reaches only the new one.
        field.removeTextChangedListener();
        field.setAddTextChangedListener(text -> { });
        field.setText("+39 347 123 4567");
        assertEquals(Collections.emptyList(), heard);
    }

    @Test
    public void changedContactReplacesTheOldOne() throws Exception {
        saveContacts("+39 347 123 4567", "+39 348 765 4321");
        ContactsForTata2 screen = contactsScreen();
        View modify = row(screen, 0).findViewById(R.id.modify);
        String replaced = ((Contact) ((ListView) screen.findViewById(R.id.contact_list)).getAdapter().getItem(0)).getNumber();
        // Picking through slot 0's modify button replaces that slot's contact, so the count stays
        // at two, with the new number in and the old one gone.
        pick(screen, modify, "Anna", "+39 333 999 8888");
        List<Object> numbers = savedNumbers();
        assertEquals(2, numbers.size());
        assertEquals(true, numbers.contains("+393339998888"));
        assertEquals(false, numbers.contains("+39" + replaced));
    }
}
