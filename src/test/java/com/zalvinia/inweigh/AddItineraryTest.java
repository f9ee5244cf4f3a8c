/*
 * Drives the add-itinerary flow on Robolectric from end to end. A test logs in through the log-in
 * screen, fills legs in the form fragment hosted in flItineraries, and answers pickers, date and
 * time dialogs and confirmation dialogs. It then checks what the list and detail screens show
 * afterwards. Six of the nine tests register a fresh user, and three share the seeded mailbox
 * user. Robolectric starts no activity on its own, so each screen a step opens is started from its
 * Intent, and its result is passed back to the caller with receiveResult before the caller is
 * checked.
 */
package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.zalvinia.inweigh.Screens.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a one-way, connecting or round-trip itinerary, confirming imported ones, and the frequent flyer programmes,
 * through the add-itinerary screens against the replacement web service; what is saved then shows in My itineraries.
 */
@RunWith(RobolectricTestRunner.class)
public class AddItineraryTest {

    /** The seeded user whose mailbox holds the itineraries these tests and ReportTest confirm, one each. */
    static final String MAILBOX_USER = "meera.iyer@example.com";

    @Before
    public void setUp() {
        // Only the phone setup is shared; each test logs in by itself, so no test depends on
        // another test's session.
        Screens.setUpPhone();
    }

    // ---- helpers ----

    /** Logs in through the log-in screen, which stores the session. */
    static void logIn(String email, String password) throws Exception {
        LoginActivity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Any started screen counts as success here, and the assertion fails if nothing is
        // started.
        assertNotNull("not logged in", Screens.nextStarted(login, 30000));
    }

    /** Registers a new user and logs in, so that what a test saves is its own. */
    static void newUser() throws Exception {
        String email = "j7." + System.nanoTime() + "@example.com";
        // Registers through a direct request instead of the sign-up screen; a success value other
        // than 1 fails with the whole reply as the message.
        JSONObject reply = post("register", "name", "Meera Nair", "email_id", email, "password", "Trip2024", "phone", "9812345678", "country", "1");
        assertEquals(reply.toString(), 1, reply.getInt("success"));
        logIn(email, "Trip2024");
    }

