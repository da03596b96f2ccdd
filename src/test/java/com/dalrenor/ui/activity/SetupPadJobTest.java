/*
 * Drives the pad setup flow of SetupActivity end to end with FakePad Bluetooth peripherals and the
 * local backend: scan, found, name, three contacts, key write, and for TNG pads a second tag step.
 * setUp grants runtime permissions, signs a user up, links a phone number, signs the device app in
 * as the same user, and registers PhoneBook as the contacts provider so the contact picker can be
 * answered. Steps move on through next(), which clicks the shared continue button, and screen()
 * reports the fragment in the activation frame, which waitFor polls while Bluetooth and backend
 * work finish off the main thread. Other tests check which screen each failure leads to.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrenor.FakePad;
import com.dalrenor.TestSupport;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.fragment.ContactsFragment;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TataTag;
import com.dalrenor.service.FirebaseApi;
import com.dalrenor.ui.setupFragment.SetupActivatingFragment;
import com.dalrenor.ui.setupFragment.SetupCompleteFragment;
import com.dalrenor.ui.setupFragment.SetupErrorFragment;
import com.dalrenor.ui.setupFragment.SetupErrorFragmentTag;
import com.dalrenor.ui.setupFragment.SetupErrorNoConnFragment;
import com.dalrenor.ui.setupFragment.SetupErrorNoFindFragmentTag;
import com.dalrenor.ui.setupFragment.SetupErrorNoFindFragment;
import com.dalrenor.ui.setupFragment.SetupErrorProbKeyFragment;
import com.dalrenor.ui.setupFragment.SetupInstructionFragmentTag;
import com.dalrenor.ui.setupFragment.SetupOkFragmentTag;
import com.dalrenor.utilities.LocalDBUtility;
import com.dalrenor.ui.setupFragment.SetupOkFragment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.solvano.corebt.HardwareType;
import com.solvano.corebt.connection.BTConnectionManager;
import com.solvano.corebt.connection.DeviceBT;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localbackend.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class SetupPadJobTest {

    String uid;
    SetupActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted up front so the setup steps do not stop at requests; the
        // services-screen test denies location again itself.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_CONTACTS);
        uid = TestSupport.signUp("anna@example.com", "secret12", "Anna");
        TestSupport.linkPhone("+393401234567");
        // As sign-in does: the device app signed in as the same user.
        TataFirebaseRepository repository = TataFirebaseRepository.getInstance(app);
        // Signs the second Firebase app in as the same user; the wait polls that app's own auth
        // until it holds a user, since the sign-in finishes asynchronously.
        repository.createUserOnFiloDeviceDB(null);
        TestSupport.waitFor("the device app's sign-in", () -> FirebaseAuth.getInstance(repository.getDeviceApp()).getCurrentUser() != null);
        // PhoneBook answers queries on the contacts authority, so the contact URIs returned by the
        // picker resolve in this test.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    Fragment screen() {
        // The activation frame hosts the current step, so its fragment class tells which screen is
        // showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.activation_frame);
    }

    void next() {
        // Every step continues with the same button id, so one helper advances any screen; the
        // idle lets the fragment change commit.
        activity.findViewById(R.id.button_active5).performClick();
        TestSupport.idle();
    }

    /** Opens the setup screen and goes from the instructions to the scan. */
    void startScan() {
        activity = Robolectric.buildActivity(SetupActivity.class, new Intent()).setup().get();
        next();
    }

    /**
     * Sets the pad up from the scan through its name and three contacts, and leaves on the next
     * screen.
     */
    void setUpPad(FakePad pad) throws Exception {
        startScan();
        // Advertising makes the fake pad visible to the running scan; the found screen appears
        // only after that.
        pad.advertise();
        TestSupport.waitFor("the found screen", () -> screen() instanceof SetupOkFragment);
        next();
        ((EditText) activity.findViewById(R.id.edit_name)).setText("Leo");
        next();
        TestSupport.waitFor("the contacts screen", () -> screen() instanceof ContactsFragment);
        // Three distinct slots and contact ids fill the contacts screen before the last next()
        // sends it on.
        pickContact(0, "1", "Nonna", "+39 347 123 4567");
        pickContact(1, "2", "Zio", "+39 347 765 4321");
        pickContact(2, "3", "Papa", "+39 333 111 2222");
        next();
    }

    @Test
    public void setsUpAPad() throws Exception {
        FakePad pad = new FakePad("C0:DE:00:00:10:01", HardwareType.PAD).serial("PAD100001").battery(87).firmware("2.4.1");
        setUpPad(pad);
        // The key write and the battery and firmware reads all arrive over Bluetooth in no fixed
        // order, so one condition waits for all three.
        TestSupport.waitFor("the key written, battery and firmware read", () -> pad.writtenKey() != null
                && activity.getTata().getBattery() == 87 && "2.4.1".equals(activity.getTata().getFirmware()));
        // The written key is compared with a fixed expected value for this serial.
        assertEquals("542BD1F3DD86244D169061F2436D0510", pad.writtenKey());
        assertTrue(screen() instanceof SetupCompleteFragment);
        next();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TataDetailActivity.class.getName(), detail.getComponent().getClassName());
        Tata paired = detail.getParcelableExtra("TATA");
        assertEquals("Leo", paired.getName());
        assertEquals(87, paired.getBattery());
        assertEquals("2.4.1", paired.getFirmware());
        assertTrue(PersistenceMng.getInstance().containsTata("PAD100001"));
        // The secondary database lists the pad under the signed-up user, so the pairing was
        // recorded remotely and not only in PersistenceMng.
        assertNotNull(FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))
                .getReference("user2tata/" + uid + "/tataList/PAD100001").readNow());
    }

    @Test
    public void setsUpATngPadAndItsTag() throws Exception {
        FakePad pad = new FakePad("C0:DE:00:00:30:01", HardwareType.PAD).serial("TNG300001");
        FakePad tag = new FakePad("C0:DE:00:00:30:02", HardwareType.TAG).serial("TAG300001");
        setUpPad(pad);
        // For this serial, contacts lead to the tag instructions instead of straight to the
        // complete screen as in setsUpAPad.
        assertTrue(screen() instanceof SetupInstructionFragmentTag);
        next();
        tag.advertise();
        TestSupport.waitFor("the tag found screen", () -> screen() instanceof SetupOkFragmentTag);
        TestSupport.waitFor("the tag's key written", () -> tag.writtenKey() != null);
        assertEquals("14FBE0974060DF57CC25D772C760BA0C", tag.writtenKey());
        // The tag's MAC address is saved in shared preferences under a name built from the pad
        // serial, "TAG_DATA_" followed by TNG300001.
        assertEquals("C0:DE:00:00:30:02", LocalDBUtility.getDataOnSharedPreference(new String[]{"tag_mac_address"}, "TAG_DATA_TNG300001").get("tag_mac_address"));
        next();
        assertTrue(screen() instanceof SetupCompleteFragment);
        next();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TataDetailActivity.class.getName(), detail.getComponent().getClassName());
        Tata paired = detail.getParcelableExtra("TATA");
        assertEquals("TAG300001", paired.getTag().getSerialNumber());
        assertEquals("TAG300001", FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))
                .getReference("tataList/TNG300001/clearData/tataTag/tag_sn").readNow());
    }

    @Test
    public void aTagReadFromThePhonesStoreIsWatched() {
        HashMap<String, String> stored = new HashMap<>();
        stored.put("tag_id", "TAG300001");
        stored.put("tag_key", "14FBE0974060DF57CC25D772C760BA0C");
        stored.put("tag_mac_address", "C0:DE:00:00:30:02");
        // Stores tag data under the same preference name setup uses, so the Tata built below picks
        // it up through getTag().
        LocalDBUtility.saveOnSharedPreference(stored, "TAG_DATA_TNG300001");
        Tata tata = new Tata("C0:DE:00:00:30:01", "TNG300001", "A3307A6081F86D845858FD3B6A7A3F1E", "Leo");
        tata.setIsCorrectlyPaired(1);
        TataTag tag = tata.getTag();
        tag.setBleStatus(1);
        // Setting the tag's BLE status feeds back into the owning Tata's private tagStatus field,
        // read here by reflection.
        assertEquals(Integer.valueOf(1), ReflectionHelpers.getField(tata, "tagStatus"));
    }

    @Test
    public void anEmptyTrackerListInTheActivationAnswerReadsAsNoTracker() throws Exception {
        // An empty existsDongle array parses to an empty list rather than null.
        assertEquals(List.of(), new FirebaseApi().parserHaveDongleResponse(new JSONObject("{\"existsDongle\":[]}")));
    }

    @Test
    public void aTagTheBackendDoesNotKnowAndATagNotFoundShowTheTagErrors() throws Exception {
        setUpPad(new FakePad("C0:DE:00:00:30:01", HardwareType.PAD).serial("TNG300001"));
        next();
        // A serial the backend does not know: the tag error screen appears and no key is ever
        // written to it.
        FakePad stranger = new FakePad("C0:DE:00:00:99:02", HardwareType.TAG).serial("TAG999999");
        stranger.advertise();
        TestSupport.waitFor("the tag error screen", () -> screen() instanceof SetupErrorFragmentTag);
        assertEquals(null, stranger.writtenKey());
        next();
        assertTrue(screen() instanceof SetupInstructionFragmentTag);
        next();
        // After the retry, 41 seconds pass with no tag advertising, which leads to the tag
        // not-found screen.
        TestSupport.advance(Duration.ofSeconds(41));
        assertTrue(screen() instanceof SetupErrorNoFindFragmentTag);
    }

    @Test
    public void aClearedNameCannotBeSent() throws Exception {
        startScan();
        new FakePad("C0:DE:00:00:10:01", HardwareType.PAD).serial("PAD100001").advertise();
        TestSupport.waitFor("the found screen", () -> screen() instanceof SetupOkFragment);
        next();
        ((EditText) activity.findViewById(R.id.edit_name)).setText("Leo");
        ((EditText) activity.findViewById(R.id.edit_name)).setText("");
        assertFalse(activity.findViewById(R.id.button_active5).isEnabled());
    }

    @Test
    public void theServiceScreenAsksLocationOnceAndContinuesOnlyWithPolicyAccess() {
        Application app = RuntimeEnvironment.getApplication();
        // Denying location sends the services step down its permission request path.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        activity = Robolectric.buildActivity(SetupActivity.class, new Intent()).setup().get();
        activity.chooseFragment(SetupActivity.FRAGMENT_SERVICE_TO_ENABLE);
        activity.findViewById(R.id.button_active2).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only fine location is asked for, even though background location is denied too.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
        // The same request object still being the latest shows the denial did not cause a second
        // request; the button stays usable.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.findViewById(R.id.button_active2).isEnabled());

        // Everything but notification policy access is ready; the user opens its dialog and dismisses it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((PowerManager) app.getSystemService(Application.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.chooseFragment(SetupActivity.FRAGMENT_SERVICE_TO_ENABLE);
        activity.findViewById(R.id.button_active4).performClick();
        ShadowAlertDialog.getLatestDialog().dismiss();
        // Dismissing the policy dialog without granting access keeps continue disabled.
        assertFalse(activity.findViewById(R.id.button_active5).isEnabled());
    }

    @Test
    public void noPadInRangeShowsNotFound() {
        startScan();
        // With nothing advertising, 41 seconds of clock is enough for the scan to give up on the
        // not-found screen.
        TestSupport.advance(Duration.ofSeconds(41));
        assertTrue(screen() instanceof SetupErrorNoFindFragment);
    }

    @Test
    public void aSerialTheBackendDoesNotKnowShowsTheErrorScreen() throws Exception {
        FakePad pad = new FakePad("C0:DE:00:00:99:01", HardwareType.PAD).serial("PAD999999");
        startScan();
        pad.advertise();
        TestSupport.waitFor("the error screen", () -> screen() instanceof SetupErrorFragment);
        assertEquals(null, pad.writtenKey());
    }

    @Test
    public void aPadOfAnotherUserIsRefusedAndLeftOutOfTheNextScan() throws Exception {
        TestSupport.activateDevice("PAD100002");
        // The pad is activated for the first account, then a second account signs up and is the
        // one running setup.
        TestSupport.signUp("bruno@example.com", "secret12", "Bruno");
        FakePad pad = new FakePad("C0:DE:00:00:10:02", HardwareType.PAD).serial("PAD100002");
        startScan();
        pad.advertise();
        TestSupport.waitFor("the already-paired screen", () -> screen() instanceof SetupErrorProbKeyFragment);
        next();
        // Two clicks lead from the already-paired error back to a new scan.
        next();
        pad.advertise();
        TestSupport.idle();
        // The same pad advertising again does not move the scan on: it stays on the activating
        // screen with the looking text, so the refused pad is skipped.
        assertTrue(screen() instanceof SetupActivatingFragment);
        assertEquals(activity.getString(R.string.tata_looking_for),
                ((TextView) activity.findViewById(R.id.find_tata_text)).getText().toString());
    }

    @Test
    public void withoutTheBackendTheNoConnectionScreenShows() throws Exception {
        FakePad pad = new FakePad("C0:DE:00:00:10:01", HardwareType.PAD).serial("PAD100001");
        // Stopping the backend before the scan makes the serial lookup fail, which leads to the
        // no-connection screen.
        LocalBackend.stop();
        startScan();
        pad.advertise();
        TestSupport.waitFor("the no-connection screen", () -> screen() instanceof SetupErrorNoConnFragment);
    }

    @Test
    public void aKnownPadWithoutItsKeyDoesNotStallTheCommandQueue() throws Exception {
        FakePad pad = new FakePad("C0:DE:00:00:10:01", HardwareType.PAD).serial("PAD100001").battery(55).firmware("2.4.1");
        // A null key stands for a pad known to the app whose key was never stored.
        Tata tata = new Tata("C0:DE:00:00:10:01", "PAD100001", null, "Leo");
        // Connects through BTConnectionManager directly, without the setup screens; the battery
        // and firmware reads still complete and no key is written.
        BTConnectionManager.getInstance(RuntimeEnvironment.getApplication(), new DeviceBT[]{tata})
                .connectDeviceWithMac(tata.getMacAddress(), HardwareType.PAD);
        TestSupport.waitFor("the battery and firmware read", () -> tata.getBattery() == 55 && "2.4.1".equals(tata.getFirmware()));
        assertEquals(null, pad.writtenKey());
    }

    /** Picks a contact of the phone book into the given slot of the contacts screen. */
    private void pickContact(int slot, String id, String name, String number) throws Exception {
        // The row must exist before the pick, because the result URI is resolved against PhoneBook
        // right after.
        PhoneBook.add(id, name, number);
        ContactsFragment contacts = (ContactsFragment) screen();
        ListView list = contacts.getView().findViewById(R.id.contact_list);
        // Building the row view for the slot through the adapter gives the test that slot's add
        // button to click.
        list.getAdapter().getView(slot, null, list).findViewById(R.id.add_contact_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the picker with a contacts URI ending in the contact id, which PhoneBook.query
        // reads as its last path segment.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
        // The contact is loaded asynchronously after the result, so the slot is polled until it
        // holds one.
        TestSupport.waitFor("contact " + name, () -> contacts.getContactList().get(slot) != null);
    }

    /** The phone's contacts app: one row per picked contact. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static so rows added by the test are seen by the provider instance Robolectric creates;
         * adding the same id again replaces the row.
         */
        private static final Map<String, String[]> ROWS = new HashMap<>();

        static void add(String id, String name, String number) {
            ROWS.put(id, new String[]{id, name, number});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns come from the caller's projection, and the stored id, name and number are
            // added as one row in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            // An unknown id gives an empty cursor rather than null.
            String[] row = ROWS.get(uri.getLastPathSegment());
            if (row != null) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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
}
