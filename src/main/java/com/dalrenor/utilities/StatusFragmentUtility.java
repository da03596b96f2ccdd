/*
 * Static helpers that show a device's state in status views: connection text and color,
 * status-circle tint, battery icon, shared-info visibility, and navigation to its contacts.
 * updateLocalStatusConnect2Tata builds the text from bleStatus and the time since the last
 * connection update, and sets colors from alarmLevel through setStatusCircle. By the code's own
 * comments, alarm level 0 is regular, 1 is a soft alarm, and 2 or 3 is a hard alarm. None of the
 * helpers keep state between calls.
 */
package com.dalrenor.utilities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.ContactsForTata2;
import com.dalrenor.ui.activity.TataActivity;

import java.util.ArrayList;

public class StatusFragmentUtility {


    /**
     * A bleStatus above 0 counts as near the device, and 0 or below as not near. A null tata shows
     * plain "disconnected" in gray.
     */
    public static void updateLocalStatusConnect2Tata(Context context, Tata tata, TextView statusText, ImageView statusCircle,int alarmLevel){

        if(tata != null) {

            if (tata.getBleStatus() <= 0) {

                StatusFragmentUtility.setStatusCircle(context, tata.getBleStatus(), statusCircle, alarmLevel);

                // A negative alarmLevel skips the elapsed-time text and shows plain gray
                // "disconnected".
                if(alarmLevel>= 0) {
                    long lastConnected = 0;
                    // connectionUpdate is compared with currentTimeMillis, so it is epoch
                    // milliseconds. The difference is converted to seconds, and a value of 0 or
                    // less leaves lastConnected at 0.
                    if( tata.getConnectionUpdate() > 0)
                        lastConnected = (System.currentTimeMillis() - tata.getConnectionUpdate()) / 1000;

                    // For example, 45 s shows "… 45 secs", 150 s gives mins = 2, and 3700 s gives
                    // 61 minutes, which is over 60 and shows plain "disconnected". Exactly 60 s
                    // uses the seconds branch, and 3600 s still shows "60 min".
                    if ( lastConnected > 60 ) {
                        long mins = lastConnected / 60;
                        if ( mins > 60 ) {
                            statusText.setText(context.getString(R.string.disconnected));
                        }else{
                            statusText.setText(context.getString(R.string.disconnected_status_text)+ " " + mins +" " +context.getString(R.string.min) );
                        }
                    }else{
                        //update sec
                        if ( lastConnected <= 0 ) {
                            // Covers a missing connection time as well as a clock that reads
                            // earlier than the stored update.
                            statusText.setText(context.getString(R.string.disconnected));
                        }else{
                            statusText.setText(context.getString(R.string.disconnected_status_text)+ " " + lastConnected+" " +context.getString(R.string.secs));
                        }
                    }


                    // The text color follows alarmLevel here; a level above 3 sets no color, so
                    // the view keeps its previous one.
                    if (tata.getBleStatus() > 0) {
                        statusText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    } else {
                        //regular
                        if (alarmLevel == 0) {
                            statusText.setTextColor(ContextCompat.getColor(context, R.color.textLittleGray));
                        }
                        //soft-alarm
                        if (alarmLevel == 1) {
                            statusText.setTextColor(ContextCompat.getColor(context, R.color.softalarm));
                        }
                        //hard alarm
                        if (alarmLevel == 2 || alarmLevel == 3) {
                            statusText.setTextColor(ContextCompat.getColor(context, R.color.hardalarm));
                        }
                    }

                }else{
                    statusText.setText(context.getString(R.string.disconnected));
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.textLittleGray));
                }
            } else {
                //near tata
                StatusFragmentUtility.setStatusCircle(context, tata.getBleStatus(), statusCircle, alarmLevel);
                statusText.setText(context.getString(R.string.near_tata_status));
                // Inactive blue is the default when near, and the alarm checks below override it;
                // a level above 3 keeps this blue.
                statusText.setTextColor(ContextCompat.getColor(context, R.color.buttonBlueInactive));
                if (alarmLevel == 0) {
                    if (tata.getBleStatus() > 0) {
                        statusText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    } else {
                        statusText.setTextColor(ContextCompat.getColor(context, R.color.textLittleGray));
                    }
                }
                if (alarmLevel == 1) {
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.softalarm));
                }
                if (alarmLevel == 2 || alarmLevel == 3) {
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.hardalarm));
                }
            }
        }else{
            statusText.setText(context.getString(R.string.disconnected));
            statusText.setTextColor(ContextCompat.getColor(context, R.color.textLittleGray));
        }
    }


    /**
     * Level 0 tints gray or blue depending on bleStatus, 1 uses the soft alarm color, and any
     * level of 2 or more uses hard. A negative level leaves the previous tint, which differs from
     * the text, where levels above 3 set nothing.
     */
    private static void setStatusCircle( Context context, int bleStatus, ImageView statusCircle, int alarmLevel) {

        if ( alarmLevel == 0 ) {
            if( bleStatus <= 0 ){
                statusCircle.setColorFilter(ContextCompat.getColor(context, R.color.iconGray));
            }else{
                statusCircle.setColorFilter(ContextCompat.getColor(context, R.color.buttonBlueInactive));
            }
        }

        if ( alarmLevel == 1 ) {
            statusCircle.setColorFilter(ContextCompat.getColor(context, R.color.softalarm));
        }

        if ( alarmLevel >= 2 ) {
            statusCircle.setColorFilter(ContextCompat.getColor(context, R.color.hardalarm));
        }

    }


    public static void updateBattery(Tata tata, ImageView imageView, Context context) {

        int batteryLevel = -1;
        // A battery of -1 or 0, or a null tata, hides the icon, as does any other negative value.
        if(tata!=null &&tata.getBattery()!=-1 && tata.getBattery()!=0){
            batteryLevel = tata.getBattery();
        }

        if(batteryLevel <= 0){
            imageView.setVisibility(View.GONE);
        }else if(batteryLevel < 40){
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_low_battery));
        }else if(batteryLevel < 80){
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_medium_battery));
        }else{
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_full_battery));
        }

    }


    public static void showSharedInfo( Tata tata, LinearLayout llTataSharedInfo ){

        // tata must be non-null. getUserRole is read only when shared is not 1, and it must then
        // be non-null.
        if( tata.getShared() == 1 || tata.getUserRole().equals("shared") || tata.getUserRole().equals("user") ) {
            llTataSharedInfo.setVisibility( View.VISIBLE );
        } else {
            llTataSharedInfo.setVisibility( View.GONE );
        }

    }


    /**
     * Opens the contacts screen with extras built by the activity, then finishes the current
     * activity so that going back does not return to it.
     */
    public static void gotoContactsOfTata(TataActivity tataActivity, Tata tata, ArrayList<Tata> mListTata) {
        Intent i = new Intent(tataActivity, ContactsForTata2.class);
        i.putExtras(tataActivity.createExtraForIntent(tata, mListTata));
        tataActivity.startActivity(i);
        tataActivity.finish();
    }
}
