/*
 * Shows the status screen of one device taken from the launching intent, with a sliding bottom
 * panel that lists all devices when there is more than one. Device updates arrive through
 * newDataReceived and updateTataStatus, which merge the new data into the shown device and into
 * the list. newChangeView then turns the device state into a status code, and changeFragment swaps
 * the matching fragment into status_tata_frame. onResume registers the network, Bluetooth,
 * location and list-change listeners, and onPause removes the list, Bluetooth and location ones. A
 * background thread, started by the pre-alarm states, re-runs that evaluation on the main thread
 * every configured number of seconds until stopTimer clears run. The fields tata, tataArrayList,
 * reloadScreen, run and currentFragment are shared by all of these paths, so a change to one of
 * them affects the next fragment decision.
 */
package com.dalrenor.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalrenor.Config;
import com.dalrenor.NotificationMng;
import com.dalrenor.RemoteConfig;
import com.dalrenor.TataApp;
import com.dalrenor.listener.DynamicLinkListener;
import com.dalrenor.listener.OnTataListChange;
import com.dalrenor.manager.LogMng;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.Alert;
import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TataSharedDynamicLink;
import com.dalrenor.model.TrackisafeMini;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.trackimo.DetailTrackisafeSpec;
import com.dalrenor.ui.dialog.TataTngDialog;
import com.dalrenor.ui.listeners.OnNetworkChangeListener;
import com.dalrenor.ui.statusFragment.ConnectedNotOnBoardFragment;
import com.dalrenor.ui.statusFragment.ConnectedOnBoardFragment;
import com.dalrenor.ui.statusFragment.DisconnectedHardAlertFragment;
import com.dalrenor.ui.statusFragment.DisconnectedOnBoardFragment;
import com.dalrenor.ui.statusFragment.DisconnectedSoftAlertFragment;
import com.dalrenor.ui.statusFragment.DisconnectedTataSleepFragment;
import com.dalrenor.ui.statusFragment.TataErrorPaymentsFragment;
import com.dalrenor.ui.statusFragment.TataSharedPendingActivationFragment;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.NavigationUtility;
import com.dalrenor.utilities.PermissionUtilities;
import com.dalrenor.utilities.SharedTataUtility;
import com.dalrenor.utilities.widget.TataListAdapter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.solvano.corebt.receiver.BluetoothChangeCallback;
import com.solvano.corebt.receiver.LocationChangeCallaback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * The implemented callbacks all lead back into this class: Bluetooth and location changes re-run
 * checkPermission, network changes toggle the offline banner, list changes rebuild the panel, and
 * a tap on a list row switches the shown device.
 */
