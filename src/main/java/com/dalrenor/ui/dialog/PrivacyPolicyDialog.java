/*
 * Shows the privacy policy full screen in a WebView and reports acceptance through a
 * TermsUtility.ListenerTerms. onCreateDialog builds the window and reads the "user" argument.
 * onViewCreated picks a bundled policy by app language and passes it, with the remote policy link,
 * to WebViewUtility. The continue button notifies the listener, if there is one, and then
 * dismisses.
 */
package com.dalrenor.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalrenor.RemoteConfig;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.WebViewUtility;

public class PrivacyPolicyDialog extends DialogFragment {

    private boolean internetConnection;
    private Button button_continue;
    private WebView webView;
    private boolean olduser;
    private boolean firsttime;
    /**
     * Set through setListenerTerms and not kept in the arguments, so a re-created dialog has no
     * listener and its button only dismisses.
     */
    private TermsUtility.ListenerTerms listener;
    WebView term_condition_view;
    String user;


    private TextView title;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(layout);
        d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text_background));
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Arguments must be set before the dialog is created. A missing "user" key leaves
        // user null.
        this.user = getArguments().getString("user", null);

        return d;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.privacypolicy, container);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        button_continue = view.findViewById(R.id.button_continue);

        // When no listener is set at this point, the button is relabelled with continue_text; when
        // one is set, the layout's own label stays.
        if (listener == null) {
            button_continue.setText(getString(R.string.continue_text));
        }
        webView = view.findViewById(R.id.webView);
        int assetFileID = R.raw.privacy_tata_en;

        // Only the exact value "it" selects the Italian policy; every other language uses the
        // English file.
        if (getString(R.string.app_language).equals("it")) {
            assetFileID = R.raw.privacypolicy_it3;
        }

        String PrivacyPolicyLink = RemoteConfig.getInstance().getPrivacyPolicyLink();

        WebViewUtility.setContentInWebView(getActivity(), webView, PrivacyPolicyLink, assetFileID, true);

        button_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener runs before dismiss, and the dialog closes whether or not a
                // listener is set.
                if (listener != null) {
                    listener.accepted();
                }
                dismiss();
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }






    /**
     * Call this before the view is created if the button label should follow it; a later call
     * still takes effect on click.
     */
    public void setListenerTerms(TermsUtility.ListenerTerms listenerTerms) {
        this.listener = listenerTerms;
    }
}
