/*
 * Shows the user's current subscription once setup reaches this step, and lets them go on to the
 * detail screen. On view creation it builds a billing client, starts its connection, shows a
 * loading panel and asks SubscriptionUtilities for the current plan. A Google plan first fetches
 * its SKU details, and other plans fill the views straight away; in every branch updateUI hides
 * the loading panel. The layout button, the host's button and back all end in the host's
 * startDetail. The host must be a SetupActivity.
 */
package com.dalrenor.ui.setupFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.dalrenor.model.Plan;
import com.dalrenor.model.SubscriptionPlansForUser;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.RecapSubscriptionActivity;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.activity.TataActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.SubscriptionUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class SetupSubscriptionCompletedFragment extends Fragment implements ButtonListener, SetupActivity.BackListener {

    SubscriptionUtilities utilities;

    private BillingClient billingClient;
    /**
     * Follows the billing connection state: true after a successful setup, false after a
     * disconnect.
     */
    private boolean clientConnectionStarted = false;
    SubscriptionPlansForUser subscriptionPlansForUser;

    Button button;
    View view;
    private RelativeLayout progressBarLayout;
    /**
     * Makes the host's button start the detail screen only once.
     */
    boolean buttonClicked = false;

    public static SetupSubscriptionCompletedFragment newInstance() {
        return new SetupSubscriptionCompletedFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        view = inflater.inflate(R.layout.setup_subscription_activated, container, false);
        utilities = SubscriptionUtilities.getInstance(getActivity());


        button = view.findViewById(R.id.iap_button_activate);
        billingClient = utilities.initializeBillingClient((TataActivity) getActivity(), new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

            }
        });
        // The connection is asynchronous, and nothing else in this fragment waits for it to
        // finish.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Timber.i("TAG_INAPP %s", "Billing client successfully set up");
                    clientConnectionStarted = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.i("TAG_INAPP %s", "Billing service disconnected");
                clientConnectionStarted = false;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the host's Tata object as having a valid subscription and requiring one,
                // each set to 1, before going on. Unlike onButtonClicked, this path is not guarded
                // by buttonClicked.
                Tata mTata = ((SetupActivity) getActivity()).getTata();
                mTata.setHasValidSubscription(1);
                mTata.setSubscriptionRequired(1);
                Timber.i("TATA_DB %s", mTata.toString());
                ((SetupActivity) getActivity()).startDetail();

            }
        });
        // A null result or a missing current plan still calls updateUI, which then only hides the
        // loading panel.
        utilities.getCurrentSubscription(new SubscriptionUtilities.CurrentPlanListener() {
            @Override
            public void onSuccess(Object subscriptionPlans) {
                subscriptionPlansForUser = (SubscriptionPlansForUser) subscriptionPlans;
                if (subscriptionPlansForUser != null) {
                    if (subscriptionPlansForUser.getCurrentPlan() == null)
                        updateUI(view, subscriptionPlansForUser.getCurrentPlan(), null);
                    else {
                        // Only plans on the "google" platform have SKU details to fetch. updateUI
                        // waits for them so the title and price can be shown.
                        if (subscriptionPlansForUser.getCurrentPlan().getPlatform().equals("google")) {
                            utilities.getSkuDetails(subscriptionPlansForUser.getCurrentPlan().getSubscriptionId(), new RecapSubscriptionActivity.ListenerOnCurrentSku() {
                                @Override
                                public void onReady(SkuDetails skuDetail) {
                                    updateUI(view, subscriptionPlansForUser.getCurrentPlan(), skuDetail);
                                }
                            });
                        } else
                            updateUI(view, subscriptionPlansForUser.getCurrentPlan(), null);
                    }

                } else {
                    updateUI(view, null, null);

                }
            }
        }, true);
        // The panel stays visible until updateUI hides it from the subscription callback.
        progressBarLayout = view.findViewById(R.id.loadingPanelLayout);

        progressBarLayout.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Posts the work to the UI thread, since the subscription and SKU callbacks may arrive on
     * other threads. With no plan, only the loading panel changes.
     */
    private void updateUI(View view, Plan currentPlan, final SkuDetails currentSku) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarLayout.setVisibility(View.GONE);
                if(currentPlan!=null) {
                    TextView tv_activeValue = view.findViewById(R.id.manage_subscription_detail_active_value);
                    TextView tv_planValue = view.findViewById(R.id.manage_subscription_detail_plan_value);
                    TextView tv_nrdValue = view.findViewById(R.id.manage_subscription_detail_nrd_value);
                    TextView tv_ndrValue = view.findViewById(R.id.manage_subscription_detail_ndr_value);

                    TextView tv_nrd = view.findViewById(R.id.manage_subscription_detail_nrd);


                    // An "active" payment status labels the date as the next renewal and any other
                    // status labels it as the expiration. The same expiry time fills the value in
                    // both cases.
                    if (currentPlan.getPaymentStatus().equals("active")) {
                        tv_activeValue.setText(getString(R.string.paymentOk));
                        tv_nrd.setText(getString(R.string.manage_subscription_detail_next_renewal_date));
                    } else {
                        tv_activeValue.setText(getString(R.string.paymentNok));
                        tv_nrd.setText(getString(R.string.manage_subscription_detail_expiration_date));
                    }

                    String date_formatter = getString(R.string.date_formatter);
                    // Falls back to day, abbreviated month, four-digit year when the string
                    // resource is empty. The expiry time is read as epoch milliseconds by Date.
                    String formatter = date_formatter != null && !date_formatter.isEmpty() ? date_formatter : "dd MMM yyyy";
                    tv_nrdValue.setText(new SimpleDateFormat(formatter).format(new Date(currentPlan.getExpiryTime())));
                    if (currentSku != null) {
                        // Each replace removes every occurrence of one bracketed suffix. A title
                        // ending in any of the four listed suffixes shows without it.
                        String planTitle = currentSku.getTitle().replace(" (Abiding Set)", "").replace(" (TataStg)", "").replace(" (Tata STG)", "").replace(" (Tata)", "");
                        currentSku.getDescription();

                        tv_planValue.setText(planTitle);
                        tv_ndrValue.setText(currentSku.getPrice());
                    } else {
                        // Without SKU details there is no price, so the rate row is hidden and the
                        // subscription id stands in for the plan title.
                        LinearLayout ll_rate = view.findViewById(R.id.manage_subscription_detail_rate_layout);
                        ll_rate.setVisibility(View.GONE);
                        tv_planValue.setText(currentPlan.getSubscriptionId());
                    }
                }

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onButtonClicked(View view) {
        Timber.i("button %s",  "button_clicked");
        if(!buttonClicked) {
            Timber.i("TATA_DB %s", ((SetupActivity) getActivity()).getTata().toString());
            ((SetupActivity) getActivity()).startDetail();
            buttonClicked = true;
        }

    }

    /**
     * Fails with a ClassCastException unless the context is a SetupActivity. The fragment
     * registers for the host's button presses and back presses.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        SetupActivity activity = (SetupActivity) context;
        activity.setButtonListener(this);
        activity.setOnBackListener(this);
    }

    /**
     * Back does not return to an earlier step: it goes to the detail screen, like continue does.
     */
    @Override
    public void onBackListener() {
        ((SetupActivity) getActivity()).startDetail();
    }
}
