/*
 * Shows the hard-alert status screen inside TataDetailActivity, with a countdown to the moment the
 * alert is sent and a button that asks the activity to stop it. newInstance stores the alert time
 * in seconds in the arguments, onCreate reads it into mAlertTime, and onCreateView turns it into
 * milliseconds left, so the fragment must be built through newInstance before its view is created.
 * onAttach registers the fragment as the activity's update listener, and onUpdateStatus then
 * redraws the status text and circle from each new Tata. Every lifecycle method casts the host to
 * TataDetailActivity, so no other activity can host it.
 */
package com.dalrenor.ui.statusFragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalrenor.Config;
import com.dalrenor.model.Alert;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.utilities.StatusFragmentUtility;

import timber.log.Timber;

public class DisconnectedHardAlertFragment extends Fragment implements TataDetailActivity.UpdateListener {

    /**
     * Bundle key for the alert time, kept in whole seconds.
     */
    private static final String ARG_ALERT_TIME = "alertTime";
    View view;
    TextView text;

    TextView title;
    TextView status_tata_text;
    ImageView battery_icon;
    ImageView status_circle;
    Button button;

    private ProgressBar progressBar;

    /**
     * Alert time in seconds. onCreateView unboxes it, so it must have been filled from the
     * arguments first.
     */
    private Long mAlertTime;

    Context context;

    public DisconnectedHardAlertFragment() {
    }

    /**
     * Without an alert or an alert time, the current time is stored instead. Truncating to seconds
     * makes the countdown zero or negative, e.g. now 12 345 ms gives 12 s, then 12 000 - 12 345 =
     * -345 ms, so the screen shows the sent message at once.
     */
    public static DisconnectedHardAlertFragment newInstance(Alert alert) {

        DisconnectedHardAlertFragment fragment = new DisconnectedHardAlertFragment();
        Bundle args = new Bundle();

        if (alert != null && alert.getAlertTime() != null) {
            args.putLong(ARG_ALERT_TIME, alert.getAlertTime());
        } else {
            args.putLong(ARG_ALERT_TIME, System.currentTimeMillis()/1000);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAlertTime = getArguments().getLong(ARG_ALERT_TIME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.status_tata_alarm_hard, container, false);
        TextView buttonTextView = view.findViewById(R.id.button_count_down);
        // Milliseconds left: alert seconds times 1000 minus now, e.g. an alert at 100 s with now
        // at 95 000 ms leaves 5 000 ms.
        long countDownTime = mAlertTime * 1000 - System.currentTimeMillis();
        context = getActivity();

        status_circle = view.findViewById(R.id.status_circle);
        button = view.findViewById(R.id.button_alert);
        status_circle.setColorFilter(ContextCompat.getColor(getActivity(), R.color.hardalarm));
        progressBar = view.findViewById(R.id.progressBar);
        button.setEnabled(true);
        button.setPressed(false);
        button.setActivated(true);
        // The activity gets the screen tag, the button and the progress bar so it can drive them
        // while stopping the alert.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TataDetailActivity)getActivity()).stopAlert("alertInComing_screen", button, progressBar);
            }
        });

        Tata tata = ((TataDetailActivity)getActivity()).getTata();
        // In tag mode the activity shows the tag background but hides the tag label on this
        // screen.
        if(Config.tatatngenabled && tata.getTag() != null ) {
            ((TataDetailActivity) getActivity()).showTataTagBackground(true);
            ((TataDetailActivity) getActivity()).showTngLabel(false);
        }
        status_tata_text = view.findViewById(R.id.status_tata_text);
        title = view.findViewById(R.id.invalid_subscription_title);
        text = view.findViewById(R.id.invalid_subscription_description);

        text.setText(getActivity().getString(R.string.text_alarm_hard));
        status_tata_text.setTextColor(ContextCompat.getColor(getActivity(), R.color.hardalarm));

        // A time already passed hides the countdown and replaces the description with the
        // alert-sent text, and no timer is started.
        if (countDownTime < 0) {
            buttonTextView.setVisibility(View.INVISIBLE);
            text.setText(getActivity().getString(R.string.titlealertsended));
        } else {
            setCountDown(buttonTextView, countDownTime);
        }

         battery_icon = view.findViewById(R.id.battery);

        // The status update passes the current alert's code, so a Tata here must carry a current
        // alert.
        if(tata!=null) {
            StatusFragmentUtility.updateBattery(tata, battery_icon, getActivity());
            StatusFragmentUtility.updateLocalStatusConnect2Tata(getActivity(), tata, status_tata_text, status_circle, tata.getCurrentAlert().getAlertCode());
        }
        StatusFragmentUtility.showSharedInfo(tata, view.findViewById(R.id.shared_info_detail));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((TataDetailActivity)getActivity()).setView(view);
    }

    /**
     * Ticks once per second from timeLeftMillis, writing the whole seconds left and a label, then
     * hides the field and sets the title to the alert-sent text when it finishes. Exceptions from
     * updating the views are swallowed, so a late tick or finish leaves the screen as it was
     * instead of crashing.
     */
    public void setCountDown(final TextView mTextField, long timeLeftMillis) {


        String returnText = "" + (mAlertTime*1000 - System.currentTimeMillis());
        Timber.i("ALERTTIME %s",returnText);

        CountDownTimer countDownTimer = new CountDownTimer(timeLeftMillis, 1000) {

            public void onTick(long millisUntilFinished) {

                try {
                    // Integer division floors, so 4 999 ms shows as 4.
                    long time = millisUntilFinished / 1000;
                    String text = context.getString(R.string.countdown_seconds);
                    mTextField.setText(time + " " + text);
                } catch (Exception ex) {
                }
            }

            public void onFinish() {
                mTextField.setVisibility(View.INVISIBLE);
                try {
                    title.setText(getActivity().getString(R.string.titlealertsended));
                } catch (Exception ex) {

                }
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((TataDetailActivity)context).setUpdateListener(this);

    }

    /**
     * The hard-alarm text colour is set after the utility call so that it is the colour that
     * stays.
     */
    @Override
    public void onUpdateStatus(Tata tata) {
        StatusFragmentUtility.updateLocalStatusConnect2Tata(context, tata, status_tata_text, status_circle,tata.getCurrentAlert().getAlertCode());
        status_tata_text.setTextColor(ContextCompat.getColor(context, R.color.hardalarm));
    }
}
