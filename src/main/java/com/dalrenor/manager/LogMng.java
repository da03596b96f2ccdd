package com.dalrenor.manager;

import com.dalrenor.TataApp;
import com.dalrenor.model.Alert;
import com.dalrenor.model.PhoneData;
import com.dalrenor.model.Tata;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.service.EventLog;
import com.dalrenor.service.FirebaseApi;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Records the alarm events (EventLog) in the device backend's event log (insertEventLog). Each
 * record is one JSON packet: the event and its time, the user, the device's state, the alert and
 * the phone's data.
 */
public class LogMng {

    private static LogMng instance;

    private LogMng() {
    }

    public static synchronized LogMng getInstance() {
        if (instance == null) {
            instance = new LogMng();
        }
        return instance;
    }

    /**
     * Builds the packet for event at timestamp (milliseconds) and sends it. tata and alert may be
     * null; their parts are then left out. Returns the packet that was sent.
     */
    public JSONObject createPacketForLogs(String event, long timestamp, Tata tata, Alert alert) {
        JSONObject packet = new JSONObject();
        try {
            packet.put("event", event);
            packet.put("timestamp", timestamp);
            packet.put("platform", "android");
            FirebaseUser user = TataFirebaseRepository.getInstance(TataApp.getApplication()).getCurrentUser();
            if (user != null) {
                packet.put("userID", user.getUid());
            }
            if (tata != null) {
                packet.put("tataID", tata.getSerialNumber());
                packet.put("macAddress", tata.getMacAddress());
                packet.put("name", tata.getName());
                packet.put("sessionId", tata.getSessionId());
                packet.put("onBoard", tata.getOnBoard());
                packet.put("bleStatus", tata.getBleStatus());
                packet.put("battery", tata.getBattery());
                packet.put("connectionUpdate", tata.getConnectionUpdate());
                packet.put("disconnectionOnBoardTimestamp", tata.getDisconnectionOnBoardTimestamp());
            }
            if (alert != null) {
                JSONObject alertPacket = new JSONObject();
                alertPacket.put("alertCode", alert.getAlertCode());
                alertPacket.put("alertTime", alert.getAlertTime());
                alertPacket.put("executionId", alert.getExecutionId());
                alertPacket.put("firebaseTimestamp", alert.getFirebaseTimestamp());
                packet.put("alert", alertPacket);
            }
            PhoneData phoneData = PhoneData.getInstance();
            JSONObject phonePacket = new JSONObject();
            phonePacket.put("phoneModel", phoneData.getPhoneModel());
            phonePacket.put("phoneBattery", phoneData.getPhoneBattery());
            phonePacket.put("phoneTimestamp", phoneData.getPhoneTimestamp());
            packet.put("phoneData", phonePacket);
        } catch (JSONException e) {
            Timber.e(e, "LOG - packet for %s not built", event);
        }
        send(packet);
        return packet;
    }

    /**
     * Records the outcome of a stop-alarm request for tata, with its current alert.
     */
    public JSONObject sendStopAlertLog(Tata tata, boolean success) {
        String event = success ? EventLog.STOP_ALARM_SUCCESS : EventLog.STOP_ALARM_FAILURE;
        return createPacketForLogs(event, System.currentTimeMillis(), tata, tata != null ? tata.getCurrentAlert() : null);
    }

    private void send(final JSONObject packet) {
        new FirebaseApi().sendEventToFirebase(packet, new FirebaseApi.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Object jsonResponse) {
                Timber.i("LOG - event sent %s", packet.optString("event"));
            }

            @Override
            public void onFailure(int statusCode, Object errorMessage) {
                Timber.i("LOG - event %s not sent: %d %s", packet.optString("event"), statusCode, errorMessage);
            }
        });
    }
}
