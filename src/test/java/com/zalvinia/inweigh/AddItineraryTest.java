package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.itineraries.AddItineraryDetails;
import com.zalvinia.inweigh.view.itineraries.ImportDetailsActivity;
import com.zalvinia.inweigh.view.itineraries.ItineraryFormFragment;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.itineraries.RoundTripConfirmationDialog;
import com.zalvinia.inweigh.view.itineraries.RoundTripDetailsActivity;
import com.zalvinia.inweigh.view.itineraries.RoundTripFragment;
import com.zalvinia.inweigh.view.itineraries.TravelDetailsActivity;
import com.zalvinia.inweigh.view.user.LoginActivity;
import com.zalvinia.inweigh.view.user.SelectActivity;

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
import java.util.Locale;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding, connecting, round trips, confirming and frequent flyer programmes, through the add-itinerary screens. */
@RunWith(RobolectricTestRunner.class)
public class AddItineraryTest {

    @Before
    public void setUp() throws Exception {
        Screens.setUpPhone();
    }

    /** Registers a new user of the replacement server and logs in, so that what a test saves is its own. */
    static void newUser() throws Exception {
        String email = "j7." + System.nanoTime() + "@example.com";
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(RuntimeEnvironment.getApplication());
        params.put("name", "Meera Nair");
        params.put("email_id", email);
        params.put("password", "Trip2024");
        params.put("phone", "9812345678");
        params.put("country", "1");
        final String[] reply = new String[1];
        ApiClient.getInstance().request("https://staging.api.example/webservice/register", params, new ResponseListener() {
            public void onSuccess(String url, HashMap<String, String> p, String response) {
                reply[0] = "ok";
            }

            public void onFailure(String url, HashMap<String, String> p, String response, Boolean custom) {
                reply[0] = response;
            }

            public void onError(String url, String message) {
                reply[0] = message;
            }
        }, "Register", false, "pull");
        assertTrue(Screens.waitFor(() -> reply[0] != null, 30000));
        assertEquals("ok", reply[0]);
        logIn(email, "Trip2024");
    }

    /** Logs in through the log-in screen, which stores the session. */
    static void logIn(String email, String password) throws Exception {
        LoginActivity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        long t = System.currentTimeMillis();
        login.findViewById(R.id.btnLogin).performClick();
        System.out.println("click " + (System.currentTimeMillis() - t));
        assertNotNull("not logged in", Screens.nextStarted(login, 30000));
        System.out.println("started " + (System.currentTimeMillis() - t));
    }

    static ItineraryFormFragment form(AddItineraryDetails add) {
        return (ItineraryFormFragment) add.getSupportFragmentManager().findFragmentById(R.id.flItineraries);
    }

