package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.stub.BluetoothDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Devices: add a tag found by a scan, show, delete and pair it, list and refresh the user's devices. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private Intent home;
    static long T0;

    @Before
    public void setUp() throws Exception {
        Screens.setUpPhone();
        BluetoothDevices.install();
        long t = System.currentTimeMillis();
        home = logIn(register());
        System.out.println("T login " + (System.currentTimeMillis() - t));
    }

    /** A location fix the phone's GPS gives (Play services are absent, so the app's LocationManager fallback takes it). */
    static void gpsFix() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** Registers a new user through the web service; returns its email id (password Tags2024). */
    static String register() throws Exception {
        long t = System.currentTimeMillis();
        String email = "tags" + System.nanoTime() + "@example.com";
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(RuntimeEnvironment.getApplication());
        params.put("name", "Ravi Menon");
        params.put("phone", "9812345670");
        params.put("email_id", email);
        params.put("password", "Tags2024");
        params.put("country", "1");
        final String[] reply = new String[1];
        ApiClient.getInstance().request("https://staging.api.example/webservice/register", params, new ResponseListener() {
            @Override
            public void onSuccess(String url, HashMap<String, String> p, String response) {
                reply[0] = "ok";
            }

            @Override
            public void onFailure(String url, HashMap<String, String> p, String response, Boolean custom) {
                reply[0] = response;
            }

            @Override
            public void onError(String url, String message) {
                reply[0] = message;
            }
        }, "Signup", false, "pull");
        assertTrue(Screens.waitFor(() -> reply[0] != null, 30000));
        assertEquals("ok", reply[0]);
        System.out.println("T reg " + (System.currentTimeMillis() - t));
        return email;
    }

    /** Logs in on the log-in screen; returns the intent of the home screen it opens. */
    static Intent logIn(String email) throws Exception {
        Activity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), com.zalvinia.inweigh.view.user.LoginActivity.class));
        ((TextView) login.findViewById(R.id.etEmail)).setText(email);
        ((TextView) login.findViewById(R.id.etPassword)).setText("Tags2024");
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = Screens.nextStarted(login, 30000);
        assertNotNull("login opened nothing", next);
        return next;
    }

    /** Starts the screen an activity started for result, as the system does. */
    static Activity run(Activity from) throws Exception {
        Intent next = Screens.nextStarted(from, 10000);
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
        return Screens.start(next);
    }

    /** Waits until a started-for-result screen finishes and hands its result back to the screen that started it. */
    static void answer(Activity caller, Intent request, Activity callee, long ms) throws Exception {
        assertTrue(callee.getClass().getSimpleName() + " did not finish", Screens.waitFor(callee::isFinishing, ms));
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** The texts of the latest dialog that shows. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static Activity settings(Intent home) throws Exception {
        Activity activity = Screens.start(home);
        activity.findViewById(R.id.nSettings).performClick();
        assertTrue("settings did not load", Screens.waitFor(() -> activity.findViewById(R.id.svSettings) != null
                && activity.findViewById(R.id.svSettings).isShown(), 30000));
        return activity;
    }

    @org.junit.Ignore @Test
    public void addingATagFoundByTheScanListsItInSettings() throws Exception {
        gpsFix();
        T0 = System.currentTimeMillis();
        Activity home = settings(this.home);
        assertTrue(Screens.texts(home).toString(), Screens.texts(home).contains("No devices found"));

        home.findViewById(R.id.ivAddDevice).performClick();
        Intent addIntent = Screens.nextStarted(home, 5000);
        Activity add = Screens.start(addIntent);
        System.out.println("T add " + (System.currentTimeMillis() - T0));

        Intent locationIntent = Screens.nextStarted(add, 5000);
        Activity location = Screens.start(locationIntent);
        answer(add, locationIntent, location, 20000);
        System.out.println("T loc " + (System.currentTimeMillis() - T0));

        BluetoothDevices.addTag("00:11:22:33:44:66", -61);
        Intent scanIntent = Screens.nextStarted(add, 5000);
        Activity scanner = Screens.start(scanIntent);
        answer(add, scanIntent, scanner, 30000);
        System.out.println("T scan " + (System.currentTimeMillis() - T0));
        assertEquals(add.getString(R.string.str_device_found), ShadowToast.getTextOfLatestToast());

        ((TextView) add.findViewById(R.id.etVerificationCode)).setText("730155");
        ((TextView) add.findViewById(R.id.etDeviceName)).setText("Blue suitcase");
        add.findViewById(R.id.etDatePurchased).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("05 Mar 2024", ((TextView) add.findViewById(R.id.etDatePurchased)).getText().toString());
        add.findViewById(R.id.btnConnectDevice).performClick();
        assertTrue(Screens.waitFor(() -> dialogText().contains("Device added successfully"), 30000));
        System.out.println("T added " + (System.currentTimeMillis() - T0));
        answer(home, addIntent, add, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        System.out.println("T result " + (System.currentTimeMillis() - T0));

        assertTrue(Screens.texts(home).toString(), Screens.waitFor(() -> Screens.texts(home).contains("Blue suitcase"), 30000));
    }

    /** The settings row of the named device. */
    static View row(Activity home, String name) {
        android.view.ViewGroup rows = home.findViewById(R.id.llPariedDevices);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView label = row.findViewById(R.id.tvDeviceName);
            if (label != null && name.contentEquals(label.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + Screens.texts(home));
    }

    @org.junit.Ignore @Test
    public void deviceInfoExplore() throws Exception {
        Intent homeIntent = TrackingTest.userWithTags("00:11:22:33:55:04", "615207", "Red trolley", "00:11:22:33:55:05", "615208", "Blue suitcase");
        Activity home = settings(homeIntent);
        System.out.println(Screens.texts(home));
        System.out.println("connected icon " + row(home, "Blue suitcase").findViewById(R.id.ivDeviceInfo).isShown() + " " + row(home, "Red trolley").findViewById(R.id.ivDeviceInfo).isShown());
        row(home, "Red trolley").performClick();
        Intent infoIntent = Screens.nextStarted(home, 5000);
        Activity info = Screens.start(infoIntent);
        System.out.println(Screens.texts(info));
        info.findViewById(R.id.scPair).performClick();
        assertTrue(Screens.waitFor(() -> dialogText().contains("connected"), 30000));
        System.out.println(dialogText());
        answer(home, infoIntent, info, 10000);
        assertTrue(Screens.waitFor(() -> row(home, "Red trolley").findViewById(R.id.ivDeviceInfo).isShown(), 30000));
        System.out.println("connected icon " + row(home, "Blue suitcase").findViewById(R.id.ivDeviceInfo).isShown() + " " + row(home, "Red trolley").findViewById(R.id.ivDeviceInfo).isShown());
        System.out.println(com.zalvinia.inweigh.common.UserPreferences.getInstance().getBluetoothDeviceName());

        row(home, "Blue suitcase").performClick();
        Intent infoIntent2 = Screens.nextStarted(home, 5000);
        Activity info2 = Screens.start(infoIntent2);
        info2.findViewById(R.id.ivDelete).performClick();
        System.out.println(dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertTrue(Screens.waitFor(() -> dialogText().contains("deleted"), 30000));
        answer(home, infoIntent2, info2, 10000);
        assertTrue(Screens.waitFor(() -> !Screens.texts(home).contains("Blue suitcase") && Screens.texts(home).contains("Red trolley"), 30000));
        System.out.println(Screens.texts(home));
        System.out.println("BT " + com.zalvinia.inweigh.common.UserPreferences.getInstance().getBluetoothDeviceName());
    }

    @Test
    public void listAndRefreshExplore() throws Exception {
        Intent homeIntent = TrackingTest.userWithTags("00:11:22:33:55:06", "615209", "Red trolley", "00:11:22:33:55:07", "615210", "Blue suitcase");
        BluetoothDevices.addTag("00:11:22:33:55:06", -58);
        gpsFix();
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), com.zalvinia.inweigh.view.settings.DeviceListActivity.class));
        assertTrue(Screens.waitFor(() -> list.findViewById(R.id.rvDeviceList).isShown(), 30000));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("LIST " + Screens.texts(list));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println("LIST " + Screens.texts(list));

        Activity home = settings(homeIntent);
        System.out.println(Screens.texts(home));
        home.findViewById(R.id.ivRefreshDevice).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        System.out.println("STARTED " + shadowOf(home).peekNextStartedActivity());
        System.out.println(Screens.texts(home));
        com.zalvinia.inweigh.services.BluetoothSeekJobService job = TrackingTest.runSeekJob();
        for (int i = 0; i < 5; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
        System.out.println(i + " " + Screens.texts(home) + " " + shadowOf(job).getIsJobFinished() + " anim " + home.findViewById(R.id.ivRefreshDevice).getAnimation()); }
    }
}
