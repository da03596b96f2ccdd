/*
 * Runs the setup screen where the user meets five requirements: Bluetooth on, location permission
 * with a provider on, background whitelisting, Do Not Disturb policy access and contacts
 * permission. Each requirement has a button that is activated, disabled and hidden once it is met,
 * and visible and tappable while it is not. A tap starts that requirement's request. The check
 * methods run on view creation and on every resume, and again from permission results, host
 * activity results and Bluetooth callbacks. Every check ends in enableContinueButton, which turns
 * the host's continue button on only when all five buttons are activated. The host must be a
 * SetupActivity, because several methods cast to it.
 */
package com.dalrenor.ui.setupFragment;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalrenor.TataApp;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.ui.listeners.OnFragmentListener;
import com.dalrenor.utilities.BackgroundUtils;
import com.dalrenor.utilities.Log;
import com.solvano.corebt.receiver.BluetoothChangeCallback;

public class SetupServiceFragment extends Fragment implements ButtonListener, OnFragmentListener, BluetoothChangeCallback {
    /**
     * The result handlers below compare against these codes, so their values must stay distinct.
     */
    public static int REQUEST_ENABLE_BT = 1;
    public static int REQUEST_PERMISSION_POSITION = 3;
    public static int REQUEST_ENABLE_POSITION = 2;
    public static int REQUEST_PERMISSION_NOTIFICATION = 4;
    public static int REQUEST_PERMISSION_CONTACTS = 5;
    /**
     * The button state carries the requirement's status: activated means met and enabled means
     * still tappable. enableContinueButton reads only the activated flag.
     */
    Button active_bt;
    Button active_position;
    Button active_background;
    Button active_notification;
    Button active_contacts;

    private boolean contactsPermissionEnabled;

    /**
     * Clears the Bluetooth status listener that onResume registers, so a paused fragment gets no
     * Bluetooth callbacks.
     */
    @Override
    public void onPause() {
        super.onPause();
        TataApp.getApplication().setListenerOnBluetoothStatusChange(null);
    }

    public static SetupServiceFragment newInstance() {
        return new SetupServiceFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.setup_service, container, false);

        active_bt = view.findViewById(R.id.button_active1);
        active_position = view.findViewById(R.id.button_active2);
        active_background = view.findViewById(R.id.button_active3);
        active_notification = view.findViewById(R.id.button_active4);
        active_contacts = view.findViewById(R.id.button_active5);

