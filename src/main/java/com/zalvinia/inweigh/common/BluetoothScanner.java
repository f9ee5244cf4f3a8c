/*
 * Finds the scale over Bluetooth LE, connects to it over GATT and relays scan hits, connection
 * events, characteristic values and error codes to one optional BleScanListener. On API 21 and
 * later it scans with a BluetoothLeScanner, a device-name filter and balanced settings; below that
 * it uses the adapter's older LE scan callback. Each listener call passes through dispatchResult,
 * which picks the method from the kind of object and whether an rssi and a characteristic are
 * present. A scan is bounded by a Handler timeout that can stay open while a ScaleController is
 * busy. connect must come before the read, notification and service methods, which otherwise
 * report 7386.
 */
package com.zalvinia.inweigh.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.listeners.BleScanListener;
import com.zalvinia.inweigh.model.Baggage;
import com.zalvinia.inweigh.view.weigh.ScaleController;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BluetoothScanner {

    /**
     * Stays null when the system has no BluetoothManager; connect then reports 7386, discovery
     * does nothing, and a scan start fails inside setScanning's catch.
     */
    private BluetoothAdapter adapter;
    /**
     * Set on the main looper by connect and cleared by disconnect; the read, notification and
     * service methods test it first.
     */
    private BluetoothGatt gatt;
    private ScanCallback scanCallback;
    private ScanFilter scanFilter;
    private ScanSettings scanSettings;
    /**
     * Fetched on the first setScanning call on API 21 and later, then reused.
     */
    private BluetoothLeScanner leScanner;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private long scanPeriod = 20 * 1000; // default 20 seconds

    private BleScanListener listener;

    private ScaleController weighCallback;

    private Context context;

    /**
     * Address passed to the latest connect that reached connectGatt.
     */
    private String connectedAddress = "";

    /**
     * Turns GATT events into codes: connected 7389, disconnected 7390, discovery success 7391 or
     * failure 7392. Read and changed characteristic values both go out as 7394 together with the
     * characteristic.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                if (BluetoothScanner.this.gatt != null) {
                    // Discovery starts only once the link is up and connect has stored the handle;
                    // the success status is sent right after the request, before discovery
                    // finishes.
                    BluetoothScanner.this.gatt.discoverServices();
                    notifyStatus(7389, true);
                }
            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                try {
                    // Closing here frees the client on any disconnect, whether requested or
                    // dropped by the device; a failing close is swallowed.
                    gatt.close();
                    BluetoothScanner.this.notifyStatus(7390, false);
                } catch (Exception ignored) {

                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyStatus(7391, true);
            }
            else {
                notifyStatus(7392, false);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Rssi -1 with a non-null characteristic makes dispatchResult send this to
                // onCharacteristicRead rather than to a status method.
                dispatchResult(7394, characteristic, -1, true);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications enabled through setNotification arrive here and take the same path as
            // reads.
            dispatchResult(7394, characteristic, -1, true);
        }
    };

    public BluetoothScanner(@NonNull Context context) {
        initialize(context, null);
    }

    public BluetoothScanner(@NonNull Context context, @Nullable BleScanListener listener) {
        initialize(context, listener);
    }

    /**
     * Shared by both constructors; a null listener makes every dispatch a no-op. Without a
     * BluetoothManager it returns early, leaving the adapter, settings, filter and both scan
     * callbacks null.
     */
    private void initialize(@NonNull Context context, @Nullable BleScanListener listener) {
        this.listener = listener;
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return;
        }
        else {
            adapter = bluetoothManager.getAdapter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

                // Uses the same ble_device_name string that dispatchResult compares against, so
                // only that device's advertisements reach the callback.
                scanFilter = new ScanFilter.Builder()
                    .setDeviceName(context.getResources().getString(R.string.ble_device_name))
                        .build();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notifyDevice(result.getDevice(), result.getRssi(), true);
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batch results are not passed on; only single results reach the listener.
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // A scan that fails to start is reported as 7383 through onScanFinished, since
                    // success is false.
                    notifyStatus(7383, false);
                }
            };
        }
        else {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // This path has no filter on the scan itself, so the name check in
                    // dispatchResult is what drops other devices.
                    notifyDevice(device, rssi, true);
                }
            };
        }
    }

    /**
     * Takes effect on the next scan start, because the delay is read when the timeout is posted.
     */
    public void setScanPeriod(long ms) {
        scanPeriod = ms;
    }

    /**
     * Statuses always carry rssi -1 and no characteristic so they reach the status branch of
     * dispatchResult; success true goes to onStatusChanged, false to onScanFinished.
     */
    private void notifyStatus(Object object, boolean success) {
        dispatchResult(object, null, -1, success);
    }

    /**
     * Only BluetoothDevice objects come through here, each with its signal strength.
     */
    private void notifyDevice(Object object, int rssi, boolean success) {
        dispatchResult(object, null, rssi, success);
    }

    /**
     * A BluetoothDevice goes to onDeviceFound only if its name equals the configured one; unnamed
     * devices are dropped. An Integer with rssi -1 and no characteristic is a status for
     * onStatusChanged or onScanFinished. Any other Integer is a characteristic result. With no
     * listener, everything is dropped.
     */
    private void dispatchResult(Object object, BluetoothGattCharacteristic characteristic, int rssi, boolean success) {
        if (listener != null) {
            if (object instanceof BluetoothDevice) {
                // The name must match the resource string exactly, case included.
                if (((BluetoothDevice) object).getName() != null && ((BluetoothDevice) object).getName().equals(context.getString(R.string.ble_device_name))) {
                    listener.onDeviceFound(new Baggage((BluetoothDevice) object, rssi));
                }
            } else if (object instanceof Integer && rssi == -1 && characteristic == null) {
                if (success) {
                    listener.onStatusChanged((Integer) object);
                } else {
                    listener.onScanFinished((Integer) object);
                }
            } else if (object instanceof Integer) {
                listener.onCharacteristicRead(characteristic);
            }
        }
    }

    /**
     * Classic discovery through the adapter, separate from the LE scan; its results arrive as
     * system broadcasts, not through this class's callbacks.
     */
    public void startDiscovery() {
        if (adapter != null) {
            adapter.startDiscovery();
        }
    }

    public void stopDiscovery() {
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    public void startScan() {
        setScanning(true);
    }

    public void stopScan() {
        setScanning(false);
    }

    /**
     * Stops scanning, then disconnects and closes any GATT client; exceptions on the way are
     * swallowed.
     */
    public void release() {
        try {
            setScanning(false);

            if (gatt != null) {
                disconnect();
                closeGatt();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * When true, the timeout stops the scan only under the conditions checked in setScanning's
     * runnables.
     */
    private boolean keepScanning = false;

    public void setKeepScanning(boolean state) {
        keepScanning = state;
    }

    /**
     * Set through setAutoConnect. While false, a keep-scanning scan is never ended by the timeout.
     */
    private boolean autoRestart = true;

    public void setAutoConnect(boolean state) {
        autoRestart = state;
    }

    /**
     * Holds the timeout of the latest scan start. Each start or stop removes it, so only the
     * current scan can be ended by a timeout.
     */
    private Handler timeoutHandler;

    /**
     * Starting also posts a one-shot timeout, replacing the one of an earlier start; stopping
     * removes it. With keepScanning off, it always ends the scan after scanPeriod. With it on, the
     * scan ends only if LE is enabled, a ScaleController is set and it is not busy; otherwise the
     * scan keeps running.
     */
    private void setScanning(final boolean enable) {
        try {
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (leScanner == null) {
                    leScanner = adapter.getBluetoothLeScanner();
                }

                if (enable) {
                    // new Handler() binds to the calling thread's looper, so setScanning must run
                    // on a thread with a Looper; without one the constructor throws, the catch
                    // swallows it and no scan starts.
                    timeoutHandler = new Handler();
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Example with keepScanning on: if the ScaleController is busy when
                            // scanPeriod (20 s by default) runs out, nothing happens and the scan
                            // keeps running with no further timeout posted.
                            if (keepScanning) {
                                if (scanCallback != null && leScanner != null
                                        && CommonUtils.getInstance().isBluetoothLeEnabled(context)
                                        && autoRestart && weighCallback != null && !weighCallback.isBusy()) {
                                    onScanTimeout();
                                }
                            }
                            else {
                                onScanTimeout();
                            }
                        }
                    }, scanPeriod);

                    // The one-element filter list holds the name filter built in initialize.
                    leScanner.startScan(Collections.singletonList(scanFilter), scanSettings, scanCallback);
                } else {
                    // Stopping is attempted only while the adapter is enabled.
                    if (leScanner != null && scanCallback != null && isBluetoothEnabled()) {
                        leScanner.stopScan(scanCallback);
                    }
                }
            } else {
                if (adapter != null) {
                    if (enable) {
                        timeoutHandler = new Handler();
                        timeoutHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (keepScanning) {
                                    if (adapter != null && leScanCallback != null
                                            && CommonUtils.getInstance().isBluetoothLeEnabled(context)
                                            && autoRestart && weighCallback != null && !weighCallback.isBusy()) {
                                        onScanTimeout();
                                    }
                                }
                                else {
                                    onScanTimeout();
                                }
                            }
                        }, scanPeriod);
                        adapter.startLeScan(leScanCallback);
                    } else {
                        if (adapter != null && leScanCallback != null && isBluetoothEnabled()) {
                            adapter.stopLeScan(leScanCallback);
                        }
                    }
                }
            }
        }
        catch (Exception ignored) {

        }
    }

    /**
     * Stops the scan and reports 7385 as a failure. Does nothing while Bluetooth is off. A scan
     * started while Bluetooth was off has no LE scanner, so there is nothing to stop.
     */
    private void onScanTimeout() {
        if (isBluetoothEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
                notifyStatus(7385, false);
            } else {
                adapter.stopLeScan(leScanCallback);
                notifyStatus(7385, false);
            }
        }
    }

    /**
     * Missing context, adapter or address, or any exception while looking the device up (such as
     * an address getRemoteDevice rejects), reports 7386; a null device reports 7384. The GATT link
     * is opened on the main looper, and 7388 is sent once connect is issued, before the state
     * callback confirms it.
     */
    public void connect(final String address) {
        try {
            if (context == null || adapter == null || address == null) {
                notifyStatus(7386, false);
            } else {
                final BluetoothDevice device = adapter.getRemoteDevice(address);
                if (device == null) {
                    notifyStatus(7384, false);
                } else {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // autoConnect false asks for a direct connection attempt to this
                            // device.
                            gatt = device.connectGatt(context, false, gattCallback);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // High priority is requested right after connectGatt, before the
                                // link is up.
                                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            }
                            gatt.connect();
                            connectedAddress = address;
                            notifyStatus(7388, true);
                        }
                    });

                }
            }
        } catch (Exception e) {
            notifyStatus(7386, false);
        }
    }

    public void disconnect() {
        // Runs on the main looper like connect, so it follows a connect posted before it. The
        // field is dropped without close; closing is left to the disconnected callback or
        // closeGatt.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adapter == null || gatt == null) {
                    notifyStatus(7386, false);
                }
                else {
                    gatt.disconnect();
                    gatt = null;
                }
            }
        });
    }

    public void closeGatt() {
        if (gatt == null) {
            notifyStatus(7386, false);
        } else {
            gatt.close();
        }
    }

    /**
     * Reads a fresh adapter from the system service on each call instead of using the stored one.
     */
    private boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return (adapter != null && adapter.isEnabled());
    }

    /**
     * The value comes back later through gattCallback's onCharacteristicRead, not as a return
     * value.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (adapter == null || gatt == null) {
            notifyStatus(7386, false);
        } else {
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Enabling needs both the local setCharacteristicNotification and a write of the notification
     * descriptor to the device; when the characteristic has no such descriptor only the local flag
     * changes. An exception is reported as 7393 through onStatusChanged.
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (adapter == null || gatt == null) {
            notifyStatus(7386, false);
        } else {
            if (gatt != null) {
                try {
                    gatt.setCharacteristicNotification(characteristic, enable);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUuids.notifyDescriptorUuid));
                    if (descriptor != null) {
                        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                } catch (Exception ignored) {
                    notifyStatus(7393, true);
                }
            }
        }
    }

    /**
     * Returns null and reports 7386 when not connected; the list holds only what service discovery
     * has found, so it is filled after 7391.
     */
    public List<BluetoothGattService> getServices() {
        if (gatt == null) {
            notifyStatus(7386, false);
        } else {
            return gatt.getServices();
        }
        return null;
    }

    /**
     * uuid must be a UUID string such as those in BleUuids, as UUID.fromString throws on anything
     * else. Null comes back when not connected or when the service is absent.
     */
    public BluetoothGattService getService(String uuid) {
        if (gatt == null) {
            notifyStatus(7386, false);
        }
        else {
            return gatt.getService(UUID.fromString(uuid));
        }
        return null;
    }

    /**
     * Matches by BluetoothDevice equality, which compares addresses, so the same scale seen in two
     * scan results counts once. A null list or device gives false.
     */
    public boolean containsDevice(List<Baggage> deviceList, BluetoothDevice device) {
        if (deviceList == null || device == null) {
            return false;
        }
        for (int i=0; i<deviceList.size(); i++) {
            if (deviceList.get(i).getDevice().equals(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ScaleController's isBusy decides whether a keep-scanning scan survives its timeout; with
     * none set, such a scan never times out.
     */
    public void setWeighCallback(ScaleController weighCallback) {
        this.weighCallback = weighCallback;
    }

}
