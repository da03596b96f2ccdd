/*
 * Tracks whether the network is reachable and passes changes to a single screen listener, but
 * reports a loss only if it lasts. On API 24 and up the constructor registers a system network
 * callback that re-broadcasts an app-private intent, while older versions listen for the platform
 * connectivity broadcast. In both cases a NetworkReceiver gets this object as its
 * UpdateNetworkStatusListener. A reachable report cancels any pending checks and goes to the
 * listener at once. An unreachable one schedules a 5-second check on the main thread and a
 * 5-minute check on a Timer thread, each comparing lastConnection with the report it was scheduled
 * for.
 */
package com.dalrenor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.dalrenor.receiver.NetworkReceiver;
import com.dalrenor.ui.listeners.OnNetworkChangeListener;
import com.dalrenor.ui.listeners.UpdateNetworkStatusListener;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class ConnectivityMng implements UpdateNetworkStatusListener{

    /**
     * Action of the app-private broadcast sent by the API 24+ network callback and matched by the
     * receiver's filter.
     */
    public static String MY_CONNECTIVITY_CHANGE = "MY_CONNECTIVITY_CHANGE";

    public static ConnectivityMng instance;

    /**
     * Latest reported status with its System.currentTimeMillis() stamp, null until the first
     * report. The delayed checks compare against it with Pair.equals, so a later report with the
     * same flag but a new stamp still counts as a change.
     */
    public Pair<Boolean, Long> lastConnection = null;

    private final NetworkReceiver networkReceiver;

    private OnNetworkChangeListener activityListenerOnNetworkChange;

    /**
     * Pending offline checks: the Handler holds the 5-second one and the Timer the 5-minute one.
     * Both are cancelled and reset to null once the network is reported reachable.
     */
    Handler offlineStatusTimerForeground;
    Timer offlineStatusTimerBackground;

    /**
     * The context is used only on the first call; later calls return the existing object whatever
     * context they pass.
     */
    public static ConnectivityMng getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectivityMng(context);
        }
        return instance;
    }

    public ConnectivityMng(final Context context) {

        // Only one of the two actions goes into the filter, so on API 24+ the platform
        // connectivity broadcast is not received here.
        IntentFilter filter = new IntentFilter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

            Timber.d("TataApp %s", "using registerNetworkCallback");

            createChangeConnectivityMonitor( context );
            filter.addAction( MY_CONNECTIVITY_CHANGE );

        }else{

            Timber.d("TataApp %s", "using old broadcast receiver");

            filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
        }

        networkReceiver = new NetworkReceiver();
        context.registerReceiver(networkReceiver, filter);
        networkReceiver.setNetworkListener( this );
    }

    /**
     * For false, the listener hears nothing now and gets false after 5 seconds only if no other
     * report arrived. For true, pending checks are cancelled and the listener gets true at once.
     * Example: false at 0 s then true at 2 s removes the 5-second post, so the listener sees only
     * true.
     */
    @Override
    public void onStatusNetworkChange(boolean isReachable) {

        Pair<Boolean, Long> statusConnection = new Pair<Boolean, Long>(isReachable, System.currentTimeMillis());;

        if (!isReachable) {

            checkAfter5seconds(statusConnection);
            checkAfter5minutes(statusConnection);

        } else {

            if (offlineStatusTimerForeground != null) {
                offlineStatusTimerForeground.removeCallbacksAndMessages(null);
                offlineStatusTimerForeground = null;
            }

            if (offlineStatusTimerBackground != null) {
                offlineStatusTimerBackground.cancel();
                offlineStatusTimerBackground.purge();
                offlineStatusTimerBackground = null;
            }

            if (activityListenerOnNetworkChange != null)
                activityListenerOnNetworkChange.onStatusNetworkChange(isReachable);

        }

        // Stored after both checks are scheduled. Each task then finds this same Pair when it
        // runs, unless a newer report has replaced it.
        lastConnection = statusConnection;
    }

    public OnNetworkChangeListener getActivityListenerOnNetworkChange() {
        return activityListenerOnNetworkChange;
    }

    public void setActivityListenerOnNetworkChange(OnNetworkChangeListener activityListenerOnNetworkChange) {
        this.activityListenerOnNetworkChange = activityListenerOnNetworkChange;
    }

    /**
     * Only this check forwards anything. It reads the listener when it runs, so a listener set or
     * cleared in the meantime is the one used.
     */
    private void checkAfter5seconds(Pair<Boolean, Long> statusConnection) {

        Timber.i("TataApp %s", "Calcola Offline");
        TimerTask offlineTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (activityListenerOnNetworkChange != null) {
                    if (lastConnection.equals(statusConnection)) {
                        activityListenerOnNetworkChange.onStatusNetworkChange(lastConnection.first);
                        Timber.i("TataApp %s", "SONO ANCORA OFFLINE");
                    } else {
                        Timber.i("TataApp %s", "SONO DI NUOVO ONLINE");
                    }
                }
            }
        };
        // Run on the main thread, where the screens' listeners touch their views.
        offlineStatusTimerForeground = new Handler(Looper.getMainLooper());
        offlineStatusTimerForeground.postDelayed(offlineTimerTask, 5000);
    }

    /**
     * Runs after 5*60*1000 = 300000 ms on the Timer's own thread and only logs the outcome; it
     * never calls the listener.
     */
    private void checkAfter5minutes(Pair<Boolean, Long> statusConnection) {

        Timber.i("TataApp %s", "Calcola Offline");
        offlineStatusTimerBackground = new Timer();
        TimerTask backgorundOfflineTimerTask = new TimerTask() {
            @Override
            public void run() {

                if (lastConnection.equals(statusConnection)) {
                    Timber.i("TataApp %s", "BACK SONO ANCORA OFFLINE");
                } else {
                    Timber.i("TataApp %s", "BACK SONO DI NUOVO ONLINE");
                }
            }
        };
        offlineStatusTimerBackground.schedule(backgorundOfflineTimerTask, 5*60*1000); //5 minuti
    }




    /**
     * Both callbacks send the same intent with no extras, so the receiver learns only that
     * something changed, not which way.
     */
    private void createChangeConnectivityMonitor(final Context context) {

        final Intent i = new Intent( MY_CONNECTIVITY_CHANGE );


        ConnectivityManager connectivityManager;

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and then no callback is registered.
        if( connectivityManager != null ){

            connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder().build(),
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {

                            Timber.d("TataApp %s", "On available network");
                            context.sendBroadcast(i);
                        }

                        @Override
                        public void onLost(Network network) {
                            Timber.d("TataApp %s", "On not available network");
                            context.sendBroadcast(i);
                        }
                    }
            );
        }

    }

    public Pair<Boolean, Long> getLastConnection() {
        return lastConnection;
    }
}
