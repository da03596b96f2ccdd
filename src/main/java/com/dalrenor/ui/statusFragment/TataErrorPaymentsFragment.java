/*
 * Shows the invalid-subscription screen for a Tata. Users whose role is "shared" get a message
 * with no button. Other users first see the renew texts and a button that opens BillingDialog,
 * then an asynchronous fetch of the current subscription picks between the renew and activate
 * wording. The fragment does not register as an update listener, so the screen is not redrawn on
 * status updates.
 */
package com.dalrenor.ui.statusFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrenor.Config;
import com.dalrenor.model.SubscriptionPlansForUser;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.ui.dialog.BillingDialog;
import com.dalrenor.utilities.SubscriptionUtilities;

public class TataErrorPaymentsFragment extends Fragment {

    View view;

    Button renewPayment;
    TextView status_tata_text;
    ImageView battery_icon;
    ImageView status_circle;

    /**
     * Holds the last result of the subscription fetch.
     */
    private SubscriptionPlansForUser subscritpionPlans;

    public TataErrorPaymentsFragment() {
    }

    public static TataErrorPaymentsFragment newInstance() {
        return new TataErrorPaymentsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.status_tata_error_payment, container, false);

        final TextView title =  view.findViewById(R.id.invalid_subscription_title);

        final TextView description =  view.findViewById(R.id.invalid_subscription_description);

        renewPayment =  view.findViewById(R.id.invalid_subscription_button);

        Tata tata = ((TataDetailActivity) getActivity()).getTata();

        // The tag background and the trackisafe label are applied only when a Tata is present.
        if(tata!=null) {
            if(Config.tatatngenabled && tata.getTag() != null ){
                ((TataDetailActivity) getActivity()).showTataTagBackground(true);
                ((TataDetailActivity) getActivity()).showTngLabel(false);
            }
            if(tata.getTrackisafe()!=null){
                ((TataDetailActivity) getActivity()).addTrackimoLabel(view);
            }
        }

        // The role is compared with the literal "shared", so getUserRole() must not return null
        // here.
        if(tata.getUserRole().equals("shared")){

            title.setText(getString(R.string.status_title_invalid_subscription_shared));
            description.setText(getString(R.string.status_description_invalid_subscription_shared));
            renewPayment.setVisibility(View.GONE);
        }else {
            // The renew texts are shown straight away and stay until the subscription fetch
            // answers.
            title.setText(getString(R.string.status_title_invalid_subscription_renew));
            description.setText(getString(R.string.status_description_invalid_subscription_renew));
            renewPayment.setVisibility(View.VISIBLE);

            SubscriptionUtilities.getInstance(getActivity()).getCurrentSubscription(new SubscriptionUtilities.CurrentPlanListener() {
                @Override
                public void onSuccess(Object result) {
                    // Fragment.getString throws IllegalStateException once the fragment is
                    // detached, so a callback that arrives late is dropped silently.
                    try {
                        subscritpionPlans = (SubscriptionPlansForUser) result;
                        // The renew wording is used only when a current plan exists and its
                        // payment status is "expired". A null result or a missing current plan
                        // falls through to the activate wording.
                        if (subscritpionPlans != null && subscritpionPlans.getCurrentPlan() != null && subscritpionPlans.getCurrentPlan().getPaymentStatus().equals("expired")) {
                            renewPayment.setText(R.string.status_button_invalid_subscription_renew);
                            description.setText(getString(R.string.status_description_invalid_subscription_renew));
                            description.setVisibility(View.VISIBLE);
                            title.setText(getString(R.string.status_title_invalid_subscription_renew));

                        } else {
                            // The activate wording hides the description entirely.
                            renewPayment.setText(R.string.status_button_invalid_subscription_activate);
                            description.setVisibility(View.GONE);
                            title.setText(getString(R.string.status_title_invalid_subscription_activate));
                        }
                    }catch (IllegalStateException exc){

                    }
                }
            },false);
            // Each click shows a new BillingDialog on the activity's fragment manager under the
            // tag BILLING_DIALOG.
            renewPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BillingDialog dialog = new BillingDialog();
                    dialog.show(getActivity().getSupportFragmentManager(), "BILLING_DIALOG");
                }
            });

        }

        return view;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((TataDetailActivity)getActivity()).setView(view);
    }
    /**
     * Only calls super. This fragment is never registered as the activity's update listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

}
