/*
 * Shows the help center page, whose URL comes from RemoteConfig, in a full-screen WebView with a
 * loading overlay. A remote JSON object picks the close control: either a floating button sized
 * and placed in dp, or an app bar with its own close icon. The page loads only if the URL fully
 * matches Patterns.WEB_URL and a connection is reported. Otherwise a network error alert appears
 * after a delay. The inner WebViewClientImpl keeps help-center links in the WebView, sends other
 * links to external apps, hides the overlay 1500 ms after each page start, and shows the network
 * alert on a load error while offline.
 */
package com.dalrenor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dalrenor.RemoteConfig;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.WebViewUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpCenterDialog extends DialogFragment {


    private RelativeLayout close;
    private LinearLayout appBar;
    WebView term_condition_view;
    private WebView webView;
    /**
     * Set in onViewCreated and read by WebViewClientImpl to decide which links stay inside the
     * WebView.
     */
    private String url;
    private ProgressBar progressBar;
    private RelativeLayout progressLayout;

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


        return dialog;

    }

    @Override
    public void onPause() {
        super.onPause();


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.helpcenter_dialog, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appBar = view.findViewById(R.id.helpcenter_custom_appbar);
        close = view.findViewById(R.id.close_button);
        progressLayout =  view.findViewById(R.id.loadingPanelLayout);
        progressBar = view.findViewById(R.id.loadingPanel);
        // The overlay starts visible and is hidden only by the delayed Runnables or by
        // onReceivedError.
        progressLayout.setVisibility(View.VISIBLE);


        JSONObject info = RemoteConfig.getInstance().getHelpcenter_close_button_params();
        // Defaults used when the remote JSON is null or a key is missing: active, 8 dp top and end
        // padding, 48x48 dp button.
        boolean isActive = true;
        int paddingTop = 8;
        int paddingRight = 8;
        int width = 48;
        int height = 48;

        if (info != null) {

            // Keys are read in order and the first missing or mistyped one throws, so earlier
            // values stick and later ones keep defaults. For example, JSON with isActive false and
            // paddingTop 4 but no paddingEnd gives isActive false, paddingTop 4, and the rest at
            // default.
            try {
                isActive = info.getBoolean("isActive");
                paddingTop = info.getInt("paddingTop");
                paddingRight = info.getInt("paddingEnd");
                height = info.getInt("height");
                width = info.getInt("width");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Active means the floating close button replaces the app bar. Inactive means the app bar
        // with its own close icon is shown and the floating button is hidden.
        if (isActive) {
            appBar.setVisibility(View.GONE);
            Resources r = getResources();
            // dp are converted to pixels with the display density and truncated by the cast. At
            // density 1.5, 48 dp becomes 72 px and 8 dp becomes 12 px.
            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                    r.getDisplayMetrics());
            int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
                    r.getDisplayMetrics());
            int paddingTopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingTop,
                    r.getDisplayMetrics());
            int paddingRightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingRight,
                    r.getDisplayMetrics());

            // Pins the button to the parent's top-right corner. The "paddingEnd" value is applied
            // as the right margin and "paddingTop" as the top margin.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthPx, heightPx);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.setMargins(0, paddingTopPx, paddingRightPx, 0);
            close.setLayoutParams(params);
            close.setVisibility(View.VISIBLE);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpCenterDialog.this.dismiss();
                }
            });

        } else {
            close.setVisibility(View.GONE);
            appBar.setVisibility(View.VISIBLE);

            ImageView close_dialog = appBar.findViewById(R.id.close_dialog);
            close_dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpCenterDialog.this.dismiss();
                }
            });
        }


        webView = view.findViewById(R.id.webView);

        // The same URL field is later used as the match base in shouldOverrideUrlLoading.
        url = RemoteConfig.getInstance().getHelpcenter_url();

        Boolean internetConnection = WebViewUtility.isConnectingToInternet(getContext());
        webView.getSettings().setJavaScriptEnabled(true);

        boolean linkIsFine = false;
        // matches() requires the whole string to be a web URL. A null URL makes matcher() throw,
        // which is caught and leaves linkIsFine false.
        try {
            Pattern pattern = Patterns.WEB_URL;
            Matcher matcher = pattern.matcher(url);
            linkIsFine = matcher.matches();
        } catch (Exception e) { }

        WebViewClientImpl client = new WebViewClientImpl(getActivity());
        webView.setWebViewClient(client);

        // The page is loaded only with a well-formed link and connectivity. Otherwise, after 1500
        // ms, the spinner hides and the network error alert appears, unless the help center was
        // closed in the meantime.
        if (linkIsFine && internetConnection) {
            Log.i("CONNECTION_INTERNET", "YES");
            webView.loadUrl(url);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    progressLayout.setVisibility(View.GONE);
                    showNoNetworkErrorDialog();
                }
            }, 1500);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The alert cannot be cancelled, so its Close button is the only way out, and that button also
     * closes the help center.
     */
    public void showNoNetworkErrorDialog (){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(getString(R.string.faq_network_error));
        alertDialogBuilder.setPositiveButton(getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        HelpCenterDialog.this.dismiss();
                        HelpCenterDialog.this.dismiss();
                    }
                });

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }


    /**
     * Inner class so it can reach the outer url, progressLayout and showNoNetworkErrorDialog. The
     * activity passed in is used only to start external-link intents.
     */
    public class WebViewClientImpl extends WebViewClient {


        Activity activity = null;

        public WebViewClientImpl(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Any URL that contains the configured help-center URL anywhere stays in the WebView.
            // Other URLs start an ACTION_VIEW intent and block in-place loading by returning true;
            // a link that no installed app opens does nothing.
            int base = url.indexOf(HelpCenterDialog.this.url);

            if (base > -1) {
                return false;

            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) { }
                return true;
            }

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);

        }

        /**
         * Any reported load error hides the overlay. The alert appears only when the connection
         * check also fails, so errors while online stay silent.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            progressLayout.setVisibility(View.GONE);
            Boolean internetConnection = WebViewUtility.isConnectingToInternet(getContext());
            if(internetConnection == false) {
                showNoNetworkErrorDialog();
            }

        }

        /**
         * Every page start schedules the overlay to hide 1500 ms later, whether or not that page
         * has finished loading.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.GONE);
                }
            }, 1500);
        }

    }


}
