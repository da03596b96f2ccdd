/*
 * Finds the device's external IP address over HTTP and saves it, with the current time in
 * milliseconds, through TataFirebaseRepository.saveCredentials. savePrivacy starts a
 * SaveOnFirebase AsyncTask. Its doInBackground sends an asynchronous OkHttp request and polls
 * until the OkHttp callback fills in ip or the wait ends. onPostExecute then saves the result on
 * the main thread. The outer ip_calculate field is shared with every task this instance starts, so
 * once it holds a value, later tasks skip the lookup and save that value again.
 */
package com.dalrenor.service;

import android.content.Context;
import android.os.AsyncTask;

import com.dalrenor.TataApp;
import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.utilities.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SavePrivacyTermsPolicy {

    /**
     * Null until a lookup finishes. It becomes the trimmed response body on success, or
     * "not_resolved" after a network failure.
     */
    public String ip_calculate;

    public void savePrivacy(Context context) {
        Log.d("ExternalIP","privacy chiama doInBackground");
        // Each call starts a new task, which uses its own OkHttpClient and its own ip field.
        new SaveOnFirebase(context).execute();
    }

    /**
     * Async Task - recovery the external IP and store on firebase
     */
    public class SaveOnFirebase extends AsyncTask<Void, Void, String> {

        private final Context context;
        /**
         * Volatile because the OkHttp callback thread writes it while doInBackground polls it on
         * another thread. It is the task's own signal that the lookup finished.
         */
        private volatile String ip;
        private OkHttpClient client = null;

        public SaveOnFirebase(final Context context) {
            this.context = context;
        }

        /**
         *  Use okHttp to retrieve the external IP
         */
        private void getPage(String url) {

            if (client == null) {
                client = new OkHttpClient();
            }
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // enqueue runs the request on OkHttp's threads, so getPage returns before any result
            // exists.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    ip_calculate = "not_resolved";
                    ip = "not_resolved";

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-success status throws inside the callback and leaves ip null.
                    // doInBackground then polls until its limit and returns the still-null
                    // ip_calculate.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    } else {
                        InputStream stream = response.body().byteStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        StringBuilder buf = new StringBuilder();
                        String line;
                        // Lines are joined with no separator, and the joined text is trimmed
                        // before being stored.
                        while ((line = reader.readLine()) != null) {
                            buf.append(line);
                        }
                        stream.close();
                        String content = buf.toString();
                        ip_calculate = content.trim();
                        ip = content.trim();
                    }
                }
            });
        }

        protected String doInBackground(Void... params) {

            // Counts polling passes. Each pass sleeps 1 ms, and the final count is logged after
            // the loop.
            int timeout = 0;
            Log.d("ExternalIP","do in background");
            // If an earlier task from this instance already set ip_calculate, no request is sent
            // and that value is returned at once.
            if (ip_calculate == null) {
                getPage(EnvConfig.ipLookupUrl);
                try {
                    // Waits until the callback sets ip, for 10 seconds at most. If the time runs
                    // out first, ip_calculate can still be null, and null is what gets saved.
                    while (ip == null && timeout < 10000) {
                        timeout++;
                        Thread.sleep(1);
                    }
                } catch (Exception e) {
                    Log.d("ExternalIP", "exception" + e.getMessage());
                }
                Log.d("ExternalIP","finish background " + timeout);
            }
            return ip_calculate;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("ExternalIP","on pre");
        }

        /**
         * Runs on the main thread after doInBackground. result may be a trimmed IP string,
         * "not_resolved" or null.
         */
        protected void onPostExecute(String result) {
            Log.d("ExternalIP",result != null ? result : "");
            // Saves the current time in milliseconds together with whatever result holds,
            // including null.
            TataFirebaseRepository.getInstance(TataApp.getApplication().getApplicationContext()).saveCredentials(System.currentTimeMillis(), result);
            Log.d("ExternalIP","privacy true");

        }
    }

}
