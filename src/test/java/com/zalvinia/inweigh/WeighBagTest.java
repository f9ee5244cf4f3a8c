/*
 * Drives the weigh-bag flow under Robolectric against a web service reached through post. newUser
 * and addTrip build the account and a trip directly; weigh or picker then open the dashboard's
 * dialog, choose picks list entries, and loaded waits for the weigh screen's layout. Weights come
 * either from a stubbed Bluetooth scale or through type, which inserts one key at a time so the
 * weight field's filters judge each key. Results are read from view text, started intents, dialogs
 * and recorded media sources. answer plays the system's part for a screen that was started for a
 * result.
 */
package com.zalvinia.inweigh;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevo.utils.SystemUtils;
import com.zalvinia.inweigh.common.CircularProgressBar;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.home.WeighBagDialog;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.itineraries.TravelDetailsActivity;
import com.zalvinia.inweigh.view.itineraries.WebActivity;
import com.zalvinia.inweigh.view.user.LoginActivity;
import com.zalvinia.inweigh.view.user.ReportActivity;
import com.zalvinia.inweigh.view.weigh.WeighBagActivity;
import com.zalvinia.stub.BluetoothDevices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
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

/** Weighing a bag: the picker, general info, the scale, typed weights, saving and the report link. */
@RunWith(RobolectricTestRunner.class)
public class WeighBagTest {

    /**
     * The password for every user these tests register and for each log-in.
     */
    static final String PASSWORD = "Weigh8pw";
    /** The scale the weigh tests pair (stubs/data/scales.tsv), and its verification code. */
    static final String SCALE = "00:11:22:33:44:99", SCALE_CODE = "264810";

    /**
     * Only the phone setup runs for every test. The Bluetooth stub and the location fix are set up
     * only by the scale test.
     */
    @Before
    public void setUp() {
        Screens.setUpPhone();
    }

    // ---- the user, the trip and the screens, as the app and the web service make them

    /** Registers a new user (United States: USD, kg) and logs in with it on the log-in screen. */
    static String newUser(String name) throws Exception {
        // System.nanoTime gives each call a new address, so registrations from different tests do
        // not reuse an email.
        String email = name + System.nanoTime() + "@example.com";
        // Clears stored preferences before registering, so the log-in that follows starts without
        // an earlier test's session.
        UserPreferences.getInstance().clearPreferences();
        JSONObject reply = post("register", "name", "Nila Varma", "phone", "2025550148", "email_id", email, "password", PASSWORD, "country", "2");
        // Fails the test, with the whole reply as its message, unless the server answers success
        // 1.
        assertEquals(reply.toString(), 1, reply.getInt("success"));
        logIn(email);
        return email;
    }

