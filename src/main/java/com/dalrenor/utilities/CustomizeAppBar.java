/*
 * Configures an activity's support action bar with an up button, elevation and a custom layout.
 * The one-argument form uses a logo layout, and the two-argument form a layout whose title text it
 * sets. The activity must already have a support action bar, since getSupportActionBar otherwise
 * returns null and the calls throw NullPointerException.
 */
package com.dalrenor.utilities;

import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalrenor.tata.R;

public class CustomizeAppBar {

    public CustomizeAppBar(AppCompatActivity activity) {
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        activity.getSupportActionBar().setElevation(10.0f);
        activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        activity.getSupportActionBar().setCustomView(R.layout.custom_appbar_withlogo);

    }

    public CustomizeAppBar(AppCompatActivity activity, String title) {

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        activity.getSupportActionBar().setElevation(10.0f);
        activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        activity.getSupportActionBar().setCustomView(R.layout.custom_appbar1);
        // Found through the activity because setCustomView has just inflated the layout into the
        // action bar; that layout must contain title_appbar.
        TextView titleTextView = activity.findViewById(R.id.title_appbar);
        titleTextView.setText(title);
    }

}
