package com.zalvinia.inweigh;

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
}