    static void logIn(String email) throws Exception {
        Activity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((TextView) login.findViewById(R.id.etEmail)).setText(email);
        ((TextView) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // Asserts only that some screen was started within 30 s, not which one.
        assertNotNull("login opened nothing", Screens.nextStarted(login, 30000));
    }

    /** Adds an upcoming one-way itinerary BOM - DEL in the travel class; returns its id. */
    static String addTrip(int travelClass, String... passengers) throws Exception {
        // Each passenger is sent with flying_type "1".
        JSONArray people = new JSONArray();
        for (String name : passengers) {
            people.put(new JSONObject().put("passenger_name", name).put("flying_type", "1"));
        }
        // Twelve days ahead in dd/MM/yyyy, so the trip is upcoming. The same date is sent as the
        // travel date and both ticket-issuance dates; the picker shows it as dd MMM yyyy.
        String date = LocalDate.now().plusDays(12).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        JSONArray route = new JSONArray().put(new JSONObject().put("flight_name", "Air India").put("flight_no", "AI 865")
                .put("class_id", "" + travelClass).put("travel_from", "1").put("travel_to", "2").put("travel_date", date)
                .put("ticket_issuance_date", date).put("travel_time", "09:40"));
        JSONObject reply = post("save_itinerary", "route_type", "1", "save_type", "1", "passenger_details", people.toString(),
                "route", route.toString(), "ticket_issuance_date", date);
        assertEquals(reply.toString(), 1, reply.getInt("success"));
        // The new itinerary's id, taken from the reply's data object.
        return reply.getJSONObject("data").getString("id");
    }

    /** The passenger ids of an itinerary, in order (travel_info). */
    static List<String> passengers(String trip) throws Exception {
        // Ids in the order the server lists them, so index 1 is the second passenger added.
        JSONArray list = post("travel_info", "itinerary_id", trip, "route_type", "1").getJSONObject("data").getJSONArray("passenger_details");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /** The dashboard's weigh-bag dialog of the type, with its itineraries loaded. */
    static WeighBagDialog picker(int type) throws Exception {
        // The type goes in as an intent extra. The tests use 1 for weighing, and 2 for general
        // info, where the passenger field is hidden.
        WeighBagDialog dialog = Screens.start(new Intent(RuntimeEnvironment.getApplication(), WeighBagDialog.class).putExtra("type", type));
        // Waits until the itinerary field has text or an alert shows. The wait's result is not
        // asserted, so if neither happens the method returns after 30 s and the caller's
        // assertions fail.
        Screens.waitFor(() -> text(dialog, R.id.etItinerary).length() > 0 || dialogText().contains(dialog.getString(R.string.str_alert)), 30000);
        return dialog;
    }

    /** Picks the first itinerary and its first passenger in the weigh-bag dialog: the weigh screen it opens. */
    static WeighBagActivity weighFirstPassenger() throws Exception {
        return weigh(0, 0);
    }

    /** Picks an itinerary and a passenger (by their place in the lists) in the weigh-bag dialog: the weigh screen it opens. */
    static WeighBagActivity weigh(int itinerary, int passenger) throws Exception {
        WeighBagDialog dialog = picker(1);
        // With (0, 0) the dialog's default selections are kept. The passenger is chosen whenever
        // the itinerary was changed, even at position 0, so weigh(1, 0) picks itinerary 1 and then
        // passenger 0.
        if (itinerary > 0) {
            choose(dialog, R.id.etItinerary, itinerary);
        }
        if (itinerary > 0 || passenger > 0) {
            choose(dialog, R.id.etPassenger, passenger);
        }
        dialog.findViewById(R.id.btnOk).performClick();
        // Waits up to 5 s for the intent OK started, then starts it and waits for the
        // configuration.
        Intent weigh = Screens.nextStarted(dialog, 5000);
        assertNotNull("OK opened nothing", weigh);
        return loaded(Screens.start(weigh));
    }

    /** Taps a picker field and the entry at the position in the list it shows. */
    static void choose(Activity dialog, int field, int position) {
        dialog.findViewById(field).performClick();
        // The latest dialog is the list that the field just opened.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks with a null view and uses the position as both the position and the id.
        list.performItemClick(null, position, position);
    }

    static WeighBagActivity loaded(Activity activity) throws Exception {
        // svWeighBag becoming visible is taken to mean the configuration has loaded; the wait is
        // up to 30 s.
        assertTrue("the configuration did not load",
                Screens.waitFor(() -> activity.findViewById(R.id.svWeighBag).getVisibility() == View.VISIBLE, 30000));
        return (WeighBagActivity) activity;
    }

    /** Types into a field key by key, as the keyboard does (the field's input filters see each key). */
    static void type(EditText field, String keys) {
        field.requestFocus();
        // Puts the cursor at the end so the keys append. Each insert at the selection end then
        // runs the filters against one character; for example, typing 24.567 ends as 24.56.
        field.setSelection(field.getText().length());
        for (char key : keys.toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(key));
        }
    }

    /** Clears the weight field, types the weight and presses the keyboard's Done; waits for the price. */
    static void typeWeight(Activity weigh, String weight) throws Exception {
        EditText field = weigh.findViewById(R.id.etWeight);
        field.getText().clear();
        type(field, weight);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A condition that never holds only lets 300 ms pass for the price to be worked out; the
        // result is ignored.
        Screens.waitFor(() -> false, 300);
    }

    /** An amount in US dollars as the app shows it. */
    static String usd(String amount) {
        // The USD currency symbol, a space, then the amount, for example usd("100.00").
        return SystemUtils.getCurrencySymbol("USD") + " " + amount;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the screen an activity started for result and hands its result back, as the system does. */
    static Activity answer(Activity caller, long ms) throws Exception {
        // Waits up to 5 s for the request, runs the callee until it finishes within ms, then
        // delivers the callee's result code and intent to the caller.
        Intent request = Screens.nextStarted(caller, 5000);
        assertNotNull(caller.getClass().getSimpleName() + " started nothing", request);
        Activity callee = Screens.start(request);
        assertTrue(callee.getClass().getSimpleName() + " did not finish", Screens.waitFor(callee::isFinishing, ms));
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        return callee;
    }

    // ---- the jobs

    @Test
    public void pickingTheItineraryAndPassengerOpensTheWeighScreenWithThePassengersBagCounts() throws Exception {
        newUser("pick");
        String trip = addTrip(1, "Meera Iyer", "Dev Iyer");
        String dev = passengers(trip).get(1);
        // A saved bag for the second passenger, which the dialog must count as one check-in and no
        // carry-on.
        post("itinerary/save_baggage", "travel_id", trip, "passenger_id", dev, "bag_weight", "14.2", "bag_type", "2", "can_save", "2");

        WeighBagDialog dialog = picker(1);
        // The dialog opens with the first itinerary and its first passenger already selected.
        assertEquals("BOM - DEL, " + LocalDate.now().plusDays(12).format(DateTimeFormatter.ofPattern("dd MMM yyyy")), text(dialog, R.id.etItinerary));
        assertEquals("Meera Iyer", text(dialog, R.id.etPassenger));
        choose(dialog, R.id.etPassenger, 1);
        assertEquals("Dev Iyer", text(dialog, R.id.etPassenger));
        dialog.findViewById(R.id.btnOk).performClick();

        Intent weigh = Screens.nextStarted(dialog, 5000);
        assertEquals(WeighBagActivity.class.getName(), weigh.getComponent().getClassName());
        assertEquals(trip, weigh.getStringExtra("travel_id"));
        assertEquals(dev, weigh.getStringExtra("passenger_id"));
        assertEquals(1, weigh.getIntExtra("checkInCount", -1));
        assertEquals(0, weigh.getIntExtra("carryOnCount", -1));
        assertTrue(dialog.isFinishing());

        WeighBagActivity screen = loaded(Screens.start(weigh));
        // Bag numbers are the count plus one: one check-in gives Check In 2, and no carry-on gives
        // Carry On 1.
        assertEquals("Check In 2", text(screen, R.id.etBaggageNumber));
        screen.findViewById(R.id.rbCarryOn).performClick();
        assertEquals("Carry On 1", text(screen, R.id.etBaggageNumber));
    }

    @Test
    public void withNoItineraryThePickerOffersToAddOne() throws Exception {
        newUser("none");
        WeighBagDialog dialog = picker(1);
        // With no itinerary, the picker shows an alert instead of filling its fields.
        assertTrue(dialogText(), dialogText().contains("You have no itineraries yet. Do you want to add one?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertTrue(dialog.isFinishing());
        // Accepting finishes the dialog with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    }

    @Test
    public void withoutExternalStorageTheWeighScreenSaysItCannotLoadAndCloses() throws Exception {
        newUser("nostore");
        addTrip(1, "Meera Iyer");
        WeighBagDialog dialog = picker(1);
        // the storage's folder can't be made (a plain file stands where its parent should be)
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", "").toPath().resolve("emulated"));
        dialog.findViewById(R.id.btnOk).performClick();
        // Started after the storage change, so the weigh screen meets the failure while it is
        // created.
        Activity weigh = Screens.start(Screens.nextStarted(dialog, 5000));
        // shown while the screen is created: its text is read from the dialog itself
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(weigh.getString(R.string.msg_file_read_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msgText)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the error dialog must close the weigh screen.
        assertTrue(weigh.isFinishing());
    }

    @Test
    public void generalInfoOpensThePickedItinerarysInfoPageWithItsRoute() throws Exception {
        newUser("info");
        String trip = addTrip(1, "Meera Iyer");
        WeighBagDialog dialog = picker(2);
        // Type 2 hides the passenger field, so OK uses only the itinerary.
        assertFalse(dialog.findViewById(R.id.etPassenger).isShown());
        dialog.findViewById(R.id.btnOk).performClick();

        Intent info = Screens.nextStarted(dialog, 5000);
        assertEquals(WebActivity.class.getName(), info.getComponent().getClassName());
        // The page URL must end with general_info, the user id and the trip id.
        assertTrue(info.getStringExtra("oauth_url"), info.getStringExtra("oauth_url").endsWith("/general_info/" + UserPreferences.getInstance().getUserId() + "/" + trip));
        Activity page = Screens.start(info);
        // The page shows the flight prefix and the route codes.
        assertEquals("AI BOM-DEL", text(page, R.id.tvRoute));
        assertTrue(Screens.texts(page).toString(), Screens.texts(page).contains(page.getString(R.string.str_general_info)));
    }

    @Test
    public void theScaleShowsTheLiveWeightLocksAfterFiveSteadyReadingsPricesItAndResetsWhenSilent() throws Exception {
        String email = newUser("scale");
        // Pairs the scale through the service, with a location, before the stubs are installed.
        JSONObject paired = post("paired_device/add", "verification_code", SCALE_CODE, "bluetooth_device_name", "Travel scale",
                "date_purchased", "05 Mar 2024", "bluetooth_address", SCALE, "percentage", "80", "latitude", "19.0", "longitude", "72.8");
        assertEquals(paired.toString(), 1, paired.getInt("success"));
        final List<DataSource> sounds = new ArrayList<>();
        // Records every media source the player is given, each reported as 300 ms long, so
        // sounds.size() counts the sounds played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sounds.add(ds);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        BluetoothDevices.install();
        BluetoothDevices.Scale scale = BluetoothDevices.addScale(SCALE);
        Screens.gpsFix(19.0896, 72.8656);
        // Logs in again on the screen after the stubs and the location fix are in place.
        logIn(email);
        addTrip(1, "Meera Iyer");

        WeighBagActivity weigh = weighFirstPassenger();
        // The weigh screen first opens a location screen for a result; answer runs it and returns
        // its result within 20 s.
        answer(weigh, 20000); // the location screen
        assertTrue("the scale was not connected", Screens.waitFor(scale::isConnected, 20000));
        // sendWeight is retried until it returns true, for up to 10 s.
        assertTrue(Screens.waitFor(() -> scale.sendWeight(17.0), 10000));
        CircularProgressBar arc = weigh.findViewById(R.id.pbWeight);
        assertTrue(Screens.waitFor(() -> arc.getProgress() == 17.0, 5000));
        assertEquals("Connected", text(weigh, R.id.tvStatus));

        // Five sends of 18.4 must not lock: no lock status and no sound yet. The next send of the
        // same weight must lock it, play exactly one sound and price 18.4.
        scale.sendWeight(18.4, 5);
        Screens.waitFor(() -> false, 300);
        assertFalse(weigh.findViewById(R.id.tvLockStatus).isShown());
        assertTrue(sounds.isEmpty());
        scale.sendWeight(18.4);
        assertTrue(Screens.waitFor(() -> weigh.findViewById(R.id.tvLockStatus).isShown(), 3000));
        assertEquals(1, sounds.size());
        assertEquals(18.4, arc.getProgress(), 0.001);
        assertEquals(usd("0.00"), text(weigh, R.id.tvActualCharges));
        assertEquals(usd("0.00"), text(weigh, R.id.tvOverCharges));
        assertEquals("Within your free allowance", text(weigh, R.id.tvUserHint));
        assertEquals("158 cm (L+W+H)", text(weigh, R.id.tvBagDimension));

        // Once the scale falls silent, the screen must unlock, show Disconnected and clear the
        // hint within 10 s.
        assertTrue("no reset when the scale fell silent", Screens.waitFor(() -> !weigh.findViewById(R.id.tvLockStatus).isShown(), 10000));
        assertEquals("Disconnected", text(weigh, R.id.tvStatus));
        assertEquals("", text(weigh, R.id.tvUserHint));
    }

    @Test
    public void aTypedWeightKeepsTwoDecimalsWithinTheUnitsRangeAndIsPriced() throws Exception {
        newUser("typed");
        addTrip(1, "Meera Iyer");
        WeighBagActivity weigh = weighFirstPassenger();
        EditText field = weigh.findViewById(R.id.etWeight);
        assertTrue(field.isShown());

        field.getText().clear();
        // Typed key by key, 150 keeps only 15, because the final 0 is refused. 24.567 loses its
        // third decimal.
        type(field, "150");
        assertEquals("15", field.getText().toString());
        field.getText().clear();
        type(field, "24.567");
        assertEquals("24.56", field.getText().toString());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done prices 24.56 as 100.00 in excess charges.
        assertTrue(Screens.waitFor(() -> text(weigh, R.id.tvOverCharges).equals(usd("100.00")), 5000));
        assertEquals("Excess baggage charges apply (upto 32 KG)", text(weigh, R.id.tvUserHint));
    }

    /** Typing over a selection or into the middle is judged on the weight as it will read. */
    @Test
    public void aWeightTypedOverASelectionOrMidTextIsJudgedAsItWillRead() throws Exception {
        newUser("replaced");
        addTrip(1, "Meera Iyer");
        WeighBagActivity weigh = weighFirstPassenger();
        EditText field = weigh.findViewById(R.id.etWeight);

        field.getText().clear();
        type(field, "99");
        // Replacing 99 with 5 reads 5 and is kept. Replacing all of 24.56 with 3 gives 3.
        // Replacing the last digit gives 24.51.
        field.getText().replace(0, 2, "5");
        assertEquals("5", field.getText().toString());
        field.getText().clear();
        type(field, "24.56");
        field.getText().replace(0, 5, "3");
        assertEquals("3", field.getText().toString());
        field.getText().clear();
        type(field, "24.56");
        field.getText().replace(4, 5, "1");
        assertEquals("24.51", field.getText().toString());
        field.getText().clear();
        type(field, "12.5");
        // Inserting 1 at the front would read 112.5 and is refused. Appending 12 would give three
        // decimals, 12.512, and is refused too.
        field.getText().insert(0, "1");
        assertEquals("12.5", field.getText().toString());
        field.getText().append("12");
        assertEquals("pasted digits after the dot count as decimals", "12.5", field.getText().toString());
    }

    @Test
    public void aTypedWeightClearedAtOnceLeavesTheArcEmpty() throws Exception {
        newUser("cleared");
        addTrip(1, "Meera Iyer");
        WeighBagActivity weigh = weighFirstPassenger();
        CircularProgressBar arc = weigh.findViewById(R.id.pbWeight);
        EditText field = weigh.findViewById(R.id.etWeight);
        // After 20 is typed and confirmed, clearing and confirming again must leave both the
        // progress and the private animatedProgress at 0 after 1 s.
        field.getText().clear();
        type(field, "20");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        field.getText().clear();
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.waitFor(() -> false, 1000);
        assertEquals(0.0, arc.getProgress(), 0);
        assertEquals("the arc still shows the cleared weight", 0.0, (double) ReflectionHelpers.getField(arc, "animatedProgress"), 0);
    }

    @Test
    public void inPoundsTheTypedWeightsRangeIsThePoundsAndTheWeightIsPricedPerPound() throws Exception {
        String email = newUser("pounds");
        // Changes a user setting through the service, then logs in again before the trip and the
        // weigh screen are made.
        assertEquals(1, post("user_suggestion", "category", "1", "value", "2").getInt("success"));
        logIn(email);
        addTrip(1, "Meera Iyer");
        WeighBagActivity weigh = weighFirstPassenger();
        EditText field = weigh.findViewById(R.id.etWeight);

        field.getText().clear();
        type(field, "123");
        // A leading dot would leave .123 with three decimals, so the dot is refused.
        field.getText().insert(0, ".");
        assertEquals("a dot before three digits leaves three decimals", "123", field.getText().toString());
        field.getText().clear();
        // Typed key by key, 1500 keeps 150, because the final 0 is refused.
        type(field, "1500");
        assertEquals("150", field.getText().toString());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 673.20 is 99 × 6.80, the per-pound rate shown in the hint.
        assertTrue(Screens.waitFor(() -> text(weigh, R.id.tvOverCharges).equals(usd("673.20")), 5000));
        assertEquals("Excess baggage charges apply (" + usd("6.80") + " per Lbs)", text(weigh, R.id.tvUserHint));
    }

    @Test
    public void savingTheBagReturnsToTravelDetailsWhereItShowsWithItsWeightAndCharge() throws Exception {
        newUser("save");
        String trip = addTrip(1, "Meera Iyer");
        WeighBagActivity weigh = weighFirstPassenger();
        // Types 27 and confirms it with Done, then checks the 100.00 excess charge before saving.
        typeWeight(weigh, "27");
        assertEquals(usd("100.00"), text(weigh, R.id.tvOverCharges));
        weigh.findViewById(R.id.btnCalculate).performClick();
        assertTrue(Screens.waitFor(() -> dialogText().contains("Baggage saved successfully"), 30000));
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the success dialog must finish the screen with RESULT_OK.
        assertTrue(Screens.waitFor(weigh::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(weigh).getResultCode());

        // the screens started, the latest first: the stack Home -> My itineraries -> travel details, from the top
        Intent details = shadowOf(weigh).getNextStartedActivity();
        assertEquals(TravelDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(trip, details.getStringExtra("travelId"));
        assertEquals(MyItinerary.class.getName(), shadowOf(weigh).getNextStartedActivity().getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), shadowOf(weigh).getNextStartedActivity().getComponent().getClassName());
        Activity travel = Screens.start(details);
        // The details screen shows the weight as 27/23 Kgs and the charge with one decimal, 100.0.
        assertTrue(Screens.texts(travel).toString(), Screens.waitFor(() -> Screens.texts(travel).contains("27/23 Kgs"), 30000));
        assertTrue(Screens.texts(travel).toString(), Screens.texts(travel).containsAll(Arrays.asList(usd("100.0"), "Check In")));
    }

    @Test
    public void theReportLinkOpensTheReportWithTheWeighingOnceAPriceExists() throws Exception {
        newUser("report");
        String trip = addTrip(1, "Meera Iyer");
        WeighBagActivity weigh = weighFirstPassenger();
        // Before any price exists, the link shows a message and starts nothing.
        weigh.findViewById(R.id.tvReport).performClick();
        assertTrue(dialogText(), dialogText().contains(weigh.getString(R.string.msg_weigh_bag_for_report_issue)));
        assertNull(shadowOf(weigh).getNextStartedActivity());

        typeWeight(weigh, "20");
        weigh.findViewById(R.id.tvReport).performClick();
        // After a typed 20, the link must open the report screen within 5 s.
        Intent report = Screens.nextStarted(weigh, 5000);
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The report's parameters arrive as a serializable HashMap, with the weight written as
        // 20.0.
        HashMap<?, ?> params = (HashMap<?, ?>) report.getSerializableExtra("params");
        assertEquals("2", params.get("report_type"));
        assertEquals(trip, params.get("itinerary_id"));
        assertEquals("20.0", params.get("weight"));
        assertEquals("1.0.0", params.get("weigh_bag_version"));
        Screens.start(report);
    }
}
