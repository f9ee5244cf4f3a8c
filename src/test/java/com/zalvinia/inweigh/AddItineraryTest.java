package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.view.itineraries.AddItineraryDetails;
import com.zalvinia.inweigh.view.itineraries.ItineraryFormFragment;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.user.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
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
        logIn(register());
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
        login.findViewById(R.id.btnLogin).performClick();
        assertNotNull("not logged in", Screens.nextStarted(login, 30000));
    }

    static ItineraryFormFragment form(AddItineraryDetails add) {
        return (ItineraryFormFragment) add.getSupportFragmentManager().findFragmentById(R.id.flItineraries);
    }

    @Test
    public void addOneWay() throws Exception {
        MyItinerary list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), MyItinerary.class));
        shadowOf(list).clickMenuItem(R.id.menuAddItinerary);
        Intent addIntent = Screens.nextStarted(list, 5000);
        AddItineraryDetails add = Screens.start(addIntent);
        assertTrue(Screens.waitFor(() -> form(add) != null && form(add).getView() != null, 20000));
        System.out.println(Screens.texts(add));
    }
}
