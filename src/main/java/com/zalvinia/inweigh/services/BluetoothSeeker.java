/*
 * Drives repeated Bluetooth LE scan rounds that look for the user's paired devices, and reports
 * results as app-wide broadcasts and notifications. updateSearchCounter starts a round.
 * onDeviceFound records each matching device and updates the paired devices' status, distance and
 * selection. onScanFinished settles the round and either chains the next one or ends the search.
 * Paired devices, results, the round counter and the seeking and tracking flags live in the
 * application singleton. The host must register stateReceiver and the broadcaster before calling
 * resumeSearch.
 */
package com.zalvinia.inweigh.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;

import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.BluetoothScanner;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomInweighApplication;
import com.zalvinia.inweigh.common.DeviceBroadCaster;
import com.zalvinia.inweigh.common.NotificationHelper;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.listeners.BleScanListener;
import com.zalvinia.inweigh.model.Baggage;
import com.zalvinia.inweigh.model.PairedDevice;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.home.TrackBaggageActivity;
import com.zalvinia.inweigh.view.user.LoginActivity;

import java.util.ArrayList;
import java.util.Random;

public class BluetoothSeeker implements BleScanListener {
    private BluetoothScanner scanner;
    private NotificationManager notificationManager;
    private NotificationHelper notificationHelper;
    private NotificationCompat.Builder builderCompat;
    /**
     * Paired devices and this round's scan results, both taken from the application instance and
     * changed in place here: status, distance, range and selection on devices; clear, add and RSSI
     * updates on results.
     */
    private ArrayList<PairedDevice> devices;
    private ArrayList<Baggage> results;
    private DeviceBroadCaster broadcaster;
    private Context context;
    /**
     * Once handleDeviceNotFound sets this, updateSearchCounter returns at once, so this instance
     * starts no further rounds.
     */
    private boolean deviceNotFound = false;
    private SearchListener listener;

    public BluetoothSeeker(Context context) {
        this.context = context;
        this.devices = CustomInweighApplication.getApplicationInstance().getDevices();
        this.results = CustomInweighApplication.getApplicationInstance().getEntries();
        this.scanner = new BluetoothScanner(context, this);
        scanner.setAutoConnect(false);
        broadcaster = new DeviceBroadCaster();
    }

    /**
     * Starts a round only when Bluetooth LE is on and at least one paired device exists; otherwise
     * nothing starts and onSearchFinished is not called.
     */
    public void resumeSearch() {
        if (CommonUtils.getInstance().isBluetoothLeEnabled(context)) {
            if (devices != null && !devices.isEmpty()) {
                updateSearchCounter(true);
            }
        }
    }

