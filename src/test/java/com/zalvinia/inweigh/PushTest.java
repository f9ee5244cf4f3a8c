/*
 * Drives push handling end to end under Robolectric against a live server. Each test feeds a
 * RemoteMessage data map into MessagingService, reads the notification it posted from the shadow
 * NotificationManager, fires its content intent and follows the screens that start. A
 * LocalBroadcastManager receiver registered in setUp collects the "message" broadcasts the service
 * sends, and tearDown unregisters it and clears the FirebaseInstanceId token so no test starts
 * with another's state. Trip data comes from the server through a separate login in itinerary().
 * The token tests install Play services packages first, then run the splash or the token-refresh
 * service and check UserPreferences and the request bodies.
 */
package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.AppController;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.services.MessagingInstanceIdService;
import com.zalvinia.inweigh.services.MessagingService;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.itineraries.TravelDetailsActivity;
import com.zalvinia.inweigh.view.user.LoginActivity;
import com.zalvinia.inweigh.view.user.SplashscreenActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (MessagingService) and the device token (MessagingInstanceIdService, the splash). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Base URL that call() prepends to each endpoint name; it has to serve the seeded account that
     * itinerary() and logIn() use.
     */
    private static final String API = "https://staging.api.example/webservice/";

    private Application app;
    /**
     * Intents the receiver got, in arrival order; JUnit builds a new PushTest for each test
     * method, so each test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        Screens.setUpPhone();
        app = RuntimeEnvironment.getApplication();
        // Only the "message" action is captured, which is the one the first test expects exactly
        // once per received push.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("message"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Clears the token the token tests set, so a later test does not see it.
        FirebaseInstanceId.setToken(null);
    }

    /** The seeded user's first upcoming itinerary {id, route_type, flight_no}, read from the server in a session of its own. */
    private String[] itinerary() throws Exception {
        // getDeviceParams supplies the device fields each request carries; the credentials are
        // added to that same map.
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(app);
        params.put("email_id", "asha.rao@example.com");
        params.put("password", "Weigh2024");
        JSONObject user = new JSONObject(call("login", params)).getJSONObject("data");
        // A fresh device map for the second request, so the login credentials are not sent with
        // the list request.
        params = CommonUtils.getInstance().getDeviceParams(app);
        params.put("oauth_token", user.getString("oauth_token"));
        params.put("user_id", user.getString("user_id"));
        params.put("page_no", "1");
        params.put("itinerary_type", "1");
        // Takes element 0 of page 1 of itinerary type 1; if the account has none, getJSONObject(0)
        // throws and the test fails here.
        JSONObject first = new JSONObject(call("itinerary_list", params)).getJSONArray("data").getJSONObject(0);
        return new String[]{first.getString("id"), first.getString("route_type"), first.getString("flight_no")};
    }

    private String call(String endpoint, HashMap<String, String> params) throws Exception {
        ApiClientTest.Reply reply = new ApiClientTest.Reply();
        // The endpoint name is also passed as a tag; the reply is filled in later, so the next
        // line polls it for up to 30 seconds.
        ApiClient.getInstance().request(API + endpoint, params, reply, endpoint, false, "pull");
        assertTrue("no reply from " + endpoint, Screens.waitFor(() -> reply.kind != null, 30000));
        // The body is the failure message: the check is that kind equals "success", and on failure
        // the server's body is shown.
        assertEquals(reply.body, "success", reply.kind);
        return reply.body;
    }

    /** Logs the seeded user in on the log-in screen the intent starts; returns the intent of the screen it opens next. */
    static Intent logIn(Intent loginIntent) throws Exception {
        Activity login = Screens.start(loginIntent);
        ((EditText) login.findViewById(R.id.etEmail)).setText("asha.rao@example.com");
        ((EditText) login.findViewById(R.id.etPassword)).setText("Weigh2024");
        login.findViewById(R.id.btnLogin).performClick();
        // Polls up to 30 seconds for the next started activity, long enough for the login round
        // trip to the server.
        Intent next = Screens.nextStarted(login, 30000);
        assertNotNull("logging in opened nothing", next);
        return next;
    }

    /** Hands the message in as Play services would and returns the notification it posted (null if none). */
    private Notification receive(Map<String, String> data) {
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data, null));
        // Idling the main looper runs what the service posted there, such as the local broadcast,
        // before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The most recently posted notification is taken as this message's; an empty list, as for
        // a message without text, gives null.
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    private static Map<String, String> message(String... kv) {
        Map<String, String> data = new HashMap<>();
        // Pairs consecutive arguments as key then value: message("title", "T", "message", "M")
        // gives {title=T, message=M}; an odd count throws on the last key.
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        return data;
    }

    /** Taps the notification: the activity intent its PendingIntent starts. */
    private Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent starts its activity through the application, whose shadow
        // records the intent read on the next line.
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts home from the intent; returns what it opens at once, last first (the back stack it builds). */
    private List<Intent> homeOpens(Intent home) throws Exception {
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        Activity activity = Screens.start(home);
        List<Intent> opened = new ArrayList<>();
        // Each call removes one recorded intent, so the loop stops once none are left; in the
        // first test index 0 is the travel details and index 1 My itineraries.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) opened.add(next);
        return opened;
    }

    /** Runs the travel details screen the intent opens and waits for the itinerary's flight to show. */
    private void showsTravelDetails(Intent details, String travelId, String flightNo) throws Exception {
        assertEquals(TravelDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(travelId, details.getStringExtra("travelId"));
        Activity screen = Screens.start(details);
        // Details load from the server, so this waits up to 30 seconds for the flight number in
        // any text on screen; the failure message lists the texts shown.
        assertTrue("travel details of " + travelId + " do not show " + flightNo + ": " + Screens.texts(screen),
                Screens.waitFor(() -> String.join("|", Screens.texts(screen)).contains(flightNo), 30000));
    }

    @Test
    public void aPushTappedWhileLoggedInOpensHomeAndThenThatItinerarysTravelDetails() throws Exception {
        // Fetched first, so the push and the checks use the real id, route type and flight number
        // of one of the account's trips.
        String[] trip = itinerary();
        logIn(new Intent(app, LoginActivity.class));

        // travel_id and route_type tie the push to the trip; the flight number is not sent and is
        // used only to check the details screen.
        Notification notification = receive(message("title", "Trip update", "message", "Your flight leaves in 20 days",
                "travel_id", trip[0], "route_type", trip[1]));
        assertNotNull("no notification", notification);
        assertEquals("Trip update", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your flight leaves in 20 days", notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is looked up by the id the notification carries, so it has to exist on the
        // manager once the message is handled.
        assertNotNull("its channel was not created", manager.getNotificationChannel(notification.getChannelId()));
        // Exactly one broadcast per push, carrying "received" in its "message" extra.
        assertEquals(1, broadcasts.size());
        assertEquals("received", broadcasts.get(0).getStringExtra("message"));

        List<Intent> opened = homeOpens(tap(notification));
        // Home opens two screens at once: My itineraries at index 1, beneath the travel details at
        // index 0.
        assertEquals(MyItinerary.class.getName(), opened.get(1).getComponent().getClassName());
        showsTravelDetails(opened.get(0), trip[0], trip[2]);
    }

    @Test
    public void aPushTappedWhileLoggedOutOpensLogInAndAfterLoggingInThatItinerary() throws Exception {
        // No login here, so tapping the notification leads to the log-in screen instead of home.
        String[] trip = itinerary();
        Notification notification = receive(message("title", "Trip update", "message", "Your flight leaves in 20 days",
                "travel_id", trip[0], "route_type", trip[1]));

        Intent login = tap(notification);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logging in on that same intent carries the push through, so home then opens the trip's
        // details first.
        List<Intent> opened = homeOpens(logIn(login));
        showsTravelDetails(opened.get(0), trip[0], trip[2]);
    }

    @Test
    public void aPushWithoutAnItineraryOpensHomeAloneAndOneWithoutTextPostsNothing() throws Exception {
        logIn(new Intent(app, LoginActivity.class));
        // A message with only a title posts no notification, so receive returns null.
        assertNull(receive(message("title", "InWeigh")));
        // This one has text and a travel_id but no route_type, and tapping it opens home with
        // nothing on top.
        assertTrue(homeOpens(tap(receive(message("title", "InWeigh", "message", "Weigh your bags before you leave",
                "travel_id", "1002")))).isEmpty());
    }

    @Test
    public void aLaterPushWithoutAnItineraryDoesNotOpenTheEarlierOnesItinerary() throws Exception {
        logIn(new Intent(app, LoginActivity.class));
        // One service instance handles both messages, so anything it keeps from the first is still
        // there for the second.
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(new RemoteMessage(message("title", "Trip update", "message", "Your flight leaves in 20 days",
                "travel_id", "1002", "route_type", "1"), null));
        // The later message carries only text: no title, travel_id or route_type.
        service.onMessageReceived(new RemoteMessage(message("message", "Weigh your bags before you leave"), null));
        shadowOf(Looper.getMainLooper()).idle();
        Notification later = null;
        // Picks the notification by its text instead of by position, since the earlier push's
        // notification is posted too.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Weigh your bags before you leave".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) later = n;
        }
        assertNotNull(later);
        assertTrue(homeOpens(tap(later)).isEmpty());
        assertFalse("Trip update".equals(String.valueOf(later.extras.getCharSequence(Notification.EXTRA_TITLE))));
    }

    /** Phone with Play services (the package and the Play Store, signed as Play services checks). */
    private void installPlayServices() throws Exception {
        // Reads the first certificate from a static array inside the Play services library by
        // reflection, so the installed packages carry the signature the library checks.
        Object[] certificates = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzh"), "zzx");
        byte[] certificate = ReflectionHelpers.callInstanceMethod(certificates[0], "getBytes");
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // The library's own version code, so the installed package meets the version it
            // requires.
            info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{new Signature(certificate)};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void theSplashStoresTheTokenOnlyWhenNoneIsStored() throws Exception {
        installPlayServices();
        // The token the splash sees on first start, when nothing is stored yet.
        FirebaseInstanceId.setToken("token-at-first-start");
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        assertEquals("token-at-first-start", UserPreferences.getInstance().getDeviceToken());

        FirebaseInstanceId.setToken("token-at-second-start");
        // A second start with a new token must leave the first stored, because one is already
        // saved.
        Robolectric.buildActivity(SplashscreenActivity.class).setup();
        assertEquals("token-at-first-start", UserPreferences.getInstance().getDeviceToken());
    }

    @Test
    public void aRefreshedTokenIsStoredAndSentWithEveryRequest() throws Exception {
        final List<String> bodies = new ArrayList<>();
        // Records each request body, URL-decoded, as it is queued so the check can look for plain
        // key=value pairs; access is synchronized because the listener and the assertions may run
        // on different threads.
        AppController.getInstance().getRequestQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    try {
                        synchronized (bodies) {
                            bodies.add(URLDecoder.decode(new String(request.getBody(), "UTF-8"), "UTF-8"));
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        FirebaseInstanceId.setToken("refreshed-token-7c1e");
        // The refresh callback reads the current token and stores it, as the next line checks.
        Robolectric.setupService(MessagingInstanceIdService.class).onTokenRefresh();
        assertEquals("refreshed-token-7c1e", UserPreferences.getInstance().getDeviceToken());

        Activity home = Screens.start(logIn(new Intent(app, LoginActivity.class)));
        home.findViewById(R.id.llImportDetails).performClick();
        // At least two bodies: the login request and the one the import row starts.
        assertTrue(Screens.waitFor(() -> bodies.size() >= 2, 30000));
        synchronized (bodies) {
            // Every queued body, not just the first, has to carry the refreshed token.
            for (String body : bodies) assertTrue(body, body.contains("device_token=refreshed-token-7c1e"));
        }
    }
}
