/*
 * Checks that the manifest's launcher activity reaches LoginActivity, once on a normal phone and
 * once when external storage points where no folder can be made. Each test resets the phone with
 * Screens.setUpPhone, starts the launch intent and waits up to 20 s for the next activity.
 * Screens.nextStarted idles the main looper meanwhile, so the splash's delayed hand-off can run.
 */
package com.zalvinia.inweigh;

import android.app.Activity;
import android.content.Intent;

import com.zalvinia.inweigh.view.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The start: the manifest's launcher activity shows the splash and then opens the log-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheLoginScreen() throws Exception {
        Screens.setUpPhone();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Screens.start(launch);
        // 20 s leaves room for the splash's real-time delay and for Robolectric loading classes on
        // first use.
        Intent next = Screens.nextStarted(splash, 20000);
        assertNotNull("the splash opened nothing", next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The log-in screen must also start from the intent the splash built.
        Screens.start(next);
    }

    @Test
    public void withoutExternalStorageTheLauncherStillReachesTheLoginScreen() throws Exception {
        Screens.setUpPhone();
        // the storage's folder can't be made (a plain file stands where its parent should be)
        File file = File.createTempFile("storage", "");
        // createTempFile makes a real file, so a directory named "emulated" under it can never be
        // created.
        ShadowEnvironment.setExternalStorageDirectory(file.toPath().resolve("emulated"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Reaching LoginActivity here shows that failing to make the storage folder neither stops
        // nor crashes the start.
        Intent next = Screens.nextStarted(Screens.start(launch), 20000);
        assertNotNull("the splash opened nothing", next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
