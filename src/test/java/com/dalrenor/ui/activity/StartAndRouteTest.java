/*
 * Robolectric tests that open SplashScreenActivity for different user states and check which
 * screen it starts once its delay has passed. Each test first builds the state it needs through
 * TestSupport: a sign-up, an optional phone link and an optional activated device. Most tests then
 * call route, which checks that the splash waits for SPLASH_DELAY, starts exactly one screen and
 * finishes itself. The last two tests create a first splash without resuming it and move the
 * system clock by hand, then open the splash again. They check that it still starts a single,
 * correct screen when the delay passes before the device list arrives.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.dalrenor.TataApp;
import com.dalrenor.TestSupport;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TataSharedDynamicLink;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.requestListener.OnHttpCallableListener;
import com.dalrenor.service.FirebaseCallable;
import com.dalrenor.tata.R;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** A1: the splash screen routes each kind of user to the first screen after the delay. */
@RunWith(RobolectricTestRunner.class)
public class StartAndRouteTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, and every test then builds its own users and devices, so the
        // tests depend on starting from this reset.
        TestSupport.reset();
    }

    /** Launches the splash screen, checks it waits for its delay, and returns the screen it starts. */
    private Intent route(Intent launch) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        assertEquals("Tata", ((TextView) splash.findViewById(R.id.splash_name)).getText().toString());
        // Nothing may be started yet, because the splash has to hold until its delay has passed.
        assertNull("left before the delay", shadowOf(splash).getNextStartedActivity());
        // Advancing by exactly SPLASH_DELAY has to be enough for the next screen to appear; a
        // screen started any earlier would already have failed the check above.
        TestSupport.advance(Duration.ofMillis(SplashScreenActivity.SPLASH_DELAY));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("no screen started", next);
        // getNextStartedActivity hands out started intents one at a time, so a second non-null
        // intent means the splash routed twice.
        assertNull("a second screen started", shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        return next;
    }

    /**
     * The phone link decides between the add-phone route and the detail or empty routes, as the
     * tests below show.
     */
    private void signUpWithPhone() {
        TestSupport.signUp("ada@example.com", "secret123", "Ada");
        TestSupport.linkPhone("+393471234567");
    }

    @Test
    public void newUserWithSharingLinkReachesWelcomeCarryingTheLink() throws Exception {
        signUpWithPhone();
        TestSupport.activateDevice("PAD100001");
        // Registers the user on the device database with no listener, and idle lets that work run
        // before the sharing link is requested.
        TataFirebaseRepository.getInstance(TataApp.getApplication()).createUserOnFiloDeviceDB(null);
        TestSupport.idle();
        // Holds either the link or the error message, so the wait ends on either outcome; an error
        // then fails the routing below.
        AtomicReference<Object> shortLink = new AtomicReference<>();
        new FirebaseCallable().createDynamicLink("PAD100001", new OnHttpCallableListener() {
            @Override
            public void onSuccess(Object data) {
                shortLink.set(data);
            }

            @Override
            public void onFailure(Object errorMsg) {
                shortLink.set(errorMsg);
            }
        });
        TestSupport.waitFor("sharing link", () -> shortLink.get() != null);
        // With nobody signed in, the splash sees the case of someone who opens a shared link
        // without an account.
        FirebaseAuth.getInstance().signOut();

        // The short link is the data of an ACTION_VIEW intent, as when a shared link is opened.
        Intent next = route(new Intent(Intent.ACTION_VIEW, Uri.parse((String) shortLink.get())));

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The link's serial and the owner name that was used at sign-up both come through in the
        // SHARED_LINK extra.
        TataSharedDynamicLink link = next.getParcelableExtra("SHARED_LINK");
        assertEquals("PAD100001", link.getTataId());
        assertEquals("Ada", link.getOwnerName());
    }

    @Test
    public void userWithoutPhoneIsAskedForIt() {
        TestSupport.signUp("ada@example.com", "secret123", "Ada");

        // An empty intent carries no link, so only the user's own state decides the route.
        Intent next = route(new Intent());

        assertEquals(AddPhoneNumberActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void userWithPhoneAndDeviceOpensItsDetail() throws Exception {
        signUpWithPhone();
        TestSupport.activateDevice("PAD100001");

        Intent next = route(new Intent());

        assertEquals(TataDetailActivity.class.getName(), next.getComponent().getClassName());
        // TATA is the opened device, LIST_TATA holds the whole list (here only that device), and
        // JUST_OPEN is set to true.
        assertEquals("PAD100001", next.<Tata>getParcelableExtra("TATA").getSerialNumber());
        ArrayList<Tata> list = next.getParcelableArrayListExtra("LIST_TATA");
        assertEquals(1, list.size());
        assertTrue(next.getBooleanExtra("JUST_OPEN", false));
    }

    @Test
    public void userWithPhoneAndNoDeviceReachesEmpty() {
        signUpWithPhone();

        Intent next = route(new Intent());

        assertEquals(EmptyActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashOpenedAgainAfterASlowFirstLoadWaitsAndStartsOneScreen() throws Exception {
        signUpWithPhone();
        TestSupport.activateDevice("PAD100001");
        // First start: the delay passes while the device list is still on its way.
        SplashScreenActivity first = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        // Only the clock moves here; idle then runs whatever was waiting, so the delay and the
        // arrival of the list overlap.
        ShadowSystemClock.advanceBy(Duration.ofMillis(SplashScreenActivity.SPLASH_DELAY));
        TestSupport.idle();
        // Even in this order, the first instance routes once, and to the device detail.
        assertEquals(TataDetailActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // Opened again, as a notification opens it.
        Intent next = route(new Intent());

        assertEquals(TataDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashOpenedAgainForAnotherUserWaitsForThatUsersList() throws Exception {
        signUpWithPhone();
        TestSupport.activateDevice("PAD100001");
        assertEquals(TataDetailActivity.class.getName(), route(new Intent()).getComponent().getClassName());
        // Logs out through the profile's own button, and the five seconds let the sign-out settle
        // before a second user signs up.
        Robolectric.buildActivity(UserProfileActivity.class).setup().get().findViewById(R.id.logout_user_profile).performClick();
        TestSupport.advance(Duration.ofSeconds(5));
        // The second user has a phone but no device, so the correct route is the empty screen.
        TestSupport.signUp("bea@example.com", "secret123", "Bea");
        TestSupport.linkPhone("+393487654321");

        // Opened again: the delay passes while Bea's list is still on its way.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        ShadowSystemClock.advanceBy(Duration.ofMillis(SplashScreenActivity.SPLASH_DELAY));
        TestSupport.idle();
        // Reaching EmptyActivity rather than the detail screen means the splash waited for the new
        // user's list instead of reusing the first user's list.
        assertEquals(EmptyActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
