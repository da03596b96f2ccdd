/*
 * Shows the subscription step of device setup and lets the user pick and buy a plan through the
 * Play Billing client. onCreateView inflates the layout, shows the loading panel and starts the
 * billing connection. Once setup succeeds, SubscriptionUtilities supplies the user's plans. That
 * callback either moves the activity to step 9 or calls initCurrentPlanView, which queries SKU
 * details, fills the current-plan card and hands the other SKUs to updateUI for the selectable
 * list. Purchase results come back through onPurchasesUpdated, which passes each one to the
 * utilities. The clientConnectionStarted flag is written by the billing listener and gates the SKU
 * query.
 */
package com.dalrenor.ui.setupFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.dialog.AlarmTutorialDialog;
import com.dalrenor.utilities.SubscriptionUtilities;
import com.dalrenor.utilities.widget.PurchaseItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class SetupSubscriptionRequiredFragment extends Fragment implements PurchasesUpdatedListener {

    private RecyclerView recyclerView;
    private TextView iap_how_alarm_works;
    private Button button;
    private View view;
    private PurchaseItemAdapter itemsAdapter;
    /**
     * Host activity, assigned in onAttach and again in onCreateView; every cast here assumes the
     * fragment is hosted by SetupActivity.
     */
    private SetupActivity context;
    private RelativeLayout progressBarLayout;
    private BillingClient billingClient;
    /**
     * Filled by the current-plan callback before initCurrentPlanView runs, so updateUI's button
     * listener can read it.
     */
    private SubscriptionPlansForUser subscriptionPlansForUser;
    private SubscriptionUtilities utilities;
    private RelativeLayout close;
    /**
     * Card for a plan the user already owns on Play; it is shown in place of
     * haveto_buy_purchase_plan, and only one of the two is visible once plans load.
     */
    private View current_subscription_plan;
    private View haveto_buy_purchase_plan;

    Tata tata;

    /**
     * True only between a successful billing setup and a disconnect; initCurrentPlanView skips the
     * SKU query while it is false.
     */
    private boolean clientConnectionStarted;
    private ViewStub header_purchase_activity;

    public SetupSubscriptionRequiredFragment() {
    }

    public static SetupSubscriptionRequiredFragment newInstance() {
        return new SetupSubscriptionRequiredFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_subscription_billing, container, false);
        // Cast fails with ClassCastException if the hosting activity is not a SetupActivity.
        context = (SetupActivity) getActivity();

        tata = context.getTata();

        current_subscription_plan = view.findViewById(R.id.current_subscription_plan);
        haveto_buy_purchase_plan = view.findViewById(R.id.haveto_buy_purchase_plan);
        // Reset before startConnection so a value left from an earlier view cannot let a query run
        // before this connection is ready.
        clientConnectionStarted = false;


        close = view.findViewById(R.id.close);
        close.setVisibility(View.GONE);

        utilities = SubscriptionUtilities.getInstance(context);

        billingClient = utilities.initializeBillingClient(context, this);
        // Setup finishes asynchronously; any response code other than OK does nothing, so the
        // loading panel stays visible.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Timber.i("TAG_INAPP %s", "Billing client successfully set up");

                    clientConnectionStarted = true;
                    utilities.getCurrentSubscription(new SubscriptionUtilities.CurrentPlanListener() {
                        @Override
                        public void onSuccess(Object subscriptionPlansForUser) {

                            SetupSubscriptionRequiredFragment.this.subscriptionPlansForUser = (SubscriptionPlansForUser) subscriptionPlansForUser;

                            // Rechecked because the service can disconnect between setup and this
                            // callback; a null result leaves the screen as it is.
                            if(clientConnectionStarted && SetupSubscriptionRequiredFragment.this.subscriptionPlansForUser != null) {
                                // Defaults to the buy panel with no current SKU; both are switched
                                // only when Play reports a purchase for the current plan.
                                View subcription_view = haveto_buy_purchase_plan;
                                String skuPLAN = null;

                                current_subscription_plan.setVisibility(View.GONE);
                                haveto_buy_purchase_plan.setVisibility(View.VISIBLE);

                                Plan plan = SetupSubscriptionRequiredFragment.this.subscriptionPlansForUser.getCurrentPlan();
                                if(plan != null){

                                    // A current plan with size above 2 and no upgrade plans leaves
                                    // nothing to buy, so setup moves to step 9; size 3 with an
                                    // empty list takes this branch, size 2 does not. Execution
                                    // still reaches initCurrentPlanView below with no current SKU.
                                    if(SetupSubscriptionRequiredFragment.this.subscriptionPlansForUser.getCurrentPlan().getSize() > 2 && SetupSubscriptionRequiredFragment.this.subscriptionPlansForUser.getUpgradePlans().isEmpty()){
                                        ((SetupActivity)getActivity()).chooseFragment(9);
                                        progressBarLayout.setVisibility(View.GONE);
                                    }else{

                                        Purchase purchase = utilities.getCurrentPurchase(SetupSubscriptionRequiredFragment.this.subscriptionPlansForUser.getCurrentPlan());

                                        // A purchase with a SKU switches to the owned-plan card,
                                        // and that SKU is added to the query so its title and
                                        // price can be shown.
                                        if (purchase != null && purchase.getSku() != null) {

                                            skuPLAN = purchase.getSku();
                                            subcription_view = current_subscription_plan;
                                            current_subscription_plan.setVisibility(View.VISIBLE);
                                            haveto_buy_purchase_plan.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                initCurrentPlanView(subcription_view,skuPLAN,SetupSubscriptionRequiredFragment.this.subscriptionPlansForUser.getUpgradePlans());

                            }
                        }
                    },true);


                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                Timber.i("TAG_INAPP %s", "Billing service disconnected");
                clientConnectionStarted = false;

            }
        });

        recyclerView = view.findViewById(R.id.iap_products);
        iap_how_alarm_works = view.findViewById(R.id.iap_how_alarm_works);
        button = view.findViewById(R.id.iap_button_activate);
        // Stays disabled until an item in the list is clicked.
        button.setEnabled(false);


        iap_how_alarm_works.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlarmTutorialDialog alarmTutorialDialog = AlarmTutorialDialog.newInstance();
                alarmTutorialDialog.show(context.getSupportFragmentManager(),"ALARM_TUTORIAL");

            }
        });

        progressBarLayout = view.findViewById(R.id.loadingPanelLayout);
        // Visible from creation; updateUI and the purchase paths hide it.
        progressBarLayout.setVisibility(View.VISIBLE);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (SetupActivity) context;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem ){
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Registered with the billing client through initializeBillingClient. Each purchase in an OK
     * result shows the loading panel and is handed to the utilities with the device serial, or
     * null when no device is known. A failed or empty result only hides the panel.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                progressBarLayout.setVisibility(View.VISIBLE);

                String serial = null;
                if(tata!=null){
                    serial = tata.getSerialNumber();
                }

                utilities.handleSubscriptionPurchases(serial,purchase, new SubscriptionUtilities.PurchaseSubscriptionListener() {
                    @Override
                    public void onSuccess(int step) {

                        // Only step 0 advances the activity to step 9; every callback hides the
                        // panel.
                        if(step == 0)
                            ((SetupActivity)getActivity()).chooseFragment(9);

                        progressBarLayout.setVisibility(View.GONE);
                    }
                });

            }
        } else {
            progressBarLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Sorts the list in place with SkuComparator, binds it to a new adapter and wires the activate
     * button, then hides the loading panel.
     */
    private void updateUI(final ArrayList<SkuDetails> skuDetailsListArraylist) {

        Collections.sort(skuDetailsListArraylist, new SubscriptionUtilities.SkuComparator());

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        itemsAdapter = new PurchaseItemAdapter(context,skuDetailsListArraylist);


        itemsAdapter.setClickListener(new PurchaseItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, SkuDetails skuDetails) {
                button.setEnabled(true);

            }
        });

        // set the adapter
        recyclerView.setAdapter(itemsAdapter);


        //button click listener
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without an existing subscription a new purchase starts. Otherwise the Play
                // purchase for the current plan is looked up: if one is found the plan is changed,
                // and if none is found a new purchase is made.
                if(!utilities.haveAlreadySubscription()){
                    utilities.purchaseNewSubscritpion(itemsAdapter.getItemSelected());
                }else{

                    Purchase purchase = utilities.getCurrentPurchase(subscriptionPlansForUser.getCurrentPlan());

                    if(purchase != null)
                        utilities.changeSubscriptionPlan(purchase, itemsAdapter.getItemSelected());
                    else
                        utilities.purchaseNewSubscritpion(itemsAdapter.getItemSelected());
                }
            }
        });


        progressBarLayout.setVisibility(View.GONE);

    }

    /**
     * Builds the query from a copy of the upgrade SKUs plus the owned SKU, so the caller's list is
     * not changed; for example, upgrades [a, b] and owned c query [a, b, c].
     */
    private void initCurrentPlanView(final View view_in, final String skuPLAN, ArrayList<String> skuSUBSCRIPTION_PLANS){

        ArrayList<String> SKU_PLAN = new ArrayList<>();

        SKU_PLAN.addAll(skuSUBSCRIPTION_PLANS);
        if(skuPLAN != null)
            SKU_PLAN.add(skuPLAN);

        // Only subscription-type SKUs are requested.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(SKU_PLAN).setType(BillingClient.SkuType.SUBS).build();

        if(clientConnectionStarted) {
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                    // An empty answer updates nothing, and the loading panel stays visible.
                    if (!skuDetailsList.isEmpty()) {

                        ArrayList<SkuDetails> skuDetailsArrayList = new ArrayList<>();
                        for (SkuDetails item : skuDetailsList) {
                            // The owned SKU fills the current-plan card; every other SKU goes into
                            // the selectable list.
                            if(skuPLAN!= null && item.getSku().equals(skuPLAN)) {
                                String title = item.getTitle();
                                // Removes each of the listed parenthesised suffixes from the
                                // product title before it is shown.
                                title = title.replace(" (Abiding Set)","");
                                title = title.replace(" (TataStg)","");
                                title = title.replace(" (Tata STG)","");
                                title = title.replace(" (Tata)","");

                                TextView description = view_in.findViewById(R.id.iap_description);

                                // findViewById also matches the view it is called on, so when the
                                // owned-plan card is passed in, end is that card.
                                View end = view_in.findViewById(R.id.current_subscription_plan);
                                TextView subscription_title = end.findViewById(R.id.subscription_title);
                                TextView subscription_description = end.findViewById(R.id.subscription_description);
                                TextView subscription_tips = end.findViewById(R.id.subscription_tips);
                                RadioButton radioButton = end.findViewById(R.id.radioButton);
                                radioButton.setChecked(true);

                                subscription_tips.setVisibility(View.GONE);

                                subscription_title.setText(title);
                                String price = item.getPrice();
                                String itemDescription = item.getDescription();
                                // The card's description line shows only the price.
                                subscription_description.setText(item.getPrice());

                            }else{
                                skuDetailsArrayList.add(item);
                            }
                        }
                        //Updating the layout
                        updateUI(skuDetailsArrayList);
                    }

                }
            });
        }


    }

}
