// Stand-in for the app's Bluetooth devices (the luggage scale and the bag tags), played through Robolectric's Bluetooth
// shadows: the phone's adapter is present and on; each device advertises under the app's R.string.ble_device_name with
// its address and signal strength, so the app's LE scan finds it; the scale accepts the GATT connection, offers its weight
// service (0000fff0-...: characteristic 0000fff1-... with its notification descriptor) and notifies 11-byte weight frames.
// Everything the devices send reaches the app on the main looper (posted, no delay): tests idle the looper to see it.
package com.zalvinia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalvinia.inweigh.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BluetoothDevices {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WEIGHT = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** First byte of every weight frame, the scale's protocol code. */
    static final int FRAME_CODE = 0xCA;

    /** What each device in range advertises, by address. */
    private static final Map<String, ScanResult> inRange = new LinkedHashMap<>();
    private static final Map<String, Scale> scales = new HashMap<>();

    private BluetoothDevices() {
    }

    /**
     * The phone with Bluetooth LE present and on and nothing in range: BLE feature, adapter enabled, and the
     * Bluetooth and location permissions a BLE scan needs granted (as by a user who accepted). Call first in a test.
     */
    public static void install() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        inRange.clear();
        scales.clear();
        sync();
    }

    /**
     * A bag tag in range, advertising with signal strength rssi (dBm, e.g. -67; the app takes 67 as its distance).
     * Adding it again moves it (new rssi). Scans already running hear it at once, later scans when they start.
     */
    public static void addTag(String address, int rssi) {
        advertise(address, rssi, false);
    }

    /** The luggage scale in range (rssi -50), ready for the app to connect. Adding it again returns the same one. */
    public static Scale addScale(String address) {
        BluetoothDevice device = advertise(address, -50, true);
        Scale scale = scales.get(device.getAddress());
        if (scale == null) {
            scales.put(device.getAddress(), scale = new Scale(device));
        }
        return scale;
    }

    /** Every device goes out of range: nothing more is advertised, and a connected scale drops its link. */
    public static void silence() {
        inRange.clear();
        sync();
        for (Scale scale : scales.values()) {
            scale.drop();
        }
    }

    static BluetoothAdapter adapter() {
        Context app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static BluetoothDevice advertise(String address, int rssi, boolean scale) {
        String name = RuntimeEnvironment.getApplication().getString(R.string.ble_device_name);
        BluetoothDevice device = adapter().getRemoteDevice(address.toUpperCase(Locale.US));
        shadowOf(device).setName(name);
        // advertising data: flags (LE general discoverable, no BR/EDR), the scale's 16-bit service, the complete name
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        if (scale) {
            ad.write(new byte[] {3, 0x03, (byte) 0xF0, (byte) 0xFF}, 0, 4);
        }
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ad.write(text.length + 1);
        ad.write(0x09);
        ad.write(text, 0, text.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        inRange.put(device.getAddress(), result);
        sync();
        hearNow(result);
        return device;
    }

    /** Robolectric's LE scanner hands its stored results to each scan as it starts; keep them equal to what is in range. */
    private static void sync() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
        results.clear();
        results.addAll(inRange.values());
    }

    /** Scans running now hear a new or moved device. */
    private static void hearNow(final ScanResult result) {
        final BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                final ScanCallback callback = scan.scanCallback();
                post(null, new Runnable() {
                    @Override
                    public void run() {
                        if (shadowOf(scanner).getScanCallbacks().contains(callback)
                                && inRange.get(result.getDevice().getAddress()) == result) {
                            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        }
                    }
                });
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Runs on the main looper, unless the connection was closed by then (a closed GATT client hears nothing). */
    static void post(final BluetoothGatt gatt, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (gatt == null || !shadowOf(gatt).isClosed()) {
                    event.run();
                }
            }
        });
    }

    /** The luggage scale: one GATT server with the weight service; it notifies the weights a test gives it. */
    public static final class Scale {
        private final BluetoothDevice device;
        private BluetoothGatt gatt;
        private BluetoothGattCallback app;
        private BluetoothGattCharacteristic weight;
        private boolean notifying;
        private byte[] reading;

        Scale(BluetoothDevice device) {
            this.device = device;
            shadowOf(device).setGattConnectionInterceptor(this::accept);
        }

        /** True while the app holds an open, connected GATT link to this scale. */
        public boolean isConnected() {
            return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
        }

        /**
         * The scale reads kg (tenths, 0 to 6553.5): one 11-byte frame (0xCA, zeros, the weight in tenths as bytes 8-9
         * big-endian, XOR of bytes 0-9 last) notified to the app. False if the app is not connected with notifications
         * on; the reading still becomes the characteristic's value for the app's next read.
         */
        public boolean sendWeight(double kg) {
            int tenths = (int) Math.max(0, Math.min(0xFFFF, Math.round(kg * 10)));
            final byte[] frame = new byte[11];
            frame[0] = (byte) FRAME_CODE;
            frame[8] = (byte) (tenths >> 8);
            frame[9] = (byte) tenths;
            for (int i = 0; i < 10; i++) {
                frame[10] ^= frame[i];
            }
            reading = frame;
            if (!isConnected() || !notifying) {
                if (weight != null) {
                    weight.setValue(frame.clone());
                }
                return false;
            }
            final BluetoothGatt link = gatt;
            final BluetoothGattCallback to = app;
            final BluetoothGattCharacteristic chr = weight;
            post(link, new Runnable() {
                @Override
                public void run() {
                    chr.setValue(frame.clone());
                    to.onCharacteristicChanged(link, chr, frame.clone());
                }
            });
            return true;
        }

        /** The same reading `times` times in a row, as a scale holding a steady bag does; false if any was not sent. */
        public boolean sendWeight(double kg, int times) {
            boolean sent = true;
            for (int i = 0; i < times; i++) {
                sent &= sendWeight(kg);
            }
            return sent;
        }

        /** Each connectGatt to this scale: serve the weight service, and pass the link's events to the app later. */
        private void accept(BluetoothGatt newGatt) {
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(WEIGHT,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            chr.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(chr);
            if (reading != null) {
                chr.setValue(reading.clone());
            }
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(chr);
            gatt = newGatt;
            app = shadow.getGattCallback();
            weight = chr;
            notifying = false;
            shadow.setGattCallback(new Link(app));
        }

        private void drop() {
            if (isConnected()) {
                shadowOf(gatt).notifyDisconnection(device.getAddress());
            }
        }

        /** Between Robolectric's GATT client and the app's callback: events arrive later, on the main looper. */
        private final class Link extends BluetoothGattCallback {
            private final BluetoothGattCallback to;

            Link(BluetoothGattCallback to) {
                this.to = to;
            }

            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
                if (state != BluetoothGatt.STATE_CONNECTED && g == gatt) {
                    notifying = false;
                }
                post(g, new Runnable() {
                    @Override
                    public void run() {
                        to.onConnectionStateChange(g, status, state);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                post(g, new Runnable() {
                    @Override
                    public void run() {
                        to.onServicesDiscovered(g, status);
                    }
                });
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                final byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
                post(g, new Runnable() {
                    @Override
                    public void run() {
                        to.onCharacteristicRead(g, c, value, status);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
                if (CCCD.equals(d.getUuid()) && g == gatt) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                post(g, new Runnable() {
                    @Override
                    public void run() {
                        to.onDescriptorWrite(g, d, status);
                    }
                });
            }
        }
    }
}
