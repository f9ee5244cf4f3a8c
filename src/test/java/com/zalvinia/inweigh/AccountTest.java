package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.home.HomeActivity;
import com.zalvinia.inweigh.view.user.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void logInOpensHomeAndTheNextStartGoesStraightHome() throws Exception {
        Intent next = Screens.nextStarted(Screens.start(launcher()), 20000);
        Activity login = Screens.start(next);
        type(login, R.id.etEmail, "asha.rao@example.com");
        type(login, R.id.etPassword, "Weigh2024");
        login.findViewById(R.id.btnLogin).performClick();
        Intent home = Screens.nextStarted(login, 30000);
        assertNotNull("log-in opened nothing", home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(UserPreferences.getInstance().isLoggedIn());
        assertEquals("Asha Rao", UserPreferences.getInstance().getUserName());
        Screens.start(home);

        Intent again = Screens.nextStarted(Screens.start(launcher()), 20000);
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
    }
}