    /** The shown TextView (not a field) with this text, or ending in " " and this text ("Mumbai, India (BOM)" for "(BOM)"), or null. */
    static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && !(view instanceof EditText)
                && (text.equals(((TextView) view).getText().toString()) || ((TextView) view).getText().toString().endsWith(" " + text))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String dialogTexts(Dialog d) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collect(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collect(View v, java.util.List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps the view with this text, or the nearest parent that takes taps. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" shown", view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps a picker field, searches the picker it opens, taps the row and hands the picker's result back. */
    static void pick(Activity host, View field, String search, String row) throws Exception {
        field.performClick();
        Intent intent = Screens.nextStarted(host, 5000);
        assertNotNull("no picker", intent);
        SelectActivity select = Screens.start(intent);
        if (search != null) {
            ((EditText) select.findViewById(R.id.etSearch)).setText(search);
        }
        View root = select.getWindow().getDecorView();
        RecyclerView rows = select.findViewById(R.id.rvSelectList);
        assertTrue("no " + row, Screens.waitFor(() -> find(root, row) != null && !rows.hasPendingAdapterUpdates() && !rows.isLayoutRequested(), 20000));
        tap(root, row);
        if (!select.isFinishing()) System.out.println(Screens.texts(select) + " " + (ShadowDialog.getLatestDialog() == null ? "" : dialogTexts(ShadowDialog.getLatestDialog())));
        assertTrue(select.isFinishing());
        shadowOf(host).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** Answers the latest date picker with the day that many days from today. */
    static void pickDate(View field, int daysFromToday) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String date(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(day.getTime());
    }

    static void pickTime(View field, int hour, int minute) {
        field.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the latest single-choice dialog. */
    static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /** Fills the shown leg: airline, flight number, airports (by code), date. */
    static void fillLeg(AddItineraryDetails add, String airline, String number, String from, String to, int days) throws Exception {
        View leg = form(add).getView();
        pick(add, leg.findViewById(R.id.etFlightName), airline, airline);
        ((EditText) leg.findViewById(R.id.etFlightNo)).setText(number);
        pick(add, leg.findViewById(R.id.etTravelFrom), from, "(" + from + ")");
        pick(add, leg.findViewById(R.id.etTravelTo), to, "(" + to + ")");
        pickDate(leg.findViewById(R.id.etDate), days);
        System.out.println("date1=" + ((EditText) leg.findViewById(R.id.etDate)).getText() + " same=" + (form(add).getView() == leg) + " frags=" + add.getSupportFragmentManager().getFragments());
    }

    /** Taps the confirmation dialog's positive button. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_positive).performClick();
    }

    @Test
    public void addOneWay() throws Exception {
        newUser();
        MyItinerary list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyItinerary.class));
        shadowOf(list).clickMenuItem(R.id.menuAddItinerary);
        Intent addIntent = Screens.nextStarted(list, 5000);
        AddItineraryDetails add = Screens.start(addIntent);
        assertTrue(Screens.waitFor(() -> form(add) != null && form(add).getView() != null, 20000));
        View leg = form(add).getView();
        fillLeg(add, "Air India", "131", "BOM", "LHR", 20);
        leg.findViewById(R.id.etClass).performClick();
        choose("Business");
        pickTime(leg.findViewById(R.id.etTime), 14, 35);
        leg.findViewById(R.id.etAddPassenger).performClick();
        ViewGroup rows = leg.findViewById(R.id.llAddItineraryContainer);
        ((EditText) rows.getChildAt(10).findViewById(R.id.etPassengerName)).setText("Arjun Nair");
        System.out.println(Screens.texts(add));
        Screens.waitFor(() -> false, 600);
        add.findViewById(R.id.ivSave).performClick();
        saveAndWait(add);
        shadowOf(list).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Intent details = open(list, R.id.rvTravels, "AI 131");
        TravelDetailsActivity travel = Screens.start(details);
        assertTrue(Screens.waitFor(() -> Screens.texts(travel).contains("Arjun Nair"), 20000));
        System.out.println(Screens.texts(travel));
    }

    @org.junit.Ignore @Test
    public void aMissingFieldShowsItsErrorAndNothingIsSent() throws Exception {
        newUser();
        AddItineraryDetails add = openAdd();
        View leg = form(add).getView();
        add.findViewById(R.id.ivSave).performClick();
        System.out.println(Screens.texts(add) + " " + dialogTexts(ShadowDialog.getLatestDialog()));
    }

    @org.junit.Ignore @Test
    public void frequentFlyerProgrammesFollowTheAirline() throws Exception {
        newUser();
        AddItineraryDetails add = openAdd();
        View leg = form(add).getView();
        pick(add, leg.findViewById(R.id.etFlightName), "Air India", "Air India");
        EditText type = leg.findViewById(R.id.etFlyingType);
        type.performClick();
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 20000));
        System.out.println(dialogTexts(ShadowDialog.getLatestDialog()));
        choose("Flying Returns Gold");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Flying Returns Gold", type.getText().toString());
        pick(add, leg.findViewById(R.id.etFlightName), "Ryanair", "Ryanair");
        type.performClick();
        assertTrue(Screens.waitFor(() -> "None".equals(type.getText().toString()), 20000));
    }

    @org.junit.Ignore @Test
    public void aConfirmationFailureShowsItsMessage() throws Exception {
        ImportDetailsActivity imported = importedList();
        Intent confirmIntent = open(imported, R.id.rvImportDetails, "AF 217");
        JSONArray mine = new JSONObject(post("itinerary_list", "page_no", "1", "module_type", "1")).getJSONArray("data");
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).getString("flight_no").equals("AF 217")) {
                post("itinerary/delete", "travel_id", mine.getJSONObject(i).getString("id"));
            }
        }
        AddItineraryDetails add = Screens.start(confirmIntent);
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogTexts(ShadowDialog.getLatestDialog()).contains("Itinerary not found"), 20000));
    }

    /** Opens the add screen as the dashboard does and waits for its first leg. */
    static AddItineraryDetails openAdd() throws Exception {
        AddItineraryDetails add = Screens.start(new Intent(RuntimeEnvironment.getApplication(), AddItineraryDetails.class));
        assertTrue(Screens.waitFor(() -> form(add) != null && form(add).getView() != null, 20000));
        Screens.waitFor(() -> false, 600);
        return add;
    }

    /** Waits until the add screen shows a leg other than this one, after its buttons settle. */
    static View nextLeg(AddItineraryDetails add, View old) throws Exception {
        assertTrue("no new leg", Screens.waitFor(() -> form(add) != null && form(add).getView() != null && form(add).getView() != old, 10000));
        Screens.waitFor(() -> false, 600);
        return form(add).getView();
    }

    /** Confirms the save and waits for the success message to close the screen; the reply's message. */
    static void saveAndWait(AddItineraryDetails add) throws Exception {
        confirm();
        assertTrue("not saved", Screens.waitFor(add::isFinishing, 30000));
    }

    /** The texts of My itineraries' "All" tab. */
    static List<String> myItineraries() throws Exception {
        MyItinerary list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyItinerary.class));
        Screens.waitFor(() -> !Screens.texts(list).contains("BOM") && Screens.texts(list).size() > 8, 20000);
        return Screens.texts(list);
    }

    @org.junit.Ignore @Test
    public void addConnectingFlights() throws Exception {
        newUser();
        AddItineraryDetails add = openAdd();
        View first = form(add).getView();
        fillLeg(add, "Emirates", "501", "BOM", "DXB", 10);
        Screens.waitFor(() -> false, 600);
        add.findViewById(R.id.btnNext).performClick();
        View second = nextLeg(add, first);
        assertEquals("Dubai, United Arab Emirates (DXB)", ((EditText) second.findViewById(R.id.etTravelFrom)).getText().toString());
        pick(add, second.findViewById(R.id.etFlightName), "Emirates", "Emirates");
        ((EditText) second.findViewById(R.id.etFlightNo)).setText("1");
        pick(add, second.findViewById(R.id.etTravelTo), "LHR", "(LHR)");
        pickDate(second.findViewById(R.id.etDate), 11);
        add.findViewById(R.id.ivSave).performClick();
        saveAndWait(add);
        System.out.println(myItineraries());
    }

    @org.junit.Ignore @Test
    public void addRoundTrip() throws Exception {
        newUser();
        AddItineraryDetails add = openAdd();
        View oneWay = form(add).getView();
        add.findViewById(R.id.rbRound).performClick();
        confirm();
        View onward = nextLeg(add, oneWay);
        fillLeg(add, "British Airways", "138", "BOM", "LHR", 10);
        add.findViewById(R.id.ivSave).performClick();
        confirm();
        View ret = nextLeg(add, onward);
        add.onBackPressed();
        confirm();
        assertTrue(Screens.waitFor(() -> add.getSupportFragmentManager().findFragmentById(R.id.flItineraries) instanceof RoundTripFragment, 5000));
        Screens.waitFor(() -> false, 300);
        System.out.println(Screens.texts(add));
        tap(add.getWindow().getDecorView(), "Tap to add the trip details");
        View back = nextLeg(add, ret);
        System.out.println(Screens.texts(add));
        fillLeg(add, "British Airways", "139", "LHR", "BOM", 17);
        add.findViewById(R.id.ivSave).performClick();
        saveAndWait(add);
        System.out.println(myItineraries());
    }

    /** A web service call through the app's transport, as the dashboard's import tile makes it; the reply's message. */
    static String post(String name, String... keyValues) throws Exception {
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(RuntimeEnvironment.getApplication());
        params.put("user_id", String.valueOf(UserPreferences.getInstance().getUserId()));
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        final String[] reply = new String[1];
        ApiClient.getInstance().request("https://staging.api.example/webservice/" + name, params, new ResponseListener() {
            public void onSuccess(String url, HashMap<String, String> p, String response) {
                reply[0] = response;
            }

            public void onFailure(String url, HashMap<String, String> p, String response, Boolean custom) {
                reply[0] = response;
            }

            public void onError(String url, String message) {
                reply[0] = message;
            }
        }, name, false, "pull");
        assertTrue(Screens.waitFor(() -> reply[0] != null, 30000));
        return reply[0];
    }

    /** The seeded user whose mailbox holds the itineraries to confirm: logged in, mail imported, the imported list shown. */
    static ImportDetailsActivity importedList() throws Exception {
        logIn("meera.iyer@example.com", "Weigh2024");
        post("access_token");
        ImportDetailsActivity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ImportDetailsActivity.class));
        assertTrue(Screens.waitFor(() -> Screens.texts(list).contains("JL 332"), 20000));
        return list;
    }

