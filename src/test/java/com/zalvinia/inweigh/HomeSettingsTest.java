/*
 * Drives the app's log-in, home, settings and web-page screens under Robolectric, checking what
 * each screen shows, which activity each tap starts, and what user preferences and the server hold
 * afterward. Static helpers register a fresh user with a server request, log in through the log-in
 * screen to get a live home activity, switch bottom-navigation tabs, and find or click views by
 * their visible text. Each test starts with a log-in, because a home activity only comes from one.
 * User preferences are one shared instance, so a value set early in a test, such as the unit type,
 * is read back later in the same test.
 */
package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.home.HomeFragment;
import com.zalvinia.inweigh.view.home.WeighBagDialog;
import com.zalvinia.inweigh.view.itineraries.MyItinerary;
import com.zalvinia.inweigh.view.itineraries.WebActivity;
import com.zalvinia.inweigh.view.settings.SettingsFragment;
import com.zalvinia.inweigh.view.user.LoginActivity;
import com.zalvinia.inweigh.view.user.SelectActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import static com.zalvinia.inweigh.Screens.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, dashboard, settings, unit and currency, contact and about, run through the app's screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    @Before
    public void setUp() {
        // Called before every test, ahead of any screen the helpers below start.
        Screens.setUpPhone();
    }

    /** Registers a new user (India, Maharashtra, Mumbai) as the sign-up screen does; returns the email id. Password Weigh2024. */
    static String register(String name) throws Exception {
        String email = "j5." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // Arguments after the request name are alternating keys and values for post.
        JSONObject reply = post("register", "name", name, "phone", "9123456780", "email_id", email, "password", "Weigh2024",
                "country", "1", "state", "1", "city", "1");
        // The whole reply is the failure message, so a rejected registration shows what the server
        // sent back.
        assertEquals(reply.toString(), 1, reply.getInt("success"));
        return email;
    }

    /** What the server holds for the user now, read through a log-in request. */
    static JSONObject serverUser(String email, String password) throws Exception {
        // A successful log-in reply carries the stored user under "data"; the unit and currency
        // test reads currency_code and unit_type from it.
        return post("login", "email_id", email, "password", password);
    }

    /** Logs in through the log-in screen and returns the home screen it opens. */
    static HomeActivity logIn(String email, String password) throws Exception {
        Activity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Log-in waits on a network reply, so up to 30 seconds are allowed for the next activity;
        // the null check covers the case where none starts.
        Intent home = Screens.nextStarted(login, 30000);
        assertNotNull("log-in opened nothing", home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The started intent is only recorded, so it must be launched here to get a live home
        // activity.
        return Screens.start(home);
    }

    static Fragment shown(HomeActivity home) {
        // The fragment in the content container tells the tests which tab is active.
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static void tap(HomeActivity home, int item) throws Exception {
        ((BottomNavigationView) home.findViewById(R.id.navigation)).findViewById(item).performClick();
        // The condition is never true, so this just idles for 200 ms, letting the tab's fragment
        // change and any posted work run before the caller checks the screen.
        Screens.waitFor(() -> false, 200);
    }

    /** Opens the settings tab and waits until the profile is shown. */
    static SettingsFragment settings(HomeActivity home) throws Exception {
        tap(home, R.id.nSettings);
        // The profile arrives from the server, so the settings scroll view only becomes visible
        // later; the cast below assumes the settings fragment is showing.
        assertTrue("settings did not load", Screens.waitFor(() -> home.findViewById(R.id.svSettings).isShown(), 30000));
        return (SettingsFragment) shown(home);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the clickable view that holds the given text. */
    static void click(Activity activity, String text) {
        // Starting at the decor view searches the whole window and takes the first match found.
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " on " + Screens.texts(activity), v);
        // A matched label often sits inside a clickable row without being clickable itself, so
        // parents are climbed until one is; the loop relies on some ancestor being clickable.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Whether the screen shows the text outside an input field. */
    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    static View find(View view, String text) {
        // Input fields are skipped so text typed into a search box cannot count as a match;
        // contentEquals needs the whole text to match, so "United" alone would not find "United
        // States".
        if (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Children are searched depth-first in index order, returning the first hit.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean dialogShowing() {
        // Only the most recent dialog is checked; an older dialog still open is not seen here.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    @Test
    public void homeSwitchesTabsAndLogoutAsksThenOpensLogIn() throws Exception {
        HomeActivity home = logIn("asha.rao@example.com", "Weigh2024");
        assertTrue(shown(home) instanceof HomeFragment);
        tap(home, R.id.nSettings);
        assertTrue(shown(home) instanceof SettingsFragment);
        tap(home, R.id.nHome);
        assertTrue(shown(home) instanceof HomeFragment);

        tap(home, R.id.nLogout);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Declining the log-out question must keep the session and leave the Home item checked
        // rather than Logout.
        ask.findViewById(R.id.btn_negative).performClick();
        assertTrue(UserPreferences.getInstance().isLoggedIn());
        assertTrue(((BottomNavigationView) home.findViewById(R.id.navigation)).getMenu().findItem(R.id.nHome).isChecked());

        // Unit type 2 is set before logging out so the later assertions show log-out clears the
        // log-in flag and token but keeps the unit preference.
        UserPreferences.getInstance().setUnitType(2);
        tap(home, R.id.nLogout);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Intent next = Screens.nextStarted(home, 2000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The clear-task flag means the log-in screen replaces the back stack, so back cannot
        // return to home.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(UserPreferences.getInstance().isLoggedIn());
        assertEquals("", UserPreferences.getInstance().getOauthToken());
        assertEquals(2, UserPreferences.getInstance().getUnitType());

        // A fresh launch through the launcher intent must also end on the log-in screen, showing
        // the logged-out state persists.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent later = Screens.nextStarted(Screens.start(launch), 20000);
        assertEquals(LoginActivity.class.getName(), later.getComponent().getClassName());
    }

    @Test
    public void dashboardShowsTheUserAndItsTilesOpenTheirScreens() throws Exception {
        // A newly registered user lets the dashboard name and email be compared with what was just
        // sent, and with no picture the default person icon is expected.
        String email = register("Ravi Kumar");
        HomeActivity home = logIn(email, "Weigh2024");
        assertEquals("Ravi Kumar", text(home, R.id.tvUserName));
        assertEquals(email, text(home, R.id.tvEmailid));
        assertEquals(R.drawable.ic_person, shadowOf(((android.widget.ImageView) home.findViewById(R.id.ivUserPic)).getDrawable()).getCreatedFromResId());

        home.findViewById(R.id.llMyItineraryContainer).performClick();
        assertEquals(MyItinerary.class.getName(), Screens.nextStarted(home, 1000).getComponent().getClassName());

        // Weigh bag and track baggage open the same dialog activity, told apart by the "type"
        // extra: 1 for weighing, 2 for tracking.
        home.findViewById(R.id.llWeighBagContainer).performClick();
        Intent weigh = Screens.nextStarted(home, 1000);
        assertEquals(WeighBagDialog.class.getName(), weigh.getComponent().getClassName());
        assertEquals(1, weigh.getIntExtra("type", 0));
        home.findViewById(R.id.llTrackBaggageContainer).performClick();
        assertEquals(2, Screens.nextStarted(home, 1000).getIntExtra("type", 0));

        home.findViewById(R.id.llImportDetails).performClick();
        // Unlike the one-second waits for the other tiles, import details is given 30 seconds, and
        // its web screen must carry an oauth_url under the service's oauth path.
        Intent grant = Screens.nextStarted(home, 30000);
        assertEquals(WebActivity.class.getName(), grant.getComponent().getClassName());
        assertTrue(grant.getStringExtra("oauth_url").startsWith("https://staging.service.example/oauth/"));

        home.findViewById(R.id.ivShare).performClick();
        Intent share = Screens.nextStarted(home, 1000);
        // Share wraps an ACTION_SEND intent in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void settingsShowsTheProfileDevicesUnitCurrencyAndVersion() throws Exception {
        HomeActivity home = logIn("asha.rao@example.com", "Weigh2024");
        settings(home);
        assertEquals("Asha Rao", text(home, R.id.etUserName));
        assertEquals("9876543210", text(home, R.id.etMobileNo));
        assertEquals("asha.rao@example.com", text(home, R.id.etEmailId));
        assertEquals("India", text(home, R.id.etCountry));
        assertEquals("Maharashtra", text(home, R.id.etState));
        assertEquals("Mumbai", text(home, R.id.etCity));
        // Gender is checked in preferences, not on screen.
        assertEquals("2", UserPreferences.getInstance().getGender());
        assertTrue(Screens.texts(home).contains("InWeigh Scale"));
        int unit = UserPreferences.getInstance().getUnitType();
        // The expected button follows the stored unit: 1 means kilograms, any other value pounds.
        assertTrue(((CompoundButton) home.findViewById(unit == 1 ? R.id.rbKGS : R.id.rbLBS)).isChecked());
        assertEquals(UserPreferences.getInstance().getCurrencyCode(), text(home, R.id.tvCurrencyCode));
        assertEquals("Version 1.0", text(home, R.id.tvVersion));
        assertFalse(dialogShowing());
    }

    @Test
    public void unitAndCurrencyAreStoredSentAndStayAfterTheNextLogIn() throws Exception {
        String email = register("Meera Iyer");
        HomeActivity home = logIn(email, "Weigh2024");
        settings(home);
        // A new user starts on kilograms and INR.
        assertTrue(((CompoundButton) home.findViewById(R.id.rbKGS)).isChecked());
        assertEquals("INR", text(home, R.id.tvCurrencyCode));

        // Clicking the pounds button stores unit 2 in preferences at once, checked before any
        // server reply.
        home.findViewById(R.id.rbLBS).performClick();
        assertEquals(2, UserPreferences.getInstance().getUnitType());

        home.findViewById(R.id.tvCurrencyCode).performClick();
        Intent pick = Screens.nextStarted(home, 1000);
        assertEquals(SelectActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("showCurrency", false));
        // The picker is launched by hand from the recorded intent; typing USD should filter the
        // list until the United States row appears.
        Activity select = Screens.start(pick);
        ((EditText) select.findViewById(R.id.etSearch)).setText("USD");
        assertTrue(Screens.waitFor(() -> shows(select, "United States"), 30000));
        click(select, "United States");
        assertTrue(select.isFinishing());
        // Robolectric does not pass results between activities on its own, so the picker's result
        // code and intent are handed to home here.
        shadowOf(home).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("USD", text(home, R.id.tvCurrencyCode));
        assertEquals("USD", UserPreferences.getInstance().getCurrencyCode());

        // The server is polled through log-in replies for up to 30 seconds until currency_code
        // reads USD; unit_type is then checked in a fresh reply.
        assertTrue(Screens.waitFor(() -> serverUser(email, "Weigh2024").getJSONObject("data").getString("currency_code").equals("USD"), 30000));
        JSONObject held = serverUser(email, "Weigh2024").getJSONObject("data");
        assertEquals(2, held.getInt("unit_type"));
        // Idling 500 ms gives a late error dialog from either save time to appear before the
        // check.
        Screens.waitFor(() -> false, 500);
        assertFalse("a stored setting showed an error", dialogShowing());

        tap(home, R.id.nLogout);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.nextStarted(home, 1000).getComponent().getClassName());
        HomeActivity again = logIn(email, "Weigh2024");
        settings(again);
        // Both choices must still show after logging out and back in as the same user.
        assertTrue(((CompoundButton) again.findViewById(R.id.rbLBS)).isChecked());
        assertEquals("USD", text(again, R.id.tvCurrencyCode));
    }

    @Test
    public void contactUsAndAboutOpenTheirPages() throws Exception {
        HomeActivity home = logIn("asha.rao@example.com", "Weigh2024");
        settings(home);
        home.findViewById(R.id.tvContactus).performClick();
        Intent contact = Screens.nextStarted(home, 1000);
        assertEquals(WebActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("Contact us", contact.getStringExtra("title"));
        // Contact us and About us both open the web screen, distinguished by type 5 and 6 and by
        // title.
        assertEquals(5, contact.getIntExtra("type", 0));
        Activity page = Screens.start(contact);
        // The contact page URL ends with the stored user id; the URL is read from the web view's
        // shadow.
        assertEquals("https://staging.service.example/contact-us?id=" + UserPreferences.getInstance().getUserId(),
                shadowOf((WebView) page.findViewById(R.id.wvOAuth)).getLastLoadedUrl());

        // About opens by tapping the version label.
        home.findViewById(R.id.tvVersion).performClick();
        Intent about = Screens.nextStarted(home, 1000);
        assertEquals("About us", about.getStringExtra("title"));
        assertEquals(6, about.getIntExtra("type", 0));
        page = Screens.start(about);
        assertEquals("https://staging.service.example/about", shadowOf((WebView) page.findViewById(R.id.wvOAuth)).getLastLoadedUrl());
    }
}
