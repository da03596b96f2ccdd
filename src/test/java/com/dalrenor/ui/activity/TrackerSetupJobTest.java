/*
 * Drives the tracker setup screens end to end under Robolectric, with LocalBackend standing in for
 * the server. open activates a pad, loads the user's devices through PersistenceMng and starts
 * TBabySetupActivity with them. Each test then enters an IMEI, triggers backend answers and checks
 * which fragment fills the activation frame. The last two tests instead reuse a SetupPadJobTest,
 * whose setUp runs before every test here, to walk through a pad's first setup when the pad comes
 * with its tracker. Each LocalBackend call is followed by TestSupport.idle or advance so the
 * screens react before the asserts.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalrenor.FakePad;
import com.dalrenor.TestSupport;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.trackimo.SetupTrackimoActivatingFragment;
import com.dalrenor.trackimo.SetupTrackimoInstructionFragment;
import com.dalrenor.trackimo.SetupTrackimoSuccessFragment;
import com.dalrenor.ui.setupFragment.SetupCompleteFragment;
import com.dalrenor.ui.tbabyfragment.TBabySetupEmailSentFragment;
import com.dalrenor.ui.tbabyfragment.TBabySetupInsertImeiFragment;
import com.dalrenor.ui.tbabyfragment.TBabySetupStartTrackimoActivation;
import com.dalrenor.ui.tbabyfragment.TBabySetupTataErrorFragment;
import com.dalrenor.ui.tbabyfragment.TBabySetupTrackimoActivating;
import com.dalrenor.ui.tbabyfragment.TBabySetupTrackimoCompleted;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.solvano.corebt.HardwareType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localbackend.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class TrackerSetupJobTest {

    /**
     * Shared fixture: its setUp prepares every test, and its screen, next and activity serve the
     * first-setup tests.
     */
    private final SetupPadJobTest setup = new SetupPadJobTest();
    /**
     * Set only by open, so the first-setup tests leave this and activity null.
     */
    private ActivityController<TBabySetupActivity> controller;
    private TBabySetupActivity activity;

    @Before
    public void setUp() throws Exception {
        // Delegates to SetupPadJobTest's preparation, so both classes start their tests from the
        // same state.
        setup.setUp();
    }

    /** Opens the tracker setup, as the pad's detail page does, for a pad the user owns. */
    private void open(String serial) throws Exception {
        // The pad is activated before the list is read, so the list can hold it.
        TestSupport.activateDevice(serial);
        List<List<Tata>> loaded = new ArrayList<>();
        // The list arrives through a callback, possibly later, so it is collected and waited for,
        // and only the first delivery is used.
        PersistenceMng.getInstance().getTataList(true, loaded::add);
        TestSupport.waitFor("the user's devices", () -> !loaded.isEmpty());
        ArrayList<Tata> devices = new ArrayList<>(loaded.get(0));
        Intent intent = new Intent();
        // The first device is passed as the one to set up, with the whole list alongside it.
        intent.putExtra("TATA", devices.get(0));
        intent.putParcelableArrayListExtra("LIST_TATA", devices);
        // setup() takes the activity through create, start and resume, so screen() finds the first
        // fragment at once.
        controller = Robolectric.buildActivity(TBabySetupActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * The tests identify the current step by the type of the fragment returned here.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.tbaby_activation_frame);
    }

    /**
     * Types the IMEI, presses continue, then waits until the loading panel is gone or hidden,
     * which marks the backend's answer as handled.
     */
    private void enterImei(String imei) throws Exception {
        ((EditText) activity.findViewById(R.id.edit_imei)).setText(imei);
        activity.findViewById(R.id.button_continue).performClick();
        TestSupport.waitFor("the answer to " + imei, () -> activity.findViewById(R.id.loadingPanel) == null
                || activity.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
    }

    /**
     * Idling after the click lets the fragment transaction run before the caller asserts on
     * screen().
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    @Test
    public void addsATrackerConfirmedByEmail() throws Exception {
        open("PAD100001");
        enterImei("351234560010019");
        assertTrue(screen() instanceof TBabySetupEmailSentFragment);
        // Done stays disabled until the backend reports the emailed confirmation.
        assertFalse(activity.findViewById(R.id.button_done).isEnabled());
        // Simulates the user confirming the association from the email.
        LocalBackend.confirmTrackerAssociation("PAD100001", "351234560010019");
        TestSupport.idle();
        click(R.id.button_done);
        assertTrue(screen() instanceof TBabySetupStartTrackimoActivation);
        click(R.id.button_continue);
        assertTrue(screen() instanceof TBabySetupTrackimoActivating);
        // Simulates the tracker reporting that it paired, which moves the activating screen on to
        // the completed one.
        LocalBackend.reportTrackerPaired("PAD100001", "351234560010019");
        TestSupport.idle();
        assertTrue(screen() instanceof TBabySetupTrackimoCompleted);
        click(R.id.button_continue);
        // The last continue opens the detail page, whose Tata must now carry the tracker's IMEI.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TataDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("351234560010019", ((Tata) detail.getParcelableExtra("TATA")).getTrackisafe().getImei());
    }

    @Test
    public void backOnTheConnectingScreenLeavesItWithoutItsTimeout() throws Exception {
        open("PAD100001");
        enterImei("351234560010019");
        LocalBackend.confirmTrackerAssociation("PAD100001", "351234560010019");
        TestSupport.idle();
        click(R.id.button_done);
        click(R.id.button_continue);
        assertTrue(screen() instanceof TBabySetupTrackimoActivating);
        // Back from the activating screen returns to IMEI entry.
        activity.onBackPressed();
        assertTrue(screen() instanceof TBabySetupInsertImeiFragment);
        // Advancing 61 seconds lets any timer the activating screen started fire; the screen must
        // not move.
        TestSupport.advance(Duration.ofSeconds(61));
        assertTrue(screen() instanceof TBabySetupInsertImeiFragment);
    }

    @Test
    public void closingTheSetupWhileTheImeiIsCheckedDoesNotCrash() throws Exception {
        open("PAD100001");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Any exception thrown on any thread is collected rather than ending the run, and the
        // previous handler is restored in finally so later tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ((EditText) activity.findViewById(R.id.edit_imei)).setText("351234560010019");
            // The continue click, back press and teardown happen before the backend answers the
            // IMEI check.
            activity.findViewById(R.id.button_continue).performClick();
            activity.onBackPressed();
            controller.pause().stop().destroy();
            // The stored association proves the check finished after the activity was destroyed.
            DatabaseReference association = FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))
                    .getReference("associations/PAD100001");
            TestSupport.waitFor("the association stored", () -> association.readNow() != null);
            // The pause gives callbacks on other threads time to arrive; idle then runs those
            // posted to the main thread.
            Thread.sleep(500);
            TestSupport.idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Lists are compared so that a failure prints the collected exceptions.
        assertEquals(new ArrayList<Throwable>(), new ArrayList<>(crashes));
    }

    @Test
    public void anUnknownImeiIsRefusedOnItsScreen() throws Exception {
        open("PAD100001");
        enterImei("359999999999999");
        assertTrue(screen() instanceof TBabySetupInsertImeiFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tbaby_start_error_imei).getVisibility());
        // A refused IMEI must leave no association stored for the pad.
        assertEquals(null, FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))
                .getReference("associations/PAD100001").readNow());
    }

    @Test
    public void aPadThatCannotTakeATrackerShowsTheErrorScreen() throws Exception {
        // PAD100002 is answered as unable to take a tracker, which shows the error screen; retry
        // goes back to IMEI entry.
        open("PAD100002");
        enterImei("351234560010019");
        assertTrue(screen() instanceof TBabySetupTataErrorFragment);
        click(R.id.button_retry);
        assertTrue(screen() instanceof TBabySetupInsertImeiFragment);
    }

    @Test
    public void setsUpAPadSoldWithItsTracker() throws Exception {
        // This pad, sold with its tracker, gets the tracker steps inside its first setup.
        setup.setUpPad(new FakePad("C0:DE:00:00:10:04", HardwareType.PAD).serial("PAD100004"));
        assertTrue(setup.screen() instanceof SetupTrackimoInstructionFragment);
        setup.next();
        assertTrue(setup.screen() instanceof SetupTrackimoActivatingFragment);
        // Pairing reported by the backend moves the activating step to success without user input.
        LocalBackend.reportTrackerPaired("PAD100004", "351234560010035");
        TestSupport.idle();
        assertTrue(setup.screen() instanceof SetupTrackimoSuccessFragment);
        setup.next();
        assertTrue(setup.screen() instanceof SetupCompleteFragment);
    }

    @Test
    public void backWhileTheTrackerPairsEndsTheWaitForGood() throws Exception {
        setup.setUpPad(new FakePad("C0:DE:00:00:10:04", HardwareType.PAD).serial("PAD100004"));
        setup.next();
        assertTrue(setup.screen() instanceof SetupTrackimoActivatingFragment);
        // Two back presses a second apart leave the activating step.
        setup.activity.onBackPressed();
        TestSupport.advance(Duration.ofSeconds(1));
        setup.activity.onBackPressed();
        // The fragment shown now is kept so assertSame detects any later replacement, even by a
        // new instance of the same type.
        Fragment shown = setup.screen();
        LocalBackend.reportTrackerPaired("PAD100004", "351234560010035");
        // A late pairing report and 61 seconds of timers must not bring any screen back.
        TestSupport.advance(Duration.ofSeconds(61));
        assertSame(shown, setup.screen());
    }
}