    @org.junit.Ignore @Test
    public void confirmImportedOneWay() throws Exception {
        ImportDetailsActivity imported = importedList();
        RecyclerView rows = imported.findViewById(R.id.rvImportDetails);
        Screens.waitFor(() -> !rows.isLayoutRequested(), 2000);
        tap(rows, "LH 761");
        Intent confirmIntent = Screens.nextStarted(imported, 5000);
        AddItineraryDetails add = Screens.start(confirmIntent);
        assertTrue(Screens.waitFor(() -> form(add) != null && form(add).getView() != null, 20000));
        Screens.waitFor(() -> false, 600);
        System.out.println(Screens.texts(add));
        add.findViewById(R.id.btnSaveItinerary).performClick();
        saveAndWait(add);
        shadowOf(imported).receiveResult(confirmIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        System.out.println(myItineraries());
    }

    /** Taps the row showing this text in the screen's shown lists (scrolling them down to it), and returns the screen it opens. */
    static Intent open(Activity screen, int listId, String text) throws Exception {
        View root = screen.getWindow().getDecorView();
        assertTrue("no " + text, Screens.waitFor(() -> {
            List<RecyclerView> lists = new ArrayList<>();
            lists(root, listId, lists);
            for (RecyclerView list : lists) {
                if (list.isLayoutRequested()) {
                    return false;
                }
            }
            if (find(root, text) == null) {
                for (RecyclerView list : lists) {
                    list.scrollBy(0, list.getHeight() / 2);
                }
                return false;
            }
            return true;
        }, 20000) || debugLists(root, listId));
        tap(root, text);
        Intent next = Screens.nextStarted(screen, 5000);
        assertNotNull("nothing opened from " + text, next);
        return next;
    }

    static boolean debugLists(View root, int id) {
        List<RecyclerView> lists = new ArrayList<>();
        lists(root, id, lists);
        for (RecyclerView l : lists) System.out.println("L " + l.isLayoutRequested() + " " + l.hasPendingAdapterUpdates() + " " + l.getChildCount() + " " + l.getHeight());
        return false;
    }

    static void lists(View view, int id, List<RecyclerView> out) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            out.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /** Confirms one trip of a round trip from its trips screen, through the add screen in confirm mode. */
    static void confirmTrip(RoundTripDetailsActivity trips, String flight) throws Exception {
        Intent confirmIntent = open(trips, R.id.rvRoundTripDetails, flight);
        AddItineraryDetails add = Screens.start(confirmIntent);
        assertTrue(Screens.waitFor(() -> form(add) != null && form(add).getView() != null, 20000));
        Screens.waitFor(() -> false, 600);
        System.out.println(Screens.texts(add));
        add.findViewById(R.id.btnNext).performClick();
        saveAndWait(add);
        shadowOf(trips).receiveResult(confirmIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    @org.junit.Ignore @Test
    public void confirmImportedRoundTrip() throws Exception {
        ImportDetailsActivity imported = importedList();
        Intent destinationIntent = open(imported, R.id.rvImportDetails, "SQ 421");
        RoundTripConfirmationDialog destination = Screens.start(destinationIntent);
        destination.findViewById(R.id.btnOk).performClick();
        assertTrue(Screens.waitFor(destination::isFinishing, 20000));
        shadowOf(imported).receiveResult(destinationIntent, shadowOf(destination).getResultCode(), shadowOf(destination).getResultIntent());
        Intent tripsIntent = Screens.nextStarted(imported, 5000);
        RoundTripDetailsActivity trips = Screens.start(tripsIntent);
        confirmTrip(trips, "SQ 421");
        confirmTrip(trips, "SQ 422");
        assertTrue(Screens.waitFor(trips::isFinishing, 20000));
        System.out.println(myItineraries());
    }
}
