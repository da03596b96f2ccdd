/*
 * Drives alarm and update timing for a Tata device from its connection events. callConnected,
 * callDisconnected and their Tag variants read the Tata's and its tag's BLE status, on-board flag,
 * current alert and connection timestamps. From these they start or stop three independent timers:
 * a repeating connection-update task, an alarm that fires once 180 s after startAlarm, and a
 * repeating TNG control window. Each timer is created and cleared together with its task, so a
 * start method only builds new ones after the matching stop has nulled both. Tasks run on the
 * timers' daemon threads and write back into the Tata and into lastUpdate.
 */
package com.dalrenor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalrenor.Config;
import com.dalrenor.TataApp;
import com.dalrenor.listener.OnTataChange;
import com.dalrenor.manager.LogMng;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.service.EventLog;
import com.dalrenor.utilities.Log;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class TataMessageLogic implements Parcelable {
    AlarmTask alarmTask;
    TngUpdateTask tngUpdateTask;

    Timer alarmTimer;
    Timer connectionUpdateTimer;
    Timer tngUpdateTimer;

    OnTataChange onTataChangeListener;
    /**
     * Period in seconds shared by the connection-update and TNG timers; 60 gives 60 * 1000 = 60000
     * ms between runs. It is parcelled together with disconnected_counter.
     */
    int interval = 60;
    /**
     * Both counters are compared against Config.resendPacketNb before a timer is started, and a
     * value above it blocks the start. checkPeriodicallyUpdateTimerWorks resets
     * disconnected_counter and stopTngControlWindow resets tng_disconnected_counter.
     */
    int disconnected_counter=0;
    int tng_disconnected_counter=0;
    public ConnectionUpdateTask connectionUpdateTask;

    long tnglastUpdate = 0L;
    /**
     * Time of the last connection-update run, written by ConnectionUpdateTask on the timer thread
     * and read by checkPeriodicallyUpdateTimerWorks to detect a stalled timer.
     */
    long lastUpdate = 0L;

    TataMessageLogic(){
        Timber.i("TATAMESSAGELOGIC CREATED %s", ""+System.currentTimeMillis());
    }

    /**
     * Restores only interval and disconnected_counter, in the order writeToParcel writes them;
     * tasks, timers and the listener start null, so nothing is scheduled after unparcelling.
     */
    protected TataMessageLogic(Parcel in) {
        interval = in.readInt();
        disconnected_counter = in.readInt();
    }

    public OnTataChange getOnTataChangeListener() {
        return onTataChangeListener;
    }

    public void setOnChangeListener(OnTataChange onTataChangeListener) {
        this.onTataChangeListener = onTataChangeListener;
    }

    public void startPeriodicallyUpdate(Tata tata){
        // Does nothing while a task or timer is already held, so repeated calls never stack
        // timers. The first run happens immediately (delay 0), then every interval seconds.
        if(connectionUpdateTask== null && connectionUpdateTimer ==null && disconnected_counter <= Config.resendPacketNb){
            connectionUpdateTask =new ConnectionUpdateTask(tata);
            connectionUpdateTimer =new Timer(true);
            connectionUpdateTimer.scheduleAtFixedRate(connectionUpdateTask,0, interval *1000);
            lastUpdate = System.currentTimeMillis();
        }
    }

    /**
     * A cancelled Timer or TimerTask cannot be scheduled again, so both references are cleared and
     * startPeriodicallyUpdate builds fresh ones. AlarmTask also calls this from the alarm thread.
     */
    public void stopPeriodicallyUpdate(){
        if (connectionUpdateTask != null){
            connectionUpdateTask.cancel();
            if(connectionUpdateTimer!=null) {
                connectionUpdateTimer.cancel();
                connectionUpdateTimer.purge();
            }

            connectionUpdateTimer =null;
            connectionUpdateTask=null;
        }
    }

    public void callDisconnected(Tata tata){

        if(onTataChangeListener != null){
            onTataChangeListener.onDisconnected(tata);
        }

        // With a tag, the alarm and TNG paths depend on the combination of Tata and tag BLE
        // status; without one, any on-board disconnection restarts the alarm.
        if(tata.getTag()!= null){
            com.dalrenor.utilities.Log.i("CallDisconnect", tata.toString());

            if(tata.getOnBoard()>0){
                // Both links down, current alert code 0, and the tag was stamped less than 180000
                // ms (3 min) ago: a tag stamped 60 s ago qualifies, one stamped 200 s ago does
                // not.
                if(tata.getBleStatus()==0 && tata.getTag().getBleStatus()==0 && tata.getCurrentAlert().getAlertCode() == 0
                    && (System.currentTimeMillis() - tata.getTag().getConnectionUpdate()) < 180000L){
                    tata.setDisconnectionOnBoardTimestamp(System.currentTimeMillis());
                    com.dalrenor.model.Alert localAlert = new Alert();
                    localAlert.setAlertCode(0);
                    localAlert.setFirebaseTimestamp(System.currentTimeMillis());
                    // Schedules the alarm 180 s out and ends any running TNG control window.
                    startAlarm(tata);

                    stopTngControlWindow();
                }

                // Tata lost but tag still connected: sets a local code-0 alert and opens the TNG
                // window, whose task closes it again once either link reports connected.
                if (tata.getBleStatus()==0 && tata.getTag().getBleStatus()>0) {
                    com.dalrenor.model.Alert localAlert = new Alert();
                    localAlert.setAlertCode(0);
                    localAlert.setFirebaseTimestamp(System.currentTimeMillis());
                    tata.setLocalAlert(localAlert);
                    startTngControlWindow(tata);
                }
            }

        }
        else{
            if(tata.getOnBoard()>0){
                tata.setDisconnectionOnBoardTimestamp(System.currentTimeMillis());
                // Clearing an existing code-0 alarm first makes startAlarm build a new task, so
                // the 180 s delay restarts from this disconnection; otherwise a task that is
                // already scheduled stays, and the new schedule attempt ends in the caught
                // IllegalStateException.
                if(tata.getCurrentAlert()!=null && tata.getCurrentAlert().getAlertCode() == 0) {
                    stopAlarmTimer();
                }

                com.dalrenor.model.Alert localAlert = new Alert();
                localAlert.setAlertCode(0);
                localAlert.setFirebaseTimestamp(System.currentTimeMillis());

                tata.setLocalAlert(localAlert);
                startAlarm(tata);
            }
        }
    }

    public void callConnected(Tata tata) {
        Timber.i("TM - Tata connected %d, %d",tata.getSessionId(),tata.getOnBoard());
        // && binds tighter than ||, so this reads tag != null && ((TNG pad && tag connected &&
        // Tata stamp older than 180 s) || (Tata connected && tag stamp older than 180 s)); either
        // case ends the TNG window.
        if (tata.getTag() != null && (tata.getDeviceType() == DeviceType.TATA_TNG_PAD.getValue() && tata.getTag().getBleStatus() > 0 && (System.currentTimeMillis() - tata.getConnectionUpdate()) > 180000L
                || tata.getBleStatus() > 0 && (System.currentTimeMillis() - tata.getTag().getConnectionUpdate()) > 180000L)) {
            stopTngControlWindow();
        }

        if(onTataChangeListener != null){
            onTataChangeListener.onConnected(tata);
        }

        tata.cancelAlarmSound();
        // stopAlarm only acts when the current alert code is 0 or 1.
        stopAlarm(tata);

        // Periodic updates start only for a positive session id.
        if(tata.getSessionId() > 0){
            startPeriodicallyUpdate(tata);
        }
    }

    /**
     * Same window check and alarm stop as callConnected, without the listener or periodic updates;
     * the tag's BLE status is then pushed through the Firebase repository.
     */
    public void callConnectedTag(Tata tata) {
        if (tata.getTag() != null && (tata.getDeviceType() == DeviceType.TATA_TNG_PAD.getValue() && tata.getTag().getBleStatus() > 0 && (System.currentTimeMillis() - tata.getConnectionUpdate()) > 180000L
                || tata.getBleStatus() > 0 && (System.currentTimeMillis() - tata.getTag().getConnectionUpdate()) > 180000L)) {
            stopTngControlWindow();
        }

        tata.cancelAlarmSound();
        stopAlarm(tata);
        TataFirebaseRepository tataFirebaseRepository = TataFirebaseRepository.getInstance(TataApp.getApplication());
        tataFirebaseRepository.updateTataTagStatus(tata.getSerialNumber(), tata.getSessionId(), tata.getTag().getBleStatus());
    }

    public void callDisconnectedTag(Tata tata) {
        com.dalrenor.utilities.Log.i("CallDisconnect", tata.toString());

        // Uses the Tata's lastOnBoard field rather than getOnBoard. Needs a non-null tag, since
        // getTag() is dereferenced at the end in every case.
        if (tata.lastOnBoard > 0) {
            if (tata.getBleStatus() == 0 && tata.getTag().getBleStatus() == 0 && tata.getCurrentAlert().getAlertCode() == 0
                    && (System.currentTimeMillis() - tata.getConnectionUpdate()) < 180000L) {
                tata.setDisconnectionOnBoardTimestamp(System.currentTimeMillis());
                Alert localAlert = new Alert();
                localAlert.setAlertCode(0);
                localAlert.setFirebaseTimestamp(System.currentTimeMillis());
                startAlarm(tata);

                stopTngControlWindow();
            }

            // Mirror of the second case in callDisconnected: here the Tata is connected and the
            // tag is lost, which opens the TNG window.
            if (tata.getBleStatus() > 0 && tata.getTag().getBleStatus() == 0) {
                com.dalrenor.model.Alert localAlert = new Alert();
                localAlert.setAlertCode(0);
                localAlert.setFirebaseTimestamp(System.currentTimeMillis());
                tata.setLocalAlert(localAlert);
                startTngControlWindow(tata);
            }
        }
        TataFirebaseRepository tataFirebaseRepository = TataFirebaseRepository.getInstance(TataApp.getApplication());
        tataFirebaseRepository.updateTataTagStatus(tata.getSerialNumber(), tata.getSessionId(), tata.getTag().getBleStatus());
    }

    public void stopAlarm(Tata tata) {
        // Only alerts with code 0 or 1 are cleared: the alarm timer is torn down and a local alert
        // with code -103 replaces them. Other codes, or no alert, leave everything as is.
        if(tata.getCurrentAlert() != null && (tata.getCurrentAlert().getAlertCode()==0 || tata.getCurrentAlert().getAlertCode() == 1)){
            stopAlarmTimer();

            Alert localAlert = new Alert();
            localAlert.setAlertCode(-103);
            localAlert.setFirebaseTimestamp(System.currentTimeMillis());
            tata.setLocalAlert(localAlert);
        }
    }

    /**
     * Task and timer are created lazily and reused. Scheduling a task that is already scheduled,
     * or on a cancelled timer, throws IllegalStateException, which is caught and logged, so a
     * second call before stopAlarmTimer keeps the first 180 s countdown.
     */
    public void startAlarm(Tata tata){
        if(alarmTask == null){
            alarmTask = new AlarmTask(tata);
        }

        if(alarmTimer == null){
            alarmTimer = new Timer(true);
        }

        try {

            // started is set in the AlarmTask constructor, so this holds for every task built
            // here.
            if(alarmTask.isStarted()) {
                alarmTimer.schedule(alarmTask, 180000L);
                LogMng.getInstance().createPacketForLogs(EventLog.FIRST_ALARM_SCHEDULED, System.currentTimeMillis(), tata, tata.getCurrentAlert());
            }
        }catch (IllegalStateException i){
            Timber.i("Exceptiopn %s", i.getMessage());
        }
    }

    /**
     * Clears both references so the next startAlarm builds a fresh task and timer; does nothing
     * when no task exists.
     */
    public void stopAlarmTimer(){
        if (alarmTask != null){
            alarmTask.cancel();

            if(alarmTimer!=null) {
                alarmTimer.cancel();
                alarmTimer.purge();
            }
            alarmTask = null;
            alarmTimer=null;
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only interval and disconnected_counter; the order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(interval);
        dest.writeInt(disconnected_counter);
    }

    public static final Creator<TataMessageLogic> CREATOR = new Creator<TataMessageLogic>() {
        @Override
        public TataMessageLogic createFromParcel(Parcel in) {
            return new TataMessageLogic(in);
        }

        @Override
        public TataMessageLogic[] newArray(int size) {
            return new TataMessageLogic[size];
        }
    };

    /**
     * Repeating task; each run notifies the listener, sends an update and stamps lastUpdate, and
     * it skips all three when no listener is set.
     */
    public class ConnectionUpdateTask extends TimerTask {

        Tata tata;
        boolean started = false;
        boolean nocount = false;

        public boolean isStarted() {
            return started;
        }

        private ConnectionUpdateTask(Tata tata) {
            started=true;
            this.tata=tata;
        }

        @Override
        public void run() {
            Timber.i("TIMER %s", "" +System.currentTimeMillis());
            if (onTataChangeListener != null  && tata != null){
                onTataChangeListener.onPeriodicallyUpdate(tata);
                tata.sendTataUpdate();
                lastUpdate = System.currentTimeMillis();
            }
        }

    }

    /**
     * Task run once, 180 s after startAlarm; when its conditions hold it raises a local alert with
     * code 1 and stops the periodic updates.
     */
    public class AlarmTask extends TimerTask {

        Tata tata;
        boolean started = false;

        public boolean isStarted() {
            return started;
        }

        private AlarmTask(Tata tata) {
            this.tata = tata;
            started = true;
        }

        @Override
        public void run() {
            Log.i("CHECKALARM_CALLED %s", "" +System.currentTimeMillis());
            // The TNG branch also requires the tag link to be down; without TNG or without a tag,
            // only the Tata link is checked.
            if (Config.tatatngenabled && tata.getTag()!= null){
                Log.i("CallDisconnect2", tata.toString());
                // Because && binds tighter than ||, a current alert code of 0 is enough on its
                // own; otherwise the device must be on board, both links down and the on-board
                // disconnection under 240000 ms (4 min) old, so one 3 min 10 s ago passes.
                if(tata.getCurrentAlert().getAlertCode() == 0
                        ||
                        tata.getOnBoard()==1
                            && tata.getBleStatus()==0
                            && tata.getTag().getBleStatus()==0
                            && (System.currentTimeMillis() - tata.disconnectionOnBoardTimestamp) < 240000L){

                    com.dalrenor.model.Alert localAlert = new Alert();
                    localAlert.setAlertCode(1);
                    localAlert.setFirebaseTimestamp(System.currentTimeMillis());

                    tata.setLocalAlert(localAlert);

                    stopPeriodicallyUpdate();
                    Log.i("setAlert1", tata.toString());
                    LogMng.getInstance().createPacketForLogs(EventLog.FIRST_ALARM_SENT, System.currentTimeMillis(), tata, tata.getCurrentAlert());
                }
            }else{
                if(tata.getCurrentAlert().getAlertCode() == 0 ||
                        tata.getBleStatus()==0
                            && tata.getOnBoard()==1
                            && (System.currentTimeMillis() - tata.disconnectionOnBoardTimestamp) < 240000L) {

                    com.dalrenor.model.Alert localAlert = new Alert();
                    localAlert.setAlertCode(1);
                    localAlert.setFirebaseTimestamp(System.currentTimeMillis());

                    tata.setLocalAlert(localAlert);

                    stopPeriodicallyUpdate();
                    LogMng.getInstance().createPacketForLogs(EventLog.FIRST_ALARM_SENT, System.currentTimeMillis(), tata, tata.getCurrentAlert());
                }
            }
        }
    }

    /**
     * Repeating task of the TNG control window; it checks both links each interval and needs the
     * Tata to have a tag.
     */
    public class TngUpdateTask extends TimerTask {

        Tata tata;
        boolean started = false;
        boolean nocount = false;

        public boolean isStarted() {
            return started;
        }

        private TngUpdateTask(Tata tata) {
            started = true;
            this.tata = tata;
        }

        @Override
        public void run() {
            Timber.i("TIMER %s", "" + System.currentTimeMillis());
            {
                // Once either link is back, the alert status is reset and the window cancels its
                // own task and timer from the timer thread.
                if (tata.getBleStatus() > 0 || tata.getTag().getBleStatus() > 0) {
                    tata.resetAlertStatus();
                    stopTngControlWindow();
                }
            }
        }

    }

    /**
     * Guarded like startPeriodicallyUpdate; the first check runs immediately, then every interval
     * seconds.
     */
    public void startTngControlWindow(Tata tata) {
        if (tngUpdateTask == null && tngUpdateTimer == null && tng_disconnected_counter <= Config.resendPacketNb) {
            tngUpdateTask = new TngUpdateTask(tata);
            tngUpdateTimer = new Timer(true);
            tngUpdateTimer.scheduleAtFixedRate(tngUpdateTask, 0, interval * 1000);
            tnglastUpdate = System.currentTimeMillis();
        }
    }

    private void stopTngControlWindow(){
        if (tngUpdateTask != null){
            tngUpdateTask.cancel();

            if(tngUpdateTimer!=null) {
                tngUpdateTimer.cancel();
                tngUpdateTimer.purge();
            }

            tngUpdateTimer =null;
            tngUpdateTask = null;
        }
        // The counter is reset even when no window was running.
        tng_disconnected_counter=0;
    }

    /**
     * Watchdog for the update timer. With interval 60, a lastUpdate 61 s old marks the timer as
     * stalled and it is rebuilt, while at 59 s it is left alone. With no timer at all it just
     * tries to start one, still subject to the counter cap.
     */
    public void checkPeriodicallyUpdateTimerWorks(Tata tata){
        if(tata.getBleStatus()>0){
            disconnected_counter=0;
        }

        if(connectionUpdateTask!= null && connectionUpdateTimer !=null){
            if((System.currentTimeMillis() - lastUpdate) > interval*1000) {
                    Timber.i("STOP AND RESTART PERIODICALLY UPDATE %s", tata.getSerialNumber());
                    stopPeriodicallyUpdate();
                    startPeriodicallyUpdate(tata);
            }
        }else{
            Timber.i("CHECK PERIODICALLY UPDATE %s", tata.getSerialNumber());
            startPeriodicallyUpdate(tata);
        }
    }

    @Override
    public String toString() {
        return "TataMessageLogic{" +
                "onTataChangeListener=" + onTataChangeListener +
                ", interval=" + interval +
                ", disconnected_counter=" + disconnected_counter +
                ", connectionUpdateTask=" + connectionUpdateTask +
                ", connectionUpdateTimer=" + connectionUpdateTimer +
                ", alarmTask=" + alarmTask +
                ", alarmTimer=" + alarmTimer +
                '}';
    }
}
