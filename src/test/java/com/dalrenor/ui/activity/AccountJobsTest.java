/*
 * Drives the account screens through Robolectric: the welcome tutorial, sign-up with its terms and
 * privacy dialogs, login with and without devices, password reset, phone verification, and the
 * profile with logout. Each test resets shared state and builds the users it needs through
 * TestSupport. It then fills in views, clicks, and idles the main looper so click handlers and
 * posted work run. Results are read from the next started activity or service, TextInputLayout
 * errors, alert dialogs, the signed-in user and the user's node in the user database. type only
 * sets text and never idles, while click idles after each click, so work a click starts has run
 * before the next step unless it waits on another thread.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.dalrenor.TataApp;
import com.dalrenor.TestSupport;
import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.Tata;
import com.dalrenor.service.TataForegroundService;
import com.dalrenor.tata.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.FirebaseDatabase;
import com.hbb20.CountryCodePicker;
import com.solvano.corebt.connection.BTConnectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Map;

/** A2–A7: the account jobs, each from its own screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Nine characters, which passes the sign-up length check that the seven-character "secret1"
     * fails.
     */
    private static final String EMAIL = "ada@example.com";
    private static final String PASSWORD = "secret123";
    /**
     * The Bluetooth address the engine must know after a login that loads PAD100001.
     */
    private static final String MAC = "C0:DE:00:00:10:01";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners are
     * ready.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each call sees the next start, and
     * null once none is left.
     */
    private static String next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next.getComponent().getClassName() : null;
    }

    /**
     * No idle here: typing alone starts no posted work that the tests wait on.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted, so dialogs, errors and started activities can be
        // checked right after.
        TestSupport.idle();
    }

    /**
     * Returns null while the layout shows no error, so assertNull can check that no error was
     * shown.
     */
    private static String error(Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        return error != null ? error.toString() : null;
    }

    private static String text(int id) {
        return TataApp.getApplication().getString(id);
    }

    /** An e-mail user with a verified phone and the device PAD100001, signed out afterwards. */
    private static void existingUserWithDevice() throws Exception {
        TestSupport.signUp(EMAIL, PASSWORD, "Ada");
        TestSupport.linkPhone("+393471234567");
        TestSupport.activateDevice("PAD100001");
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * logIn does not wait. Results that come back from another thread, such as the device list,
     * need waitFor in the caller.
     */
    private static LoginActivity logIn(String password) {
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, password);
        click(login, R.id.login_button);
        return login;
    }

    private static SignupActivity fillSignup(String name, String email) {
        SignupActivity signup = start(SignupActivity.class, new Intent());
        type(signup, R.id.fullname, name);
        type(signup, R.id.email, email);
        type(signup, R.id.password, PASSWORD);
        type(signup, R.id.confirm_pwd, PASSWORD);
        click(signup, R.id.signup_button);
        return signup;
    }

    /** Continue on the terms dialog, then on the privacy dialog it opens. */
    private static void acceptTermsAndPrivacy(AppCompatActivity activity) {
        // The order matters: the privacy dialog exists only after Continue has been pressed on the
        // terms dialog. assertNotNull reports the tag of a missing dialog.
        for (String tag : new String[]{"TERMS CONDITION", "PRIVACY POLICY DIALOG"}) {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            assertNotNull(tag, dialog);
            dialog.requireView().findViewById(R.id.button_continue).performClick();
            TestSupport.idle();
        }
    }

    private static Map<?, ?> userNode(String uid) {
        // readNow gives the whole user node as a Map of its child keys.
        return (Map<?, ?>) FirebaseDatabase.getInstance().getReference(EnvConfig.userList_ref + "/" + uid).readNow();
    }

    @Test
    public void tutorialPagesLeadToSignUpAndLogInAndAreLeftBehindOnceSignedIn() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        ViewPager2 pager = welcome.findViewById(R.id.welcome_pager);
        // Jumps to the third page with no animation. FragmentStateAdapter tags the fragment of
        // item 2 as "f2".
        pager.setCurrentItem(2, false);
        TestSupport.idle();
        View page = welcome.getSupportFragmentManager().findFragmentByTag("f2").requireView();
        assertEquals(text(R.string.scr_welcome_page_2_title), ((TextView) page.findViewById(R.id.welcome_tutorial_title)).getText().toString());
        // Back on a later page goes to the previous page instead of leaving the screen.
        welcome.onBackPressed();
        assertEquals(1, pager.getCurrentItem());

        click(welcome, R.id.welcome_signup_button);
        // next() consumes this intent, so the login check below sees only the second click's
        // start.
        assertEquals(SignupWelcome.class.getName(), next(welcome));
        click(welcome, R.id.welcome_login_button);
        assertEquals(LoginActivity.class.getName(), next(welcome));
        // Leaving and coming back while signed out must keep the welcome screen open.
        controller.pause().stop();
        controller.restart().resume();
        assertFalse(welcome.isFinishing());

        // signUp leaves the new user signed in, so the next resume must finish the welcome screen.
        TestSupport.signUp(EMAIL, PASSWORD, "Ada");
        controller.pause().stop();
        controller.restart().resume();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void signUpAcceptsTermsSavesTheUserAndAsksForThePhone() throws Exception {
        SignupWelcome entry = start(SignupWelcome.class, new Intent());
        click(entry, R.id.signup_welcome_email_button);
        assertEquals(SignupActivity.class.getName(), next(entry));

        // The sign-up form is checked and the terms dialog opened by the click inside fillSignup.
        SignupActivity signup = fillSignup("Ada Lovelace", EMAIL);
        acceptTermsAndPrivacy(signup);
        // Read after both dialogs: by then the new user is signed in, so this is the new uid.
        String uid = FirebaseAuth.getInstance().getUid();
        // The acceptances are saved asynchronously. Waiting for the privacyPolicy key makes the
        // node below complete.
        TestSupport.waitFor("terms saved", () -> userNode(uid).containsKey("privacyPolicy"));

        assertEquals(AddPhoneNumberActivity.class.getName(), next(signup));
        assertTrue(signup.isFinishing());
        assertEquals("Ada Lovelace", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        Map<?, ?> user = userNode(uid);
        assertEquals(EMAIL, user.get("email"));
        assertEquals("Ada Lovelace", user.get("username"));
        // The backend records the loopback address as the ip of both the terms and the privacy
        // acceptance.
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        assertEquals(ip, ((Map<?, ?>) user.get("terms")).get("ip"));
        assertEquals(ip, ((Map<?, ?>) user.get("privacyPolicy")).get("ip"));
    }

    @Test
    public void appLeftRightAfterTheTermsKeepsThePrivacyStep() {
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
        SignupActivity signup = controller.get();
        type(signup, R.id.fullname, "Ada Lovelace");
        type(signup, R.id.email, EMAIL);
        type(signup, R.id.password, PASSWORD);
        type(signup, R.id.confirm_pwd, PASSWORD);
        // The form is filled by hand rather than with fillSignup because the controller is needed
        // to pause and resume the screen.
        click(signup, R.id.signup_button);
        ((DialogFragment) signup.getSupportFragmentManager().findFragmentByTag("TERMS CONDITION")).requireView()
                .findViewById(R.id.button_continue).performClick();
        TestSupport.idle();
        controller.pause().stop();
        // Lets one second of main-thread time pass while the screen is stopped, so delayed work
        // comes due in the background.
        TestSupport.advance(Duration.ofSeconds(1));
        controller.restart().resume();
        TestSupport.idle();
        // After returning, the terms dialog must be gone and the privacy dialog still shown.
        assertNull(signup.getSupportFragmentManager().findFragmentByTag("TERMS CONDITION"));
        assertNotNull(signup.getSupportFragmentManager().findFragmentByTag("PRIVACY POLICY DIALOG"));
    }

    @Test
    public void signUpRefusesAnEmptyFieldAndAnEmailAlreadyUsed() {
        TestSupport.signUp(EMAIL, PASSWORD, "Ada");
        // Signed out, so the email is already taken while no one is logged in.
        FirebaseAuth.getInstance().signOut();

        SignupActivity empty = fillSignup("", EMAIL);
        // An empty name is refused before any dialog opens.
        assertEquals(text(R.string.fields_cant_empty), error(empty, R.id.ti_fullname));
        type(empty, R.id.fullname, "Ada");
        // Seven characters, one short of the minimum in the message below, which is a literal and
        // not a resource.
        type(empty, R.id.password, "secret1");
        type(empty, R.id.confirm_pwd, "secret1");
        click(empty, R.id.signup_button);
        assertEquals("The password must be at least 8 characters long", error(empty, R.id.ti_password));
        // No terms dialog may open while a field is refused.
        assertNull(empty.getSupportFragmentManager().findFragmentByTag("TERMS CONDITION"));

        SignupActivity used = fillSignup("Ada Again", EMAIL);
        // An email that is already taken is refused only after both dialogs, and the error shows
        // under the confirm-password field.
        acceptTermsAndPrivacy(used);
        assertEquals(text(R.string.error_account_already_in_use), error(used, R.id.ti_confirm_password));
        assertNull(next(used));
        // The failed sign-up must leave no one signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void logInWithDevicesLandsOnTheirDetailAndWatchesThem() throws Exception {
        existingUserWithDevice();

        LoginActivity login = logIn(PASSWORD);
        // The login screen finishes once the device list has come back and the detail screen has
        // started, so it is waited for.
        TestSupport.waitFor("detail", () -> login.isFinishing());

        Intent detail = shadowOf(login).getNextStartedActivity();
        assertEquals(TataDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is opened on the user's only device.
        assertEquals("PAD100001", detail.<Tata>getParcelableExtra("TATA").getSerialNumber());
        assertTrue(BTConnectionManager.instance.isKnowedDevice(MAC));
        // Logging in must also start the foreground service that watches the devices.
        assertEquals(TataForegroundService.class.getName(),
                shadowOf(TataApp.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logInWithoutDevicesReachesEmptyAndLeavesTheLoginScreen() {
        TestSupport.signUp(EMAIL, PASSWORD, "Ada");
        TestSupport.linkPhone("+393471234567");
        FirebaseAuth.getInstance().signOut();

        LoginActivity login = logIn(PASSWORD);

        // No waitFor here: the route to EmptyActivity has already run by the end of the click's
        // idle.
        assertEquals(EmptyActivity.class.getName(), next(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void logInRefusesAWrongPassword() throws Exception {
        existingUserWithDevice();

        LoginActivity login = logIn("wrong-password");

        assertEquals(text(R.string.email_or_password_wrong), error(login, R.id.ti_password));
        assertNull(next(login));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After a refused login, the button is enabled again so the user can retry.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void resetPasswordSendsTheMailAndClosesOnOk() {
        TestSupport.signUp(EMAIL, PASSWORD, "Ada");
        FirebaseAuth.getInstance().signOut();
        ForgotPassword forgot = start(ForgotPassword.class, new Intent());

        // An address with no account gets the generic error dialog.
        type(forgot, R.id.email, "nobody@example.com");
        click(forgot, R.id.forget_submit);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.error_something_problem), shadowOf(failed).getMessage().toString());
        // Pressing OK on the error keeps the screen open for another try.
        failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.email, EMAIL);
        click(forgot, R.id.forget_submit);
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        // A known address gets the success message, and OK on it closes the screen.
        assertEquals(text(R.string.forgotpwdsendedsuccess), shadowOf(sent).getMessage().toString());
        sent.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertTrue(forgot.isFinishing());
    }

    private static AddPhoneNumberActivity askCode() {
        AddPhoneNumberActivity phone = start(AddPhoneNumberActivity.class, new Intent());
        ((CountryCodePicker) phone.findViewById(R.id.countryCodePicker)).setCountryForNameCode("IT");
        type(phone, R.id.phoneEdit, "3471234567");
        click(phone, R.id.getcode);
        return phone;
    }

    @Test
    public void addPhoneVerifiesTheCodeSavesTheNumberAndGoesToSetup() {
        String uid = TestSupport.signUp(EMAIL, PASSWORD, "Ada");
        AddPhoneNumberActivity phone = askCode();

        // The code the auth layer reports as last sent, so verification succeeds.
        type(phone, R.id.editCode, PhoneAuthProvider.lastCodeSentForTests());
        click(phone, R.id.getcode);
        // getcode is clicked twice after the code is entered, and only then are the phone and the
        // next screen checked.
        click(phone, R.id.getcode);

        assertEquals("+393471234567", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        // The verified number is saved both on the auth user and in the user's node.
        assertEquals("+393471234567", userNode(uid).get("phone"));
        assertEquals(SetupPermissionActivity.class.getName(), next(phone));
        assertTrue(phone.isFinishing());
    }

    @Test
    public void addPhoneRefusesAWrongCodeAndBackSignsOut() {
        TestSupport.signUp(EMAIL, PASSWORD, "Ada");
        AddPhoneNumberActivity badNumber = start(AddPhoneNumberActivity.class, new Intent());
        // A two-digit number is refused and the number field stays shown.
        type(badNumber, R.id.phoneEdit, "12");
        click(badNumber, R.id.getcode);
        assertTrue(badNumber.findViewById(R.id.ti_number).isShown());
        AddPhoneNumberActivity phone = askCode();

        // Picks a six-digit code that differs from the one sent, whichever it is.
        type(phone, R.id.editCode, "000000".equals(PhoneAuthProvider.lastCodeSentForTests()) ? "111111" : "000000");
        click(phone, R.id.getcode);
        assertEquals(text(R.string.invalidCode), error(phone, R.id.ti_number));
        assertTrue(phone.findViewById(R.id.ti_number).isShown());
        // The wrong code must leave the user without a phone number and on the same screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertNull(next(phone));

        // Back from this screen signs the user out and returns to login.
        phone.onBackPressed();
        assertEquals(LoginActivity.class.getName(), next(phone));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void profileShowsTheUserAndLogOutReleasesTheDevices() throws Exception {
        existingUserWithDevice();
        LoginActivity login = logIn(PASSWORD);
        TestSupport.waitFor("detail", () -> login.isFinishing());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Sets the name the profile screen shows.
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Ada").build());

        UserProfileActivity profile = start(UserProfileActivity.class, new Intent());
        assertEquals("Ada", ((TextView) profile.findViewById(R.id.username_value)).getText().toString());
        assertEquals(EMAIL, ((TextView) profile.findViewById(R.id.email_user_profile_value)).getText().toString());
        // The connected-with field names the sign-in method, here "Email".
        assertEquals("Email", ((TextView) profile.findViewById(R.id.connected_with_value)).getText().toString());
        // The subscription management entry stays hidden for this user.
        assertEquals(View.GONE, profile.findViewById(R.id.user_manage_subscription).getVisibility());

        click(profile, R.id.logout_user_profile);
        // Lets five seconds of main-thread time pass so the delayed part of the logout runs.
        TestSupport.advance(Duration.ofSeconds(5));

        Intent loginAgain = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginAgain.getComponent().getClassName());
        // The login screen is started with finish set to true.
        assertTrue(loginAgain.getBooleanExtra("finish", false));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logout empties the device list, makes the Bluetooth engine forget the pad and stops the
        // foreground service.
        assertFalse(PersistenceMng.getInstance().containsTata("PAD100001"));
        assertFalse(BTConnectionManager.instance.isKnowedDevice(MAC));
        assertEquals(TataForegroundService.class.getName(),
                shadowOf(TataApp.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
