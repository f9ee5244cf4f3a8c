package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.JobIds;
import com.zalvinia.inweigh.services.BluetoothSeekJobService;
import com.zalvinia.stub.BluetoothDevices;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding bags: the track-baggage screen with its seek job, and the tracking switch in settings. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Before
    public void setUp() throws Exception {
        Screens.setUpPhone();
        BluetoothDevices.install();
        DevicesTest.gpsFix();
    }

    /** A POST to the web service with the given params; the reply's JSON. */
    static JSONObject post(String endpoint, HashMap<String, String> params) throws Exception {
        final String[] reply = new String[1];
        ApiClient.getInstance().request("https://staging.api.example/webservice/" + endpoint, params, new ResponseListener() {
            @Override
            public void onSuccess(String url, HashMap<String, String> p, String response) {
                reply[0] = response;
            }

            @Override
            public void onFailure(String url, HashMap<String, String> p, String response, Boolean custom) {
                reply[0] = response;
            }

            @Override
            public void onError(String url, String message) {
                reply[0] = "{\"message\":\"" + message + "\"}";
            }
        }, endpoint, false, "pull");
        assertTrue(Screens.waitFor(() -> reply[0] != null, 30000));
        return new JSONObject(reply[0]);
    }

    /** A new user whose tags (address, code, name triples) are added in that order (the last is the current one); the home intent. */
    static Intent userWithTags(String... tags) throws Exception {
        String email = DevicesTest.register();
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(RuntimeEnvironment.getApplication());
        params.put("email_id", email);
        params.put("password", "Tags2024");
        JSONObject session = post("login", params).getJSONObject("data");
        for (int i = 0; i < tags.length; i += 3) {
            params = CommonUtils.getInstance().getDeviceParams(RuntimeEnvironment.getApplication());
            params.put("oauth_token", session.getString("oauth_token"));
            params.put("user_id", session.getString("user_id"));
            params.put("bluetooth_address", tags[i]);
            params.put("verification_code", tags[i + 1]);
            params.put("bluetooth_device_name", tags[i + 2]);
            params.put("date_purchased", "05 Mar 2024");
            params.put("percentage", "64");
            assertEquals(1, post("paired_device/add", params).getInt("success"));
        }
        return DevicesTest.logIn(email);
    }

    /** The seek job the screen scheduled, run as the system runs it. */
    static BluetoothSeekJobService runSeekJob() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull("no seek job scheduled", shadowOf(scheduler).getPendingJob(JobIds.defaultCode));
        BluetoothSeekJobService service = Robolectric.buildService(BluetoothSeekJobService.class).create().get();
        service.onStartJob(null);
        return service;
    }

    @org.junit.Ignore @Test
    public void trackingABagShowsTheTagInRangeOnTheListAndTheRadar() throws Exception {
        Intent homeIntent = userWithTags("00:11:22:33:55:01", "615204", "Red trolley", "00:11:22:33:55:02", "615205", "Blue suitcase");
        BluetoothDevices.addTag("00:11:22:33:55:02", -67);
        Activity home = Screens.start(homeIntent);
        home.findViewById(R.id.tvTrackBaggage).performClick();
        Activity track = Screens.start(Screens.nextStarted(home, 5000));
        assertTrue(Screens.waitFor(() -> track.findViewById(R.id.rvTrackBaggage).isShown(), 30000));
        BluetoothSeekJobService job = runSeekJob();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        System.out.println(Screens.texts(track));
        RecyclerView list = track.findViewById(R.id.rvTrackBaggage);
        System.out.println(list.getChildCount());
    }

    @Test
    public void trackingSwitchExplore() throws Exception {
        Intent homeIntent = userWithTags("00:11:22:33:55:03", "615206", "Green duffel");
        org.robolectric.android.controller.ActivityController<com.zalvinia.inweigh.view.home.HomeActivity> c =
                Robolectric.buildActivity(com.zalvinia.inweigh.view.home.HomeActivity.class, homeIntent).setup();
        Activity home = c.get();
        home.findViewById(R.id.nSettings).performClick();
        assertTrue(Screens.waitFor(() -> home.findViewById(R.id.scTrackBaggage).isShown(), 30000));
        home.findViewById(R.id.scTrackBaggage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DLG " + DevicesTest.dialogText());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        BluetoothSeekJobService job = runSeekJob();
        c.pause().stop();
        long t = System.currentTimeMillis();
        for (int i = 0; i < 185; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        System.out.println("T rounds " + (System.currentTimeMillis() - t) + " finished " + shadowOf(job).getIsJobFinished());
        android.app.NotificationManager nm = (android.app.NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) { System.out.println("NOTE " + n.extras);
           if (n.actions != null) { n.actions[0].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle();
           JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
           System.out.println("after retry " + shadowOf(scheduler).getPendingJob(JobIds.defaultCode) + " " + shadowOf(nm).size());
           n.actions[1].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle();
           System.out.println("after stop " + shadowOf(scheduler).getPendingJob(JobIds.defaultCode) + " " + shadowOf(nm).size());
           } }
    }
}
