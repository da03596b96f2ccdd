/*
 * Tests the device management screens against the local backend: renaming, removing, tag and
 * tracker details, and the tutorial dialog. Helpers build state in order: own() activates and
 * names a device, loadList() reads the user's device list through PersistenceMng, detail() opens
 * the detail screen for the first device, and settings() follows its settings button. next()
 * launches whatever activity the previous one started after checking its class, so a test walks
 * from screen to screen as a user would. deviceData() reads the secondary database under tataList,
 * which is how the tests check what each screen wrote or removed.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalrenor.TataApp;
import com.dalrenor.TestSupport;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.service.FirebaseApi;
import com.dalrenor.tata.R;
import com.dalrenor.trackimo.DetailTrackisafeSpec;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localbackend.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class ManageDeviceJobTest {

    /**
     * Tracker id reported to the backend as paired with the device; the tracker screen must show
     * it unchanged.
     */
    private static final String TRACKER = "351234560010035";

    @Before
    public void setUp() throws Exception {
        // Reset before sign-up, so each test starts with one account and no devices.
        TestSupport.reset();
        TestSupport.signUp("olga@example.com", "secret123", "Olga");
    }

    /** Activates a device for the user and names it, as setup does. */
    private static void own(String serial, String name) throws Exception {
        TestSupport.activateDevice(serial);
        repository().updateTataName(serial, name, "owner", null);
        // Idling lets the main-thread callbacks of the rename run before the test reads the list.
        TestSupport.idle();
    }

    private static TataFirebaseRepository repository() {
        return TataFirebaseRepository.getInstance(TataApp.getApplication());
    }

    private static Object deviceData(String path) {
        // readNow reads the path synchronously; a null result means nothing is stored there, which
        // is how removals are checked.
        return repository().getSecondaryDB().getReference("tataList/" + path).readNow();
    }

    private static ArrayList<Tata> loadList() throws Exception {
        // getTataList answers through a callback that may come later and on another thread, so the
        // result goes into an AtomicReference that waitFor polls. A copy is returned as an
        // ArrayList because the intent extras need that type.
        AtomicReference<List<Tata>> list = new AtomicReference<>();
        PersistenceMng.getInstance().getTataList(list::set);
        TestSupport.waitFor("device list", () -> list.get() != null);
        return new ArrayList<>(list.get());
    }

    private static TataDetailActivity detail(ArrayList<Tata> list) {
        Intent intent = new Intent(TataApp.getApplication(), TataDetailActivity.class);
        // "TATA" carries the shown device and "LIST_TATA" the whole list, the same keys that
        // tataOf reads back from intents the screens start.
        intent.putExtra("TATA", list.get(0));
        intent.putParcelableArrayListExtra("LIST_TATA", list);
        TataDetailActivity detail = Robolectric.buildActivity(TataDetailActivity.class, intent).setup().get();
        TestSupport.idle();
        return detail;
    }

    /** The settings screen of the first device, opened from the detail screen. */
    private static DetailTataSpec settings() throws Exception {
        TataDetailActivity detail = detail(loadList());
        detail.findViewById(R.id.tata_setting).performClick();
        // Unlike next(), this takes the started intent without checking its class, so it relies on
        // the settings button opening DetailTataSpec.
        return Robolectric.buildActivity(DetailTataSpec.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        // Comparing class names makes a wrong destination fail here instead of in a later cast or
        // lookup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Confirms the dialog on screen, then waits for the answer's dialog and confirms it too. */
    private static AlertDialog confirmAndWaitForAnswer() throws Exception {
        // The question dialog is kept so the wait below can tell the answer dialog from it by
        // identity.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the backend's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the answer is what lets the screen move on, so the result dialog is clicked
        // too, then the main looper is idled.
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        return answer;
    }

    private static Tata tataOf(Intent intent) {
        return intent.getParcelableExtra("TATA");
    }

    @Test
    public void renameWritesNewNameToListAndDatabase() throws Exception {
        own("PAD100001", "Car");
        DetailTataSpec spec = settings();
        ((EditText) spec.findViewById(R.id.edit_name)).setText("Family car");
        // Going back saves the edited name and starts the detail screen with the renamed device in
        // its intent.
        spec.onBackPressed();
        assertEquals("Family car", tataOf(shadowOf(spec).getNextStartedActivity()).getName());
        // The database write lands after a delay that three seconds of clock covers; the list read
        // afterwards shows the same name.
        TestSupport.advance(Duration.ofSeconds(3));
        assertEquals("Family car", deviceData("PAD100001/clearData/name"));
        assertEquals("Family car", loadList().get(0).getName());
    }

    @Test
    public void clearedNameKeepsTheOldOne() throws Exception {
        own("PAD100001", "Car");
        DetailTataSpec spec = settings();
        ((EditText) spec.findViewById(R.id.edit_name)).setText("");
        spec.onBackPressed();
        TestSupport.advance(Duration.ofSeconds(3));
        // An empty name is not written: the stored name stays the one set in own().
        assertEquals("Car", deviceData("PAD100001/clearData/name"));
    }

    @Test
    public void removedDeviceLeavesTheListAndTheNextOneShows() throws Exception {
        own("PAD100001", "Car");
        own("PAD100002", "Van");
        DetailTataSpec spec = settings();
        // Which device the settings screen shows depends on list order, so the serial is read from
        // the screen instead of assumed.
        String removed = spec.getTata().getSerialNumber();
        spec.findViewById(R.id.disableTata).performClick();
        confirmAndWaitForAnswer();
        TataDetailActivity detail = next(spec, TataDetailActivity.class);
        assertEquals(1, detail.getListTata().size());
        String kept = detail.getTata().getSerialNumber();
        // The kept device is whichever one was not removed; for example, removing PAD100001 must
        // leave PAD100002.
        assertEquals(removed.equals("PAD100001") ? "PAD100002" : "PAD100001", kept);
        // Null at the device's root path means its whole record was deleted, not just part of it.
        assertNull(deviceData(removed));
        assertEquals(1, loadList().size());
        assertEquals(kept, loadList().get(0).getSerialNumber());
    }

    @Test
    public void removingTheLastDeviceShowsTheEmptyScreen() throws Exception {
        own("PAD100001", "Car");
        DetailTataSpec spec = settings();
        spec.findViewById(R.id.disableTata).performClick();
        confirmAndWaitForAnswer();
        // With no devices left, the screen after removal is EmptyActivity rather than a detail
        // screen.
        next(spec, EmptyActivity.class);
        assertEquals(0, loadList().size());
    }

    @Test
    public void deviceAlreadyRemovedElsewhereStillLeavesTheScreen() throws Exception {
        own("PAD100001", "Car");
        DetailTataSpec spec = settings();
        AtomicReference<Integer> gone = new AtomicReference<>();
        // Removes the device through the API directly, as another phone would. Both callbacks
        // store the code, so the wait ends whether the call succeeds or fails.
        new FirebaseApi().disableTata(FirebaseAuth.getInstance().getUid(), "PAD100001", "en", new FirebaseApi.ResponseListener() {
            @Override
            public void onSuccess(int code, Object obj) {
                gone.set(code);
            }

            @Override
            public void onFailure(int code, Object obj) {
                gone.set(code);
            }
        });
        TestSupport.waitFor("removal elsewhere", () -> gone.get() != null);
        spec.findViewById(R.id.disableTata).performClick();
        AlertDialog answer = confirmAndWaitForAnswer();
        // The backend's not-found text is shown as it is, and the screen still leaves for the
        // empty screen below.
        assertEquals("Tata not found among the user's devices",
                ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
        next(spec, EmptyActivity.class);
    }

    @Test
    public void tagDetailsShowTheTagOfTheTngPad() throws Exception {
        own("TNG300001", "Bus");
        AtomicReference<Integer> associated = new AtomicReference<>();
        // The tag is associated through the API directly; as above, either callback ends the wait.
        new FirebaseApi().associateTataTag(FirebaseAuth.getInstance().getUid(), "TNG300001", "TAG300001", new FirebaseApi.ResponseListener() {
            @Override
            public void onSuccess(int code, Object obj) {
                associated.set(code);
            }

            @Override
            public void onFailure(int code, Object obj) {
                associated.set(code);
            }
        });
        TestSupport.waitFor("tag association", () -> associated.get() != null);
        Tata pad = loadList().get(0);
        // Polls the same object loadList returned, so the tag reaches it after the list itself was
        // delivered.
        TestSupport.waitFor("the pad's tag", () -> pad.getTag() != null);
        TataDetailActivity detail = detail(loadList());
        detail.findViewById(R.id.tag_icon_img).performClick();
        DetailTagSpec tag = next(detail, DetailTagSpec.class);
        assertEquals("TAG300001", ((TextView) tag.findViewById(R.id.serialnumbervalue)).getText().toString());
        assertEquals("C0:DE:00:00:30:02", ((TextView) tag.findViewById(R.id.macaddressvalue)).getText().toString());
        // The dash placeholder shows because no battery level has been read from the tag.
        assertEquals("- - -", ((TextView) tag.findViewById(R.id.batteryLevelValue)).getText().toString());
    }

    @Test
    public void settingsOfATngPadPendingSharingOpen() throws Exception {
        own("TNG300001", "Bus");
        ArrayList<Tata> list = loadList();
        Intent intent = new Intent(TataApp.getApplication(), DetailTataSpec.class).putExtra("TATA", list.get(0))
                .putParcelableArrayListExtra("LIST_TATA", list).putExtra("sharingPending", true);
        DetailTataSpec spec = Robolectric.buildActivity(DetailTataSpec.class, intent).setup().get();
        assertEquals("TNG300001", ((TextView) spec.findViewById(R.id.serialnumbervalue)).getText().toString());
    }

    @Test
    public void tngTutorialClosesOnlyWithItsButton() throws Exception {
        own("TNG300001", "Bus");
        TataDetailActivity detail = detail(loadList());
        detail.findViewById(R.id.tng_info_button).performClick();
        TestSupport.idle();
        DialogFragment tutorial = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("TNG_TUTORIAL");
        Dialog dialog = tutorial.getDialog();
        // A back press must leave the tutorial showing; only its own button closes it.
        dialog.onBackPressed();
        assertEquals(true, dialog.isShowing());
        dialog.findViewById(R.id.tata_tng_tutorial_alarm_button).performClick();
        TestSupport.idle();
        assertEquals(false, dialog.isShowing());
    }

    @Test
    public void trackerDetailsShowItAndRemovingEndsTheAssociation() throws Exception {
        own("PAD100004", "Car");
        // The backend records the tracker as paired with this device, and the idle lets the app
        // take in that change before the screens open.
        LocalBackend.reportTrackerPaired("PAD100004", TRACKER);
        TestSupport.idle();
        DetailTataSpec spec = settings();
        spec.findViewById(R.id.detail_goto_trackisafe_layout).performClick();
        DetailTrackisafeSpec tracker = next(spec, DetailTrackisafeSpec.class);
        assertEquals(TRACKER, ((TextView) tracker.findViewById(R.id.trackisafe_imei_value)).getText().toString());
        assertEquals("60%", ((TextView) tracker.findViewById(R.id.batteryLevelValue)).getText().toString());

        tracker.findViewById(R.id.trackisafe_remove).performClick();
        confirmAndWaitForAnswer();
        Intent back = shadowOf(tracker).getNextStartedActivity();
        assertEquals(TataDetailActivity.class.getName(), back.getComponent().getClassName());
        // The intent back to the detail screen carries the device with no tracker, and both
        // database paths for the pairing are gone.
        assertNull(tataOf(back).getTrackisafe());
        assertNull(deviceData("PAD100004/clearData/haveDongle"));
        assertNull(deviceData("PAD100004/userList"));
    }
}
