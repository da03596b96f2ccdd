/*
 * Read-only screen that shows the serial number, MAC address and battery level of the tag attached
 * to the device passed in the intent. The device and device list are kept in the fields inherited
 * from TataActivity, and both go back to TataDetailActivity when the user leaves.
 */
package com.dalrenor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.CustomizeAppBar;

public class DetailTagSpec extends TataActivity {


    private Button deleteTata;
    private EditText name;
    private Button updateName;
    private TextView battery_value;
    private TextView serial;
    private TextView mac;
    private TextView disableTataText;
    private ProgressBar progressBar;
    private CustomizeAppBar appBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appBar = new CustomizeAppBar(this, getString(R.string.tng_device_info_title));

        tata = getTataByActivityIntent(getIntent());
        listTata = getTataListByActivityIntent(getIntent());


        setContentView(R.layout.activity_detail_tag_spec);

        battery_value = findViewById(R.id.batteryLevelValue);
        serial = findViewById(R.id.serialnumbervalue);
        mac = findViewById(R.id.macaddressvalue);

        progressBar = findViewById(R.id.loadingPanel);
        // The loading panel is hidden, and nothing on this screen shows it again.
        progressBar.setVisibility(View.GONE);

        // With no device or no tag, the three value views keep whatever the layout gives them.
        if (tata != null && tata.getTag() != null) {
            serial.setText(tata.getTag().getSerialNumber());
            mac.setText(tata.getTag().getMacAddress());
            int value = tata.getTag().getBattery();


            // A level of 0 or below counts as unknown: 57 shows "57%", 0 shows "- - -".
            if (value > 0)
                battery_value.setText(value + "%");
            else
                battery_value.setText("- - -");

        }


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

    @Override
    public void onBackPressed() {

        // A fresh detail activity is started with the same extras before this one finishes, so the
        // detail screen is rebuilt from the intent and not just resumed.
        Intent myIntent = new Intent(this, TataDetailActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("TATA", tata);
        extras.putParcelableArrayList("LIST_TATA", listTata);
        myIntent.putExtras(extras);
        startActivity(myIntent);
        finish();

        super.onBackPressed();

    }

    @Override
    public void newDataReceived(String action, Tata tata) {


    }


}
