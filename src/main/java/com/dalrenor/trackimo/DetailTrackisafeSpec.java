package com.dalrenor.trackimo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TrackisafeMini;
import com.dalrenor.service.FirebaseApi;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TataActivity;
import com.dalrenor.ui.activity.TataDetailActivity;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.NavigationUtility;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Shows the tracker linked to a device (TATA.getTrackisafe()): IMEI, battery and whether it is
 * connected to the pad. The owner can remove it, which ends the association on the server and
 * returns to the detail screen.
 */
public class DetailTrackisafeSpec extends TataActivity {

    private Tata tata;
    private ArrayList<Tata> tataList;
    private TextView imei;
    private TextView battery_value;
    private TextView status;
    private TextView removeTrackisafe;
    private ProgressBar progressBar;
    private CustomizeAppBar appBar;
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        tata = getTataByActivityIntent(getIntent());
        tataList = getTataListByActivityIntent(getIntent());

        // DOKODOKO devices use the Mamori wording, as on the detail screen's tracker label.
        if (tata != null && tata.getDeviceType() == DeviceType.DOKODOKO.getValue())
            appBar = new CustomizeAppBar(this, getString(R.string.mamori_device_name));
        else
            appBar = new CustomizeAppBar(this, getString(R.string.trackimo_detail_title));

        setContentView(R.layout.activity_detail_trackisafe_spec);

        imei = findViewById(R.id.trackisafe_imei_value);
        battery_value = findViewById(R.id.batteryLevelValue);
        status = findViewById(R.id.trackisafe_status_value);
        removeTrackisafe = findViewById(R.id.trackisafe_remove);

        progressBar = findViewById(R.id.loadingPanel);
        progressBar.setVisibility(View.GONE);

        // Only the owner may end the association, and only when the device allows it; a device
        // that reports no capabilities is not restricted.
        if (tata != null && tata.getTrackisafe() != null && "owner".equals(tata.getUserRole())
                && (tata.getCapabilities() == null || tata.getCapabilities().isDisassociable())) {
            removeTrackisafe.setVisibility(View.VISIBLE);
            removeTrackisafe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeTrackisafeFunction();
                }
            });
        } else {
            removeTrackisafe.setVisibility(View.GONE);
        }

        showTrackisafe();
    }

    /**
     * With no tracker the fields keep their layout defaults. A battery of 0 or below shows
     * "- - -", as on the tag screen.
     */
    private void showTrackisafe() {
        if (tata == null || tata.getTrackisafe() == null)
            return;
        TrackisafeMini trackisafe = tata.getTrackisafe();
        imei.setText(trackisafe.getImei());

        int value = trackisafe.getBattery();
        if (value > 0)
            battery_value.setText(value + "%");
        else
            battery_value.setText("- - -");

        // Same wording as the detail screen's label: not yet paired, connected to the pad (BLE
        // status 1) or not connected.
        if (trackisafe.getCorrectlyPaired() == 0)
            status.setText(getString(R.string.trackisafe_2_connect));
        else if (trackisafe.getBleStatus() == 1)
            status.setText(getString(R.string.trackisafe_connected_totata));
        else
            status.setText(getString(R.string.trackisafe_notconnected_totata));
    }

    /**
     * Nothing is sent until the user confirms.
     */
    public void removeTrackisafeFunction() {
        alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.scr_trackisafe_remove_title))
                .setMessage(getString(R.string.scr_trackisafe_remove_message)).create();
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                progressBar.setVisibility(View.VISIBLE);
                invokeRemoveTrackisafe();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Both callbacks come on OkHttp's thread, so their work is posted with runOnUiThread. On
     * success the tracker is dropped from the device before returning to the detail screen, which
     * copies that onto the list entry.
     */
    private void invokeRemoveTrackisafe() {
        FirebaseApi api = new FirebaseApi();
        api.removeTBabyAssociation(tata.getSerialNumber(), tata.getTrackisafe().getImei(), new FirebaseApi.ResponseListener() {
            @Override
            public void onSuccess(int code, Object response) {
                final String resp = (String) response;
                Timber.i("SUCCESS_REMOVE_TRACKISAFE %s", code + " " + resp);
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        tata.setTrackisafe(null);
                        alertDialog = new AlertDialog.Builder(DetailTrackisafeSpec.this)
                                .setMessage(resp != null ? resp : getString(R.string.scr_trackisafe_removed)).create();
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (tataList == null) {
                                    tataList = new ArrayList<>();
                                    tataList.add(tata);
                                }
                                NavigationUtility.getInstance().return2Details(DetailTrackisafeSpec.this, tata, tataList);
                            }
                        });
                        alertDialog.show();
                    }
                });
            }

            @Override
            public void onFailure(int code, Object errorMessage) {
                final String resp = (String) errorMessage;
                Timber.i("ERROR_REMOVE_TRACKISAFE %s", code + " " + resp);
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        alertDialog = new AlertDialog.Builder(DetailTrackisafeSpec.this)
                                .setMessage(resp != null ? resp : getString(R.string.error_something_problem)).create();
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return false;
        }

    }

    /**
     * Back always goes to TataDetailActivity with the same extras, as on the other detail screens.
     */
    @Override
    public void onBackPressed() {

        Intent myIntent = new Intent(this, TataDetailActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("TATA", tata);
        extras.putParcelableArrayList("LIST_TATA", tataList);
        myIntent.putExtras(extras);
        startActivity(myIntent);
        finish();

        super.onBackPressed();

    }

    /**
     * TataActivity has already merged the update into its own copy; a change to this device's
     * tracker is shown at once.
     */
    @Override
    public void newDataReceived(String json, Tata tata) {
        Tata current = getTata();
        if (current != null && this.tata != null && current.getSerialNumber() != null
                && current.getSerialNumber().equals(this.tata.getSerialNumber())) {
            this.tata = current;
            tataList = getListTata();
            showTrackisafe();
        }
    }
}
