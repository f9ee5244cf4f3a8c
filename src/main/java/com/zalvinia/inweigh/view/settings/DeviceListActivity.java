/*
 * Shows the user's paired devices fetched from the server and marks which of them are currently
 * seen over Bluetooth. onCreate sends the list request through WebServiceClient, and its replies
 * come back to handleMessage. A successful reply replaces the list, sets every entry's status to
 * "2" and starts a scan. The scan listener and the broadcast receiver both set matching entries to
 * "1" by address, while a Bluetooth state broadcast can reset them all to "2" or restart the scan.
 * Opening an entry or the add screen and getting an OK result back reloads the list.
 */
package com.zalvinia.inweigh.view.settings;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.adapter.DeviceListAdapter;
import com.zalvinia.inweigh.listeners.BleScanListener;
import com.zalvinia.inweigh.listeners.SelectionListener;
import com.zalvinia.inweigh.common.BluetoothScanner;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomButton;
import com.zalvinia.inweigh.common.CustomTextView;
import com.zalvinia.inweigh.common.ProgressView;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.model.Baggage;
import com.zalvinia.inweigh.model.PairedDevice;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.view.InweighBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceListActivity extends InweighBaseActivity implements Handler.Callback {

    private RelativeLayout retryContainer;
    private CustomButton retryButton;
    private CustomTextView errorText;
    private RecyclerView deviceList;
    private DeviceListAdapter deviceAdapter;
    private ArrayList<PairedDevice> devices;
    private Toolbar toolbar;
    /**
     * Starts as the adapter state in onCreate; afterwards only the state broadcast changes this.
     * setScanning does nothing while it is false.
     */
    private boolean bluetoothOn = false;
    private WebServiceClient requestManager;
    private BluetoothScanner scanner;
    private ProgressView loader;
    /**
     * Registered in onResume and unregistered in onPause, so state changes and found devices reach
     * the list only while the screen is in the foreground. The filter from createIntentFilter
     * admits only the two actions tested here.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("bluetooth.broadcast.states")) {
                // A missing extra yields -1, which falls to the default branch and changes
                // nothing.
                int bluetoothState = intent.getIntExtra("bluetooth_status", -1);
                switch (bluetoothState) {
                    case 15:

                        // Clearing the flag makes later setScanning calls do nothing until state
                        // 10 arrives, including the stop in onBackPressed. Every loaded entry is
                        // set to "2", and the adapter is redrawn if it exists yet.
                        bluetoothOn = false;
                        if (devices != null) {
                            for (int index = 0; index < devices.size(); index++) {
                                devices.get(index).setStatus("2");
                            }
                            if (deviceAdapter != null)
                                deviceAdapter.notifyDataSetChanged();
                        }

                        break;

                    case 10:
                        // The flag is set before the call because setScanning checks it; the call
                        // also needs isBluetoothLeEnabled to report true.
                        bluetoothOn = true;
                        setScanning(true);
                        break;

                    default:
                        break;
                }
            } else if (intent.getAction().equals("bluetooth_device_found")) {
                Bundle bundle = intent.getExtras();
                BluetoothDevice bluetoothDevice = bundle.getParcelable("bluetooth_new_devices");
                // Only devices with a non-empty name equal to R.string.ble_device_name are
                // considered; a device with a null or empty name is ignored.
                if (bluetoothDevice != null && devices != null && bluetoothDevice.getName() != null &&
                        !bluetoothDevice.getName().isEmpty() &&
                        bluetoothDevice.getName().equals(getString(R.string.ble_device_name))) {
                    // The loop does not stop at the first hit, so every entry sharing the address
                    // is set to "1"; entries with no match keep their status.
                    for (int index = 0; index < devices.size(); index++) {
                        if (bluetoothDevice.getAddress().equals(devices.get(index).getAddress())) {
                            devices.get(index).setStatus("1");
                        }
                    }
                    if (deviceAdapter != null)
                        deviceAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        trackScreen(getClass().getSimpleName());
        deviceList = findViewById(R.id.rvDeviceList);
        retryContainer = findViewById(R.id.rlRetryContainer);
        errorText = findViewById(R.id.tvErrorText);
        retryButton = findViewById(R.id.btnRetry);
        loader = findViewById(R.id.pb_loader);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.str_paired_devices);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.BLACK);
        setSupportActionBar(toolbar);

        // If the drawable cannot be loaded, the default up indicator stays, untinted.
        Drawable backarrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black);
        if (backarrow != null) {
            backarrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backarrow);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar arrow goes through onBackPressed, so the scan is stopped and RESULT_OK is
        // set just as with the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The list exists before any reply arrives, so handleMessage can clear it and both
        // receivers can iterate it.
        devices = new ArrayList<>();
        bluetoothOn = CommonUtils.getInstance().isBluetoothLeEnabled(this);
        requestManager = new WebServiceClient(this);
        // The Handler is created on the main thread, so handleMessage runs there and can touch the
        // views directly.
        requestManager.addHandler(new Handler(this));
        loadDevices();

        // Retry hides both the error panel and the list and shows the loader until the next reply
        // replaces it.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryContainer.setVisibility(View.GONE);
                deviceList.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);
                loadDevices();
            }
        });
    }

    /**
     * Builds the request from the shared device parameters plus the stored user id and an
     * is_progressbar_require flag of "false", while this screen shows its own loader view. It then
     * dispatches the request under code 21.
     */
    private void loadDevices() {
        CommonUtils.getInstance().hideKeyboardFromFocus(this);
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(this);
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        params.put("is_progressbar_require","false");

        requestManager.dispatch(21, params, null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 22:
                devices.clear();
                // The reply object is cast unchecked to a list of PairedDevice and replaces the
                // field; the old list was cleared just before.
                devices = (ArrayList<PairedDevice>) msg.obj;
                for (PairedDevice device : devices) device.setStatus("2");
                // A new adapter is built for each reply. The click listener reads the devices
                // field at click time, so it always indexes the current list.
                deviceAdapter = new DeviceListAdapter(this, devices, new SelectionListener() {
                    @Override
                    public void onSelected(int position) {
                        Intent intent = new Intent(DeviceListActivity.this, DeviceInfoDialog.class);
                        intent.putExtra("id", devices.get(position).getId());
                        intent.putExtra("name", devices.get(position).getName());
                        intent.putExtra("address", devices.get(position).getAddress());
                        intent.putExtra("last_paired", devices.get(position).getLastPaired());
                        intent.putExtra("percentage", devices.get(position).getPercentage());
                        intent.putExtra("status", devices.get(position).getStatus());
                        intent.putExtra("current_device", devices.get(position).getCurrentDevice());
                        // Request code 63 makes onActivityResult reload the list when the dialog
                        // returns RESULT_OK.
                        startActivityForResult(intent, 63);
                    }
                });
                deviceList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                deviceList.setAdapter(deviceAdapter);

                retryContainer.setVisibility(View.GONE);
                loader.setVisibility(View.GONE);
                deviceList.setVisibility(View.VISIBLE);

                // A scan starts only after the list is shown, so found devices can mark loaded
                // entries, which start as not seen. It does nothing while Bluetooth is off.
                setScanning(true);
                break;

            case -1:
            case 23:

                // String.valueOf turns a null payload into the text "null", which showMessage then
                // displays with Retry visible.
                String errorMsg = String.valueOf(msg.obj);
                showMessage(errorMsg);
                break;
        }
        return false;
    }

    private void showMessage(String errorMsg) {
        // Retry stays hidden when the message equals either not-found string, ignoring case.
        // Otherwise it is shown.
        if (errorMsg.equalsIgnoreCase(getString(R.string.no_devices_found)) ||
                errorMsg.equalsIgnoreCase(getString(R.string.result_not_found))) {
            retryButton.setVisibility(View.GONE);
        } else {
            retryButton.setVisibility(View.VISIBLE);
        }

        errorText.setText(errorMsg);

        retryContainer.setVisibility(View.VISIBLE);
        deviceList.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_import, menu);
        // The import menu is reused, and its add item is given the add-device title;
        // onOptionsItemSelected checks the same id.
        MenuItem item = menu.findItem(R.id.menuAddItinerary);
        item.setTitle(R.string.str_add_device);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuAddItinerary) {
            startActivityForResult(new Intent(DeviceListActivity.this, AddDeviceActivity.class), 75);
        }
        // Returns true for every item, so the base activity's handling is never called for any of
        // them.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result from the device dialog (63) or the add screen (75) reloads. Any other
        // result leaves the current list and statuses in place.
        if ((requestCode == 63 || requestCode == 75) && resultCode == Activity.RESULT_OK) {
            retryContainer.setVisibility(View.GONE);
            deviceList.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
            loadDevices();
        }
    }

    @Override
    public void onBackPressed() {
        // The scan is stopped first, and the caller always gets RESULT_OK with an empty intent.
        setScanning(false);
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("bluetooth.broadcast.states");
        filter.addAction("bluetooth_device_found");
        return filter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(bluetoothReceiver, createIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bluetoothReceiver);
    }

    /**
     * The scanner reports only devices named R.string.ble_device_name; each marks the entries with
     * its address as visible.
     */
    private BleScanListener scanListener = new BleScanListener() {
        @Override
        public void onDeviceFound(Baggage found) {
            // devices is never null here because onCreate creates it before any scan can start.
            // The adapter is redrawn once after the loop, and only if it has been built.
            for (int index = 0; index < devices.size(); index++) {
                if (found.getDevice().getAddress().equals(devices.get(index).getAddress())) {
                    devices.get(index).setStatus("1");
                }
            }
            if (deviceAdapter != null)
                deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onStatusChanged(int status) {
        }

        @Override
        public void onScanFinished(int flag) {
        }
    };

    // Starts or stops the scan, only while Bluetooth is on and supported
    private void setScanning(boolean start) {
        if (CommonUtils.getInstance().isBluetoothLeEnabled(this) && bluetoothOn) {
            // The scanner is built once with scanListener and reused for every later start and
            // stop.
            if (scanner == null) {
                scanner = new BluetoothScanner(this, scanListener);
            }
            if (start) {
                scanner.startScan();
            } else {
                scanner.stopScan();
            }
        }
    }
}
