/*
 * Tests push messages, push tokens and settings fetched at start against the local test backend,
 * with each test starting from a reset and a freshly signed-up user. The messaging service is
 * built directly through Robolectric and fed RemoteMessages or new tokens. Notifications are
 * checked through the shadow NotificationManager, and tokens by reading the tokens node under the
 * user's uid. The start-up tests link a phone and run the splash screen past its delay so that the
 * app reaches EmptyActivity, then check the token or the settings the screens use.
 */
package com.dalrenor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.EmptyActivity;
import com.dalrenor.ui.activity.SplashScreenActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.Metadata;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** E2 push messages and the push token, E3 the remote settings fetched at start. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAndSettingsJobTest {

    /**
     * Key of the signed-up user under userList; tokens() reads from there.
     */
    private String uid;
    private FirebaseServices service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        uid = TestSupport.signUp("ann@example.com", "secret123", "Ann");
        // Built through Robolectric so the service has a context for getString and notifications,
        // without being started by an intent.
        service = Robolectric.buildService(FirebaseServices.class).create().get();
    }

    @Test
    public void pushMessageRaisesTheAppsNotification() {
        service.onMessageReceived(message("Pad left in the car", "Check on your child", null));

        Notification shown = onlyNotification();
        assertEquals("Pad left in the car", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Check on your child", shown.extras.getString(Notification.EXTRA_TEXT));
        // A message without channel_id lands on the default notification channel.
        assertEquals(service.getString(R.string.channel_id_notification), shown.getChannelId());
    }

    @Test
    public void laterMessageReplacesTheNotificationAndDataOnlyMessagesShowNothing() {
        service.onMessageReceived(message("First", "one", null));
        String alarmChannel = service.getString(R.string.channel_id_alarm);
        service.onMessageReceived(message("Second", "two", alarmChannel));
        // A data-only message: it lacks the gcm.n keys that message() adds.
        service.onMessageReceived(new RemoteMessage.Builder("100000000001@fcm.googleapis.com")
                .addData("tataid", "PAD100001").addData("action", "warning_level").build());

        // onlyNotification requires exactly one notification: the second message replaced the
        // first, and the data-only message added none.
        Notification shown = onlyNotification();
        assertEquals("Second", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(alarmChannel, shown.getChannelId());
    }

    @Test
    public void newTokenIsSavedUnderTheSignedInUser() {
        service.onNewToken("token-1");
        // Map equality shows that a new token replaces the stored one rather than joining it.
        assertEquals(Collections.singletonMap("token-1", true), tokens());
        service.onNewToken("token-2");
        assertEquals(Collections.singletonMap("token-2", true), tokens());

        FirebaseAuth.getInstance().signOut();
        service.onNewToken("token-3");
        // With nobody signed in, token-3 is not stored and token-2 remains.
        assertEquals(Collections.singletonMap("token-2", true), tokens());
    }

    @Test
    public void tokenIsSavedAtStart() throws Exception {
        // There are no Play services here to register with: the messaging library's cache holds the
        // token of an earlier registration, as on a phone where the app ran before.
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        FirebaseApp app = FirebaseApp.getInstance();
        Object cache = ReflectionHelpers.getStaticField(FirebaseInstanceId.class, "store");
        String subtype = ReflectionHelpers.callInstanceMethod(instanceId, "getSubtype");
        String sender = Metadata.getDefaultSenderId(app);
        // The entry is keyed by the instance's subtype, the app's default sender id and scope "*",
        // with the app's version code stored beside it.
        ReflectionHelpers.callInstanceMethod(cache, "saveToken", from(String.class, subtype), from(String.class, sender),
                from(String.class, "*"), from(String.class, "cached-token"),
                from(String.class, new Metadata(app.getApplicationContext()).getAppVersionCode()));
        try {
            start();
            // The token is written asynchronously after start, so the test waits until the node
            // exists.
            TestSupport.waitFor("the token", () -> tokens() != null);
            assertEquals(Collections.singletonMap("cached-token", true), tokens());
        } finally {
            // The cache outlives the test: later tests must not find the token.
            ReflectionHelpers.callInstanceMethod(cache, "deleteToken", from(String.class, subtype),
                    from(String.class, sender), from(String.class, "*"));
        }
    }

    @Test
    public void remoteSettingsFetchedAtStartAreUsedByTheScreens() {
        EmptyActivity home = Robolectric.buildActivity(EmptyActivity.class, start()).setup().get();
        TestSupport.idle();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Drives the drawer's conformity item as if the user had tapped it.
        drawer.getMenu().performIdentifierAction(R.id.nav_conformity, 0);

        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Both addresses come from the remote settings served by the local backend at start.
        assertEquals("http://127.0.0.1:8089/docs/declaration-of-conformity.pdf", opened.getDataString());
        assertEquals("http://127.0.0.1:8089/help/", RemoteConfig.getInstance().getHelpcenter_url());
    }

    /** Starts the app for the signed-in user (phone verified, no device) and returns where it goes. */
    private Intent start() {
        // A verified phone and no device make the splash screen go to EmptyActivity.
        TestSupport.linkPhone("+393331234567");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TestSupport.advance(Duration.ofMillis(SplashScreenActivity.SPLASH_DELAY));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Checks the destination here, so a wrong path fails at the start rather than in the
        // callers' later steps.
        assertEquals(EmptyActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static RemoteMessage message(String title, String body, String channel) {
        // The gcm.n.e flag together with title and body makes this a notification message rather
        // than a data-only one.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("100000000001@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", title).addData("gcm.n.body", body)
                .addData("tataid", "PAD100001");
        if (channel != null) {
            builder.addData("channel_id", channel);
        }
        return builder.build();
    }

    private static Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private Object tokens() {
        // readNow reads synchronously and gives null when the user has no tokens node.
        return FirebaseDatabase.getInstance().getReference("userList/" + uid + "/tokens").readNow();
    }
}
