/*
 * Robolectric tests of the session's end, of the app with no connection and of the crash report.
 * Each test runs Screens.setUpPhone first, so singletons and preferences start fresh and the
 * replacement server answers. Tests drive real activities by clicks. Screens.waitFor then idles
 * the main looper until what worker threads posted has run, and dialogs are read by view id.
 * Helpers here record the URLs Volley queues, switch every NetworkInfo between connected and
 * disconnected, and pick out dialogs shown from the main thread. The crash test swaps the default
 * uncaught-exception handler and the security manager and puts both back in its finally block.
 */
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
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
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
import org.robolectric.util.ReflectionHelpers;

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
public class SessionTest {

    /**
     * The log-in endpoint on the replacement server. The offline tests find the kept request's
     * params file under this URL in FileCache's stack, and the network test compares the queued
     * URLs against it.
     */
    private static final String LOGIN = "https://staging.api.example/webservice/login";

    /**
     * Set in each setUp from RuntimeEnvironment, after setUpPhone has reset the singletons that
     * held the previous run's application.
     */
    private Application app;

    @Before
    public void setUp() {
        // Must come first: it points CustomInweighApplication's static instance at this run's
        // application, so getApplicationInstance on the next line reaches the right object.
        Screens.setUpPhone();
        app = RuntimeEnvironment.getApplication();
        CustomInweighApplication.getApplicationInstance().setLogoutAlertShown(false);
    }

