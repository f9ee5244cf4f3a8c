/*
 * Drives the device screens end to end under Robolectric. A fresh user is registered over the web
 * service and logged in through the log-in screen. The home screen's settings tab and the
 * add-device, location, scanner, device-info and device-list screens are then started by hand from
 * the intents each screen launches. Because Screens.start runs each screen on its own, a child's
 * result reaches its caller only when answer() hands it over, so every caller and child pair needs
 * that step in order. Tags in range come from the BluetoothDevices stub, and TrackingTest supplies
 * users with registered tags, the adapter and the scan driver.
 */
package com.zalvinia.inweigh;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.common.BLEDeviceScanner;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.settings.AddDeviceActivity;
import com.zalvinia.inweigh.view.settings.DeviceInfoDialog;
import com.zalvinia.inweigh.view.settings.DeviceListActivity;
import com.zalvinia.inweigh.view.user.LoginActivity;
import com.zalvinia.stub.BluetoothDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.HashMap;

import static com.zalvinia.inweigh.Screens.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Devices: add a tag found by a scan, show, pair and delete a device, the device list, refreshing the devices. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * Shared by register() and logIn(), so an account made by register() can be logged in only
     * with this value.
     */
    static final String PASSWORD = "Tags2024";

    @Before
    public void setUp() {
        Screens.setUpPhone();
        // Every test starts with the Bluetooth stub and one location fix; the location-off test
        // sets the fix again after turning the GPS provider off.
        BluetoothDevices.install();
        Screens.gpsFix(12.9716, 77.5946);
    }

    /** Registers a new user through the web service; its email id. */
    static String register() throws Exception {
        // nanoTime makes each address new, so every call registers a separate account that has no
        // tags yet.
        String email = "tags" + System.nanoTime() + "@example.com";
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(RuntimeEnvironment.getApplication());
        params.put("name", "Ravi Menon");
        params.put("phone", "9812345670");
        params.put("email_id", email);
        params.put("password", PASSWORD);
        params.put("country", "1");
        // A one-element array lets the anonymous listener store the outcome; it stays null until a
        // callback runs, which is what the wait below checks.
        final String[] reply = new String[1];
        ApiClient.getInstance().request("https://staging.api.example/webservice/register", params, new ResponseListener() {
            @Override
            public void onSuccess(String url, HashMap<String, String> p, String response) {
                reply[0] = "ok";
            }

            @Override
            public void onFailure(String url, HashMap<String, String> p, String response, Boolean custom) {
                // A failure or an error stores the server's text, so the assertEquals against "ok"
                // prints why registration was refused.
                reply[0] = response;
            }

            @Override
            public void onError(String url, String message) {
                reply[0] = message;
            }
        }, "Signup", false, "pull");
        assertTrue(Screens.waitFor(() -> reply[0] != null, 30000));
        assertEquals("ok", reply[0]);
        return email;
    }

    /** Logs in on the log-in screen; the intent of the home screen it opens. */
    static Intent logIn(String email) throws Exception {
        Activity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((TextView) login.findViewById(R.id.etEmail)).setText(email);
        ((TextView) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // Returns the intent rather than a screen, so settings() can start the home screen itself,
        // while the device-list test only needs the login to have happened.
        Intent next = Screens.nextStarted(login, 30000);
        assertNotNull("login opened nothing", next);
        return next;
    }

    /** Waits until a screen started for a result finishes, and hands its result to the screen that started it. */
    static void answer(Activity caller, Intent request, Activity callee, long ms) throws Exception {
        // The callee must finish within ms. receiveResult then delivers its code and intent to the
        // caller as the result for request, as the system would.
        assertTrue(callee.getClass().getSimpleName() + " did not finish", Screens.waitFor(callee::isFinishing, ms));
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    static void clickDialog(int button) {
        // Always acts on the most recently shown dialog, so call it only right after the intended
        // dialog appears; idling runs the click's posted work before the next assertion.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen with its settings tab loaded. */
    static Activity settings(Intent home) throws Exception {
        Activity activity = Screens.start(home);
        activity.findViewById(R.id.nSettings).performClick();
        // The null check comes first because the settings view may not exist until the tab has
        // loaded.
        assertTrue("settings did not load", Screens.waitFor(() -> activity.findViewById(R.id.svSettings) != null
                && activity.findViewById(R.id.svSettings).isShown(), 30000));
        return activity;
    }

    /** The settings row of the named device. */
    static View row(Activity home, String name) {
        ViewGroup rows = home.findViewById(R.id.llPariedDevices);
        // Only children that hold a tvDeviceName label count. contentEquals compares the
        // CharSequence from getText directly, and the error lists every visible text, so a missing
        // row shows what was listed instead.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.tvDeviceName);
            if (label != null && name.contentEquals(label.getText())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + Screens.texts(home));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Opens the add-device screen from settings' add icon and runs its location screen; the screen and its intent. */
    static Object[] openAddDevice(Activity home) throws Exception {
        // The add icon must start AddDeviceActivity, which at once starts the location screen.
        // That screen gets up to 20000 ms to finish with result code 452. The add screen and
        // home's intent are returned so the caller can later hand the add screen's result back to
        // home.
        home.findViewById(R.id.ivAddDevice).performClick();
        Intent addIntent = Screens.nextStarted(home, 5000);
        assertEquals(AddDeviceActivity.class.getName(), addIntent.getComponent().getClassName());
        Activity add = Screens.start(addIntent);
        Intent locationIntent = Screens.nextStarted(add, 5000);
        Activity location = Screens.start(locationIntent);
        answer(add, locationIntent, location, 20000);
        assertEquals(452, shadowOf(location).getResultCode());
        return new Object[] {add, addIntent};
    }

    /** Runs the scanner the add-device screen starts and hands its result back; the scanner's result code. */
    static int scan(Activity add) throws Exception {
        // Expects the scanner to be the add screen's next launch, gives it 30000 ms to finish and
        // returns its code; the tests that find a new tag expect 7381.
        Intent scanIntent = Screens.nextStarted(add, 5000);
        assertEquals(BLEDeviceScanner.class.getName(), scanIntent.getComponent().getClassName());
        Activity scanner = Screens.start(scanIntent);
        answer(add, scanIntent, scanner, 30000);
        return shadowOf(scanner).getResultCode();
    }

    @Test
    public void aTagFoundByTheScanIsAddedAndListedInSettings() throws Exception {
        Activity home = settings(logIn(register()));
        // A freshly registered user has no devices, so settings shows the empty-list text before
        // anything is added.
        assertTrue(Screens.texts(home).contains(home.getString(R.string.no_devices_found)));

        Object[] opened = openAddDevice(home);
        Activity add = (Activity) opened[0];
        // The tag must be in range before scan() starts the scanner, or the scan finds nothing
        // new.
        BluetoothDevices.addTag("00:11:22:33:55:01", -61);
        scan(add);
        assertEquals(add.getString(R.string.str_device_found), ShadowToast.getTextOfLatestToast());

        ((TextView) add.findViewById(R.id.etVerificationCode)).setText("615204");
        ((TextView) add.findViewById(R.id.etDeviceName)).setText("Blue suitcase");
        add.findViewById(R.id.etDatePurchased).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's maximum date may not lie after now, so a purchase date in the future cannot
        // be chosen.
        assertTrue("a future purchase date can be picked", picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // DatePicker months count from zero, so month 2 is the third month, which the field then
        // shows by its short name.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05 Mar 2024", text(add, R.id.etDatePurchased));
        add.findViewById(R.id.btnConnectDevice).performClick();
        assertTrue(Screens.waitFor(() -> dialogText().contains("Device added successfully"), 30000));
        // Home gets the add screen's result through the intent openAddDevice returned, and only
        // after that does it list the new device.
        answer(home, (Intent) opened[1], add, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("00:11:22:33:55:01", UserPreferences.getInstance().getBluetoothAddress());

        assertTrue(Screens.texts(home).toString(), Screens.waitFor(() -> Screens.texts(home).contains("Blue suitcase"), 30000));
        // The info icon marks the row of the current device, and the baggage-tracking switch
        // appears once the user has a device.
        assertTrue(row(home, "Blue suitcase").findViewById(R.id.ivDeviceInfo).isShown());
        assertTrue(home.findViewById(R.id.scTrackBaggage).isShown());
    }

    @Test
    public void locationAndBluetoothAreAskedForAndNoTagInRangeOffersARetry() throws Exception {
        Activity home = settings(logIn(register()));

        // no location permission yet: the location screen explains, then asks the system, and the user allows it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // With both location permissions denied, the location screen first shows its explanation
        // dialog before it asks the system.
        home.findViewById(R.id.ivAddDevice).performClick();
        Activity add = Screens.start(Screens.nextStarted(home, 5000));
        Intent locationIntent = Screens.nextStarted(add, 5000);
        Activity location = Screens.start(locationIntent);
        assertTrue(dialogText(), dialogText().contains(add.getString(R.string.msg_location_desc)));
        clickDialog(R.id.btn_positive);
        // The second requested permission must be coarse location; the shadow records the request
        // but never answers it.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(location).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The answer is therefore delivered by hand: the permissions are granted first, then the
        // result arrives with request code 34 and both granted, after which the screen finishes
        // with 452.
        location.onRequestPermissionsResult(34, shadowOf(location).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        answer(add, locationIntent, location, 20000);
        assertEquals(452, shadowOf(location).getResultCode());

        // Bluetooth off: the scanner asks the system to turn it on; the user says no
        shadowOf(TrackingTest.adapter()).setEnabled(false);
        // Bluetooth is disabled before the scanner starts, so the scanner's first launch is the
        // system request to enable it.
        Intent scanIntent = Screens.nextStarted(add, 5000);
        Activity scanner = Screens.start(scanIntent);
        Intent enable = Screens.nextStarted(scanner, 5000);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Declining makes the scanner finish, and the add screen then shows the dialog asking to
        // turn Bluetooth on.
        shadowOf(scanner).receiveResult(enable, Activity.RESULT_CANCELED, null);
        answer(add, scanIntent, scanner, 5000);
        assertTrue(dialogText(), dialogText().contains(add.getString(R.string.msg_turn_on_bluetooth)));

        // "turn on" scans again, and this time the user lets the system turn Bluetooth on: nothing in range
        clickDialog(R.id.btn_positive);
        scanIntent = Screens.nextStarted(add, 5000);
        scanner = Screens.start(scanIntent);
        enable = Screens.nextStarted(scanner, 5000);
        // The adapter is enabled before RESULT_OK is delivered, so the scan runs with Bluetooth
        // on. With no tag in range, the scan ends in the not-found dialog, whose button shows the
        // retry text upper-cased.
        shadowOf(TrackingTest.adapter()).setEnabled(true);
        shadowOf(scanner).receiveResult(enable, Activity.RESULT_OK, null);
        answer(add, scanIntent, scanner, 30000);
        assertTrue(dialogText(), dialogText().contains(add.getString(R.string.msg_unable_to_find_bluetooth_device)));
        assertTrue(dialogText().contains(add.getString(R.string.str_retry).toUpperCase()));

        // the tag comes in range; retry finds it
        BluetoothDevices.addTag("00:11:22:33:55:02", -58);
        clickDialog(R.id.btn_positive);
        // Retry starts a new scanner, which now sees the tag and finishes with 7381.
        assertEquals(7381, scan(add));
        assertEquals(add.getString(R.string.str_device_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationTurnedOnAtTheSettingsPromptGivesTheFix() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity add = Screens.start(new Intent(RuntimeEnvironment.getApplication(), AddDeviceActivity.class));
        Intent locationIntent = Screens.nextStarted(add, 5000);
        Activity location = Screens.start(locationIntent);
        // With the GPS provider off, the location screen gets no fix and stays open past 7000 ms.
        assertFalse("no fix with location off", Screens.waitFor(location::isFinishing, 7000));

        // the system's prompt to turn location on: the user accepts
        Screens.gpsFix(12.9716, 77.5946);
        // onActivityResult is protected on Activity, so it is called by reflection, with request
        // code 654 and RESULT_OK, as if the system prompt had been accepted after the new fix was
        // set.
        ReflectionHelpers.callInstanceMethod(location, "onActivityResult", ClassParameter.from(int.class, 654),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        answer(add, locationIntent, location, 20000);
        assertEquals(452, shadowOf(location).getResultCode());
        // The result carries the fix to within 1e-6, and the add screen moves on to the scanner.
        assertEquals(12.9716, shadowOf(location).getResultIntent().getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(BLEDeviceScanner.class.getName(), Screens.nextStarted(add, 5000).getComponent().getClassName());
    }

    @Test
    public void aScanLeftAndResumedRunsAFullPeriodAgain() throws Exception {
        Activity add = Screens.start(new Intent(RuntimeEnvironment.getApplication(), AddDeviceActivity.class));
        Intent locationIntent = Screens.nextStarted(add, 5000);
        answer(add, locationIntent, Screens.start(locationIntent), 20000);
        Intent scanIntent = Screens.nextStarted(add, 5000);
        // An ActivityController is used instead of Screens.start so the scanner can be paused and
        // resumed.
        ActivityController<BLEDeviceScanner> controller = Robolectric.buildActivity(BLEDeviceScanner.class, scanIntent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        controller.pause();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The scanner ran 6 s, was paused and resumed, then ran 5 s more: 11 s since it started
        // but only 5 since the resume. It must still be open, so resuming restarts its period, and
        // that period is longer than 5 s.
        assertFalse("the scan ended before its period", controller.get().isFinishing());

        BluetoothDevices.addTag("00:11:22:33:55:12", -58);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Six more seconds, 11 since the resume, end the scan with the tag seen, so the period
        // after a resume is at most 11 s.
        assertTrue(controller.get().isFinishing());
        assertEquals(7381, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void severalNewTagsOfferAChoiceWithoutTheRegisteredOnesAndAWrongCodeIsRefused() throws Exception {
        Activity home = settings(TrackingTest.userWithTags("00:11:22:33:55:03", "615206", "Red trolley"));
        Object[] opened = openAddDevice(home);
        Activity add = (Activity) opened[0];
        BluetoothDevices.addTag("00:11:22:33:55:03", -50);
        // The user already owns the only tag in range, and a scan that sees only registered tags
        // offers nothing, so it ends in the not-found dialog.
        scan(add);
        // only the registered tag is in range: nothing to add, and a new scan is offered
        assertTrue(dialogText(), dialogText().contains(add.getString(R.string.msg_unable_to_find_bluetooth_device)));
        clickDialog(R.id.btn_positive);
        BluetoothDevices.addTag("00:11:22:33:55:04", -60);
        BluetoothDevices.addTag("00:11:22:33:55:05", -70);
        scan(add);

        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Two new tags give a list of two, and the order is not assumed: chosen is the index whose
        // text holds the tag at -70, and the other index must hold the tag at -60.
        assertEquals(2, choices.getCount());
        int chosen = String.valueOf(choices.getItemAtPosition(0)).contains("00:11:22:33:55:05") ? 0 : 1;
        assertTrue(String.valueOf(choices.getItemAtPosition(chosen)).endsWith("00:11:22:33:55:05"));
        assertTrue(String.valueOf(choices.getItemAtPosition(1 - chosen)).endsWith("00:11:22:33:55:04"));
        shadowOf(choices).performItemClick(chosen);
        shadowOf(Looper.getMainLooper()).idle();

        // the code of the other tag does not match the one chosen
        ((TextView) add.findViewById(R.id.etVerificationCode)).setText("615207");
        ((TextView) add.findViewById(R.id.etDeviceName)).setText("Blue suitcase");
        add.findViewById(R.id.btnConnectDevice).performClick();
        assertTrue(Screens.waitFor(() -> dialogText().contains("The verification code does not match this device"), 30000));
        // After the code is refused, the add screen finishes by itself with RESULT_CANCELED, so
        // home gets no new device.
        assertTrue(Screens.waitFor(add::isFinishing, 10000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }

    /** Taps a device's row in settings; the device info screen and its intent. */
    static Object[] openInfo(Activity home, String name) throws Exception {
        row(home, name).performClick();
        Intent intent = Screens.nextStarted(home, 5000);
        assertEquals(DeviceInfoDialog.class.getName(), intent.getComponent().getClassName());
        return new Object[] {Screens.start(intent), intent};
    }

    @Test
    public void deviceInfoMakesADeviceTheCurrentOneAndDeletesOne() throws Exception {
        Activity home = settings(TrackingTest.userWithTags("00:11:22:33:55:06", "615209", "Red trolley",
                "00:11:22:33:55:07", "615210", "Blue suitcase"));
        // Of the two registered tags, the second starts as the current device, as its info icon
        // shows.
        assertTrue(row(home, "Blue suitcase").findViewById(R.id.ivDeviceInfo).isShown());
        assertFalse(row(home, "Red trolley").findViewById(R.id.ivDeviceInfo).isShown());

        Object[] info = openInfo(home, "Red trolley");
        Activity red = (Activity) info[0];
        assertEquals("Red trolley", text(red, R.id.tvDeviceName));
        assertEquals("00:11:22:33:55:06", text(red, R.id.tvAddress));
        assertEquals("64%", text(red, R.id.tvPercentage));
        // The pair switch is off because the tapped device is not the current one.
        assertFalse(((Checkable) red.findViewById(R.id.scPair)).isChecked());
        // Turning the switch on makes this device the current one: its name is stored, and once
        // home gets the result the info icon moves to its row.
        red.findViewById(R.id.scPair).performClick();
        assertTrue(Screens.waitFor(() -> dialogText().contains("Device connected"), 30000));
        answer(home, (Intent) info[1], red, 10000);
        assertEquals("Red trolley", UserPreferences.getInstance().getBluetoothDeviceName());
        assertTrue(Screens.waitFor(() -> row(home, "Red trolley").findViewById(R.id.ivDeviceInfo).isShown(), 30000));
        assertFalse(row(home, "Blue suitcase").findViewById(R.id.ivDeviceInfo).isShown());

        info = openInfo(home, "Blue suitcase");
        Activity blue = (Activity) info[0];
        blue.findViewById(R.id.ivDelete).performClick();
        assertTrue(dialogText().contains(blue.getString(R.string.msg_do_you_want_to_delete)));
        clickDialog(R.id.btn_positive);
        assertTrue(Screens.waitFor(() -> dialogText().contains("Device deleted successfully"), 30000));
        // Deleting a device that is not current must leave the stored current device as it was.
        assertEquals("deleting another device forgot the current one", "00:11:22:33:55:06", UserPreferences.getInstance().getBluetoothAddress());
        assertEquals("Red trolley", UserPreferences.getInstance().getBluetoothDeviceName());
        answer(home, (Intent) info[1], blue, 10000);
        // Home drops the deleted row only after it receives the info screen's result.
        assertTrue(Screens.waitFor(() -> !Screens.texts(home).contains("Blue suitcase") && Screens.texts(home).contains("Red trolley"), 30000));
    }

    /** The row of the named device on the device list screen. */
    static View listRow(Activity list, String name) {
        RecyclerView rows = list.findViewById(R.id.rvDeviceList);
        // Only rows the RecyclerView has laid out are its children, so the named device must be
        // among the rows on screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(text(rows.getChildAt(i), R.id.tvDeviceName))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + Screens.texts(list));
    }

    @Test
    public void theDeviceListShowsWhichDevicesAScanSeesAndOpensThem() throws Exception {
        TrackingTest.userWithTags("00:11:22:33:55:09", "615212", "Blue suitcase", "00:11:22:33:55:08", "615211", "Red trolley");
        // Only the second registered tag is in range; it is also the current device, as the
        // checked switch on its info screen confirms below.
        BluetoothDevices.addTag("00:11:22:33:55:08", -58);
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class));
        assertTrue(Screens.waitFor(() -> list.findViewById(R.id.rvDeviceList).isShown(), 30000));
        // Idling lets the scan's findings reach the rows before their status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Visible", text(listRow(list, "Red trolley"), R.id.tvDeviceStatus));
        assertEquals("Invisible", text(listRow(list, "Blue suitcase"), R.id.tvDeviceStatus));

        // a visible row opens its device, the current one
        listRow(list, "Red trolley").performClick();
        Intent info = Screens.nextStarted(list, 5000);
        assertEquals(DeviceInfoDialog.class.getName(), info.getComponent().getClassName());
        Activity red = Screens.start(info);
        assertEquals("00:11:22:33:55:08", text(red, R.id.tvAddress));
        assertTrue("the current device is not shown as current", ((Checkable) red.findViewById(R.id.scPair)).isChecked());

        // This menu item opens the add-device screen, whatever its id's name says.
        shadowOf(list).clickMenuItem(R.id.menuAddItinerary);
        assertEquals(AddDeviceActivity.class.getName(), Screens.nextStarted(list, 5000).getComponent().getClassName());
    }

    @Test
    public void theDeviceListOfAUserWithoutDevicesTakesBluetoothEvents() throws Exception {
        logIn(register());
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class));
        // A user without devices gets the retry container instead of a list.
        assertTrue(Screens.waitFor(() -> list.findViewById(R.id.rlRetryContainer).isShown(), 30000));
        // Bluetooth going off and a tag heard, as the app's relay of the adapter's events reports them
        list.sendBroadcast(new Intent("bluetooth.broadcast.states").putExtra("bluetooth_status", 15));
        BluetoothDevice tag = TrackingTest.adapter().getRemoteDevice("00:11:22:33:55:21");
        shadowOf(tag).setName(list.getString(R.string.ble_device_name));
        list.sendBroadcast(new Intent("bluetooth_device_found").putExtra("bluetooth_new_devices", tag));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.findViewById(R.id.rlRetryContainer).isShown());
        assertFalse(list.isFinishing());
    }

    @Test
    public void refreshingMarksTheDevicesAScanSeesVisibleWithTheirBattery() throws Exception {
        Activity home = settings(TrackingTest.userWithTags("00:11:22:33:55:10", "615213", "Red trolley",
                "00:11:22:33:55:11", "615214", "Blue suitcase"));
        BluetoothDevices.addTag("00:11:22:33:55:10", -58);
        home.findViewById(R.id.ivRefreshDevice).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The icon spins while the refresh scan runs.
        assertNotNull("the refresh icon does not spin", home.findViewById(R.id.ivRefreshDevice).getAnimation());
        // TrackingTest.runSeekJob and seek drive the scan. At seek(20), the in-range tag is
        // Visible with its battery and the other is Invisible, while the icon still spins. By
        // seek(40), the animation is cleared and the icon can be tapped again.
        TrackingTest.runSeekJob();
        TrackingTest.seek(20);
        assertEquals("Visible", text(row(home, "Red trolley"), R.id.tvDeviceStatus));
        assertEquals("64%", text(row(home, "Red trolley"), R.id.tvDeviceBatteryPercentage));
        assertEquals("Invisible", text(row(home, "Blue suitcase"), R.id.tvDeviceStatus));
        assertNotNull("the refresh stopped before its scan ended", home.findViewById(R.id.ivRefreshDevice).getAnimation());
        TrackingTest.seek(40);
        assertEquals(null, home.findViewById(R.id.ivRefreshDevice).getAnimation());
        assertTrue(home.findViewById(R.id.ivRefreshDevice).isClickable());
    }
}
