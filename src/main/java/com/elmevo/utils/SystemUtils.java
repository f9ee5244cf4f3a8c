/*
 * Gathers device, file and UI helpers behind one shared object. Network state, locale, currency
 * symbols, alert dialogs and file operations are delegated to their own classes, while the storage
 * figures are read here from the data partition. The storage and currency helpers are static; the
 * rest go through getInstance(), which creates the object on first use. The file chooser and
 * runtime permission screens are started for a result, which comes back to the caller's
 * onActivityResult under request codes 1101 and 1102.
 */
package com.elmevo.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import com.elmevo.files.FileManager;
import com.elmevo.filechooser.FileChooserActivity;
import com.elmevo.utils.dialog.CustomAlertDialog;
import com.elmevo.runtimepermissions.RuntimePermissionActivity;
import com.elmevo.servicelibrary.AppController;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class SystemUtils {
    public static String tag = "SystemUtils";

    private static SystemUtils instance;

    private HashMap<String, Object> extras;

    public static SystemUtils getInstance() {
        if (instance == null) {
            instance = new SystemUtils();
        }
        return instance;
    }

    /**
     * Reads statistics for the partition that holds the data directory, fresh on each call.
     */
    private static StatFs getDataStats(){
        File path = Environment.getDataDirectory();
        return new StatFs(path.getPath());
    }

    @SuppressLint("NewApi")
    public static long getAvailableBytes() {
        StatFs dataStats = getDataStats();
        long bytesAvailable;
        long bytesPerBlock;
        // API 18 added the long getters; before that, the int count is cast to long before
        // multiplying, so 1,000,000 blocks of 4096 bytes give 4,096,000,000 instead of overflowing
        // int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesPerBlock = dataStats.getBlockSizeLong();
            bytesAvailable = (dataStats.getAvailableBlocksLong() * bytesPerBlock);
        } else {
            bytesPerBlock = dataStats.getBlockSize();
            bytesAvailable = ((long)dataStats.getAvailableBlocks() * bytesPerBlock);
        }

        return bytesAvailable;
    }

    @SuppressLint("NewApi")
    public static long getTotalBytes(){
        StatFs dataStats = getDataStats();
        long bytesAvailable;
        long bytesPerBlock;
        // Uses the same version split as getAvailableBytes(), but counts all blocks, free or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesPerBlock = dataStats.getBlockSizeLong();
            bytesAvailable = (dataStats.getBlockCountLong() * bytesPerBlock);
        } else {
            bytesPerBlock = dataStats.getBlockSize();
            bytesAvailable = ((long)dataStats.getBlockCount() * bytesPerBlock);
        }
        return bytesAvailable;
    }

    public static String getCurrencySymbol(String currencyCodeString){
        return CurrencyUtils.getCurrencySymbol(currencyCodeString);
    }

    /**
     * Public methods
     */

    public boolean isOnline() {
        return ConnectionLocale.getInstance().isNetworkConnected();
    }

    /**
     * Stores the map on this shared object, replacing any earlier map.
     */
    public void setExtras(HashMap<String, Object> arguments) {
        this.extras = arguments;
    }

    public void showAlertDialog(HashMap<String, Object> arguments) {
        CustomAlertDialog.getInstance().show(arguments);
    }

    public void setLocale(String lang) {
        ConnectionLocale.getInstance().setLocale(lang);
    }

    public File createDirectory(String parentDirPath, String name){
        return FileManager.getInstance().createDirectory(parentDirPath, name);
    }

    public boolean fileExists(String fileName){
        return FileManager.getInstance().fileExists(fileName);
    }

    public boolean deleteFile(String fileName){
        return FileManager.getInstance().deleteFile(fileName);
    }

    /**
     * The extension is lower-cased, whatever the app's locale, before lookup; an unknown extension
     * yields a null MIME type.
     */
    public String getMimeType(File file){
        Uri uri = Uri.fromFile(file);
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = AppController.getAppContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            // For "Report.PDF", the extracted extension "PDF" becomes "pdf", which the map
            // resolves to "application/pdf".
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase(Locale.ROOT));
        }
        return mimeType;
    }

    /**
     * Case-insensitive membership test: an empty array or a null str gives false, while a null
     * element in the array throws.
     */
    public boolean containsIgnoreCase(String str, String[] searchArray){
        for(String s : searchArray){
            if(s.equalsIgnoreCase(str))
                return true;
        }
        return false;
    }

    /**
     * Starts the launcher in a new, cleared task and then finishes the caller, so context must be
     * an Activity or the cast fails after the launcher has started.
     */
    public void goHome(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        ((Activity)context).finish();
    }

    /**
     * Ends the current process at once, without the usual activity lifecycle callbacks.
     */
    public void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The extra keys must match what FileChooserActivity reads; the result returns to the
     * activity's onActivityResult with request code 1101.
     */
    public void openFileChooser(Activity activity, int maxFileSize, String[] mimeType, int maxNumOfFiles, boolean isFolderSelectable){
        Intent intent = new Intent(activity, FileChooserActivity.class);
        intent.putExtra("max_file_size", maxFileSize);
        intent.putExtra("allowed_mime_type", mimeType);
        intent.putExtra("EXTRA_MAX_NO_OF_FILES", maxNumOfFiles);
        intent.putExtra("isFolderSelectable", isFolderSelectable);
        activity.startActivityForResult(intent, 1101);
    }

    /**
     * Passes the permission array and the app's names for the permissions; the result returns with
     * request code 1102.
     */
    public void requestPermissions(Activity activity, String[] permissionsArray, String[] appPermissionNames){
        Intent intent = new Intent(activity, RuntimePermissionActivity.class);
        intent.putExtra("EXTRA_RUNTIME_PERMISSION_ARRAY", permissionsArray);
        intent.putExtra("EXTRA_RUNTIME_PERMISSION_NAME_ARRAY", appPermissionNames);
        activity.startActivityForResult(intent, 1102);
    }
}
