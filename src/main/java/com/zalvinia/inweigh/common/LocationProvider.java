/*
 * Activity that obtains the device location and returns it to its caller as an activity result,
 * showing the error layout with a CommonUtils progress indicator meanwhile. If coarse location
 * permission is already granted it asks LocationHelper straight away; otherwise it shows an
 * explanatory dialog and then requests permission. Each path that finishes goes through
 * onLocationResult, which adds latitude and longitude on success, sets the result code and
 * finishes.
 */
package com.zalvinia.inweigh.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zalvinia.inweigh.R;

public class LocationProvider extends AppCompatActivity implements LocationHelper.Callback {
    private LocationHelper locationTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_layout);
        // The layout's own loader is hidden and the CommonUtils progress is shown instead;
        // onLocationResult dismisses it.
        findViewById(R.id.pb_loader).setVisibility(View.GONE);
        CommonUtils.getInstance().showProgress(this);
        locationTracker = new LocationHelper(this);
        // The callback is set before any requestLocation call so the result reaches
        // onLocationResult.
        locationTracker.setCallback(this);
        if (!hasLocationPermission()) {
            CommonUtils.getInstance().showAlertDialogByResId(this, R.string.str_location_alert, R.string.msg_location_desc, R.string.str_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestFineLocationPermission();
                }
            }, R.string.str_not_now, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining the dialog reports failure with code 565, the same code used when
                    // the permission is denied.
                    onLocationResult(false, 565);
                }
            });
        } else {
            locationTracker.requestLocation();
        }
    }

    /**
     * A request code of -1 becomes 452 on success and 453 on failure; any other code is used as
     * the result code, e.g. onLocationResult(false, 565) sets 565. Coordinates are added only on
     * success, so a failure intent has no extras.
     */
    @Override
    public void onLocationResult(boolean result, int requestCode) {
        CommonUtils.getInstance().dismissProgress();
        Intent returnIntent = new Intent();
        if (result) {
            returnIntent.putExtra("latitude", locationTracker.getLatitude());
            returnIntent.putExtra("longitude", locationTracker.getLongitude());
            setResult(requestCode == -1 ? 452 : requestCode, returnIntent);
        } else {
            setResult(requestCode == -1 ? 453 : requestCode, returnIntent);
        }
        finish();
    }

    /**
     * Granted coarse location is enough to skip the dialog and ask for a location directly.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 34);
    }

    private void requestFineLocationPermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
        requestLocationPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 34) {
            // An empty result array asks for permission again; otherwise only the first entry,
            // fine location in the order requested, decides the outcome, and the choice is saved
            // in UserPreferences.
            if (grantResults.length <= 0) {
                requestFineLocationPermission();
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationTracker.requestLocation();
                UserPreferences.getInstance().setLocationPermission(true);
            } else {
                UserPreferences.getInstance().setLocationPermission(false);
                onLocationResult(false, 565);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 654 is handled: OK asks for the location again, and cancel returns failure
        // code 454.
        if (requestCode == 654) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    locationTracker.requestLocation();
                    break;
                case Activity.RESULT_CANCELED:
                    onLocationResult(false, 454);
                    break;
            }
        }
    }
}
