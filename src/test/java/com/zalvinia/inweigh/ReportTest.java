/*
 * Exercises the report screen from two entry points against a live server: the report link on an
 * imported itinerary's confirm form and the one on the weighing screen. Helpers shared with
 * AddItineraryTest and Screens open the source screens; each path checks the params extra handed
 * to ReportActivity, then send() types an issue, taps submit and waits for the thank-you dialog,
 * the screen finishing and RESULT_OK. A blank issue is checked separately: the field shows its
 * error, no dialog appears and the screen stays open.
 */
package com.zalvinia.inweigh;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalvinia.inweigh.view.itineraries.AddItineraryDetails;
import com.zalvinia.inweigh.view.itineraries.TravelDetailsActivity;
import com.zalvinia.inweigh.view.user.ReportActivity;
import com.zalvinia.inweigh.view.weigh.WeighBagActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import static com.zalvinia.inweigh.AddItineraryTest.importedList;
import static com.zalvinia.inweigh.AddItineraryTest.message;
import static com.zalvinia.inweigh.AddItineraryTest.newUser;
import static com.zalvinia.inweigh.AddItineraryTest.open;
import static com.zalvinia.inweigh.AddItineraryTest.shows;
import static com.zalvinia.inweigh.AddItineraryTest.started;
import static com.zalvinia.inweigh.AddItineraryTest.tap;
import static com.zalvinia.inweigh.Screens.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reporting an issue: from the confirm form's report link and from the weighing screen, to itinerary/report_issue. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void setUp() {
        Screens.setUpPhone();
    }

    /** The report screen that the report link of an imported itinerary's confirm form opens. */
    static ReportActivity reportFromConfirmForm() throws Exception {
        // Opens the imported list, taps the row showing flight JL 332 and takes the confirm form
        // it starts.
        AddItineraryDetails confirm = started(open(importedList(), R.id.rvImportDetails, "JL 332"));
        View link = confirm.findViewById(R.id.tvReport);
        assertTrue(link.isShown());
        link.performClick();
        Intent report = Screens.nextStarted(confirm, 5000);
        assertNotNull("the link opened nothing", report);
        // The confirm form hands report_type "1" and route type "1"; the weighing path below hands
        // report_type "2" and the itinerary id.
        HashMap<?, ?> params = (HashMap<?, ?>) report.getSerializableExtra("params");
        assertEquals("1", params.get("report_type"));
        assertEquals("1", params.get("route_type"));
        return Screens.start(report);
    }

    /** Types the issue, sends it and waits for the screen to close after the server's answer. */
    static void send(ReportActivity report, String issue) throws Exception {
        ((EditText) report.findViewById(R.id.etIssue)).setText(issue);
        report.findViewById(R.id.btnSubmit).performClick();
        // Waits up to 20 seconds for a showing dialog with the thank-you text, which appears only
        // once the server has answered.
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message().equals("Thank you. Your report has been sent."), 20000));
        // The screen closes after the dialog, with RESULT_OK for the screen that opened it.
        assertTrue(Screens.waitFor(report::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
    }

    @Test
    public void reportFromTheConfirmForm() throws Exception {
        send(reportFromConfirmForm(), "The arrival airport should be Narita, not Haneda.");
    }

    @Test
    public void anEmptyReportShowsItsErrorAndSendsNothing() throws Exception {
        ReportActivity report = reportFromConfirmForm();
        // Counts the dialogs shown so far, so the check below catches any new one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ((EditText) report.findViewById(R.id.etIssue)).setText("   ");
        report.findViewById(R.id.btnSubmit).performClick();
        // The condition is always false, so this just lets 500 ms pass for any late work before
        // the checks.
        Screens.waitFor(() -> false, 500);
        assertEquals("Please describe the issue", String.valueOf(((TextInputLayout) report.findViewById(R.id.tlIssue)).getError()));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(report.isFinishing());
    }

    @Test
    public void reportFromTheWeighingScreen() throws Exception {
        newUser();
        // Today's date in the day/month/year form the save request uses, for both the travel and
        // ticket dates.
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        JSONArray route = new JSONArray().put(new JSONObject().put("flight_name", "Air India").put("flight_no", "AI 865").put("class_id", "1")
                .put("travel_from", "1").put("travel_to", "2").put("travel_date", date).put("ticket_issuance_date", date).put("travel_time", "23:40"));
        // Saves a one-leg, one-passenger trip for the new user straight through the API; the
        // reply's data.id identifies it.
        JSONObject saved = post("save_itinerary", "route_type", "1", "save_type", "1", "route", route.toString(), "ticket_issuance_date", date,
                "passenger_details", new JSONArray().put(new JSONObject().put("passenger_name", "Meera Nair").put("flying_type", "1")).toString());
        String trip = saved.getJSONObject("data").getString("id");

        // The trip's details, as My itineraries opens them, and its passenger's add-bag row.
        TravelDetailsActivity details = Screens.start(new Intent(RuntimeEnvironment.getApplication(), TravelDetailsActivity.class)
                .putExtra("travelId", trip).putExtra("route_type", "1").putExtra("itineraryType", 1));
        assertTrue(shows(details, R.id.rvTravelDetails, "+ Add baggage"));
        tap(details.getWindow().getDecorView(), "+ Add baggage");
        WeighBagActivity weigh = Screens.start(Screens.nextStarted(details, 5000));
        // The weighing form becomes visible only after its data loads, so wait up to 30 seconds.
        assertTrue(Screens.waitFor(() -> weigh.findViewById(R.id.svWeighBag).getVisibility() == View.VISIBLE, 30000));
        EditText weight = weigh.findViewById(R.id.etWeight);
        weight.setText("18");
        // The done action enters the weight as the keyboard would; the short pause lets the screen
        // react before the report link is tapped.
        weight.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.waitFor(() -> false, 300);

        weigh.findViewById(R.id.tvReport).performClick();
        Intent reportIntent = Screens.nextStarted(weigh, 5000);
        HashMap<?, ?> params = (HashMap<?, ?>) reportIntent.getSerializableExtra("params");
        assertEquals("2", params.get("report_type"));
        // The weighing screen passes the saved trip's id as itinerary_id.
        assertEquals(trip, params.get("itinerary_id"));
        ReportActivity report = Screens.start(reportIntent);
        send(report, "The scale showed 18 kg but the airline weighed 19 kg.");
        // Hands the report's result code and intent back to the weighing screen, as the activity
        // result would arrive there.
        shadowOf(weigh).receiveResult(reportIntent, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
    }
}
