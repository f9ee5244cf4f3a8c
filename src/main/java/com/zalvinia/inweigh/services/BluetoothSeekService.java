/*
 * Runs a BluetoothSeeker as a started service with no binding: each start registers the seeker's
 * broadcaster and state receiver and resumes the search, and the service stops itself once the
 * seeker calls onSearchFinished. onDestroy undoes both registrations and calls
 * handleDeviceNotFound, which stops the scan.
 */
package com.zalvinia.inweigh.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BluetoothSeekService extends Service implements BluetoothSeeker.SearchListener {

    private BluetoothSeeker seeker;

    @Override
    public void onCreate() {
        super.onCreate();
        seeker = new BluetoothSeeker(getApplicationContext());
        seeker.setListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        seeker.getBroadcaster().register(getApplicationContext());
        registerReceiver(seeker.stateReceiver, seeker.createIntentFilter());
        seeker.resumeSearch();
        // START_STICKY asks the system to recreate the service after killing it and call
        // onStartCommand again, so registration and the search start over.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            seeker.getBroadcaster().unregister(getApplicationContext());
            seeker.handleDeviceNotFound();
            unregisterReceiver(seeker.stateReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean stopService(Intent name) {
        stopSelf();
        return super.stopService(name);
    }

    @Override
    public void onSearchFinished() {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
