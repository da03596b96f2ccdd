/*
 * Robolectric tests of the subscription flows: the recap screen reached from the user profile, and
 * the billing dialog opened from the payment error on the device detail screen. setUp signs up a
 * new user and keeps the device database. writePlan seeds subscriptions/users/<uid>/current in
 * that database, and the tests read the same path back to check what a purchase wrote. The helpers
 * open the screens, find the billing dialog by its fragment tag, lay out its RecyclerView to read
 * the plan rows, and buy by clicking a row and then the activate button.
 * BillingClient.testPurchasesComplete is a static switch that decides whether purchases complete,
 * and tearDown turns it off so it cannot leak into later tests.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.dalrenor.TestSupport;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.Contact;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.statusFragment.TataErrorPaymentsFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** P1 the subscription recap from the profile, P2 renewing from the detail screen's payment error. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobTest {

    /**
     * The pad that openPaymentError activates; its detail screen shows the payment error.
     */
    private static final String UNPAID_PAD = "PAD100003";
    /**
     * Milliseconds in one day, used to put an expiry ten days ahead of now or one day behind it.
     */
    private static final long DAY = 86400000L;

    /**
     * Returned by signUp, and the key of the subscription path for this user.
     */
    private String uid;
    /**
     * The repository's secondary database, which holds both the plans and each device's clearData.
     */
    private FirebaseDatabase deviceDb;
    /**
     * Kept so that a test can pause and resume the detail screen after a purchase.
     */
    private ActivityController<TataDetailActivity> detailScreen;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        uid = TestSupport.signUp("ann@example.com", "secret123", "Ann");
        deviceDb = TataFirebaseRepository.getInstance(RuntimeEnvironment.getApplication()).getSecondaryDB();
    }

    @After
    public void tearDown() {
        // The flag is static, so it has to be reset after each test, whatever that test set.
        BillingClient.testPurchasesComplete = false;
    }

    @Test
    public void recapFromProfileShowsPlanAndStorePage() {
        // An active plan that expires in ten days should show as paid, with a next renewal date.
        writePlan("plan_1_device_monthly", "active", System.currentTimeMillis() + 10 * DAY);
        RecapSubscriptionActivity recap = openRecapFromProfile();

        assertEquals("Paid", text(recap, R.id.manage_subscription_detail_active_value));
        assertEquals("Monthly plan, 1 device", text(recap, R.id.manage_subscription_detail_plan_value));
        assertEquals("€2.99", text(recap, R.id.manage_subscription_detail_ndr_value));
        assertEquals("Next renewal", text(recap, R.id.manage_subscription_detail_nrd));
        // The spinner has to be hidden once the plan has loaded.
        assertEquals(View.GONE, recap.findViewById(R.id.loadingPanelLayout).getVisibility());
        recap.findViewById(R.id.manage_subscription_detail_button_layout).performClick();
        // The store button starts an ACTION_VIEW whose query carries the sku and the app's
        // package.
        Intent store = shadowOf(recap).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("plan_1_device_monthly", store.getData().getQueryParameter("sku"));
        assertEquals("com.dalrenor.tata", store.getData().getQueryParameter("package"));
    }

    @Test
    public void withoutPlanTheProfileOffersNoRecapAndTheRecapSaysSo() {
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        TestSupport.idle();
        // Without a plan the profile hides its entry, so the recap is built directly instead.
        assertEquals(View.GONE, profile.findViewById(R.id.user_manage_subscription).getVisibility());

        RecapSubscriptionActivity recap = Robolectric.buildActivity(RecapSubscriptionActivity.class).setup().get();
        TestSupport.idle();
        assertEquals("No subscription", text(recap, R.id.manage_subscription_detail_active_value));
        assertEquals(View.GONE, recap.findViewById(R.id.loadingPanelLayout).getVisibility());
    }

    @Test
    public void planTheStoreNoLongerSellsStillLinksToItsStorePage() {
        // This sku is not in the store's catalog: the recap shows the raw sku as the plan name and
        // hides the rate row, but the store link still uses the sku.
        writePlan("plan_legacy", "active", System.currentTimeMillis() + 10 * DAY);
        RecapSubscriptionActivity recap = openRecapFromProfile();

        assertEquals("plan_legacy", text(recap, R.id.manage_subscription_detail_plan_value));
        assertEquals(View.GONE, recap.findViewById(R.id.manage_subscription_detail_rate_layout).getVisibility());
        recap.findViewById(R.id.manage_subscription_detail_button_layout).performClick();
        Intent store = shadowOf(recap).getNextStartedActivity();
        assertEquals("plan_legacy", store.getData().getQueryParameter("sku"));
    }

    @Test
    public void expiredPlanIsRenewedThroughTheBillingDialog() throws Exception {
        // The billing dialog reads its plans through the device app, and the last test shows that
        // without this sign-in the list comes back empty.
        signInDeviceApp();
        // The plan expired a day ago, so the recap shows it as not paid, with an expiry date and a
        // renew button.
        writePlan("plan_1_device_monthly", "expired", System.currentTimeMillis() - DAY);
        RecapSubscriptionActivity recap = openRecapFromProfile();
        assertEquals("Not paid", text(recap, R.id.manage_subscription_detail_active_value));
        assertEquals("Expires on", text(recap, R.id.manage_subscription_detail_nrd));
        assertEquals("Renew subscription", text(recap, R.id.manage_subscription_detail_button));

        recap.findViewById(R.id.manage_subscription_detail_button_layout).performClick();
        // The recap adds the dialog under the tag RECAP_ACTIVITY, while the detail screen uses
        // BILLING_DIALOG.
        DialogFragment dialog = billingDialog(recap, "RECAP_ACTIVITY");
        // From the recap the dialog offers the plan of the other period.
        assertEquals(List.of("Yearly plan, 1 device"), planTitles(dialog));
    }

    @Test
    public void renewFromPaymentErrorLeavesTheDeviceUnpaidWhenNoPurchaseCompletes() throws Exception {
        TataDetailActivity detail = openPaymentError();
        TextView renew = detail.findViewById(R.id.invalid_subscription_button);
        assertEquals("Activate subscription", renew.getText().toString());

        renew.performClick();
        DialogFragment dialog = billingDialog(detail, "BILLING_DIALOG");
        // From the payment error, all six plans are listed: monthly and then yearly, for one to
        // three devices.
        assertEquals(List.of("Monthly plan, 1 device", "Monthly plan, 2 devices", "Monthly plan, 3 devices",
                "Yearly plan, 1 device", "Yearly plan, 2 devices", "Yearly plan, 3 devices"), planTitles(dialog));
        // Row 0 is the monthly plan for one device; testPurchasesComplete is false here, so the
        // purchase never completes and nothing is written.
        buyPlan(dialog, 0);

        assertNull(deviceDb.getReference("subscriptions/users/" + uid + "/current").readNow());
        // The device's paymentOk stays false.
        assertEquals(false, deviceDb.getReference("tataList/" + UNPAID_PAD + "/clearData/paymentOk").readNow());
    }

    @Test
    public void completedPurchaseIsValidatedAndPaysForTheDevice() throws Exception {
        // Lets the purchase complete; tearDown turns this off again.
        BillingClient.testPurchasesComplete = true;
        TataDetailActivity detail = openPaymentError();
        detail.findViewById(R.id.invalid_subscription_button).performClick();
        DialogFragment dialog = billingDialog(detail, "BILLING_DIALOG");
        // Row 3 in the order checked above is the yearly plan for one device, which is why
        // plan_1_device_yearly is expected to be saved.
        buyPlan(dialog, 3);

        // The success alert only appears after asynchronous work, so the test polls until it
        // exists.
        TestSupport.waitFor("the success message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(detail.getString(R.string.payment_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Map<?, ?> plan = (Map<?, ?>) deviceDb.getReference("subscriptions/users/" + uid + "/current").readNow();
        assertEquals("plan_1_device_yearly", plan.get("subscriptionId"));
        assertEquals("active", plan.get("paymentStatus"));
        assertEquals(true, deviceDb.getReference("tataList/" + UNPAID_PAD + "/clearData/paymentOk").readNow());
        // Confirming the alert has to dismiss the billing dialog as well.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("BILLING_DIALOG"));
        // Back on the detail screen, the payment error is gone.
        detailScreen.pause().resume();
        TestSupport.idle();
        assertFalse(detail.getSupportFragmentManager().findFragmentById(R.id.status_tata_frame) instanceof TataErrorPaymentsFragment);
    }

    @Test
    public void expiredPlanAsksToRenewOnThePaymentError() throws Exception {
        // The plan is written before the screen opens, so the payment error offers a renewal with
        // a description instead of an activation.
        writePlan("plan_1_device_monthly", "expired", System.currentTimeMillis() - DAY);
        TataDetailActivity detail = openPaymentError();
        assertEquals("Renew subscription", ((TextView) detail.findViewById(R.id.invalid_subscription_button)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.invalid_subscription_description).getVisibility());
    }

    @Test
    public void plansThatCannotBeReadStopTheSpinner() throws Exception {
        TataDetailActivity detail = openPaymentError();
        // Signing out of the device app makes reading the plans fail; the dialog must still hide
        // its spinner and show no rows.
        FirebaseAuth.getInstance(TataFirebaseRepository.getInstance(detail).getDeviceApp()).signOut();
        detail.findViewById(R.id.invalid_subscription_button).performClick();
        DialogFragment dialog = billingDialog(detail, "BILLING_DIALOG");
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.loadingPanelLayout).getVisibility());
        assertTrue(planTitles(dialog).isEmpty());
    }

    /** The detail screen of an activated pad that needs a subscription, with its contacts set. */
    private TataDetailActivity openPaymentError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants location, Bluetooth and activity-recognition permissions up front, so the detail
        // screen starts as if the user had already allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACTIVITY_RECOGNITION);
        signInDeviceApp();
        TestSupport.activateDevice(UNPAID_PAD);
        // Two contacts and an empty third slot.
        TataFirebaseRepository.getInstance(app).updateContacts(UNPAID_PAD, "owner", new Contact[]{
                new Contact("Bob", null, "3331112222"), new Contact("Cy", null, "3331113333"), null});
        final List<List<Tata>> lists = new ArrayList<>();
        // Waits for the first list that PersistenceMng delivers, then copies it into an ArrayList,
        // which putParcelableArrayListExtra requires.
        PersistenceMng.getInstance().getTataList(lists::add);
        TestSupport.waitFor("the device list", () -> !lists.isEmpty());
        ArrayList<Tata> devices = new ArrayList<>(lists.get(0));
        Intent intent = new Intent(app, TataDetailActivity.class);
        // The same extras the splash passes when it routes to the detail screen: TATA, LIST_TATA
        // and JUST_OPEN.
        intent.putExtra("TATA", devices.get(0));
        intent.putParcelableArrayListExtra("LIST_TATA", devices);
        intent.putExtra("JUST_OPEN", true);
        // setup runs the whole start lifecycle, and the controller is kept in detailScreen for
        // later pause and resume.
        detailScreen = Robolectric.buildActivity(TataDetailActivity.class, intent).setup();
        TestSupport.idle();
        return detailScreen.get();
    }

    private void signInDeviceApp() throws InterruptedException {
        // A one-element array lets the anonymous listener set the flag; onFailure leaves it false,
        // so a failed sign-in never ends the wait.
        final boolean[] signedIn = new boolean[1];
        TataFirebaseRepository.getInstance(RuntimeEnvironment.getApplication()).createUserOnFiloDeviceDB(
                new TataFirebaseRepository.FirebaseListener() {
                    @Override
                    public void onSuccess() {
                        signedIn[0] = true;
                    }

                    @Override
                    public void onFailure() {
                    }
                });
        TestSupport.waitFor("the device app sign-in", () -> signedIn[0]);
    }

    private static DialogFragment billingDialog(FragmentActivity host, String tag) {
        // Idling first lets the pending fragment transaction commit, so the lookup by tag can find
        // the dialog.
        TestSupport.idle();
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        return dialog;
    }

    private static List<String> planTitles(DialogFragment dialog) {
        RecyclerView list = dialog.getView().findViewById(R.id.iap_products);
        // RecyclerView creates its rows only during layout, so it is measured 1080 wide and at
        // most 4000 tall and then laid out; rows beyond that height would not be counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.subscription_title)).getText().toString());
        }
        return titles;
    }

    private static void buyPlan(DialogFragment dialog, int row) {
        // Called for its layout, so that the rows exist before getChildAt.
        planTitles(dialog);
        RecyclerView list = dialog.getView().findViewById(R.id.iap_products);
        View activate = dialog.getView().findViewById(R.id.iap_button_activate);
        // The activate button stays disabled until a row is chosen, and the click has to enable
        // it.
        assertFalse(activate.isEnabled());
        list.getChildAt(row).performClick();
        assertTrue(activate.isEnabled());
        activate.performClick();
        TestSupport.idle();
    }

    private RecapSubscriptionActivity openRecapFromProfile() {
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        TestSupport.idle();
        View manage = profile.findViewById(R.id.user_manage_subscription);
        assertEquals(View.VISIBLE, manage.getVisibility());
        manage.performClick();
        // Clicking the manage entry has to start the recap, and its intent is then used to build
        // the recap as a real start would.
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(RecapSubscriptionActivity.class.getName(), next.getComponent().getClassName());
        RecapSubscriptionActivity recap = Robolectric.buildActivity(RecapSubscriptionActivity.class, next).setup().get();
        TestSupport.idle();
        return recap;
    }

    private void writePlan(String sku, String status, long expiry) {
        Map<String, Object> plan = new HashMap<>();
        plan.put("platform", "google");
        plan.put("notificationType", "SUBSCRIPTION_PURCHASED");
        plan.put("subscriptionId", sku);
        plan.put("paymentStatus", status);
        plan.put("purchaseToken", "token-" + sku);
        // startTime and lastUpdate are set 30 days before the expiry; for a plan ten days ahead,
        // that is 20 days ago.
        plan.put("startTime", expiry - 30 * DAY);
        plan.put("expiryTime", expiry);
        plan.put("lastUpdate", expiry - 30 * DAY);
        plan.put("size", 1L);
        deviceDb.getReference("subscriptions/users/" + uid + "/current").setValue(plan);
    }

    private static String text(android.app.Activity activity, int id) {
        // The cast assumes that the view with this id is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
