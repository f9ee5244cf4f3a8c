/*
 * Gathers the app's shared Android helpers behind one lazily created instance. Server calls go
 * through sendServiceRequest, which wraps the caller's ResponseListener so that every reply is
 * checked for the "success" codes "2" (logout) and "3" (drop the cached response) before the
 * caller sees it. sendVolleyRequest handles multipart uploads. A single progress dialog is kept in
 * a field, and showProgress, setProgressMessage and dismissProgress all act on it. Every alert
 * variant funnels into showCustomAlertDialog, which builds one parameter map for SystemUtils. The
 * date helpers rewrite their input into the str_date_format_dd_MMM_yyyy resource pattern through
 * convertDateFormat before they parse it in English.
 */
package com.zalvinia.inweigh.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.elmevo.cache.FileCache;
import com.elmevo.config.EncryptedKeyStore;
import com.elmevo.config.Messages;
import com.elmevo.crypto.AesCrypto;
import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.AppController;
import com.elmevo.servicelibrary.ResponseListener;
import com.elmevo.utils.SystemUtils;
import com.google.android.gms.common.ConnectionResult;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.model.Baggage;
import com.zalvinia.inweigh.model.PairedDevice;
import com.zalvinia.inweigh.model.ProfileData;
import com.zalvinia.inweigh.view.user.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

    /**
     * Created on the first getInstance call and reused afterwards. Dialog helpers such as
     * showLogoutAlert go through it, so the progress dialog state is shared across screens.
     */
    private static CommonUtils instance;
    private final String secretKey;
    ProgressDialog progressDialog = null;
    /**
     * Holds the one progress dialog at a time. showProgressWithMessage replaces it, and
     * dismissProgress closes it. The reference is kept after dismissal, so isShowing is the check
     * that tells whether it is on screen.
     */
    private AlertDialog alertDialog;
    /**
     * This is the runtime permission set that callers can pass to requestMissingPermissions:
     * storage read and write, coarse and fine location, and camera. It is public and mutable, so
     * any caller can change the array.
     */
    public String[] permissions;

    public CommonUtils() {
        secretKey = "YOUR_SECRET_KEY";
        permissions = new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA
        };
    }

    /**
     * There is no locking here. Two threads that call this at the same moment could each build
     * their own instance, and each instance would have its own progress dialog.
     */
    public static CommonUtils getInstance() {
        if (instance == null) {
            instance = new CommonUtils();
        }
        return instance;
    }

    /**
     * Builds a fresh map of device and session fields for API calls. It reads the token, unit
     * type, OAuth token and Bluetooth values from UserPreferences when it is called, so a later
     * change to those preferences needs a new call.
     */
    public HashMap<String, String> getDeviceParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        // ANDROID_ID is taken from secure settings. It identifies this device to the server.
        params.put("device_id", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        params.put("device_type", "1");
        params.put("device_token", UserPreferences.getInstance().getDeviceToken());
        params.put("app_version", "Android " + getAppVersion(context));
        params.put("os_version", Build.VERSION.RELEASE);
        // Concatenating with "" turns MODEL into a String even if the field were null, which would
        // give the text "null".
        params.put("device_name", "" + Build.MODEL);
        // The unit type is stored as an int and sent as its decimal text.
        params.put("unit_type", String.valueOf(UserPreferences.getInstance().getUnitType()));
        params.put("oauth_token", UserPreferences.getInstance().getOauthToken());
        params.put("bluetooth_device_id", UserPreferences.getInstance().getBluetoothId());
        params.put("bluetooth_battery_percentage", UserPreferences.getInstance().getBluetoothBatteryPercentage());
        params.put("user_time_zone", TimeZone.getDefault().getID());
        return params;
    }

    /**
     * Returns the versionName from the package manager, or an empty string if the package lookup
     * fails. getDeviceParams prefixes the result with "Android ".
     */
    public String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionName;
    }

    public void showProgress(Context context) {
        showProgressWithMessage(context, "");
    }

    /**
     * Shows a small modal spinner. Any exception is swallowed, for example when the context is an
     * activity whose window is gone, so a failed call leaves no dialog and reports nothing. A null
     * context also does nothing.
     */
    public void showProgressWithMessage(Context context, String message) {
        try {
            if (context != null) {
                // The field is about to be overwritten. Dismissing the old dialog first keeps an
                // earlier spinner from staying on screen with no reference left to close it.
                if (alertDialog != null) {
                    if (alertDialog.isShowing())
                        alertDialog.dismiss();
                }
                alertDialog = new AlertDialog.Builder(context).create();
                View view = alertDialog.getLayoutInflater().inflate(R.layout.dialog_progressview, null);
                // The message view is switched to visible only for a non-empty message. Otherwise
                // it keeps the visibility set in the layout.
                if (message != null && !message.isEmpty()) {
                    ((CustomTextView) view.findViewById(R.id.dialogMessage)).setText(message);
                    view.findViewById(R.id.dialogMessage).setVisibility(View.VISIBLE);
                }
                alertDialog.setView(view);
                // With cancel turned off for both back and outside touches, only dismissProgress
                // or a later showProgress can close the spinner.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                final Window window = alertDialog.getWindow();
                // The transparent background lets only the inflated layout show. setLayout sizes
                // the window to 120 by 120 pixels.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setLayout(120, 120);
                if (alertDialog != null) {
                    if (!alertDialog.isShowing())
                        alertDialog.show();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Calls setMessage on whichever progress dialog is current. With no dialog created yet, it
     * does nothing.
     */
    public void setProgressMessage(String message) {
        if (alertDialog != null)
            alertDialog.setMessage(message);
    }

    /**
     * Safe to call when no spinner is up. Exceptions from dismissing, such as a detached window,
     * are swallowed.
     */
    public void dismissProgress() {
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Goes through the same path as sendServiceRequest with resetCache set to true. The request
     * itself is issued through ApiClient either way.
     */
    public void sendServiceRequestAsync(final Context context, boolean showProgress, final String methodName, final HashMap<String, String> params, final String cachedFileNamePrefix, final ResponseListener listener) {
        sendServiceRequest(context, showProgress, methodName, params, cachedFileNamePrefix, listener, true);
    }

    /**
     * Passes straight through to sendServiceRequest with the caller's resetCache value.
     */
    public void queueServiceRequest(Context context, boolean showProgress, String methodName, HashMap<String, String> params, String cachedFileNamePrefix, final ResponseListener listener, boolean resetCache) {
        sendServiceRequest(context, showProgress, methodName, params, cachedFileNamePrefix, listener, resetCache);
    }

    /**
     * Optionally shows the spinner, then issues the request through ApiClient with a listener that
     * screens each reply. This method never dismisses the spinner, so the caller's listener is
     * left to do that. If the request setup throws, the exception is only printed and the caller's
     * listener is never called.
     */
    public void sendServiceRequest(final Context context, boolean showProgress, final String methodName, final HashMap<String, String> params, final String cachedFileNamePrefix, final ResponseListener listener, boolean resetCache) {
        try {
            if (showProgress)
                showProgress(context);
            ApiClient.getInstance().request(methodName, params, new ResponseListener() {
                // A "success" value of "2" forces a logout, "3" drops the cached response
                @Override
                public void onSuccess(String methodName, HashMap<String, String> params, String response) {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // A "2" reply opens the logout alert and does not call the caller's
                        // listener at all. A "3" reply and any other code are passed to onSuccess
                        // unchanged.
                        if (responseObject.has("success") && responseObject.getString("success").equals("2"))
                            showLogoutAlert(context, responseObject.optString("message", context.getString(R.string.no_connection)));
                        else if (responseObject.has("success") && responseObject.getString("success").equals("3"))
                            listener.onSuccess(methodName, params, response);
                        else
                            listener.onSuccess(methodName, params, response);
                    } catch (JSONException e) {
                        // A body that is not JSON becomes a failure carrying the no_connection
                        // string, with isForceUpdate set to false.
                        listener.onFailure(methodName, params, context.getString(R.string.no_connection), false);
                    }
                }

                @Override
                public void onFailure(String requestName, HashMap<String, String> requestParams, String response, Boolean isForceUpdate) {
                    try {
                        // Failure bodies are parsed the same way. "2" logs the user out, "3" is
                        // turned into a success after the cache is cleared, and anything else
                        // becomes a failure. That failure carries the body's "message", or the
                        // no_connection string when the body has none.
                        JSONObject responseObject = new JSONObject(response);
                        if (responseObject.has("success") && responseObject.getString("success").equals("2"))
                            showLogoutAlert(context, responseObject.optString("message", context.getString(R.string.no_connection)));
                        else if (responseObject.has("success") && responseObject.getString("success").equals("3")) {
                            // Looks up the cached response file for this method and its
                            // parameters. The file is deleted only when a non-empty path is found
                            // and the file exists.
                            if (FileCache.getInstance().findCachedFile(methodName, requestParams) != null && !FileCache.getInstance().findCachedFile(methodName, requestParams).isEmpty()) {
                                File cachedFile = new File(FileCache.getInstance().findCachedFile(methodName, requestParams));
                                if (cachedFile.exists())
                                    cachedFile.delete();
                            }
                            // After deletion, the raw "3" body goes to onSuccess, so the caller
                            // treats it as a normal reply rather than an error.
                            listener.onSuccess(requestName, requestParams, response);
                        } else
                            listener.onFailure(requestName, requestParams, responseObject.optString("message", context.getString(R.string.no_connection)), isForceUpdate);
                    } catch (JSONException e) {
                        listener.onFailure(requestName, requestParams, context.getString(R.string.no_connection), isForceUpdate);
                    }
                }

                @Override
                public void onError(String methodName, String errorMessage) {
                    // When the device is offline, the library's error text is replaced with the
                    // app's no_connection string. When online, the original message is forwarded.
                    if (!SystemUtils.getInstance().isOnline())
                        listener.onError(methodName, context.getString(R.string.no_connection));
                    else
                        listener.onError(methodName, errorMessage);
                }
            }, cachedFileNamePrefix, false, "pull");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works on the parent of getCacheDir, which is the app's own data directory, not just the
     * cache. Every entry in it except one named "lib" is deleted. showLogoutAlert runs this after
     * it restores the saved preferences.
     */
    public void clearCache(Context context) {
        File cacheDir = context.getCacheDir();

        File dir = new File(cacheDir.getParent());
        if (dir.exists()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                // Entries are matched by exact name, so only a top-level entry called "lib"
                // survives.
                if (!children[i].equals("lib"))
                    deleteRecursive(new File(dir, children[i]));
            }
        }
    }

    /**
     * Walks a tree and calls delete on each plain file it finds. It returns true for null, and
     * otherwise returns false if any file deletion at any depth reported failure.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        boolean flag = true;
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                for (String child : fileOrDirectory.list())
                    flag = deleteRecursive(new File(fileOrDirectory, child)) && flag;
            } else
                flag = fileOrDirectory.delete();
        }
        return flag;
    }

    /**
     * Several requests can all get a "2" reply. The logoutAlertShown flag lets only the first one
     * open the alert, until OK resets it.
     */
    public void showLogoutAlert(final Context context, String message) {
        if (context != null) {
            if (!CustomInweighApplication.getApplicationInstance().isLogoutAlertShown()) {
                // The spinner is dismissed first so that the logout alert is not left underneath
                // it.
                getInstance().dismissProgress();
                getInstance().showSimpleAlertDialog(context, context.getString(R.string.str_logout_alert),
                        message, context.getString(R.string.str_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The flag is cleared as soon as OK is pressed, so a later "2"
                                // reply can show the alert again.
                                CustomInweighApplication.getApplicationInstance().setLogoutAlertShown(false);
                                // The encryption key, unit type and push token are read before
                                // clearPreferences wipes them. They are written back right after,
                                // so they outlast the logout.
                                byte[] key = EncryptedKeyStore.getInstance().getKey();
                                int unitType = UserPreferences.getInstance().getUnitType();
                                String fcmToken = UserPreferences.getInstance().getDeviceToken();
                                UserPreferences.getInstance().clearPreferences();
                                UserPreferences.getInstance().setDeviceToken(fcmToken);
                                // The key is restored only if one existed, so a missing key stays
                                // missing.
                                if (key != null) EncryptedKeyStore.getInstance().saveKey(key);
                                UserPreferences.getInstance().setUnitType(unitType);
                                clearCache(context);
                                // The in-memory application state is reset to match a logged-out
                                // user: not seeking, no paired devices, no baggage entries, and
                                // weighing active.
                                CustomInweighApplication.getApplicationInstance().setSeeking(false);
                                CustomInweighApplication.getApplicationInstance().setDevices(new ArrayList<PairedDevice>());
                                CustomInweighApplication.getApplicationInstance().setEntries(new ArrayList<Baggage>());
                                CustomInweighApplication.getApplicationInstance().setWeighingActive(true);
                                Intent intent = new Intent(context.getApplicationContext(), LoginActivity.class);
                                // CLEAR_TASK, which Android honours only together with NEW_TASK,
                                // empties the back stack. This leaves LoginActivity as the only
                                // screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intent);
                            }
                        });
                // The flag is set only after the alert call returns, so any further "2" replies
                // are ignored until OK resets it.
                CustomInweighApplication.getApplicationInstance().setLogoutAlertShown(true);
            }
        }
    }

    /**
     * Sends a multipart POST built from the form params plus one file part taken from profileData.
     * When offline, it reports Messages.noInternetMessage through onError and sends nothing.
     * Exceptions are only printed.
     */
    public void sendVolleyRequest(final Context context, boolean showProgress, final String methodName, final HashMap<String, String> params, String cachedFileName, final ResponseListener listener, final ProfileData profileData) {
        try {
            if (SystemUtils.getInstance().isOnline()) {
                try {
                    if (showProgress)
                        showProgress(context);
                    // methodName is handed to MultipartRequest as its target, and it is also
                    // echoed back to the listener in every callback.
                    MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, methodName, new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {
                            try {
                                JSONObject reply = new JSONObject(new String(response.data));
                                // optInt reads both the number 1 and the string "1" as 1. A
                                // missing or non-numeric "success" reads as 0 and takes the
                                // failure branch.
                                if (reply.optInt("success") == 1)
                                    listener.onSuccess(methodName, params, new String(response.data));
                                else
                                    listener.onFailure(methodName, params, reply.optString("message", context.getString(R.string.no_connection)), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A reply that is not JSON goes back as the failure message
                                // exactly as received.
                                listener.onFailure(methodName, params, new String(response.data), false);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            NetworkResponse response = error.networkResponse;
                            String errorMessage = context.getString(R.string.msg_unknown_error);
                            // With no HTTP response, the error is matched by exact class. A
                            // timeout and a no-connection error each get their own message, and
                            // any other class, subclasses included, keeps msg_unknown_error. When
                            // a response exists, its raw body goes to onFailure instead.
                            if (response == null) {
                                if (error.getClass().equals(TimeoutError.class))
                                    errorMessage = context.getString(R.string.msg_request_timeout);
                                else if (error.getClass().equals(NoConnectionError.class))
                                    errorMessage = context.getString(R.string.msg_failed_to_connect_server);
                                listener.onError(methodName, errorMessage);
                            } else
                                listener.onFailure(methodName, params, new String(response.data), false);
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            // The same HashMap the caller passed is sent as the form fields. The
                            // caller's map is not copied.
                            return params;
                        }

                        @Override
                        protected Map<String, FilePart> getFileParts() {
                            // Only one file part is sent, keyed by profileData's part name, with
                            // its file name, bytes and MIME type.
                            Map<String, FilePart> paramPart = new HashMap<>();
                            paramPart.put(profileData.getPartName(), new FilePart(profileData.getFileName(), profileData.getFileData(), profileData.getMimeType()));
                            return paramPart;
                        }
                    };
                    // The timeout is 60000 ms, with zero retries and a backoff multiplier of 1.0.
                    // Each upload is therefore tried once, with one minute to finish.
                    multipartRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
                    AppController.getInstance().addToRequestQueue(multipartRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Both branches report the same error. The only difference is that the spinner is
                // dismissed when the caller asked for one.
                if (!showProgress)
                    listener.onError(methodName, Messages.noInternetMessage);
                else {
                    dismissProgress();
                    listener.onError(methodName, Messages.noInternetMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context must be an Activity. A failed cast or any other exception is swallowed. When
     * nothing has focus, no call is made.
     */
    public void hideKeyboardFromFocus(Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = ((Activity) context).getCurrentFocus();
            if (view != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Needs an Activity that has a focused view. A null focus throws inside the try and is
     * swallowed, so the keyboard is left as it is.
     */
    public void toggleKeyboard(Context context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(((Activity) context).getCurrentFocus()
                    .getWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * Shows a non-cancelable error dialog that closes itself after 3000 ms. The postDelayed call
     * needs a thread with a Looper. Any exception is swallowed.
     */
    public void showErrorDialog(Context context, String message) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The message is run through Html.fromHtml, so tags in it are rendered.
            // showErrorDialogWithListener sets plain text instead.
            View dialogLayout = inflater.inflate(R.layout.dialog_error, null);
            ((CustomTextView) dialogLayout.findViewById(R.id.tv_msgText)).setText(Html.fromHtml(message));
            builder.setView(dialogLayout);
            final AlertDialog dialog = builder.create();
            dialog.show();
            // Dismiss the dialog automatically after three seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The isShowing check skips the dismiss when the dialog was already closed, so
                    // the delayed task only closes a dialog that is still up.
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            }, 3000);
        } catch (Exception e) {
        }
    }

    public void showErrorDialogWithListener(Context context, String message, DialogInterface.OnDismissListener listener) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.dialog_error, null);
            ((CustomTextView) dialogLayout.findViewById(R.id.tv_msgText)).setText(message);
            builder.setView(dialogLayout);
            final AlertDialog dialog = builder.create();
            dialog.show();
            // The listener fires on every dismissal, including the automatic one after three
            // seconds.
            dialog.setOnDismissListener(listener);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            }, 3000);
        } catch (Exception e) {
        }
    }

    public void showExitDialog(final Context context) {
        showExitDialogWithListeners(context, null, null);
    }

    /**
     * The defaults are an OK that finishes the context, which must then be an Activity, and a
     * Cancel that does nothing. A caller's listener replaces the matching default.
     */
    public void showExitDialogWithListeners(final Context context, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        getInstance().showAlertDialog(context, context.getResources().getString(R.string.str_alert), context.getResources().getString(R.string.str_do_you_want_to_exit),
                context.getResources().getString(R.string.str_ok), okListener == null ? new View.OnClickListener() {
                    public void onClick(View v) {
                        ((Activity) context).finish();
                    }
                } : okListener, context.getResources().getString(R.string.str_cancel), cancelListener == null ? new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                } : cancelListener);
    }

    /**
     * Unlike hideKeyboardFromFocus, nothing is caught here. A null view or a null system service
     * throws to the caller.
     */
    public void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Compares the length before and after removing the ' ' character. For "a b", 3 differs from
     * 2, so the result is true. Tabs and other whitespace are not counted.
     */
    public boolean hasSpaces(EditText view) {
        return view.getText().toString().length() != view.getText().toString().replace(" ", "").length();
    }

    /**
     * Formats the current moment as a 24-hour "yyyy-MM-dd HH:mm:ss" string in the default locale
     * and time zone. On failure it returns an empty string.
     */
    public String getCurrentDateTime() {
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            return dateFormat.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Formats today with the str_date_format_dd_MMM_yyyy resource pattern in the default locale.
     * On failure it returns an empty string.
     */
    public String getTodayFormatted(Context context, String dateFormat) {
        try {
            dateFormat = context.getString(R.string.str_date_format_dd_MMM_yyyy);
            DateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            return formatter.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An empty date is returned unchanged. If parsing fails, the input is returned unchanged as
     * well, so callers cannot tell a failed conversion from a string that needed no change. A null
     * date throws.
     */
    public String convertDateFormat(String date, String fromFormat, String toFormat) {
        String formattedDate = "";
        if (date.isEmpty())
            return date;
        SimpleDateFormat dateFormat = new SimpleDateFormat(fromFormat, Locale.getDefault());
        Date parsedDate = null;
        try {
            parsedDate = dateFormat.parse(date);
            SimpleDateFormat outputFormat = new SimpleDateFormat(toFormat, Locale.getDefault());
            formattedDate = outputFormat.format(parsedDate);
        } catch (ParseException e) {
            formattedDate = date;
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Returns the current clock time in "kk:mm" format, shifted by the given offsets. The value -1
     * means that part is skipped, so a real offset of minus one hour or minus one minute cannot be
     * expressed.
     */
    public String getTimeWithOffset(int hours, int minutes) {
        try {
            // The "kk" pattern counts hours from 1 to 24. A time in the midnight hour prints as
            // 24, so 00:30 comes out as "24:30".
            SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
            // Formatting and parsing back drops the date and the seconds, leaving only hours and
            // minutes. Shifts therefore wrap around the clock: 23:30 plus 2 hours gives 01:30.
            Date currentTime = sdf.parse(sdf.format(new Date()));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentTime);
            if (hours != -1 && minutes != -1) {
                calendar.add(Calendar.HOUR, hours);
                calendar.add(Calendar.MINUTE, minutes);
            } else if (hours != -1) {
                calendar.add(Calendar.HOUR, hours);
            } else if (minutes != -1) {
                calendar.add(Calendar.MINUTE, minutes);
            }
            Date validTime = calendar.getTime();
            return sdf.format(validTime);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Passing -1 for both parts applies no shift, so this returns the current "kk:mm" time.
     */
    public String getCurrentTime() {
        return getTimeWithOffset(-1, -1);
    }

    /**
     * Resolves every resource id to a string and then delegates. All four ids must be valid string
     * resources, or getString throws.
     */
    public void showAlertDialogByResId(Context context, int title, int message, int okResId, View.OnClickListener okClickListener, int cancelResId, View.OnClickListener cancelClickListener) {
        if (context != null) {
            showAlertDialog(context, context.getResources().getString(title),
                    context.getResources().getString(message), context.getResources().getString(okResId), okClickListener,
                    context.getResources().getString(cancelResId), cancelClickListener);
        }
    }

    /**
     * Adds no close button, and hands over to showAlertDialogWithDrawable with null for both the
     * drawable and the close listener.
     */
    public void showAlertDialog(Context context, String title, String message, String positiveButtonTitle, View.OnClickListener positiveClickListener,
                                String negativeButtonTitle, View.OnClickListener negativeClickListener) {
        if (context != null) {
            showAlertDialogWithDrawable(context, title, message, positiveButtonTitle, positiveClickListener, negativeButtonTitle,
                    negativeClickListener, null, null);
        }
    }

    /**
     * Adds no neutral button, so the dialog has at most a positive button, a negative button and
     * an optional close icon.
     */
    public void showAlertDialogWithDrawable(Context context, String title, String message, String positiveButtonTitle, View.OnClickListener positiveClickListener,
                                            String negativeButtonTitle, View.OnClickListener negativeClickListener, Drawable highlightDrawable, View.OnClickListener closeListener) {
        showCustomAlertDialog(context, title, message, positiveButtonTitle, positiveClickListener, negativeButtonTitle,
                negativeClickListener, null, null, highlightDrawable, closeListener);
    }

    /**
     * Packs every text, listener, font, background and color into one map, which
     * SystemUtils.showAlertDialog reads. Background keys set to null are still placed in the map
     * explicitly. A null context shows nothing.
     */
    public void showCustomAlertDialog(Context context, String title, String message, String positiveButtonTitle, View.OnClickListener positiveClickListener,
                                      String negativeButtonTitle, View.OnClickListener negativeClickListener, String neutralButtonTitle, View.OnClickListener neutralClickListener, Drawable highlightDrawable, View.OnClickListener closeListener) {
        if (context != null) {
            HashMap<String, Object> parameterMap = new HashMap<>();
            parameterMap.put("context", context);
            parameterMap.put("title", title);
            parameterMap.put("message", message);
            parameterMap.put("positiveButtonText", positiveButtonTitle);
            parameterMap.put("positiveButtonListener", positiveClickListener);
            // The negative button is added only for a non-empty title. That is why
            // showSimpleAlertDialog's "" gives a one-button alert.
            if (negativeButtonTitle != null && !negativeButtonTitle.isEmpty()) {
                parameterMap.put("negativeButtonText", negativeButtonTitle);
                parameterMap.put("negativeButtonListener", negativeClickListener);
            }
            if (neutralButtonTitle != null && !neutralButtonTitle.isEmpty()) {
                parameterMap.put("neutralButtonText", neutralButtonTitle);
                parameterMap.put("neutralButtonListener", neutralClickListener);
            }
            parameterMap.put("titleFontLocation", context.getResources().getString(R.string.regular_font_file_name));
            parameterMap.put("messageFontLocation", context.getResources().getString(R.string.light_font_file_name));
            parameterMap.put("positiveButtonTextFontLocation", context.getResources().getString(R.string.light_font_file_name));
            parameterMap.put("negativeButtonTextFontLocation", context.getResources().getString(R.string.light_font_file_name));
            parameterMap.put("neutralButtonTextFontLocation", context.getResources().getString(R.string.light_font_file_name));
            parameterMap.put("titleBackgroundResource", null);
            parameterMap.put("titleBackgroundColor", null);
            parameterMap.put("titleBackground", null);
            parameterMap.put("messageBackgroundResource", null);
            parameterMap.put("messageBackgroundColor", null);
            parameterMap.put("messageBackground", null);
            parameterMap.put("positiveButtonBackgroundResource", null);
            parameterMap.put("positiveButtonBackgroundColor", null);
            parameterMap.put("positiveButtonBackground", AppCompatResources.getDrawable(context, R.drawable.btn_red_white_selector));
            parameterMap.put("negativeButtonBackgroundResource", null);
            parameterMap.put("negativeButtonBackgroundColor", null);
            parameterMap.put("negativeButtonBackground", AppCompatResources.getDrawable(context, R.drawable.btn_red_white_selector));
            parameterMap.put("neutralButtonBackgroundResource", null);
            parameterMap.put("neutralButtonBackgroundColor", null);
            parameterMap.put("neutralButtonBackground", AppCompatResources.getDrawable(context, R.drawable.btn_red_white_selector));
            parameterMap.put("titleTextColor", context.getResources().getColor(R.color.colorPrimary));
            parameterMap.put("messageTextColor", context.getResources().getColor(R.color.black));
            parameterMap.put("positiveButtonTextColor", context.getResources().getColorStateList(R.color.color_black_gray_selector));
            parameterMap.put("negativeButtonTextColor", context.getResources().getColorStateList(R.color.color_black_gray_selector));
            parameterMap.put("neutralButtonTextColor", context.getResources().getColorStateList(R.color.color_black_gray_selector));
            parameterMap.put("titleSeparatorVisible", true);
            // The close icon appears only when both the drawable and its listener are supplied.
            // With just one of them, it is left out.
            if (highlightDrawable != null && closeListener != null) {
                parameterMap.put("closeButtonDrawable", highlightDrawable);
                parameterMap.put("closeButtonListener", closeListener);
            }
            SystemUtils.getInstance().showAlertDialog(parameterMap);
        }
    }

    /**
     * Passing "" as the negative title leaves a single positive button. Passing null for the
     * drawable and listener means no close icon.
     */
    public void showSimpleAlertDialog(Context context, String title, String message, String positiveButtonTitle, View.OnClickListener positiveClickListener) {
        if (context != null) {
            showAlertDialogWithDrawable(context, title, message, positiveButtonTitle, positiveClickListener, "", null, null, null);
        }
    }

    /**
     * Resolves the title resource and delegates. A null context shows nothing.
     */
    public void showChoiceDialogByResId(Context context, int title, String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        if (context != null) {
            showChoiceDialog(context, context.getResources().getString(title), items, checkedItem, listener);
        }
    }

    /**
     * checkedItem -1 preselects nothing. A single-choice list does not close itself on selection,
     * so the listener has to dismiss the dialog if needed.
     */
    public void showChoiceDialog(Context context, String title, String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, checkedItem, listener);
        builder.create().show();
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, always 32 characters
     * long. It returns an empty string if MD5 is unavailable and throws on null.
     */
    public String md5(String value) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(value.getBytes());
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns a signed byte into 0 to 255. For example, -1 becomes 255
                // and prints as "ff", while 10 prints as "a" and is then padded to "0a".
                String str = Integer.toHexString(b & 0xFF);
                while (str.length() < 2) {
                    str = "0" + str;
                }
                sb.append(str);
            }
            value = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            value = "";
        }

        return value;
    }

    /**
     * Picks the male icon for the stored gender "1" or for a case-insensitive match with the
     * str_male string. Any other value, including an empty one, gets the other icon.
     */
    public int getGenderIcon(Context context) {
        if (UserPreferences.getInstance().getGender().equals("1") ||
                UserPreferences.getInstance().getGender().equalsIgnoreCase(context.getString(R.string.str_male)))
            return R.drawable.ic_person;
        else
            return R.drawable.ic_person_girl;
    }

    /**
     * Values below 1024, including negative ones, print as whole bytes, for example "512 B".
     * Larger values are scaled by powers of 1024 and shown with one decimal.
     */
    public String formatFileSize(long size) {
        if (size < 1024)
            return size + " B";
        // The exponent is the floor of log base 1024. For 1536, it is 1, which picks 'K', and 1536
        // / 1024 prints as "1.5 KB". The largest long reaches exponent 6, which is 'E'.
        int exp = (int) (Math.log(size) / Math.log(1024));
        String pre = ("" + "KMGTPE".charAt(exp - 1));
        return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(1024, exp), pre);
    }

    /**
     * Calls formatMonth with a null format, so the result is the short English month name such as
     * "Mar".
     */
    public String getMonthName(Context context, String date, String dateFormat) {
        return formatMonth(context, date, dateFormat, null);
    }

    /**
     * The date is first rewritten from dateFormat into the dd_MMM_yyyy resource pattern, then
     * parsed in English and formatted with monthFormat, which defaults to "MMM". If parsing fails,
     * the result is an empty string.
     */
    public String formatMonth(Context context, String date, String dateFormat, String monthFormat) {
        String formattedMonth = "";
        String formattedDate = convertDateFormat(date, dateFormat, context.getString(R.string.str_date_format_dd_MMM_yyyy));
        dateFormat = context.getString(R.string.str_date_format_dd_MMM_yyyy);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        try {
            Date parsedDate = sdf.parse(formattedDate);
            monthFormat = monthFormat == null || monthFormat.isEmpty() ? "MMM" : monthFormat;
            SimpleDateFormat sdfNew = new SimpleDateFormat(monthFormat, Locale.ENGLISH);
            formattedMonth = sdfNew.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedMonth;
    }

    /**
     * Uses the same rewrite-and-parse step as formatMonth and returns the full English weekday
     * name, such as "Monday". If parsing fails, it returns an empty string.
     */
    public String getDayOfWeek(Context context, String date, String dateFormat) {
        String dayOfWeek = "";
        String formattedDate = convertDateFormat(date, dateFormat, context.getString(R.string.str_date_format_dd_MMM_yyyy));
        dateFormat = context.getString(R.string.str_date_format_dd_MMM_yyyy);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        try {
            Date parsedDate = sdf.parse(formattedDate);
            SimpleDateFormat sdfNew = new SimpleDateFormat("EEEE", Locale.ENGLISH);
            dayOfWeek = sdfNew.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dayOfWeek;
    }

    /**
     * Uses the same rewrite-and-parse step and returns the four-digit year. If parsing fails, it
     * returns an empty string.
     */
    public String getYear(Context context, String date, String dateFormat) {
        String year = "";
        String formattedDate = convertDateFormat(date, dateFormat, context.getString(R.string.str_date_format_dd_MMM_yyyy));
        dateFormat = context.getString(R.string.str_date_format_dd_MMM_yyyy);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        try {
            Date parsedDate = sdf.parse(formattedDate);
            SimpleDateFormat sdfNew = new SimpleDateFormat("yyyy", Locale.ENGLISH);
            year = sdfNew.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return year;
    }

    public String getDayOfMonth(Context context, String date, String dateFormat) {
        String day = "";
        String formattedDate = convertDateFormat(date, dateFormat, context.getString(R.string.str_date_format_dd_MMM_yyyy));
        dateFormat = context.getString(R.string.str_date_format_dd_MMM_yyyy);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        try {
            Date parsedDate = sdf.parse(formattedDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsedDate);
            // The day is padded to two digits, so the fifth prints as "05".
            day = String.format(Locale.ENGLISH, "%02d", calendar.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return day;
    }

    /**
     * Returns false before touching the Bluetooth service on devices without the BLE feature.
     */
    public boolean isBluetoothLeEnabled(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return false;
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // getAdapter can return null on hardware without Bluetooth, so the check is needed before
        // isEnabled.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Returns 33 when the configured layout direction is right-to-left, and 34 for every other
     * direction.
     */
    public int getAlignmentCode(Context context) {
        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            return 33;
        else
            return 34;
    }

    /**
     * Rounds to at most two decimals, drops trailing zeros and does not limit integer digits. For
     * example, 12.50 gives "12.5", 2.0 gives "2" and 1234.5 gives "1234.5". The separators follow
     * the default locale.
     */
    public String formatDecimal(final double value) {
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        return decimalFormat.format(value);
    }

    /**
     * Always prints exactly two decimals, so 2 gives "2.00". There is no explicit locale, so some
     * locales use a comma.
     */
    public String formatTwoDecimals(final double value) {
        return String.format("%.2f", value);
    }

    /**
     * Reads the whole file named by the prepare_inweigh string from the external cache directory,
     * decrypts it with AesCrypto and decodes it as UTF-8. Any failure, such as a missing file or a
     * failed decrypt, returns null.
     */
    public String readCachedFile(Context context) {
        try {
            File cachedFile = new File(context.getExternalCacheDir(), context.getString(R.string.prepare_inweigh));
            FileInputStream fileInputStream = new FileInputStream(cachedFile.toString());
            // The buffer is sized from available() on a freshly opened local file, and readFully
            // then fills it completely.
            byte[] data = new byte[fileInputStream.available()];
            DataInputStream dataInputStream = new DataInputStream(fileInputStream);
            dataInputStream.readFully(data);
            dataInputStream.close();
            fileInputStream.close();
            data = AesCrypto.getInstance().decrypt(data);
            String cachedData = new String(data, "UTF-8");
            return cachedData;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encodes the content as UTF-8, encrypts it with AesCrypto and overwrites the file at
     * filePath. An I/O or encoding error is printed and leaves the file as it was before the
     * failure.
     */
    public void writeEncryptedFile(String filePath, String content) {
        try {
            byte[] data = content.getBytes("UTF-8");
            data = AesCrypto.getInstance().encrypt(data);
            File file = new File(filePath);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);
            fileOutputStream.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the asset one byte at a time and decodes it with the platform default charset. A
     * missing asset or a read error returns whatever was read so far, which is empty when the file
     * could not be opened.
     */
    public String readAssetFile(Context context, String filePath) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open(filePath);
            int ch = is.read();
            while (ch != -1) {
                os.write(ch);
                ch = is.read();
            }
            is.close();
        } catch (IOException e) {
        }
        return os.toString();
    }

    public void showNotification(Context context, int notificationId, String title, String message, String timeStamp, Intent intent) {
        NotificationHelper notification = new NotificationHelper(context);
        if (intent != null) {
            // The flags are set on the caller's own Intent object, so the caller sees the change.
            // The activity opened from the notification starts a fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        notification.showNotification(notificationId, title, message, timeStamp, intent);
    }

    /**
     * Both dates are rewritten into the dd_MMM_yyyy resource pattern and parsed in English. The
     * result is true only when endDate is strictly later, so equal dates give false, as do
     * unparseable ones.
     */
    public boolean isDateAfter(Context context, String dateFormat, String endDate, String startDate) {
        try {
            endDate = convertDateFormat(endDate, dateFormat, context.getString(R.string.str_date_format_dd_MMM_yyyy));
            startDate = convertDateFormat(startDate, dateFormat, context.getString(R.string.str_date_format_dd_MMM_yyyy));
            String formatString = context.getString(R.string.str_date_format_dd_MMM_yyyy);
            SimpleDateFormat sdf = new SimpleDateFormat(formatString, Locale.ENGLISH);
            if (sdf.parse(endDate).after(sdf.parse(startDate)))
                return true;
        } catch (ParseException e) {
            return false;
        }
        return false;
    }

    /**
     * Rewrites startDate into the dd_MMM_yyyy pattern and passes a null endDate, so getDaysBetween
     * measures the distance to today.
     */
    public int getDaysUntil(Context context, String dateFormat, String startDate) {
        String formattedDate = convertDateFormat(startDate, dateFormat, context.getString(R.string.str_date_format_dd_MMM_yyyy));
        return getDaysBetween(context, context.getString(R.string.str_date_format_dd_MMM_yyyy), formattedDate, null);
    }

    /**
     * An empty or null startDate gives 0. Both dates are read with the str_date_format pattern,
     * rewritten into the dd_MMM_yyyy pattern and parsed in English. When endDate is missing, today
     * is used instead. Any parsing error returns 0.
     */
    public int getDaysBetween(Context context, String dateFormat, String startDate, String endDate) {
        if (startDate == null || startDate.isEmpty())
            return 0;
        String formattedDate = convertDateFormat(startDate, context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy));
        String todayDate = endDate != null && !endDate.isEmpty() ? convertDateFormat(endDate, context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy)) : endDate;
        dateFormat = context.getString(R.string.str_date_format_dd_MMM_yyyy);
        long days;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            Date date1 = sdf.parse(formattedDate);
            Date date2 = sdf.parse(todayDate == null || todayDate.isEmpty() ? sdf.format(Calendar.getInstance().getTime()) : todayDate);

            // The absolute difference makes the order of the two dates irrelevant. TimeUnit
            // truncates, so a gap of 47 hours counts as 1 day.
            long difference = Math.abs(date1.getTime() - date2.getTime());
            days = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return 0;
        }
        return (int) days;
    }

    /**
     * Empty or null inputs give false. Both dates are read with the str_date_format pattern, and
     * the result is true when actualDate is the same day as selectedDate or later. Any parsing
     * error gives false.
     */
    public boolean isDateOnOrAfter(Context context, String dateFormat, String actualDate, String selectedDate) {
        if (actualDate == null || actualDate.isEmpty() || selectedDate == null || selectedDate.isEmpty())
            return false;
        actualDate = convertDateFormat(actualDate, context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy));
        selectedDate = convertDateFormat(selectedDate, context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy));
        dateFormat = context.getString(R.string.str_date_format_dd_MMM_yyyy);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            Date date1 = sdf.parse(actualDate);
            Date date2 = sdf.parse(selectedDate);
            if (date1.getTime() >= date2.getTime())
                return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * "00:00" is accepted at once without parsing. Otherwise the result depends on minTime's hour
     * minus actualTime's hour. Below maxHours gives false. Above maxHours gives true, or with a
     * minute limit, the outcome of the minute check. Exactly maxHours compares the minutes. Any
     * exception gives false.
     */
    public boolean isWithinTimeRange(String dateFormat, String minTime, String actualTime, int maxHours, int maxMinutes) {
        try {
            if (actualTime.equals("00:00"))
                return true;
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            Date date1 = sdf.parse(minTime);
            Date date2 = sdf.parse(actualTime);
            // For minTime "14:30" and actualTime "12:15" with maxHours 2 and maxMinutes -1, the
            // hours differ by exactly 2. Since 15 is no more than 30, the result is true.
            int hoursBetween = date1.getHours() - date2.getHours();
            if (hoursBetween == maxHours) {
                // When maxMinutes is -1, the actual minutes must not exceed the minimum's minutes.
                // Any other value is passed to isMinuteDifferenceWithin.
                if (maxMinutes == -1) {
                    if (date2.getMinutes() <= date1.getMinutes())
                        return true;
                } else {
                    if (isMinuteDifferenceWithin(date1, date2, maxMinutes))
                        return true;
                }
            } else if (hoursBetween >= maxHours) {
                if (maxMinutes == -1)
                    return true;
                else {
                    if (isMinuteDifferenceWithin(date1, date2, maxMinutes))
                        return true;
                }
            } else
                return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Subtracts the first date's minutes from the second's and accepts any difference up to
     * maxMinutes, negative ones included. For example, 15 minus 30 gives -15, which passes a limit
     * of 10.
     */
    private boolean isMinuteDifferenceWithin(Date date1, Date date2, int maxMinutes) {
        int minuteDifference = date2.getMinutes() - date1.getMinutes();
        if (minuteDifference == maxMinutes || minuteDifference <= maxMinutes)
            return true;
        return false;
    }

    /**
     * Passes no image path, so the share is plain text when the message is non-empty.
     */
    public void shareContent(final Context context, final String chooserTitle, final String subject, String message) {
        launchShareIntent(context, chooserTitle, null, subject, message);
    }

    private void launchShareIntent(final Context context, final String chooserTitle, final String imagePath, final String subject, final String message) {
        if (context != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if ((message == null || message.isEmpty()) && imagePath != null && !imagePath.isEmpty()) {
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            } else if (message != null && !message.isEmpty() && (imagePath == null || imagePath.isEmpty())) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            } else if ((message != null && !message.isEmpty()) && (imagePath != null && !imagePath.isEmpty())) {
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The chooser lets the user pick a target app every time, even if a default is set.
            context.startActivity(Intent.createChooser(shareIntent, chooserTitle));
        }

    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Codes that the user could resolve, such as a
     * required update, also return false.
     */
    public boolean isGooglePlayServicesAvailable(Context context) {
        com.google.android.gms.common.GoogleApiAvailability googleAPI = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when every listed permission is already granted. Otherwise it starts the
     * system request and returns false, and the answer arrives later in the activity's
     * onRequestPermissionsResult with request code 666.
     */
    public boolean requestMissingPermissions(Activity context, String[] permissions) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(permission);
        }
        if (!permissionsNeeded.isEmpty()) {
            // The request names the whole permissions array passed in, not only the entries
            // collected in permissionsNeeded.
            ActivityCompat.requestPermissions(context, permissions, 666);
            return false;
        } else
            return true;
    }

    /**
     * Replaces each URLSpan in the text with one for the same URL whose drawing turns the
     * underline on or off according to bUnderlined. The links stay clickable.
     */
    public void makeLinksUnderlined(Spannable text, boolean bUnderlined) {
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            // The start and end are recorded before removal so that the replacement covers exactly
            // the same characters.
            span = new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(bUnderlined);
                }
            };
            text.setSpan(span, start, end, 0);
        }
    }
}