        // A tap on an enabled button first marks it activated and disables it, then starts the
        // request. The check methods later set the real state, or restore it when the request
        // fails. The other four click handlers follow the same pattern.
        active_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (active_bt.isEnabled()) {
                    active_bt.setActivated(true);
                    active_bt.setEnabled(false);
                    authorizeBluetooth();
                } else {
                    active_bt.setActivated(false);
                    active_bt.setEnabled(true);
                }


            }
        });
        active_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (active_position.isEnabled()) {
                    active_position.setActivated(true);
                    active_position.setEnabled(false);
                    authorizePosition();
                } else {
                    active_position.setActivated(false);
                    active_position.setEnabled(true);
                }

            }
        });
        active_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (active_background.isEnabled()) {
                    active_background.setActivated(true);
                    active_background.setEnabled(false);
                    authorizeBackground();
                } else {
                    active_background.setActivated(false);
                    active_background.setEnabled(true);
                }

            }
        });
        active_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (active_notification.isEnabled()) {
                    active_notification.setActivated(true);
                    active_notification.setEnabled(false);
                    authorizeNotification();
                } else {
                    active_notification.setActivated(false);
                    active_notification.setEnabled(true);
                }

            }
        });
        active_contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (active_contacts.isEnabled()) {
                    active_contacts.setActivated(true);
                    active_contacts.setEnabled(false);
                    requireContactsPermission();
                } else {
                    active_contacts.setActivated(false);
                    active_contacts.setEnabled(true);
                }
            }
        });

        // Sets each button from the current system state. Each check calls enableContinueButton,
        // so the early checks compare against later buttons that still have their layout state.
        // The last call settles the host's button.
        checkBTOn();
        checkPositionOn();
        checkBackgroundPermissionOn();
        isNotificationOn();
        isContactPermissionOn();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registers for Bluetooth changes and rechecks everything, because the user may come
        // back from a settings screen that this fragment opened without waiting for a result.
        TataApp.getApplication().setListenerOnBluetoothStatusChange(this);
        checkBTOn();
        checkPositionOn();
        checkBackgroundPermissionOn();
        isNotificationOn();
        isContactPermissionOn();
    }

    private void authorizeBackground() {
        // Adds no callback. checkBackgroundPermissionOn on the next resume shows whether
        // whitelisting took effect.
        BackgroundUtils.putAppInWhitelist(getActivity());
    }


    private void authorizeBluetooth() {
        // Asks the adapter to turn on directly, with no system dialog or result code. The button
        // is reset when the Bluetooth callbacks or onResume call checkBTOn.
        BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }


    private void authorizeNotification() {
        // From API 23 an explanation dialog comes before the settings screen. On older versions
        // the step counts as done at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(getActivity().getString(R.string.notdisturbmessage))
                    .create();

            // Only the positive button is set. Continue opens the policy access flow, and
            // cancelling just closes the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestNotificationPermission();
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            active_notification.setActivated(true);
            active_notification.setEnabled(false);

        }
        // Runs before the dialog is answered: the button shows the real policy access again, not
        // the activated state set by the click handler.
        isNotificationOn();
    }

    /**
     * Below API 23, permissions are granted at install, so only the location settings screen can
     * still be missing.
     */
    private void authorizePosition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPositionPermission();
        } else {
            requireEnablePosition();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onButtonClicked(View view) {
        // Runs when the host's continue button is pressed and moves the host on to the instruction
        // fragment.
        Log.i("button", "button_clicked");
        ((SetupActivity) getActivity()).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION);

    }

    /**
     * Fails with a ClassCastException unless the context is a SetupActivity. The fragment
     * registers itself for the host's button presses and forwarded activity results.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        SetupActivity activity = (SetupActivity) context;
        activity.setButtonListener(this);
        activity.setOnFragmentResult(this);
    }

    /**
     * Hides the button once Do Not Disturb policy access is granted. Below API 23 that access is
     * treated as already granted.
     */
    private void isNotificationOn() {
        NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!notificationManager.isNotificationPolicyAccessGranted()) {

                active_notification.setActivated(false);
                active_notification.setEnabled(true);
                active_notification.setVisibility(View.VISIBLE);
            } else {
                active_notification.setActivated(true);
                active_notification.setEnabled(false);
                active_notification.setVisibility(View.INVISIBLE);
            }
        } else {
            active_notification.setActivated(true);
            active_notification.setEnabled(false);
            active_notification.setVisibility(View.INVISIBLE);
        }
        enableContinueButton();
    }

    /**
     * When access is missing, the policy access settings screen opens. The fragment does not
     * override onActivityResult, so the button is next refreshed by onResume when the user
     * returns.
     */
    private void requestNotificationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            isNotificationOn();
        } else {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            startActivityForResult(intent, REQUEST_PERMISSION_NOTIFICATION);
        }
    }

    public void requestPositionPermission() {
        // From API 29, background location is a separate permission. Whichever of fine and
        // background is missing is requested in one call; from API 30 the system refuses
        // background asked together with fine, so fine is asked alone first. Once both are held,
        // the location settings screen opens only if no provider is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 30 with no location granted, the first tap asks for fine location alone. The
            // next tap, with fine held and background missing, asks for background. A third tap,
            // with both held, opens the settings screen only when both GPS and network providers
            // are off. On API 29 the first tap asks for both at once.
            if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_POSITION);
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_POSITION);
                }
            } else {
                if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_POSITION);
                } else {
                    if (!isPositionOn()) {
                        requireEnablePosition();
                    }
                }
            }
        } else {
            // API 23 to 28 have no separate background permission, so fine location is the only
            // runtime request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_POSITION);
                } else {
                    if (!isPositionOn()) {
                        requireEnablePosition();
                    }
                }
            } else {
                if (!isPositionOn()) {
                    requireEnablePosition();
                }
            }
        }

    }


    /**
     * Reads READ_CONTACTS and mirrors it in both the flag and the button. Below API 23 it counts
     * as granted.
     */
    public void isContactPermissionOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                this.contactsPermissionEnabled = false;
                this.setContactsPermissionOn(false);
            } else {
                this.contactsPermissionEnabled = true;
                this.setContactsPermissionOn(true);
            }
        } else {
            this.contactsPermissionEnabled = true;
            this.setContactsPermissionOn(true);
        }
    }

    public void requireContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When a rationale is due after an earlier refusal, the app details settings screen
            // opens instead of asking again.
            if (ContextCompat.checkSelfPermission(this.getActivity(), permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), permission.READ_CONTACTS)) {
                    // The grant or denial comes back in onRequestPermissionsResult under
                    // REQUEST_PERMISSION_CONTACTS.
                    this.requestPermissions(new String[]{permission.READ_CONTACTS}, REQUEST_PERMISSION_CONTACTS);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + this.getActivity().getPackageName());
                    intent.setData(uri);
                    this.startActivity(intent);
                }
            } else {
                this.contactsPermissionEnabled = true;
                this.setContactsPermissionOn(true);
            }
        } else {
            this.contactsPermissionEnabled = true;
            this.setContactsPermissionOn(true);
        }

    }

    /**
     * Granted hides the button. Refused shows it again for another tap. Either way the continue
     * button is re-evaluated.
     */
    public void setContactsPermissionOn(boolean enabled) {
        if (enabled) {
            this.active_contacts.setActivated(true);
            this.active_contacts.setEnabled(false);
            this.active_contacts.setVisibility(View.INVISIBLE);
            this.enableContinueButton();
        } else {
            this.active_contacts.setActivated(false);
            this.active_contacts.setEnabled(true);
            this.active_contacts.setVisibility(View.VISIBLE);
            this.enableContinueButton();
        }

    }

    public void enableContinueButton() {

        // All five must be activated. In every other case the host's disableButton runs.
        if (active_notification.isActivated() && active_bt.isActivated() && active_position.isActivated() && active_background.isActivated() && active_contacts.isActivated()) {
            ((SetupActivity) getActivity()).enableButton();
        } else {
            ((SetupActivity) getActivity()).disableButton();
        }
    }

    /**
     * BackgroundUtils decides whether the app is whitelisted. The button is hidden when it is and
     * shown when it is not.
     */
    public void checkBackgroundPermissionOn() {
        if (BackgroundUtils.isAppInWhiteList(getActivity())) {
            active_background.setActivated(true);
            active_background.setEnabled(false);
            active_background.setVisibility(View.INVISIBLE);
        } else {
            active_background.setActivated(false);
            active_background.setEnabled(true);
            active_background.setVisibility(View.VISIBLE);
        }
        enableContinueButton();
    }

    /**
     * Reads the default adapter, not the BluetoothManager adapter that authorizeBluetooth uses.
     * Only the adapter's on/off state decides the button.
     */
    public void checkBTOn() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            active_bt.setActivated(true);
            active_bt.setEnabled(false);
            active_bt.setVisibility(View.INVISIBLE);
        } else {
            active_bt.setActivated(false);
            active_bt.setEnabled(true);
            active_bt.setVisibility(View.VISIBLE);
        }
        enableContinueButton();
    }

    /**
     * From API 23, providers are read only when coarse location is granted. Without it, the
     * location button keeps whatever state it already has.
     */
    private void checkPositionOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                isPositionOn();
            }
        } else {
            isPositionOn();
        }
    }

    /**
     * Either provider being on is enough. With GPS off and network on, the button is activated and
     * hidden and the method returns true. Only when both are off is it shown again and false
     * returned.
     */
    public boolean isPositionOn() {
        boolean enabled = false;

        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            active_position.setActivated(false);
            active_position.setEnabled(true);
            active_position.setVisibility(View.VISIBLE);
            enableContinueButton();
            enabled = false;

        } else {
            active_position.setActivated(true);
            active_position.setEnabled(false);
            active_position.setVisibility(View.INVISIBLE);
            enableContinueButton();
            enabled = true;
        }
        return enabled;

    }


    /**
     * Receives activity results the host forwards to this fragment. Only the Bluetooth and
     * location-enable codes lead to a recheck, and all other codes are ignored.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            checkBTOn();
        }
        if (requestCode == REQUEST_ENABLE_POSITION) {
            checkPositionOn();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant decides the branch. If fine and background are asked together and
        // the user grants fine but refuses background, this still counts as granted and
        // checkPositionOn runs. A cancelled request with an empty array takes the else branch.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == SetupServiceFragment.REQUEST_PERMISSION_POSITION || requestCode == REQUEST_ENABLE_POSITION) {
                checkPositionOn();
            }
            if (requestCode == SetupServiceFragment.REQUEST_PERMISSION_NOTIFICATION) {
                isNotificationOn();
            }
            if (requestCode == SetupServiceFragment.REQUEST_PERMISSION_CONTACTS) {
                this.contactsPermissionEnabled = true;
                this.setContactsPermissionOn(true);
            }
        } else {
            // A refused notification request starts the same request again.
            if (requestCode == SetupServiceFragment.REQUEST_PERMISSION_NOTIFICATION) {
                requestNotificationPermission();
            }
            // A denial leaves the location button to be tapped again.
            if (requestCode == SetupServiceFragment.REQUEST_PERMISSION_POSITION || requestCode == REQUEST_ENABLE_POSITION) {
                active_position.setActivated(false);
                active_position.setEnabled(true);
                enableContinueButton();
            }
            // A refused contacts request makes the contacts button visible and tappable again.
            if (requestCode == SetupServiceFragment.REQUEST_PERMISSION_CONTACTS) {
                this.contactsPermissionEnabled = false;
                this.setContactsPermissionOn(false);
            }
        }
    }

    /**
     * Both Bluetooth callbacks simply re-read the adapter, so on and off go through the same
     * check.
     */
    @Override
    public void bluetoothOnAction() {
        checkBTOn();
    }

    @Override
    public void bluetoothOffAction() {
        checkBTOn();
    }

    /**
     * Started from the host activity, not this fragment, so any result is delivered to the host.
     * The location button is refreshed when onResume runs after the user returns.
     */
    public void requireEnablePosition() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.getActivity().startActivityForResult(intent, 3);
    }
}
