package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevo.cache.FileCache;
import com.elmevo.config.EncryptedKeyStore;
import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.ResponseListener;
import com.elmevo.utils.SystemUtils;
import com.elmevo.utils.dialog.CustomAlertDialog;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomInweighApplication;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.stub.ReplacementServer;

import org.robolectric.Robolectric;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: starts screens as the phone does, waits for what real threads deliver, reads and saves screens. */
public final class Screens {

    private Screens() {
    }

    /**
     * What a phone has and Robolectric leaves out: a fresh process for each run (Robolectric keeps static fields from
     * test to test, so the app's singletons, which hold the previous run's application and preferences, are let go) and the device's
     * ANDROID_ID; and the replacement web service.
     */
    public static void setUpPhone() {
        for (Class<?> type : new Class<?>[]{UserPreferences.class, EncryptedKeyStore.class, CommonUtils.class, ApiClient.class,
                FileCache.class, SystemUtils.class, CustomAlertDialog.class, CustomInweighApplication.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && (field.getType() == type || field.getType() == SharedPreferences.class)) {
                    field.setAccessible(true);
                    try {
                        field.set(null, type == CustomInweighApplication.class ? RuntimeEnvironment.getApplication() : null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d4e6b708");
        ReplacementServer.start();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Idles the main looper (running what real threads posted) until the condition holds; false after timeoutMs. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The next activity the given one starts, waiting up to timeoutMs; null if none. */
    public static Intent nextStarted(final Activity from, long timeoutMs) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /**
     * A web service call through the app's own transport, with the device's params, the logged-in user's id and the given keys
     * and values; the reply's JSON whatever its outcome (a transport error as success -1 with its message).
     */
    public static JSONObject post(String name, String... keyValues) throws Exception {
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(RuntimeEnvironment.getApplication());
        if (UserPreferences.getInstance().getUserId() > 0) {
            params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        final String[] body = new String[1];
        ApiClient.getInstance().request("https://staging.api.example/webservice/" + name, params, new ResponseListener() {
            @Override
            public void onSuccess(String url, HashMap<String, String> p, String response) {
                body[0] = response;
            }

            @Override
            public void onFailure(String url, HashMap<String, String> p, String response, Boolean custom) {
                body[0] = response;
            }

            @Override
            public void onError(String url, String message) {
                body[0] = "{\"success\":-1,\"message\":" + JSONObject.quote(message) + "}";
            }
        }, name, false, "pull");
        assertTrue("no reply to " + name, waitFor(() -> body[0] != null, 30000));
        return new JSONObject(body[0]);
    }

    /** The texts of the latest dialog that shows, "|"-separated; "" if none. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A fix from the phone's GPS (Play services are absent, so the app's LocationManager fallback takes it). */
    public static void gpsFix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** The visible texts of a screen, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            out.add("[" + ((TextInputLayout) view).getHint() + "]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                out.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen's decor view into target/screens/name.png. */
    public static File save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
