package com.zalvinia.inweigh;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.user.EditProfileActivity;
import com.zalvinia.inweigh.view.user.SelectActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.zalvinia.inweigh.HomeSettingsTest.click;
import static com.zalvinia.inweigh.HomeSettingsTest.logIn;
import static com.zalvinia.inweigh.HomeSettingsTest.register;
import static com.zalvinia.inweigh.HomeSettingsTest.settings;
import static com.zalvinia.inweigh.HomeSettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit profile, profile picture and change password, run through the app's screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        Screens.setUpPhone();
    }

    /** Settings' edit icon: the edit-profile screen it opens, and the intent (to answer it). */
    static Object[] openEditProfile(HomeActivity home) throws Exception {
        settings(home);
        home.findViewById(R.id.ivEdit).performClick();
        Intent intent = Screens.nextStarted(home, 1000);
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        return new Object[]{intent, Screens.start(intent)};
    }

    /** Clicks a location field, runs the picker it opens, searches and picks the row, and hands its result back. */
    static void pick(Activity from, int field, String search, String row) throws Exception {
        from.findViewById(field).performClick();
        Intent intent = Screens.nextStarted(from, 1000);
        assertEquals(SelectActivity.class.getName(), intent.getComponent().getClassName());
        Activity select = Screens.start(intent);
        ((EditText) select.findViewById(R.id.etSearch)).setText(search);
        assertTrue(row + " not listed", Screens.waitFor(() -> HomeSettingsTest.shows(select, row), 30000));
        System.out.println("DBG0 " + intent.getExtras() + Screens.texts(select));
        click(select, row);
        System.out.println("DBG " + shadowOf(select).getResultCode() + " " + shadowOf(select).getResultIntent() + " " + Screens.texts(select));
        shadowOf(from).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** Waits for the edit-profile screen to confirm and close; hands its result to settings, which reloads. */
    static void confirmed(HomeActivity home, Intent intent, Activity edit) throws Exception {
        assertTrue("no confirmation", Screens.waitFor(edit::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        home.findViewById(R.id.svSettings).setVisibility(android.view.View.GONE);
        shadowOf(home).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(Screens.waitFor(() -> home.findViewById(R.id.svSettings).isShown(), 30000));
    }

    /** The message of the dialog showing now (app alert or error dialog), or null. */
    static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView message = d.findViewById(R.id.tv_message);
        if (message == null) {
            message = d.findViewById(R.id.tv_msgText);
        }
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void editProfileSendsTheChangesAndSettingsShowsThem() throws Exception {
        String email = register("Kiran Das");
        HomeActivity home = logIn(email, "Weigh2024");
        Object[] opened = openEditProfile(home);
        Activity edit = (Activity) opened[1];
        assertEquals("Kiran Das", text(edit, R.id.etUserName));
        assertEquals("9123456780", text(edit, R.id.etMobileNo));
        assertEquals(email, text(edit, R.id.etEmailId));
        assertEquals("India", text(edit, R.id.etCountry));
        assertEquals("Maharashtra", text(edit, R.id.etState));
        assertEquals("Mumbai", text(edit, R.id.etCity));
        assertTrue(((CompoundButton) edit.findViewById(R.id.rbMale)).isChecked());
        assertFalse(edit.findViewById(R.id.btnUpdateProfile).isEnabled());

        ((EditText) edit.findViewById(R.id.etUserName)).setText("Kiran Dasgupta");
        ((EditText) edit.findViewById(R.id.etMobileNo)).setText("447700900123");
        edit.findViewById(R.id.rbFemale).performClick();
        pick(edit, R.id.etCountry, "United Kingdom", "United Kingdom");
        System.out.println("DBG2 " + Screens.texts(edit));
        assertEquals("", text(edit, R.id.etState));
        pick(edit, R.id.etState, "", "Scotland");
        pick(edit, R.id.etCity, "", "Glasgow");
        edit.findViewById(R.id.btnUpdateProfile).performClick();
        confirmed(home, (Intent) opened[0], edit);

        assertEquals("Kiran Dasgupta", text(home, R.id.etUserName));
        assertEquals("447700900123", text(home, R.id.etMobileNo));
        assertEquals("United Kingdom", text(home, R.id.etCountry));
        assertEquals("Scotland", text(home, R.id.etState));
        assertEquals("Glasgow", text(home, R.id.etCity));
        Activity again = (Activity) openEditProfile(home)[1];
        assertTrue("female not checked again", ((CompoundButton) again.findViewById(R.id.rbFemale)).isChecked());
        assertEquals("Glasgow", text(again, R.id.etCity));
    }

    @Test
    public void aFailedUpdateShowsTheServersMessageAndStays() throws Exception {
        String email = register("Tara Nair");
        HomeActivity home = logIn(email, "Weigh2024");
        Activity edit = (Activity) openEditProfile(home)[1];
        ((EditText) edit.findViewById(R.id.etMobileNo)).setText("");
        edit.findViewById(R.id.btnUpdateProfile).performClick();
        assertTrue(Screens.waitFor(() -> "Enter a valid mobile number".equals(dialogMessage()), 30000));
        Screens.waitFor(() -> false, 3500);
        assertFalse(edit.isFinishing());
        JSONObject held = HomeSettingsTest.serverUser(email, "Weigh2024").getJSONObject("data");
        assertEquals("Tara Nair", held.getString("name"));
    }
}
