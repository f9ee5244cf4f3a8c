/*
 * Runs one Bluetooth LE scan as an activity and returns the devices found as its result. onCreate
 * checks for BLE support, then either starts scanning or goes through ensureBluetoothEnabled,
 * which may ask the user to switch Bluetooth on; onActivityResult and the adapter-state receiver
 * carry on from there. Devices from onDeviceFound are kept once per address, and finishWithResult
 * packs the list under "scanList", sets the result code, stops scanning and closes the activity.
 * onPause and onResume stop and restart a running scan and hold the state receiver only while in
 * the foreground.
 */
package com.zalvinia.inweigh.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.model.Baggage;
import com.zalvinia.inweigh.listeners.BleScanListener;

import java.util.ArrayList;

public class BLEDeviceScanner extends AppCompatActivity implements BleScanListener {
    /**
     * Request code of the enable-Bluetooth prompt; onActivityResult acts only on a result carrying
     * it.
     */
    private final int requestCode = 1;
    private BluetoothScanner scanController;
    /**
     * Devices found so far, unique by address; returned under "scanList" even when empty.
     */
    private ArrayList<Baggage> devices = new ArrayList<>();
    /**
     * Set while the enable prompt is open so a second call to ensureBluetoothEnabled does not open
     * another one; cleared when its result arrives.
     */
    private boolean enableRequested = false;

    private boolean bluetoothOn;
    /**
     * Whether a scan runs, and whether onPause stopped one that onResume starts again.
     */
    private boolean scanning, scanPaused;
    /**
     * Registered only between onResume and onPause. Bluetooth switching off ends the activity with
     * 7382, and switching on re-runs checkBluetoothState to start the scan.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // The turning-on and turning-off states are ignored.
                if (state == BluetoothAdapter.STATE_OFF) {
                    finishWithResult(7382);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    bluetoothOn = false;
                    checkBluetoothState();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.error_layout);
        // The layout's own loader is hidden, and the CommonUtils progress indicator shows instead
        // until finishWithResult dismisses it.
        findViewById(R.id.pb_loader).setVisibility(View.GONE);

        CommonUtils.getInstance().showProgress(this);

        scanController = new BluetoothScanner(this, this);
        scanController.setScanPeriod(10 * 1000L);
        scanController.setAutoConnect(false);

        // Cancelled stays the result whenever the activity closes without passing through
        // finishWithResult.
        setResult(RESULT_CANCELED);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finishWithResult(7384);
            return;
        }

        bluetoothOn = false;
        checkBluetoothState();
    }

    private void checkBluetoothState() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
            setScanning(true);
        else
            ensureBluetoothEnabled();
    }

    private void ensureBluetoothEnabled() {
        if (!CommonUtils.getInstance().isBluetoothLeEnabled(BLEDeviceScanner.this)) {
            // A prompt already shown is not repeated; its answer arrives in onActivityResult.
            if (enableRequested) return;

            enableRequested = true;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
            return;
        }

        enableRequested = false;
        setScanning(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == this.requestCode) {
            enableRequested = false;
            // Acceptance marks startup done and starts the scan; refusal ends with 7382, as when
            // Bluetooth switches off.
            if (resultCode == RESULT_OK) {
                CustomInweighApplication.getApplicationInstance().setStartupDone(true);
                setScanning(true);
            } else
                finishWithResult(7382);
        }
    }

    /**
     * Status 7385 becomes 7383 when no devices were collected and 7381 otherwise, so a scan ending
     * with 7385 and two devices returns 7381; every other status passes through unchanged.
     */
    private void finishWithResult(int status) {
        CommonUtils.getInstance().dismissProgress();

        Intent resultIntent = new Intent();
        resultIntent.putParcelableArrayListExtra("scanList", devices);

        if (status == 7385)
            status = devices.isEmpty() ? 7383 : 7381;

        setResult(status, resultIntent);

        setScanning(false);
        finish();
    }

    @Override
    protected void onPause() {
        // Scanning stops whenever the activity leaves the foreground, and a stopped scan starts
        // again, for a full period, in onResume.
        scanPaused = scanning;
        setScanning(false);

        super.onPause();

        unregisterReceiver(stateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(stateReceiver, createStateFilter());
        // Restarts only if a scan was running when onPause last ran.
        if (scanPaused) setScanning(true);
    }

    private IntentFilter createStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return filter;
    }

    /**
     * Linear search comparing getAddress strings, so a device reported again in the same scan is
     * matched.
     */
    private boolean containsDevice(Baggage device) {
        if (devices == null || device == null) return false;

        for (int i = 0; i < devices.size(); i++)
            if (devices.get(i).getAddress().equals(device.getAddress()))
                return true;

        return false;
    }

    /**
     * While BLE is reported disabled this returns without touching scanning or the scanner;
     * otherwise it records the state and starts or stops the scan.
     */
    private void setScanning(boolean state) {
        if (!CommonUtils.getInstance().isBluetoothLeEnabled(this)) return;

        scanning = state;
        if (state)
            scanController.startScan();
        else
            scanController.stopScan();
    }

    @Override
    public void onDeviceFound(Baggage device) {
            // The first report of an address is kept; later reports of it are dropped.
            if (!containsDevice(device)) devices.add(device);
    }

    @Override
    public void onScanFinished(int status) {
        // The scanner's status becomes the result code, after the 7385 mapping.
        finishWithResult(status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {}

    @Override
    public void onStatusChanged(int status) {}
}
