/*
 * Drives the mail-import flow through real screens under Robolectric. The dashboard's import tile
 * opens the grant page, the page's answer comes back through the WebView's JavaScript bridge, and
 * the dashboard then opens the imported list, whose rows lead to the add screen or to the
 * final-destination dialog of a round trip. The static helpers build on one another: page()
 * fetches what the WebView would load, answerGrantPage() uses it to replay the page's answer, and
 * dialogAfter() waits for the alert that follows. Results travel between screens only when a test
 * hands a finished screen's result to its caller with receiveResult, so each test does that itself
 * in flow order.
 */
package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.elmevo.servicelibrary.AppController;
import com.zalvinia.inweigh.model.Airport;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.itineraries.AddItineraryDetails;
import com.zalvinia.inweigh.view.itineraries.ImportDetailsActivity;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.itineraries.RoundTripConfirmationDialog;
import com.zalvinia.inweigh.view.itineraries.RoundTripDetailsActivity;
import com.zalvinia.inweigh.view.itineraries.WebActivity;
import com.zalvinia.inweigh.view.user.SelectActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zalvinia.inweigh.ItinerariesTest.answer;
import static com.zalvinia.inweigh.ItinerariesTest.inRow;
import static com.zalvinia.inweigh.ItinerariesTest.loaded;
import static com.zalvinia.inweigh.ItinerariesTest.logIn;
import static com.zalvinia.inweigh.ItinerariesTest.message;
import static com.zalvinia.inweigh.ItinerariesTest.newUser;
import static com.zalvinia.inweigh.ItinerariesTest.pull;
import static com.zalvinia.inweigh.Screens.post;
import static com.zalvinia.inweigh.ItinerariesTest.settle;
import static com.zalvinia.inweigh.ItinerariesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The import from mail: the grant page and its bridge, the imported list and the final destination of a round trip. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    private static final String HOST = "https://staging.service.example";

    @Before
    public void setUp() {
        Screens.setUpPhone();
    }

    /** A GET through the app's own HTTPS stack, as the WebView loads a page; the body. */
    static String page(String url) throws Exception {
        // The one-slot array carries the reply out of the lambdas. An error also fills it,
        // prefixed "error ", so the wait below ends either way and the failure text reaches the
        // caller.
        final String[] body = new String[1];
        StringRequest get = new StringRequest(Request.Method.GET, url, response -> body[0] = response, error -> body[0] = "error " + error);
        // Caching is off so each call reaches the service, and a page that changes after an answer
        // is not served from an earlier fetch.
        get.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(get);
        // Polls for up to 30 seconds; if no reply or error arrives by then, the assertion fails
        // with the URL.
        assertTrue("no page " + url, Screens.waitFor(() -> body[0] != null, 30000));
        return body[0];
    }

    /**
     * The user's answer on the grant page shown in the WebView: follows the page's link for it, and runs what that page's
     * script does, calling the screen's JSInterface.sendStatus from another thread as the WebView's JavaScript bridge does.
     */
    static void answerGrantPage(WebActivity screen, String answer) throws Exception {
        WebView web = screen.findViewById(R.id.wvOAuth);
        String first = page(shadowOf(web).getLastLoadedUrl());
        // Matches an href whose value ends with answer=<answer>, so "allow", "deny" and "manual"
        // each pick their own link. The captured path is relative and is joined to HOST below.
        Matcher link = Pattern.compile("href=\"([^\"]*answer=" + answer + ")\"").matcher(first);
        assertTrue(first, link.find());
        // The answer page ends in a call to JSInterface.sendStatus('...'); the greedy group takes
        // everything up to the last "')" on the line, and that is the status string the bridge
        // receives.
        Matcher call = Pattern.compile("JSInterface\\.sendStatus\\('(.*)'\\)").matcher(page(HOST + link.group(1)));
        assertTrue(call.find());
        // Undoes the script's escaping of single quotes, so the bridge gets the same string the
        // JavaScript would pass.
        final String status = call.group(1).replace("\\'", "'");
        final Object bridge = shadowOf(web).getJavascriptInterface("JSInterface");
        // The bridge object is looked up by reflection because only its registered name is known
        // here; setAccessible lets the call go through even if its class is not public.
        final Method sendStatus = bridge.getClass().getMethod("sendStatus", String.class);
        sendStatus.setAccessible(true);
        // Runs the call on its own thread, named as the WebView's bridge thread is, because the
        // screen must handle a call that does not arrive on the main thread. join() waits only for
        // sendStatus to return; work it posts to the main looper still has to run, which is why
        // callers wait with dialogAfter.
        Thread javaBridge = new Thread(() -> {
            try {
                sendStatus.invoke(bridge, status);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "JavaBridge");
        javaBridge.start();
        javaBridge.join();
    }

    /** Waits for a dialog newer than the given one to show. */
    static Dialog dialogAfter(Dialog before) throws Exception {
        // Identity against the dialog noted earlier tells a new alert from one that was already
        // there. It must also be showing, and the wait gives up after 10 seconds.
        assertTrue("no dialog", Screens.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** The dashboard's import tile, up to the screen it starts for a result. */
    static ShadowActivity.IntentForResult tapImport(HomeActivity home) throws Exception {
        // The click may start the next screen after a network round trip, so the result-start is
        // polled for up to 30 seconds rather than read at once.
        home.findViewById(R.id.llImportDetails).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(Screens.waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivityForResult()) != null, 30000));
        // Also takes that start off the plain started-activity queue, so a later
        // Screens.nextStarted on the dashboard sees only what comes after it.
        shadowOf(home).getNextStartedActivity();
        return started[0];
    }

    /** Imports the user's itinerary mails (access granted already) as the dashboard does, and opens the imported list. */
    static ImportDetailsActivity openImported() throws Exception {
        // Asks the service to import the logged-in user's mails first; the list screen then only
        // reads what that import stored.
        assertEquals(1, post("access_token").getInt("success"));
        ImportDetailsActivity screen = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ImportDetailsActivity.class));
        RecyclerView rows = screen.findViewById(R.id.rvImportDetails);
        // The list must be both shown and non-empty; a shown list with zero rows keeps the wait
        // going until the 20-second limit.
        assertTrue(Screens.waitFor(() -> rows.isShown() && rows.getAdapter().getItemCount() > 0, 20000));
        return screen;
    }

    static RecyclerView rows(Activity screen) {
        return screen.findViewById(R.id.rvImportDetails);
    }

    /** Swipes a row to the left as a finger does, and waits for the alert it brings. */
    static void swipeLeft(RecyclerView list, View row) throws Exception {
        // Noted before the gesture so dialogAfter can tell the swipe's alert from any earlier
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        long t = SystemClock.uptimeMillis();
        // The touch runs along the row's vertical middle and starts 10 px in from the list's right
        // edge.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each step (width - 20) / 10 pixels further left, so the last one
        // lands 10 px from the left edge. For example, with a width of 1080 the start is 1070,
        // each step is 106 px and move 10 is at 10.
        for (int k = 1; k <= 10; k++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, x - k * (list.getWidth() - 20) / 10f, y, 0));
        }
        // Lifting the finger at x = 10, 110 ms after the down, completes a full-width swipe, which
        // the list's swipe handling needs before it shows its alert.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10, y, 0));
        dialogAfter(before);
    }

    @Test
    public void importFromMailGrantsAccessOnTheGrantPageAndListsTheImportedItineraries() throws Exception {
        logIn("kiran.mehta@example.com", "Weigh2024");
        HomeActivity home = Screens.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        ShadowActivity.IntentForResult grant = tapImport(home);
        assertEquals(WebActivity.class.getName(), grant.intent.getComponent().getClassName());
        WebActivity web = Screens.start(grant.intent);
        // The WebView must load the URL the dashboard passed as the oauth_url extra.
        assertEquals(grant.intent.getStringExtra("oauth_url"), shadowOf((WebView) web.findViewById(R.id.wvOAuth)).getLastLoadedUrl());

        Dialog before = ShadowDialog.getLatestDialog();
        answerGrantPage(web, "allow");
        assertEquals("Mail access granted for kiran.mehta@example.com", message(dialogAfter(before)));
        // Allowing shows the granted message first, then the page closes with RESULT_OK.
        assertTrue(Screens.waitFor(web::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // Robolectric does not deliver results between screens, so the grant screen's result is
        // handed to the dashboard here, as onActivityResult.
        shadowOf(home).receiveResult(grant.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        Intent imported = Screens.nextStarted(home, 30000);
        assertEquals(ImportDetailsActivity.class.getName(), imported.getComponent().getClassName());
        ImportDetailsActivity list = Screens.start(imported);
        assertEquals("Synced with kiran.mehta@example.com", ((Toolbar) list.findViewById(R.id.toolbar)).getSubtitle().toString());
        // Exactly two imported itineraries are expected for this account, a one-way and a round
        // trip; their route and flight texts are checked next.
        assertTrue(Screens.waitFor(() -> rows(list).isShown() && rows(list).getAdapter().getItemCount() == 2, 20000));
        assertTrue(texts(rows(list)).containsAll(Arrays.asList("BOM - LHR", "BA 138", "PNQ - DEL - PNQ", "6E 5318")));
    }

    @Test
    public void theGrantPageRefusedOffersRetryOrCancelAndAddManuallyOpensTheAddScreen() throws Exception {
        newUser();
        HomeActivity home = Screens.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        ShadowActivity.IntentForResult grant = tapImport(home);
        WebActivity web = Screens.start(grant.intent);

        Dialog before = ShadowDialog.getLatestDialog();
        answerGrantPage(web, "deny");
        dialogAfter(before);
        // The custom alert's positive button reads RETRY; pressing it keeps the grant screen open,
        // so the page can be answered again.
        assertEquals(Arrays.asList("Authorization", "Mail access was not granted", "CANCEL", "RETRY"),
                answer(R.id.btn_positive));
        assertFalse(web.isFinishing());
        before = ShadowDialog.getLatestDialog();
        answerGrantPage(web, "deny");
        dialogAfter(before);
        // CANCEL, the negative button, closes the grant screen with RESULT_CANCELED.
        answer(R.id.btn_negative);
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());

        grant = tapImport(home);
        web = Screens.start(grant.intent);
        answerGrantPage(web, "manual");
        // A separate final variable is needed because web is reassigned above and a method
        // reference or lambda may only capture an effectively final one.
        WebActivity manual = web;
        assertTrue(Screens.waitFor(manual::isFinishing, 5000));
        // The "manual" answer closes the page with goto = 1 in its result, which makes the
        // dashboard open the add-itinerary screen instead of the imported list.
        assertEquals(1, shadowOf(web).getResultIntent().getIntExtra("goto", 0));
        shadowOf(home).receiveResult(grant.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertEquals(AddItineraryDetails.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aPictureOfTheGrantPageThatFailsLeavesThePageShown() throws Exception {
        newUser();
        HomeActivity home = Screens.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        WebActivity web = Screens.start(tapImport(home).intent);
        WebView view = web.findViewById(R.id.wvOAuth);
        final Uri picture = Uri.parse(HOST + "/logo.png");
        // The WebView tells the screen's client that a picture of the page, not the page itself, failed to load.
        shadowOf(view).getWebViewClient().onReceivedError(view, new WebResourceRequest() {
            public Uri getUrl() { return picture; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }, null);
        // Nothing loaded with loadData means the screen did not replace the grant page with its
        // own error content.
        assertNull("the page was replaced", shadowOf(view).getLastLoadData());
    }

    @Test
    public void theImportedListPagesDeletesBySwipingAndOpensConfirmation() throws Exception {
        logIn("nisha.verma@example.com", "Weigh2024");
        ImportDetailsActivity list = openImported();
        RecyclerView rows = rows(list);
        // The first page holds 10 rows.
        assertEquals(10, rows.getAdapter().getItemCount());
        // A pull while the next page is still loading lists page 1 again, not the next page in its place.
        rows.scrollBy(0, 100000);
        rows.scrollToPosition(0);
        pull(list.findViewById(R.id.srlImportDetails));
        // Passes only when there are 10 loaded rows, the last one not the loading row, and the
        // first page's first flight is among them.
        assertTrue("the next page was listed as page 1", Screens.waitFor(() -> loaded(rows, 10) && texts(rows).contains("AI 801"), 20000));
        rows.scrollToPosition(9);
        // Eleven rows with a real last row means page 2 arrived after row 9 came into view.
        assertTrue("page 2 not loaded", Screens.waitFor(() -> loaded(rows, 11), 20000));

        // Swiping a row to the left asks, then deletes that itinerary.
        rows.scrollToPosition(0);
        // Lets layout run after the scroll so the holder at position 0 exists and has a size for
        // the swipe.
        settle();
        swipeLeft(rows, rows.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(Arrays.asList("Delete Alert", "Do you want to delete?", "CANCEL", "DELETE"), answer(R.id.btn_positive));
        // The deleted row leaves 10 of the 11 loaded rows.
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getItemCount() == 10, 20000));
        assertFalse(texts(rows).contains("AI 801"));
        // Asks the service for page 1 of the imported list (module_type 1) to check the deletion
        // there, and keeps the reply for the ids used below.
        JSONArray left = post("itinerary_list", "page_no", "1", "module_type", "1").getJSONArray("data");
        assertEquals("AI 802", left.getJSONObject(0).getString("flight_no"));

        // A one-way itinerary opens the add-itinerary screen in confirm mode.
        inRow(rows, R.id.rlImportDetails, 0).performClick();
        Intent confirm = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(AddItineraryDetails.class.getName(), confirm.getComponent().getClassName());
        // type 2 and route_type "1" are what the list sends for a one-way itinerary to be
        // confirmed.
        assertEquals(2, confirm.getIntExtra("type", 0));
        assertEquals(left.getJSONObject(0).getString("id"), confirm.getStringExtra("id"));
        assertEquals("1", confirm.getStringExtra("route_type"));

        // A round trip whose final destination is unknown opens the final-destination dialog with its candidates.
        rows.scrollToPosition(9);
        // Lets layout bind position 9 after the scroll, so its holder is not null.
        settle();
        rows.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.rlImportDetails).performClick();
        Intent destination = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(RoundTripConfirmationDialog.class.getName(), destination.getComponent().getClassName());
        assertEquals(left.getJSONObject(9).getString("id"), destination.getStringExtra("itinerary_id"));
        ArrayList<?> routes = (ArrayList<?>) destination.getSerializableExtra("routes_list");
        // The candidate list's first airport is the one the dialog offers first.
        assertEquals("DEL", ((Airport) routes.get(0)).getCode());

        // A confirmed itinerary leads to My itineraries.
        shadowOf(list).receiveResult(confirm, Activity.RESULT_OK, new Intent());
        assertEquals(MyItinerary.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    /** Opens the final-destination dialog of the only imported itinerary, a round trip, as the imported list does. */
    static RoundTripConfirmationDialog openFinalDestination(ImportDetailsActivity list, Intent[] started) throws Exception {
        // The account behind these tests has a single imported itinerary, so its first row is the
        // round trip.
        inRow(rows(list), R.id.rlImportDetails, 0).performClick();
        // The started intent goes back through the array because the caller needs it later to hand
        // the dialog's result to the list.
        started[0] = shadowOf(list).getNextStartedActivityForResult().intent;
        return Screens.start(started[0]);
    }

    /** The round trip details the imported list opens once the dialog has confirmed the destination. */
    static RoundTripDetailsActivity confirmed(ImportDetailsActivity list, RoundTripConfirmationDialog dialog, Intent started) throws Exception {
        // Confirming in the dialog closes it, possibly after a request, so this waits for it to
        // finish before reading its result.
        assertTrue(Screens.waitFor(dialog::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Hands the dialog's result to the list, which then opens the round trip's trips screen
        // with from = 2.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        Intent trips = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(RoundTripDetailsActivity.class.getName(), trips.getComponent().getClassName());
        assertEquals(2, trips.getIntExtra("from", 0));
        RoundTripDetailsActivity details = Screens.start(trips);
        RecyclerView rows = details.findViewById(R.id.rvRoundTripDetails);
        // Three rows are expected: the onward trip, the return trip and one more row of the
        // screen.
        assertTrue(Screens.waitFor(() -> rows.isShown() && rows.getAdapter().getItemCount() == 3, 20000));
        return details;
    }

    /** The places the trip cards of a round trip show, onward then return. */
    static List<String> places(RoundTripDetailsActivity trips) {
        List<String> out = new ArrayList<>();
        for (String text : texts(trips.findViewById(R.id.rvRoundTripDetails))) {
            // Keeps texts of the form "City (ABC)", a space, then three capitals in parentheses;
            // texts with any other ending, such as airline names, are dropped.
            if (text.matches(".* \\([A-Z]{3}\\)")) {
                out.add(text);
            }
        }
        return out;
    }

    @Test
    public void theFinalDestinationPickedConfirmsTheRoundTripAndOpensItsTrips() throws Exception {
        logIn("arjun.nair@example.com", "Weigh2024");
        ImportDetailsActivity list = openImported();
        Intent[] started = new Intent[1];
        RoundTripConfirmationDialog dialog = openFinalDestination(list, started);
        TextView field = dialog.findViewById(R.id.etAirportName);
        // The dialog opens with the itinerary's current final destination filled in.
        assertEquals("Dubai, United Arab Emirates (DXB)", field.getText().toString());

        field.performClick();
        Intent pick = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(SelectActivity.class.getName(), pick.getComponent().getClassName());
        SelectActivity select = Screens.start(pick);
        // skip = 1 takes the second row of the selection list; that row is London, as the field's
        // text shows next.
        inRow(select.findViewById(R.id.rvSelectList), R.id.rlSelectItem, 1).performClick();
        assertTrue(select.isFinishing());
        // The pick only reaches the field once the selection screen's result is handed to the
        // dialog.
        shadowOf(dialog).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("London, United Kingdom (LHR)", field.getText().toString());

        dialog.findViewById(R.id.btnOk).performClick();
        RoundTripDetailsActivity trips = confirmed(list, dialog, started[0]);
        // Onward then return: the onward card shows origin and final destination, and the return
        // card shows them reversed.
        assertEquals(Arrays.asList("Mumbai (BOM)", "London (LHR)", "London (LHR)", "Mumbai (BOM)"), places(trips));

        // The onward trip (two flights) is confirmed first; once saved its flights can be shown.
        RecyclerView rows = trips.findViewById(R.id.rvRoundTripDetails);
        confirmTrip(trips, inRow(rows, R.id.rlTravelDetail, 0));
        // Saving the onward trip keeps three rows and marks it "Completed"; only after that can
        // its flights be expanded.
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getItemCount() == 3 && texts(rows).contains("Completed"), 20000));
        inRow(rows, R.id.ivMore, 0).performClick();
        settle();
        // Expanding the onward trip adds one row for each of its two flights, 3 + 2 = 5.
        assertEquals(5, rows.getAdapter().getItemCount());

        // With the onward flights shown, the return trip is confirmed and the round trip is done.
        rows.scrollToPosition(3);
        settle();
        confirmTrip(trips, rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.rlTravelDetail));
        // Confirming the last trip finishes the trips screen with RESULT_OK.
        assertTrue(Screens.waitFor(trips::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(trips).getResultCode());
    }

    /** Taps a trip of the round trip's trips screen and confirms it on the add screen it opens, flight by flight. */
    static void confirmTrip(RoundTripDetailsActivity trips, View trip) throws Exception {
        trip.performClick();
        // The trip's tap starts the add screen; AddItineraryTest.started brings it up, and form
        // gives the view of the first leg.
        AddItineraryDetails add = AddItineraryTest.started(Screens.nextStarted(trips, 5000));
        View leg = AddItineraryTest.form(add).getView();
        // Each flight of the trip is a leg. The button reads "Next" while more legs follow, and
        // each click moves the form to the next leg; on the last leg it reads "Save".
        while (((TextView) add.findViewById(R.id.btnNext)).getText().toString().equals("Next")) {
            add.findViewById(R.id.btnNext).performClick();
            leg = AddItineraryTest.nextLeg(add, leg);
        }
        assertEquals("Save", ((TextView) add.findViewById(R.id.btnNext)).getText().toString());
        add.findViewById(R.id.btnNext).performClick();
        // saveAndWait waits for the save request, and back returns to the trips screen from the
        // add screen.
        AddItineraryTest.saveAndWait(add);
        AddItineraryTest.back(trips, add);
    }

    @Test
    public void okWithoutPickingConfirmsTheDestinationShown() throws Exception {
        logIn("dev.rao@example.com", "Weigh2024");
        ImportDetailsActivity list = openImported();
        Intent[] started = new Intent[1];
        RoundTripConfirmationDialog dialog = openFinalDestination(list, started);
        // Opened as is, the dialog shows this account's preset destination.
        assertEquals("New Delhi, India (DEL)", ((TextView) dialog.findViewById(R.id.etAirportName)).getText().toString());
        dialog.findViewById(R.id.btnOk).performClick();
        RoundTripDetailsActivity trips = confirmed(list, dialog, started[0]);
        // OK without a pick keeps the destination shown, so that city is the turning point.
        assertEquals(Arrays.asList("Pune (PNQ)", "New Delhi (DEL)", "New Delhi (DEL)", "Pune (PNQ)"), places(trips));
    }
}
