package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.design.widget.BottomNavigationView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.elmevo.cache.FileCache;
import com.elmevo.config.EncryptedKeyStore;
import com.elmevo.config.Messages;
import com.elmevo.crash.CrashHandler;
import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.AppController;
import com.elmevo.servicelibrary.NetworkReceiver;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomInweighApplication;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.view.user.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session's end (the server's forced log-out, logging out), no connection, and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class J10Scratch {

    private static final String LOGIN = "https://staging.api.example/webservice/login";

    private Application app;

    @Before
    public void setUp() {
        Screens.setUpPhone();
        PushTest.freshPreferences();
        app = RuntimeEnvironment.getApplication();
        CustomInweighApplication.getInstance2().setSettingsChanged(false);
    }

    /** The bodies of the requests handed to Volley from now on. */
    private List<String> requestsSent() {
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        AppController.getInstance().getRequestQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    bodies.add(request.getUrl());
                }
            }
        });
        return bodies;
    }

    private void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Ends the process no more: System.exit throws instead, and the exits tried are recorded. */
    static class NoExit extends SecurityManager {
        final List<Integer> exits = Collections.synchronizedList(new ArrayList<Integer>());

        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            exits.add(status);
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void withTheCrashHandlerOnACrashIsWrittenUnderExternalStorageAndOfferedByMail() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        NoExit noExit = new NoExit();
        try {
            ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
            info.metaData.putBoolean("EnableCrashHandler", true);
            app.onCreate();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
            final Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); h.uncaughtException(t, e); });

            Thread worker = new Thread(() -> {
                throw new IllegalStateException("The scale sent no reading");
            });
            worker.start();
            worker.join();
            assertTrue("no crash dialog", Screens.waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing(), 10000));
            AlertDialog dialog = (AlertDialog) latestDialog();
            assertEquals(Messages.appCrashedMessage, shadowOf(dialog).getTitle().toString());
            assertEquals(Messages.reportPrompt, shadowOf(dialog).getMessage().toString());
            File report = new File(Environment.getExternalStorageDirectory(), "crash/log.txt");
            assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("The scale sent no reading"));

            final List<Throwable> ended = Collections.synchronizedList(new ArrayList<Throwable>());
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
            System.setSecurityManager(noExit);
            final Button sure = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Messages.sure, sure.getText().toString());
            sure.post(sure::performClick);
            assertTrue("the process was not ended", Screens.waitFor(() -> !noExit.exits.isEmpty(), 10000));
            Intent mail = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[]{"crash-reports@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(Messages.productCrashedSubject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(Uri.fromFile(report), mail.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
