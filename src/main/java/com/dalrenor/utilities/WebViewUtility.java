/*
 * Fills a WebView with either a remote page or local fallback content. The remote URL is loaded
 * only when the device has a connected active network and the URL matches Android's WEB_URL
 * pattern. Otherwise the content comes from a raw or string resource, or from an asset file. Both
 * loaders turn on JavaScript and attach a touch listener that leaves touch handling to the
 * WebView.
 */
package com.dalrenor.utilities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewUtility {
    private static boolean firsttime;

    /**
     * When raw is true, text names a raw resource file; otherwise it names a string resource
     * holding the HTML.
     */
    public static void setContentInWebView(Activity activity, WebView webView, String url, int text,boolean raw) {
        firsttime = true;
        boolean connection = isConnectingToInternet(activity);
        String html = "";
        webView.getSettings().setJavaScriptEnabled(true);
        boolean isurl = false;
        try {
            Pattern patt = Patterns.WEB_URL;
            // A null url makes matcher throw, the catch leaves isurl false, and the local content
            // is shown.
            Matcher matcher = patt.matcher(url);
            isurl = matcher.matches();
        } catch (Exception e) {
        }

        if (connection && isurl) {

            Log.i("CONNECTION_INTERNET", "YES");
            webView.loadUrl(url);
        } else {
            if(raw){
                try {
                    InputStream inputStream = activity.getResources().openRawResource(text);
                    // Sizes the buffer from available() and fills it with a single read, then
                    // decodes it with the platform default charset. On IOException the trace is
                    // printed and loading goes on with html as it was set.
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    html = new String(buffer);
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            else
            html = activity
                    .getString(text);
            webView.loadData(html, "text/html", "utf-8");
        }
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false marks the event unconsumed, so the WebView still scrolls and
                // handles taps.
                return false;
            }
        });

    }
    public static void setTermsConditionView(Activity activity, WebView webView, String url, String textUrl) {
        firsttime = true;
        boolean connection = isConnectingToInternet(activity);

        webView.getSettings().setJavaScriptEnabled(true);

        boolean isurl = false;
        try {
            Pattern patt = Patterns.WEB_URL;
            Matcher matcher = patt.matcher(url);
            isurl = matcher.matches();
        } catch (Exception e) {

        }

        if (connection && isurl) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl("file:///android_asset/" + textUrl);

            WebSettings webSettings = webView.getSettings();
            //Enable Javascript
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            //Allow File Scheme to execute Javascript
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // On API 16 and above, pages loaded from file URLs may read other file URLs and
                // any origin.
                webSettings.setAllowFileAccessFromFileURLs(true);
                webSettings.setAllowUniversalAccessFromFileURLs(true);
            }


        }
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


    }


    /**
     * False when there is no active network; otherwise reflects whether that network is connected.
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork!=null) return activeNetwork.isConnected();
        else
            return false;
    }
}
