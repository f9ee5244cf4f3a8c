/*
 * Finds the user's paired baggage tags and shows how near each one is: a device list next to a
 * solar view with one planet per tag. On resume, control passes from the location permission check
 * to a location request, then to a Bluetooth check, then to a server call (dispatch 21). The
 * server reply arrives in handleMessage and builds the list. Showing the list starts a background
 * seek job or service. That job's broadcasts, caught by seekReceiver, then move the planets and
 * show the raw signal. The device and scan lists and the seeking, weighing and search-round flags
 * live on the application instance, so they outlive this screen.
 */
package com.zalvinia.inweigh.view.home;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.adapter.DeviceListAdapter;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomInweighApplication;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.JobIds;
import com.zalvinia.inweigh.common.LocationHelper;
import com.zalvinia.inweigh.common.ProgressView;
import com.zalvinia.inweigh.common.SolarView;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.listeners.SelectionListener;
import com.zalvinia.inweigh.model.Baggage;
import com.zalvinia.inweigh.model.PairedDevice;
import com.zalvinia.inweigh.services.BluetoothSeekJobService;
import com.zalvinia.inweigh.services.BluetoothSeekService;
import com.zalvinia.inweigh.view.InweighBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TrackBaggageActivity extends InweighBaseActivity implements Handler.Callback, LocationHelper.Callback {

    private RecyclerView recyclerView;
    private RelativeLayout retryContainer;
    private CustomTextView errorText;
    private ProgressView progressView;
    private Toolbar toolbar;
    private SolarView solarView;
    private CustomTextView deviceMessage, dbmText;
    private CustomButton retryButton;
    private DeviceListAdapter adapter;
    /**
     * Same list object the application holds; it is cleared in onCreate and filled only by a code
     * 22 reply, so every other screen that reads it sees the same entries.
     */
    private ArrayList<PairedDevice> baggages;
    /**
     * Scan results held by the application; read only when a row is tapped, to find that device's
     * last signal strength.
     */
    private ArrayList<Baggage> scanResults;
    private WebServiceClient apiClient;
    /**
     * One map per tag with keys planetDistance, planetPos and planetId, built once by
     * updatePlanets(false) and handed to the solar view.
     */
    private ArrayList<HashMap<String, String>> planetList;
    private LocationHelper locationHelper;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * whose code differs.
     */
    private int permissionRequestCode = 886;
    /**
     * bluetoothRequested stops a second enable-Bluetooth prompt while one is open; wasSeeking
     * records whether seeking was already running before this screen opened.
     */
    private boolean bluetoothRequested, wasSeeking;
    private final int bluetoothRequestCode = 62;
    /**
     * Set only by startSeekService on newer platforms; stopSeekService cancels jobs only when both
     * it and seekJobComponent are set.
     */
    private JobInfo seekJobInfo;
    private JobScheduler jobScheduler;
    private ComponentName seekJobComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_baggage);
        trackScreen(this.getClass().getSimpleName());
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.rvTrackBaggage);
        solarView = findViewById(R.id.svTrackBaggage);
        retryContainer = findViewById(R.id.rlRetryContainer);
        errorText = findViewById(R.id.tvErrorText);
        dbmText = findViewById(R.id.tvDBM);
        deviceMessage = findViewById(R.id.tvDeviceMsg);
        retryButton = findViewById(R.id.btnRetry);
        progressView = findViewById(R.id.pb_loader);
        toolbar.setTitle(R.string.str_track_baggage);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.BLACK);
        setSupportActionBar(toolbar);
        Drawable upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black);
        if (upArrow != null) {
            upArrow.setColorFilter(this.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //call system back
                onBackPressed();
            }
        });

        if ("https://staging.baggage-service.example/".contains("inweigh_dev"))
            dbmText.setVisibility(View.VISIBLE);
        locationHelper = new LocationHelper(this);
        // Both lists are the application's own instances, so clearing baggages here drops tags
        // left over from an earlier visit, and the first code 22 reply refills it.
        baggages = CustomInweighApplication.getApplicationInstance().getDevices();
        scanResults = CustomInweighApplication.getApplicationInstance().getEntries();
        baggages.clear();
        planetList = new ArrayList<>();
        apiClient = new WebServiceClient(this);
        // The Handler runs on this thread with this activity as its callback, so server results
        // reach handleMessage on the UI thread.
        apiClient.addHandler(new Handler(this));
        solarView.setSolarCount(4);
        solarView.setSolarMaxDist(200);
        // Search round is reset to 0 so the seek job starts a fresh round count for this screen.
        CustomInweighApplication.getApplicationInstance().setWeighingActive(true);
        CustomInweighApplication.getApplicationInstance().setSearchRound(0);
        // Snapshot taken before this screen can start seeking; onPause and onStop compare against
        // it so they only undo seeking that this screen began.
        wasSeeking = CustomInweighApplication.getApplicationInstance().isSeeking();
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the error and content views and shows the spinner while the fetch is
                // repeated; handleMessage then shows either the list or the message again.
                retryContainer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                solarView.setVisibility(View.GONE);
                deviceMessage.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                fetchDevices();
            }
        });
    }

    private void fetchDevices() {
        CommonUtils.getInstance().hideKeyboardFromFocus(this);
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        // Adds the stored user id and a false progress-bar flag to the common device params before
        // sending request 21; the reply comes back as message 22, or 23/-1 on failure.
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        params.put("is_progressbar_require", "false");
        apiClient.dispatch(21, params, null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 22:
                // Fills the shared list only when it is empty, so a repeated reply or an earlier
                // fill is never appended twice.
                if (baggages.isEmpty()) {
                    ArrayList<PairedDevice> pairedDevices = (ArrayList<PairedDevice>) msg.obj;
                    baggages.addAll(pairedDevices);
                }
                showDeviceList();
                return false;

            case -1:
            case 23:
                // Retry is offered only when the text matches neither the "no devices" nor the "no
                // records" string, ignoring case; an empty result is final and a server or network
                // message can be retried.
                showMessage(String.valueOf(msg.obj), !String.valueOf(msg.obj).equalsIgnoreCase(getString(R.string.no_devices_found))
                        && !String.valueOf(msg.obj).equalsIgnoreCase(getString(R.string.msg_no_records_found)));
                return false;
            default:
                return false;
        }
    }

    private void showDeviceList() {
        // 1. Skip if the adapter is already initialized; seeking starts again all the same
        if (adapter != null) {
            ensureSeekRunning();
            return;
        }
        // Must run before the adapter exists: it fills planetList from baggages, and the adapter
        // != null guard above keeps it from ever running twice.
        updatePlanets(false);
        adapter = new DeviceListAdapter(this, baggages, new SelectionListener() {
            @Override
            public void onSelected(int position) {
                // 1. Get device rssi from scan results
                int rssi = 0;
                // The loop does not break, so if several scan entries share the address the last
                // one wins; with no match rssi stays 0 and the tag is placed at distance 0.
                for (int i = 0; i < scanResults.size(); i++) {
                    if (baggages.get(position).getMacAddress().equals(scanResults.get(i).getDevice().getAddress())) {
                        rssi = scanResults.get(i).getRssi();
                    }
                }
                // Signal strength is negative, so it is made positive to give a planet position;
                // for example rssi -67 gives dist 67, stored as the position string "67".
                int dist = rssi < 0 ? rssi * -1 : rssi;
                // 2. Update selected device distance
                baggages.get(position).setDistance("");
                baggages.get(position).setPosition(String.valueOf(dist));
                // getId and the new position are then parsed with Integer.parseInt, so a tag id
                // that is not a numeric string throws here.
                updatePlanets(true);
                // 3. Update solar view with the selected device
                solarView.placePlanet(Integer.parseInt(baggages.get(position).getId()),
                        Integer.parseInt(baggages.get(position).getPosition()), true);
                // 4. Update device list adapter
                for (int i = 0; i < baggages.size(); i++) {
                    // Exactly one row ends up selected, the tapped one, and the adapter redraws
                    // from these flags.
                    if (i == position) {
                        baggages.get(i).setSelected(true);
                    } else {
                        baggages.get(i).setSelected(false);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Animation is turned off once real tags are shown; the update_ui broadcast also turns it
        // off.
        solarView.setAnim(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        retryContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        solarView.setVisibility(View.VISIBLE);
        deviceMessage.setVisibility(View.GONE);
        // Starts the seek job or service only if the application's seeking flag is false.
        ensureSeekRunning();
        adapter.notifyDataSetChanged();
    }

    private void updatePlanets(boolean update) {
        if (update) {
            solarView.updatePlanetPositions(planetList);
        } else {
            // A null distance becomes "--" and a null position "-1", so the solar view always gets
            // a string for every tag.
            for (int i = 0; i < baggages.size(); i++) {
                HashMap<String, String> planet = new HashMap<>();
                planet.put("planetDistance", baggages.get(i).getDistance() == null ?
                        "--" : baggages.get(i).getDistance());
                planet.put("planetPos", baggages.get(i).getPosition() == null ?
                        "-1" : baggages.get(i).getPosition());
                planet.put("planetId", baggages.get(i).getId());
                planetList.add(planet);
            }
            solarView.setPlanets(planetList);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of the enable-Bluetooth prompt; the flag is cleared so checkBluetoothAndLoad
            // may prompt again later.
            case bluetoothRequestCode:
                bluetoothRequested = false;
                if (resultCode == RESULT_OK) {
                    CustomInweighApplication.getApplicationInstance().setStartupDone(true);
                    if (baggages != null && !baggages.isEmpty()) {
                        showDeviceList();
                    } else {
                        fetchDevices();
                    }
                } else {
                    // Refusing Bluetooth closes the screen, because tracking cannot run without
                    // it.
                    finish();
                }
                break;
            // OK re-runs the Bluetooth check and load, and a cancel leaves the screen; any other
            // result code does nothing.
            case 654:
                switch (resultCode) {
                    case RESULT_OK:
                        checkBluetoothAndLoad();
                        break;
                    case RESULT_CANCELED:
                        //user exit, close activity
                        onBackPressed();
                        break;
                }
                break;
        }
    }

    private void checkBluetoothAndLoad() {
        // 1. Check bluetooth is enabled or not
        if (!CommonUtils.getInstance().isBluetoothLeEnabled(this)) {
            // 2. Check if bluetooth is already requested or not
            if (bluetoothRequested) {
                return;
            }

            // 3. Request bluetooth if required
            bluetoothRequested = true;
            // ACTION_REQUEST_ENABLE shows the system dialog, and its answer comes back to
            // onActivityResult under bluetoothRequestCode.
            Intent requestBluetooth =
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(requestBluetooth, bluetoothRequestCode);
        } else {
            // With Bluetooth on, tags already loaded go straight to the list; otherwise they are
            // fetched from the server first.
            bluetoothRequested = false;
            if (baggages != null && !baggages.isEmpty()) {
                showDeviceList();
            } else {
                fetchDevices();
            }
        }
    }

    private void showMessage(String message, boolean showRetry) {
        errorText.setText(message);
        // Retry is hidden for final messages such as an empty device list; see handleMessage.
        if (showRetry) {
            retryButton.setVisibility(View.VISIBLE);
        } else {
            retryButton.setVisibility(View.GONE);
        }
        retryContainer.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        solarView.setVisibility(View.GONE);
        deviceMessage.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // An empty result means the request was interrupted, so the permission is asked for
            // again.
            if (grantResults.length <= 0) {
                requestFineLocationPermission();
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationAndScan();
                UserPreferences.getInstance().setLocationPermission(true);
            } else {
                onBackPressed();
            }
        }
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
    }

    private void requestFineLocationPermission() {
        // The rationale answer is not used; the request is always made, asking for both fine and
        // coarse location.
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
        requestLocationPermission();
    }

    private boolean hasLocationPermission() {
        // Only coarse location is tested; checkLocationAndScan shows the explanation dialog when
        // this returns false.
        return (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private void checkLocationAndScan() {
        // 1. Check location permission
        if (!hasLocationPermission()) {
            // Not now leaves the screen, and OK starts the system permission request, whose answer
            // arrives in onRequestPermissionsResult.
            CommonUtils.getInstance().showAlertDialogByResId(this, R.string.str_location_alert, R.string.msg_location_desc,
                    R.string.str_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestFineLocationPermission();
                        }
                    }, R.string.str_not_now, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBackPressed();
                        }
                    });
        } else {
            // The helper answers through onLocationResult, with this activity set as callback and
            // request type 1.
            locationHelper.requestLocation();
            locationHelper.setCallback(this);
            locationHelper.setRequestType(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Three paths: tags loaded and Bluetooth on shows the list; seeking already running with
        // Bluetooth on fetches again; anything else starts the full location, Bluetooth and fetch
        // chain.
        if (baggages != null && !baggages.isEmpty()
                && CommonUtils.getInstance().isBluetoothLeEnabled(this)) {
            showDeviceList();
        } else if (CustomInweighApplication.getApplicationInstance().isSeeking() &&
                CommonUtils.getInstance().isBluetoothLeEnabled(this)) {
            fetchDevices();
        } else {
            checkLocationAndScan();
        }
        CustomInweighApplication.getApplicationInstance().setWeighingActive(true);
        // Registered here and unregistered in onPause, so broadcasts are only handled while the
        // screen is in the foreground.
        registerReceiver(seekReceiver, createActionFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Seeking is switched off only if this screen turned it on, leaving a seek started
        // elsewhere running.
        if (CustomInweighApplication.getApplicationInstance().isSeeking() && !wasSeeking) {
            CustomInweighApplication.getApplicationInstance().setSeeking(false);
        }
        CustomInweighApplication.getApplicationInstance().setWeighingActive(false);
        // Pairs with the register in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay matched.
        unregisterReceiver(seekReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The job or service is stopped only when seeking was not already running at onCreate.
        if (!wasSeeking) {
            stopSeekService();
        }
    }

    /**
     * Each action name here needs a matching case in seekReceiver; an action not added here never
     * reaches it.
     */
    private IntentFilter createActionFilter() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("track_baggage_bluetooth_off");
        iFilter.addAction("track_baggage_device_not_found");
        iFilter.addAction("track_baggage_error_unknown");
        iFilter.addAction("track_baggage_found_device");
        iFilter.addAction("track_baggage_not_found");
        iFilter.addAction("track_baggage_notify_adapter");
        iFilter.addAction("track_baggage_update_ui");
        return iFilter;
    }

    private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped when isWindowShown reports false, so no dialog is built for a
            // hidden window.
            if (intent.getAction() == null || !TrackBaggageActivity.this.isWindowShown()) {
                return;
            } else {
                switch (intent.getAction()) {
                    // Accepted by the filter but ignored here.
                    case "track_baggage_device_not_found":
                        break;
                    case "track_baggage_bluetooth_off":
                        // 1. Show bluetooth not enabled dialog
                        CommonUtils.getInstance().showAlertDialog(TrackBaggageActivity.this,
                                getString(R.string.str_bluetooth_alert),
                                getString(R.string.msg_turn_on_bluetooth_track_baggage),
                                getString(R.string.str_turn_on), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        checkLocationAndScan();
                                    }
                                }, getString(R.string.cancel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        TrackBaggageActivity.this.finish();
                                    }
                                });
                        break;
                    case "track_baggage_error_unknown":
                        // 1. Show unknown error dialog
                        CommonUtils.getInstance().showAlertDialog(TrackBaggageActivity.this,
                                getString(R.string.str_bluetooth_alert),
                                getString(R.string.msg_something_went_wrong_in_bluetooth),
                                getString(R.string.str_retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        checkLocationAndScan();
                                    }
                                }, getString(R.string.str_cancel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        TrackBaggageActivity.this.finish();
                                    }
                                });
                        break;
                    case "track_baggage_not_found":
                        // 1. Show baggage not found dialog
                        CommonUtils.getInstance().showAlertDialog(TrackBaggageActivity.this,
                                getString(R.string.str_bluetooth_alert),
                                getString(R.string.msg_unable_find_baggage),
                                getString(R.string.str_retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Retry resets the search round to 0 before scanning
                                        // again, so the seek job counts rounds from the start.
                                        CustomInweighApplication.getApplicationInstance().setSearchRound(0);
                                        checkLocationAndScan();
                                    }
                                }, getString(R.string.str_cancel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        TrackBaggageActivity.this.finish();
                                    }
                                });
                        break;
                    case "track_baggage_found_device":
                        // 1. Check if bundle is null or not
                        if (intent.getExtras() == null) {
                            return;
                        }

                        // 2. Fetch device rssi from bundle
                        int devId = intent.getIntExtra("track_baggage_id", -1);
                        // A missing id or meter extra defaults to -1.
                        int rssi = intent.getIntExtra("track_baggage_meter", -1);
                        boolean selected = intent.getBooleanExtra("track_baggage_is_select", false);

                        // 3. Update selected device distance
                        solarView.placePlanet(devId, rssi, selected);
                        // The signal value is shown as given, without the sign flip done on tap;
                        // for example -58 shows "-58" here and "-58 dbm" below.
                        solarView.setPrimaryText(String.valueOf(rssi));

                        // 4. Show the raw signal value
                        dbmText.setText(String.format(Locale.getDefault(),
                                "%d dbm", rssi));
                        break;
                    case "track_baggage_notify_adapter":
                        // 1. Notify changes to adapter
                        if (adapter != null) {
                            // The adapter is null until the first device list is shown, so early
                            // broadcasts are skipped.
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case "track_baggage_update_ui":
                        // 1. Update user interface
                        solarView.setVisibility(View.VISIBLE);
                        // Shows the solar view in place of the device message once the seek job
                        // reports progress.
                        deviceMessage.setVisibility(View.GONE);
                        solarView.setAnim(false);
                        break;
                }
            }
        }
    };

    private void ensureSeekRunning() {
        // Does nothing while seeking is on; otherwise it resets the round, marks weighing active,
        // clears baggage tracking and starts the job or service.
        if (!CustomInweighApplication.getApplicationInstance().isSeeking()) {
            CustomInweighApplication.getApplicationInstance().setSearchRound(0);
            CustomInweighApplication.getApplicationInstance().setWeighingActive(true);
            CustomInweighApplication.getApplicationInstance().setBaggageTracking(false);
            startSeekService();
        }
    }

    private void startSeekService() {
        seekJobComponent = new ComponentName(this, BluetoothSeekJobService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An override deadline of 0 lets the job run as soon as the scheduler can, with no
            // other conditions set.
            seekJobInfo = new JobInfo.Builder(JobIds.defaultCode,
                    seekJobComponent).setOverrideDeadline(0).build();
            jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // With no scheduler service, no job is started and the fields set above stay in place.
            if (jobScheduler == null) return;
            jobScheduler.schedule(seekJobInfo);
        } else {
            startService(new Intent(this, BluetoothSeekService.class));
        }
    }

    private void stopSeekService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler == null) return;
            if (seekJobComponent != null && seekJobInfo != null) {
                // cancelAll cancels every job this app has scheduled, not only the seek job.
                jobScheduler.cancelAll();
            }
        } else {
            stopService(new Intent(this, BluetoothSeekService.class));
        }
    }

    @Override
    public void onLocationResult(boolean updated, int type) {
        // For these two type values the location dialog is shown, and OK runs the permission and
        // location check again; any other type moves on to the Bluetooth check.
        if (565 == type || 454 == type) {
            // 1. Ask the user to allow location access
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.getInstance().showAlertDialogByResId(TrackBaggageActivity.this,
                            R.string.str_location_alert, R.string.msg_location_desc,
                            R.string.str_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // 2.  Check location permission
                                    checkLocationAndScan();
                                }
                            }, R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onBackPressed();
                                }
                            });
                }
            });
        } else {
            // Location is settled, so the next step is the Bluetooth check, followed by the list
            // or a server fetch.
            checkBluetoothAndLoad();
        }
    }
}
