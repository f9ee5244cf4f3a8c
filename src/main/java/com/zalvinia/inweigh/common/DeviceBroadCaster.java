/*
 * Broadcast receiver that turns Bluetooth adapter and discovery events into the app's own
 * broadcasts and handles two custom actions that stop or retry baggage tracking. register
 * subscribes it to six actions, and unregister must follow a matching register, since
 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered. State
 * changes become "bluetooth.broadcast.states" with a status code, each found device is re-sent
 * with its RSSI, and discovery start and finish become actions with no extras. The tracking
 * actions change shared state on the CustomInweighApplication instance and call SettingsFragment
 * to stop or start seeking.
 */
package com.zalvinia.inweigh.common;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalvinia.inweigh.view.settings.SettingsFragment;

public class DeviceBroadCaster extends BroadcastReceiver {
    public void register(Context context) {
        context.registerReceiver(this, createIntentFilter());
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    private IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction("stop_track_baggage_bg");
        filter.addAction("retry_track_baggage_bg");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Only ON (status 10) and OFF (status 15) are forwarded; the turning-on and
            // turning-off states, and ERROR when the extra is absent, send nothing.
            int type = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (type) {
                case BluetoothAdapter.STATE_ON:
                    sendExtraBroadcast(context, "bluetooth.broadcast.states", "bluetooth_status", 10);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    sendExtraBroadcast(context, "bluetooth.broadcast.states", "bluetooth_status", 15);
                    break;
            }
        } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                // Short.MIN_VALUE stands for a missing RSSI; it is widened to int before being
                // stored, so receivers must read the extra as an int.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                Intent foundIntent = new Intent("bluetooth_device_found");
                foundIntent.putExtra("bluetooth_new_devices", device);
                foundIntent.putExtra("bluetooth_new_devices_rssi", (int) rssi);
                context.sendBroadcast(foundIntent);
            }
        } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            sendAction(context, "bluetooth_devices_finished");
        } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            sendAction(context, "bluetooth_devices_started");
        } else if (action.equals("stop_track_baggage_bg")) {
            // Stop and retry both cancel the "device not found" notification (153) and
            // reset the stored id to 0. They differ only in the tracking flag and whether seeking
            // stops or starts. Both need the application instance to exist.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(CustomInweighApplication.getApplicationInstance().getDeviceNotFoundNotificationId());
            CustomInweighApplication.getApplicationInstance().setSearchRound(0);
            CustomInweighApplication.getApplicationInstance().setBaggageTracking(false);
            SettingsFragment.stopSeeking(context);
        } else if (action.equals("retry_track_baggage_bg")) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(CustomInweighApplication.getApplicationInstance().getDeviceNotFoundNotificationId());
            CustomInweighApplication.getApplicationInstance().setSearchRound(0);
            CustomInweighApplication.getApplicationInstance().setBaggageTracking(true);
            SettingsFragment.startSeeking(context);
        }

    }

    /**
     * Passes null and -1, which sendExtraBroadcast treats as no extra, giving a bare intent.
     */
    private void sendAction(Context context, String action) {
        sendExtraBroadcast(context, action, null, -1);
    }

    /**
     * An extra is attached only with a non-null key and a value other than -1, so the value -1 can
     * never be sent through this method.
     */
    private void sendExtraBroadcast(Context context, String action, String extraKey, int extraValue) {
        Intent intent = new Intent(action);
        if (extraKey != null && extraValue != -1) {
            intent.putExtra(extraKey, extraValue);
        }
        context.sendBroadcast(intent);
    }
}
