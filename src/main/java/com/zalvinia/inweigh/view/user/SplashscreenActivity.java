/*
 * Runs at launch: it starts crash reporting, stores a push token when Play services are present,
 * and turns off the NetworkReceiver component. A background thread then writes an encrypted copy
 * of a bundled asset into the external cache and holds the splash for three seconds. After that it
 * opens HomeActivity for a logged-in user, or LoginActivity otherwise, using a shared-logo
 * transition where the platform allows it.
 */
package com.zalvinia.inweigh.view.user;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.elmevo.servicelibrary.NetworkReceiver;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.InweighBaseActivity;
import com.zalvinia.inweigh.view.home.HomeActivity;

import io.fabric.sdk.android.Fabric;

public class SplashscreenActivity extends InweighBaseActivity {

    private ImageView logoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics crashlytics = new Crashlytics();
        // Fabric is set up before the layout and the rest of the setup, so crashes that happen
        // there can be reported.
        Fabric.with(this, crashlytics);
        setContentView(R.layout.activity_splashscreen);
        trackScreen(getClass().getSimpleName());
        if (CommonUtils.getInstance().isGooglePlayServicesAvailable(this)) {
            if (UserPreferences.getInstance().getDeviceToken() != null &&
                    UserPreferences.getInstance().getDeviceToken().isEmpty()) {
                // The token comes from FirebaseInstanceId and is kept in UserPreferences for later
                // use.
                String token = FirebaseInstanceId.getInstance().getToken();
                UserPreferences.getInstance().setDeviceToken(token);
            }
        }
        // Disable the network receiver component while it is enabled or in its default state
        try {
            ComponentName receiver = new ComponentName(getApplicationContext(), NetworkReceiver.class);
            PackageManager pm = getPackageManager();
            int componentEnabledSetting = pm.getComponentEnabledSetting(receiver);
            if (componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                    componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                // DONT_KILL_APP keeps the running process alive while the component's state
                // changes.
                getPackageManager().setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logoView = findViewById(R.id.ivLogo);

        prepareAssets();
    }

    private void prepareAssets() {
        // The file work and the wait run off the main thread, so the splash keeps drawing
        // meanwhile.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // The asset is read, encrypted and written under a name from a string
                    // resource. getExternalCacheDir can return null when storage is unavailable,
                    // and the resulting exception is caught below.
                    CommonUtils.getInstance().writeEncryptedFile(getExternalCacheDir().getAbsolutePath() + "/"
                                    + getString(R.string.prepare_inweigh),
                            CommonUtils.getInstance().readAssetFile(SplashscreenActivity.this, getString(R.string.weigh_bag_js)));
                    // Holds the splash for three seconds after the file is written before moving
                    // on.
                    Thread.sleep(3000);
                    navigateNext();
                }catch(Exception e) {
                    e.printStackTrace();
                    // A failed preparation does not hold the app on the splash.
                    navigateNext();
                }
            }
        });
        thread.start();
    }

    /**
     * Called from the worker thread. The home branch starts its activity directly, while the login
     * branch moves to the UI thread because it builds a transition from a view.
     */
    private void navigateNext() {
        if (!UserPreferences.getInstance().isLoggedIn()) {
            navigateToLogin();
        } else {
            startActivity(new Intent(SplashscreenActivity.this, HomeActivity.class));
            finish();
        }
    }


    private void navigateToLogin() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
                    // Shared-element transitions need API 21 (Lollipop) or newer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The logo is paired with a transition name, and the destination must
                            // give its logo the same name for the animation to match.
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeSceneTransitionAnimation(SplashscreenActivity.this,
                                            new Pair<View, String>(logoView,
                                                    getString(R.string.transition_inweigh_logo)));
                            startActivity(intent, options.toBundle());
                        } catch (Exception e) {
                            // If building the transition throws, the login screen is started
                            // plainly and the splash is closed.
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        startActivity(intent);
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            startActivity(new Intent(SplashscreenActivity.this, LoginActivity.class));
            finish();
        }
    }

}
