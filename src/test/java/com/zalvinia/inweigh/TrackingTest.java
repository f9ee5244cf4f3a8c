/*
 * Drives the track-baggage screen and the background tracking switch under Robolectric, using
 * stubbed Bluetooth tags, a fixed location and a web service reached through post. Each test first
 * creates a user with paired tags, through userWithTags or startTracking, and opens a screen. It
 * then plays the system's part: runSeekJob starts the seek service once a screen has scheduled the
 * job, and seek advances the main looper clock so scan rounds pass. Results are read from list
 * rows, from the radar's placed planets (read by reflection), from posted notifications and from
 * the scheduler's pending jobs. Tests that let the job finish cancel it by hand, as the system
 * would drop it, so later pending-job checks see only a new schedule.
 */
package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalvinia.inweigh.common.JobIds;
import com.zalvinia.inweigh.common.SolarView;
import com.zalvinia.inweigh.services.BluetoothSeekJobService;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.home.TrackBaggageActivity;
import com.zalvinia.stub.BluetoothDevices;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import static com.zalvinia.inweigh.Screens.dialogText;
import static com.zalvinia.inweigh.Screens.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding bags: the track-baggage screen with its seek job, and background tracking from the settings switch. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Runs before every test: the phone setup, the Bluetooth stub, then a location fix. Tags are
     * added to the stub inside each test, so a test controls which paired devices actually
     * advertise.
     */
    @Before
    public void setUp() {
        Screens.setUpPhone();
        BluetoothDevices.install();
        Screens.gpsFix(12.9716, 77.5946);
    }

    /**
     * A new user who has added the given tags (address, verification code, name; the last added is the current
     * device), logged in on the log-in screen; the intent of the home screen it opens.
     */
    static Intent userWithTags(String... tags) throws Exception {
        // Registers through DevicesTest, then logs in through the web service directly to get the
        // oauth_token and user_id that the pairing calls need.
        String email = DevicesTest.register();
        JSONObject session = post("login", "email_id", email, "password", DevicesTest.PASSWORD).getJSONObject("data");
        // Tags are read in triples, so i steps by three. A count that is not a multiple of three
        // makes tags[i + 1] or tags[i + 2] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tags.length; i += 3) {
            JSONObject reply = post("paired_device/add", "oauth_token", session.getString("oauth_token"), "user_id", session.getString("user_id"),
                    "bluetooth_address", tags[i], "verification_code", tags[i + 1], "bluetooth_device_name", tags[i + 2],
                    "date_purchased", "05 Mar 2024", "percentage", "64");
            // Fails the test, with the whole reply as its message, unless the server answers
            // success 1.
            assertEquals(reply.toString(), 1, reply.getInt("success"));
        }
        // Logs in on the log-in screen only after every pairing, so the home screen it opens
        // already knows all the tags.
        return DevicesTest.logIn(email);
    }

    /**
     * The application's JobScheduler. Its Robolectric shadow lists pending jobs, which the tests
     * look up by JobIds.defaultCode.
     */
    static JobScheduler scheduler() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Runs the seek job a screen scheduled, as the system does (the job's parameters are only handed back to jobFinished). */
    static BluetoothSeekJobService runSeekJob() {
        // Fails unless a screen has already scheduled the job under JobIds.defaultCode, so a test
        // never runs the service without the app having asked for it.
        assertNotNull("no seek job scheduled", shadowOf(scheduler()).getPendingJob(JobIds.defaultCode));
        // Builds a new service instance on each call. Callers keep the returned one to ask its
        // shadow whether jobFinished was called.
        BluetoothSeekJobService service = Robolectric.buildService(BluetoothSeekJobService.class).create().get();
        service.onStartJob(null);
        return service;
    }

    /** Lets the seek job scan for the given time (a scan round lasts 20 s). */
    static void seek(int seconds) {
        // Advances the looper clock in steps of at most one round, so each round's posted work
        // runs in turn. For example, seek(30) idles 20 s and then 10 s, and seek(0) does nothing.
        for (int i = 0; i < seconds; i += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Math.min(20, seconds - i)));
        }
    }

    static Notification notification(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first posted notification whose EXTRA_TITLE equals the title, or null when
        // no notification matches.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    /** The radar's planet of a device: its distance and whether it is the selected one; null if not placed. */
    static String planet(Activity track, String deviceId) {
        SolarView radar = track.findViewById(R.id.svTrackBaggage);
        // The radar's private list of placed planets, read by reflection. Each entry maps keys
        // such as planetId, planetPos, isSelect, x and y to integers.
        List<HashMap<String, Integer>> placed = ReflectionHelpers.getField(radar, "placedPlanets");
        for (HashMap<String, Integer> p : placed) {
            // planetId is an Integer, so it is compared as text with the Bluetooth id shown on the
            // row. A planet at position 67 with isSelect 1 yields "67 selected"; with isSelect 0
            // it yields "67".
            if (String.valueOf(p.get("planetId")).equals(deviceId)) {
                return p.get("planetPos") + (p.get("isSelect") == 1 ? " selected" : "");
            }
        }
        return null;
    }

    /** The list row of the named device on the track-baggage screen (scrolled into view; a later scroll may reuse it). */
    static View row(Activity track, String name) {
        RecyclerView list = track.findViewById(R.id.rvTrackBaggage);
        // Scrolls to each position and idles the main looper so the RecyclerView lays out and
        // binds that row. Without the idle, findViewHolderForAdapterPosition can return null for a
        // position that has not been laid out yet.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.contentEquals(((android.widget.TextView) row.findViewById(R.id.tvDeviceName)).getText())) {
                return row;
            }
        }
        // Fails the test instead of returning null when no row carries the name.
        throw new AssertionError("no row " + name);
    }

    /**
     * The Bluetooth id shown on a row, which planet() matches against planetId.
     */
    static String id(View row) {
        return ((android.widget.TextView) row.findViewById(R.id.tvBluetoothId)).getText().toString();
    }

    /**
     * The row's status text, which the tests expect to read Visible or Invisible.
     */
    static String status(View row) {
        return ((android.widget.TextView) row.findViewById(R.id.tvDeviceStatus)).getText().toString();
    }

    /** Opens the track-baggage screen from the dashboard's link and waits for the device list. */
    static Activity openTracking(Activity home) throws Exception {
        home.findViewById(R.id.tvTrackBaggage).performClick();
        // Waits up to 5 s for the intent the dashboard started and checks that it targets
        // TrackBaggageActivity before starting it.
        Intent next = Screens.nextStarted(home, 5000);
        assertEquals(TrackBaggageActivity.class.getName(), next.getComponent().getClassName());
        Activity track = Screens.start(next);
        // Takes the list being shown as the sign that the devices have loaded, waiting up to 30 s.
        assertTrue(Screens.waitFor(() -> track.findViewById(R.id.rvTrackBaggage).isShown(), 30000));
        return track;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTagsInRangeShowOnTheListAndTheRadarAndTappingOneSelectsIt() throws Exception {
        Activity home = Screens.start(userWithTags("00:11:22:33:55:14", "615217", "Red trolley",
                "00:11:22:33:55:15", "615218", "Blue suitcase", "00:11:22:33:55:16", "615219", "Green duffel"));
        // Three tags are paired but only two advertise, at -67 and -42, so one round must leave
        // the third Invisible. Native graphics mode lets the radar draw real pixels.
        BluetoothDevices.addTag("00:11:22:33:55:14", -67);
        BluetoothDevices.addTag("00:11:22:33:55:16", -42);
        Activity track = openTracking(home);
        runSeekJob();
        seek(20);
        Screens.save(track, "track-baggage"); // the radar draws every device, the one not seen too

        assertEquals("Visible", status(row(track, "Red trolley")));
        assertEquals("Invisible", status(row(track, "Blue suitcase")));
        assertEquals("Visible", status(row(track, "Green duffel")));
        // the first device seen is the selected one; the radar places it at its distance (|rssi|)
        HashMap<String, String> distance = new HashMap<>();
        distance.put("Red trolley", "67");
        distance.put("Green duffel", "42");
        // The test does not fix which in-range tag is seen first, so it reads the selection from
        // the Red trolley row and names first and other from that. With Red first, the radar must
        // read "67 selected".
        boolean redFirst = row(track, "Red trolley").isSelected();
        String first = redFirst ? "Red trolley" : "Green duffel", other = redFirst ? "Green duffel" : "Red trolley";
        assertTrue(row(track, first).isSelected());
        assertFalse(row(track, other).isSelected());
        assertEquals(distance.get(first) + " selected", planet(track, id(row(track, first))));

        // tapping the other device in range selects it, on the list and on the radar
        row(track, other).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(track, other).isSelected());
        assertFalse(row(track, first).isSelected());
        assertEquals(distance.get(other) + " selected", planet(track, id(row(track, other))));
        // The previously selected tag keeps its planet at its distance and only loses the selected
        // mark.
        assertEquals(distance.get(first), planet(track, id(row(track, first))));

        // an invisible device can't be selected
        row(track, "Blue suitcase").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Blue suitcase was never added to the stub, so its row stays Invisible and a tap must not
        // select it.
        assertFalse(row(track, "Blue suitcase").isSelected());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRadarKeepsATagsPointFromFrameToFrameAndDrawsOneRingInAnotherColour() throws Exception {
        Activity home = Screens.start(userWithTags("00:11:22:33:55:13", "615216", "Red trolley"));
        BluetoothDevices.addTag("00:11:22:33:55:13", -67);
        Activity track = openTracking(home);
        runSeekJob();
        seek(20);
        SolarView radar = track.findViewById(R.id.svTrackBaggage);
        // The single paired tag is the only placed planet, so entry 0 is its planet.
        List<HashMap<String, Integer>> placed = ReflectionHelpers.getField(radar, "placedPlanets");
        HashMap<String, Integer> planet = placed.get(0);
        assertEquals(id(row(track, "Red trolley")), String.valueOf(planet.get("planetId")));
        // Draws into an offscreen bitmap the size of the radar. The map is live, so x and y read
        // after the draw are the ones that frame placed.
        Bitmap frame = Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888);
        radar.draw(new Canvas(frame));
        String point = planet.get("x") + "," + planet.get("y");
        // A zero in either coordinate is taken to mean the tag was never given a point.
        assertFalse("the tag has no point of its own", planet.get("x") == 0 || planet.get("y") == 0);
        radar.draw(new Canvas(frame));
        assertEquals("the tag moved between frames", point, planet.get("x") + "," + planet.get("y"));

        // With one ring and a red circle colour on a cleared bitmap, any pixel exactly equal to
        // Color.RED must come from the new ring. The loop counts such pixels over the whole frame.
        radar.setSolarCount(1);
        radar.setCircleColor(Color.RED);
        frame.eraseColor(Color.TRANSPARENT);
        radar.draw(new Canvas(frame));
        int red = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                red += frame.getPixel(x, y) == Color.RED ? 1 : 0;
            }
        }
        assertTrue("the ring is not drawn in the new colour", red > 0);
    }

    @Test
    public void nothingInRangeAfterTheRoundsSaysSoAndRetrySeeksAgain() throws Exception {
        Activity home = Screens.start(userWithTags("00:11:22:33:55:17", "615220", "Red trolley"));
        // No tag is added before the screen opens, so every round finds nothing.
        Activity track = openTracking(home);
        BluetoothSeekJobService job = runSeekJob();
        // 181 rounds of 20 s, that is 3620 s of looper time, after which the job must have called
        // jobFinished.
        seek(181 * 20);
        assertTrue(shadowOf(job).getIsJobFinished());
        scheduler().cancel(JobIds.defaultCode); // the system drops a finished job
        assertTrue(dialogText(), dialogText().contains(track.getString(R.string.msg_unable_find_baggage)));

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // The tag appears only after Retry, so a Visible row afterwards shows that the new job's
        // scan found it.
        BluetoothDevices.addTag("00:11:22:33:55:17", -55);
        // Retry must schedule the job again within 10 s. Because of the earlier cancel, a pending
        // job here can only be a new one.
        assertTrue("retry did not seek again", Screens.waitFor(() -> shadowOf(scheduler()).getPendingJob(JobIds.defaultCode) != null, 10000));
        runSeekJob();
        seek(20);
        assertEquals("Visible", status(row(track, "Red trolley")));
    }

    @Test
    public void leavingTheTrackScreenStopsItsSeekAndComingBackSeeksAgain() throws Exception {
        Activity home = Screens.start(userWithTags("00:11:22:33:55:22", "615225", "Red trolley"));
        home.findViewById(R.id.tvTrackBaggage).performClick();
        // Built through an ActivityController, unlike openTracking, so the test can drive pause,
        // stop, start and resume itself.
        ActivityController<TrackBaggageActivity> controller = Robolectric.buildActivity(TrackBaggageActivity.class,
                Screens.nextStarted(home, 5000)).setup();
        assertTrue(Screens.waitFor(() -> controller.get().findViewById(R.id.rvTrackBaggage).isShown(), 30000));
        assertNotNull("no seek job scheduled", shadowOf(scheduler()).getPendingJob(JobIds.defaultCode));
        // Stopping the screen must remove its pending seek job.
        controller.pause().stop();
        assertNull("leaving left the seek job", shadowOf(scheduler()).getPendingJob(JobIds.defaultCode));
        // Starting and resuming must schedule it again under the same id.
        controller.start().resume();
        assertNotNull("coming back did not seek again", shadowOf(scheduler()).getPendingJob(JobIds.defaultCode));
    }

    @Test
    public void theTrackingSwitchSeeksInTheBackgroundNotifiesAFoundBagAndTurnsOff() throws Exception {
        // Home is built through a controller so the app can later be sent to the background.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                userWithTags("00:11:22:33:55:18", "615221", "Green duffel")).setup();
        Activity home = controller.get();
        home.findViewById(R.id.nSettings).performClick();
        assertTrue(Screens.waitFor(() -> home.findViewById(R.id.scTrackBaggage).isShown(), 30000));

        // Bluetooth is off first, so turning the switch on must ask the system to enable it.
        shadowOf(adapter()).setEnabled(false);
        home.findViewById(R.id.scTrackBaggage).performClick();
        // The switch first shows the battery-drain warning, which must be confirmed before
        // anything is requested.
        assertTrue(dialogText().contains(home.getString(R.string.msg_battery_drain_for_track_baggage)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // the location fix, then Bluetooth: the user lets the system turn it on
        Intent enable = Screens.nextStarted(home, 20000);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter()).setEnabled(true);
        // Hands back RESULT_OK as the system would after the user agrees, then lets 3 s of looper
        // time pass so the job gets scheduled.
        shadowOf(home).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        BluetoothSeekJobService job = runSeekJob();

        // Leaving the app must neither finish the job nor turn Bluetooth off.
        controller.pause().stop();
        assertTrue("Bluetooth was turned off in the background", adapter().isEnabled());
        // The tag is added only after leaving, so the found notification must come from background
        // scanning.
        BluetoothDevices.addTag("00:11:22:33:55:18", -70);
        seek(20);
        Notification found = notification(home.getString(R.string.str_device_found));
        assertNotNull("no found notification", found);
        // The text is the device name, a space, then str_arrives_near_by_you.
        assertEquals("Green duffel " + home.getString(R.string.str_arrives_near_by_you), found.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(TrackBaggageActivity.class.getName(), shadowOf(found.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(job).getIsJobFinished());

        // back in the app, to the home tab and again to settings (a new settings screen): switching off stops the job
        controller.start().resume();
        // Going to the home tab and back to settings builds a fresh settings screen. It must show
        // the switch checked and still be able to turn tracking off.
        home.findViewById(R.id.nHome).performClick();
        home.findViewById(R.id.nSettings).performClick();
        assertTrue(Screens.waitFor(() -> home.findViewById(R.id.scTrackBaggage).isShown(), 30000));
        assertTrue(((android.widget.Checkable) home.findViewById(R.id.scTrackBaggage)).isChecked());
        home.findViewById(R.id.scTrackBaggage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the seek job still runs", shadowOf(scheduler()).getPendingJob(JobIds.defaultCode));
    }

    /**
     * The application's BluetoothAdapter, whose shadow the tests switch on and off.
     */
    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Starts tracking from the settings switch of a new home screen, which schedules the seek job; its controller. */
    static ActivityController<HomeActivity> startTracking(String... tags) throws Exception {
        // Follows the same path as the switch test, but without touching the Bluetooth state, and
        // confirms the battery dialog at once.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, userWithTags(tags)).setup();
        Activity home = controller.get();
        home.findViewById(R.id.nSettings).performClick();
        assertTrue(Screens.waitFor(() -> home.findViewById(R.id.scTrackBaggage).isShown(), 30000));
        home.findViewById(R.id.scTrackBaggage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // The wait's result is not asserted here; runSeekJob in the callers fails if no job was
        // scheduled.
        Screens.waitFor(() -> shadowOf(scheduler()).getPendingJob(JobIds.defaultCode) != null, 10000);
        return controller;
    }

    /** Starts background tracking from the settings switch and leaves the app; the running job. */
    static BluetoothSeekJobService trackInBackground(String... tags) throws Exception {
        ActivityController<HomeActivity> controller = startTracking(tags);
        // The job is started while the app is in front and the app is then stopped, so the job is
        // already running when the background rounds begin.
        BluetoothSeekJobService job = runSeekJob();
        controller.pause().stop();
        return job;
    }

    @Test
    public void aBagNotFoundInTheBackgroundIsNotifiedWithRetryAndTurnOffActions() throws Exception {
        BluetoothSeekJobService job = trackInBackground("00:11:22:33:55:19", "615222", "Red trolley");
        // Runs 181 rounds with no tag advertising, so the background job ends having found
        // nothing.
        seek(181 * 20);
        assertTrue(shadowOf(job).getIsJobFinished());
        scheduler().cancel(JobIds.defaultCode); // the system drops a finished job
        Context app = RuntimeEnvironment.getApplication();
        Notification notFound = notification(app.getString(R.string.str_device_not_found));
        assertNotNull("no not-found notification", notFound);
        assertEquals(app.getString(R.string.msg_unable_find_baggage), notFound.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The order of the actions matters: index 0 is Retry and index 1 is Turn off.
        assertEquals(app.getString(R.string.str_retry), notFound.actions[0].title.toString());
        assertEquals(app.getString(R.string.str_turn_off), notFound.actions[1].title.toString());

        // Sending Retry must schedule the job again and remove the not-found notification.
        notFound.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("retry did not seek again", shadowOf(scheduler()).getPendingJob(JobIds.defaultCode));
        assertNull(notification(app.getString(R.string.str_device_not_found)));

        // The Turn off action of the same notification, still held by the test, must cancel the
        // job that Retry scheduled.
        notFound.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("turn off left the job", shadowOf(scheduler()).getPendingJob(JobIds.defaultCode));
    }

    @Test
    public void bluetoothTurnedOffWhileTrackingIsNotifiedAndOpensSettings() throws Exception {
        BluetoothSeekJobService job = trackInBackground("00:11:22:33:55:20", "615223", "Red trolley");
        seek(20);
        // The test sets both the adapter state and the ACTION_STATE_CHANGED broadcast with
        // STATE_OFF. The idle then delivers the broadcast to the app's receivers.
        shadowOf(adapter()).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Context app = RuntimeEnvironment.getApplication();
        Notification off = notification(app.getString(R.string.str_bluetooth_turned_off));
        assertNotNull("no Bluetooth-off notification", off);
        // Bluetooth going off must also end the running job.
        assertTrue(shadowOf(job).getIsJobFinished());

        Intent open = shadowOf(off.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        // Opening the notification's intent starts Home, which goes to settings, fixes the
        // location and asks to enable Bluetooth within 30 s.
        Activity home = Screens.start(open);
        // settings, which fixes the location again and asks to turn Bluetooth on
        Intent enable = Screens.nextStarted(home, 30000);
        assertNotNull(home.findViewById(R.id.scTrackBaggage));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        // the user says no, then edits the profile: the settings load again and ask nothing
        shadowOf(home).receiveResult(enable, Activity.RESULT_CANCELED, null);
        home.findViewById(R.id.ivEdit).performClick();
        Intent edit = Screens.nextStarted(home, 5000);
        shadowOf(home).receiveResult(edit, Activity.RESULT_OK, null);
        assertNull("the reload started tracking again", Screens.nextStarted(home, 15000));
    }

    @Test
    public void switchingTrackingOffOnASettingsScreenThatDidNotStartItStopsTheJob() throws Exception {
        // get() gives the HomeActivity. The controller is not kept, so the app stays in front.
        HomeActivity home = startTracking("00:11:22:33:55:12", "615215", "Red trolley").get();
        runSeekJob();

        // to the home tab and back: a new settings screen, switched off before its settings arrive
        home.findViewById(R.id.nHome).performClick();
        home.findViewById(R.id.nSettings).performClick();
        // Runs the fragment transaction now instead of waiting, so the switch exists and is
        // clicked before the settings arrive from the service.
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(((android.widget.Checkable) home.findViewById(R.id.scTrackBaggage)).isChecked());
        home.findViewById(R.id.scTrackBaggage).performClick();
        // There is no idle before the check, so the click itself must cancel the job.
        assertNull("the seek job still runs", shadowOf(scheduler()).getPendingJob(JobIds.defaultCode));
    }
}
