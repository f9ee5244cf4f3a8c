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
import com.zalvinia.inweigh.view.itineraries.AddItineraryDetails;
import com.zalvinia.inweigh.view.itineraries.ItineraryFormFragment;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.user.LoginActivity;
import com.zalvinia.inweigh.view.user.SelectActivity;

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
        long t = System.currentTimeMillis();
        Screens.setUpPhone();
        System.out.println("setup " + (System.currentTimeMillis() - t));
        String e = register();
        System.out.println("register " + (System.currentTimeMillis() - t));
        logIn(e);
        System.out.println("login " + (System.currentTimeMillis() - t));
    }

    /** A new user of the replacement server, so that what a test saves is its own. */
    static String register() throws Exception {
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
        return email;
    }

    /** Logs in through the log-in screen, which stores the session. */
    static void logIn(String email) throws Exception {
        LoginActivity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText("Trip2024");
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
        MyItinerary list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyItinerary.class));
        shadowOf(list).clickMenuItem(R.id.menuAddItinerary);
        Intent addIntent = Screens.nextStarted(list, 5000);
        AddItineraryDetails add = Screens.start(addIntent);
        assertTrue(Screens.waitFor(() -> form(add) != null && form(add).getView() != null, 20000));
        View leg = form(add).getView();
        fillLeg(add, "Air India", "131", "BOM", "LHR", 20);
        leg.findViewById(R.id.etClass).performClick();
        System.out.println("date2=" + ((EditText) leg.findViewById(R.id.etDate)).getText());
        choose("Business");
        System.out.println("date3=" + ((EditText) leg.findViewById(R.id.etDate)).getText());
        pickTime(leg.findViewById(R.id.etTime), 14, 35);
        System.out.println(Screens.texts(add));
        System.out.println("date=" + ((EditText) leg.findViewById(R.id.etDate)).getText() + " shown=" + leg.findViewById(R.id.etDate).isShown());
        Screens.waitFor(() -> false, 600);
        add.findViewById(R.id.ivSave).performClick();
        confirm();
        assertTrue(Screens.waitFor(add::isFinishing, 20000));
        shadowOf(list).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertTrue(Screens.waitFor(() -> Screens.texts(list).contains("BOM - LHR"), 20000));
        System.out.println(Screens.texts(list));
    }
}
