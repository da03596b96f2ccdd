/*
 * Exercises the help screen under Robolectric: the help-centre web page dialog and the support
 * form that sends a ticket to the local backend. Each test resets the backend, signs up a fresh
 * user and builds the activity, then drives it by clicking views. Dialogs are found by their
 * fragment-manager tag through dialog(), which runs pending main-thread work first. Work that
 * leaves the main thread, such as the ticket request, is awaited with TestSupport.waitFor or a
 * fixed sleep. send() fills all three form fields before clicking, so each call is a complete new
 * attempt.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dalrenor.TestSupport;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localbackend.LocalBackend;

/** E1 the help centre and a request to support. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {

    /**
     * Kept so the ticket's userId custom field can be matched to the account created in setUp.
     */
    private String uid;
    private HelpActivity help;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the sign-up so the new account lands in an empty backend, and the
        // activity is built last, once the account exists.
        TestSupport.reset();
        uid = TestSupport.signUp("ann@example.com", "secret123", "Ann");
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    @Test
    public void helpCentrePageAndSupportRequest() throws Exception {
        // Loading the remote settings first is what points the help centre at the backend's /help/
        // page; the test that skips this call gets the app's own faq_url instead.
        TataFirebaseRepository.getInstance(help).getRemoteConfig(help);
        TestSupport.idle();
        help.findViewById(R.id.help_section_faq).performClick();
        DialogFragment centre = dialog("HELP CENTER DIALOG");
        WebView page = centre.getView().findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:8089/help/", shadowOf(page).getLastLoadedUrl());
        // A link that no installed app opens does nothing.
        shadowOf(help.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@example.com"));
        centre.getView().findViewById(R.id.close_button).performClick();
        TestSupport.idle();
        // The close button removes the fragment, but only after pending main-thread work has run,
        // hence the idle above.
        assertNull(help.getSupportFragmentManager().findFragmentByTag("HELP CENTER DIALOG"));

        DialogFragment form = openSupportForm();
        send(form, "Ann", "ann@example.com", "The pad does not pair");
        // The request runs off the main thread, so idling alone is not enough; the test polls
        // until the answer's alert exists.
        TestSupport.waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(help.getString(R.string.success_request_zendesk), message(ShadowAlertDialog.getLatestAlertDialog()));
        // Exactly one stored ticket shows the form sent the request once and not again.
        assertEquals(1, LocalBackend.supportTickets().size());
        JSONObject ticket = new JSONObject(LocalBackend.supportTickets().get(0));
        assertEquals("The pad does not pair", ticket.getString("description"));
        assertEquals("ann@example.com", ticket.getString("email"));
        assertEquals(uid, ticket.getJSONObject("customFields").getString("userId"));
        // The help screen gives the form no serial.
        assertFalse(ticket.getJSONObject("customFields").has("serial"));
        // Confirming the success notice also closes the form, unlike the failure notice in
        // unsentRequestIsReportedAndKeptForAnotherTry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertNull(help.getSupportFragmentManager().findFragmentByTag("CONTACT_SUPPORT"));
    }

    @Test
    public void helpCentreWithoutRemoteSettingsShowsTheAppsOwnPage() {
        // No remote settings are fetched here, so the page falls back to the faq_url string
        // resource.
        help.findViewById(R.id.help_section_faq).performClick();
        WebView page = dialog("HELP CENTER DIALOG").getView().findViewById(R.id.webView);
        assertEquals(help.getString(R.string.faq_url), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void incompleteSupportRequestsAreNotSent() throws Exception {
        DialogFragment form = openSupportForm();
        // Four attempts, each breaking one input: all fields empty, a one-letter name, an email
        // without '@', and a one-character message.
        send(form, "", "", "");
        send(form, "A", "ann@example.com", "The pad does not pair");
        send(form, "Ann", "ann.example.com", "The pad does not pair");
        send(form, "Ann", "ann@example.com", "?");
        // Anything sent would reach the backend within this wait.
        Thread.sleep(500);
        TestSupport.idle();
        assertTrue(LocalBackend.supportTickets().isEmpty());
        // Only the latest alert is read, so this checks that the last attempt, the too-short
        // message, was answered with error_request.
        assertEquals(help.getString(R.string.error_request), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNotNull(help.getSupportFragmentManager().findFragmentByTag("CONTACT_SUPPORT"));
    }

    @Test
    public void unsentRequestIsReportedAndKeptForAnotherTry() throws Exception {
        // With the backend stopped, the ticket request fails, which leads to the failure notice.
        LocalBackend.stop();
        DialogFragment form = openSupportForm();
        send(form, "Ann", "ann@example.com", "The pad does not pair");
        TestSupport.waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(help.getString(R.string.failed_request_zendesk), message(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertNotNull(help.getSupportFragmentManager().findFragmentByTag("CONTACT_SUPPORT"));
        // The typed message is still in the form after the failure, so the user can send it again
        // without retyping.
        assertEquals("The pad does not pair", ((EditText) form.getView().findViewById(R.id.editMessage)).getText().toString());
    }

    @Test
    public void helpCentreOfflineSaysTheNetworkIsMissing() {
        ConnectivityManager connectivity = (ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the help centre.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        help.findViewById(R.id.help_section_faq).performClick();
        DialogFragment centre = dialog("HELP CENTER DIALOG");
        // The offline notice is shown after a delay; moving the looper clock 1500 ms lets it run,
        // and the page itself is never loaded.
        TestSupport.advance(Duration.ofMillis(1500));
        assertNull(shadowOf((WebView) centre.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(help.getString(R.string.faq_network_error), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void helpCentreClosedBeforeTheOfflineNoticeShowsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        help.findViewById(R.id.help_section_faq).performClick();
        // Closing the help centre before that delay passes must stop the pending notice from
        // showing.
        dialog("HELP CENTER DIALOG").getView().findViewById(R.id.close_button).performClick();
        TestSupport.idle();
        TestSupport.advance(Duration.ofMillis(1500));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void formClosedBeforeTheAnswerCrashesNothing() throws Exception {
        // A copy-on-write list, because the default handler can be called from background threads
        // while the test thread reads it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on any thread land in the list instead of ending the run, so a crash from the
        // late answer is seen by the assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            DialogFragment form = openSupportForm();
            send(form, "Ann", "ann@example.com", "The pad does not pair");
            // The form is closed right after sending, so the answer arrives when its screen is
            // already gone.
            form.getView().findViewById(R.id.close_dialog).performClick();
            TestSupport.idle();
            // Once the backend holds the ticket, the sleep and idle let the answer's callback and
            // any main-thread work it posts run before the check.
            TestSupport.waitFor("the request", () -> !LocalBackend.supportTickets().isEmpty());
            Thread.sleep(500);
            TestSupport.idle();
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // Restored in finally so later tests keep the normal handler even when this one fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private DialogFragment openSupportForm() {
        help.findViewById(R.id.help_section_support).performClick();
        return dialog("CONTACT_SUPPORT");
    }

    /**
     * Showing a DialogFragment commits asynchronously, so the main looper is idled before the
     * lookup; the non-null assertion lets callers use the result directly.
     */
    private DialogFragment dialog(String tag) {
        TestSupport.idle();
        DialogFragment dialog = (DialogFragment) help.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        return dialog;
    }

    private static void send(DialogFragment form, String name, String email, String text) {
        ((EditText) form.getView().findViewById(R.id.editName)).setText(name);
        ((EditText) form.getView().findViewById(R.id.editEmail)).setText(email);
        ((EditText) form.getView().findViewById(R.id.editMessage)).setText(text);
        form.getView().findViewById(R.id.button_send).performClick();
    }

    /**
     * Asserting first turns a missing dialog into a plain test failure instead of a
     * NullPointerException inside getMessage.
     */
    private static String message(AlertDialog dialog) {
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }
}
