/*
 * Shows subscription plans in a bottom sheet and starts or changes a Google Play subscription. On
 * view creation it connects a BillingClient, whose purchase results come back to
 * onPurchasesUpdated, and asks SubscriptionUtilities for the user's plans. The plans decide which
 * layout is shown and which SKU ids initCurrentPlanView queries. That query needs a connected
 * client, so a query made before setup reports OK is parked in pendingPlanQuery and run from the
 * setup callback. SKU details matching the owned SKU fill the current-plan card, and the rest go
 * to updateUI, which lists them and wires the activate button to a purchase or a plan change.
 */
package com.dalrenor.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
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
import com.dalrenor.model.SubscriptionPlansForUser;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.RecapSubscriptionActivity;
import com.dalrenor.ui.activity.TataActivity;
import com.dalrenor.utilities.SubscriptionUtilities;
import com.dalrenor.utilities.widget.PurchaseItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class BillingDialog extends DialogFragment implements PurchasesUpdatedListener {

    private TataActivity context;
    private View view;
    private RecyclerView recyclerView;
    private TextView iap_how_alarm_works;
    private BillingClient billingClient;
    private PurchaseItemAdapter itemsAdapter;
    private Button button;
    /**
     * True only between a setup callback reporting OK and a disconnect; initCurrentPlanView reads
     * it to choose between querying at once and deferring the query.
     */
    private boolean clientConnectionStarted;
    private View current_subscription_plan;
    private View haveto_buy_purchase_plan;
    private SubscriptionPlansForUser subscriptionPlansForUser;
    private SubscriptionUtilities utilities;
    private Tata tata;
    RelativeLayout ic_close;
    private RelativeLayout progressBarLayout;
    private ViewStub header_purchase_activity;
    /**
     * Fragment tag passed to show(); when the user owns a plan, the value "RECAP_ACTIVITY"
     * switches the listed plans from upgrade plans to change-period plans.
     */
    private String tag;
    /**
     * Holds at most one deferred SKU query: a second call to initCurrentPlanView before setup
     * finishes replaces the first, and the setup callback clears it before running it.
     */
    private Runnable pendingPlanQuery;

    public static BillingDialog newInstance() {
        return new BillingDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        final RelativeLayout dialogView = new RelativeLayout(getActivity());
        dialogView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(displayRectangle.height() * 0.91)));

        Dialog dialog = new Dialog(getActivity()) {
            // Back presses are swallowed, so the sheet closes only through the close button or a
            // dismiss call from code.
            @Override
            public void onBackPressed() {
                // Don't close dialog when you press the back key
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dialog_with_corner_bgd));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(displayRectangle.height() * 0.91));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached here because onCreateView runs before onViewCreated registers the plan listener
        // that compares this tag.
        tag = getTag();
        return inflater.inflate(R.layout.activity_subscription_billing, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        ic_close = view.findViewById(R.id.close);
        ic_close.setVisibility(View.VISIBLE);
        ic_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The host must be a TataActivity or this cast fails; its Tata supplies the serial number
        // sent along with purchases.
        context = (TataActivity) getActivity();
        tata = context.getTata();
        current_subscription_plan = view.findViewById(R.id.current_subscription_plan);
        haveto_buy_purchase_plan = view.findViewById(R.id.haveto_buy_purchase_plan);

        // This stays false until setup reports OK. While it is false, initCurrentPlanView keeps its
        // SKU query for the setup to send.
        clientConnectionStarted = false;
        utilities = SubscriptionUtilities.getInstance(context);
        // Passing this fragment as the listener routes purchase results to onPurchasesUpdated.
        billingClient = utilities.initializeBillingClient(context, this);
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Timber.i("TAG_INAPP %s", "Billing client successfully set up");
                    clientConnectionStarted = true;
                    // The flag is set first so that the rerun of initCurrentPlanView takes the
                    // query branch instead of deferring again, and the field is cleared before
                    // running so a later setup callback does not replay the same query.
                    if (pendingPlanQuery != null) {
                        Runnable query = pendingPlanQuery;
                        pendingPlanQuery = null;
                        query.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.i("TAG_INAPP %s", "Billing service disconnected");
                // After a disconnect, later initCurrentPlanView calls defer again until a setup
                // callback reports OK.
                clientConnectionStarted = false;
            }
        });
        recyclerView = view.findViewById(R.id.iap_products);
        iap_how_alarm_works = (TextView) view.findViewById(R.id.iap_how_alarm_works);
        button = (Button) view.findViewById(R.id.iap_button_activate);
        // Stays disabled until a row is clicked in the list that updateUI builds.
        button.setEnabled(false);

        iap_how_alarm_works.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmTutorialDialog tutorialDialog = AlarmTutorialDialog.newInstance();
                tutorialDialog.show(context.getSupportFragmentManager(), "ALARM_TUTORIAL");
            }
        });

        // With no current plan, upgrade plans are listed under the buy layout. With a current plan
        // whose purchase has a SKU, the current-plan card is shown and that SKU is added to the
        // query. In both current-plan cases the tag chooses between change-period and upgrade
        // plans.
        utilities.getCurrentSubscription(new SubscriptionUtilities.CurrentPlanListener() {
            @Override
            public void onSuccess(@androidx.annotation.Nullable Object plans) {
                subscriptionPlansForUser = (SubscriptionPlansForUser) plans;

                if(subscriptionPlansForUser != null) {

                    // The buy layout is the default; it is replaced by the current-plan card only
                    // when a purchase with a SKU is found.
                    View currentPlanView = haveto_buy_purchase_plan;
                    current_subscription_plan.setVisibility(View.GONE);
                    haveto_buy_purchase_plan.setVisibility(View.VISIBLE);

                    if(subscriptionPlansForUser.getCurrentPlan() != null){
                        Purchase purchase = utilities.getCurrentPurchase(subscriptionPlansForUser.getCurrentPlan());
                        if(purchase != null && purchase.getSku() != null) {
                            String sku = purchase.getSku();
                            currentPlanView = current_subscription_plan;
                            haveto_buy_purchase_plan.setVisibility(View.GONE);
                            current_subscription_plan.setVisibility(View.VISIBLE);

                            if(tag.equals("RECAP_ACTIVITY")){
                                initCurrentPlanView(currentPlanView, sku, subscriptionPlansForUser.getChangePeriodPlans());
                            } else {
                                initCurrentPlanView(currentPlanView, sku, subscriptionPlansForUser.getUpgradePlans());
                            }
                        } else {
                            if(tag.equals("RECAP_ACTIVITY")){
                                initCurrentPlanView(currentPlanView, null, subscriptionPlansForUser.getChangePeriodPlans());
                            } else {
                                initCurrentPlanView(currentPlanView, null, subscriptionPlansForUser.getUpgradePlans());
                            }
                        }
                    } else {
                        initCurrentPlanView(currentPlanView, null, subscriptionPlansForUser.getUpgradePlans());
                    }
                } else {
                    // Plans that could not be read leave nothing to list.
                    progressBarLayout.setVisibility(View.GONE);
                }
            }
        }, true);

        progressBarLayout = view.findViewById(R.id.loadingPanelLayout);
        // The spinner stays visible until updateUI runs or the plans cannot be read. If no SKU
        // details arrive, it is never hidden.
        progressBarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismiss() throws IllegalStateException {
        super.dismiss();
    }

    /**
     * Example: plansSku ["a", "b"] with sku "c" queries ["a", "b", "c"] as subscription SKUs,
     * while a null sku queries only the plan list. The view argument is read only when a returned
     * SKU equals sku.
     */
    private void initCurrentPlanView(View view, String sku, ArrayList<String> plansSku) {
        final ArrayList<String> skuList = new ArrayList<>();
        skuList.addAll(plansSku);
        if(sku != null) {
            skuList.add(sku);
        }
        final String currentSku = sku;
        final View inflatedView = view;
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);

        // When billing setup has not yet reported OK, the query waits for it.
        if (!clientConnectionStarted) {
            // The lambda captures the original arguments, so the rerun rebuilds the same SKU list.
            pendingPlanQuery = () -> initCurrentPlanView(view, sku, plansSku);
        }
        if (clientConnectionStarted) {
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult responseCode, List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                // A null or empty response leaves the list and the spinner
                                // untouched. Each returned SKU either fills the current-plan card,
                                // when it equals currentSku, or joins planList, so the owned plan
                                // is not offered again in the list; planList may end up empty and
                                // is still passed to updateUI.
                                ArrayList<SkuDetails> planList = new ArrayList<>();
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    if(currentSku != null && skuDetails.getSku().equals(currentSku)) {
                                        // Strips store suffixes from the displayed title, so for
                                        // example "Monthly (Tata)" becomes "Monthly".
                                        String title = skuDetails.getTitle().replace(" (Abiding Set)", "")
                                            .replace(" (TataStg)", "")
                                            .replace(" (Tata STG)", "")
                                            .replace(" (Tata)", "");
                                        TextView description = inflatedView.findViewById(R.id.iap_description);
                                        // When inflatedView is the current_subscription_plan
                                        // layout itself, findViewById returns that same view,
                                        // because a view matches its own id first.
                                        View currentPlan = inflatedView.findViewById(R.id.current_subscription_plan);
                                        RadioButton check = currentPlan.findViewById(R.id.radioButton);


                                        TextView tvTitle = currentPlan.findViewById(R.id.subscription_title);
                                        TextView tvDescription = currentPlan.findViewById(R.id.subscription_description);
                                        TextView tips = currentPlan.findViewById(R.id.subscription_tips);
                                        // The owned plan is shown checked and without tips, and
                                        // its description line shows the price.
                                        check.setChecked(true);
                                        tips.setVisibility(View.GONE);

                                        tvTitle.setText(title);
                                        String tit = title.replace(" (Tata STG)", "").replace(" (Tata)", "");
                                        String price = skuDetails.getPrice();
                                        String period = skuDetails.getDescription();
                                        String info = skuDetails.getPrice();

                                        tvDescription.setText(info);

                                    } else {
                                       planList.add(skuDetails);
                                    }
                                }
                                updateUI(planList);
                            }
                        }
                    }
            );
        }
    }

    private void updateUI(ArrayList<SkuDetails> skuDetailsList) {
        // Sorts in place with SkuComparator, so the adapter receives the list in that order; each
        // call creates a new adapter that replaces any earlier one.
        Collections.sort(skuDetailsList, new SubscriptionUtilities.SkuComparator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        itemsAdapter = new PurchaseItemAdapter(context, skuDetailsList);
        itemsAdapter.setClickListener(new PurchaseItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, SkuDetails itemSelected) {
                button.setEnabled(true);
            }
        });
        recyclerView.setAdapter(itemsAdapter);
        // Hiding the spinner here is the normal end of loading.
        progressBarLayout.setVisibility(View.GONE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If the user has no subscription, the selected item is bought. If one exists, it
                // is changed starting from its current purchase, or the item is bought anew when
                // that purchase cannot be found. The selection comes from the adapter, and the
                // button is enabled only after a row click.
                if(!utilities.haveAlreadySubscription()) {
                    utilities.purchaseNewSubscritpion(itemsAdapter.getItemSelected());
                } else {
                    Purchase purchase = utilities.getCurrentPurchase(subscriptionPlansForUser.getCurrentPlan());
                    if(purchase != null){
                        utilities.changeSubscriptionPlan(purchase, itemsAdapter.getItemSelected());
                    } else {
                        utilities.purchaseNewSubscritpion(itemsAdapter.getItemSelected());
                    }
                }
            }
        });
    }

    /**
     * Called by the billing client built in onViewCreated. With an OK code and a purchase list,
     * each purchase is sent to handleSubscriptionPurchases while the spinner shows, together with
     * the Tata serial number, or null when no Tata is held; any other result hides the spinner.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (final Purchase purchase : purchases) {
                progressBarLayout.setVisibility(View.VISIBLE);
                final String serialNumber = tata != null ? tata.getSerialNumber() : null;
                utilities.handleSubscriptionPurchases(serialNumber, purchase, new SubscriptionUtilities.PurchaseSubscriptionListener() {
                    @Override
                    public void onSuccess(int code) {
                        // Only code 0 is handled: it records the purchase on the loaded plans and
                        // shows a confirmation, while other codes leave the spinner visible.
                        if(code == 0) {
                            progressBarLayout.setVisibility(View.GONE);
                            subscriptionPlansForUser.setCurrentPurchase(purchase);
                            AlertDialog alertDialog = new AlertDialog.Builder(context)
                                    .setMessage(getString(R.string.payment_success)).create();
                            alertDialog.setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.continue_text),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dismiss();
                                            dismiss();
                                            // Confirming closes the sheet and, when the host is
                                            // RecapSubscriptionActivity, finishes that activity as
                                            // well.
                                            if(getActivity().getComponentName().getClassName()
                                                    .equals(RecapSubscriptionActivity.class.getName())) {
                                                getActivity().finish();
                                            }
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                });
            }
        } else {
            progressBarLayout.setVisibility(View.GONE);
            responseCode = billingResult.getResponseCode();
        }
    }


}