    /** The seeded user with the mail to import: logged in, mail imported (as the dashboard's tile does), the imported list shown. */
    static ImportDetailsActivity importedList() throws Exception {
        logIn(MAILBOX_USER, "Weigh2024");
        post("access_token");
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), ImportDetailsActivity.class));
    }

    static ItineraryFormFragment form(AddItineraryDetails add) {
        // The fragment shown in flItineraries is the leg being edited, or null before one is
        // attached.
        return (ItineraryFormFragment) add.getSupportFragmentManager().findFragmentById(R.id.flItineraries);
    }

    /** Waits for the add screen's first leg and for its buttons to settle (they are relabelled 500 ms after a leg shows). */
    static AddItineraryDetails started(Intent intent) throws Exception {
        AddItineraryDetails add = Screens.start(intent);
        // Allows up to 20000 ms for the first leg's fragment and its view.
        assertTrue("no leg shown", Screens.waitFor(() -> form(add) != null && form(add).getView() != null, 20000));
        // The condition is never true, so this simply lets 600 ms pass, which covers the 500 ms
        // relabelling with some margin.
        Screens.waitFor(() -> false, 600);
        return add;
    }

    /** Waits until the add screen shows a leg other than this one, and for its buttons to settle. */
    static View nextLeg(AddItineraryDetails add, View old) throws Exception {
        // A new leg is detected by view identity: the fragment's view must differ from the one
        // passed in.
        assertTrue("no new leg", Screens.waitFor(() -> form(add) != null && form(add).getView() != null && form(add).getView() != old, 10000));
        Screens.waitFor(() -> false, 600);
        return form(add).getView();
    }

    /** Opens My itineraries and, from its add menu, the add screen. */
    static AddItineraryDetails addFrom(MyItinerary list) throws Exception {
        shadowOf(list).clickMenuItem(R.id.menuAddItinerary);
        Intent intent = Screens.nextStarted(list, 5000);
        assertNotNull("the add menu opened nothing", intent);
        return started(intent);
    }

    static MyItinerary myItineraries() throws Exception {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyItinerary.class));
    }

    /** Hands the screen's result back to the one that started it. */
    static void back(Activity caller, Activity started) {
        // Fails unless the started screen has already finished.
        assertTrue(started.isFinishing());
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** The shown TextView (not a field) with this text, or ending in " " and this text ("Mumbai, India (BOM)" for "(BOM)"), or null. */
    static TextView find(View view, String text) {
        // Hidden views and everything under them are skipped, so text on a hidden page never
        // matches.
        if (!view.isShown()) {
            return null;
        }
        // EditText is excluded so that a typed value never counts as shown text; the suffix rule
        // needs the space, so a label ending in "x(BOM)" does not match.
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

    /** Taps the view with this text, or the nearest parent that takes taps. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" shown", view);
        // Climbs from the text to the first ancestor with a click listener, because in list rows
        // the listener may sit on a parent view.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Waits until the screen shows this text, scrolling its shown lists with this id down to it; false if it never shows. */
    static boolean shows(Activity screen, int listId, String text) throws Exception {
        View root = screen.getWindow().getDecorView();
        return Screens.waitFor(() -> {
            List<RecyclerView> lists = new ArrayList<>();
            lists(root, listId, lists);
            for (RecyclerView list : lists) {
                // While any list is still waiting for layout, the round returns false, so the
                // search never reads half-laid-out rows.
                if (list.isLayoutRequested()) {
                    return false;
                }
            }
            if (find(root, text) == null) {
                for (RecyclerView list : lists) {
                    // Scrolls each list by half its height per round and then tries again, so rows
                    // far down may take several rounds within 20000 ms.
                    list.scrollBy(0, list.getHeight() / 2);
                }
                return false;
            }
            return true;
        }, 20000);
    }

    static void lists(View view, int id, List<RecyclerView> out) {
        if (!view.isShown()) {
            return;
        }
        // A matching view is collected without searching inside it; other groups are searched
        // depth first.
        if (view.getId() == id) {
            out.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /** Taps the row showing this text in the screen's list and returns the screen it opens. */
    static Intent open(Activity screen, int listId, String text) throws Exception {
        assertTrue("no " + text, shows(screen, listId, text));
        tap(screen.getWindow().getDecorView(), text);
        Intent next = Screens.nextStarted(screen, 5000);
        assertNotNull("nothing opened from " + text, next);
        return next;
    }

    /** Taps a picker field (null: the picker is already opening), searches the picker it opens, taps the row and hands its result back. */
    static void pick(Activity host, View field, String search, String row) throws Exception {
        if (field != null) {
            field.performClick();
        }
        Intent intent = Screens.nextStarted(host, 5000);
        assertNotNull("no picker", intent);
        SelectActivity select = Screens.start(intent);
        // A null search leaves the picker's list unfiltered.
        if (search != null) {
            ((EditText) select.findViewById(R.id.etSearch)).setText(search);
        }
        View root = select.getWindow().getDecorView();
        RecyclerView rows = select.findViewById(R.id.rvSelectList);
        // Waits for the row and for the list to settle, so the tap does not hit a row that the
        // filter is about to replace.
        assertTrue("no " + row, Screens.waitFor(() -> find(root, row) != null && !rows.hasPendingAdapterUpdates() && !rows.isLayoutRequested(), 20000));
        tap(root, row);
        back(host, select);
    }

    /**
     * Formatted as a two-digit day, an English three-letter month and a four-digit year, the form
     * in which the screens show dates.
     */
    static String date(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(day.getTime());
    }

    /** Answers the date picker the field opens with the day that many days from today. */
    static void pickDate(View field, int daysFromToday) {
        if (field != null) {
            field.performClick();
        }
        // The field's tap must have shown a DatePickerDialog, or this cast fails.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so it is passed
        // unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the screen's date listener run before the caller reads the
        // field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickTime(View field, int hour, int minute) {
        field.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour runs from 0 to 23; 14 and 35 show as "14:35" in the details test.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items of the latest dialog, once a single-choice one shows. */
    static List<String> choices() throws Exception {
        // A plain message dialog has no list view, so only a choice dialog ends the wait.
        assertTrue("no choice", Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 20000));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are read from the adapter, so rows that are not laid out are still listed.
            out.add(String.valueOf(items.getAdapter().getItem(i)));
        }
        return out;
    }

    /** Taps an item of the shown single-choice dialog. */
    static void choose(String item) throws Exception {
        // indexOf gives -1 for a missing item, which fails the assertion.
        int i = choices().indexOf(item);
        assertTrue("no " + item, i >= 0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks with the laid-out child at that index, passing the index as both position and id.
        items.performItemClick(items.getChildAt(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the shown leg: airline, flight number, airports (by code), date. */
    static void fillLeg(AddItineraryDetails add, String airline, String number, String from, String to, int days) throws Exception {
        View leg = form(add).getView();
        // Airlines are searched for and picked by the same name.
        pick(add, leg.findViewById(R.id.etFlightName), airline, airline);
        ((EditText) leg.findViewById(R.id.etFlightNo)).setText(number);
        // Airports are searched for by code and picked by the row ending in the bracketed code.
        pick(add, leg.findViewById(R.id.etTravelFrom), from, "(" + from + ")");
        pick(add, leg.findViewById(R.id.etTravelTo), to, "(" + to + ")");
        pickDate(leg.findViewById(R.id.etDate), days);
    }

    /** The texts of the latest dialog. */
    static String message() {
        List<String> out = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        // Button labels are TextViews too, so they appear in the joined text.
        return String.join(" ", out).trim();
    }

    private static void collect(View view, List<String> out) {
        // Unlike find, this still walks hidden groups, but it adds only TextViews that are shown.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the positive button of the shown confirmation dialog. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicked by id, so the dialog's layout must contain btn_positive.
        dialog.findViewById(R.id.btn_positive).performClick();
    }

    /** Confirms the save and waits for the success message to close the screen. */
    static void saveAndWait(AddItineraryDetails add) throws Exception {
        confirm();
        // The add screen finishes once the success message is done; the save gets up to 30000 ms.
        assertTrue("not saved", Screens.waitFor(add::isFinishing, 30000));
    }

    static String error(View leg, int layoutId) {
        CharSequence error = ((TextInputLayout) leg.findViewById(layoutId)).getError();
        // An empty string for no error keeps the equality checks simple.
        return error == null ? "" : error.toString();
    }

    // ---- jobs ----

    @Test
    public void addOneWayFromMyItinerariesShowsItInTheListAndItsDetails() throws Exception {
        // A fresh user, so the list holds only this test's itinerary when the row is looked up.
        newUser();
        MyItinerary list = myItineraries();
        AddItineraryDetails add = addFrom(list);
        View leg = form(add).getView();
        fillLeg(add, "Air India", "131", "BOM", "LHR", 20);
        leg.findViewById(R.id.etFlyingType).performClick();
        // The flyer programmes offered follow the airline picked in fillLeg.
        choose("Flying Returns Gold");
        leg.findViewById(R.id.etClass).performClick();
        assertEquals(Arrays.asList("Economy", "Premium Economy", "Business", "First"), choices());
        choose("Business");
        pickTime(leg.findViewById(R.id.etTime), 14, 35);
        // Adding a passenger puts a row into the leg's container, and the next line expects that
        // row's name field in the child at index 10.
        leg.findViewById(R.id.etAddPassenger).performClick();
        ((EditText) ((ViewGroup) leg.findViewById(R.id.llAddItineraryContainer)).getChildAt(10).findViewById(R.id.etPassengerName)).setText("Arjun Nair");
        add.findViewById(R.id.ivSave).performClick();
        saveAndWait(add);
        // The list receives the add screen's result before its rows are read.
        back(list, add);

        // The list row shows the airline code and flight number, and tapping it opens the details
        // screen.
        TravelDetailsActivity details = Screens.start(open(list, R.id.rvTravels, "AI 131"));
        assertTrue(shows(details, R.id.rvTravelDetails, "Arjun Nair"));
        List<String> shown = Screens.texts(details);
        // Airports show here as city and code, unlike the pickers' city, country and code; the
        // registered user appears alongside the added passenger.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Mumbai (BOM)", "London (LHR)", date(20), "14:35", "Business", "Meera Nair", "Flying Returns Gold")));
    }

    @Test
    public void turnedTheAddScreenStartsAfresh() throws Exception {
        newUser();
        // Built with a controller rather than Screens.start so that recreate can be called on it.
        ActivityController<AddItineraryDetails> controller = Robolectric.buildActivity(AddItineraryDetails.class,
                new Intent(RuntimeEnvironment.getApplication(), AddItineraryDetails.class)).setup();
        assertTrue("no leg shown", Screens.waitFor(() -> form(controller.get()) != null && form(controller.get()).getView() != null, 20000));
        Screens.waitFor(() -> false, 600);
        // Round trip is chosen before turning, so the test can tell a fresh screen from a kept
        // state.
        controller.get().findViewById(R.id.rbRound).performClick();
        Screens.waitFor(() -> false, 600);
        // Turning the phone recreates the screen, which starts again with an empty one-way leg.
        controller.recreate();
        // recreate gives a new activity instance, so the form has to be looked up again.
        AddItineraryDetails add = controller.get();
        assertTrue("no leg shown", Screens.waitFor(() -> form(add) != null && form(add).getView() != null, 20000));
        // A fresh screen means one-way is checked again and round trip is unchecked.
        assertTrue(((RadioButton) add.findViewById(R.id.rbOneway)).isChecked());
        assertFalse(((RadioButton) add.findViewById(R.id.rbRound)).isChecked());
    }

    @Test
    public void aMissingFieldShowsItsErrorAndNothingIsSent() throws Exception {
        newUser();
        AddItineraryDetails add = addFrom(myItineraries());
        View leg = form(add).getView();
        pick(add, leg.findViewById(R.id.etFlightName), "Air India", "Air India");
        ((EditText) leg.findViewById(R.id.etFlightNo)).setText("131");
        pick(add, leg.findViewById(R.id.etTravelFrom), "BOM", "(BOM)");
        pickDate(leg.findViewById(R.id.etDate), 20);
        add.findViewById(R.id.ivSave).performClick();

        // Only the missing arrival field gets an error; the error of a filled field stays empty.
        assertEquals("Please select the arrival place", error(leg, R.id.tlTravelTo));
        assertEquals("", error(leg, R.id.tlFlightName));
        // No confirmation with a positive button may be showing, so nothing was sent.
        assertFalse("asked to save", ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive) != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(add.isFinishing());
    }

    @Test
    public void addConnectingFlightsSavesBothLegsInOneItinerary() throws Exception {
        newUser();
        MyItinerary list = myItineraries();
        AddItineraryDetails add = addFrom(list);
        View first = form(add).getView();
        fillLeg(add, "Emirates", "501", "BOM", "DXB", 10);
        // Once a leg is filled, the next button reads Connecting.
        assertEquals("Connecting", ((TextView) add.findViewById(R.id.btnNext)).getText().toString());
        add.findViewById(R.id.btnNext).performClick();

        View second = nextLeg(add, first);
        // The second leg starts from the first leg's arrival, so only airline, number, destination
        // and date are filled in.
        assertEquals("Dubai, United Arab Emirates (DXB)", ((EditText) second.findViewById(R.id.etTravelFrom)).getText().toString());
        pick(add, second.findViewById(R.id.etFlightName), "Emirates", "Emirates");
        ((EditText) second.findViewById(R.id.etFlightNo)).setText("1");
        pick(add, second.findViewById(R.id.etTravelTo), "LHR", "(LHR)");
        pickDate(second.findViewById(R.id.etDate), 11);
        add.findViewById(R.id.ivSave).performClick();
        saveAndWait(add);
        back(list, add);

        // Both legs form one row listing all three airports, and neither leg has a row of its own.
        assertTrue(shows(list, R.id.rvTravels, "BOM - DXB - LHR"));
        assertFalse(Screens.texts(list).contains("BOM - DXB"));
        assertFalse(Screens.texts(list).contains("DXB - LHR"));
    }

    @Test
    public void addRoundTripSavesOnwardAndReturnAsOneRoundTrip() throws Exception {
        newUser();
        MyItinerary list = myItineraries();
        AddItineraryDetails add = addFrom(list);
        View oneWay = form(add).getView();
        add.findViewById(R.id.rbRound).performClick();
        // Switching to round trip asks for confirmation before the onward slot opens.
        confirm();
        View onward = nextLeg(add, oneWay);
        fillLeg(add, "British Airways", "138", "BOM", "LHR", 10);
        add.findViewById(R.id.ivSave).performClick();
        // Confirming the onward save opens the return slot instead of finishing the screen.
        confirm();

        // The return slot opens; going back to the summary shows the onward trip and an empty return slot.
        View ret = nextLeg(add, onward);
        // Back asks for confirmation too, and RoundTripFragment replaces the leg only after that
        // confirmation.
        add.onBackPressed();
        confirm();
        assertTrue(Screens.waitFor(() -> add.getSupportFragmentManager().findFragmentById(R.id.flItineraries) instanceof RoundTripFragment, 5000));
        assertTrue(shows(add, R.id.rvRoundTripDetails, "Tap to add the trip details"));
        // The summary gives the onward trip as the city, country and code of both ends.
        assertTrue(Screens.texts(add).contains("Mumbai, India (BOM) to London, United Kingdom (LHR)"));
        tap(add.getWindow().getDecorView(), "Tap to add the trip details");

        nextLeg(add, ret);
        fillLeg(add, "British Airways", "139", "LHR", "BOM", 17);
        add.findViewById(R.id.ivSave).performClick();
        // Saving the return leg saves the whole round trip and finishes the screen.
        saveAndWait(add);
        back(list, add);

        assertTrue(shows(list, R.id.rvTravels, "BOM - LHR - BOM"));
        Intent trips = open(list, R.id.rvTravels, "BOM - LHR - BOM");
        // A round trip opens its own trips screen rather than the details screen.
        assertEquals(RoundTripDetailsActivity.class.getName(), trips.getComponent().getClassName());
        RoundTripDetailsActivity roundTrip = Screens.start(trips);
        // The trips screen lists the return flight as well.
        assertTrue(shows(roundTrip, R.id.rvRoundTripDetails, "BA 139"));
    }

    @Test
    public void confirmAnImportedItineraryWithTheServersOptions() throws Exception {
        ImportDetailsActivity imported = importedList();
        // Opening an imported flight starts the add screen already filled in from the mail.
        AddItineraryDetails add = started(open(imported, R.id.rvImportDetails, "LH 761"));
        View leg = form(add).getView();
        List<String> shown = Screens.texts(add);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Lufthansa", "LH 761", "Mumbai (BOM)", "Frankfurt (FRA)", date(21), "02:40",
                "Meera Iyer", "Rohan Iyer", "Child")));

        // The dates the server offers, and any other through the picker.
        leg.findViewById(R.id.etDate).performClick();
        // The date field offers the server's date plus Others; Others opens the date picker, which
        // is answered without tapping a field.
        assertEquals(Arrays.asList(date(21), "Others"), choices());
        choose("Others");
        pickDate(null, 23);
        // The airports the server offers, and any other through the full search.
        leg.findViewById(R.id.etTravelTo).performClick();
        Intent offered = Screens.nextStarted(add, 5000);
        SelectActivity airports = Screens.start(offered);
        assertTrue(Screens.texts(airports).containsAll(Arrays.asList("Mumbai, India (BOM)", "Frankfurt, Germany (FRA)", "Others")));
        // Others closes the offered list, and its result makes the add screen open the full
        // airport search, which is then picked with a null field.
        tap(airports.getWindow().getDecorView(), "Others");
        back(add, airports);
        pick(add, null, "MUC", "(MUC)");
        // The passengers' flyer types come from itinerary_details.
        ViewGroup rows = leg.findViewById(R.id.llAddItineraryContainer);
        // The passenger rows sit in the same container as in the one-way test, and this one is the
        // child at index 10.
        rows.getChildAt(10).findViewById(R.id.etFlyingType).performClick();
        assertEquals(Arrays.asList("Adult", "Child", "Infant"), choices());
        choose("Infant");
        // The imported form saves with btnSaveItinerary, not with the toolbar icon used for new
        // itineraries.
        add.findViewById(R.id.btnSaveItinerary).performClick();
        saveAndWait(add);
        back(imported, add);

        // After the confirmation, the imported list starts My itineraries, where the saved flight
        // is looked for.
        MyItinerary list = Screens.start(Screens.nextStarted(imported, 5000));
        TravelDetailsActivity details = Screens.start(open(list, R.id.rvTravels, "LH 761"));
        assertTrue(shows(details, R.id.rvTravelDetails, "Rohan Iyer"));
        // The changed arrival, the new date and the passenger type are what was saved.
        assertTrue(Screens.texts(details).toString(), Screens.texts(details).containsAll(Arrays.asList("Munich (MUC)", date(23), "Infant")));
    }

    @Test
    public void aConfirmationFailureShowsTheServersMessage() throws Exception {
        ImportDetailsActivity imported = importedList();
        Intent confirmIntent = open(imported, R.id.rvImportDetails, "AF 217");
        // Meanwhile the itinerary is deleted elsewhere.
        JSONArray mine = post("itinerary_list", "page_no", "1", "module_type", "1").getJSONArray("data");
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).getString("flight_no").equals("AF 217")) {
                post("itinerary/delete", "travel_id", mine.getJSONObject(i).getString("id"));
            }
        }
        // Started only now, so its load of the itinerary runs after the deletion.
        Screens.start(confirmIntent);
        // The dialog's joined texts must equal the server's message exactly.
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && message().equals("Itinerary not found"), 20000));
    }

    /** Confirms one trip of a round trip from its trips screen, through the add screen in confirm mode. */
    static void confirmTrip(RoundTripDetailsActivity trips, String flight) throws Exception {
        AddItineraryDetails add = started(open(trips, R.id.rvRoundTripDetails, flight));
        assertTrue(Screens.texts(add).contains(flight));
        // In confirm mode, the next button reads Save and saves the trip directly.
        assertEquals("Save", ((TextView) add.findViewById(R.id.btnNext)).getText().toString());
        add.findViewById(R.id.btnNext).performClick();
        saveAndWait(add);
        back(trips, add);
    }

    @Test
    public void confirmAnImportedRoundTripTripByTrip() throws Exception {
        ImportDetailsActivity imported = importedList();
        // A round-trip import first opens RoundTripConfirmationDialog, and OK there finishes that
        // screen.
        RoundTripConfirmationDialog destination = Screens.start(open(imported, R.id.rvImportDetails, "SQ 421"));
        destination.findViewById(R.id.btnOk).performClick();
        assertTrue(Screens.waitFor(destination::isFinishing, 20000));
        back(imported, destination);

        // Its result makes the imported list start the trips screen.
        RoundTripDetailsActivity trips = Screens.start(Screens.nextStarted(imported, 5000));
        confirmTrip(trips, "SQ 421");
        confirmTrip(trips, "SQ 422");
        // Once both trips are confirmed, the trips screen finishes by itself.
        assertTrue(Screens.waitFor(trips::isFinishing, 20000));
        back(imported, trips);

        MyItinerary list = Screens.start(Screens.nextStarted(imported, 5000));
        // The two confirmed trips show as one round-trip row.
        assertTrue(shows(list, R.id.rvTravels, "BOM - SIN - BOM"));
    }

    @Test
    public void frequentFlyerProgrammesFollowTheAirline() throws Exception {
        newUser();
        AddItineraryDetails add = addFrom(myItineraries());
        View leg = form(add).getView();
        pick(add, leg.findViewById(R.id.etFlightName), "Air India", "Air India");
        EditText type = leg.findViewById(R.id.etFlyingType);
        type.performClick();
        // The programmes listed are those of the airline that was picked.
        assertEquals(Arrays.asList("Flying Returns Silver", "Flying Returns Gold", "Flying Returns Platinum"), choices());
        choose("Flying Returns Gold");
        assertEquals("Flying Returns Gold", type.getText().toString());

        // An airline without a programme offers "None".
        pick(add, leg.findViewById(R.id.etFlightName), "Ryanair", "Ryanair");
        type.performClick();
        // Changing to an airline without a programme sets the field to None once the tap is
        // answered.
        assertTrue(Screens.waitFor(() -> "None".equals(type.getText().toString()), 20000));
    }
}
