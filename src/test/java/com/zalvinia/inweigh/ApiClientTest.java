/*
 * Sends live requests through the shared ApiClient singleton and checks what reaches a
 * ResponseListener. The cases are a login that succeeds and one that fails, and a reply that is
 * served again once every network is marked down. With no network at all, a fourth case checks how
 * three web-service clients handle a success reply that misses a field. The network tests wait
 * until the listener's first callback sets Reply.kind, so each request needs a fresh Reply.
 */
package com.zalvinia.inweigh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.HandlerRegistry;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomInweighApplication;
import com.zalvinia.inweigh.data.WebServiceClient;
import com.zalvinia.inweigh.service.ItineraryWebService;
import com.zalvinia.inweigh.service.WebServiceHandler;
import com.zalvinia.inweigh.view.user.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A request through ApiClient, over the application's own pinned HTTPS stack, to the replacement web service; and how the web-service clients take its reply. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Both login calls use this endpoint, and the second test also passes it to WebServiceClient
     * as the URL of a canned reply.
     */
    private static final String LOGIN = "https://staging.api.example/webservice/login";

    @Before
    public void setUp() {
        Screens.setUpPhone();
    }

    /** Records the one callback a request gets. */
    static class Reply implements ResponseListener {
        /**
         * Stays null until a callback runs, which is the condition login() and the cache test wait
         * on; it then holds "success", "failure" or "error".
         */
        String kind;
        /**
         * Holds the reply text for success and failure and the message for an error; the
         * assertions pass it as their failure message, so a broken run shows what the server said.
         */
        String body;

        @Override
        public void onSuccess(String url, HashMap<String, String> params, String response) {
            kind = "success";
            body = response;
        }

        @Override
        public void onFailure(String url, HashMap<String, String> params, String response, Boolean custom) {
            kind = "failure";
            body = response;
        }

        @Override
        public void onError(String url, String message) {
            kind = "error";
            body = message;
        }
    }

    /**
     * Starts from the device params CommonUtils builds for the application and adds the
     * credentials, so the two logins differ only in the password. The test fails with "no reply"
     * unless a callback arrives within 30000 ms.
     */
    private Reply login(String password) throws Exception {
        HashMap<String, String> params = CommonUtils.getInstance().getDeviceParams(RuntimeEnvironment.getApplication());
        params.put("email_id", "asha.rao@example.com");
        params.put("password", password);
        final Reply reply = new Reply();
        ApiClient.getInstance().request(LOGIN, params, reply, "Login", false, "pull");
        assertTrue("no reply", Screens.waitFor(() -> reply.kind != null, 30000));
        return reply;
    }

    @Test
    public void loginOfARegisteredUserSucceedsAndAWrongPasswordFailsWithTheServersMessage() throws Exception {
        // The request has to run under the app's own Application subclass rather than a default
        // one Robolectric could supply.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomInweighApplication);

        Reply ok = login("Weigh2024");
        assertEquals(ok.body, "success", ok.kind);
        // A success body is JSON whose "data" object echoes the account, while a failure body
        // carries the server's "message".
        JSONObject data = new JSONObject(ok.body).getJSONObject("data");
        assertEquals("asha.rao@example.com", data.getString("email_id"));
        assertEquals("Asha Rao", data.getString("name"));

        Reply wrong = login("Wrong123");
        assertEquals(wrong.body, "failure", wrong.kind);
        assertEquals("Invalid email id or password", new JSONObject(wrong.body).getString("message"));
    }

    /** A success reply lacking a field the client reads is reported as -1 by each web-service client, and its progress goes. */
    @Test
    public void aSuccessReplyLackingAFieldIsAnErrorAndTakesTheProgressDown() throws Exception {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each client is cast to HandlerRegistry below, so it must implement that as well as
        // ResponseListener. replies[i] pairs with clients[i] by index, as a URL then a body, so
        // the two arrays must stay in the same order.
        ResponseListener[] clients = {new WebServiceClient(screen), new WebServiceHandler(screen), new ItineraryWebService(screen)};
        String[][] replies = {
                {LOGIN, "{\"success\":1,\"message\":\"Login successful\"}"},
                {"https://staging.api.example/webservice/itinerary_details",
                        "{\"success\":1,\"data\":{\"classes\":[{\"class_id\":\"1\"}],\"flyer\":[{\"fly_id\":\"1\",\"fly_name\":\"Adult\"}]}}"},
                {"https://staging.service.example/webservice/itinerary/frequent_flyer", "{\"success\":1,\"data\":{\"frequent_flyers\":[{\"id\":\"7\"}]}}"}};
        // Collects the URLs whose progress stayed up instead of failing at once, so one run
        // reports every client that leaves it showing.
        List<String> leftShowing = new ArrayList<>();
        for (int i = 0; i < clients.length; i++) {
            // A new list for each client makes the singleton check below see only that client's
            // message codes.
            final List<Integer> codes = new ArrayList<>();
            ((HandlerRegistry) clients[i]).addHandler(new Handler(Looper.getMainLooper(), msg -> codes.add(msg.what)));
            // as the request shows its progress and CommonUtils hands the success reply on
            CommonUtils.getInstance().showProgress(screen);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            clients[i].onSuccess(replies[i][0], new HashMap<>(), replies[i][1]);
            // The clients post their messages to the main looper; idling runs them before codes is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(replies[i][0], Collections.singletonList(-1), codes);
            if (progress.isShowing()) {
                leftShowing.add(replies[i][0]);
            }
        }
        assertEquals(Collections.emptyList(), leftShowing);
    }

    /** A cached reply to a request without params reaches the listener, and answers the same request offline. */
    @Test
    public void aCachedReplyToARequestWithoutParamsIsHandedOverAndServedOffline() throws Exception {
        String countries = "https://staging.api.example/webservice/location_details";
        final Reply online = new Reply();
        // Both calls use the same URL, the same empty params and the same arguments, so the
        // offline call asks for exactly what the online one received.
        ApiClient.getInstance().request(countries, new HashMap<String, String>(), online, "Countries", true, "pull");
        assertTrue("no reply", Screens.waitFor(() -> online.kind != null, 30000));
        assertEquals(online.body, "success", online.kind);
        assertEquals(1, new JSONObject(online.body).getInt("success"));

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every NetworkInfo the manager reports as disconnected, so the client sees no
        // connection at all.
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        Reply offline = new Reply();
        ApiClient.getInstance().request(countries, new HashMap<String, String>(), offline, "Countries", true, "pull");
        // This call is not waited for: the reply must already be there when request() returns, so
        // the stored answer has to be delivered synchronously.
        assertEquals("success", offline.kind);
        assertEquals(online.body, offline.body);
    }
}
