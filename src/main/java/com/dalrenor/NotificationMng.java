/*
 * Keeps one process-wide instance that posts the app's status, alarm and control notifications and
 * plays the alarm sound. Device updates enter through updateNotificationForTata, which reads
 * Bluetooth, on-board and subscription state, picks a status code and hands it to
 * canUpdateNotification. That method maps the code to text with getNotificationMessage and
 * replaces the single status notification through updateNotification. lastNotificationStatus,
 * lastSerialNotifier, connectedForNotify and paymentsProblems persist between calls, so the order
 * of device updates decides what is shown. createAlarmNotification posts the alarm and starts the
 * shared MediaPlayer, and cancelAlarmSound stops it once no serial in serialInAlarm is left; on
 * API 26+ channels are created on demand before each post.
 */
package com.dalrenor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Pair;

import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SplashScreenActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class NotificationMng implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Application context taken in the constructor; every system service, string and channel
     * lookup in this class goes through it, except where a method uses its own context parameter.
     */
    private final Context context;
    /**
     * Shared alarm player; null means none exists yet, and it is set back to null after a
     * successful stop, after an error callback or before a replacement.
     */
    MediaPlayer mMediaPlayer;
    /**
     * Retry budget for startMediaPlayer failures; it is only ever increased, so the limit of three
     * retries applies over the whole life of this instance.
     */
    int countErrorPlaying = 0;
    /**
     * Set by startMediaPlayer from isPlaying(); when true, that call skips setting the source and
     * starting, so a second alarm does not restart the tone.
     */
    boolean alreadyPlaying = false;

    /**
     * Id for sendLocalNotification posts, so each new local notification replaces the previous
     * one.
     */
    public static int notificationId = 207;
    /**
     * Id shared by every status post from updateNotification, so each status message replaces the
     * one before it.
     */
    public static int FG_ID = 465;
    /**
     * Id of the alarm notification and request code of its content PendingIntent; alarms for
     * different serials share this one notification.
     */
    public static int alarmId = 466;
    /**
     * Request code of the stop-sound broadcast used as the alarm's delete intent.
     */
    public static int requestCodeToStopSound = 307;


    /**
     * Status codes kept in lastNotificationStatus; getNotificationMessage maps any code other than
     * 1, 2, 3, 5 and 6 to the sleep text.
     */
    public static int SLEEP = 0;
    public static int CONNECTION_ONBOARD = 1;
    public static int PREALARM = 2;
    public static int STANDARD_DISCONNECTION = 3;
    public static int FIRST_ALARM = 4;
    public static int INVALID_PAYMENT = 5;
    public static int SHARED_INVALID_PAYMENT = 6;

    /**
     * Last status that canUpdateNotification accepted and posted; -1 until the first post, which
     * also yields the sleep text.
     */
    public int lastNotificationStatus = -1;
    /**
     * Serial of the device that set the current status; SLEEP transitions leave it unchanged, so
     * it still names the device that raised PREALARM.
     */
    public String lastSerialNotifier = null;

    /**
     * Serials last seen connected; added on a connected update and removed on a disconnected one,
     * so its size tells whether a disconnecting device was the only one left.
     */
    public Set<String> connectedForNotify;
    /**
     * Serials that were connected, on board and flagged with a required but invalid subscription;
     * cleared again when the same serial reports a valid one.
     */
    public Set<String> paymentsProblems;

    /**
     * Lazily created singleton held for the life of the process.
     */
    private static NotificationMng mng;

    /**
     * Serials with a live alarm; the sound stops only when this set becomes empty.
     */
    ArraySet<String> serialInAlarm = new ArraySet<>();

    /**
     * Synchronized so two threads cannot create two instances; the application object supplies the
     * context.
     */
    public static synchronized NotificationMng getInstance() {
        if (mng == null) {
            mng = new NotificationMng(TataApp.getApplication());
        }
        return mng;
    }

    /**
     * Serial whose updates updateNotificationForTata ignores; null means no device is being set
     * up.
     */
    String tataInSetup = null;

    /**
     * Mutes status updates for this serial until restartNotification is called; only one serial
     * can be muted at a time.
     */
    public void stopNotificationDuringSetupTata(String serialNumber) {
        tataInSetup = serialNumber;
    }

    /**
     * Clears the muted serial so every device is processed again.
     */
    public void restartNotification() {
        tataInSetup = null;
    }

    /**
     * Private so instances come only from getInstance; both sets start empty.
     */
    private NotificationMng(TataApp app) {
        this.context = app;
        connectedForNotify = new HashSet<>();
        paymentsProblems = new HashSet<>();
    }

    /**
     * Posts a one-off message under notificationId, falling back to the general notification
     * channel when channelID is null, and wakes the screen first.
     */
    public void sendLocalNotification(String channelID, final String title, final String text) {
        if (channelID == null) {
            channelID = context.getString(R.string.channel_id_notification);
        }
        wakeUpScreen();

        Notification notificationBuild = null;

        // Makes sure the channels exist before the channel-based builder is used; without an
        // existing channel Android 8+ does not show the post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelID, null);
        }

        // version 26 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(context, channelID);

            builder.setSmallIcon(R.drawable.ic_notification)
                    .setTicker(text)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setColor(ContextCompat.getColor(context, R.color.tataColorPrimary))
                    .setAutoCancel(true)
                    .setChannelId(channelID);
            notificationBuild = builder.build();

        } else {
            // version lower than 26
            Notification.Builder builder = new Notification.Builder(context);

            // The builder calls here exist only from API 21, so older devices build the
            // notification without these settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_notification)
                        .setTicker(text)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setColor(ContextCompat.getColor(context, R.color.tataColorPrimary))
                        .setAutoCancel(true);
            }

            notificationBuild = builder.build();
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the fixed notificationId replaces any earlier local notification instead of
        // stacking them.
        nm.notify(notificationId, notificationBuild);

    }



    /**
     * Maps a status code to a title and message pair; the parameter shadows the field of the same
     * name. Example: PREALARM gives the on-board disconnection title with "Tata" inserted as its
     * format argument and the matching subtitle, while SLEEP, FIRST_ALARM and -1 all fall to the
     * sleep title and hint.
     */
    public Pair<String, String> getNotificationMessage(int lastNotificationStatus) {
        String title;
        String message;
        if (lastNotificationStatus == CONNECTION_ONBOARD) {
            title = TataApp.getApplication().getString(R.string.not_title_connect_onboard, "Tata");
            message = TataApp.getApplication().getString(R.string.not_subtitle_connect_onboard);
        } else if (lastNotificationStatus == PREALARM) {
            title = TataApp.getApplication().getString(R.string.not_title_disc_onboard, "Tata");
            message = TataApp.getApplication().getString(R.string.not_subtitle_disc_onboard);
        } else if (lastNotificationStatus == STANDARD_DISCONNECTION) {
            title = TataApp.getApplication().getString(R.string.not_title_notonboard);
            message = TataApp.getApplication().getString(R.string.not_subtitle_disc_notonboard);
        }else if(lastNotificationStatus == INVALID_PAYMENT ) {
            title = TataApp.getApplication().getString(R.string.not_title_subscription_invalid);
            message = TataApp.getApplication().getString(R.string.not_subtitle_subscription_invalid_description);
        }else if(lastNotificationStatus == SHARED_INVALID_PAYMENT ) {
            title = TataApp.getApplication().getString(R.string.not_title_subscription_invalid_shared);
            message = TataApp.getApplication().getString(R.string.not_subtitle_subscription_invalid_description_shared);
        }else {
            title = context.getString(R.string.title_sleep_text);
            message = context.getString(R.string.text_sleep_hint);
        }
        return new Pair<>(title, message);
    }

    /**
     * In base allo stato dei tata connessi al telefono viene aggiornata una sola notifica (Foreground)
     */
    public void updateNotificationForTata(Tata tata) {
        // Every branch below is skipped when this serial is the one being set up; otherwise a
        // pad-type device is handled only when it has a tag, and any other device type goes to the
        // single-device branch.
        if(tataInSetup == null || !tataInSetup.equals(tata.getSerialNumber())) {

            if(tata.getDeviceType() == DeviceType.TATA_TNG_PAD.getValue()) {
                if(tata.getTag() != null) {
                    //CONTROLLO SE LA TASTIERA E' CONNESSA AL BLETOOTH E IL SUO TAGLIO / PAD è CONNESSO AL BLETOOTH
                    if(tata.getBleStatus() > 0 && tata.getTag().getBleStatus() > 0) {
                        // Connected and on board shows CONNECTION_ONBOARD unless that status is
                        // already the current one, whichever device set it.
                        if(tata.getOnBoard() > 0) {
                            //SE LA NOTIFICA NON E' GIA' STATA MANDATA
                            if(lastNotificationStatus != CONNECTION_ONBOARD) {
                               // The fields change only when canUpdateNotification actually
                               // posted, so a refused update leaves the previous status and serial
                               // in place.
                               if( canUpdateNotification(tata.getSerialNumber(), CONNECTION_ONBOARD)) {
                                   this.lastNotificationStatus = CONNECTION_ONBOARD;
                                   this.lastSerialNotifier = tata.getSerialNumber();
                               }
                            } else {
                                Timber.i("NOTIFYMNG - ULTIMA NOTIFICA: CONNECTION_ONBOARD => Ignoro notifica per %s", tata.getSerialNumber());
                            }
                        }
                        //PREALARM SENZA CATTIVO PAGAMENTO
                        else {
                             // Connected but no longer on board only clears a PREALARM raised by
                             // this same serial, and only when no subscription is needed or it is
                             // valid; the status becomes SLEEP and lastSerialNotifier keeps its
                             // value.
                             if(lastNotificationStatus == PREALARM && lastSerialNotifier.equals(tata.getSerialNumber())) {
                                 if (!tata.getSubscriptionRequired() || (tata.getSubscriptionRequired() && tata.hasValidSubscription())) {
                                    if( canUpdateNotification(tata.getSerialNumber(), SLEEP)) {
                                        this.lastNotificationStatus = SLEEP;
                                    }
                                 }
                            }
                        }

                        // Records the serial as connected after the status decision, so later
                        // disconnection checks can see it.
                        if(tata != null && tata.getSerialNumber() != null) {
                            connectedForNotify.add(tata.getSerialNumber());
                        }
                        Timber.i("NOTIFYMNG - connectedForNotify: aggiungo %s", tata.getSerialNumber());
                        Timber.i("NOTIFYMNG - ADD connectedForNotify: size %d", connectedForNotify.size());

                    } else {


                        // Milliseconds since the tag's and the keyboard's last connection update,
                        // used for the timing windows below.
                        long diffTag = System.currentTimeMillis() - tata.getTag().getConnectionUpdate();
                        long diffTastiera = System.currentTimeMillis() - tata.getConnectionUpdate();

                        //A BORDO MA TASTIERA E TAG ENTRAMBI DISCONNESSI DI RECENTE
                        if(tata.getOnBoard() > 0 && tata.getTag().getBleStatus() <= 0 && tata.getBleStatus() <= 0) {
                            // Recent means one side updated within 6 minutes (360000 ms) and the
                            // other within 3 minutes (180000 ms). Example: tag 200000 ms and
                            // keyboard 100000 ms pass the first clause; tag 400000 ms and keyboard
                            // 100000 ms fail both. The if that follows has no braces, so it forms
                            // the body of this check.
                            if((diffTag < 360000L && diffTastiera < 180000L) ||
                                    (diffTastiera < 360000L && diffTag < 180000L))
                            if(lastNotificationStatus == PREALARM) {
                                // A PREALARM already shown, for any serial, is not posted again.
                                Timber.i("NOTIFYMNG - ULTIMA NOTIFICA: PREALARM => Ignoro notifica per %s", tata.getSerialNumber());
                            } else {
                                if( canUpdateNotification(tata.getSerialNumber(), PREALARM)) {
                                    this.lastNotificationStatus = PREALARM;
                                    this.lastSerialNotifier = tata.getSerialNumber();

                                }
                            }

                        }
                        //UNO DEI DUE CONNESSO, L'ALTRO DISCONNESSO DA OLTRE 3 MINUTI
                        else if((tata.getBleStatus() > 0 && diffTag > 180000L)  ||
                                (tata.getTag().getBleStatus() > 0 && diffTastiera > 180000L)){
                            // Reached when one side is connected and the other's last update is
                            // over 3 minutes old; STANDARD_DISCONNECTION is posted only when this
                            // serial is the sole entry in connectedForNotify, and not while
                            // PREALARM or STANDARD_DISCONNECTION is already shown.
                            if(connectedForNotify.size() == 1 && connectedForNotify.contains(tata.getSerialNumber()) ) {
                                // controllo se c'è piu di una connessione in notification e l'ultima è appena disconnessa
                                if(lastNotificationStatus == STANDARD_DISCONNECTION || lastNotificationStatus == PREALARM) {
                                    Timber.i("ULTIMA NOTIFICA: STANDARD_DISCONNECTION => Ignoro notifica per %s", tata.getSerialNumber());
                                } else  {
                                    if( canUpdateNotification(tata.getSerialNumber(), STANDARD_DISCONNECTION)) {
                                        this.lastNotificationStatus = STANDARD_DISCONNECTION;
                                        this.lastSerialNotifier = tata.getSerialNumber();
                                    }
                                }
                            } else {
                                Timber.i("NOTIFYMNG - DISC connectedForNotify: size %d", connectedForNotify.size());
                            }
                        }
                        // Removal runs on every disconnected update and only after the checks
                        // above, so the size test still counted this serial as the last connected
                        // one.
                        connectedForNotify.remove(tata.getSerialNumber());
                        Timber.i("NOTIFYMNG - connectedForNotify: rimuovo %s", tata.getSerialNumber());
                        Timber.i("NOTIFYMNG - REMOVE connectedForNotify: size %d", connectedForNotify.size());


                    }
                }
            }  else {
                //TATA DISPOSITIVO
                if(tata.getBleStatus() > 0) {
                    // Single devices take the same connected and on-board path, but check the
                    // subscription first.
                    if(tata.getOnBoard() > 0) {
                        // A required but invalid subscription raises a payment status; once either
                        // payment status is shown, no further payment notice is posted from this
                        // branch.
                        if(tata.getSubscriptionRequired() && !tata.hasValidSubscription()) {
                            if(lastNotificationStatus == SHARED_INVALID_PAYMENT || lastNotificationStatus == INVALID_PAYMENT) {
                                Timber.i("NOTIFYMNG - ULTIMA NOTIFICA: SHARED_INVALID_PAYMENT || INVALID_PAYMENT => Ignoro notifica per %s", tata.getSerialNumber());
                            } else {
                                // The "shared" role selects the shared-subscription text, any
                                // other role the owner text; the role is compared with equals, so
                                // it must not be null here.
                                if (tata.getUserRole().equals("shared")) {
                                    if( canUpdateNotification(tata.getSerialNumber(), SHARED_INVALID_PAYMENT)) {
                                        this.lastNotificationStatus = SHARED_INVALID_PAYMENT;
                                        this.lastSerialNotifier = tata.getSerialNumber();
                                    }
                                } else {
                                    if( canUpdateNotification(tata.getSerialNumber(), INVALID_PAYMENT)) {
                                        this.lastNotificationStatus = INVALID_PAYMENT;
                                        this.lastSerialNotifier = tata.getSerialNumber();
                                    }
                                }
                            }
                            // Added even when canUpdateNotification refused the post, so the set
                            // tracks every connected on-board device with a payment problem.
                            paymentsProblems.add(tata.getSerialNumber());
                        } else {
                            //SE LA NOTIFICA NON E' GIA' STATA MANDATA
                            if(lastNotificationStatus != CONNECTION_ONBOARD) {
                                if( canUpdateNotification(tata.getSerialNumber(), CONNECTION_ONBOARD)) {
                                    this.lastNotificationStatus = CONNECTION_ONBOARD;
                                    this.lastSerialNotifier = tata.getSerialNumber();
                                }
                            } else {
                                Timber.i("NOTIFYMNG - ULTIMA NOTIFICA: CONNECTION_ONBOARD => Ignoro notifica per %s", tata.getSerialNumber());
                            }
                            // A later valid update for the same serial clears its payment flag.
                            paymentsProblems.remove(tata.getSerialNumber());
                        }
                    }
                    //PREALARM SENZA CATTIVO PAGAMENTO
                    else {
                        // Same SLEEP rule as the pad branch: only a PREALARM from this serial is
                        // cleared, and only with a valid or unneeded subscription.
                        if(lastNotificationStatus == PREALARM && lastSerialNotifier.equals(tata.getSerialNumber())) {
                            if (!tata.getSubscriptionRequired() || (tata.getSubscriptionRequired() && tata.hasValidSubscription())) {
                                if (canUpdateNotification(tata.getSerialNumber(), SLEEP)) {
                                    this.lastNotificationStatus = SLEEP;
                                }
                            }
                        }
                    }


                    // Marks the device connected after the status decision.
                    if(tata != null && tata.getSerialNumber() != null) {
                        connectedForNotify.add(tata.getSerialNumber());
                    }
                    Timber.i("NOTIFYMNG - connectedForNotify: aggiungo %s", tata.getSerialNumber());
                    Timber.i("NOTIFYMNG - ADD connectedForNotify: size %d", connectedForNotify.size());

                } else {
                    // For single devices, disconnection while on board raises PREALARM at once,
                    // with no timing window as in the pad branch.
                    if (tata.getOnBoard() > 0) {
                        if(lastNotificationStatus == PREALARM) {
                            Timber.i("NOTIFYMNG - ULTIMA NOTIFICA: PREALARM => Ignoro notifica per %s", tata.getSerialNumber());
                        } else {
                            if( canUpdateNotification(tata.getSerialNumber(), PREALARM)) {
                                this.lastNotificationStatus = PREALARM;
                                this.lastSerialNotifier = tata.getSerialNumber();
                            }
                        }
                    } else {
                        // controllo se c'è piu di una connessione in notification e l'ultima è appena disconnessa
                        if(connectedForNotify.size() == 1 && connectedForNotify.contains(tata.getSerialNumber()) ) {
                            // Only the disconnection of the last connected device shows
                            // STANDARD_DISCONNECTION, and not over a PREALARM or an earlier
                            // disconnection notice.
                            if(lastNotificationStatus == STANDARD_DISCONNECTION || lastNotificationStatus == PREALARM) {
                                Timber.i("ULTIMA NOTIFICA: STANDARD_DISCONNECTION => Ignoro notifica per %s", tata.getSerialNumber());
                            } else {
                                if( canUpdateNotification(tata.getSerialNumber(), STANDARD_DISCONNECTION)) {
                                    this.lastNotificationStatus = STANDARD_DISCONNECTION;
                                    this.lastSerialNotifier = tata.getSerialNumber();
                                }
                            }
                        } else {
                            Timber.i("NOTIFYMNG - DISC connectedForNotify: size %d", connectedForNotify.size());
                        }
                    }
                    // Removed after the size check above so that check still saw this serial.
                    connectedForNotify.remove(tata.getSerialNumber());
                    Timber.i("NOTIFYMNG - connectedForNotify: rimuovo %s", tata.getSerialNumber());
                    Timber.i("NOTIFYMNG - REMOVE connectedForNotify: size %d", connectedForNotify.size());


                }
            }
        }
    }

    /**
     * Posts the message for status and returns true unless a payment status is current. While one
     * is, a post goes through only for the same serial or once that serial has left
     * connectedForNotify. Example: A shows INVALID_PAYMENT and is still connected; B asks for
     * CONNECTION_ONBOARD and gets false, so the caller keeps A's status and serial.
     */
    private boolean canUpdateNotification(String serialNumber, int status) {
        if(!(lastNotificationStatus == INVALID_PAYMENT || lastNotificationStatus == SHARED_INVALID_PAYMENT)) {
            Pair<String, String> notificationMessage = getNotificationMessage(status);
            updateNotification(notificationMessage);
            return true;
        }
        // lastSerialNotifier is assigned together with both payment statuses, so it holds that
        // device's serial whenever this line runs.
        if(lastSerialNotifier.equals(serialNumber)) {
            Pair<String, String> notificationMessage = getNotificationMessage(status);
            updateNotification(notificationMessage);
            return true;
        }
        // The payment notice yields once its device is no longer counted as connected.
        if(!connectedForNotify.contains(lastSerialNotifier)) {
            Pair<String, String> notificationMessage = getNotificationMessage(status);
            updateNotification(notificationMessage);
            return true;
        }
        return false;
    }

    /**
     * Unpacks the title and message pair produced by getNotificationMessage.
     */
    public void updateNotification(Pair<String, String> strings) {
        updateNotification(strings.first, strings.second);
    }

    /**
     * Every call uses request code 0 with FLAG_UPDATE_CURRENT, so repeated status updates reuse
     * and refresh one PendingIntent that opens SplashScreenActivity through a back stack.
     */
    public void updateNotification(String title, String text) {

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent notificationIntent = new Intent(context, SplashScreenActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = updateForegroundNotification(title, text, pendingIntent);

        // Wakes the screen before posting so the new status is visible at once.
        wakeUpScreen();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // FG_ID makes this post replace the current status notification instead of adding another
        // one.
        nm.notify(NotificationMng.FG_ID, notification);
    }

    /**
     * Does nothing while the screen is interactive; isInteractive is used from API 20 and
     * isScreenOn before that.
     */
    private void wakeUpScreen() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? pm.isInteractive() : pm.isScreenOn();

        if (!isScreenOn) {
            //passare da screen lock a screen on
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Tata:lock");
            wl.acquire(10000);
            wl.release();

            //passare da deep sleep a normal sleep
            PowerManager.WakeLock cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tata:cpuLock");
            cpuLock.acquire(10000);
            cpuLock.release();
        }
    }

    /**
     * Builds the status notification on the status channel with the given content intent, public
     * lock-screen visibility and auto-cancel; the sound URI is built from the package name and a
     * fixed resource id.
     */
    private Notification updateForegroundNotification(String title, String text, PendingIntent pendingIntent) {
        String channelID = context.getString(R.string.channel_id_status);


        Notification notificationBuild = null;

        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131755048");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the channel decides sound and importance, so the channel is ensured
            // before the builder names it.
            createNotificationChannel(channelID, soundUri);
        }

        // version 26 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(context, channelID);

            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setTicker(text)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setStyle(new Notification.BigTextStyle().bigText(""))
                    .setColor(ContextCompat.getColor(context, R.color.tataColorPrimary))
                    .setContentIntent(pendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setChannelId(channelID);
            notificationBuild = builder.build();


        } else {
            // version lower than 26
            Notification.Builder builder = new Notification.Builder(context);

            // Below API 26 there is no channel, so the sound is set on the notification itself,
            // from API 21 onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setTicker(text)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(""))
                        .setColor(ContextCompat.getColor(context, R.color.tataColorPrimary))
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis()).setShowWhen(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSound(soundUri);

            }

            notificationBuild = builder.build();
        }


        // These defaults flags request the system's default vibration and sound; on API 26+ the
        // channel settings govern these instead.
        notificationBuild.defaults |= Notification.DEFAULT_VIBRATE;
        notificationBuild.defaults |= Notification.DEFAULT_SOUND;
        notificationBuild.defaults |= Notification.DEFAULT_VIBRATE;
        return notificationBuild;
    }

    /**
     * Builds a notification showing the text for the current lastNotificationStatus, on the status
     * channel; the builder uses the context parameter while the channel id and sound URI come from
     * the stored context.
     */
    public Notification createForegroundNotification(Context context) {
        String channelID = this.context.getString(R.string.channel_id_status);
        Uri soundUri = Uri.parse("android.resource://" + this.context.getPackageName() + "/2131755009");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelID, soundUri);
        }

        Intent notificationIntent = new Intent(context, SplashScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Before any status update the field is -1, so the sleep title and hint are shown.
        Pair<String, String> notification = getNotificationMessage(lastNotificationStatus);
        String title = notification.first;
        String message = notification.second;


        Notification notificationBuild = null;


        // version 26 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(context, channelID);

            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setTicker(message)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(""))
                    .setColor(ContextCompat.getColor(context, R.color.tataColorPrimary))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setChannelId(channelID);
            notificationBuild = builder.build();
        }

        return notificationBuild;
    }

    /**
     * Creates the channels this class posts to, only on API 26+. The status channel is created
     * only when asked for by id and missing, while the alarm and general channels are created
     * whenever missing. Android keeps a channel's sound and importance once it exists, so changes
     * to these settings reach only channels not yet created.
     */
    public void createNotificationChannel(String channelID, Uri soundUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();


            // The status channel uses the system default notification sound with notification
            // audio attributes, lights, vibration and badge.
            if (channelID.equals(context.getString(R.string.channel_id_status)) ) {
                if( notificationManager.getNotificationChannel(context.getString(R.string.channel_id_status)) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(context.getString(R.string.channel_id_status), context.getString(R.string.channel_name_status),
                            NotificationManager.IMPORTANCE_HIGH);

                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.BLUE);
                    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    AudioAttributes audioAttributes2 = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

                    notificationChannel.setSound(sound, audioAttributes2);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.enableVibration(true);

                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }




            // The alarm channel sets no custom sound; the alarm tone itself comes from
            // startMediaPlayer in createAlarmNotification.
            if(notificationManager.getNotificationChannel(context.getString(R.string.channel_id_alarm)) == null) {
                NotificationChannel mChannel = new NotificationChannel(context.getString(R.string.channel_id_alarm), context.getString(R.string.channel_name_alarm), NotificationManager.IMPORTANCE_HIGH);
                mChannel.setLightColor(ContextCompat.getColor(context, R.color.tataColorPrimary));
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            if(notificationManager.getNotificationChannel(context.getString(R.string.channel_id_notification)) == null) {
                NotificationChannel mChannel = new NotificationChannel(context.getString(R.string.channel_id_notification), context.getString(R.string.channel_name_notification), NotificationManager.IMPORTANCE_HIGH);
                mChannel.setLightColor(ContextCompat.getColor(context, R.color.tataColorPrimary));
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            // Eliminazione dei vecchi canali (se esistono)
            if (notificationManager.getNotificationChannel("Tata") != null) {
                notificationManager.deleteNotificationChannel("Tata");
            }


            if (notificationManager.getNotificationChannel("Tata-Alarm") != null) {
                notificationManager.deleteNotificationChannel("Tata-Alarm");
            }

        }
    }

    /**
     * Acts only for serials known to PersistenceMng; the serial joins serialInAlarm, the screen is
     * woken and one alarm notification with fixed title and text is posted under alarmId.
     */
    public void createAlarmNotification(String title, String serialNumber) {
        if(PersistenceMng.getInstance().containsTata(serialNumber)) {
            serialInAlarm.add(serialNumber);
            wakeUpScreen();
            Intent stopIntent = new Intent("stopSound");
            stopIntent.setPackage(context.getPackageName());
            stopIntent.putExtra("sn", serialNumber);
            // The delete intent broadcasts "stopSound" with the serial in the "sn" extra, limited
            // to this package. FLAG_CANCEL_CURRENT replaces the previous one, so with alarms for A
            // and then B, dismissing sends sn=B.
            PendingIntent intent = PendingIntent.getBroadcast(context, requestCodeToStopSound, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Intent notificationIntent = new Intent(context, SplashScreenActivity.class);
            stackBuilder.addNextIntent(notificationIntent);
            // Tapping the alarm opens SplashScreenActivity; the request code alarmId keeps this
            // PendingIntent apart from the status one created with code 0.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(alarmId, PendingIntent.FLAG_UPDATE_CURRENT);

            String channelID = context.getString(R.string.channel_id_alarm);
            String alarmTitle = context.getString(R.string.warning_not_title);
            String text = context.getString(R.string.warning_not_text);
            Notification notificationBuild = null;
            //Set sound uri
            final Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131755009");


            // versione 26 o successive di android (solo con canali)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ the sound starts before the channel and notification are prepared.
                startMediaPlayer(soundUri);
                createNotificationChannel(channelID, soundUri);

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder builder = new Notification.Builder(context, channelID);

                builder.setSmallIcon(R.drawable.ic_notification)
                        .setTicker(text)
                        .setContentTitle(alarmTitle)
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setColor(ContextCompat.getColor(context, R.color.tataColorPrimary))
                        .setContentIntent(pendingIntent)
                        .setDeleteIntent(intent)
                        .setChannelId(channelID);
                notificationBuild = builder.build();
            } else {
                Notification.Builder builder = new Notification.Builder(context);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_notification)
                            .setTicker(text)
                            .setContentTitle(alarmTitle)
                            .setContentText(text)
                            .setWhen(System.currentTimeMillis()).setShowWhen(true)
                            .setStyle(new Notification.BigTextStyle().bigText(text))
                            .setColor(ContextCompat.getColor(context, R.color.tataColorPrimary))
                            .setDeleteIntent(intent)
                            .setContentIntent(pendingIntent);

                }
                notificationBuild = builder.build();
                // Below API 26 the sound starts after the notification is built, just before it is
                // posted.
                startMediaPlayer(soundUri);
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing alarmId replaces any alarm notification already shown.
            notificationManager.notify(alarmId, notificationBuild);
        }
    }

    /**
     * The sound stops only when no serial remains in alarm. Example: A and B ring; cancelling A
     * keeps playing, cancelling B stops. Removing a serial that is not present changes nothing.
     */
    public void cancelAlarmSound(String serialNumber) {
        serialInAlarm.remove(serialNumber);
        if(serialInAlarm.size() == 0) {
            stopMediaPlayer();
        }
    }

    /**
     * Only a player that is playing is stopped, reset, released and cleared; a non-playing player
     * is kept as it is, and any exception is only logged.
     */
    public void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    alreadyPlaying = false;
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Creates or reuses the shared player, and unless it is already playing, sets the source and
     * audio routing, prepares synchronously and starts. Failures reset the player and call this
     * method again while retries remain. The returned player may be null after an error callback.
     */
    public MediaPlayer startMediaPlayer(Uri soundUri) {
        if(mMediaPlayer == null ) {
            mMediaPlayer = new MediaPlayer();
            // The error callback releases and clears the shared player so the next call builds a
            // new one; returning false lets MediaPlayer go on to call its completion listener.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.reset();
                    mp.release();
                    mMediaPlayer = null;

                    return false;
                }
            });
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                }
            });
            // A new player is not playing yet, so the setup below always runs for it.
            alreadyPlaying = false;
        } else {
            try {
                // isPlaying() throws IllegalStateException on a player in a bad state; that player
                // is then released, replaced and the exception reported to Crashlytics.
                alreadyPlaying = mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                }
                mMediaPlayer = null;
                mMediaPlayer = new MediaPlayer();
                alreadyPlaying = false;

                FirebaseCrashlytics.getInstance().setCustomKey("FIRST_ALARM", "NOStart_IllExc" );
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if(!alreadyPlaying) {
            try {
                // A player outside the idle state rejects setDataSource with
                // IllegalStateException; it is replaced here, and the failure of prepare below
                // then leads to the retry path that resets and calls this method again.
                mMediaPlayer.setDataSource(context, soundUri);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                mMediaPlayer = null;
                mMediaPlayer = new MediaPlayer();
                alreadyPlaying = false;
            }
            // Below API 26 the tone goes to whichever stream is loudest; from API 26 it is tagged
            // as an alarm with sonification content.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                int streamType = chooseChannel(context);
                mMediaPlayer.setAudioStreamType(streamType);
            } else {
                mMediaPlayer.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
            }
            try {
                // prepare() runs synchronously, so start can follow directly; the wake mode and
                // screen-on flag keep the device awake while the tone plays.
                mMediaPlayer.prepare();
                mMediaPlayer.setScreenOnWhilePlaying(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mMediaPlayer.setWakeMode(TataApp.getApplication(), 128);
                } else {
                    mMediaPlayer.setWakeMode(TataApp.getApplication(), PowerManager.SCREEN_DIM_WAKE_LOCK);
                }
                mMediaPlayer.start();
            } catch (IOException e1) {
                e1.printStackTrace();
                // nuovo tentativo, al massimo 3 volte
                if (countErrorPlaying++ < 3) {
                    mMediaPlayer.reset();
                    startMediaPlayer(soundUri);
                    FirebaseCrashlytics.getInstance().setCustomKey("FIRST_ALARM_EXC_IO", "IoExcRetry " + countErrorPlaying  );
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (countErrorPlaying++ < 3) {
                    mMediaPlayer.reset();
                    startMediaPlayer(soundUri);
                    FirebaseCrashlytics.getInstance().setCustomKey("FIRST_ALARM_EXC_IL", "IllExcRetry " + countErrorPlaying  );

                }
                // The IllegalStateException is reported to Crashlytics whether or not a retry ran.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return mMediaPlayer;
    }

    /**
     * Reads the volumes of four streams and returns the one with the highest volume. Only a
     * strictly higher value replaces the choice, so ties go to the earlier of alarm, music, ring,
     * notification, and all zeros give STREAM_ALARM. Example: alarm 3, music 7, ring 7,
     * notification 5 selects music.
     */
    private int chooseChannel(Context context) {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int[] streams = new int[4];
        streams[0] = am.getStreamVolume(AudioManager.STREAM_ALARM);
        streams[1] = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        streams[2] = am.getStreamVolume(AudioManager.STREAM_RING);
        streams[3] = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        // sceglie lo stream con il volume più alto
        int maxVolume = 0;
        int idMaxVolStream = 0;
        for(int i = 0; i < streams.length; i++) {
            if(streams[i] > maxVolume) {
                maxVolume = streams[i];
                idMaxVolStream = i;
            }
        }

        switch (idMaxVolStream) {
            case 0:
                return AudioManager.STREAM_ALARM;
            case 1:
                return AudioManager.STREAM_MUSIC;
            case 2:
                return AudioManager.STREAM_RING;
            case 3:
                return AudioManager.STREAM_NOTIFICATION;
            default:
                break;
        }
        return idMaxVolStream;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.i("ERROR MEDIA PLAYER %s", what + "  " + extra);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Timber.i("ONPREPARED %s", "MEDIA PLAYER");
        if(mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    /**
     * Returns early, with only a log line, on devices without a Bluetooth adapter.
     */
    public void sendBluetoothOffNotification(Context context) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Timber.e("Bluetooth non supportato");
            return;
        }

        // Only a disabled adapter triggers the post; its tap and its action button both broadcast
        // "Bluetooth_off" to this package.
        if (!mBluetoothAdapter.isEnabled()) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent stopIntent = new Intent("Bluetooth_off");
            stopIntent.setPackage(context.getPackageName());
            PendingIntent intent = PendingIntent.getBroadcast(context, 0, stopIntent, 0);
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_bluetooth_icon,
                    context.getString(R.string.bluetooth_off_action_notify), intent).build();


            String msg = context.getString(R.string.bluetooth_off_message_notify);

            // Id 17 keeps this notice separate from the status, alarm and location ones.
            sendControlNotification(context, context.getString(R.string.bluetooth_off_title_notify), msg, 17, intent, action, null, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    /**
     * Posts unconditionally under id 18, with a tap that opens SplashScreenActivity and no action
     * buttons.
     */
    public void sendLocationOffNotification(Context context) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, SplashScreenActivity.class);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        sendControlNotification(context, context.getString(R.string.location_off_title_notify),
                context.getString(R.string.location_off_message_notify), 18,
                intent, null, null, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Posts on the general notification channel under the caller's id, so each id holds one
     * notification that later calls replace.
     */
    public void sendControlNotification(Context context, String title, String message, int idNotification, PendingIntent intent, NotificationCompat.Action action, NotificationCompat.Action action2, Uri sound) {
        String channelID = this.context.getString(R.string.channel_id_notification);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelID, sound);
        }

        NotificationCompat.Builder builder = createNotification(context, channelID, title, message, intent, sound, action, action2);

        NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(idNotification, builder.build());
    }

    /**
     * Builds an auto-cancelling NotificationCompat notification with expanded text; actions are
     * added only when not null, first action then action2.
     */
    public NotificationCompat.Builder createNotification(Context context, String channelID, String title, String text, PendingIntent intent, Uri soundNot, NotificationCompat.Action action, NotificationCompat.Action action2) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID);

        builder.setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setColor(ContextCompat.getColor(context, R.color.tataColorPrimary));

        if (action != null) builder.addAction(action);
        if (action2 != null) builder.addAction(action2);

        return builder;
    }
}
