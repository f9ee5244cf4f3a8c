/*
 * Tests My itineraries, travel details and round trip details by driving the screens under
 * Robolectric against the replacement web service. Each test first creates its own data through
 * the service, with newUser or logIn and then save or post, and then opens the screens and waits
 * for what they load. The static helpers are shared with ImportTest. They read the visible texts
 * under a view (texts), find a row's view by scrolling (inRow), answer the latest alert (answer)
 * and pull a list to refresh (pull). settle() runs the main looper so layout follows scrolls and
 * data changes, and a test calls it before reading view holders.
 */
package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinia.inweigh.adapter.TravelDetailsAdapter;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.model.PassengerDetail;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.itineraries.AddItineraryDetails;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.itineraries.RoundTripDetailsActivity;
import com.zalvinia.inweigh.view.itineraries.TravelDetailsActivity;
import com.zalvinia.inweigh.view.itineraries.TravelsFragment;
import com.zalvinia.inweigh.view.weigh.WeighBagActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.zalvinia.inweigh.Screens.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /** Registers a new user and logs in as them through the app's login request, as LoginActivity does. */
    static String newUser() throws Exception {
        // Eight characters of a random UUID make the address unique, so registering does not
        // collide with users from earlier runs.
        String email = "traveller." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        JSONObject reply = post("register", "name", "Tara Traveller", "phone", "9876500001", "email_id", email, "password", "Secret12", "country", "1");
        // The reply text is the assertion message, so a refused registration shows the service's
        // reason.
        assertEquals(reply.toString(), 1, reply.getInt("success"));
        logIn(email, "Secret12");
        return email;
    }

    static void logIn(String email, String password) throws Exception {
        // The one-slot array gets the handler's message code out of the lambda; it stays 0 until a
        // reply arrives, which is what the wait below checks.
        final int[] what = {0};
        WebServiceClient client = new WebServiceClient(RuntimeEnvironment.getApplication());
        client.addHandler(new Handler(Looper.getMainLooper(), msg -> {
            what[0] = msg.what;
            return true;
        }));
        // Starts from the device parameters the app sends with a login, then adds the credentials.
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(RuntimeEnvironment.getApplication());
        params.put("email_id", email);
        params.put("password", password);
        client.dispatch(0, params, null);
        assertTrue("no login reply", Screens.waitFor(() -> what[0] != 0, 30000));
        // The handler must have received message code 1; any other nonzero code fails here.
        assertEquals(1, what[0]);
        // Marks the session as logged in locally, so screens opened afterwards treat the user as
        // signed in.
        UserPreferences.getInstance().setLoggedIn(true);
    }

    static String day(int fromToday) {
        // Shifts today's date by the given number of days, negative for the past. The dd/MM/yyyy
        // format with an English locale gives, for example, 05/03/2025 for five days into a March.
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
            // A leg "X 1,1,6,20" splits into flight "X 1", from airport 1, to airport 6,
            // travelling 20 days from today.
            String[] f = leg.split(",");
            route.put(new JSONObject().put("flight_name", "").put("flight_no", f[0]).put("class_id", "1").put("travel_from", f[1])
                    .put("travel_to", f[2]).put("travel_date", day(Integer.parseInt(f[3]))).put("ticket_issuance_date", day(-10)).put("travel_time", "10:30"));
        }
        JSONArray people = new JSONArray().put(new JSONObject().put("passenger_name", "Tara Traveller").put("flying_type", "1"))
                .put(new JSONObject().put("passenger_name", "Neel Traveller").put("flying_type", "2"));
        // The request is built as a flat list of key, value, key, value pairs, which post takes as
        // its arguments.
        List<String> kv = new ArrayList<>();
        // More than one leg is saved with route_type "2" and a single leg with "1". Every leg and
        // the itinerary itself use a ticket issue date ten days ago.
        for (String s : new String[]{"route_type", legs.length > 1 ? "2" : "1", "save_type", "1", "route", route.toString(),
                "passenger_details", people.toString(), "ticket_issuance_date", day(-10)}) {
            kv.add(s);
        }
        // Extra pairs go after the defaults, so a round trip sends route_type twice, first the
        // default and then "3".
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
        // A hidden view and everything under it is skipped, so the list matches what a user can
        // see.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; a view that is both a TextView and a group adds its own text
        // before its children's.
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
        // Takes the fragment for the given tab position from the pager's adapter.
        return (TravelsFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    static RecyclerView list(TravelsFragment tab) {
        return tab.getView().findViewById(R.id.rvTravels);
    }

    static MyItinerary openMyItineraries() throws Exception {
        HomeActivity home = Screens.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.llMyItineraryContainer).performClick();
        // The dashboard tile may start the screen only after a request, so the start is polled for
        // up to 5 seconds.
        Intent next = Screens.nextStarted(home, 5000);
        assertNotNull("the dashboard opened nothing", next);
        assertEquals(MyItinerary.class.getName(), next.getComponent().getClassName());
        return Screens.start(next);
    }

    /** Whether the list holds this many rows, the last a loaded one (not the loading row that paging adds first). */
    static boolean loaded(RecyclerView list, int rows) {
        // Paging adds a loading row of a different view type at the end, so a last row whose type
        // equals the first row's means real data. For example, 10 rows plus the loader gives 11
        // rows, but the last type differs and this returns false.
        return list.getAdapter().getItemCount() == rows && list.getAdapter().getItemViewType(rows - 1) == list.getAdapter().getItemViewType(0);
    }

    /** Lets the main looper run what is due, frames (layout) included. */
    static void settle() {
        // idleFor moves the looper's clock ahead by 100 ms and runs what falls due, including the
        // frame callbacks that do layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Finds the first row (scrolling to it) whose view holds a shown view with this id and returns that view. */
    static View inRow(RecyclerView list, int id, int skip) {
        // Scrolls to each position and settles, so the holder there is bound before its view is
        // looked up; positions far off screen would have no holder otherwise.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            settle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View view = holder == null ? null : holder.itemView.findViewById(id);
            // skip counts matching rows to pass over: 0 returns the first match and 1 the second.
            // The decrement runs only when a row matches.
            if (view != null && view.isShown() && skip-- == 0) {
                return view;
            }
        }
        // No row held a shown view with this id.
        throw new AssertionError("no row with view " + id);
    }

    /** Clicks a button of the latest custom alert (btn_positive / btn_negative); returns the alert's texts. */
    static List<String> answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        // The texts are read before the click because the click dismisses the alert.
        List<String> shown = texts(dialog.getWindow().getDecorView());
        dialog.findViewById(button).performClick();
        return shown;
    }

    /** The text of one of the app's message dialogs. */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_msgText)).getText().toString();
    }

    /** Pulls the list down: what the finished gesture calls (its animation does not run here). */
    static void pull(View refreshLayout) throws Exception {
        // The refresh listener is a private field of SwipeRefreshLayout and is reached by
        // reflection, since the drag gesture that would call it cannot finish without its
        // animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) refreshLayout).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
    }

    static PassengerDetail passenger(String status, String travelClass) {
        PassengerDetail passenger = new PassengerDetail();
        passenger.setName("Tara Traveller");
        passenger.setPosition("1");
        passenger.setStatus(status);
        passenger.setClassType(travelClass);
        passenger.setUnitType("1");
        return passenger;
    }

    @Test
    public void aPassengerRowShowsTheStatusAndClassItHasAlsoWhenTheRowIsReused() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // One item in a mutable list, so the same position can be replaced and its row rebound
        // without a new adapter.
        List<Object> items = new ArrayList<>(Arrays.asList(passenger("", "")));
        RecyclerView rows = new RecyclerView(screen);
        rows.setLayoutManager(new LinearLayoutManager(screen));
        rows.setAdapter(new TravelDetailsAdapter(screen, items, 1, null, null));
        screen.setContentView(rows);
        settle();
        String status = screen.getString(R.string.str_status_label), travelClass = screen.getString(R.string.str_class_label);
        // With empty status and class the row shows only the passenger's label and name; the two
        // label texts stay hidden.
        assertEquals(Arrays.asList("Passenger 1", "Tara Traveller"), texts(rows));
        items.set(0, passenger("Adult", ""));
        // notifyDataSetChanged rebinds the same row, which checks that a field hidden before is
        // shown again once its value is set.
        rows.getAdapter().notifyDataSetChanged();
        settle();
        assertEquals(Arrays.asList("Passenger 1", "Tara Traveller", status, "Adult"), texts(rows));
        items.set(0, passenger("", "Economy"));
        rows.getAdapter().notifyDataSetChanged();
        settle();
        // The status set in the previous step must be hidden again once it is empty.
        assertEquals(Arrays.asList("Passenger 1", "Tara Traveller", travelClass, "Economy"), texts(rows));
    }

    @Test
    public void myItinerariesListUpcomingOldAndAllPagedAndRefreshed() throws Exception {
        newUser();
        // Eleven upcoming flights, 10 to 20 days ahead, are one more than a page; the twelfth is
        // 30 days in the past.
        for (int i = 0; i < 11; i++) {
            saveOneWay("AI " + (100 + i) + ",1,6," + (10 + i));
        }
        saveOneWay("BA 138,6,1,-30");
        MyItinerary screen = openMyItineraries();
        assertTrue(Screens.texts(screen).containsAll(Arrays.asList("My Itineraries", "All", "Upcoming", "Old Travels")));
        // The screen opens on tab 1, Upcoming; tab 0 is All and tab 2 is Old Travels.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.vpMyItinerary)).getCurrentItem());
        RecyclerView upcoming = list(tab(screen, 1));
        assertTrue(Screens.waitFor(() -> upcoming.getAdapter().getItemCount() == 10, 20000));
        assertTrue(texts(upcoming).contains("AI 100"));
        upcoming.scrollToPosition(9);
        // Eleven loaded rows show that page 2 arrived once row 9 came into view.
        assertTrue("page 2 not loaded", Screens.waitFor(() -> loaded(upcoming, 11), 20000));
        RecyclerView old = list(tab(screen, 2));
        assertTrue(Screens.waitFor(() -> old.getAdapter().getItemCount() == 1, 20000));
        assertTrue(texts(old).contains("BA 138"));
        RecyclerView all = list(tab(screen, 0));
        assertTrue(Screens.waitFor(() -> all.getAdapter().getItemCount() == 10, 20000));
        // The All tab mixes past and upcoming, so the old flight is on its first page.
        assertTrue(texts(all).contains("BA 138"));

        // Pull to refresh shows an itinerary saved meanwhile at the top.
        saveOneWay("6E 5318,5,2,3");
        upcoming.scrollToPosition(0);
        settle();
        pull(tab(screen, 1).getView().findViewById(R.id.srlTravles));
        assertTrue("not refreshed", Screens.waitFor(() -> texts(upcoming).contains("6E 5318"), 20000));
        // A refresh lists page 1 again, 10 rows, and drops the extra page loaded before.
        assertEquals(10, upcoming.getAdapter().getItemCount());

        // A pull while the next page is still loading lists page 1 again, not the next page in its place.
        upcoming.scrollBy(0, 100000);
        upcoming.scrollToPosition(0);
        pull(tab(screen, 1).getView().findViewById(R.id.srlTravles));
        assertTrue("the next page was listed as page 1", Screens.waitFor(() -> loaded(upcoming, 10) && texts(upcoming).contains("6E 5318"), 20000));

        // The add menu opens the add-itinerary screen; what it saved shows once it returns OK.
        shadowOf(screen).clickMenuItem(R.id.menuAddItinerary);
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AddItineraryDetails.class.getName(), add.getComponent().getClassName());
        saveOneWay("6E 2172,2,5,1");
        // Robolectric does not run the add screen here: the itinerary is saved through the service
        // and an OK result is handed to My itineraries, which must then reload the Upcoming and
        // All tabs.
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, new Intent());
        assertTrue("not reloaded", Screens.waitFor(() -> texts(upcoming).contains("6E 2172") && texts(all).contains("6E 2172"), 20000));
    }

    @Test
    public void turnedTheTabsKeepTheirListsAndAreReloaded() throws Exception {
        newUser();
        saveOneWay("AI 131,1,6,20");
        saveOneWay("BA 138,6,1,-30");
        ActivityController<MyItinerary> controller = Robolectric.buildActivity(MyItinerary.class,
                new Intent(RuntimeEnvironment.getApplication(), MyItinerary.class)).setup();
        // Turning the phone recreates the screen; the pages it shows are the ones the system restores.
        controller.recreate();
        MyItinerary screen = controller.get();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this is the restored Upcoming fragment.
        String upcomingTag = "android:switcher:" + R.id.vpMyItinerary + ":1";
        assertTrue(Screens.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(upcomingTag) != null, 5000));
        RecyclerView upcoming = list((TravelsFragment) screen.getSupportFragmentManager().findFragmentByTag(upcomingTag));
        // loaded(upcoming, 1) rejects a list that has the past itinerary as a second row.
        assertTrue("an old travel among the upcoming ones", Screens.waitFor(() -> loaded(upcoming, 1), 20000));
        assertTrue(texts(upcoming).contains("AI 131"));

        shadowOf(screen).clickMenuItem(R.id.menuAddItinerary);
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        saveOneWay("6E 2172,2,5,1");
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, new Intent());
        // After the OK result, the restored fragment must reload and show both upcoming
        // itineraries.
        assertTrue("not reloaded", Screens.waitFor(() -> loaded(upcoming, 2), 20000));
    }

    @Test
    public void anEmptyListSaysSoAndOffersToAdd() throws Exception {
        newUser();
        MyItinerary screen = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyItinerary.class));
        View page = tab(screen, 1).getView();
        assertTrue(Screens.waitFor(() -> page.findViewById(R.id.rlRetryContainer).isShown(), 20000));
        // With no itineraries the retry area shows the empty message, and its button reads "Add".
        assertEquals(Arrays.asList("No records found", "Add"), texts(page));
        page.findViewById(R.id.btnRetry).performClick();
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AddItineraryDetails.class.getName(), add.getComponent().getClassName());
        saveOneWay("6E 2172,2,5,1");
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, new Intent());
        // The empty tab is read again here because reloading can swap the list's contents; only
        // the new itinerary is checked.
        assertTrue("the empty tab was not refreshed", Screens.waitFor(() -> texts(list(tab(screen, 1))).contains("6E 2172"), 20000));
    }

    @Test
    public void travelDetailsShowPassengersAndBagsAddAndDeleteBagsAndDeleteTheItinerary() throws Exception {
        newUser();
        // Two legs make route_type "2"; the ids are read back from travel_info, first passenger
        // first.
        String id = saveOneWay("AI 131,1,6,20", "BA 117,6,9,21");
        JSONArray pax = post("travel_info", "itinerary_id", id, "route_type", "2").getJSONObject("data").getJSONArray("passenger_details");
        String first = pax.getJSONObject(0).getString("id"), second = pax.getJSONObject(1).getString("id");
        // A bag is stored for the first passenger only, so one passenger starts with a bag and the
        // other without.
        post("itinerary/save_baggage", "travel_id", id, "passenger_id", first, "bag_weight", "18.5", "bag_type", "2", "can_save", "2",
                "total_weight", "23", "bag_name", "Blue suitcase", "bag_no", "1", "weight_type", "1");

        MyItinerary list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyItinerary.class));
        RecyclerView upcoming = list(tab(list, 1));
        assertTrue(Screens.waitFor(() -> upcoming.getAdapter().getItemCount() == 1, 20000));
        inRow(upcoming, R.id.rlImportDetails, 0).performClick();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(TravelDetailsActivity.class.getName(), open.getComponent().getClassName());
        TravelDetailsActivity details = Screens.start(open);
        RecyclerView rows = details.findViewById(R.id.rvTravelDetails);
        // Six rows are expected for the two-passenger itinerary with one bag, with the flights
        // collapsed; the second flight's number is hidden until expanding.
        assertTrue(Screens.waitFor(() -> rows.isShown() && rows.getAdapter().getItemCount() == 6, 20000));
        List<String> shown = Screens.texts(details);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Mumbai (BOM)", "New York City (JFK)", "Tara Traveller", "Blue suitcase", "Check In")));
        assertFalse(shown.contains("BA 117"));

        // The summary card expands to its two flights and collapses again.
        inRow(rows, R.id.ivMore, 0).performClick();
        settle();
        // Expanding inserts one row for each of the two flights, 6 + 2 = 8, and ivArrow folds them
        // back to 6.
        assertEquals(8, rows.getAdapter().getItemCount());
        assertTrue(Screens.texts(details).containsAll(Arrays.asList("AI 131", "London (LHR)", "BA 117")));
        inRow(rows, R.id.ivArrow, 0).performClick();
        settle();
        assertEquals(6, rows.getAdapter().getItemCount());
        rows.scrollToPosition(0);
        settle();
        // After collapsing, the first six visible texts must equal those shown before expanding.
        assertEquals(shown.subList(0, 6), Screens.texts(details).subList(0, 6));

        // The second passenger's add-bag row opens the weighing screen for that passenger on this itinerary.
        inRow(rows, R.id.tvAddBaggage, 1).performClick();
        Intent weigh = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(WeighBagActivity.class.getName(), weigh.getComponent().getClassName());
        assertEquals(id, weigh.getStringExtra("travel_id"));
        assertEquals(second, weigh.getStringExtra("passenger_id"));
        // The weighing screen is not run; its save is made through the service and an OK result is
        // handed back, so the details reload with one more bag row (7).
        post("itinerary/save_baggage", "travel_id", id, "passenger_id", second, "bag_weight", "6", "bag_type", "1", "can_save", "2",
                "total_weight", "7", "bag_name", "Red cabin bag", "bag_no", "1", "weight_type", "1");
        shadowOf(details).receiveResult(weigh, Activity.RESULT_OK, new Intent());
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getItemCount() == 7, 20000));

        // A bag's close icon asks, then deletes that bag.
        inRow(rows, R.id.ivClose, 0).performClick();
        assertEquals("Do you want to delete?", answer(R.id.btn_positive).get(1));
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getItemCount() == 6, 20000));
        assertEquals("Baggage deleted successfully", message(ShadowDialog.getLatestDialog()));
        assertEquals(0, post("travel_info", "itinerary_id", id, "route_type", "2").getJSONObject("data").getJSONArray("passenger_details")
                .getJSONObject(0).getJSONArray("baggages").length());

        // Delete asks, deletes the itinerary and returns OK; the list then no longer shows it.
        shadowOf(details).clickMenuItem(R.id.mDelete);
        answer(R.id.btn_positive);
        assertTrue(Screens.waitFor(details::isFinishing, 20000));
        assertEquals("Itinerary deleted successfully", message(ShadowDialog.getLatestDialog()));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // The details' result is handed to the list, and the tab is expected to end up empty,
        // showing its retry area.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        View page = tab(list, 1).getView();
        assertTrue(Screens.waitFor(() -> page.findViewById(R.id.rlRetryContainer).isShown(), 20000));
        assertEquals("Itinerary not found", post("travel_info", "itinerary_id", id, "route_type", "2").getString("message"));
    }

    @Test
    public void roundTripDetailsOpenEachTripAndDeleteTheRoundTrip() throws Exception {
        newUser();
        // route_type "3" makes the saved trip the onward half of a round trip, and the reply
        // carries the round_trip_id that the return trip is saved under.
        JSONObject first = save(new String[]{"route_type", "3"}, "AI 131,1,6,20", "BA 117,6,9,21");
        String onward = first.getString("id"), roundTrip = first.getString("round_trip_id");
        String back = save(new String[]{"route_type", "3", "round_trip_id", roundTrip}, "BA 118,9,1,28").getString("id");
        String passenger = post("travel_info", "itinerary_id", onward, "route_type", "3").getJSONObject("data")
                .getJSONArray("passenger_details").getJSONObject(0).getString("id");
        // The bag is tied to the round trip through route_id as well as to the onward trip.
        post("itinerary/save_baggage", "travel_id", onward, "passenger_id", passenger, "bag_weight", "18.5", "bag_type", "2", "can_save", "2",
                "total_weight", "23", "bag_name", "Blue suitcase", "bag_no", "1", "weight_type", "1", "route_id", roundTrip);

        MyItinerary list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyItinerary.class));
        RecyclerView upcoming = list(tab(list, 1));
        assertTrue(Screens.waitFor(() -> upcoming.getAdapter().getItemCount() == 1, 20000));
        // Its baggage info, for a flight picked, opens the round trip's page with its flights.
        inRow(upcoming, R.id.btnAllBaggageInfo, 0).performClick();
        // The baggage-info button offers the flights in a list dialog; picking item 1 starts a
        // screen whose oauth_url page is fetched here and must name flights of both trips.
        ListView flights = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        flights.performItemClick(flights.getChildAt(1), 1, 1);
        String info = ImportTest.page(shadowOf(list).getNextStartedActivity().getStringExtra("oauth_url"));
        assertTrue(info, info.contains("AI 131") && info.contains("BA 118"));
        inRow(upcoming, R.id.rlImportDetails, 0).performClick();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(RoundTripDetailsActivity.class.getName(), open.getComponent().getClassName());
        RoundTripDetailsActivity trips = Screens.start(open);
        RecyclerView rows = trips.findViewById(R.id.rvRoundTripDetails);
        // Two rows, onward then return, each showing its route and airline.
        assertTrue(Screens.waitFor(() -> rows.isShown() && rows.getAdapter().getItemCount() == 2, 20000));
        assertEquals(Arrays.asList("Mumbai (BOM)", "New York City (JFK)", "Air India", "New York City (JFK)", "Mumbai (BOM)", "British Airways"),
                texts(rows).subList(0, 6));

        // Each trip opens its travel details.
        inRow(rows, R.id.rlTravelDetail, 1).performClick();
        Intent details = shadowOf(trips).getNextStartedActivity();
        assertEquals(TravelDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(back, details.getStringExtra("travelId"));
        inRow(rows, R.id.rlTravelDetail, 0).performClick();
        details = shadowOf(trips).getNextStartedActivity();
        assertEquals(onward, details.getStringExtra("travelId"));
        // Both trips open their details with route_type "3".
        assertEquals("3", details.getStringExtra("route_type"));

        // With the onward trip's flights expanded, a bag's close icon still deletes the bag.
        TravelDetailsActivity onwardDetails = Screens.start(details);
        RecyclerView detailRows = onwardDetails.findViewById(R.id.rvTravelDetails);
        assertTrue(Screens.waitFor(() -> detailRows.isShown() && detailRows.getAdapter().getItemCount() == 6, 20000));
        inRow(detailRows, R.id.ivMore, 0).performClick();
        settle();
        inRow(detailRows, R.id.ivClose, 0).performClick();
        answer(R.id.btn_positive);
        // The bag's deletion is seen as the list dropping to 5 rows.
        assertTrue("the bag was not deleted", Screens.waitFor(() -> detailRows.getAdapter().getItemCount() == 5, 20000));

        // Delete asks, deletes the round trip and returns OK; opened again, it shows the server's message instead of loading forever.
        shadowOf(trips).clickMenuItem(R.id.mDelete);
        answer(R.id.btn_positive);
        assertTrue(Screens.waitFor(trips::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(trips).getResultCode());
        // Opening the same intent again after the deletion must show the service's "Itinerary not
        // found" message in the retry area, rather than a spinner that never ends.
        RoundTripDetailsActivity again = Screens.start(open);
        assertTrue(Screens.waitFor(() -> again.findViewById(R.id.rlRetryContainer).isShown(), 20000));
        assertEquals("Itinerary not found", ((TextView) again.findViewById(R.id.tvErrorText)).getText().toString());
    }
}
