package com.zalvinia.inweigh;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * The start: runs the manifest's launcher activity under Robolectric (the phone here) against the replacement
 * server, follows the screens it opens, prints each screen's class and visible texts and saves a PNG of each, once it is
 * laid out, under target/screens/. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Screens.setUpPhone();
        // A phone has the framework and support classes loaded before an app starts; Robolectric loads them on first use, for
        // seconds. A throwaway screen loads them first, so that the splash, which moves on 3 s (real time) after its onCreate,
        // is laid out before it does.
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        int screen = 1;
        while (intent != null && screen <= 8) {
            Activity activity = Screens.start(intent);
            View decor = activity.getWindow().getDecorView();
            Screens.waitFor(() -> decor.getWidth() > 0, 5000);
            String name = String.format("%02d-%s", screen++, activity.getClass().getSimpleName());
            System.out.println("== " + activity.getClass().getName() + "  (" + Screens.save(activity, name) + ")");
            for (String text : Screens.texts(activity)) {
                System.out.println("   " + text);
            }
            intent = Screens.nextStarted(activity, 8000);
        }
    }
}
