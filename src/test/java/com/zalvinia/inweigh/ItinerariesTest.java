package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.itineraries.TravelsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My itineraries, travel details and round trip details, run through the screens against the replacement web service. */
@RunWith(RobolectricTestRunner.class)
public class ItinerariesTest {

    @Before
    public void setUp() {
        Screens.setUpPhone();
    }

    // ---- helpers ----

    /** A web service call through the app's own transport; the reply's JSON whatever its outcome. */
    static JSONObject post(String name, String... keyValues) throws Exception {
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(RuntimeEnvironment.getApplication());
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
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
        assertTrue("no reply to " + name, Screens.waitFor(() -> body[0] != null, 30000));
        return new JSONObject(body[0]);
    }

    /** Registers a new user and logs in as them through the app's login request, as LoginActivity does. */
    static String newUser(boolean mailGranted) throws Exception {
        String email = "traveller." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        JSONObject reply = post("register", "name", "Tara Traveller", "phone", "9876500001", "email_id", email, "password", "Secret12", "country", "1");
        assertEquals(reply.toString(), 1, reply.getInt("success"));
        logIn(email, "Secret12");
        return email;
    }

    static void logIn(String email, String password) throws Exception {
        final int[] what = {0};
        WebServiceClient client = new WebServiceClient(RuntimeEnvironment.getApplication());
        client.addHandler(new Handler(Looper.getMainLooper(), msg -> {
            what[0] = msg.what;
            return true;
        }));
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(RuntimeEnvironment.getApplication());
        params.put("email_id", email);
        params.put("password", password);
        client.dispatch(0, params, null);
        assertTrue("no login reply", Screens.waitFor(() -> what[0] != 0, 30000));
        assertEquals(1, what[0]);
        UserPreferences.getInstance().setLoggedIn(true);
    }

    static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(c.getTime());
    }

    /**
     * Saves an itinerary for the logged-in user with two passengers; each leg is "flight,fromAirportId,toAirportId,daysFromToday".
     * extra: more request keys (route_type 3 and round_trip_id for round trips). Returns the reply's data.
     */
    static JSONObject save(String[] extra, String... legs) throws Exception {
        JSONArray route = new JSONArray();
        for (String leg : legs) {
            String[] f = leg.split(",");
            route.put(new JSONObject().put("flight_name", "").put("flight_no", f[0]).put("class_id", "1").put("travel_from", f[1])
                    .put("travel_to", f[2]).put("travel_date", day(Integer.parseInt(f[3]))).put("ticket_issuance_date", day(-10)).put("travel_time", "10:30"));
        }
        JSONArray people = new JSONArray().put(new JSONObject().put("passenger_name", "Tara Traveller").put("flying_type", "1"))
                .put(new JSONObject().put("passenger_name", "Neel Traveller").put("flying_type", "2"));
        List<String> kv = new ArrayList<>();
        for (String s : new String[]{"route_type", legs.length > 1 ? "2" : "1", "save_type", "1", "route", route.toString(),
                "passenger_details", people.toString(), "ticket_issuance_date", day(-10)}) {
            kv.add(s);
        }
        for (String s : extra) {
            kv.add(s);
        }
        JSONObject reply = post("save_itinerary", kv.toArray(new String[0]));
        assertEquals(reply.toString(), 1, reply.getInt("success"));
        return reply.getJSONObject("data");
    }

    static String saveOneWay(String... legs) throws Exception {
        return save(new String[0], legs).getString("id");
    }

    /** The visible texts under a view, in view order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static TravelsFragment tab(MyItinerary screen, int index) {
        ViewPager pager = screen.findViewById(R.id.vpMyItinerary);
        return (TravelsFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    static RecyclerView list(TravelsFragment tab) {
        return tab.getView().findViewById(R.id.rvTravels);
    }

    static MyItinerary openMyItineraries() throws Exception {
        HomeActivity home = Screens.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.llMyItineraryContainer).performClick();
        Intent next = Screens.nextStarted(home, 5000);
        assertNotNull("the dashboard opened nothing", next);
        assertEquals(MyItinerary.class.getName(), next.getComponent().getClassName());
        return Screens.start(next);
    }

    // ---- jobs ----

    @Test
    public void myItinerariesListUpcomingOldAndAllPagedAndRefreshed() throws Exception {
        long t0 = System.currentTimeMillis();
        newUser(false);
        System.out.println("user " + (System.currentTimeMillis() - t0));
        for (int i = 0; i < 11; i++) {
            saveOneWay("AI " + (100 + i) + ",1,6," + (10 + i));
        }
        saveOneWay("BA 138,6,1,-30");
        System.out.println("saved " + (System.currentTimeMillis() - t0));
        MyItinerary screen = openMyItineraries();
        System.out.println("opened " + (System.currentTimeMillis() - t0));
        RecyclerView upcoming = list(tab(screen, 1));
        assertTrue(Screens.waitFor(() -> upcoming.getAdapter().getItemCount() == 10, 20000));
        System.out.println(texts(upcoming));
        upcoming.scrollToPosition(9);
        assertTrue("page 2 not loaded", Screens.waitFor(() -> upcoming.getAdapter().getItemCount() == 11, 20000));
        RecyclerView old = list(tab(screen, 2));
        assertTrue(Screens.waitFor(() -> old.getAdapter().getItemCount() == 1, 20000));
        System.out.println(texts(old));
        System.out.println(Screens.texts(screen));
        System.out.println("end " + (System.currentTimeMillis() - t0));
        Screens.save(screen, "j6-mi");
    }
}
