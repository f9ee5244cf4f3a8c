package com.zalvinia.inweigh.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * Runs a BluetoothSeeker as a scheduled job. The seeker finishes the job through
 * onSearchFinished when its search rounds end.
 */
public class BluetoothSeekJobService extends JobService implements BluetoothSeeker.SearchListener {
    private BluetoothSeeker seeker;
    private JobParameters jobParams;

    @Override
    public void onCreate() {
        super.onCreate();
        seeker = new BluetoothSeeker(getApplicationContext());
        seeker.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown steps run in order. If one throws, for example unregisterReceiver on a receiver
        // never registered, the rest are skipped and the exception is dropped.
        try {
            seeker.getBroadcaster().unregister(getApplicationContext());
            seeker.handleDeviceNotFound();
            unregisterReceiver(seeker.stateReceiver);
            stopSelf();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean stopService(Intent name) {
        stopSelf();
        return super.stopService(name);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParams = params;
        startSeeking();
        // Returning true keeps the job running after this returns, since scanning goes on in
        // callbacks.
        return true;
    }

    private void startSeeking() {
        // Receivers are registered before resumeSearch so broadcasts sent once scanning starts are
        // not missed.
        seeker.getBroadcaster().register(getApplicationContext());
        registerReceiver(seeker.stateReceiver, seeker.createIntentFilter());
        seeker.resumeSearch();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job, so a search the system stopped
        // goes on later.
        stopSelf();
        return true;
    }

    @Override
    public void onSearchFinished() {
        jobFinished(jobParams, false);
    }
}
