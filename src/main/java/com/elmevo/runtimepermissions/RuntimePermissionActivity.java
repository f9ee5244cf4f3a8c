/*
 * Asks the user for the runtime permissions named in the launching intent and returns which were
 * granted and which were rejected as the activity result. onCreate reads a names array and an
 * index-aligned labels array, then checkPermissions splits them into granted and still-denied
 * entries. Denied ones are either requested through the system dialog, answered in
 * onRequestPermissionsResult, or, when they were asked before and no rationale may be shown,
 * explained in a dialog that can open the app settings screen. Returning from that screen runs
 * checkPermissions again. Every path ends in finishWithResult, which puts both lists on the intent
 * and finishes.
 */
package com.elmevo.runtimepermissions;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.elmevo.servicelibrary.R;
import com.elmevo.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RuntimePermissionActivity extends AppCompatActivity {

    /**
     * True only when checkPermissions finds nothing denied and the settings screen was not
     * visited; a grant made in the system dialog leaves it false.
     */
    private boolean alreadyHasPermission;
    /**
     * Set when the settings screen returns and reset when the user cancels the settings dialog;
     * while set, a later all-granted check reports alreadyHasPermission as false.
     */
    private boolean returnedFromSettings;
    /**
     * Holds permissions granted at any point, including ones that need no runtime request; it is
     * not cleared between checks.
     */
    private List<String> grantedPermissions;
    private List<String> rejectedPermissions;
    /**
     * Names still awaiting a decision; finishWithResult treats every entry left here as rejected,
     * so each path must trim it first.
     */
    private String[] permissionNames;
    private String[] permissionLabels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_runtime_permission);

        alreadyHasPermission = false;
        returnedFromSettings = false;

        grantedPermissions = new ArrayList<>();
        rejectedPermissions = new ArrayList<>();

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras must be present and the labels array must be at least as long as the
            // names array, since checkPermissions walks both by the same index.
            permissionNames = intent.getStringArrayExtra("EXTRA_RUNTIME_PERMISSION_ARRAY");
            permissionLabels = intent.getStringArrayExtra("EXTRA_RUNTIME_PERMISSION_NAME_ARRAY");
            checkPermissions();
        } else {
            SystemUtils.getInstance().goHome(this);
        }
    }

    private boolean checkPermissions() {
        List<String> deniedPermissions = new ArrayList<>();

        //Collect those that are already granted and those which need to be requested afresh
        for (String permName : permissionNames) {
            int grantResult = ContextCompat.checkSelfPermission(this, permName);

            // Check if permission is not granted
            // And this permission requires runtime permission request
            if (PermissionChecker.requiresRuntimeRequest(permName)
                    && grantResult != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permName);
            } else { // Requires no runtime permission or is already granted
                grantedPermissions.add(permName);
            }
        }

        // Remove already granted permissions from name and label array
        if (!grantedPermissions.isEmpty()) {
            // Rebuilds both arrays in step so each label keeps the index of its name; e.g. names
            // [A, B] with labels [La, Lb] and A granted become [B] and [Lb]. Matching is
            // case-insensitive.
            List<String> newPermissions = new ArrayList<>();
            List<String> newLabels = new ArrayList<>();

            for (int i = 0; i < permissionNames.length; i++) {
                boolean contains = false;
                for (int j = 0; j < grantedPermissions.size(); j++) {
                    if (permissionNames[i].equalsIgnoreCase(grantedPermissions.get(j))) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    newPermissions.add(permissionNames[i]);
                    newLabels.add(permissionLabels[i]);
                }
            }
            String[] permissionNamesTemp = new String[newPermissions.size()];
            String[] permissionLabelsTemp = new String[newLabels.size()];
            permissionNames = new String[newPermissions.size()];
            permissionNames = newPermissions.toArray(permissionNamesTemp);
            permissionLabels = new String[newLabels.size()];
            permissionLabels = newLabels.toArray(permissionLabelsTemp);
        }

        if (!deniedPermissions.isEmpty()) {
            // Send the user to the app settings if no rationale may be shown for any denied
            // permission that was asked for before
            boolean show = false;
            for (String deniedPermission : deniedPermissions) {
                // shouldShowRequestPermissionRationale is false both for a permission never asked
                // and for one denied with do-not-ask-again; the stored flag, written just before
                // each request, tells these two cases apart.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermission)
                        && getPreferences(MODE_PRIVATE).getBoolean(deniedPermission, false)) {
                    show = true;
                    break;
                }
            }
            if (show) {
                // Joins the remaining labels, which by now belong to the denied permissions; e.g.
                // [Camera, Storage] gives "Camera and Storage Permission required for this app".
                StringBuilder message = new StringBuilder();
                for (int i = 0; i < permissionLabels.length; i++) {
                    message.append(permissionLabels[i]);
                    if (i != permissionLabels.length - 1) {
                        message.append(" and ");
                    }
                }
                message.append(" Permission required for this app");
                showRationaleDialog(message.toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings leaves the activity waiting for onActivityResult, while cancel
                        // finishes with the remaining names reported as rejected.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                openAppSettings();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                returnedFromSettings = false;
                                finishWithResult();
                                break;
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                for (String deniedPermission : deniedPermissions) {
                    // Marks each permission as asked before, so a later check can detect the
                    // do-not-ask-again case; these preferences are private to this activity.
                    getPreferences(MODE_PRIVATE).edit().putBoolean(deniedPermission, true).apply();
                }
                // Request code 102 is the one onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 102);
            }
            // false means the outcome still waits on a dialog; true means the activity has already
            // finished.
            return false;
        } else {
            if (returnedFromSettings) {
                alreadyHasPermission = false;
            } else {
                alreadyHasPermission = true;
            }
            finishWithResult();
            return true;
        }
    }

    private void openAppSettings() {
        // Opens this app's details page in system settings; with NO_HISTORY the settings screen is
        // not kept once the user leaves it, and code 121 makes onActivityResult check again on
        // return.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, 121);
    }

    private void finishWithResult() {
        //Add the remaining requested permissions to the rejected list
        Collections.addAll(rejectedPermissions, permissionNames);

        String[] granted = new String[grantedPermissions.size()];
        String[] rejected = new String[rejectedPermissions.size()];

        // Reuses the launching intent, so its request extras travel back with the result extras;
        // the result code is RESULT_OK on every path, even when permissions were refused.
        Intent result = getIntent();
        result.putExtra("EXTRA_ACTIVITY_RESULT_ALREADY_HAS_PERMISSION", alreadyHasPermission);
        result.putExtra("EXTRA_ACTIVITY_RESULT_GRANTED_PERMISSIONS", grantedPermissions.toArray(granted));
        result.putExtra("EXTRA_ACTIVITY_RESULT_REJECTED_PERMISSIONS", rejectedPermissions.toArray(rejected));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 121: //Returned from settings screen
                // resultCode is ignored; the grant state is read again through ContextCompat
                // instead.
                returnedFromSettings = true;
                checkPermissions();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 102:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    // Sort the results into granted and rejected permissions.
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            rejectedPermissions.add(permissions[i]);
                        } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            grantedPermissions.add(permissions[i]);
                        }
                    }

                    if (rejectedPermissions.isEmpty()) {
                        //All Good! Proceed with the work that needed the permissions
                        permissionNames = new String[0];
                        finishWithResult();
                    } else {
                        // Permission(s) were denied, clean up
                        String[] rejectedLabels = new String[rejectedPermissions.size()];
                        int rejectedIndex = 0;
                        for (int i = 0; i < rejectedPermissions.size(); i++) {
                            if (permissions[i].equalsIgnoreCase(rejectedPermissions.get(i))) {
                                rejectedLabels[rejectedIndex] = permissionLabels[i];
                                rejectedIndex++;
                            }
                        }
                        // From here the names array becomes the rejected list and the labels array
                        // holds the labels collected above.
                        this.permissionLabels = new String[rejectedLabels.length];
                        permissionLabels = rejectedLabels;
                        permissionNames = new String[rejectedPermissions.size()];
                        permissionNames = rejectedPermissions.toArray(permissionNames);
                        // Cleared because finishWithResult refills it from permissionNames;
                        // without this each rejected permission would be listed twice.
                        rejectedPermissions.clear();
                        finishWithResult();
                    }
                }
                break;
        }
    }

    private void showRationaleDialog(String message, DialogInterface.OnClickListener onClickListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap cannot close it without a choice; both buttons
        // share one listener that switches on which button was pressed.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.go_to_settings),
                        onClickListener)
                .setNegativeButton(getString(R.string.cancel),
                        onClickListener);
        builder.create().show();
    }
}
