/*
 * Shows the user's current subscription plan. Each resume registers a Firebase listener through
 * TataFirebaseRepository, while onCreate starts a Play Billing connection, and both paths meet in
 * manageCurrentPlan. That method needs a stored plan and, when the plan's platform is "google", a
 * connected client. For such plans skuDetailsQuery fetches the store title and price before
 * updateUI fills the views; other plans are shown from the Firebase data alone. The fields plan
 * and clientConnectionStarted are shared by both callbacks, so whichever finishes last triggers
 * the display, and updateUI always ends by hiding the progress panel.
 */
package com.dalrenor.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalrenor.model.Plan;
import com.dalrenor.model.SubscriptionPlansForUser;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.ui.dialog.BillingDialog;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.SubscriptionUtilities;
import com.dalrenor.utilities.widget.PurchaseItemAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class RecapSubscriptionActivity extends TataActivity {

    /**
     * Single Tata from the launching intent, returned by getTata.
     */
    private Tata tata;
    private ArrayList<Tata> tataList;
    private CustomizeAppBar appBar;
    private ViewStub header_purchase_activity;
    private TextView iap_how_alarm_works;
    private PurchaseItemAdapter itemsAdapter;
    private RecyclerView recyclerView;
    private SubscriptionUtilities utilities;
    /**
     * Set true only on an OK setup response and back to false on disconnect; manageCurrentPlan and
     * skuDetailsQuery query billing only while it is true.
     */
    private boolean clientConnectionStarted;
    private BillingClient billingClient;
    private RelativeLayout progressBarLayout;
    private SubscriptionPlansForUser subscriptionPlansForUser;

    /**
     * Latest plan read from Firebase. The Firebase callback and the billing setup callback both
     * read it, and whichever completes second starts the SKU lookup.
     */
    Plan plan = null;

    String currentSku = null;
    ValueEventListener currentSubscriptionListener;
    DatabaseReference currentSubscriptionReference;

    private TextView button;
    private LinearLayout buttonLayout;

    /**
     * The listener is registered on every resume and removed in onDestroy; the progress panel
     * stays visible until updateUI hides it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Timber.i("onResume %s", "onResume");

        enableListenerOnFirebase();
    }

    private void enableListenerOnFirebase(){

       progressBarLayout.setVisibility(View.VISIBLE);

        TataFirebaseRepository.getInstance(RecapSubscriptionActivity.this).addListenterOnCurrentSubscritpionForUser(new TataFirebaseRepository.FirebaseOnRead() {
            @Override
            public void onSuccess(Object o) {
                DataSnapshot dataSnapshot = (DataSnapshot) o;
                // A null value means there is no current subscription. updateUI then runs with the
                // previously stored plan, which on a first read is null and only hides the
                // progress panel.
                if(dataSnapshot.getValue()!=null) {
                    try {
                        // getValue(Plan.class) throws DatabaseException when the stored data
                        // cannot be mapped onto Plan, and the raw map then goes to the Plan(Map)
                        // constructor instead.
                        plan = dataSnapshot.getValue(Plan.class);
                    } catch (DatabaseException exception){
                        Timber.i("exc %s", exception.toString());

                        HashMap<String,Object> map = (HashMap)dataSnapshot.getValue();

                        plan = new Plan(map);

                    }


                    // Both branches above leave plan non-null, which manageCurrentPlan relies on.
                    manageCurrentPlan();
                }else{
                    updateUI(plan,null);
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    private void disableListenerOnFirebase(){
        TataFirebaseRepository.getInstance(RecapSubscriptionActivity.this).removeListenterOnCurrentSubscritpionForUser();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        disableListenerOnFirebase();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plan_recap_layout);

        //Toolbar init
        appBar = new CustomizeAppBar(this,getString(R.string.user_manage_subscription_title));
        clientConnectionStarted = false;

        utilities = SubscriptionUtilities.getInstance(this);
        tata = getTataByActivityIntent(getIntent());
        tataList = getTataListByActivityIntent(getIntent());

        billingClient = utilities.initializeBillingClient(this, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

            }
        });

        // The connection is asynchronous. If the Firebase read already stored a plan, the setup
        // callback calls manageCurrentPlan again so that a google plan still gets its SKU details.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Timber.i("TAG_INAPP %s", "Billing client successfully set up");
                    clientConnectionStarted = true;

                    if(plan!=null){

                        manageCurrentPlan();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.i("TAG_INAPP %s", "Billing service disconnected");
                clientConnectionStarted = false;
            }
        });


        button = (TextView) findViewById(R.id.manage_subscription_detail_button);
        buttonLayout = findViewById(R.id.manage_subscription_detail_button_layout);

        progressBarLayout = findViewById(R.id.loadingPanelLayout);

        // Stays visible until updateUI runs, so the screen shows loading while both data sources
        // are pending.
        progressBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Called from Firebase and billing callbacks, so all view work is posted with runOnUiThread.
     * With a null plan nothing is filled in and only the progress panel is hidden.
     */
    private void updateUI(Plan subscriptionPlan, SkuDetails skuDetails){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(subscriptionPlan!=null){
                    TextView currentPlanPaymentStatus = findViewById(R.id.manage_subscription_detail_active_value);
                    TextView slanTitle = findViewById(R.id.manage_subscription_detail_plan_value);
                    TextView planNextRenewalDate = findViewById(R.id.manage_subscription_detail_nrd_value);
                    TextView rate = findViewById(R.id.manage_subscription_detail_ndr_value);
                    TextView nextOrExpiration = findViewById(R.id.manage_subscription_detail_nrd);

                    // The "active" status labels the date as next renewal and, for platform
                    // google, makes the button open the store's subscription page; other platforms
                    // hide the button. Any other status labels the date as expiration, and the
                    // button opens BillingDialog to renew.
                    if(subscriptionPlan.getPaymentStatus().equals("active")){
                        currentPlanPaymentStatus.setText(getString(R.string.paymentOk));
                        nextOrExpiration.setText(getString(R.string.manage_subscription_detail_next_renewal_date));

                        if(subscriptionPlan.getPlatform().equals("google")) {
                            button.setText(getString(R.string.status_button_subscription_gotostore));
                            buttonLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openPlaystoreAccount(subscriptionPlan.getSubscriptionId());
                                }
                            });
                        }else
                            buttonLayout.setVisibility(View.GONE);

                    }else{
                        currentPlanPaymentStatus.setText(getString(R.string.paymentNok));
                        nextOrExpiration.setText(getString(R.string.manage_subscription_detail_expiration_date));
                        button.setText(getString(R.string.status_button_invalid_subscription_renew));
                        buttonLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                BillingDialog billingDialog = new BillingDialog();
                                billingDialog.show(getSupportFragmentManager(), "RECAP_ACTIVITY");
                            }
                        });

                    }

                    // An empty resource falls back to the "dd MMM yyyy" pattern. getExpiryTime
                    // goes into Date(long), so it is read as epoch milliseconds.
                    String format = getString(R.string.date_formatter);

                    if (format == null || format.isEmpty())
                        format = "dd MMM yyyy";

                    SimpleDateFormat dateFormat= new SimpleDateFormat(format);

                    planNextRenewalDate.setText(dateFormat.format(new Date(subscriptionPlan.getExpiryTime())));

                    // With SKU details the title drops the listed suffixes, so "Monthly (Tata)"
                    // becomes "Monthly", and the store price is shown. Without them the rate row
                    // is hidden and the raw subscription id takes the title's place.
                    if(skuDetails!=null){
                        slanTitle.setText(skuDetails.getTitle().replace(" (Abiding Set)", "").replace(" (TataStg)", "").replace(" (Tata STG)", "").replace(" (Tata)", ""));
                        rate.setText(skuDetails.getPrice());
                    }else{
                        LinearLayout rateLayour = findViewById(R.id.manage_subscription_detail_rate_layout);
                        rateLayour.setVisibility(View.GONE);

                        slanTitle.setText(subscriptionPlan.getSubscriptionId());
                    }

                }

                progressBarLayout.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Callback for skuDetailsQuery; manageCurrentPlan uses it to pass the result on to updateUI.
     */
    public interface ListenerOnCurrentSku{
        void onReady(SkuDetails skuDetails);
    }

    /**
     * Last SKU details that matched a query.
     */
    SkuDetails currentSkuDetails;

    /**
     * Queries the subscription details of the given SKU; the listener gets null
     * when the billing client is not connected or no details are returned.
     */
    public void skuDetailsQuery(String skuId, final ListenerOnCurrentSku listener){

        // Copied into a final local so the anonymous response listener can compare against it.
        final String sku = skuId;

        List<String> skuList = new ArrayList<>();
        skuList.add(skuId);

        // Asks for just this one id, as a subscription (SUBS) product.
        SkuDetailsParams skuDetailsParams = SkuDetailsParams
                .newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build();

        if(clientConnectionStarted){
            billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {


                    if ( skuDetailsList.isEmpty()) {
                        listener.onReady(null);
                    } else {
                        // Only the entry whose getSku equals the requested id is delivered, and
                        // the loop returns after the first match, so the listener runs once.
                        for(SkuDetails skuDetails: skuDetailsList) {
                            if(sku != null && skuDetails.getSku().equals(sku)) {
                                currentSkuDetails = skuDetails;
                                listener.onReady(currentSkuDetails);
                                return;
                            }
                        }
                    }
                }
            });
        }else{
            listener.onReady(null);
        }


    }

    @Override
    public Tata getTata() {
        return tata;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like back; other items are reported as unhandled.
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Opens the store's subscription management page with the SKU and this app's package name as
     * query parameters. If no app can handle the link, the exception is logged and nothing opens.
     */
    public void openPlaystoreAccount(String sku) {
        Intent browse = null;
        try {
            browse = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + getApplicationContext().getPackageName()));

            startActivity(browse);
        } catch (ActivityNotFoundException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void newDataReceived(String filter, Tata updatedTata) {

    }

    /**
     * Requires a non-null plan, which both callers check. A google plan with no billing connection
     * does nothing yet, because the billing setup callback calls back in once connected. Plans
     * from other platforms skip billing and go straight to updateUI without SKU details.
     */
    public void manageCurrentPlan(){

        if(plan.getPlatform().equals("google")){

            if(clientConnectionStarted) {

                // Shows loading again while the asynchronous SKU query runs, for example when a
                // Firebase update arrives after the first render.
                if(progressBarLayout.getVisibility()!=View.VISIBLE) progressBarLayout.setVisibility(View.VISIBLE);

                skuDetailsQuery(plan.getSubscriptionId(), new ListenerOnCurrentSku() {
                    @Override
                    public void onReady(SkuDetails skuDetails) {
                        updateUI(plan,skuDetails);
                    }
                });
            }
        }else
            updateUI(plan,null);



    }
}
