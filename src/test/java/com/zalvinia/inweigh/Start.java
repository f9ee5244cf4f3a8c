package com.zalvinia.inweigh;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * The start: runs the manifest's launcher activity under Robolectric (the phone here) against the replacement
 * server, follows the screens it opens, prints each screen's class and visible texts and saves a PNG of each under
 * target/screens/. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Screens.setUpPhone();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        int screen = 1;
        while (intent != null && screen <= 8) {
            Activity activity = Screens.start(intent);
            Screens.waitFor(() -> false, 500);
            String name = String.format("%02d-%s", screen++, activity.getClass().getSimpleName());
            System.out.println("== " + activity.getClass().getName() + "  (" + Screens.save(activity, name) + ")");
            for (String text : Screens.texts(activity)) {
                System.out.println("   " + text);
            }
            intent = Screens.nextStarted(activity, 8000);
        }
    }
}
