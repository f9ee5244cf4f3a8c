package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.user.LoginActivity;
import com.zalvinia.inweigh.view.user.SelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens: log in, sign up, forgot password, the chooser and the in-app pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        Screens.setUpPhone();
        UserPreferences.getInstance().clearPreferences();
    }

    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The text of the latest dialog that shows a message, waiting for it. */
    private static String dialogText() throws Exception {
        final String[] text = new String[1];
        Screens.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView tv = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.tv_msgText);
            return tv != null && (text[0] = tv.getText().toString()) != null;
        }, 30000);
        return text[0];
    }

    /** Taps the location field, searches in the picker it opens, picks the row and hands its result back. */
    private static void pick(Activity signup, int field, String search, String row) throws Exception {
        signup.findViewById(field).performClick();
        Intent request = Screens.nextStarted(signup, 5000);
        assertEquals(SelectActivity.class.getName(), request.getComponent().getClassName());
        Activity select = Screens.start(request);
        final RecyclerView list = (RecyclerView) select.findViewById(R.id.rvSelectList);
        assertTrue("no list", Screens.waitFor(() -> list.isShown() && list.getChildCount() > 0, 30000));
        type(select, R.id.etSearch, search);
        final View[] hit = new View[1];
        assertTrue(row + " not listed", Screens.waitFor(() -> {
            hit[0] = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tvSelectName);
                if (name != null && name.getText().toString().equals(row)) hit[0] = name;
            }
            // one row, its next (empty) page asked for and ended without the error screen
            return hit[0] != null && list.isShown() && list.getAdapter().getItemCount() == 1 && !list.hasPendingAdapterUpdates();
        }, 30000));
        ((View) hit[0].getParent()).performClick();
        assertTrue(select.isFinishing());
        shadowOf(signup).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(row, ((TextView) signup.findViewById(field)).getText().toString());
    }

    @Test
    public void signUpWithPickedPlacesThenLogIn() throws Exception {
        Activity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.tvSignup).performClick();
        Activity signup = Screens.start(Screens.nextStarted(login, 5000));
        String email = "j4.signup." + System.nanoTime() + "@example.com";
        type(signup, R.id.etName, "Ravi Kumar");
        type(signup, R.id.etPhone, "9123456780");
        type(signup, R.id.etEmail, email);
        type(signup, R.id.etPassword, "Bags2024");
        type(signup, R.id.etCPassword, "Bags2024");
        pick(signup, R.id.etCountry, "Ind", "India");
        pick(signup, R.id.etState, "Karna", "Karnataka");
        pick(signup, R.id.etCity, "Mys", "Mysuru");
        ((CheckBox) signup.findViewById(R.id.cbLegalDescription)).setChecked(true);
        signup.findViewById(R.id.btnSignup).performClick();
        assertEquals("Registration successful. Please log in with your email id and password.", dialogText());
        Intent next = Screens.nextStarted(signup, 10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        login = Screens.start(next);
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, "Bags2024");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(HomeActivity.class.getName(), Screens.nextStarted(login, 30000).getComponent().getClassName());
        assertEquals("Ravi Kumar", UserPreferences.getInstance().getUserName());
    }

    @Test
    public void logInOpensHomeAndTheNextStartGoesStraightHome() throws Exception {
        long t0=System.currentTimeMillis();
        Intent next = Screens.nextStarted(Screens.start(launcher()), 20000);
        System.out.println("T splash "+(System.currentTimeMillis()-t0));
        Activity login = Screens.start(next);
        type(login, R.id.etEmail, "asha.rao@example.com");
        type(login, R.id.etPassword, "Weigh2024");
        login.findViewById(R.id.btnLogin).performClick();
        Intent home = Screens.nextStarted(login, 30000);
        System.out.println("T login "+(System.currentTimeMillis()-t0));
        assertNotNull("log-in opened nothing", home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(UserPreferences.getInstance().isLoggedIn());
        assertEquals("Asha Rao", UserPreferences.getInstance().getUserName());
        Screens.start(home);
        System.out.println("T home "+(System.currentTimeMillis()-t0));

        Activity sp = Screens.start(launcher());
        System.out.println("T splash2 "+(System.currentTimeMillis()-t0));
        Intent again = Screens.nextStarted(sp, 20000);
        System.out.println("T again "+(System.currentTimeMillis()-t0));
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
    }
}
