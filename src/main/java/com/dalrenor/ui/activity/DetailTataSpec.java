/*
 * Settings screen for one device, using one of three layouts. With the "sharingPending" extra only
 * cancelling the invitation is offered. Otherwise the newer layout shows delete, tracker, sharing
 * and contacts rows, and the older one shows only delete; both edit the name and show battery.
 * Deleting runs through a confirm dialog, the disable call and a result dialog before navigating
 * away. Cancelling an invitation goes through FirebaseCallable. The alertDialog field holds the
 * delete-success and cancel-failure dialogs so stopActivity can dismiss them. Name edits are saved
 * on back.
 */
package com.dalrenor.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrenor.Config;
import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.requestListener.OnHttpCallableListener;
import com.dalrenor.service.FirebaseApi;
import com.dalrenor.service.FirebaseCallable;
import com.dalrenor.tata.R;
import com.dalrenor.trackimo.DetailTrackisafeSpec;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.NavigationUtility;
import com.dalrenor.utilities.SharedTataUtility;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

import timber.log.Timber;

public class DetailTataSpec extends TataActivity {

    private Button deleteTata;
    private EditText name;
    /**
     * Becomes true when a delete is confirmed and false again when its result dialog is
     * acknowledged.
     */
    private boolean deletedStarted;
    private Button updateName;
    private TextView battery_value;
    private TextView serial;
    private TextView mac;
    /**
     * The confirm dialog and the delete-failure dialog are locals, so stopActivity cannot dismiss
     * those.
     */
    AlertDialog alertDialog;
    private TextView disableTataText;
    private ProgressBar progressBar;
    boolean pendingSharing;
    LinearLayout gotoSharing;
    RelativeLayout trackisafeView;
    Activity parent;

    LinearLayout gotoContacts;

    private CustomizeAppBar appBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appBar = new CustomizeAppBar(this, getString(R.string.tata_detail_settings_title));