    /**
     * Ends the search on this instance: the flag blocks updateSearchCounter, the broadcast tells
     * screens nothing was found, seeking is cleared and a running scan stops. Both services call
     * it from onDestroy.
     */
    public void handleDeviceNotFound() {
        deviceNotFound = true;
        broadcast(context, "track_baggage_device_not_found");
        CustomInweighApplication.getApplicationInstance().setSeeking(false);
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    private void broadcast(Context context, String event) {
        broadcastWithExtras(context, event, -1, -1, false);
    }

    /**
     * Sends event as a global broadcast. Extras are added only when baggageId and meter are both
     * not -1 and isFound is true, so broadcast() sends a bare action. Any exception is caught and
     * printed, and callers go on after a failed send.
     */
    private void broadcastWithExtras(Context context, String event, int baggageId, int meter, boolean isFound) {
        try {
            Intent intent = new Intent(event);
            if (baggageId != -1 && meter != -1 && isFound) {
                intent.putExtra("track_baggage_id", baggageId);
                intent.putExtra("track_baggage_meter", meter);
                intent.putExtra("track_baggage_is_select", isFound);
                // The scan result of that device also goes along, as the device list in settings
                // reads it.
                for (int i = 0; i < devices.size(); i++) {
                    // For baggageId 7, a paired device with id "7" whose MAC equals a result's
                    // address puts that result's device and RSSI in; if several results match, the
                    // last one written wins.
                    for (int j = 0; j < results.size(); j++) {
                        if (String.valueOf(baggageId).equals(devices.get(i).getId()) && devices.get(i).getMacAddress().equals(results.get(j).getDevice().getAddress())) {
                            intent.putExtra("bluetooth_new_devices", results.get(j).getDevice());
                            intent.putExtra("bluetooth_new_devices_rssi", results.get(j).getRssi());
                        }
                    }
                }
            }
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Intent createTrackIntent() {
        return new Intent(context, TrackBaggageActivity.class);
    }

    /**
     * Posts a standard notification with the default sound that cancels on tap. Each call makes a
     * new helper and builder and overwrites those fields.
     */
    private void showNotification(Context context, int id, String title, String message, String timeStamp, Intent launchIntent) {
        notificationHelper = new NotificationHelper(context);

        // These flags start the target activity in a new task, clearing any existing task for it.
        // A null launchIntent skips them and goes to createPendingIntent as it is.
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        builderCompat = notificationHelper.createBuilder();
        builderCompat.setAutoCancel(true);
        PendingIntent pendingIntent = notificationHelper.createPendingIntent(launchIntent);

        notificationManager = notificationHelper.notifyStandard(builderCompat, id,
                R.drawable.ic_notification,
                title,
                message,
                timeStamp,
                pendingIntent,
                notificationHelper.getDefaultSoundUri());
    }

    private void showNotificationWithActions(Context context, int id, String title, String message, String timeStamp, Intent launchIntent, NotificationCompat.Action[] actions) {
        notificationHelper = new NotificationHelper(context);

        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        builderCompat = notificationHelper.createBuilder();
        builderCompat.setAutoCancel(true);
        PendingIntent pendingIntent = notificationHelper.createPendingIntent(launchIntent);

        notificationManager = notificationHelper.notifyWithActions(builderCompat, id, R.drawable.ic_notification,
                title,
                message,
                actions,
                timeStamp,
                pendingIntent,
                notificationHelper.getDefaultSoundUri());
    }

    private void showDeviceNotFound() {
        NotificationCompat.Action[] actions = new NotificationCompat.Action[2];
        // Both actions are broadcasts sent explicitly to the DeviceBroadCaster class. Their
        // different actions and request codes keep the two PendingIntents apart, and
        // FLAG_CANCEL_CURRENT cancels a matching earlier one before making the new one.
        actions[0] = buildAction(R.drawable.ic_retry, R.string.str_retry, PendingIntent
                .getBroadcast(context, 456, new Intent("retry_track_baggage_bg")
                        .setClass(context, DeviceBroadCaster.class),PendingIntent.FLAG_CANCEL_CURRENT));
        actions[1] = buildAction(R.drawable.ic_turn_off, R.string.str_turn_off, PendingIntent
                .getBroadcast(context, 123, new Intent("stop_track_baggage_bg")
                        .setClass(context, DeviceBroadCaster.class), PendingIntent.FLAG_CANCEL_CURRENT));
        // The id comes from getDeviceNotFoundNotificationId(). A later notification posted with the same id
        // replaces this one.
        showNotificationWithActions(context,
                CustomInweighApplication.getApplicationInstance().getDeviceNotFoundNotificationId(),
                context.getResources().getString(R.string.str_device_not_found),
                context.getResources().getString(R.string.msg_unable_find_baggage),
                CommonUtils.getInstance().getCurrentDateTime(), createTrackIntent(),
                actions);
    }

    /**
     * Picks where the Bluetooth-off notification leads: the home screen with the
     * open_settings_track_baggage extra when logged in, otherwise the login screen.
     */
    private Intent createSettingsIntent() {
        Intent intent;

        if (UserPreferences.getInstance().isLoggedIn()) {
            intent = new Intent(context, HomeActivity.class);
            intent.putExtra("open_settings_track_baggage", "settings");

        } else {
            intent = new Intent(context, LoginActivity.class);
        }
        return intent;
    }

    /**
     * Counts scan rounds in the application's search-round counter. Starting from 0, counter values 0
     * through 180 each start a scan, 181 rounds in all. The call that sees 181 ends the search and
     * resets the counter to 0.
     */
    private void updateSearchCounter(boolean status) {
        // This check also covers the stop branch, so after handleDeviceNotFound even status false
        // does nothing.
        if (deviceNotFound) {
            return;
        }
        if (status) {
            if (CustomInweighApplication.getApplicationInstance().getSearchRound() > 180) {

                if (!anyDeviceFound()) {
                    broadcast(context, "track_baggage_not_found");
                }

                CustomInweighApplication.getApplicationInstance().setSearchRound(0);
                if (listener != null) {
                    listener.onSearchFinished();
                }
            } else {
                // Clearing before each scan keeps results to the devices seen in this round, which
                // onScanFinished compares with the paired list.
                results.clear();
                // The counter is raised before the scan starts: a call seeing 0 sets 1 and starts
                // the first scan, and a call seeing 179 sets 180 and starts the 180th.
                CustomInweighApplication.getApplicationInstance().setSearchRound(CustomInweighApplication.getApplicationInstance().getSearchRound() + 1);

                if (CustomInweighApplication.getApplicationInstance().getBaggageTracking()) {
                    CustomInweighApplication.getApplicationInstance().setSeeking(true);
                }

                scanner.startScan();
            }
        } else {
            CustomInweighApplication.getApplicationInstance().setSeeking(false);
            scanner.stopScan();
        }
    }

    private NotificationCompat.Action buildAction(int icon, int title, PendingIntent pendingIntent) {
        return new NotificationCompat.Action.Builder(icon, context.getString(title), pendingIntent).build();
    }

    /**
     * Broadcasts a UI refresh. Then, if no device is selected yet, it selects the first device
     * with an id, status "1" and a non-blank distance, and broadcasts it as found. It returns
     * after that device, so each call selects at most one.
     */
    private void updateDeviceStates() {
        broadcast(context, "track_baggage_update_ui");

        if (!anyDeviceFound()) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getId() != null && !devices.get(i).getStatus().isEmpty() && devices.get(i).getDistance() != null && !devices.get(i).getDistance().trim().isEmpty()) {
                    if (devices.get(i).getStatus().equals("1")) {
                        devices.get(i).setSelected(true);
                        // The id and distance go through Integer.parseInt, so they must hold
                        // decimal integers; distances this class writes are an absolute RSSI or
                        // "-1".
                        broadcastWithExtras(context, "track_baggage_found_device",
                                Integer.parseInt(devices.get(i).getId()),
                                Integer.parseInt(devices.get(i).getDistance()), true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * True when any paired device is selected; a null list counts as none found.
     */
    private boolean anyDeviceFound() {
        for (int i = 0; devices != null && i < devices.size(); i++) {
            if (devices.get(i).isSelected()) {
                return true;
            }
        }
        return false;
    }

    public DeviceBroadCaster getBroadcaster() {
        return broadcaster;
    }

    /**
     * Registered by the host service with createIntentFilter. Only the bluetooth.broadcast.states
     * action is handled; the other filtered actions reach no case and are ignored, as are status
     * values other than 15 and 10.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (scanner != null) {
                    switch (intent.getAction()) {
                        case "bluetooth.broadcast.states":
                            // 15: Bluetooth was turned off, 10: searching may go on
                            switch (intent.getIntExtra("bluetooth_status", -1)) {
                                case 15:
                                    // Gives every paired device the same distance and status that
                                    // onScanFinished gives a device missing from a round, but
                                    // leaves selection as it is.
                                    for (int i = 0; i < devices.size(); i++) {
                                        devices.get(i).setDistance("-1");
                                        devices.get(i).setStatus("2");
                                    }

                                    broadcast(context, "track_baggage_notify_adapter");
                                    broadcast(context, "track_baggage_bluetooth_off");
                                    CustomInweighApplication.getApplicationInstance().setSeeking(false);

                                    if (CustomInweighApplication.getApplicationInstance().getBaggageTracking()) {
                                        // A random id from 0 to 999 lets separate Bluetooth-off
                                        // notifications stand side by side, unless two draws
                                        // happen to match.
                                        showNotification(context,
                                                new Random().nextInt(1000),
                                                context.getString(R.string.str_bluetooth_turned_off),
                                                context.getResources().getString(R.string.msg_unable_find_baggage),
                                                CommonUtils.getInstance().getCurrentDateTime(), createSettingsIntent());
                                    }

                                    // The search ends here without touching the round counter, so
                                    // a later resumeSearch carries on from the current round.
                                    if (listener != null)
                                        listener.onSearchFinished();

                                    break;

                                case 10:

                                    // Goes through updateSearchCounter, so a round starts only if
                                    // the counter is not past 180 and handleDeviceNotFound has not
                                    // run.
                                    updateSearchCounter(true);
                                    break;
                            }

                            break;
                    }

                }
            }
        }
    };

    IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("bluetooth.broadcast.states");
        filter.addAction("bluetooth_device_found");
        filter.addAction("bluetooth_devices_finished");
        return filter;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Settles a finished round. Only scanState 7385 is acted on; any other value does nothing and
     * starts no further round.
     */
    @Override
    public void onScanFinished(int scanState) {
        switch (scanState) {
            case 7385:
                if (devices != null) {
                    // Only while weighing is active does a round's outcome rewrite statuses: a
                    // paired device whose MAC appears in results gets status "1", any other gets
                    // distance "-1", status "2" and loses its selection. Otherwise statuses stay
                    // as onDeviceFound left them.
                    if (CustomInweighApplication.getApplicationInstance().getWeighingActive()) {
                        for (int i = 0; i < devices.size(); i++) {
                            boolean found = false;
                            for (int j = 0; j < results.size(); j++) {
                                if (devices.get(i).getMacAddress().equals(results.get(j).getDevice().getAddress())) {
                                    found = true;
                                }
                            }
                            if (found) {
                                devices.get(i).setStatus("1");
                            } else {
                                devices.get(i).setDistance("-1");
                                devices.get(i).setStatus("2");
                                devices.get(i).setSelected(false);
                            }
                        }
                    }

                    broadcast(context, "track_baggage_notify_adapter");
                    updateDeviceStates();
                }
                // With no tracking screen open, the search ends here once the rounds are used up.
                // Otherwise updateSearchCounter(true) starts the next round, and rounds chain until
                // the counter passes 180.
                if (!CustomInweighApplication.getApplicationInstance().getWeighingActive() && CustomInweighApplication.getApplicationInstance().getSearchRound() >= 180) {
                    // Because the counter is raised before each scan, this path ends after 180
                    // scans and leaves the counter at 180 instead of resetting it to 0.
                    if (CustomInweighApplication.getApplicationInstance().getBaggageTracking()) {
                        // With tracking on, the device-not-found notification and broadcast appear
                        // only when no device is selected; with tracking off, the device_not_found
                        // broadcast is sent whether or not one is.
                        if (!anyDeviceFound()) {
                            showDeviceNotFound();
                            broadcast(context, "track_baggage_not_found");
                        }
                    } else {
                        broadcast(context, "track_baggage_device_not_found");
                    }

                    if (listener != null)
                        listener.onSearchFinished();
                } else {
                    updateSearchCounter(true);
                }
                break;
        }
    }

    @Override
    public void onStatusChanged(int state) {

    }

    /**
     * Handles one scan hit. Null input, a null paired list, or a device whose name is not the
     * R.string.ble_device_name value is ignored.
     */
    @Override
    public void onDeviceFound(Baggage baggage) {
        if (baggage != null) {
            if (devices != null) {
                if (baggage.getDevice().getName() != null && !baggage.getDevice().getName().isEmpty() && baggage.getDevice().getName().equals(context.getResources().getString(R.string.ble_device_name))) {

                    // Results keep one entry per address: a new device is added, and a repeat only
                    // updates the stored RSSI.
                    if (!scanner.containsDevice(results, baggage.getDevice())) {
                        results.add(baggage);
                    } else {
                        for (int i = 0; i < results.size(); i++) {
                            if (results.get(i).getDevice().getAddress().equals(baggage.getDevice().getAddress())) {
                                results.get(i).setRssi(baggage.getRssi());
                            }
                        }
                    }

                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getMacAddress().equals(baggage.getDevice().getAddress())) {
                            devices.get(i).setStatus("1");
                        }
                        // This loop runs over all of this round's results, so each call refreshes
                        // range and distance for every paired device seen so far and re-broadcasts
                        // each selected one, not just the device just found.
                        for (int j = 0; j < results.size(); j++) {
                            if (devices.get(i).getMacAddress().equals(results.get(j).getDevice().getAddress())) {
                                devices.get(i).setRange("1-2");
                                // Distance is the absolute RSSI as text: an RSSI of -67 becomes
                                // "67", and a positive value stays as it is.
                                devices.get(i).setDistance(String.valueOf(results.get(j).getRssi() < 0 ? results.get(j).getRssi() * -1 : results.get(j).getRssi()));

                                if (devices.get(i).isSelected()) {
                                    broadcastWithExtras(context, "track_baggage_found_device",
                                            Integer.parseInt(devices.get(i).getId()), Integer.parseInt(devices.get(i).getDistance()), true);
                                    // The device-found notification shows only when weighing is
                                    // inactive and baggage tracking is on.
                                    if (!CustomInweighApplication.getApplicationInstance().getWeighingActive()) {
                                        if (CustomInweighApplication.getApplicationInstance().getBaggageTracking()) {
                                            // Using getDeviceFoundNotificationId() as the id makes each new
                                            // found notification replace the previous one with
                                            // that id.
                                            showNotification(context,
                                                    CustomInweighApplication.getApplicationInstance().getDeviceFoundNotificationId(),
                                                    context.getResources().getString(R.string.str_device_found),
                                                    devices.get(i).getName() + " " + context.getResources().getString(R.string.str_arrives_near_by_you), CommonUtils.getInstance().getCurrentDateTime(), createTrackIntent());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // updateDeviceStates may now select a device given status "1" above; the
                    // adapter refresh broadcast follows.
                    updateDeviceStates();
                    broadcast(context, "track_baggage_notify_adapter");

                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Implemented by both seek services: the started service stops itself and the job service
     * finishes its job. Called past the round limit, at 180 rounds without weighing, and when
     * Bluetooth turns off.
     */
    public interface SearchListener {
        void onSearchFinished();
    }
}