public class TataDetailActivity extends NavBarActivity implements OnNetworkChangeListener,
                                                                  BluetoothChangeCallback, LocationChangeCallaback,
                                                                  OnTataListChange, AdapterView.OnItemClickListener {


    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 3;


    /**
     * Status codes passed to changeFragment and kept in currentFragment; each one picks the
     * fragment committed into status_tata_frame. Values without a case, such as 7, reach the
     * default branch, which shows the sleep fragment and records STATUS_SLEEP.
     */
    private final static int STATUS_CONNECTEDNOTONBOARD = 0;
    private final static int STATUS_CONNECTEDONBOARD = 1;
    private final static int STATUS_ALARM1 = 2;
    private final static int STATUS_ALARM2 = 3;
    /**
     * STATUS_ALARM3 has the same value as STATUS_ALARM2, so an alert code of 3 goes through the
     * STATUS_ALARM2 case of changeFragment and shows the hard alert fragment.
     */
    private final static int STATUS_ALARM3 = 3;
    private final static int STATUS_PREALARM = 4;
    private final static int STATUS_SLEEP = 5;
    private final static int STATUS_PENDING_ACTIVATION = 6;
    private final static int STATUS_ERROR_PAYMENT = 8;
    /**
     * Stays null when the screen opens with a single device, so every use checks for null first.
     */
    TataListAdapter adapter;
    private TextView name;
    public ProgressBar progressBar;
    /**
     * The device currently on screen. It is replaced by list taps, by updates carrying the same
     * MAC address, and by removals that leave one device.
     */
    private Tata tata;
    /**
     * True from onCreate and onResume until onPause. changeFragment commits a fragment only while
     * it is true and otherwise leaves currentFragment untouched, so the first call after resuming
     * commits again.
     */
    private boolean activityVisible;
    /**
     * Devices shown in the panel list. Updates clear and refill this instance, which the adapter
     * was built on, instead of reassigning it, and then notify the adapter.
     */
    private ArrayList<Tata> tataArrayList;
    private PermissionUtilities pUtils;
    private LinearLayout title_layout, addbutton;
    RelativeLayout rel_trackimo;
    ImageButton imageButton, tng_icon;
    ImageView batteryIcon, internetConnIcon, menuClosed, menuOpened, tng_info_icon;
    private ImageView statusTata, error_title_icon;
    TextView trackimo_device_name;
    private TextView tng_text;

    TextView connectedStatus;
    private TextView title_menu;
    LinearLayout trackimoConnected, tngLayout, tng_label;
    RelativeLayout tng_icon_layout;
    boolean one = true;
    /**
     * Position of the last tapped list row; it is read when the panel collapses, to look up that
     * row's view.
     */
    int selected = 0;
    /**
     * Passed by newChangeView as forceUpdate to changeFragment. When true, the fragment is
     * rebuilt, or refreshed in place for the alert and pre-alarm states, even if the status code
     * has not changed. Switching devices sets it, so two devices in the same state still each get
     * a fresh fragment.
     */
    boolean reloadScreen = false;
    /**
     * Main-looper handler that the timer thread posts its work through, so the fragment and view
     * updates run on the UI thread. startTimer creates it and stopTimer clears it.
     */
    Handler mHandler;
    Thread thread;
    /**
     * Trackisafe data handed to isValidTrackisafeInformation on each timer tick; it is set from
     * the shown device only when the trackisafe detail is opened.
     */
    TrackisafeMini trackisafe = null;
    /**
     * Maps a serial number to an error mask. In the list pass of updateTataStatus, 1 means an
     * invalid contact list, 2 a required but missing subscription, and 3 both;
     * recalculateTataInerror stores only 1 or 2. A non-empty map puts the generic error title on
     * the panel.
     */
    HashMap<String, Integer> tataInError = new HashMap<>();
    /**
     * -1 means no status fragment has been committed yet, so the first changeFragment call commits
     * whatever status it receives.
     */
    int currentFragment = -1;
    int lastAlertCode = -1;
    /**
     * Alert handed to the hard alert fragment; null for every other status.
     */
    Object paramFragment = null;
    /**
     * Loop condition of the timer thread. startTimer sets it and stopTimer clears it;
     * updateTataStatus also ORs it into reloadScreen, so updates keep forcing a refresh while the
     * timer runs.
     */
    boolean run = false;
    /**
     * Number of timer periods in one minute, since the remote interval is in seconds (the timer
     * multiplies it by 1000 to sleep); an interval of 5 gives 12.
     */
    int autoStopTimer = 60 / RemoteConfig.getInstance().getAndroidUpdateDetailView();
    int count = 0;
    boolean trkvalidData = false;
    /**
     * Read from the JUST_OPEN extra. With several devices it opens the panel expanded and locked,
     * so a device must be picked from the list; onItemClick unlocks it.
     */
    private boolean justOpen;
    private UpdateListener updateListener;
    /**
     * True only while the pending-activation fragment is shown. changeFragment resets it before
     * every switch, and the settings button forwards it to the detail screen when the popup menu
     * is off.
     */
    private boolean sharingPending;
    /**
     * The fragment instance that the alert and pre-alarm cases refresh in place through
     * onUpdateStatus instead of replacing it.
     */
    Fragment updatableFragment;
    SlidingUpPanelLayout mLayout;
    TataSharedDynamicLink sharedLink;
    /**
     * Root view that holds the trackisafe label, supplied from outside through setView or
     * addTrackimoLabel. While it is null, the trackisafe label methods find nothing to show or
     * hide.
     */
    View view;
    @Override
    public ArrayList<Tata> getListTata() {
        return listTata;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The last connection pair holds an online flag and the time it was recorded. The banner
     * appears only after more than 5000 ms offline. If offline was recorded at 10000, a check at
     * 13000 gives 3000 and dismisses the banner, while a check at 16000 gives 6000 and shows it.
     * An unknown state also dismisses it.
     */
    public void showOfflineBanner() {
        if (TataApp.getApplication().getConnectivityMng().getLastConnection() != null) {
            boolean online = TataApp.getApplication().getConnectivityMng().getLastConnection().first;
            long time = TataApp.getApplication().getConnectivityMng().getLastConnection().second;
            if (!online && System.currentTimeMillis() - time > 5000) {
                showNotificationOffline();
            } else {
                dismissBanner();
            }
        } else {
            Log.i("status offline", "not knowed");
            dismissBanner();
        }

    }
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDynamicLayout(R.layout.app_bar_tata_detail);
        sharedLink=getDynamicLink(getIntent());
        tata = getTataByActivityIntent(getIntent());
        tataArrayList = getTataListByActivityIntent(getIntent());
        justOpen = getIntent().getBooleanExtra("JUST_OPEN", false);

        NotificationMng.getInstance().restartNotification();
        activityVisible = true;
        name = findViewById(R.id.tata_name);
        // Without a device in the intent, the first list entry is shown.
        if (tata == null && !tataArrayList.isEmpty()) {
            tata = tataArrayList.get(0);

        }
        Timber.i("TATA_DETAIL %s", tata.toString());
        changeViewInFunctionOf(tata);
        ImageView ic_tata_settings = findViewById(R.id.tata_setting);
        // With Config.menuVisible, a popup offers the device detail or its contacts; otherwise the
        // tap opens the device detail directly. Each path passes the device and list on through
        // createExtraForIntent and finishes this activity.
        ic_tata_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("CLICCATO", "cliccato");
                if (Config.menuVisible) {
                    PopupMenu popup = new PopupMenu(TataDetailActivity.this, ic_tata_settings);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.detailtata) {
                                Intent intent = new Intent(TataDetailActivity.this, DetailTataSpec.class);

                                intent.putExtras(createExtraForIntent(tata, tataArrayList));
                                startActivity(intent);
                                finish();
                            }

                            if (item.getItemId() == R.id.tata_contacts) {
                                Intent intent = new Intent(TataDetailActivity.this, ContactsForTata2.class);
                                intent.putExtras(createExtraForIntent(tata, tataArrayList));
                                startActivity(intent);
                                finish();
                            }

                            return false;
                        }
                    });
                    popup.show();
                } else {
                    Intent intent = new Intent(TataDetailActivity.this, DetailTataSpec.class);
                    intent.putExtras(createExtraForIntent(tata, tataArrayList));
                    if (sharingPending) {
                        intent.putExtra("sharingPending", sharingPending);
                    }
                    startActivity(intent);
                    finish();
                }
            }
        });
        statusTata = findViewById(R.id.status_tata_image);


        mLayout = findViewById(R.id.sliding_layout);
        // The sliding list is wired only for more than one device; with one device, the else
        // branch hides the panel.
        if (tataArrayList.size() > 1) {
            ListView lsv_tata_list = mLayout.findViewById(R.id.tata_list_device);
            rel_trackimo = mLayout.findViewById(R.id.rel_trackimo);
            title_layout = mLayout.findViewById(R.id.tata_layout_title);
            title_menu = mLayout.findViewById(R.id.tata_list_title);
            error_title_icon = mLayout.findViewById(R.id.icon_list_error);
            adapter = new TataListAdapter(TataDetailActivity.this, R.layout.list_row, tataArrayList);
            adapter.setNotifyOnChange(true);
            lsv_tata_list.setAdapter(adapter);

            menuClosed = mLayout.findViewById(R.id.menubottom);
            menuOpened = mLayout.findViewById(R.id.menudragdown);
            // Slide offsets up to 0.115 count as closed: 0.1 keeps the highlight behind the
            // trackisafe row or the tag layout, and 0.2 removes it. For a device with trackisafe
            // data and no active alert (no alert, or code 0 or below), the trackisafe highlight
            // follows the offset; without that data, or with an alert, it stays on. The tag layout
            // follows the offset only when there is no active alert.
            mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {

                    Log.i("TATA", "onPanelSlide, offset " + slideOffset);
                    // Devices that are not TNG pads and have no tag use the trackisafe row, and
                    // all others use the tag layout; the same split is repeated in each panel
                    // callback below.
                    if (tata.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tata.getTag() == null) {
                        if (tata.getTrackisafe() != null && (tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0)) {
                            showTrackisafeBackground(!(slideOffset > 0.115));
                        } else {
                            showTrackisafeBackground(true);
                        }
                    } else {
                        showTataTagBackground(!(slideOffset > 0.115) && (tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0));
                    }


                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                    // Leaving the expanded state fades the open handle out over 1000 ms and the
                    // closed handle in over 300 ms. Both branches of the trackisafe test clear the
                    // highlight, and so does the tag branch.
                    if (previousState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {

                        menuOpened.animate().alpha(0f).setDuration(1000);
                        menuClosed.animate().translationY(-1).alpha(1f).setDuration(300);
                        if (tata.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tata.getTag() == null) {
                            if (tata != null && tata.getSerialNumber() != null && tata.getTrackisafe() != null && (tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0)) {
                                showTrackisafeBackground(false);

                            } else {
                                showTrackisafeBackground(false);

                            }
                        } else {
                            showTataTagBackground(false);
                        }

                    }
                    // Leaving the collapsed state runs the reverse fade.
                    if (previousState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                        menuClosed.animate().alpha(0f).setDuration(1000);
                        menuOpened.animate().translationY(1).alpha(1f).setDuration(300);
                    }
                    // getChildAt returns null when selected is outside the visible rows, and the
                    // exception from calling findViewById on that null is caught here. After
                    // collapsing, the highlight comes back when the device has no active alert
                    // and, for the trackisafe row, also a serial number and trackisafe data.
                    if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                        View v = lsv_tata_list.getChildAt(selected);
                        ImageView c;
                        try {
                            c = v.findViewById(R.id.tata_list_status_icon);


                        } catch (Exception e) {
                            e.toString();

                        }
                        menuOpened.setVisibility(View.INVISIBLE);
                        menuClosed.setVisibility(View.VISIBLE);
                        if (tata.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tata.getTag() == null) {
                            boolean trk = tata != null && tata.getSerialNumber() != null && tata.getTrackisafe() != null && (tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0);

                            showTrackisafeBackground(trk);
                        } else {
                            boolean tag = tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0;
                            showTataTagBackground(tag);
                        }

                    }
                    // Expanding hides the closed handle and clears the trackisafe highlight; the
                    // tag layout stays visible only when there is no active alert.
                    if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                        menuClosed.setVisibility(View.INVISIBLE);
                        menuOpened.setVisibility(View.VISIBLE);

                        if (tata.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tata.getTag() == null) {
                            if (tata != null && tata.getSerialNumber() != null && tata.getTrackisafe() != null && (tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0)) {
                                showTrackisafeBackground(false);

                            } else {
                                showTrackisafeBackground(false);

                            }
                        } else {
                            showTataTagBackground(tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0);
                        }
                    }
                }
            });
            // Tapping the dimmed area collapses the panel. The trackisafe highlight then depends
            // only on trackisafe data being present, with no alert test.
            mLayout.setFadeOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    if (tata.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tata.getTag() == null) {
                        showTrackisafeBackground(tata.getTrackisafe() != null);
                    } else {
                        showTataTagBackground(true);
                    }
                    menuOpened.setVisibility(View.INVISIBLE);
                    menuClosed.setVisibility(View.VISIBLE);
                }
            });

            // The add row starts device setup through the base class with no device.
            addbutton = mLayout.findViewById(R.id.addtatalayout);
            addbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    goToSetup(null);
                }
            });
            lsv_tata_list.setOnItemClickListener(this);
            // A fresh open with several devices locks the panel expanded, with both handles hidden
            // and no highlight; touch stays off until onItemClick turns it back on.
            if (tataArrayList.size() > 1 && justOpen) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                mLayout.setTouchEnabled(false);
                menuClosed.setVisibility(View.INVISIBLE);
                menuOpened.setVisibility(View.INVISIBLE);
                if (tata.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tata.getTag() == null) {
                    if (tata != null && tata.getSerialNumber() != null && tata.getTrackisafe() != null && (tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0)) {
                        showTrackisafeBackground(false);
                    } else {
                        showTrackisafeBackground(false);
                    }
                } else {
                    showTataTagBackground(false);
                }

            } else {
                // Otherwise the panel starts collapsed, with the highlight set from the shown
                // device.
                if (tata != null) {
                    if (tata.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tata.getTag() == null) {
                        showTrackisafeBackground(tata.getTrackisafe() != null && (tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0));
                    } else {
                        showTataTagBackground(tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0);

                    }
                }


                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

        } else {
            // A single device needs no list, so the panel is hidden and the highlight cleared.
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            if (tata.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tata.getTag() == null) {
                showTrackisafeBackground(false);
            } else {
                showTataTagBackground(false);

            }
        }
    }

    private void showBluetoothPermissionError() {
        pUtils = PermissionUtilities.getInstance(this);
        pUtils.setContext(this);
        pUtils.createAndShowErrorAtRuntime(PermissionUtilities.Permission.BLUETOOTH);
    }

    /**
     * Looks up the panel and trackisafe row when they are not stored yet, which is the case after
     * onCreate with a single device. True paints the row in the inactive blue; false makes it
     * transparent.
     */
    private void showTrackisafeBackground(boolean show) {
        if (mLayout == null) {
            mLayout = findViewById(R.id.sliding_layout);
        }
        if (rel_trackimo == null) {
            rel_trackimo = mLayout.findViewById(R.id.rel_trackimo);
        }

        if (show) {
            rel_trackimo.setBackgroundColor(ContextCompat.getColor(this, R.color.buttonBlueInactive));
        } else {
            rel_trackimo.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));

        }
    }

    /**
     * Finds the tag views on first use and attaches their click listeners in the same step, so
     * each listener is set once. The tag icon opens the tag detail and finishes this activity, and
     * the info icon shows the tutorial dialog. Only the visibility of the whole tag layout depends
     * on show. updateTataTngLabel and showTngLabel rely on the fields filled here.
     */
    public void showTataTagBackground(boolean show) {
        if (tngLayout == null) {
            tngLayout = findViewById(R.id.tng_layout);
        }
        if (tng_icon_layout == null) {
            tng_icon_layout = tngLayout.findViewById(R.id.tng_icon_layout);
        }
        if (tng_icon == null) {
            tng_icon = tng_icon_layout.findViewById(R.id.tag_icon_img);
            tng_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TataDetailActivity.this, DetailTagSpec.class);
                    intent.putExtras(createExtraForIntent(tata, tataArrayList));
                    startActivity(intent);
                    finish();
                }
            });
        }
        if (tng_label == null) {
            tng_label = tngLayout.findViewById(R.id.tng_label);
        }
        if (tng_text == null) {
            tng_text = tng_label.findViewById(R.id.tng_label_text);
        }
        if (tng_info_icon == null) {
            tng_info_icon = tng_label.findViewById(R.id.tng_info_button);
            tng_info_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TataTngDialog dialog = new TataTngDialog();
                    dialog.show(getSupportFragmentManager(), "TNG_TUTORIAL");
                }
            });
        }
        if (show) {
            tngLayout.setVisibility(View.VISIBLE);
        } else {
            tngLayout.setVisibility(View.GONE);

        }


    }

    /**
     * Only the first failing check shows an error, in this order: foreground location permission,
     * background location permission, location service on. If all three pass, nothing is shown.
     */
    private void showPositionPermissionError() {
        pUtils = PermissionUtilities.getInstance(this);
        pUtils.setContext(this);

        if (!pUtils.checkFrgPositionGranted()) {
            //Se non è stato dato il permesso di posizione in foreground mostro norma'
            pUtils.createAndShowErrorAtRuntime(PermissionUtilities.Permission.POSITION);
        } else if (!pUtils.checkBgdPositionGranted()) {
            pUtils.createAndShowErrorAtRuntime(PermissionUtilities.Permission.POSITION_BGD);
        } else if (!pUtils.isPositionOn()) {
            pUtils.createAndShowErrorAtRuntime(PermissionUtilities.Permission.POSITION_OFF);
        }

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Keeps the given progress bar so stopAlertView can hide it later, silences the alarm sound,
     * shows progress and disables the button, then sends the stop request for alarmSerial. On
     * success the button stays disabled; on failure, the dialog's OK button re-enables it and
     * hides the progress bar.
     */
    public void stopAlert(final String alarmSerial, final Button button, ProgressBar progressBar) {
        this.progressBar = progressBar;
        NotificationMng.getInstance().stopMediaPlayer();
        button.setPressed(true);
        progressBar.setVisibility(View.VISIBLE);

        disableButton(button);


        tata.stopAlert(TataDetailActivity.this, alarmSerial, new TataFirebaseRepository.HandleAlarmListener() {
            @Override
            public void onSuccess() {
                Log.i("III", "Allarme disattivato ");
                try {
                    LogMng.getInstance().sendStopAlertLog(tata, true);
                } catch (Exception e) {
                    Log.i("exception", "send log");
                }
                // A local alert with code -1 and the current time replaces an active one.
                // newChangeView treats only codes of 0 and above as alerts, so it falls back to
                // the connection-based states.
                if (tata.getCurrentAlert().getAlertCode() >= 1) {
                    //Set stop alert in Tata
                    Alert alert = new Alert();
                    alert.setFirebaseTimestamp(System.currentTimeMillis());
                    alert.setAlertCode(-1);
                    tata.setLocalAlert(alert);

                }
            }

            @Override
            public void onFailure(String errorMessage) {
                AlertDialog dialog = new AlertDialog.Builder(TataDetailActivity.this).setMessage(getString(R.string.mustconnection2internet)).create();

                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();


                        button.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                dialog.show();
                try {
                    LogMng.getInstance().sendStopAlertLog(tata, false);
                } catch (Exception e) {
                    Log.i("exception", "send log");
                }
            }
        });
    }

    public void disableButton(Button button) {
        Log.i("BUTTON", button.getDrawableState().toString());
        button.setEnabled(false);
    }

    public void enableButton(Button button) {
        button.setEnabled(true);
    }


    @Override
    protected void onPause() {
        activityVisible = false;
        PersistenceMng.getInstance().removeOnTataListChangeListener(this);
        TataApp.getApplication().setListenerOnBluetoothStatusChange(null);
        TataApp.getApplication().setListenerOnLocationStatusChange(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        activityVisible = true;

        // Re-read on each resume, so a link still in the intent is shown again; without one, the
        // shared-device utility is asked to intercept a pending link.
        sharedLink=getDynamicLink(getIntent());
        TataApp.getApplication().getConnectivityMng().setActivityListenerOnNetworkChange(this);
        TataApp.getApplication().setListenerOnBluetoothStatusChange(this);
        TataApp.getApplication().setListenerOnLocationStatusChange(this);
        checkPermission();
        Log.i("TATARESUME", "sono nel resume");
        newChangeView(tata);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        Timber.i("TATARESUME %s", tata.toString());
        showOfflineBanner();

        // With the tag feature enabled, onResume shows the tag layout only for TNG pads. With it
        // off, the trackisafe label follows whether the device has trackisafe data.
        if (Config.tatatngenabled) {
            if (tata.getDeviceType() == DeviceType.TATA_TNG_PAD.getValue()) {
                showTataTagBackground(true);
            } else {
                showTataTagBackground(false);

            }
        } else if (tata.getTrackisafe() != null) {
            addTrackimoLabel(view);

        } else {
            removeTrackimoLabel();
        }
        if(sharedLink!=null){
            showSharedDialog(sharedLink);
        }
        else{

            SharedTataUtility.getInstance().interceptDynamicLink(this, new DynamicLinkListener() {
                @Override
                public void onRetrieve(TataSharedDynamicLink sharedLink) {
                    TataDetailActivity.this.sharedLink = sharedLink;
                    if (TataDetailActivity.this.sharedLink != null) {
                        showSharedDialog(TataDetailActivity.this.sharedLink);


                    }
                }

                @Override
                public void onCancel() {

                }

            });
        }

        PersistenceMng.getInstance().addOnTataListChangeListener(this);
    }

    /**
     * The granted count decides the outcome. When all mandatory permissions are granted, any error
     * dialog is closed. When none are granted, the dialog is closed and the Bluetooth error is
     * shown. A partial count closes the dialog and then shows the Bluetooth error if Bluetooth is
     * off, or the location error otherwise. An IllegalStateException from closing the dialog is
     * only logged.
     */
    private void checkPermission() {
        int granted = PermissionUtilities.getInstance(this).checkMandatoryPermissionGranted();
        if (granted == PermissionUtilities.MANDATORY_PERMISSION_SIZE) {
            if (PermissionUtilities.getInstance(this).getDialogError() != null) {
                try {
                    PermissionUtilities.getInstance(this).getDialogError().dismiss();

                } catch (IllegalStateException e) {
                    Timber.e(e);
                }
            }
                } else if (granted == 0) {
            if (PermissionUtilities.getInstance(this).getDialogError() != null) {
                try {
                    PermissionUtilities.getInstance(this).getDialogError().dismiss();

                } catch (IllegalStateException e) {
                    Timber.e(e);
                }
            }
            showBluetoothPermissionError();
        }//altrimenti diamo errore sul permesso mancante
        else {
            if (PermissionUtilities.getInstance(this).getDialogError() != null) {
                try {
                    PermissionUtilities.getInstance(this).getDialogError().dismiss();

                } catch (IllegalStateException e) {
                    Timber.e(e);
                }
            }
            if (!PermissionUtilities.getInstance(this).isBTOn()) {
                showBluetoothPermissionError();
            } else {

                showPositionPermissionError();
            }
        }
    }


    @Override
    public void newDataReceived(String eventType, Tata newTata) {
        updateTataStatus(newTata, eventType);
    }

    /**
     * Merges one incoming device into the screen and into the list. When the shown device has no
     * MAC address and the same serial, only selected fields are copied onto it; when the MAC
     * addresses match, the incoming object replaces tata. In every non-null case, the list entry
     * with the same MAC address is replaced when it is not older, the error map and title are
     * recomputed, and the adapter is notified.
     */
    private void updateTataStatus(Tata newTata, String eventType) {
        reloadScreen = false;
        if (newTata != null) {
            // In this branch (a shown tata without a MAC address) the shown tata is kept, and only
            // the contact-list, subscription, alert, capabilities and trackisafe fields are copied
            // onto it. Alert, capabilities and trackisafe are compared by reference, so any new
            // object counts as a change and forces a reload.
            if (tata != null && tata.getMacAddress() == null && !tata.getSerialNumber().equals(newTata.getSerialNumber())) {
                // Another device's update only refreshes the list below.
            } else if (tata == null || tata.getMacAddress() == null) {
                boolean update = false;

                if (newTata.hasInvalidContactList() != tata.hasInvalidContactList()) {
                    tata.setHasInvalidContactList(newTata.hasInvalidContactList() ? 1 : 0);
                    update = true;
                }
                // A subscription difference counts only for devices that require a subscription.
                if (newTata.getSubscriptionRequired() && (newTata.hasValidSubscription() != tata.hasValidSubscription())) {
                    tata.setHasValidSubscription(newTata.hasValidSubscription() ? 1 : 0);
                    update = true;
                }
                if (newTata.getCurrentAlert() != tata.getCurrentAlert()) {
                    tata.setLocalAlert(newTata.getCurrentAlert());
                    update = true;

                }
                if (newTata.getCapabilities() != tata.getCapabilities()) {
                    tata.setCapabilities(newTata.getCapabilities());
                    update = true;

                }

                if (newTata.getTrackisafe() != tata.getTrackisafe()) {
                    tata.setTrackisafe(newTata.getTrackisafe());
                    update = true;
                }
                // Any copied change forces the fragment to rebuild through reloadScreen.
                if (update) {
                    reloadScreen = true;
                    newChangeView(tata);
                } else {
                    reloadScreen = false;
                }
                // With trackisafe data, a hidden root view is made visible first. On a later
                // update with it visible, the label row is shown with the device-type name and its
                // contents are refreshed.
                if (newTata.getTrackisafe() == null) {
                    removeTrackimoLabel();
                } else if (view != null) {
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        if (trackimoConnected != null && trackimoConnected.getVisibility() != View.VISIBLE) {
                            if (trackimo_device_name == null) {
                                trackimo_device_name = trackimoConnected.findViewById(R.id.trackimo_device_name);
                            }
                            if (tata.getDeviceType() == DeviceType.DOKODOKO.getValue()) {
                                trackimo_device_name.setText(getString(R.string.mamori_device_name));
                            } else {
                                trackimo_device_name.setText(getString(R.string.trackimo_detail_title));
                            }
                            trackimoConnected.setVisibility(View.VISIBLE);
                        }
                        updateTrackimoLabel(newTata.getTrackisafe());
                    }

                }
            } else if (tata.getMacAddress().equals(newTata.getMacAddress())) {
                // Only these three event types update the shown device; other event types with a
                // matching MAC address go straight to the list pass.
                if (eventType.equals("onTataUpdate") || eventType.equals("onAlertChange") || eventType.equals("onTataTagUpdate")) {
                    // The shown device is replaced when the incoming update time is not older, or
                    // when an error flag or the alert object differs. For example, a stored time
                    // of 1000 against an incoming 900, with equal flags and the same alert object,
                    // leaves tata unchanged.
                    if ((newTata.getConnectionUpdate() >= tata.getConnectionUpdate()) ||
                            newTata.hasInvalidContactList() != tata.hasInvalidContactList() || ((newTata.getSubscriptionRequired() &&
                            newTata.hasValidSubscription() != tata.hasValidSubscription())) ||
                            newTata.getCurrentAlert() != tata.getCurrentAlert()) {
                        // The tag BLE status already on screen is copied onto the incoming tag
                        // before the replacement, so this update does not change it.
                        if (tata.getTag() != null && newTata.getTag() != null && tata.getTag().getBleStatus() != newTata.getTag().getBleStatus()) {
                            newTata.getTag().setBleStatus(tata.getTag().getBleStatus());

                        }
                        // A forced rebuild happens for an alert change with a positive code while
                        // the device BLE status is negative, or when a BLE status differs from the
                        // shown one; a running timer forces it too.
                        if (eventType.equals("onAlertChange") && newTata.getCurrentAlert().getAlertCode() > 0 && newTata.getBleStatus() < 0) {
                            reloadScreen = true;
                        } else {
                            reloadScreen = false;
                        }
                        if (tata.getBleStatus() != newTata.getBleStatus() || ((tata.getTag() != null && newTata.getTag() != null) && tata.getTag().getBleStatus() != newTata.getTag().getBleStatus())) {
                            reloadScreen = true;
                        }


                        tata = newTata;
                        reloadScreen = reloadScreen || run;
                        newChangeView(tata);
                    }
                    // The trackisafe label is shown or hidden on every update of these types,
                    // whether or not tata was replaced.
                    if (newTata.getTrackisafe() == null) {
                        removeTrackimoLabel();
                    } else if (newTata.getTrackisafe() != null) {
                        if (trackimoConnected != null && trackimoConnected.getVisibility() != View.VISIBLE) {
                            if (trackimo_device_name == null) {
                                trackimo_device_name = trackimoConnected.findViewById(R.id.trackimo_device_name);
                            }
                            if (tata.getDeviceType() == DeviceType.DOKODOKO.getValue()) {
                                trackimo_device_name.setText(getString(R.string.mamori_device_name));
                            } else {
                                trackimo_device_name.setText(getString(R.string.trackimo_detail_title));
                            }
                            trackimoConnected.setVisibility(View.VISIBLE);
                        }
                        updateTrackimoLabel(newTata.getTrackisafe());
                    }
                    if (newTata.getTag() != null) {
                        updateTataTngLabel(newTata);
                    }

                }
                // A tag update clears the label when there is no trackisafe data, and copies the
                // tag onto tata only while the tag feature is enabled.
                if (eventType.equals("onTataTagUpdate")) {
                    if (newTata.getTrackisafe() == null) {
                        removeTrackimoLabel();
                    }

                    if (Config.tatatngenabled) {

                        if (newTata.getTag() != null) {
                            tata.setTag(newTata.getTag());
                            updateTataTngLabel(newTata);
                        }
                    }
                }


            }
            // Rebuilds the list, swapping the entry with the incoming MAC address for the incoming
            // device only when the incoming update time is not older. For example, an entry at 900
            // is replaced by an update at 900 or 1000 but kept against one at 800. Entries without
            // a MAC address are kept as they are.
            List<Tata> cloneTatalist = new ArrayList<>();
            for (int i = 0; i < tataArrayList.size(); i++) {
                Tata t = tataArrayList.get(i);
                if (t != null && t.getMacAddress() != null && t.getMacAddress().equals(newTata.getMacAddress())) {
                    if (newTata.getConnectionUpdate() >= t.getConnectionUpdate()) {
                        cloneTatalist.add(newTata);
                    } else {
                        cloneTatalist.add(t);
                    }
                } else {
                    cloneTatalist.add(t);
                }
                // The error mask is built from the entry taken from the old list, not from the
                // incoming device: 1 for invalid contacts plus 2 for a missing required
                // subscription gives 3 for both. Entries with neither problem are removed from the
                // map.
                if (t.hasInvalidContactList() || (t.getSubscriptionRequired() && !t.hasValidSubscription())) {
                    int error = 0;
                    if (t.hasInvalidContactList()) {
                        error = 1;

                    }
                    if (t.getSubscriptionRequired() && !t.hasValidSubscription()) {
                        error += 2;

                    }
                    tataInError.put(t.getSerialNumber(), error);
                } else {
                    tataInError.remove(t.getSerialNumber());

                }
            }
            // Refilled in place rather than reassigned, since the adapter was built on this list.
            tataArrayList.clear();
            tataArrayList.addAll(cloneTatalist);
            if (adapter != null) {
                adapter.setNotifyOnChange(true);
                adapter.notifyDataSetChanged();
            }
            Timber.i("deviceUpdateStatus %b %s %d %d", tata == null, newTata.getMacAddress(), newTata.getBleStatus(), newTata.getOnBoard());
            // recalculateTataInerror then rewrites the incoming device's map entry from its own
            // flags and refreshes the list title.
            recalculateTataInerror(newTata);

        } else {
            Timber.i("deviceUpdateStatus device null");
            if (adapter != null) {
                adapter.setNotifyOnChange(true);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Skips the switch when the status matches the one shown, unless forceUpdate is set. commitNow
     * makes the replacement synchronous, so currentFragment matches the screen as soon as a case
     * returns. No case commits anything while the activity is not visible.
     */
    public void changeFragment(int status, Object param, boolean forceUpdate) {
        if (forceUpdate || currentFragment != status) {
            // Cleared for every switch; only the pending-activation case sets it again.
            sharingPending = false;
            switch (status) {
                case STATUS_PENDING_ACTIVATION:
                    if (activityVisible) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.status_tata_frame, TataSharedPendingActivationFragment.newInstance())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                        currentFragment = STATUS_PENDING_ACTIVATION;
                        paramFragment = null;
                        sharingPending = true;
                    }
                    break;
                case STATUS_ERROR_PAYMENT:
                    if (activityVisible) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.status_tata_frame, TataErrorPaymentsFragment.newInstance())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                        currentFragment = STATUS_ERROR_PAYMENT;
                        paramFragment = null;
                    }
                    break;
                case STATUS_CONNECTEDNOTONBOARD:
                    if (activityVisible) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.status_tata_frame, ConnectedNotOnBoardFragment.newInstance())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                        currentFragment = STATUS_CONNECTEDNOTONBOARD;
                        paramFragment = null;
                    }
                    break;
                case STATUS_CONNECTEDONBOARD:
                    if (activityVisible) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.status_tata_frame, ConnectedOnBoardFragment.newInstance())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                        currentFragment = STATUS_CONNECTEDONBOARD;
                        paramFragment = null;
                    }
                    break;
                case STATUS_ALARM1:
                    if (activityVisible) {
                        // This is reached with the same status only under forceUpdate. The
                        // fragment kept in updatableFragment is then refreshed in place instead of replaced, so updatableFragment
                        // must hold the instance this branch committed.
                        if (currentFragment == STATUS_ALARM1) {
                            ((DisconnectedSoftAlertFragment) updatableFragment).onUpdateStatus(tata);
                        } else {
                            updatableFragment = DisconnectedSoftAlertFragment.newInstance();
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.status_tata_frame, updatableFragment)
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                            currentFragment = STATUS_ALARM1;
                            paramFragment = null;
                        }
                    }
                    break;
                case STATUS_ALARM2:
                    if (activityVisible) {
                        // The hard alert fragment is refreshed in place only for the same status
                        // and an unchanged alert code; otherwise a new one is built from the given
                        // alert.
                        if (currentFragment == STATUS_ALARM2 && lastAlertCode == tata.getCurrentAlert().getAlertCode()) {
                            ((DisconnectedHardAlertFragment) updatableFragment).onUpdateStatus(tata);
                            paramFragment = (Alert) param;
                        } else {
                            updatableFragment = DisconnectedSoftAlertFragment.newInstance();
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.status_tata_frame, DisconnectedHardAlertFragment.newInstance((Alert) param))
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                            currentFragment = STATUS_ALARM2;
                            paramFragment = (Alert) param;
                        }

                    }
                    break;
                case STATUS_PREALARM:
                    // Both the refresh and the replacement start the timer, so a pre-alarm keeps
                    // being re-evaluated; startTimer ignores the call while the timer is already
                    // running.
                    if (activityVisible) {
                        if (currentFragment == STATUS_PREALARM) {
                            ((DisconnectedOnBoardFragment) updatableFragment).onUpdateStatus(tata);
                        } else {
                            updatableFragment = DisconnectedOnBoardFragment.newInstance();

                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.status_tata_frame, updatableFragment)
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                            currentFragment = STATUS_PREALARM;
                            paramFragment = null;
                        }
                        startTimer();

                    }
                    break;
                // Sleep stops the timer; the default case shows the same fragment but leaves the
                // timer as it is.
                case STATUS_SLEEP:


                    if (activityVisible) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.status_tata_frame, DisconnectedTataSleepFragment.newInstance())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                        currentFragment = STATUS_SLEEP;
                        paramFragment = null;
                        stopTimer();
                    }

                    break;
                default:
                    if (activityVisible) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.status_tata_frame, DisconnectedTataSleepFragment.newInstance())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitNow();
                        currentFragment = STATUS_SLEEP;
                        paramFragment = null;
                    }

                    break;

            }
        }
    }

    @Override
    public Tata getTata() {
        Log.i("tata", tata != null ? tata.toString() : "null");
        return tata;
    }

    @Override
    public void bluetoothOnAction() {
        checkPermission();
    }

    @Override
    public void bluetoothOffAction() {
        checkPermission();
    }

    @Override
    public void onStatusNetworkChange(boolean isConnected) {
        if (!isConnected) {
            showNotificationOffline();
        } else {
            dismissBannerOffline();
        }
    }

    /**
     * Stores the root view that the trackisafe label methods search.
     */
    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void locationOn() {
        checkPermission();
    }

    @Override
    public void locationOff() {
        checkPermission();

    }

    /**
     * The listener receives the shown device on every timer tick, before the screen is
     * re-evaluated.
     */
    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void startSetup(Tata tata) {
        Intent intent = new Intent(TataDetailActivity.this, SetupPermissionActivity.class);
        if (PermissionUtilities.getInstance(this).allPermissionGranted())
            intent = new Intent(TataDetailActivity.this, SetupActivity.class);
        intent.putExtras(createExtraForIntent(tata, tataArrayList));
        startActivity(intent);
        TataDetailActivity.this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Hides the progress bar kept by stopAlert, if there is one.
     */
    public void stopAlertView() {
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the given device the shown one and forces the fragment to rebuild through
     * reloadScreen. With the tag feature on, a TNG pad, or a device with a tag and no active
     * alert, gets the tag layout and a call to setListenerOnTagConnectionChanged. With the feature
     * off, the trackisafe label follows trackisafe data and the absence of an alert.
     */
    public void changeViewInFunctionOf(Tata tata) {
        this.tata = tata;
        if (tata.getName() != null) {
            name.setText(tata.getName());
        } else {
            name.setText(getString(R.string.defaultName));
        }
        reloadScreen = true;
        newChangeView(tata);
        if (Config.tatatngenabled) {

            if (this.tata.getDeviceType() == DeviceType.TATA_TNG_PAD.getValue() || (this.tata.getTag() != null && (this.tata.getCurrentAlert() == null || this.tata.getCurrentAlert().getAlertCode() <= 0))) {
                showTataTagBackground(true);
                this.tata.setListenerOnTagConnectionChanged();
            } else {
                showTataTagBackground(false);

            }
        } else {
            if (this.tata.getTrackisafe() != null && (this.tata.getCurrentAlert() == null || this.tata.getCurrentAlert().getAlertCode() <= 0)) {

                addTrackimoLabel(view);

            } else {
                removeTrackimoLabel();

            }

        }
    }

    /**
     * Does nothing while run is set. Otherwise it resets count and sets reloadScreen so the next
     * fragment commit goes through. A thread is created only while no earlier one is alive.
     */
    public void startTimer() {
        if (!run) {
            count = 0;
            run = true;
            reloadScreen = true;
            if (mHandler == null)
                mHandler = new Handler(Looper.getMainLooper());
            // A thread still alive from an earlier start is not duplicated; it keeps looping only
            // if it reads run after this point.
            if (thread == null || !thread.isAlive())
                timer();
        }
    }

    /**
     * Each pass sleeps for the remote interval in seconds times 1000 (an interval of 5 gives 5000
     * ms), then posts one refresh to the main thread. That refresh calls the update listener,
     * re-runs updateTataStatus with the shown device as the incoming one, and checks trackisafe
     * freshness. An exception in the sleep or the post, such as a post after stopTimer cleared
     * mHandler, stops the timer.
     */
    public void timer() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (run) {
                    try {
                        Thread.sleep(RemoteConfig.getInstance().getAndroidUpdateDetailView() * 1000);
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Timber.i("THREAD started %s", System.currentTimeMillis() + "");

                                if (updateListener != null) {
                                    try {
                                        updateListener.onUpdateStatus(tata);
                                    } catch (Exception e) {
                                        e.toString();
                                    }
                                }
                                // For a shown device with a MAC address, passing it to itself
                                // matches the MAC branch with equal timestamps, so newChangeView
                                // runs again with reloadScreen kept true while run is set.
                                updateTataStatus(tata, "onTataUpdate");
                                isValidTrackisafeInformation(trackisafe);
                            }
                        });
                    } catch (Exception e) {
                        stopTimer();
                    }
                }
                // Once the loop ends, stopTimer clears the shared state again.
                stopTimer();
            }
        });
        thread.start();
    }


    /**
     * The thread checks run only between passes, so it may still be sleeping. Unless startTimer
     * runs in between, its next post goes through the cleared mHandler, throws, and lands in the
     * catch, which calls stopTimer again.
     */
    public void stopTimer() {
        run = false;
        count = 0;
        reloadScreen = false;
        mHandler = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 10) {
            finish();
        }

    }


    /**
     * A fresh trackisafe reading re-evaluates the shown device's status.
     */
    public void isValidTrackisafeInformation(TrackisafeMini trackisafe) {
        if (isValidData(trackisafe)) {
            newChangeView(tata);
        }

    }


    /**
     * Fresh means younger than the remote tolerance in seconds times 1000. With a tolerance of
     * 300, a reading 200000 ms old is valid and one 400000 ms old is not. Null data is never
     * valid.
     */
    public boolean isValidData(TrackisafeMini trackisafe) {
        if (trackisafe != null) {
            if (System.currentTimeMillis() - trackisafe.getServerTimestamp() < RemoteConfig.getInstance().getVodafone_timestamp_tolerance() * 1000)
                return true;
        }
        return false;
    }

    /**
     * The decision is posted with runOnUiThread, so the fragment commit runs on the UI thread, and
     * reloadScreen is read when the runnable runs rather than when it is posted. The checks go in
     * this order: a device with role "shared" and no configured name, then a payment error, then
     * an alert code of 0 or more, then the connection state. A null device shows sleep.
     */
    private synchronized void newChangeView(final Tata newTata) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (newTata != null) {
                    if (newTata.getUserRole().equals("shared") && !newTata.nameIsConfigured()) {
                        changeFragment(STATUS_PENDING_ACTIVATION, null, reloadScreen);
                    } else {
                        // A payment error is shown only when the contact list is valid, so an
                        // invalid contact list with a missing subscription falls through to the
                        // alert and connection checks.
                        if (!newTata.hasInvalidContactList() && newTata.getSubscriptionRequired() && !newTata.hasValidSubscription()) {
                                changeFragment(STATUS_ERROR_PAYMENT, null, reloadScreen);
                        }
                        else
                            if (newTata.getCurrentAlert() != null && newTata.getCurrentAlert().getAlertCode() >= 0) {

                            // Code 0 is a pre-alarm with the timer, codes 1 and 2 are the soft and
                            // hard alert, and code 3 goes through STATUS_ALARM3 and stops the
                            // timer. Codes above 3 match no branch and leave the fragment as it
                            // is.
                            if (newTata.getCurrentAlert().getAlertCode() == 0) {
                                changeFragment(STATUS_PREALARM, null, reloadScreen);
                                startTimer();
                            }
                            if (newTata.getCurrentAlert().getAlertCode() == 1) {
                                changeFragment(STATUS_ALARM1, tata.getCurrentAlert(), reloadScreen);
                            }

                            if (newTata.getCurrentAlert().getAlertCode() == 2) {
                                changeFragment(STATUS_ALARM2, newTata.getCurrentAlert(), reloadScreen);


                            }
                            if (newTata.getCurrentAlert().getAlertCode() == 3) {
                                changeFragment(STATUS_ALARM3, newTata.getCurrentAlert(), reloadScreen);
                                stopTimer();

                            }


                        } else {
                            // Without any connection update, the device shows sleep. Otherwise a
                            // BLE link gives the connected fragment, on board or not, and stops
                            // the timer; no link while on board is a pre-alarm with the timer; no
                            // link and not on board is sleep.
                            if (newTata.getConnectionUpdate() > 0) {
                                if (newTata.getBleStatus() > 0) {
                                    if (newTata.getOnBoard() > 0)
                                        changeFragment(STATUS_CONNECTEDONBOARD, null, reloadScreen);
                                    else
                                        changeFragment(STATUS_CONNECTEDNOTONBOARD, null, reloadScreen);
                                    stopTimer();

                                } else if (newTata.getOnBoard() > 0) {
                                    changeFragment(STATUS_PREALARM, null, reloadScreen);
                                    startTimer();
                                } else {
                                    Timber.i("Sleep newChangeView1 %s ", newTata.toString());

                                    changeFragment(STATUS_SLEEP, null, reloadScreen);

                                }
                            } else {

                                changeFragment(STATUS_SLEEP, null, reloadScreen);

                            }
                        }

                        // The name is refreshed for every non-null device that is not pending
                        // activation.
                        if (newTata.getName() != null) {
                            name.setText(newTata.getName());
                        } else {
                            name.setText(getString(R.string.defaultName));
                        }
                    }
                } else {
                    changeFragment(STATUS_SLEEP, null, reloadScreen);
                }
            }
        });
    }

    /**
     * Acts only on data for the shown device's serial, starts the timer in every such case, and
     * passes false as forceUpdate, so an unchanged status keeps its fragment. A BLE link decides
     * between connected and not on board; without a link, on board means pre-alarm and otherwise
     * sleep.
     */
    public void valutateTrackimoStatus(TrackisafeMini trackisafe) {
        if (tata != null && trackisafe.getTataId().equals(tata.getSerialNumber())) {
            startTimer();
            if (trackisafe.getBleStatus() > 0) {
                if (trackisafe.getOnBoard() > 0)
                    changeFragment(STATUS_CONNECTEDONBOARD, null, false);
                else
                    changeFragment(STATUS_CONNECTEDNOTONBOARD, null, false);
                Log.i("GLOBAL_TATA_STATUS5", "TATA_REMOTE " + trackisafe.getBleStatus() + " " + trackisafe.getOnBoard());

            } else {
                if (trackisafe.getOnBoard() > 0) {

                    changeFragment(STATUS_PREALARM, null, false);

                } else {
                    Timber.i("Sleep trackimoStatus %s ", tata.toString());
                    changeFragment(STATUS_SLEEP, null, false);

                }
            }
        }
    }


    /**
     * A non-null argument replaces the stored root view. The label is then looked up inside that
     * view and its parts cached for updateTrackimoLabel. DOKODOKO devices get their own device
     * name, and the info button opens the trackisafe detail.
     */
    public void addTrackimoLabel(View view) {
        if (view != null) {
            this.view = view;
        }

        if (this.view != null) {
            trackimoConnected = this.view.findViewById(R.id.trackimo_online_layout);
            Log.i("SHOW TRACKIMO", "" + (trackimoConnected != null));
            if (trackimoConnected != null) {
                internetConnIcon = trackimoConnected.findViewById(R.id.trackisafe_internet_status);
                trackimo_device_name = trackimoConnected.findViewById(R.id.trackimo_device_name);
                if (tata.getDeviceType() == DeviceType.DOKODOKO.getValue()) {
                    trackimo_device_name.setText(getString(R.string.mamori_device_name));
                } else {
                    trackimo_device_name.setText(getString(R.string.trackimo_detail_title));
                }

                connectedStatus = trackimoConnected.findViewById(R.id.trackisafe_blestatus_connected);
                batteryIcon = trackimoConnected.findViewById(R.id.trackisafe_battery);
                imageButton = trackimoConnected.findViewById(R.id.trackisafe_info_button);

                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openTrackisafeDetail();
                    }
                });

                trackimoConnected.setVisibility(View.VISIBLE);
            }
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Both the TRACKISAFE and SERIAL_NUMBER extras carry the device's serial number, alongside the
     * usual device and list extras; this screen finishes after starting the detail.
     */
    private void openTrackisafeDetail() {
        final Intent intent = new Intent(TataDetailActivity.this, DetailTrackisafeSpec.class);
        trackisafe = tata.getTrackisafe();
        Log.i("trackisafe", "onButtonListener called " + trackisafe.toString());
        Log.i("TRACKISAFE_PARC", trackisafe.toString());
        intent.putExtra("TRACKISAFE", tata.getSerialNumber());
        intent.putExtra("SERIAL_NUMBER", tata.getSerialNumber());
        intent.putExtras(createExtraForIntent(tata, tataArrayList));
        startActivity(intent);
        finish();
    }

    /**
     * Compares the age of the last server reading with the remote tolerance in seconds times 1000.
     * With a tolerance of 300, a reading 10000 ms old shows the online icon, plus the connected
     * text when bleStatus is 1; a reading 400000 ms old shows offline. A stale reading from a
     * paired device also sets onBoard and bleStatus to 0 on the given object, even when the label
     * views are missing. A battery below 30 shows the low-battery icon.
     */
    public void updateTrackimoLabel(TrackisafeMini trackisafe) {


            long delta = System.currentTimeMillis()-trackisafe.getServerTimestamp();
            if (delta>RemoteConfig.getInstance().getVodafone_timestamp_tolerance()*1000) {
                // A getCorrectlyPaired value of 0 shows the prompt to connect and hides the
                // battery icon.
                if (trackisafe.getCorrectlyPaired() == 0) {
                    if (internetConnIcon != null && connectedStatus != null && batteryIcon != null) {
                        internetConnIcon.setImageResource(R.drawable.ic_trackisafe_offline);
                        connectedStatus.setText(getString(R.string.trackisafe_2_connect));
                        batteryIcon.setVisibility(View.GONE);
                    }

                } else {
                    trackisafe.setOnBoard(0);
                    trackisafe.setBleStatus(0);
                    if (internetConnIcon != null && connectedStatus != null && batteryIcon != null) {

                        internetConnIcon.setImageResource(R.drawable.ic_trackisafe_offline);
                        connectedStatus.setText(getString(R.string.trackisafe_notconnected_totata));
                        if (trackisafe.getBattery() < 30) {
                            batteryIcon.setVisibility(View.VISIBLE);
                        } else {
                            batteryIcon.setVisibility(View.INVISIBLE);

                        }
                    }

                }
            } else if (internetConnIcon != null && connectedStatus != null && batteryIcon != null) {
                internetConnIcon.setImageResource(R.drawable.ic_trackisafe_online);
                if (trackisafe.getBleStatus() == 1) {
                    connectedStatus.setText(getString(R.string.trackisafe_connected_totata));
                } else {
                    connectedStatus.setText(getString(R.string.trackisafe_notconnected_totata));
                }
                if (trackisafe.getBattery() < 30) {
                    batteryIcon.setVisibility(View.VISIBLE);
                } else {
                    batteryIcon.setVisibility(View.INVISIBLE);
                }
                Log.i("trackisafe delta", "" + delta);

            }

    }


    /**
     * Does nothing until showTataTagBackground has found the label.
     */
    public void showTngLabel(boolean show) {
        if (tng_label != null) {
            if (show) {
                tng_label.setVisibility(View.VISIBLE);
            } else {
                tng_label.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Acts only on TNG pads and relies on showTataTagBackground having found the tag views. No tag
     * gives the grey deactivated label. With a tag, a pre-alarm fragment shows the blue activated
     * label; otherwise the times in ms since the tag and device updates decide.
     */
    public void updateTataTngLabel(Tata tata) {
        if (tata.getDeviceType() == DeviceType.TATA_TNG_PAD.getValue()) {
            if (tata.getTag() == null) {


                tng_info_icon.setVisibility(View.VISIBLE);
                tng_icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tag_disconnected_icon));
                tng_label.setBackground(getDrawable(R.drawable.tng_layout_msg_gray));
                tng_text.setText(getString(R.string.tng_alarm_deactivated));
                tng_text.setTextColor(ContextCompat.getColor(this, R.color.textLittleGray));

            } else {
                long tagLastUpdate = System.currentTimeMillis() - tata.getTag().getConnectionUpdate();
                long lastUpdate = System.currentTimeMillis() - tata.getConnectionUpdate();

                if (currentFragment == STATUS_PREALARM) {
                    tng_label.setBackground(getDrawable(R.drawable.tng_layout_msg_blue));
                    tng_text.setText(getString(R.string.tng_alarm_activated));
                    tng_text.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    tng_info_icon.setVisibility(View.INVISIBLE);
                    if (tata.getTag().getBleStatus() <= 0)
                        tng_icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tag_disconnected_icon));
                    return;
                }
                // With neither device nor tag linked and the device on board, the label shows
                // activated when either update is under 180000 ms and both are under 360000 ms.
                // Ages of 100000 and 300000 pass; 200000 and 300000 do not.
                if (tata.getBleStatus() <= 0 && tata.getTag().getBleStatus() <= 0 && tata.getOnBoard() == 1) {
                    // one of the two updates is recent and neither is too old
                    if ((tagLastUpdate < 180000L || lastUpdate < 180000L) &&
                            tagLastUpdate < 360000L && lastUpdate < 360000L) {
                        tng_label.setBackground(getDrawable(R.drawable.tng_layout_msg_blue));
                        tng_text.setText(getString(R.string.tng_alarm_activated));
                        tng_text.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                        tng_info_icon.setVisibility(View.INVISIBLE);
                        tng_icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tag_disconnected_icon));
                        return;
                    }

                }
                // A linked tag shows the connected icon and counts as activated only while the
                // device is on board and the device's own update is under 180000 ms. An unlinked
                // tag applies the same test to the tag's update time instead.
                if (tata.getTag().getBleStatus() > 0) {
                    tng_icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tag_connected_icon));

                    if (tata.getOnBoard() > 0 && System.currentTimeMillis() - tata.getConnectionUpdate() < 180000L) {
                        tng_label.setBackground(getDrawable(R.drawable.tng_layout_msg_blue));
                        tng_text.setText(getString(R.string.tng_alarm_activated));
                        tng_text.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                        tng_info_icon.setVisibility(View.INVISIBLE);
                    } else {
                        tng_label.setBackground(getDrawable(R.drawable.tng_layout_msg_gray));
                        tng_text.setTextColor(ContextCompat.getColor(this, R.color.textLittleGray));
                        tng_text.setText(getString(R.string.tng_alarm_deactivated));
                        tng_info_icon.setVisibility(View.VISIBLE);
                    }

                } else {
                    tng_icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tag_disconnected_icon));
                    if (tata.getOnBoard() > 0 && System.currentTimeMillis() - tata.getTag().getConnectionUpdate() < 180000L) {
                        tng_label.setBackground(getDrawable(R.drawable.tng_layout_msg_blue));
                        tng_text.setText(getString(R.string.tng_alarm_activated));
                        tng_text.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                        tng_info_icon.setVisibility(View.INVISIBLE);
                    } else {
                        tng_label.setBackground(getDrawable(R.drawable.tng_layout_msg_gray));
                        tng_text.setTextColor(ContextCompat.getColor(this, R.color.textLittleGray));
                        tng_text.setText(getString(R.string.tng_alarm_deactivated));
                        tng_info_icon.setVisibility(View.VISIBLE);

                    }
                }
            }
        }
    }

    /**
     * Looks up the label in the root view if it is not cached yet, and hides it only when it is
     * showing.
     */
    public void removeTrackimoLabel() {
        if (trackimoConnected == null && view != null)
            trackimoConnected = view.findViewById(R.id.trackimo_online_layout);
        if (trackimoConnected != null && trackimoConnected.getVisibility() == View.VISIBLE) {
            trackimoConnected.setVisibility(View.GONE);
        }
    }


    /**
     * Implemented by screens that want the shown device on every timer tick; registered through
     * setUpdateListener.
     */
    public interface UpdateListener {
        public void onUpdateStatus(Tata newStatus);
    }

    /***
     * Recupera tata dopo che sono stato condivisi
     ***/
    public void updateTataListWithSharedDevice(ArrayList<Tata> updateTataList) {

        // Replaces only the base-class list; the size test below reads tataArrayList. With an
        // existing adapter, only a redraw is requested; without one and with more than one device,
        // the panel is built collapsed and touchable with a new adapter.
        listTata = updateTataList;
        if (adapter != null) {

            adapter.notifyDataSetChanged();
        } else if (tataArrayList.size() > 1) {
            if (tata.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tata.getTag() == null) {
                boolean trk = tata.getTrackisafe() != null && (tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0);
                showTrackisafeBackground(trk);
            } else {
                showTataTagBackground(true);

            }
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

            mLayout.setTouchEnabled(true);
            if (menuClosed == null) {
                menuClosed = mLayout.findViewById(R.id.menubottom);
            }
            if (menuOpened == null) {
                menuOpened = mLayout.findViewById(R.id.menudragdown);
            }
            menuOpened.setVisibility(View.INVISIBLE);
            menuClosed.setVisibility(View.VISIBLE);
            ListView lsv_tata_list = mLayout.findViewById(R.id.tata_list_device);

            adapter = new TataListAdapter(TataDetailActivity.this, R.layout.list_row, tataArrayList);
            adapter.setNotifyOnChange(true);

            lsv_tata_list.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            lsv_tata_list.setOnItemClickListener(this);
        }
    }

    @Override
    public void onTataAddedInList(ArrayList<Tata> tataList, final Tata tataAdded) {
        tataArrayList.clear();
        tataArrayList.addAll(tataList);
        if (tataArrayList.size() >= 2) {
            final ListView lsv_tata_list = mLayout.findViewById(R.id.tata_list_device);
            rel_trackimo = mLayout.findViewById(R.id.rel_trackimo);
            if (adapter == null) {
                adapter = new TataListAdapter(TataDetailActivity.this, R.layout.list_row, tataArrayList);
                adapter.setNotifyOnChange(true);

                lsv_tata_list.setAdapter(adapter);
            }
            if (tataArrayList.size() == 2) {
                menuClosed = mLayout.findViewById(R.id.menubottom);
                menuOpened = mLayout.findViewById(R.id.menudragdown);
                mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                        Log.i("TATA", "onPanelSlide, offset " + slideOffset);
                        if (tataAdded.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tataAdded.getTag() == null) {
                            if (tataAdded.getTrackisafe() != null && (tataAdded.getCurrentAlert() == null || tataAdded.getCurrentAlert().getAlertCode() <= 0)) {
                                showTrackisafeBackground(!(slideOffset > 0.115));
                            } else {
                                showTrackisafeBackground(true);
                            }
                        } else {
                            showTataTagBackground(!(slideOffset > 0.115));
                        }
                    }

                    @Override
                    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                        Log.i("TATA", "onPanelStateChanged " + newState);


                        if (previousState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {

                            menuOpened.animate().alpha(0f).setDuration(1000);
                            menuClosed.animate().translationY(-1).alpha(1f).setDuration(300);
                            if (tataAdded.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tataAdded.getTag() == null) {
                                if (tataAdded != null && tataAdded.getSerialNumber() != null && tataAdded.getTrackisafe() != null && (tataAdded.getCurrentAlert() == null || tataAdded.getCurrentAlert().getAlertCode() <= 0)) {
                                    showTrackisafeBackground(false);
                                } else {
                                    showTrackisafeBackground(false);
                                }
                            } else {
                                showTataTagBackground(false);
                            }
                        }
                        if (previousState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                            menuClosed.animate().alpha(0f).setDuration(1000);
                            menuOpened.animate().translationY(1).alpha(1f).setDuration(300);
                        }
                        if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                            View v = lsv_tata_list.getChildAt(selected);
                            ImageView c;
                            try {
                                c = v.findViewById(R.id.tata_list_status_icon);


                            } catch (Exception e) {
                                e.toString();

                            }
                            menuOpened.setVisibility(View.INVISIBLE);
                            menuClosed.setVisibility(View.VISIBLE);
                            if (tataAdded.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tataAdded.getTag() == null)
                                showTrackisafeBackground((tataAdded != null && tataAdded.getSerialNumber() != null && tataAdded.getTrackisafe() != null && (tataAdded.getCurrentAlert() == null || tataAdded.getCurrentAlert().getAlertCode() <= 0)));
                            else {
                                showTataTagBackground((tataAdded != null && tataAdded.getSerialNumber() != null && (tataAdded.getCurrentAlert() == null || tataAdded.getCurrentAlert().getAlertCode() <= 0)));

                            }

                        }
                        if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                            menuClosed.setVisibility(View.INVISIBLE);
                            menuOpened.setVisibility(View.VISIBLE);
                            if (tataAdded.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tataAdded.getTag() == null) {
                                if (tataAdded != null && tataAdded.getSerialNumber() != null && tataAdded.getTrackisafe() != null && (tataAdded.getCurrentAlert() == null || tataAdded.getCurrentAlert().getAlertCode() <= 0)) {
                                    showTrackisafeBackground(false);

                                } else {
                                    showTrackisafeBackground(false);

                                }
                            } else {
                                showTataTagBackground(false);

                            }


                        }
                    }
                });
                mLayout.setFadeOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        if (tataAdded.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tataAdded.getTag() == null) {
                            showTrackisafeBackground(tataAdded.getTrackisafe() != null);

                        } else {
                            showTataTagBackground(true);

                        }
                        menuOpened.setVisibility(View.INVISIBLE);
                        menuClosed.setVisibility(View.VISIBLE);
                    }
                });

                addbutton = mLayout.findViewById(R.id.addtatalayout);
                addbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        goToSetup(null);
                    }
                });
                lsv_tata_list.setOnItemClickListener(this);

                if (tataAdded != null) {
                    if (tataAdded.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tataAdded.getTag() == null) {
                        boolean trk = tataAdded.getTrackisafe() != null && (tataAdded.getCurrentAlert() == null || tataAdded.getCurrentAlert().getAlertCode() <= 0);
                        showTrackisafeBackground(trk);
                    } else {
                        boolean tag = (tataAdded.getCurrentAlert() == null || tataAdded.getCurrentAlert().getAlertCode() <= 0);
                        showTataTagBackground(tag);

                    }
                }
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                mLayout.setTouchEnabled(true);
                menuClosed.setVisibility(View.VISIBLE);
            }

        }
        if (adapter != null) {

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTataRemoveInList(ArrayList<Tata> tataList, Tata tataAdded) {
        tataArrayList.clear();
        tataArrayList.addAll(tataList);
        if (tataList.size() == 0) {
            NavigationUtility.getInstance().afterDeleteTataNavigation(this, tataAdded, tataArrayList);
        }
        if (tataArrayList.size() == 1) {
            if (tata.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tata.getTag() == null) {
                showTrackisafeBackground((tata != null &&
                        tata.getTrackisafe() != null && (tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0)));
            } else {
                showTataTagBackground((tata != null &&
                        (tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0)));

            }
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

            mLayout.setTouchEnabled(true);
            if (menuClosed == null) {
                menuClosed = mLayout.findViewById(R.id.menubottom);
            }
            if (menuOpened == null) {
                menuOpened = mLayout.findViewById(R.id.menudragdown);
            }
            menuOpened.setVisibility(View.INVISIBLE);
            menuClosed.setVisibility(View.VISIBLE);
            ListView lsv_tata_list = mLayout.findViewById(R.id.tata_list_device);
            adapter = new TataListAdapter(TataDetailActivity.this, R.layout.list_row, tataArrayList);
            adapter.setNotifyOnChange(true);

            lsv_tata_list.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            lsv_tata_list.setOnItemClickListener(this);
            changeViewInFunctionOf(tataArrayList.get(0));
        }
        if (tataArrayList.size() > 1) {
            mLayout.setTouchEnabled(true);

            if (adapter != null)
                adapter.notifyDataSetChanged();
            if (mLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED) && tata.getSerialNumber().equals(tataAdded.getSerialNumber())) {
                changeViewInFunctionOf(tataArrayList.get(0));
            }
        }

    }

    @Override
    public void onRemoveAllTata() {
        if (adapter != null)
            adapter.notifyDataSetChanged();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("TATA", "onItemClicked " + position);
        tata = tataArrayList.get(position);
        changeViewInFunctionOf(tata);
        if (tata.getDeviceType() != DeviceType.TATA_TNG_PAD.getValue() && tata.getTag() == null) {
            showTrackisafeBackground(tata.getTrackisafe() != null && (tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0));
        } else {
            showTataTagBackground((tata.getCurrentAlert() == null || tata.getCurrentAlert().getAlertCode() <= 0));

        }
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mLayout.setTouchEnabled(true);
        selected = position;
    }

    /**
     * Looks the title views up on each call, then switches the panel title between the given
     * message with the error icon and the default title without it.
     */
    public void showErrorInList(boolean show, String message) {

        title_menu = mLayout.findViewById(R.id.tata_list_title);
        error_title_icon = mLayout.findViewById(R.id.icon_list_error);
        if (show) {
            title_menu.setText(message);
            error_title_icon.setVisibility(View.VISIBLE);
        } else {
            title_menu.setText(getString(R.string.yourtata));
            error_title_icon.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes only the given device's map entry: an invalid contact list stores 1 even when the
     * subscription is also missing, a missing required subscription alone stores 2, and otherwise
     * the entry is removed. For example, both problems give 1 here, where the list pass in
     * updateTataStatus stored 3. The title then shows an error when any device has an entry, and
     * the flags are copied onto list entries with the same serial.
     */
    public void recalculateTataInerror(Tata tata) {
        int tataError = 0;
        if (tataInError != null) {
            tataError = tataInError.size();
        }

        if (tata.hasInvalidContactList()) {
            if (!tataInError.containsKey(tata.getSerialNumber())) {
                tataInError.put(tata.getSerialNumber(), 1);
            } else {
                tataInError.put(tata.getSerialNumber(), 1);

            }
        } else {
            tataInError.remove(tata.getSerialNumber());
            if ((tata.getSubscriptionRequired() && !tata.hasValidSubscription())) {
                if (!tataInError.containsKey(tata.getSerialNumber())) {
                    tataInError.put(tata.getSerialNumber(), 2);
                } else {
                    tataInError.put(tata.getSerialNumber(), 2);

                }
            } else {
                tataInError.remove(tata.getSerialNumber());

            }
        }
        if (tataInError.size() > 0) {
            showErrorInList(true, getString(R.string.tatalist_genericerror));
        } else {
            showErrorInList(false, null);
        }
        for (Tata t : tataArrayList) {
            if (t.getSerialNumber().equals(tata.getSerialNumber())) {
                t.setHasInvalidContactList(tata.hasInvalidContactList() ? 1 : 0);
                t.setSubscriptionRequired(tata.getSubscriptionRequired() ? 1 : 0);
                t.setHasValidSubscription(tata.hasValidSubscription() ? 1 : 0);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Stops the timer, so its thread leaves the loop after the current sleep.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        stopTimer();
    }
}