        tata = getTataByActivityIntent(getIntent());
        listTata = getTataListByActivityIntent(getIntent());
        // Defaults to false, so an intent without the extra opens the normal settings layouts.
        pendingSharing = getIntent().getBooleanExtra("sharingPending", false);
        // This layout binds only the cancel action, serial, MAC and loading panel; name and
        // battery stay null, which is why checkIfNameIsUpdated checks name for null.
        if (pendingSharing) {
            setContentView(R.layout.activity_detail_tata_spec_pending_sharing);
            disableTataText = findViewById(R.id.action_cancel_sharing);
            disableTataText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSharingFunction();
                }
            });

            serial = findViewById(R.id.serialnumbervalue);
            mac = findViewById(R.id.macaddressvalue);
            progressBar = findViewById(R.id.loadingPanel);
            progressBar.setVisibility(View.GONE);

            // Serial and MAC here come from the device itself, not from its tag.
            serial.setText(tata.getSerialNumber());
            mac.setText(tata.getMacAddress());
        } else {

            if (Config.newGraphics) {
                setContentView(R.layout.activity_detail_tata_spec2);

                trackisafeView = findViewById(R.id.detail_goto_trackisafe_layout);
                disableTataText = findViewById(R.id.disableTata);

                // Only a role other than "shared" gets a working delete action; a null device also
                // hides it.
                if (tata != null && !tata.getUserRole().equals("shared")) {
                    disableTataText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteTataFunction();
                        }
                    });

                } else {
                    // Users the device is only shared with cannot delete it
                    disableTataText.setVisibility(View.GONE);
                }
                // With no linked tracker, the add row shows only when the feature flag is on, the
                // device reports itself associable and the user is the owner; any other case hides
                // it. A linked tracker always shows the manage row, whatever the role.
                if (tata.getTrackisafe() == null)
                    if (EnvConfig.tbabyOn && tata.getCapabilities() != null && tata.getCapabilities().isAssociable())
                        if (tata.getUserRole().equals("owner")) {
                            trackisafeView.setVisibility(View.VISIBLE);

                            TextView actionView = trackisafeView.findViewById(R.id.detail_manage_trackisafe);
                            // DOKODOKO devices get different wording for the same action.
                            if (tata.getDeviceType() == DeviceType.DOKODOKO.getValue())
                                actionView.setText(R.string.add_tbaby_menu_mamori);
                            else
                                actionView.setText(R.string.add_tbaby_menu);

                            trackisafeView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    gotoTBabySetupActivity();
                                }
                            });

                        } else
                            trackisafeView.setVisibility(View.GONE);
                    else
                        trackisafeView.setVisibility(View.GONE);
                else {
                    trackisafeView.setVisibility(View.VISIBLE);

                    TextView actionView = trackisafeView.findViewById(R.id.detail_manage_trackisafe);
                    if (tata.getDeviceType() == DeviceType.DOKODOKO.getValue())
                        actionView.setText(R.string.detail_manage_mamori);
                    else
                        actionView.setText(R.string.detail_manage_trackisafe);

                    trackisafeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoTrackisafeOfTata();
                        }
                    });
                }

                gotoSharing = findViewById(R.id.detail_manage_sharing);
                gotoSharing.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoSharingOfTata();
                    }
                });

                gotoContacts = findViewById(R.id.detail_manage_emergency_contact);
                gotoContacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoContactsOfTata();
                    }
                });
            } else {

                // The older layout wires delete with no role check.
                setContentView(R.layout.activity_detail_tata_spec);
                deleteTata = findViewById(R.id.disableTata);

                deleteTata.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        deleteTataFunction();
                    }
                });
            }

            // Both normal layouts bind the name field, which onBackPressed later compares with the
            // stored name.
            name = findViewById(R.id.edit_name);

            deletedStarted = false;

            battery_value = findViewById(R.id.batteryLevelValue);
            serial = findViewById(R.id.serialnumbervalue);
            mac = findViewById(R.id.macaddressvalue);

            progressBar = findViewById(R.id.loadingPanel);
            progressBar.setVisibility(View.GONE);


            name.setText(tata.getName());
            serial.setText(tata.getSerialNumber());
            mac.setText(tata.getMacAddress());
            int value = tata.getBattery();

            // A level of 0 or below shows as unknown: 80 gives "80%", 0 gives "- - -".
            if (value > 0)
                battery_value.setText(value + "%");
            else
                battery_value.setText("- - -");
        }
        // This check runs after every layout choice, pending sharing included.
        if (tata.getDeviceType() == DeviceType.TATA_TNG_PAD.getValue()) {
            // Only the newer layout binds these two rows.
            if (gotoSharing != null) gotoSharing.setVisibility(View.GONE);
            if (trackisafeView != null) trackisafeView.setVisibility(View.GONE);
            // The divider has no field, so it is looked up directly.
            findViewById(R.id.sharingLine).setVisibility(View.GONE);
        }

    }

    /**
     * Positive marks the delete as started, shows the loading panel and calls the server; negative
     * only closes the dialog. With no device, no dialog is shown.
     */
    public void deleteTataFunction() {
        if (tata != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.areyousuredeleteTitle))
                    .setMessage(getString(R.string.areyousuredelete)).create();
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                    deletedStarted = true;
                    progressBar.setVisibility(View.VISIBLE);
                    invokeDisableTata();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    private void invokeDisableTata() {

        FirebaseApi api = new FirebaseApi();

        // The server message language is taken from a string resource, so the reply follows the
        // app's locale.
        api.disableTata(FirebaseAuth.getInstance().getUid(), tata.getSerialNumber(), getString(R.string.msg_api_language), new FirebaseApi.ResponseListener() {
            public void onSuccess(int code, Object obj) {
                // The reply is treated as text and shown as the message of the result dialog.
                final String resp = (String) obj;
                Timber.i("SUCCESS_DELETE %s", resp);

                // runOnUiThread runs the work at once if the callback is already on the main
                // thread, and otherwise posts it there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        // The device is removed from local storage first, and the list that comes
                        // back, not the older listTata, is handed on to navigation.
                        ArrayList<Tata> tataList = PersistenceMng.getInstance().deleteTata(tata);

                        alertDialog = new AlertDialog.Builder(DetailTataSpec.this)
                                .setMessage(resp).create();

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deletedStarted = false;
                                NavigationUtility.getInstance().afterDeleteTataNavigation(DetailTataSpec.this, tata, tataList);
                            }
                        });

                        alertDialog.show();
                    }
                });


            }

            public void onFailure(final int code, Object obj) {
                final String resp = (String) obj;
                Timber.i("ERROR_DELETE %s", code + " " + resp);
                runOnUiThread(new Runnable() {
                    public void run() {

                        progressBar.setVisibility(View.GONE);

                        final AlertDialog alertDialog = new AlertDialog.Builder(DetailTataSpec.this)
                                .setMessage(resp).create();
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deletedStarted = false;
                                // Only status 400 leaves the screen, with the unchanged listTata;
                                // any other failure keeps the user here after the dialog closes.
                                if (code == 400)
                                    NavigationUtility.getInstance().afterDeleteTataNavigation(DetailTataSpec.this, tata, listTata);
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                });


            }
        });
    }


    /**
     * A new name is sent only when the device has a non-empty serial, the field is non-empty and
     * the text differs. "Kitchen" against "Kitchen" sends nothing, and an emptied field sends
     * nothing, so a name cannot be cleared this way.
     */
    private void checkIfNameIsUpdated() {
        if (tata != null && (tata.getSerialNumber() != null && !tata.getSerialNumber().isEmpty()))
            if (name != null && !name.getEditableText().toString().isEmpty())
                if (!name.getEditableText().toString().equals(tata.getName())) {
                    tata.updateNameOnServer(name.getEditableText().toString());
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

        // The name is checked before leaving so an edit made without any save button still reaches
        // the server.
        checkIfNameIsUpdated();

        Intent myIntent = new Intent(this, TataDetailActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("TATA", tata);
        extras.putParcelableArrayList("LIST_TATA", listTata);
        myIntent.putExtras(extras);
        startActivity(myIntent);
        finish();

        super.onBackPressed();

    }

    /**
     * Only dismisses the tracked dialog and sets result code 10; the activity is not finished
     * here.
     */
    public void stopActivity() {
        if (alertDialog != null)
            alertDialog.dismiss();
        setResult(10, null);

    }

    /**
     * Contacts, sharing and setup keep this screen on the back stack, while gotoTrackisafeOfTata
     * finishes it.
     */
    public void gotoContactsOfTata() {
        Intent myIntent = new Intent(this, ContactsForTata2.class);
        myIntent.putExtras(createExtraForIntent(tata, listTata));
        startActivity(myIntent);

    }

    public void gotoSharingOfTata() {
        Intent myIntent = new Intent(this, SharedTataActivity.class);
        myIntent.putExtras(createExtraForIntent(tata, listTata));
        startActivity(myIntent);
    }

    public void gotoTrackisafeOfTata() {
        Intent myIntent = new Intent(this, DetailTrackisafeSpec.class);
        myIntent.putExtras(createExtraForIntent(tata, listTata));
        startActivity(myIntent);
        finish();
    }

    private void gotoTBabySetupActivity() {
        Intent myIntent = new Intent(this, TBabySetupActivity.class);
        myIntent.putExtras(createExtraForIntent(tata, listTata));
        startActivity(myIntent);
    }

    @Override
    public void newDataReceived(String action, Tata tata) {

    }


    /**
     * Passes the serial with a null second argument. Success resets the shared-link state and
     * navigates as after a delete; failure shows a generic message instead of the returned error.
     */
    public void cancelSharingFunction() {
        if (tata != null) {

            progressBar.setVisibility(View.VISIBLE);
            FirebaseCallable fc = new FirebaseCallable();
            fc.cancelInvitation(tata.getSerialNumber(), null, new OnHttpCallableListener() {
                @Override
                public void onSuccess(Object result) {
                    progressBar.setVisibility(View.GONE);
                    SharedTataUtility.getInstance().initializeSharedLink();
                    Timber.i("cancel sharing success %s", result.toString());
                    NavigationUtility.getInstance().afterDeleteTataNavigation(DetailTataSpec.this, tata, listTata);

                }

                @Override
                public void onFailure(Object error) {
                    String errorMessage = (String) error;

                    progressBar.setVisibility(View.GONE);
                    Timber.i("cancel sharing error %s", errorMessage);
                    AlertDialog.Builder builder = new AlertDialog.Builder(DetailTataSpec.this);
                    builder.setMessage(getString(R.string.shared_generic_error));
                    alertDialog = builder.create();
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            alertDialog.dismiss();

                        }
                    });
                    alertDialog.show();


                }
            });
        }
    }
}
