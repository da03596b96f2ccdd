/*
 * Shows the terms and conditions in a full-screen WebView, filled by WebViewUtility from the link
 * in RemoteConfig with an offline string resource passed alongside. The continue button depends on
 * whether setListenerTerms was called. With no listener, the label becomes continue_text and a tap
 * only dismisses. With a listener, a tap hands over to TermsUtility's privacy dialog along with
 * the current Firebase uid, this dialog and the listener. The listener is a plain field, so it
 * must be set before showing, and a fragment recreated by the system starts without one.
 */
package com.dalrenor.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dalrenor.RemoteConfig;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.WebViewUtility;
import com.google.firebase.auth.FirebaseAuth;

public class NewTermsConditionDialog extends DialogFragment {

    private Button button_continue;
    private Button continue_button;
    WebView term_condition_view;
    private WebView webView;
    private boolean internetConnection;
    private boolean firsttime;
    private String user;
    private boolean olduser;

    private TermsUtility.ListenerTerms listener;

    public void setListenerTerms(TermsUtility.ListenerTerms listenerTerms) {
        this.listener = listenerTerms;
    }



    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text_background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Expects an arguments bundle. A missing "user" key leaves user null.
        user = getArguments().getString("user", null);
        return dialog;

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.activity_terms_condition2, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        button_continue = view.findViewById(R.id.button_continue);
        webView = view.findViewById(R.id.webView);

        // Decided once when the view is built, so a listener set afterwards changes the click path
        // but not the label.
        if (listener==null)
            button_continue.setText(getString(R.string.continue_text));



        String url = RemoteConfig.getInstance().getTermsConditionLink();
        WebViewUtility.setContentInWebView(getActivity(), webView,
                url, R.string.terms_condition_offline, false);


        // The listener is checked at tap time, not at view creation.
        button_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener==null) {
                    NewTermsConditionDialog.this.dismiss();
                }else
                    goToPrivacyDialog();
            }

        });

    }

    /**
     * Casts the host to AppCompatActivity, so this path requires the dialog to be hosted by one.
     */
    private void goToPrivacyDialog() {

        new TermsUtility().showDialogPrivacy((AppCompatActivity) getActivity(),
                FirebaseAuth.getInstance().getUid(), this, listener);
    }


    @Override
    public void onPause() {
        super.onPause();


    }


    @Override
    public void onResume() {
        super.onResume();
    }


}
