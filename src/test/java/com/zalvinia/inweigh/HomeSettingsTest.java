package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.home.HomeFragment;
import com.zalvinia.inweigh.view.settings.SettingsFragment;
import com.zalvinia.inweigh.view.user.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Home, dashboard, settings, unit and currency, contact and about, run through the app's screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    @Before
    public void setUp() {
        Screens.setUpPhone();
    }

    /** Logs in through the log-in screen and returns the home screen it opens. */
    static HomeActivity logIn(String email, String password) throws Exception {
        Activity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Intent home = Screens.nextStarted(login, 30000);
        assertNotNull("log-in opened nothing", home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return Screens.start(home);
    }

    static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static void tap(HomeActivity home, int item) throws Exception {
        ((BottomNavigationView) home.findViewById(R.id.navigation)).findViewById(item).performClick();
        Screens.waitFor(() -> false, 200);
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
        ask.findViewById(R.id.btn_negative).performClick();
        assertTrue(UserPreferences.getInstance().isLoggedIn());

        UserPreferences.getInstance().setUnitType(2);
        tap(home, R.id.nLogout);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Intent next = Screens.nextStarted(home, 2000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(UserPreferences.getInstance().isLoggedIn());
        assertEquals("", UserPreferences.getInstance().getOauthToken());
        assertEquals(2, UserPreferences.getInstance().getUnitType());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent later = Screens.nextStarted(Screens.start(launch), 20000);
        assertEquals(LoginActivity.class.getName(), later.getComponent().getClassName());
    }
}