    /** The URLs of the requests handed to Volley from now on. */
    private List<String> requestsSent() {
        // Synchronized because the listener runs on whatever thread queues a request, while the
        // test thread reads the list.
        final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
        // Only requests queued after this call are seen, so tests call it before the action they
        // check. Counting only REQUEST_QUEUED records each request once, though Volley reports
        // later events for it too.
        AppController.getInstance().getRequestQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    urls.add(request.getUrl());
                }
            }
        });
        // The live list is returned, so it keeps growing as requests are queued.
        return urls;
    }

    private void network(boolean on) {
        // Every NetworkInfo the shadow ConnectivityManager lists gets the same state, so any of
        // them the app checks reads as on or off.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The latest dialog the main thread showed (the app shows its progress dialog from a worker thread: not that one). */
    private static Dialog shownOnMain() {
        // Dialog builds its mHandler on the thread that constructs it, so a dialog made on a
        // worker has that worker's looper. The list is walked newest first. With [alert (main),
        // progress (worker)], index 1 is skipped and index 0 is returned. Null if no dialog
        // matches.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Handler handler = ReflectionHelpers.getField(shown.get(i), "mHandler");
            if (handler.getLooper() == Looper.getMainLooper()) return shown.get(i);
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        // The view must exist in the dialog and be a TextView; otherwise a NullPointerException or
        // ClassCastException fails the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aStaleSessionShowsTheLogoutAlertAndOkClearsTheSessionAndOpensLogIn() throws Exception {
        Activity home = Screens.start(PushTest.logIn(new Intent(app, LoginActivity.class)));
        // The device token and unit type are set so the asserts after log-out can show they
        // survive it while the OAuth token does not.
        UserPreferences.getInstance().setDeviceToken("device-token-51d0");
        UserPreferences.getInstance().setUnitType(2);
        // A token the test expects the replacement server to reject, so the next request ends the
        // session.
        UserPreferences.getInstance().setOauthToken("session-the-server-ended");
        // Precondition: no key is saved, so the forced log-out runs with the key store empty.
        assertNull("an encryption key is saved already", EncryptedKeyStore.getInstance().getKey());

        // The click sends a request. The alert comes from the reply, which is handled on the main
        // looper only while waitFor idles it.
        home.findViewById(R.id.llImportDetails).performClick();
        // shownOnMain is used rather than the latest dialog, because the app's progress dialog,
        // made on a worker, may be newer than the alert.
        assertTrue("no log-out alert", Screens.waitFor(() -> shownOnMain() != null, 30000));
        Dialog alert = shownOnMain();
        assertEquals(app.getString(R.string.str_logout_alert), text(alert, R.id.tv_title));
        assertEquals("Your session has expired. Please log in again.", text(alert, R.id.tv_message));

        alert.findViewById(R.id.btn_positive).performClick();
        Intent login = Screens.nextStarted(home, 5000);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Only the two flags are masked in, so other flags on the intent don't matter. Both must
        // be set, so the log-in screen starts a new task with the old screens cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(UserPreferences.getInstance().isLoggedIn());
        assertEquals("", UserPreferences.getInstance().getOauthToken());
        assertEquals("device-token-51d0", UserPreferences.getInstance().getDeviceToken());
        assertEquals(2, UserPreferences.getInstance().getUnitType());
        // The log-in screen must also open on the cleared session.
        Screens.start(login);
    }

    /** The app's alert shown twice at once: each one's buttons run its own listeners. */
    @Test
    public void twoAlertsOnScreenAtOnceEachRunTheirOwnButtons() throws Exception {
        Activity login = Screens.start(new Intent(app, LoginActivity.class));
        List<String> clicked = new ArrayList<>();
        CommonUtils.getInstance().showAlertDialog(login, "First", "The first alert", "OK", v -> clicked.add("first OK"),
                "Cancel", v -> clicked.add("first Cancel"));
        // Taken right after the first call, while the latest dialog is still the first one.
        Dialog first = latestDialog();
        CommonUtils.getInstance().showAlertDialog(login, "Second", "The second alert", "OK", v -> clicked.add("second OK"),
                "Cancel", v -> clicked.add("second Cancel"));
        Dialog second = latestDialog();
        assertEquals("First", text(first, R.id.tv_title));
        assertEquals("Second", text(second, R.id.tv_title));

        // OK on the first dialog and Cancel on the second. The expected list shows that each click
        // ran the listener given with that dialog, and nothing else.
        first.findViewById(R.id.btn_positive).performClick();
        second.findViewById(R.id.btn_negative).performClick();
        assertEquals(Arrays.asList("first OK", "second Cancel"), clicked);
    }

    /** The log-out tab: confirms, then opens log-in; the encryption key survives it, and no key saved yet is no crash. */
    @Test
    public void loggingOutKeepsTheEncryptionKeyAndWorksWithNoneSavedYet() throws Exception {
        // Runs twice: with no key saved, then with a 16-byte key. The log-out must leave the store
        // as it was. For null, assertArrayEquals(null, null) passes.
        for (byte[] key : new byte[][]{null, "0123456789abcdef".getBytes(StandardCharsets.US_ASCII)}) {
            Activity home = Screens.start(PushTest.logIn(new Intent(app, LoginActivity.class)));
            // Saved after log-in, so the key is in place when the log-out runs.
            if (key != null) EncryptedKeyStore.getInstance().saveKey(key);
            ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.nLogout);
            // Read without waiting: the test expects the confirm dialog to be showing once
            // setSelectedItemId returns.
            Dialog confirm = shownOnMain();
            assertEquals(app.getString(R.string.msg_logout), text(confirm, R.id.tv_message));
            confirm.findViewById(R.id.btn_positive).performClick();
            Intent login = Screens.nextStarted(home, 5000);
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            assertFalse(UserPreferences.getInstance().isLoggedIn());
            assertArrayEquals(key, EncryptedKeyStore.getInstance().getKey());
        }
    }

    @Test
    public void withTheNetworkOffLoggingInSendsNothingAndSaysSoThenWorksWhenItIsBack() throws Exception {
        // Registered before the screen starts, so any request the log-in screen queues, even while
        // starting, is recorded.
        List<String> sent = requestsSent();
        Activity login = Screens.start(new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.etEmail)).setText("asha.rao@example.com");
        ((EditText) login.findViewById(R.id.etPassword)).setText("Weigh2024");

        network(false);
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue("no message", Screens.waitFor(() -> shownOnMain() != null, 10000));
        // An empty list here shows the app checked the connection before queueing anything.
        assertEquals(app.getString(R.string.no_connection), text(shownOnMain(), R.id.tv_msgText));
        assertTrue(sent.toString(), sent.isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());

        network(true);
        login.findViewById(R.id.btnLogin).performClick();
        Intent home = Screens.nextStarted(login, 30000);
        assertNotNull("no log-in once the network is back", home);
        // Exactly one URL: the second click queued the log-in request, and the first click queued
        // nothing even later.
        assertEquals(Arrays.asList(LOGIN), sent);
    }

    /** Records every callback a request gets. */
    static class Calls implements ResponseListener {
        /**
         * Kept in arrival order. The tests compare it with exact lists, so an extra or missing
         * callback fails them.
         */
        final List<String> got = new ArrayList<>();

        @Override
        public void onSuccess(String url, HashMap<String, String> params, String response) {
            got.add("success");
        }

        @Override
        public void onFailure(String url, HashMap<String, String> params, String response, Boolean custom) {
            // The response is included so the expected list can name the failure's body.
            got.add("failure " + response);
        }

        @Override
        public void onError(String url, String message) {
            got.add("error " + message);
        }
    }

    /** The library's offline stack: a "push" request made offline is answered once, kept, and replayed by NetworkReceiver. */
    @Test
    public void anOfflinePushRequestIsAnsweredOnceKeptAndReplayedWhenTheNetworkIsBack() throws Exception {
        // Starts from the device params so the kept map can be compared with exactly what was
        // sent.
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(app);
        params.put("email_id", "asha.rao@example.com");
        params.put("password", "Weigh2024");
        network(false);
        Calls calls = new Calls();
        // The last argument "push" is the mode under which the library keeps an offline request
        // for replay.
        ApiClient.getInstance().request(LOGIN, params, calls, "Login", false, "push");
        // Asserted right after the call without waiting: the offline answer arrives at once,
        // exactly once, as an error carrying Messages.offlineSyncMessage.
        assertEquals(Arrays.asList("error " + Messages.offlineSyncMessage), calls.got);
        String stack = FileCache.getInstance().getStackPath();
        assertNotNull("nothing kept", stack);
        // The stack file maps each URL to the path of a file that holds that request's params.
        String paramsFile = FileCache.getInstance().readMap(stack).get(LOGIN);
        assertEquals(params, FileCache.getInstance().readMap(paramsFile));

        network(true);
        // Delivers the connectivity broadcast directly, as the system would. The replay runs off
        // the main thread and reports each outcome as a toast of "Ok-->" or "False-->" plus
        // detail.
        new NetworkReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("not replayed", Screens.waitFor(() -> ("Ok-->" + LOGIN).equals(ShadowToast.getTextOfLatestToast()), 30000));
        // After a successful replay the stack entry is removed and its params file is deleted.
        assertTrue(FileCache.getInstance().readMap(stack).isEmpty());
        assertFalse(new File(paramsFile).exists());
    }

    /** Two requests kept offline: the one the server takes leaves the stack, the one it refuses stays kept for later. */
    @Test
    public void aReplayedRequestThatSucceedsLeavesTheOtherKeptRequestsOnTheStack() throws Exception {
        String forgot = "https://staging.api.example/webservice/forgot_password";
        HashMap<String, String> login = CommonUtils.getInstance().getDeviceParams(app);
        login.put("email_id", "asha.rao@example.com");
        login.put("password", "Weigh2024");
        HashMap<String, String> reset = CommonUtils.getInstance().getDeviceParams(app);
        reset.put("email_id", "nobody@example.com");
        network(false);
        ApiClient.getInstance().request(LOGIN, login, new Calls(), "Login", false, "push");
        ApiClient.getInstance().request(forgot, reset, new Calls(), "Forgot", false, "push");
        String stack = FileCache.getInstance().getStackPath();
        // Two entries, one per URL, each with its own params file.
        assertEquals(2, FileCache.getInstance().readMap(stack).size());
        String resetFile = FileCache.getInstance().readMap(stack).get(forgot);

        network(true);
        new NetworkReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // showedToast checks every toast shown, so the two replies may arrive in either order. The
        // failure toast carries the server's message.
        assertTrue("not replayed", Screens.waitFor(() -> ShadowToast.showedToast("Ok-->" + LOGIN)
                && ShadowToast.showedToast("False-->No account is registered with this email id"), 30000));
        // Only the refused request is left, still pointing at the same params file, whose contents
        // are unchanged.
        assertEquals(Collections.singletonMap(forgot, resetFile), FileCache.getInstance().readMap(stack));
        assertEquals(reset, FileCache.getInstance().readMap(resetFile));
    }

    /** Ends the process no more: System.exit throws instead, and the exits tried are recorded. */
    static class NoExit extends SecurityManager {
        /**
         * Synchronized because checkExit runs on the thread that calls System.exit, while the test
         * thread polls the list.
         */
        final List<Integer> exits = Collections.synchronizedList(new ArrayList<Integer>());

        /**
         * Both checkPermission overrides allow everything else, so installing this manager changes
         * nothing but exit. That includes removing it again in the finally block.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            exits.add(status);
            // Throwing makes System.exit throw instead of halting the JVM. The exception ends only
            // the calling thread and reaches the no-op default handler set before.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void withTheCrashHandlerOnACrashIsWrittenUnderExternalStorageAndOfferedByMail() throws Exception {
        // Mounted so the crash handler has external storage to write its report to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        NoExit noExit = new NoExit();
        try {
            // The EnableCrashHandler flag goes into the package's metadata. onCreate is run again
            // so it reads the flag and installs CrashHandler as the default handler.
            ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
            info.metaData.putBoolean("EnableCrashHandler", true);
            app.onCreate();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

            Screens.start(new Intent(app, LoginActivity.class));
            // The worker's uncaught exception reaches CrashHandler on the worker itself. join
            // waits until the handler has returned.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("The scale sent no reading");
            });
            worker.start();
            worker.join();
            // The crash dialog reaches the main looper as posted work, so the test waits while
            // idling it.
            assertTrue("no crash dialog", Screens.waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing(), 10000));
            AlertDialog dialog = (AlertDialog) latestDialog();
            assertEquals(Messages.appCrashedMessage, shadowOf(dialog).getTitle().toString());
            assertEquals(Messages.reportPrompt, shadowOf(dialog).getMessage().toString());
            // The report is expected at crash/log.txt under the external storage directory.
            File report = new File(Environment.getExternalStorageDirectory(), "crash/log.txt");
            assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("The scale sent no reading"));

            // Sure mails the report and ends the process; here the refused exit ends the reporter thread alone.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
            System.setSecurityManager(noExit);
            final Button sure = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Messages.sure, sure.getText().toString());
            // The click is posted, so it runs while waitFor idles the main looper.
            sure.post(sure::performClick);
            // A recorded exit means the reporter reached its last step, after the mail was
            // started.
            assertTrue("the process was not ended", Screens.waitFor(() -> !noExit.exits.isEmpty(), 10000));
            Intent mail = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[]{"crash-reports@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(Messages.productCrashedSubject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
            // On this SDK a file URI may not leave the app (FileUriExposedException): the report goes in the body.
            assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("The scale sent no reading"));
            // ShadowProcess records the kill rather than ending the JVM.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            // The security manager is cleared first; the empty checkPermission lets this call
            // pass. Then the original default handler is restored, so later tests see their usual
            // setup.
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
