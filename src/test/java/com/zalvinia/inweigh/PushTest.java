package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.elmevo.servicelibrary.ApiClient;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.services.MessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String API = "https://staging.api.example/webservice/";

    @Before
    public void setUp() {
        Screens.setUpPhone();
    }

    /** The seeded user's first upcoming itinerary {id, route_type}, read from the server in a session of its own. */
    static String[] itinerary() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(app);
        params.put("email_id", "asha.rao@example.com");
        params.put("password", "Weigh2024");
        ApiClientTest.Reply login = new ApiClientTest.Reply();
        ApiClient.getInstance().request(API + "login", params, login, "Login", false, "pull");
        assertTrue(Screens.waitFor(() -> login.kind != null, 30000));
        JSONObject user = new JSONObject(login.body).getJSONObject("data");
        params = CommonUtils.getInstance().getDeviceParams(app);
        params.put("oauth_token", user.getString("oauth_token"));
        params.put("user_id", user.getString("user_id"));
        params.put("page_no", "1");
        params.put("itinerary_type", "1");
        ApiClientTest.Reply list = new ApiClientTest.Reply();
        ApiClient.getInstance().request(API + "itinerary_list", params, list, "My Itinerary all", false, "pull");
        assertTrue(Screens.waitFor(() -> list.kind != null, 30000));
        JSONObject first = new JSONObject(list.body).getJSONArray("data").getJSONObject(0);
        return new String[]{first.getString("id"), first.getString("route_type"), first.getString("flight_no")};
    }

    @Test
    public void explore() throws Exception {
        String[] trip = itinerary();
        System.out.println("TRIP " + String.join(",", trip));
        Map<String, String> data = new HashMap<>();
        data.put("title", "Trip update");
        data.put("message", "Your flight is on time");
        data.put("travel_id", trip[0]);
        data.put("route_type", trip[1]);
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(new RemoteMessage(data, null));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("NOTIFS " + shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        System.out.println("TAP " + tap + " " + tap.getExtras());
        n.contentIntent.send();
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("STARTED " + started + " " + started.getExtras());
        Activity login = Screens.start(started);
        ((EditText) login.findViewById(R.id.etEmail)).setText("asha.rao@example.com");
        ((EditText) login.findViewById(R.id.etPassword)).setText("Weigh2024");
        login.findViewById(R.id.btnLogin).performClick();
        Intent home = Screens.nextStarted(login, 30000);
        System.out.println("HOME " + home + " " + home.getExtras());
        Activity h = Screens.start(home);
        Intent next;
        while ((next = shadowOf(h).getNextStartedActivity()) != null) System.out.println("NEXT " + next + " " + next.getExtras());
        next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("APPNEXT " + next);
    }
}
