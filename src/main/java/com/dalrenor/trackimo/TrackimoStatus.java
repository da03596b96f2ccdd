/*
 * Keeps one process-wide instance that maps each tata serial to its latest TrackisafeMini and
 * drives a device status label inside a host view. updateTrackimo stores a record only when it is
 * new or differs by equals, and then notifies the status listener. addTrackimoLabel binds the
 * label's widgets and pushes the cached record for a serial to that listener. updateTrackimoLabel
 * paints online or offline, connection and low-battery state from one record. The widget fields
 * and context are set only by addTrackimoLabel, and before that call the null checks leave the
 * label untouched.
 */
package com.dalrenor.trackimo;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrenor.RemoteConfig;
import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.model.TrackisafeMini;
import com.dalrenor.tata.R;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.ui.listeners.TrackisafeStatusListener;
import com.dalrenor.utilities.Log;

import java.util.HashMap;

public class TrackimoStatus {

    static TrackimoStatus instance;
    /**
     * Static, but created by the private constructor that getInstance runs once. It holds one
     * record per tata id, and the latest differing update replaces the previous one.
     */
    static HashMap<String, TrackisafeMini> tata2trackisafe;
    private Context context;
    TextView connectedStatus;
    ImageView internetConnIcon, batteryIcon;
    LinearLayout trackimoConnected;
    View view;

    ImageButton imageButton;

    ButtonListener buttonListener;
    TrackisafeStatusListener trackisafeStatusListener;

    /**
     * The method is synchronized, so concurrent first calls still create one instance.
     */
    public static synchronized TrackimoStatus getInstance() {
        if (instance == null) {
            instance = new TrackimoStatus();
        }
        return instance;
    }

