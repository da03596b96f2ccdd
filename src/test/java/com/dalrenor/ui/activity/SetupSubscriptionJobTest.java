/*
 * Uses SetupPadJobTest as a fixture to reach the subscription-required screen for a pad that needs
 * one, picks the first plan listed and taps activate. It then reads the paymentOk flag that the
 * secondary Firebase database stores under that pad's serial. BillingClient.testPurchasesComplete
 * decides whether the purchase completes, and tearDown puts it back to false after each test.
 */
package com.dalrenor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.dalrenor.FakePad;
import com.dalrenor.TestSupport;
import com.dalrenor.tata.R;
import com.dalrenor.ui.setupFragment.SetupSubscriptionCompletedFragment;
import com.dalrenor.ui.setupFragment.SetupSubscriptionRequiredFragment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.solvano.corebt.HardwareType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupSubscriptionJobTest {

    /**
     * Another test class used as a fixture; its setUp has to run before any of its helpers, which
     * setUp below takes care of.
     */
    private final SetupPadJobTest setup = new SetupPadJobTest();

    @Before
    public void setUp() throws Exception {
        setup.setUp();
    }

    @After
    public void tearDown() {
        // The flag is static and outlives the test, so it is reset here to keep later tests on
        // unpaid purchases.
        BillingClient.testPurchasesComplete = false;
    }

    /** Sets up the pad that needs a subscription and buys the first plan listed. */
    private RecyclerView buyFirstPlan() throws Exception {
        setup.setUpPad(new FakePad("C0:DE:00:00:10:03", HardwareType.PAD).serial("PAD100003"));
        assertTrue(setup.screen() instanceof SetupSubscriptionRequiredFragment);
        RecyclerView plans = setup.activity.findViewById(R.id.iap_products);
        // The plans load asynchronously, so the test waits for the adapter to exist and hold at
        // least one item.
        TestSupport.waitFor("the plans", () -> plans.getAdapter() != null && plans.getAdapter().getItemCount() > 0);
        // The RecyclerView creates its child views only during layout, so it is measured and laid
        // out at a fixed size; without this, getChildAt(0) would have no row to click.
        plans.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        plans.layout(0, 0, 1080, 1920);
        plans.getChildAt(0).performClick();
        setup.activity.findViewById(R.id.iap_button_activate).performClick();
        TestSupport.idle();
        return plans;
    }

    private Object paymentOk() {
        // Reads the flag under the serial given to the pad in buyFirstPlan, from the database of
        // the "secondary" Firebase app.
        return FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))
                .getReference("tataList/PAD100003/clearData/paymentOk").readNow();
    }

    @Test
    public void listsThePlansAndAnUnpaidPurchaseLeavesTheDeviceUnpaid() throws Exception {
        RecyclerView plans = buyFirstPlan();
        // Six plans are listed, and the first one is the monthly plan for one device.
        assertEquals(6, plans.getAdapter().getItemCount());
        assertEquals("Monthly plan, 1 device",
                ((TextView) plans.getChildAt(0).findViewById(R.id.subscription_title)).getText().toString());
        assertTrue(setup.screen() instanceof SetupSubscriptionRequiredFragment);
        // Without a completed purchase the screen stays on subscription-required and the flag
        // stays false.
        assertEquals(false, paymentOk());
    }

    @Test
    public void aCompletedPurchaseIsValidatedAndPaysTheDevice() throws Exception {
        BillingClient.testPurchasesComplete = true;
        buyFirstPlan();
        TestSupport.waitFor("the completed screen", () -> setup.screen() instanceof SetupSubscriptionCompletedFragment);
        assertEquals(true, paymentOk());
    }
}
