/*
 * Handles Firebase Cloud Messaging events. Incoming messages have their data fields logged, and
 * those with a notification payload are shown again as a local notification through
 * NotificationMng, on the channel named by the "channel_id" data entry. A refreshed registration
 * token is saved through TataFirebaseRepository. Two helpers write an acknowledgement with a clock
 * offset to the Realtime Database and append text to a file in the app's private files directory.
 */
package com.dalrenor;

import android.content.Context;

import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.Log;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FirebaseServices extends FirebaseMessagingService {

    public FirebaseServices() {
        super();
    }

    /**
     * Only messages with a notification payload produce a local notification; data-only messages
     * are just logged. If "channel_id" is absent, null is what reaches sendLocalNotification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.not("DATA MSG", remoteMessage.getData().toString());
        Log.not("DATA TOKEN", remoteMessage.getData().get("token"));
        Log.not("DATA TIME", remoteMessage.getData().get("time"));
        Log.not("DATA TATA_ID", remoteMessage.getData().get("tataid"));
        String tataid = remoteMessage.getData().get("tataid");

        if (remoteMessage.getNotification() != null) {
            Log.not("DATA TITLE", remoteMessage.getNotification().getTitle());
            Log.not("DATA TEXT", remoteMessage.getNotification().getBody());

            String title = remoteMessage.getNotification().getTitle();
            String text = remoteMessage.getNotification().getBody();
            String channelId = remoteMessage.getData().get("channel_id");
            NotificationMng.getInstance().sendLocalNotification(channelId, title, text);
        }

        // Any exception from reading or comparing the action is caught, and only its message is
        // logged.
        try {
            Log.not("DATA action", remoteMessage.getData().get("action"));
            String action = remoteMessage.getData().get("action");
            if(action != null) {
                if (action.equals(getString(R.string.warningLevel))) {
                }
            }
        } catch (Exception e) {
            Log.not("DATA action", e.getMessage());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * The token is stored before super is called.
     */
    @Override
    public void onNewToken(String token) {

        TataFirebaseRepository.getInstance(TataApp.getApplication()).saveToken( token );
        Log.not("TOKEN", token);

        super.onNewToken(token);
    }

    /**
     * Records the request time and the device's offset in whole seconds under
     * notification/ack/<tataId>/<keychar>. timeReq is treated as seconds and multiplied by 1000 to
     * compare with millis. Example: timeReq "1000" and myTime 1003500 give 1003500 - 1000000 =
     * 3500, and 3500 / 1000 = 3 by integer division. A null or non-numeric timeReq makes
     * Long.parseLong throw NumberFormatException.
     */
    private void writeNewData(String tataId, String keychar, String timeReq) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        Long timeReqL = Long.parseLong(timeReq);
        Long myTime = System.currentTimeMillis();
        int timeOffset = (int) (myTime - (timeReqL * 1000)) / 1000 ;
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("time", timeReqL);
        childUpdates.put("timeOffset", timeOffset);
        mDatabase.child("notification").child("ack").child(tataId).child(keychar).updateChildren(childUpdates);
        String log = "timeReq:"+timeReqL+"; myTime:"+myTime/1000+"; timeOffset:"+timeOffset+"; key_char:"+keychar+"\n";
    }

    /**
     * Opens the file in append mode, so each call adds body after any existing content, encoded in
     * the platform default charset. Failures are printed and swallowed, so the caller gets no
     * signal.
     */
    public void writeFileOnInternalStorage(Context context,String fileName, String body){
        File file = new File(context.getFilesDir().getPath() + "/" + fileName);

        try{
            FileOutputStream fStream = new FileOutputStream(file, true);

            fStream.write(body.getBytes());
            fStream.close();

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

}
