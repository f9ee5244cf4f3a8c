/*
 * Runs the account screens on Robolectric, drives them through their views and checks the server's
 * replies, the screens they start and the stored login state. Each test starts from a phone set up
 * by Screens and from cleared preferences. Screens are chained by hand: Screens.nextStarted yields
 * the Intent a screen started, Screens.start opens it, and activity results are handed back with
 * receiveResult. The tests rely on log-in details and reply texts the server is expected to know,
 * and the sign-up test creates a fresh account on each run.
 */
package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.itineraries.WebActivity;
import com.zalvinia.inweigh.view.user.ForgotPassword;
import com.zalvinia.inweigh.view.user.LoginActivity;
import com.zalvinia.inweigh.view.user.SelectActivity;
import com.zalvinia.inweigh.view.user.SignupActivity;
import com.zalvinia.inweigh.view.user.UserRequestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens against the replacement web service: log in, sign up, forgot password, the chooser, the in-app pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        Screens.setUpPhone();
        // Clearing preferences logs out any earlier user, so the launch in the first test reaches
        // the log-in screen rather than home.
        UserPreferences.getInstance().clearPreferences();
    }

    private static Intent launcher() {
        // The app's launcher Intent, so the test starts whichever screen the manifest marks as the
        // entry point.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static Activity startLogin() throws Exception {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int layout) {
        CharSequence e = ((TextInputLayout) activity.findViewById(layout)).getError();
        // A cleared error comes back as null, which lets callers assert its absence with
        // assertNull.
        return e == null ? null : e.toString();
    }

    /** The message of the app's message dialog once it shows and the progress dialog (dismissed on its worker thread) has gone. */
    private static String dialogText(long timeoutMs) throws Exception {
        // A one-element array lets the lambda hand its last read back out.
        final String[] text = new String[1];
        Screens.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog that is still showing counts, so the text of an earlier, dismissed
            // dialog is not taken.
            TextView tv = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.tv_msgText);
            text[0] = tv == null ? null : tv.getText().toString();
            // True only once text is found and no other dialog is showing; while the progress
            // dialog is still up, the wait goes on.
            return text[0] != null && ShadowDialog.getShownDialogs().stream().noneMatch(x -> x != d && x.isShowing());
        }, timeoutMs);
        return text[0];
    }

    private static String screen(Intent intent) {
        // Compared with Class.getName(), since the component holds the fully qualified name.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Logs in on the given log-in screen and returns what it starts. */
    private static Intent logIn(Activity login, String email, String password) throws Exception {
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        return Screens.nextStarted(login, 30000);
    }

    /** Taps a location field of the sign-up screen, searches in the picker it opens, picks the row and hands the picker's result back. */
    private static void pick(Activity signup, int field, String search, String row) throws Exception {
        signup.findViewById(field).performClick();
        // Robolectric records started activities without running them, so the picker is started
        // from its Intent here.
        Intent request = Screens.nextStarted(signup, 5000);
        assertEquals(SelectActivity.class.getName(), screen(request));
        Activity select = Screens.start(request);
        final RecyclerView list = (RecyclerView) select.findViewById(R.id.rvSelectList);
        // Waits for the unfiltered list to fill before searching, so the search acts on loaded
        // rows.
        assertTrue("no list", Screens.waitFor(() -> list.isShown() && list.getChildCount() > 0, 30000));
        type(select, R.id.etSearch, search);
        final View[] hit = new View[1];
        assertTrue(row + " not found", Screens.waitFor(() -> {
            // Only a list filtered down to exactly one child counts as found.
            hit[0] = list.getChildCount() == 1 ? list.getChildAt(0) : null;
            // one row, and the empty next page that its layout asks for ends the list without the error screen
            return hit[0] != null && list.isShown() && list.getAdapter().getItemCount() == 1 && !list.hasPendingAdapterUpdates()
                    && ((TextView) hit[0].findViewById(R.id.tvSelectName)).getText().toString().equals(row);
        }, 30000));
        // Tapping the only row makes the picker finish with its result.
        hit[0].performClick();
        assertTrue(select.isFinishing());
        // The picker's result code and Intent are delivered by hand; without this step the sign-up
        // field would stay empty.
        shadowOf(signup).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(row, ((TextView) signup.findViewById(field)).getText().toString());
        assertNull("a picker opened again", shadowOf(signup).peekNextStartedActivity());
    }

    @Test
    public void logInOpensHomeAndTheNextStartGoesStraightHome() throws Exception {
        // The launch shows the first screen, which starts log-in within 20000 ms.
        Activity login = Screens.start(Screens.nextStarted(Screens.start(launcher()), 20000));
        Intent home = logIn(login, "asha.rao@example.com", "Weigh2024");
        assertEquals(HomeActivity.class.getName(), screen(home));
        // Log-in finishes itself once home starts.
        assertTrue(login.isFinishing());
        assertTrue(UserPreferences.getInstance().isLoggedIn());
        assertEquals("Asha Rao", UserPreferences.getInstance().getUserName());
        Screens.start(home);

        // A second launch, with the logged-in flag still stored, goes to home instead of log-in.
        assertEquals(HomeActivity.class.getName(), screen(Screens.nextStarted(Screens.start(launcher()), 20000)));
    }

    @Test
    public void logInFromATripNotificationHandsTheTripToHome() throws Exception {
        // as MessagingService starts it when nobody is logged in
        Intent push = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("travel_id", "1001").putExtra("route_type", "1").putExtra("user_id", "1").putExtra("from", "push_notification")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent home = logIn(Screens.start(push), "asha.rao@example.com", "Weigh2024");
        assertEquals(HomeActivity.class.getName(), screen(home));
        // Both trip extras reach home unchanged.
        assertEquals("1001", home.getStringExtra("travel_id"));
        assertEquals("1", home.getStringExtra("route_type"));
    }

    @Test
    public void logInChecksItsFieldsAndShowsTheServersRefusal() throws Exception {
        Activity login = startLogin();
        // With both fields empty, one tap sets both errors, because the screen checks both fields
        // before deciding.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.enter_email_id), error(login, R.id.tlEmail));
        assertEquals(login.getString(R.string.enter_pwd), error(login, R.id.tlPassword));

        // There is no dot after the @, which Patterns.EMAIL_ADDRESS rejects, so this tap sends
        // nothing either.
        type(login, R.id.etEmail, "asha.rao@example");
        type(login, R.id.etPassword, "Weigh2024");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.enter_valid_emailid), error(login, R.id.tlEmail));

        type(login, R.id.etEmail, "asha.rao@example.com");
        type(login, R.id.etPassword, "Wrong2024");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Invalid email id or password", dialogText(30000));
        // A refusal starts no screen, keeps log-in open and leaves the user logged out.
        assertNull(shadowOf(login).peekNextStartedActivity());
        // one request's progress and reply dialogs: the refused fields sent nothing
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertFalse(login.isFinishing());
        assertFalse(UserPreferences.getInstance().isLoggedIn());
    }

    @Test
    public void signUpWithPickedPlacesThenLogIn() throws Exception {
        Activity login = startLogin();
        login.findViewById(R.id.tvSignup).performClick();
        Activity signup = Screens.start(Screens.nextStarted(login, 5000));
        // nanoTime makes the address unique, so reruns against the same server do not get the
        // already-registered reply.
        String email = "j4.signup." + System.nanoTime() + "@example.com";
        type(signup, R.id.etName, "Ravi Kumar");
        type(signup, R.id.etPhone, "9123456780");
        type(signup, R.id.etEmail, email);
        type(signup, R.id.etPassword, "Bags2024");
        type(signup, R.id.etCPassword, "Bags2024");
        // Country, then state, then city: each search is a prefix, and the row picked is the full
        // name.
        pick(signup, R.id.etCountry, "Ind", "India");
        pick(signup, R.id.etState, "Karna", "Karnataka");
        pick(signup, R.id.etCity, "Mys", "Mysuru");
        ((CheckBox) signup.findViewById(R.id.cbLegalDescription)).setChecked(true);
        signup.findViewById(R.id.btnSignup).performClick();
        // Success shows this dialog and then starts log-in, which must accept the new account.
        assertEquals("Registration successful. Please log in with your email id and password.", dialogText(30000));
        Intent next = Screens.nextStarted(signup, 10000);
        assertEquals(LoginActivity.class.getName(), screen(next));

        assertEquals(HomeActivity.class.getName(), screen(logIn(Screens.start(next), email, "Bags2024")));
        // The stored name is the one given at sign-up, so the session belongs to the account just
        // created.
        assertEquals("Ravi Kumar", UserPreferences.getInstance().getUserName());
    }

    @Test
    public void signUpHintsThePasswordLengthNeedsTheTermsAndRefusesARegisteredEmail() throws Exception {
        Activity signup = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class));
        type(signup, R.id.etName, "Asha Rao");
        type(signup, R.id.etPhone, "9876543210");
        type(signup, R.id.etEmail, "asha.rao@example.com");
        // Five characters raise the length hint while typing, before any tap; the longer password
        // then clears it.
        type(signup, R.id.etPassword, "Weigh");
        assertEquals(signup.getString(R.string.msg_password_atleast_characters), error(signup, R.id.tlPassword));
        type(signup, R.id.etPassword, "Weigh2024");
        assertNull(error(signup, R.id.tlPassword));
        type(signup, R.id.etCPassword, "Weigh2024");
        signup.findViewById(R.id.btnSignup).performClick();
        // A short wait is enough because the terms check shows its dialog without sending a
        // request.
        assertEquals(signup.getString(R.string.msg_agree_terms_and_conditions), dialogText(1000));

        // Dismissed so that the next dialogText wait reads the server's reply and not this dialog.
        ShadowDialog.getLatestDialog().dismiss();
        ((CheckBox) signup.findViewById(R.id.cbLegalDescription)).setChecked(true);
        signup.findViewById(R.id.btnSignup).performClick();
        // The server refuses a registered address; the screen stays open and starts nothing.
        assertEquals("This email id is already registered", dialogText(30000));
        assertFalse(signup.isFinishing());
        assertNull(shadowOf(signup).peekNextStartedActivity());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPagesInAWebScreenThatBackLeaves() throws Exception {
        Activity signup = Screens.start(new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class));
        TextView legal = (TextView) signup.findViewById(R.id.cbLegalDescription);
        // The spans come in the order terms, then privacy, and the taps below rely on that order.
        ClickableSpan[] links = ((Spanned) legal.getText()).getSpans(0, legal.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Privacy is tapped first and only its URL extra is checked, since Robolectric does not
        // open the screen.
        links[1].onClick(legal);
        Intent privacy = shadowOf(signup).getNextStartedActivity();
        assertEquals("https://staging.vendor.example/privacy-policy", privacy.getStringExtra("oauth_url"));
        links[0].onClick(legal);
        Intent terms = shadowOf(signup).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), screen(terms));

        // The terms page is opened so the test can check the web view's loaded URL and the title.
        Activity web = Screens.start(terms);
        assertEquals("https://staging.vendor.example/terms-conditions",
                shadowOf((WebView) web.findViewById(R.id.wvOAuth)).getLastLoadedUrl());
        assertEquals(signup.getString(R.string.str_terms_and_conditions), ((TextView) web.findViewById(R.id.tvTitle)).getText().toString());
        // The screen's own back arrow closes it.
        web.findViewById(R.id.ivBack).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheLinkAndReturnsToLogIn() throws Exception {
        Activity login = startLogin();
        login.findViewById(R.id.tvForgotPassword).performClick();
        Intent next = Screens.nextStarted(login, 5000);
        assertEquals(ForgotPassword.class.getName(), screen(next));
        Activity forgot = Screens.start(next);

        // The contact link starts the web screen with its URL in the oauth_url extra.
        forgot.findViewById(R.id.tvContactus).performClick();
        Intent contact = shadowOf(forgot).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), screen(contact));
        assertEquals("https://staging.company.example/contact-us", contact.getStringExtra("oauth_url"));

        type(forgot, R.id.etEmail, "asha.rao@example.com");
        forgot.findViewById(R.id.btnReset).performClick();
        assertEquals("A link to reset your password has been sent to asha.rao@example.com", dialogText(30000));
        // After the success dialog, forgot-password starts log-in and finishes itself.
        assertEquals(LoginActivity.class.getName(), screen(Screens.nextStarted(forgot, 10000)));
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordOfAnUnknownEmailShowsTheServersMessage() throws Exception {
        Activity forgot = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ForgotPassword.class));
        type(forgot, R.id.etEmail, "nobody.here@example.com");
        forgot.findViewById(R.id.btnReset).performClick();
        assertEquals("No account is registered with this email id", dialogText(30000));
        // A failure empties the email field and starts nothing.
        assertEquals("", ((TextView) forgot.findViewById(R.id.etEmail)).getText().toString());
        assertNull(shadowOf(forgot).peekNextStartedActivity());
    }

    @Test
    public void chooserOpensLogInAndSignUp() throws Exception {
        Intent chooser = new Intent(RuntimeEnvironment.getApplication(), UserRequestActivity.class);
        Activity first = Screens.start(chooser);
        first.findViewById(R.id.btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), screen(shadowOf(first).getNextStartedActivity()));
        assertTrue(first.isFinishing());

        // A second instance is needed because the first has finished after starting log-in.
        Activity second = Screens.start(chooser);
        second.findViewById(R.id.btnSignup).performClick();
        Intent signup = shadowOf(second).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), screen(signup));
        // Opening the sign-up Intent shows that it resolves to a usable screen.
        assertNotNull(Screens.start(signup).findViewById(R.id.btnSignup));
    }
}
