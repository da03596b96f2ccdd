/*
 * Exercises device sharing end to end against a local backend. An owner account signs up,
 * activates a pad, names it, and creates invitation links through the app's callable. A second
 * account accepts a link either through the callable directly or by opening it through the splash
 * screen. The helpers read what the backend stores (the device's sharedLink map and the per-user
 * user2tata entry) and navigate from the device detail screen through its settings to the sharing
 * screen. The tests follow invitation status from pending to active or cancelled, check the
 * dialogs tagged ACCEPT_SHARING and CONNECT_TATA_INSHARING, and check that a SharedLink survives
 * parceling.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalrenor.TataApp;
import com.dalrenor.TestSupport;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.SharedLink;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import localbackend.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class SharingJobTest {

    private static final String SERIAL = "PAD100001";
    private static final String OWNER = "olga@example.com";
    private static final String PASSWORD = "secret123";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signUp(OWNER, PASSWORD, "Olga");
        TestSupport.activateDevice(SERIAL);
        // Gives the device a name with the owner role, so it appears as an owned, set-up device in
        // the lists the tests load.
        repository().updateTataName(SERIAL, "Car", "owner", null);
        TestSupport.idle();
    }

    private static TataFirebaseRepository repository() {
        return TataFirebaseRepository.getInstance(TataApp.getApplication());
    }

    private static Object deviceData(String path) {
        // Reads the secondary database at the given path; the tests expect null where nothing is
        // stored there.
        return repository().getSecondaryDB().getReference(path).readNow();
    }

    /** The one invitation of the device, as the backend stores it. */
    private static Map<?, ?> invitation() {
        // Asserts there is exactly one link, so tests that create two invitations read the pending
        // list instead of calling this.
        Map<?, ?> links = (Map<?, ?>) deviceData("tataList/" + SERIAL + "/sharedLink");
        assertEquals(1, links.size());
        return (Map<?, ?>) links.values().iterator().next();
    }

    private static Map<?, ?> entryOf(String uid) {
        return (Map<?, ?>) deviceData("user2tata/" + uid + "/tataList/" + SERIAL);
    }

    /**
     * Wraps a callback-style callable in a blocking call: whichever listener method fires sets the
     * reference, and waitFor spins until it is non-null.
     */
    private static Object call(Consumer<OnHttpCallableListener> call) throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        call.accept(new OnHttpCallableListener() {
            @Override
            public void onSuccess(Object result) {
                answer.set(result);
            }

            @Override
            public void onFailure(Object error) {
                // A failure is stored as text starting with "failed: ", so a failing callable
                // still ends the wait and hands its error to the caller instead of blocking.
                answer.set("failed: " + error);
            }
        });
        TestSupport.waitFor("the callable's answer", () -> answer.get() != null);
        return answer.get();
    }

    /** The owner's invitation link, made through the app's callable. */
    private static String invite() throws Exception {
        // createUserOnFiloDeviceDB is called and allowed to settle before the link is requested
        // from the callable.
        repository().createUserOnFiloDeviceDB(null);
        TestSupport.idle();
        return (String) call(l -> new FirebaseCallable().createDynamicLink(SERIAL, l));
    }

    /** Signs the owner out and a second user up, with a phone number. */
    private static String secondUser() {
        // Signs the owner out before the second signup, so the following calls run as the new
        // account.
        FirebaseAuth.getInstance().signOut();
        String uid = TestSupport.signUp("bruno@example.com", PASSWORD, "Bruno");
        TestSupport.linkPhone("+393331112222");
        return uid;
    }

    /** The signed-in user accepts the link through the app's callable. */
    private static void accept(String shortLink) throws Exception {
        // The short link is resolved to its deep link, and the linkId and tataId query parameters
        // fill the object the accept callable needs; the callable's answer is not checked here.
        Uri deepLink = Uri.parse(LocalBackend.resolveDynamicLink(shortLink));
        TataSharedDynamicLink link = new TataSharedDynamicLink();
        link.setLinkId(deepLink.getQueryParameter("linkId"));
        link.setTataId(deepLink.getQueryParameter("tataId"));
        call(l -> new FirebaseCallable().acceptTataInvitation(link, l));
    }

    private static ArrayList<Tata> loadList() throws Exception {
        AtomicReference<List<Tata>> list = new AtomicReference<>();
        PersistenceMng.getInstance().getTataList(list::set);
        TestSupport.waitFor("device list", () -> list.get() != null);
        // Copied into an ArrayList because the intents below need one for
        // putParcelableArrayListExtra.
        return new ArrayList<>(list.get());
    }

    /**
     * Checks that the last screen started an activity of the expected class, then builds that
     * activity from the same intent so its extras carry over.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The sharing screen of the signed-in user's device: detail screen, settings, sharing. */
    private static SharedTataActivity sharingScreen() throws Exception {
        ArrayList<Tata> list = loadList();
        Intent intent = new Intent(TataApp.getApplication(), TataDetailActivity.class);
        // The detail screen gets both the chosen device and the whole list as extras, under the
        // keys TATA and LIST_TATA.
        intent.putExtra("TATA", list.get(0));
        intent.putParcelableArrayListExtra("LIST_TATA", list);
        TataDetailActivity detail = Robolectric.buildActivity(TataDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.tata_setting).performClick();
        DetailTataSpec spec = next(detail, DetailTataSpec.class);
        spec.findViewById(R.id.detail_manage_sharing).performClick();
        SharedTataActivity sharing = next(spec, SharedTataActivity.class);
        TestSupport.idle();
        return sharing;
    }

    /**
     * Asserts the list is visible with exactly one entry and builds that entry's view straight
     * from the adapter, so no layout pass is needed.
     */
    private static View row(SharedTataActivity sharing, int list) {
        ListView view = sharing.findViewById(list);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1, view.getAdapter().getCount());
        return view.getAdapter().getView(0, null, view);
    }

    private static DialogFragment dialog(FragmentActivity host, String tag) {
        // Returns null when no fragment has the tag, which the tests use to assert that a dialog
        // has closed.
        return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the link in the app from the start, as the system does when it is tapped. */
    private static ActivityController<SplashScreenActivity> openLink(String shortLink) {
        // A VIEW intent carrying the short link starts the splash screen as a tap on the link
        // would; the clock then moves three seconds before callers look for the next started
        // activity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(shortLink));
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, view).setup();
        TestSupport.advance(Duration.ofSeconds(3));
        return splash;
    }

    @Test
    public void ownerSharesALinkAndCancelsThePendingInvitation() throws Exception {
        SharedTataActivity sharing = sharingScreen();
        sharing.findViewById(R.id.share_control).performClick();
        // Tapping share creates the link asynchronously; the test waits for the alert that offers
        // it, and its positive button opens a chooser.
        TestSupport.waitFor("the link", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent chooser = shadowOf(sharing).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is taken from the intent inside the chooser and must contain the link
        // the backend stored.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("pending", invitation().get("status"));
        assertTrue(text.contains((String) invitation().get("link")));

        // Cancelling the pending row marks the invitation cancelled, hides the pending list and
        // brings the share action back.
        row(sharing, R.id.invitation_list_pending).findViewById(R.id.action_cancel_pending_invitation).performClick();
        TestSupport.idle();
        assertEquals("cancelled", invitation().get("status"));
        assertEquals(View.GONE, sharing.findViewById(R.id.invitation_list_pending).getVisibility());
        assertEquals(View.VISIBLE, sharing.findViewById(R.id.share_control).getVisibility());
    }

    @Test
    public void ownerRevokesAnActiveSharedUser() throws Exception {
        String link = invite();
        String bruno = secondUser();
        accept(link);
        // The owner signs back in before opening the sharing screen, so the active row shows the
        // second user.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(OWNER, PASSWORD);
        SharedTataActivity sharing = sharingScreen();
        View row = row(sharing, R.id.invitation_list_activated);
        assertEquals("Bruno", ((TextView) row.findViewById(R.id.user_accepted_text)).getText().toString());
        row.findViewById(R.id.action_cancel_sharing).performClick();
        TestSupport.idle();
        // Revoking sets the shared user's user2tata entry inactive and cancels the invitation.
        assertEquals(false, entryOf(bruno).get("active"));
        assertEquals("cancelled", invitation().get("status"));
        assertEquals(View.GONE, sharing.findViewById(R.id.invitation_list_activated).getVisibility());
    }

    @Test
    public void twoOpenInvitationsHideTheShareAction() throws Exception {
        invite();
        invite();
        SharedTataActivity sharing = sharingScreen();
        // With two open invitations the share action is hidden.
        assertEquals(2, ((ListView) sharing.findViewById(R.id.invitation_list_pending)).getAdapter().getCount());
        assertEquals(View.GONE, sharing.findViewById(R.id.share_control).getVisibility());
    }

    /** Setup as a shared user: the started setup carries the shared device, not yet named. */
    private static void assertSetupAsShared(Activity from) {
        Intent setup = shadowOf(from).getNextStartedActivity();
        assertEquals(SetupPermissionActivity.class.getName(), setup.getComponent().getClassName());
        Tata shared = setup.getParcelableExtra("TATA");
        assertEquals(SERIAL, shared.getSerialNumber());
        assertEquals("shared", shared.getUserRole());
        assertNull(shared.getName());
    }

    @Test
    public void linkOpenedInTheAppMakesTheDeviceShared() throws Exception {
        String link = invite();
        String bruno = secondUser();
        // The second account owns no device, so opening the link lands on EmptyActivity, which
        // shows the accept dialog.
        EmptyActivity empty = next(openLink(link).get(), EmptyActivity.class);
        TestSupport.idle();
        View accept = dialog(empty, "ACCEPT_SHARING").getView();
        assertEquals("Olga wants to share a pad with you",
                ((TextView) accept.findViewById(R.id.accept_sharing_title)).getText().toString());
        accept.findViewById(R.id.button_accept_sharing).performClick();
        // Accepting starts the next screen asynchronously, so the test waits until an intent has
        // been recorded before reading the backend.
        TestSupport.waitFor("the shared device", () -> shadowOf(empty).peekNextStartedActivity() != null);
        assertEquals("shared", entryOf(bruno).get("role"));
        assertEquals("active", invitation().get("status"));
        assertEquals("Bruno", invitation().get("sharedUserName"));

        TataDetailActivity detail = next(empty, TataDetailActivity.class);
        TestSupport.idle();
        // The shared device has no valid subscription button state of its own yet; tapping it
        // starts setup as a shared user.
        detail.findViewById(R.id.invalid_subscription_button).performClick();
        assertSetupAsShared(detail);
    }

    @Test
    public void acceptedOnTheDetailScreenLaterKeepsItListedAndAsksNoMore() throws Exception {
        String link = invite();
        secondUser();
        // The second account owns another device, so opening the link lands on the detail screen
        // instead of EmptyActivity.
        TestSupport.activateDevice("PAD100002");
        repository().updateTataName("PAD100002", "Van", "owner", null);
        ActivityController<TataDetailActivity> controller = Robolectric.buildActivity(TataDetailActivity.class,
                shadowOf(openLink(link).get()).getNextStartedActivity()).setup();
        TataDetailActivity detail = controller.get();
        TestSupport.idle();
        dialog(detail, "ACCEPT_SHARING").getView().findViewById(R.id.button_accept_sharing).performClick();
        TestSupport.waitFor("the connect dialog", () -> dialog(detail, "CONNECT_TATA_INSHARING") != null);
        dialog(detail, "CONNECT_TATA_INSHARING").getView().findViewById(R.id.button_accept_later).performClick();
        TestSupport.idle();
        assertNull(dialog(detail, "CONNECT_TATA_INSHARING"));
        // Choosing "later" closes the connect dialog and keeps both devices listed.
        assertEquals(2, detail.getListTata().size());

        // After a pause and resume the accept dialog does not come back, since the invitation is
        // already answered.
        controller.pause().resume();
        TestSupport.idle();
        assertNull(dialog(detail, "ACCEPT_SHARING"));
    }

    @Test
    public void nextAccountOnThePhoneReadsTheSharedDeviceWithItsOwnRole() throws Exception {
        String link = invite();
        assertEquals("owner", loadList().get(0).getUserRole());
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // The owner logs out through the profile screen, and the clock moves five seconds before
        // the next account signs up on the same phone.
        profile.findViewById(R.id.logout_user_profile).performClick();
        TestSupport.advance(Duration.ofSeconds(5));
        secondUser();
        accept(link);
        Tata shared = loadList().get(0);
        // The next account reads the same device with its own shared role and no name, not the
        // owner's role and name.
        assertEquals("shared", shared.getUserRole());
        assertNull(shared.getName());
    }

    @Test
    public void closedSharingScreenNoLongerFollowsTheLinks() throws Exception {
        ArrayList<Tata> list = loadList();
        Intent intent = new Intent(TataApp.getApplication(), SharedTataActivity.class)
                .putExtra("TATA", list.get(0)).putParcelableArrayListExtra("LIST_TATA", list);
        ActivityController<SharedTataActivity> controller = Robolectric.buildActivity(SharedTataActivity.class, intent).setup();
        TestSupport.idle();
        // The sharing screen is destroyed before a new invitation is created; sharedDataLink must
        // stay the very same object, showing that the screen no longer follows the links.
        controller.pause().stop().destroy();
        Object links = controller.get().sharedDataLink;
        invite();
        TestSupport.idle();
        assertSame(links, controller.get().sharedDataLink);
    }

    @Test
    public void emptyScreenStartsSetupOnceAndAfterReturningOpensTheAddedDevice() throws Exception {
        Tata device = loadList().get(0);
        ActivityController<EmptyActivity> controller = Robolectric.buildActivity(EmptyActivity.class).setup();
        ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_plus, 0);
        // One tap on plus records exactly one started activity; the second read returns null, so
        // setup is started once.
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().resume();
        // After returning, adding a device to the list makes the empty screen open its detail
        // screen.
        PersistenceMng.getInstance().addTataInList(device);
        assertEquals(TataDetailActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectDialogWorksOnTheEmptyScreenToo() throws Exception {
        String link = invite();
        secondUser();
        accept(link);
        ArrayList<Tata> list = loadList();
        EmptyActivity empty = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        empty.showConnectTataSharedDialog(list.get(0), list);
        TestSupport.idle();
        // "Later" dismisses the connect dialog; the dialog is then shown again, and "start
        // connection" begins setup as a shared user.
        dialog(empty, "CONNECT_TATA_INSHARING").getView().findViewById(R.id.button_accept_later).performClick();
        TestSupport.idle();
        assertNull(dialog(empty, "CONNECT_TATA_INSHARING"));

        empty.showConnectTataSharedDialog(list.get(0), list);
        TestSupport.idle();
        dialog(empty, "CONNECT_TATA_INSHARING").getView().findViewById(R.id.button_start_connection).performClick();
        assertSetupAsShared(empty);
    }

    @Test
    public void invitationIsAskedOnceAndDeclinedStaysPending() throws Exception {
        String link = invite();
        String bruno = secondUser();
        ActivityController<EmptyActivity> controller = Robolectric.buildActivity(EmptyActivity.class,
                shadowOf(openLink(link).get()).getNextStartedActivity()).setup();
        // The screen is resumed once before the dialog is read, so the accept dialog is asked only
        // once.
        controller.pause().resume();
        TestSupport.idle();
        dialog(controller.get(), "ACCEPT_SHARING").getView().findViewById(R.id.button_decline_sharing).performClick();
        TestSupport.idle();
        assertNull(dialog(controller.get(), "ACCEPT_SHARING"));
        // Declining leaves no user2tata entry for the second account and keeps the invitation
        // pending; a later resume does not ask again.
        assertNull(entryOf(bruno));
        assertEquals("pending", invitation().get("status"));

        controller.pause().resume();
        TestSupport.idle();
        assertNull(dialog(controller.get(), "ACCEPT_SHARING"));
    }

    @Test
    public void invitationAlreadyAcceptedIsRefused() throws Exception {
        String link = invite();
        secondUser();
        // The link is accepted through the callable first, so opening it again and accepting ends
        // in the generic error alert and no connect dialog.
        accept(link);
        EmptyActivity empty = Robolectric.buildActivity(EmptyActivity.class,
                shadowOf(openLink(link).get()).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        dialog(empty, "ACCEPT_SHARING").getView().findViewById(R.id.button_accept_sharing).performClick();
        TestSupport.idle();
        assertEquals(empty.getString(R.string.shared_generic_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(dialog(empty, "CONNECT_TATA_INSHARING"));
    }

    @Test
    public void sharedUserLeavesTheDevice() throws Exception {
        String link = invite();
        String bruno = secondUser();
        accept(link);
        // The shared user names the device, so it counts as set up and the sharing screen can be
        // reached.
        repository().updateTataName(SERIAL, "Nonna", "shared", null);
        SharedTataActivity sharing = sharingScreen();
        sharing.findViewById(R.id.action_cancel_sharing).performClick();
        TestSupport.idle();
        next(sharing, EmptyActivity.class);
        // Leaving sets the user2tata entry inactive, removes the user's sharedData on the device
        // and cancels the invitation, then returns to EmptyActivity.
        assertEquals(false, entryOf(bruno).get("active"));
        assertNull(deviceData("tataList/" + SERIAL + "/sharedData/" + bruno));
        assertEquals("cancelled", invitation().get("status"));
    }

    @Test
    public void sharedUserLeavesADeviceNotYetSetUp() throws Exception {
        String link = invite();
        String bruno = secondUser();
        accept(link);
        ArrayList<Tata> list = loadList();
        Intent intent = new Intent(TataApp.getApplication(), TataDetailActivity.class);
        intent.putExtra("TATA", list.get(0));
        intent.putParcelableArrayListExtra("LIST_TATA", list);
        TataDetailActivity detail = Robolectric.buildActivity(TataDetailActivity.class, intent).setup().get();
        TestSupport.idle();
        detail.findViewById(R.id.tata_setting).performClick();
        DetailTataSpec spec = next(detail, DetailTataSpec.class);
        // A shared user whose device has no name yet leaves straight from the settings screen,
        // without going through the sharing screen.
        spec.findViewById(R.id.action_cancel_sharing).performClick();
        TestSupport.idle();
        next(spec, EmptyActivity.class);
        assertEquals(false, entryOf(bruno).get("active"));
    }

    @Test
    public void aPendingInvitationCrossesAParcelWithItsId() {
        // Not accepted yet: no activation date.
        HashMap<String, Object> values = new HashMap<>();
        values.put("link", "https://share.example/abc");
        values.put("creationDate", 1700000000000L);
        SharedLink pending = new SharedLink("link-1", values);
        Parcel parcel = Parcel.obtain();
        pending.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; otherwise reading would start after the written
        // data.
        parcel.setDataPosition(0);
        SharedLink read = SharedLink.CREATOR.createFromParcel(parcel);
        // The id and the values survive the round trip, and the activation date stays null because
        // none was put in the values.
        assertEquals(pending, read);
        assertNull(read.getActivationDate());
    }
}
