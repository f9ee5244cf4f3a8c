/*
 * Gets a device location once and reports through a Callback whether a usable fix exists; the
 * coordinates are then read with getLatitude and getLongitude. The context must be an Activity,
 * because the task listener and the settings resolution cast it. A fix with latitude or longitude
 * exactly 0 is treated as no location. After the settings dialog nothing here retries, so the
 * caller has to call requestLocation again.
 */
package com.zalvinia.inweigh.common;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Tries the fused provider's last fix first. If there is none, it uses the best last-known fix
 * from all enabled providers when GPS is on; otherwise it asks the user to change location
 * settings. Results go to the single Callback, with the request type as code (-1 unless set).
 */
public class LocationHelper implements LocationListener {

    private Context context;

    private GoogleApiClient apiClient;

    private FusedLocationProviderClient fusedClient;

    private LocationManager locationManager;

    private Location lastLocation;

    private double latitude;

    private double longitude;

    /**
     * Delay in milliseconds before requestLastKnownLocation reads the providers, 5 seconds by
     * default.
     */
    private int timeout = 5000;

    private Callback callback;

    /**
     * The code passed to the Callback with each result, -1 unless set.
     */
    private int requestType = -1;

    public LocationHelper(@NonNull Context context) {
        this.context = context;
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Both setters replace the same single callback.
     */
    public void setLocationCallback(Callback callback) {
        this.callback = callback;
    }

    public void requestLocation() {
            // Tying the listener to an Activity removes it when that Activity stops, so a result
            // arriving after that is dropped.
            fusedClient.getLastLocation().addOnCompleteListener((Activity) context, new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        lastLocation = task.getResult();
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();

                        // A fused fix with a 0 coordinate sends no callback at all, unlike the
                        // fallback paths, which report false.
                        if(latitude != 0 && longitude != 0 && callback != null) {
                            callback.onLocationResult(true, requestType);
                        }
                    } else {
                        // A failed task or null fix falls back: with GPS on, read cached fixes
                        // after the timeout; with it off, ask the user to change settings.
                        if (isGpsEnabled()) {
                            requestLastKnownLocation();
                        } else {
                            buildApiClient();
                        }
                    }
                }
            });
    }

    public void setTimeout(int ms) {
        this.timeout = ms;
    }

    public void setRequestType(int type) {
        this.requestType = type;
    }

    /**
     * Reports after timeout ms on the calling thread's looper, using cached fixes only; no updates
     * are requested. When no provider has a fix, latitude and longitude keep their earlier values,
     * so an older result can still be reported as true.
     */
    public void requestLastKnownLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();

        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);

        String bestProvider = locationManager.getBestProvider(criteria, true);

        // after the timeout, take the most accurate last known location of all enabled providers
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Location bestLocation = null;
                List<String> matchingProviders = locationManager.getProviders(true);
                for (String provider : matchingProviders) {
                    lastLocation = locationManager.getLastKnownLocation(provider);
                    if (lastLocation != null) {
                        // A lower getAccuracy is a smaller error radius, so e.g. a 12 m network
                        // fix beats a 40 m GPS fix.
                        if (bestLocation == null || lastLocation.getAccuracy() < bestLocation.getAccuracy()) {
                            bestLocation = lastLocation;
                        }
                    }
                }
                lastLocation = bestLocation;
                if(lastLocation != null) {
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                }

                if(callback != null) {
                    if(latitude != 0 && longitude != 0) {
                        callback.onLocationResult(true, requestType);
                    } else {
                        callback.onLocationResult(false, requestType);
                    }
                }
            }
        }, timeout);
    }

    /**
     * Builds and connects the client once and reuses it; the settings check is issued right after
     * connect, without waiting for onConnected.
     */
    private void buildApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnectionSuspended(int i) {
                            apiClient.connect();
                        }

                        @Override
                        public void onConnected(@Nullable Bundle bundle) {

                        }
                    }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                        }
                    }).build();
            apiClient.connect();
            checkLocationSettings();
        } else {
            checkLocationSettings();
        }
    }

    /**
     * Asks whether high-accuracy updates every 30 s, at most every 5 s, can be met; setAlwaysShow
     * shows the dialog without a "never" choice.
     */
    private void checkLocationSettings() {
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30000L);        // 30 secs, in milliseconds
        mLocationRequest.setFastestInterval(5 * 1000L); // 5 secs, in milliseconds

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
        pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    // Only RESOLUTION_REQUIRED is acted on, opening the system dialog with request
                    // code 654 for the Activity's onActivityResult; other outcomes produce no
                    // callback.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                        try {
                            status.startResolutionForResult((Activity) context, 654);
                        } catch (IntentSender.SendIntentException ignored) {
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Refreshes from the stored Location when there is one, else returns the held value, 0 if no
     * fix was ever seen.
     */
    public double getLatitude() {
        if(lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }
        return latitude;
    }

    public double getLongitude() {
        if(lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }
        return longitude;
    }

    @Override
    public void onLocationChanged(Location location) {
        // This class never registers itself for updates, so this runs only if a caller registers
        // it with a LocationManager. It updates the coordinates but not lastLocation, so the
        // getters still return the stored Location's values whenever one is held.
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        if(callback != null) {
            if(latitude != 0 && longitude != 0) {
                callback.onLocationResult(true, requestType);
            } else {
                callback.onLocationResult(false, requestType);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Checks the GPS provider only; network location being on does not count.
     */
    public boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public interface Callback {
        void onLocationResult(boolean hasLocation, int code);
    }

}