    public void setListenerForButtonClicked(ButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    public void setListenerForTrackisafeStatus(TrackisafeStatusListener trackisafeStatusListener) {
        this.trackisafeStatusListener = trackisafeStatusListener;
    }

    private TrackimoStatus() {
        tata2trackisafe = new HashMap<>();
    }

    /**
     * With a non-null view, every widget and the click handler are rebound and the cached record
     * is pushed. With a null view, the last bound view is only shown again. If no view was ever
     * bound, nothing happens.
     */
    public void addTrackimoLabel(Context context, View view, String tataSerial) {

        this.context = context;
        if (view != null) {
            this.view = view;
            trackimoConnected = view.findViewById(R.id.trackimo_online_layout);
            Log.i("SHOW TRACKIMO", "" + (trackimoConnected != null));
            internetConnIcon = this.view.findViewById(R.id.trackisafe_internet_status);
            connectedStatus = this.view.findViewById(R.id.trackisafe_blestatus_connected);
            batteryIcon = this.view.findViewById(R.id.trackisafe_battery);
            imageButton = this.view.findViewById(R.id.trackisafe_info_button);
            // The listener is read at click time, so a listener set after binding still receives
            // clicks.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonListener != null) {
                        buttonListener.onButtonClicked(v);
                    }
                }
            });

            trackimoConnected.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            if (trackisafeStatusListener != null) {
                // For a serial with no stored record, both the dongle id and the record are passed
                // as null.
                trackisafeStatusListener.onDataChange(tataSerial, getDongleId(tataSerial), getTrackisafe(tataSerial));
            }
        } else if (this.view != null) {
            this.view.findViewById(R.id.trackimo_online_layout).setVisibility(View.VISIBLE);
            this.view.setVisibility(View.VISIBLE);
        }
    }

    public void updateTrackimoLabel(TrackisafeMini trackisafeMini) {

        // delta is in milliseconds, and the tolerance is in seconds, hence the factor 1000.
        // Example: with a tolerance of 300, a record 360000 ms old exceeds 300000 and shows
        // offline. A timestamp in the future gives a negative delta and shows online.
        long delta = System.currentTimeMillis() - trackisafeMini.getServerTimestamp();
        // Data older than the configured tolerance means the device is offline
        if (delta > RemoteConfig.getInstance().getVodafone_timestamp_tolerance() * 1000) {
            // The record's BLE and on-board status become -1 even when no widgets are bound.
            invalidateTrackisafeSession(trackisafeMini.getTataId(), trackisafeMini);
            if (internetConnIcon != null && connectedStatus != null && batteryIcon != null) {
                internetConnIcon.setImageResource(R.drawable.ic_trackisafe_offline);
                connectedStatus.setText(context.getString(R.string.trackisafe_notconnected_totata));
                // Below 30 shows the low-battery icon: 29 shows it, 30 hides it.
                if (trackisafeMini.getBattery() < 30) {
                    batteryIcon.setVisibility(View.VISIBLE);
                } else {
                    batteryIcon.setVisibility(View.INVISIBLE);
                }

            }

        } else {
            if (internetConnIcon != null && connectedStatus != null && batteryIcon != null) {
                internetConnIcon.setImageResource(R.drawable.ic_trackisafe_online);
                // Only BLE status 1 counts as connected, so 0 or the -1 set by invalidation shows
                // not connected.
                if (trackisafeMini.getBleStatus() == 1) {
                    connectedStatus.setText(context.getString(R.string.trackisafe_connected_totata));
                } else {
                    connectedStatus.setText(context.getString(R.string.trackisafe_notconnected_totata));
                }

                if (trackisafeMini.getBattery() < 30) {
                    batteryIcon.setVisibility(View.VISIBLE);
                } else {
                    batteryIcon.setVisibility(View.INVISIBLE);
                }

                Log.i("trackisafe delta", "" + delta);

            }
        }
    }

    /**
     * context is unused. The whole view is hidden too, and addTrackimoLabel shows both again.
     */
    public void removeTrackimoLabel(Context context) {
        if (view != null) {
            view.findViewById(R.id.trackimo_online_layout).setVisibility(View.INVISIBLE);
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only logs, and nothing is stored.
     */
    public void addTrackimo(String tataId, String imei) {
        Log.i("TRACKIMO", tataId + " " + imei);
        Log.i("serial + dongle", tataId + " " + imei);
    }

    public void updateTrackimo(TrackisafeMini trackisafeMini) {
        Log.i("TRACKIMO", trackisafeMini.getTataId() + " " + trackisafeMini.getTataId());
        Log.i("serial + dongle", trackisafeMini.getTataId() + " " + trackisafeMini.getImei());

        // Change detection relies on TrackisafeMini.equals. A stored instance that was changed in
        // place and passed again compares equal to itself, so it is neither stored again nor
        // reported.
        if (!tata2trackisafe.containsKey(trackisafeMini.getTataId()) || (
                tata2trackisafe.containsKey(trackisafeMini.getTataId()) && !(trackisafeMini.equals(tata2trackisafe.get(trackisafeMini.getTataId())))
        )) {
            tata2trackisafe.put(trackisafeMini.getTataId(), trackisafeMini);
            if (trackisafeStatusListener != null) {
                Log.i("TRACKISAFE", "data change");
                trackisafeStatusListener.onDataChange(trackisafeMini.getTataId(), trackisafeMini.getImei(), trackisafeMini);
            }
        }
    }

    /**
     * A null or unknown serial gives null, and showTrackimo relies on that.
     */
    public String getDongleId(String tataSerial) {
        if (tataSerial != null && tata2trackisafe.containsKey(tataSerial)) {
            return tata2trackisafe.get(tataSerial).getImei();
        }
        return null;
    }

    /**
     * All three must hold: a serial is given, the in-app build flag is set, and a record with a
     * non-null IMEI is stored.
     */
    public boolean showTrackimo(String tataId) {
        if (tataId != null && EnvConfig.addTrackimoInapp && getDongleId(tataId) != null)
            return true;
        else
            return false;
    }

    /**
     * Becomes true once any record is stored, and nothing shown here removes entries.
     */
    public boolean showMenu() {
        if (tata2trackisafe.isEmpty())
            return false;
        else
            return true;
    }

    public TrackisafeMini getTrackisafe(String tataSerial) {
        if (tata2trackisafe != null && tata2trackisafe.containsKey(tataSerial)) {
            return tata2trackisafe.get(tataSerial);
        }
        return null;
    }

    public void invalidateTrackisafeSession(String tataId, TrackisafeMini mini) {
        // A null record is ignored. Otherwise -1 marks BLE and on-board status as unknown on that
        // object.
        if (mini != null) {
            mini.setBleStatus(-1);
            mini.setOnBoard(-1);
        }
    }

}
