/*
 * Checks PersistenceMng's device list against what the local backend writes to the database, and
 * the callbacks its listeners get. setUp resets shared state, signs a user up, activates
 * PAD100001, then registers a recorder. The recorder turns each callback into a string holding the
 * serial and the list size after the change. The list is read back through getTataList, which
 * answers on a callback, so serials() waits for the answer. The last two tests call
 * TataFirebaseRepository directly: one loads the list a second time, and one takes the failure
 * paths of its token checks.
 */
package com.dalrenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.dalrenor.Config;
import com.dalrenor.TataApp;
import com.dalrenor.TestSupport;
import com.dalrenor.listener.OnTataListChange;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.service.FirebaseApi;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** PersistenceMng's list of the user's devices and the listeners told of its changes. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceMngTest {

    /** "+SERIAL size" for an addition, "-SERIAL size" for a removal, "clear" for logout. */
    private final List<String> changes = new ArrayList<>();

    /**
     * The size is read after the change. Adding PAD100002 to a one-device list records "+PAD100002
     * 2", and then removing PAD100001 records "-PAD100001 1".
     */
    private final OnTataListChange recorder = new OnTataListChange() {
        @Override
        public void onTataAddedInList(ArrayList<Tata> tataList, Tata tata) {
            changes.add("+" + tata.getSerialNumber() + " " + tataList.size());
        }

        @Override
        public void onTataRemoveInList(ArrayList<Tata> tataList, Tata tata) {
            changes.add("-" + tata.getSerialNumber() + " " + tataList.size());
        }

        @Override
        public void onRemoveAllTata() {
            changes.add("clear");
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signUp("ada@example.com", "secret123", "Ada");
        TestSupport.activateDevice("PAD100001");
        // Registered after the activation but before any load, so the first load itself shows up
        // as an addition.
        PersistenceMng.getInstance().addOnTataListChangeListener(recorder);
    }

    private List<String> serials() throws InterruptedException {
        AtomicReference<List<Tata>> list = new AtomicReference<>();
        // The answer may come from another thread. The AtomicReference makes it visible to the
        // waiting main thread, and null means not yet answered.
        PersistenceMng.getInstance().getTataList(list::set);
        // Waits through TestSupport because the answer needs the database read to come back to the
        // main looper.
        TestSupport.waitFor("device list", () -> list.get() != null);
        List<String> serials = new ArrayList<>();
        for (Tata tata : list.get()) {
            serials.add(tata.getSerialNumber());
        }
        return serials;
    }

    @Test
    public void loadsTheUsersDevicesAndFollowsTheirChangesInTheDatabase() throws Exception {
        // This first load also records "+PAD100001 1" in changes.
        assertEquals(List.of("PAD100001"), serials());

        // The backend writes a second device into the user's entry. Idling delivers that change,
        // which the list reports as "+PAD100002 2".
        TestSupport.activateDevice("PAD100002");
        TestSupport.idle();
        AtomicReference<Integer> disabled = new AtomicReference<>();
        // Asks the backend to disable PAD100001 for this user. The list sees that as a database
        // change and reports a removal.
        new FirebaseApi().disableTata(FirebaseAuth.getInstance().getUid(), "PAD100001", "en", new FirebaseApi.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Object jsonResponse) {
                disabled.set(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Object errorMessage) {
                disabled.set(statusCode);
            }
        });
        // The HTTP answer and the third change come back on different paths in no fixed order, so
        // both are waited for.
        TestSupport.waitFor("removal", () -> disabled.get() != null && changes.size() == 3);

        assertEquals(List.of("+PAD100001 1", "+PAD100002 2", "-PAD100001 1"), changes);
        assertEquals(List.of("PAD100002"), serials());
        // containsTata must agree with the list after the removal.
        assertFalse(PersistenceMng.getInstance().containsTata("PAD100001"));
    }

    @Test
    public void addKeepsOneEntryPerSerialAndDeleteRemovesIt() throws Exception {
        // Loads PAD100001 first, then clears the addition this load recorded, so only the steps
        // below are left in changes.
        serials();
        changes.clear();

        // Two separate objects with the same serial, to check how a repeated addition is handled.
        Tata paired = new Tata("C0:DE:00:00:10:02", "PAD100002", "C7121C329AF41E7D3FD05914C7C6E4A5", "Van");
        Tata pairedAgain = new Tata("C0:DE:00:00:10:02", "PAD100002", "C7121C329AF41E7D3FD05914C7C6E4A5", "Van");
        assertEquals(2, PersistenceMng.getInstance().addTataInList(paired).size());
        // A second addition with the same serial replaces the entry instead of adding one. The
        // size stays 2, the new object takes index 1, and the listener still records an addition.
        ArrayList<Tata> afterReplace = PersistenceMng.getInstance().addTataInList(pairedAgain);
        assertEquals(2, afterReplace.size());
        assertSame(pairedAgain, afterReplace.get(1));
        // The list now holds pairedAgain, yet deleting paired removes it, so the match is not by
        // object identity.
        assertEquals(1, PersistenceMng.getInstance().deleteTata(paired).size());
        assertFalse(PersistenceMng.getInstance().containsTata("PAD100002"));
        // Removed before the last delete, so that delete leaves no entry in changes.
        PersistenceMng.getInstance().removeOnTataListChangeListener(recorder);
        // A Tata with only a MAC address and serial, and no key or name, is enough to delete
        // PAD100001.
        PersistenceMng.getInstance().deleteTata(new Tata("C0:DE:00:00:10:01", "PAD100001", null, null));

        assertEquals(List.of("+PAD100002 2", "+PAD100002 2", "-PAD100002 1"), changes);
        // Both deletions leave getTataList answering with an empty list.
        assertEquals(List.of(), serials());
    }

    @Test
    public void devicesLoadWithTngSupportOff() throws Exception {
        // A static flag: it is restored to true in finally so later tests don't run with it off.
        Config.tatatngenabled = false;
        try {
            assertEquals(List.of("PAD100001"), serials());
        } finally {
            Config.tatatngenabled = true;
        }
    }

    @Test
    public void aSecondLoadOfTheListReachesItsOwnListener() throws Exception {
        serials();
        AtomicReference<Object> second = new AtomicReference<>();
        // A second listener on the repository, after the first load has finished, must get its own
        // answer: the one-device list.
        TataFirebaseRepository.getInstance(TataApp.getApplication()).getTataListForUser(second::set);
        TestSupport.waitFor("the second load", () -> second.get() != null);
        assertEquals(1, ((List<?>) second.get()).size());
    }

    @Test
    public void aFailedDeviceSignInReachesItsListener() throws Exception {
        TataFirebaseRepository repository = TataFirebaseRepository.getInstance(TataApp.getApplication());
        AtomicInteger failures = new AtomicInteger();
        TataFirebaseRepository.FirebaseListener listener = new TataFirebaseRepository.FirebaseListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                failures.incrementAndGet();
            }
        };
        // The backend refuses this token, which must reach onFailure once.
        repository.verifyIdToken("an expired token", listener);
        TestSupport.waitFor("the refused token", () -> failures.get() == 1);
        // Signed out, the user app has no ID token to give.
        FirebaseAuth.getInstance().signOut();
        // After sign-out there is no ID token to get, so this must fail as well, making the count
        // 2.
        repository.requireAccessToken(listener);
        TestSupport.waitFor("the missing token", () -> failures.get() == 2);
        // Runs whatever the failures posted to the main thread before the test ends.
        TestSupport.idle();
    }
}
