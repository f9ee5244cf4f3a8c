package com.zalvinia.inweigh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elmevo.servicelibrary.ApiClient;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.CustomInweighApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A request through ApiClient, over the application's own pinned HTTPS stack, to the replacement web service. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private static final String LOGIN = "https://staging.api.example/webservice/login";

    @Before
    public void setUp() {
        Screens.setUpPhone();
    }

    /** Records the one callback a request gets. */
    static class Reply implements ResponseListener {
        String kind;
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
        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomInweighApplication);

        Reply ok = login("Weigh2024");
        assertEquals(ok.body, "success", ok.kind);
        JSONObject data = new JSONObject(ok.body).getJSONObject("data");
        assertEquals("asha.rao@example.com", data.getString("email_id"));
        assertEquals("Asha Rao", data.getString("name"));

        Reply wrong = login("Wrong123");
        assertEquals(wrong.body, "failure", wrong.kind);
        assertEquals("Invalid email id or password", new JSONObject(wrong.body).getString("message"));
    }

    /** A cached reply to a request without params reaches the listener, and answers the same request offline. */
    @Test
    public void aCachedReplyToARequestWithoutParamsIsHandedOverAndServedOffline() throws Exception {
        String countries = "https://staging.api.example/webservice/location_details";
        final Reply online = new Reply();
        ApiClient.getInstance().request(countries, new HashMap<String, String>(), online, "Countries", true, "pull");
        assertTrue("no reply", Screens.waitFor(() -> online.kind != null, 30000));
        assertEquals(online.body, "success", online.kind);
        assertEquals(1, new JSONObject(online.body).getInt("success"));

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        Reply offline = new Reply();
        ApiClient.getInstance().request(countries, new HashMap<String, String>(), offline, "Countries", true, "pull");
        assertEquals("success", offline.kind);
        assertEquals(online.body, offline.body);
    }
}
