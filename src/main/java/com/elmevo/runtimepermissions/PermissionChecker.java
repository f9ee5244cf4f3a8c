package com.elmevo.runtimepermissions;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import com.elmevo.servicelibrary.AppController;

/**
 * Tells whether a permission has to be asked for at runtime: from API 23 on, for permissions of
 * the dangerous protection level (and for any permission the system does not know).
 */
class PermissionChecker {

    static boolean requiresRuntimeRequest(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        try {
            PermissionInfo info = AppController.getAppContext().getPackageManager().getPermissionInfo(permission, 0);
            return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
