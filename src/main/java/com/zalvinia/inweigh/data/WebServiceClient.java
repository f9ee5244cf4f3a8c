/*
 * Turns numeric request codes into HTTP calls and turns the replies into numbered notifications
 * for whatever handlers are registered through the inherited registry. dispatch picks an endpoint
 * and posts one of three send helpers onto a private worker thread. Each helper passes this object
 * as the response listener, so results come back through onSuccess, onFailure or onError.
 * onSuccess parses the JSON body, stores login data in user preferences, and builds model lists
 * for the profile, selection and device screens before notifying. Every reply path then closes the
 * shared progress indicator, which onSuccess does only when the request parameters allow it.
 */
package com.zalvinia.inweigh.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.elmevo.servicelibrary.HandlerRegistry;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.common.UserPreferences;
import com.zalvinia.inweigh.model.Airport;
import com.zalvinia.inweigh.model.PairedDevice;
import com.zalvinia.inweigh.model.ProfileData;
import com.zalvinia.inweigh.view.user.SelectActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps request codes to endpoint calls and maps each response, by its URL, to a notification code
 * for registered handlers. The pairs are login 1/2, forgot password 4/5, register 7/8, show
 * profile 10/11, update profile 13 for both outcomes, change password 17/16, selection lists
 * 20/19, device list 22/23, suggestion 27/25, and -1 for errors.
 */
public class WebServiceClient extends HandlerRegistry implements ResponseListener {
    /**
     * Bound to the worker thread's looper, so posted requests run one at a time in the order
     * dispatch posts them, off the caller's thread.
     */
    private Handler handler;
    /**
     * Used to hide the keyboard, to read string resources for fallback messages, and passed to
     * every request call.
     */
    private Context context;


    private final String className = WebServiceClient.class.getName();

    /**
     * Starts a dedicated worker thread once per instance, so the client can accept dispatches as
     * soon as it is built.
     */
    public WebServiceClient(Context context) {
        this.context = context;
        // The thread must be started before getLooper is called, or the Handler would have no
        // looper to bind to.
        HandlerThread thread = new HandlerThread("Work Handler");
        thread.start();
        handler = new Handler(thread.getLooper());

    }

    /**
     * Posts the web service call matching the request code to the worker thread.
     * Returns false for an unknown request code.
     */
    public boolean dispatch(int requestType, HashMap<String, String> param, Object data) {
        // Selection-list requests (code 18) leave the keyboard open, presumably so a user typing a
        // search query can keep typing; every other code hides it first.
        if (requestType != 18)
            CommonUtils.getInstance().hideKeyboardFromFocus(context);
        // Each case only posts work and breaks, so true means the request was queued, not that it
        // succeeded; the outcome arrives later through the listener methods.
        switch (requestType) {
            case 0:
                sendRequest(true, "https://staging.api.example/webservice/login", param, "Login");
                break;
            case 3:
                sendRequestFlagged(true, "https://staging.api.example/webservice/forgot_password", param, "FogrotPassword", false);
                break;
            case 6:
                sendRequestFlagged(true, "https://staging.api.example/webservice/register", param, "Signup", false);
                break;
            case 9:
                sendRequest(false, "https://staging.api.example/webservice/show_profile", param, "Show profile");
                break;
            case 12:
                // A non-null payload is cast to ProfileData and sent through the call that carries
                // profile data; with no payload, the same endpoint goes through the queued call
                // with resetCache false.
                if (data != null)
                    sendRequestWithData(true, "https://staging.api.example/webservice/update_profile", param, (ProfileData) data, "Edit profile");
                else
                    sendRequestFlagged(true, "https://staging.api.example/webservice/update_profile", param, "Edit profile", false);

                break;
            case 18:
                // The payload must be a SelectType here; COUNTRY, STATE and CITY share one
                // endpoint, and the type they ask for rides in param. Any other type falls through
                // without posting a request, yet dispatch still returns true.
                SelectActivity.SelectType selectType = (SelectActivity.SelectType) data;
                if (selectType == SelectActivity.SelectType.COUNTRY || selectType == SelectActivity.SelectType.STATE || selectType == SelectActivity.SelectType.CITY) {
                    sendRequest(false, "https://staging.api.example/webservice/location_details", param, "Selection List");
                } else if (selectType == SelectActivity.SelectType.AIRPORT) {
                    sendRequest(false, "https://staging.api.example/webservice/airport_list", param, "Airport Selection List");
                } else if (selectType == SelectActivity.SelectType.AIRLINE) {
                    sendRequest(false, "https://staging.api.example/webservice/airline_list", param, "Airline Selection List");
                }
                break;
            case 15:
                sendRequestFlagged(true, "https://staging.api.example/webservice/change_password", param, "Change Password", false);
                break;

            case 21:
                // The progress indicator depends on the caller: a null param yields false, and a
                // param whose "is_progressbar_require" value is "true" yields true.
                sendRequest(param != null && param.get("is_progressbar_require").equals("true"), "https://staging.api.example/webservice/paired_device/list", param, "DeviceList");
                break;

            case 24:
                sendRequest(false, "https://staging.api.example/webservice/user_suggestion", param, "user suggestion");
                break;
            // Unknown codes post nothing, and the keyboard may already have been hidden above.
            default:
                return false;
        }
        return true;
    }


    /**
     * Sends through sendServiceRequestAsync on the worker thread; the tag travels with the
     * request, and this client receives the result.
     */
    private void sendRequest(final boolean isProgressRequired, final String url, final HashMap<String, String> requestData, final String tag) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                CommonUtils.getInstance().sendServiceRequestAsync(context, isProgressRequired, url, requestData, tag, WebServiceClient.this);
            }
        });
    }

    /**
     * Like sendRequest but uses queueServiceRequest, which also takes a resetCache flag; every
     * caller in dispatch passes false.
     */
    private void sendRequestFlagged(final boolean isProgressRequired, final String url, final HashMap<String, String> requestData, final String tag, final boolean resetCache) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.getInstance().queueServiceRequest(context, isProgressRequired, url, requestData, tag, WebServiceClient.this, resetCache);
            }
        });
    }

    /**
     * The only path that forwards a ProfileData object, through sendVolleyRequest, used only when
     * an update_profile dispatch carries a payload.
     */
    private void sendRequestWithData(final boolean isProgressRequired, final String url, final HashMap<String, String> requestData, final ProfileData profileData, final String tag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.getInstance().sendVolleyRequest(context, isProgressRequired, url, requestData, tag, WebServiceClient.this, profileData);
            }
        });
    }


    @Override
    public void onSuccess(String url, HashMap<String, String> requestParam, String response) {
        try {
            // The query string is removed so the URL equals one of the bare endpoint strings
            // below; for example, "…/login?x=1" becomes "…/login".
            if (url.contains("?"))
                url = url.substring(0, url.indexOf('?'));
            // A body that is not a JSON object throws here and is reported by the catch as code
            // -1, before any handler is notified.
            JSONObject jsonObject = new JSONObject(response);
            switch (url) {
                case "https://staging.api.example/webservice/forgot_password":
                    notifyHandlers(4, 0, 0, jsonObject.optString("message", context.getString(R.string.msg_email_sent)));
                    break;
                case "https://staging.api.example/webservice/login":
                    // Reads the nested "data" object, so this case needs the login reply to wrap
                    // the user fields inside it.
                    JSONObject loginObject = jsonObject.getJSONObject("data");
                    // The user id arrives as a string and is parsed to int, so a non-numeric value
                    // throws and ends in the -1 error path, leaving any earlier preference writes
                    // in place.
                    UserPreferences.getInstance().setUserId(Integer.parseInt(loginObject.getString("user_id")));
                    UserPreferences.getInstance().setEmailId(loginObject.getString("email_id"));
                    UserPreferences.getInstance().setUserPic(loginObject.getString("user_pic"));
                    UserPreferences.getInstance().setLastLogin(loginObject.getString("last_login"));
                    UserPreferences.getInstance().setOauthToken(loginObject.getString("oauth_token"));
                    UserPreferences.getInstance().setUserName(loginObject.getString("name"));
                    UserPreferences.getInstance().setBluetoothId(loginObject.getString("bluetooth_id"));
                    UserPreferences.getInstance().setBluetoothAddress(loginObject.getString("bluetooth_address"));
                    UserPreferences.getInstance().setBluetoothBatteryPercentage(loginObject.getString("bluetooth_percentage"));
                    // Only these three fields are optional, and they default to unit type 1,
                    // currency "USD" and an empty acceptance email; all the other fields must be
                    // present or getString throws.
                    UserPreferences.getInstance().setUnitType(loginObject.optInt("unit_type", 1));
                    UserPreferences.getInstance().setCurrencyCode(loginObject.optString("currency_code", "USD"));
                    UserPreferences.getInstance().setUserAcceptanceEmailId(loginObject.optString("user_acceptance_mail_id", ""));
                    // Handlers are notified only after every preference is written, so a listener
                    // reacting to code 1 can read the stored session values.
                    notifyHandlers(1, 0, 0, "Login Success");
                    break;
                case "https://staging.api.example/webservice/register":
                    notifyHandlers(7, 0, 0, jsonObject.optString("message", context.getString(R.string.msg_registration_done)));
                    break;
                case "https://staging.api.example/webservice/show_profile":
                    // A missing "data" key reports the generic server-error text under the profile
                    // failure code 11, not as an exception.
                    if (!jsonObject.has("data") || jsonObject.getJSONObject("data") == null) {
                        notifyHandlers(11, 0, 0, context.getString(R.string.unexpected_error_from_server));

                    } else {
                        JSONObject object = jsonObject.getJSONObject("data");
                        // Receivers depend on this fixed order: 0 name, 1 phone, 2 email, 3
                        // country name, 4 state name, 5 city name, 6 picture, 7 country id, 8
                        // state id, 9 city id, 10 gender. The device list is appended as element
                        // 11.
                        List<Object> profile = new ArrayList<>();
                        profile.add(object.getString("name"));
                        profile.add(object.getString("phone"));
                        profile.add(object.getString("email-id"));
                        profile.add(object.getString("country_name"));
                        profile.add(object.optString("state_name", ""));
                        profile.add(object.optString("city_name", ""));
                        profile.add(object.getString("user_pic"));
                        profile.add(object.getString("country_id"));
                        profile.add(object.optString("state_id", ""));
                        profile.add(object.optString("city_id", ""));
                        profile.add(object.getString("gender"));

                        // An absent or empty "paired_device_list" still yields an empty list at
                        // index 11, so the profile list always has 12 elements.
                        List<PairedDevice> pairedDevices = new ArrayList<>();
                        if (object.has("paired_device_list") && object.getJSONArray("paired_device_list").length() > 0) {
                            for (int i = 0; i < object.getJSONArray("paired_device_list").length(); i++) {
                                JSONObject deviceObject = object.getJSONArray("paired_device_list").getJSONObject(i);
                                PairedDevice pairedDevice = new PairedDevice();
                                pairedDevice.setId(deviceObject.getString("id"));
                                pairedDevice.setName(deviceObject.getString("name"));
                                pairedDevice.setLastPaired(deviceObject.getString("last_paired"));
                                pairedDevice.setBatteryPercentage(deviceObject.getString("battery_percentage"));
                                pairedDevice.setStatus(deviceObject.getString("status"));
                                // Every device parsed from the server is marked with source "2",
                                // as in the device-list case below.
                                pairedDevice.setDeviceSource("2");
                                pairedDevice.setBluetoothAddress(deviceObject.getString("bluetooth_address"));
                                pairedDevice.setCurrentDevice(deviceObject.optString("current_device", ""));
                                pairedDevices.add(pairedDevice);
                            }
                        }
                        // The device list is added last, after the ten string fields, to keep the
                        // index layout above intact.
                        profile.add(pairedDevices);
                        notifyHandlers(10, 0, 0, profile);
                    }
                    break;
                case "https://staging.api.example/webservice/update_profile":
                    notifyHandlers(13, 0, 0, jsonObject.optString("message", context.getString(R.string.msg_updated)));
                    break;
                case "https://staging.api.example/webservice/location_details":
                    // An absent or empty array reports "result not found" under 19, so the caller
                    // can tell no matches from a server error.
                    if (!jsonObject.has("data") || jsonObject.getJSONArray("data").length() <= 0) {
                        notifyHandlers(19, 0, 0, context.getString(R.string.result_not_found));

                    } else {
                        JSONArray array = jsonObject.getJSONArray("data");
                        List<Airport> airports = new ArrayList<>();
                        List<Object> results = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Airport airport = new Airport();
                            airport.setId(object.getString("id"));
                            airport.setName(object.getString("name"));
                            // "show_currency" must be present in the request parameters or get
                            // returns null and the call throws. When it is "true", each entry's
                            // code field holds its currency code instead of staying unset.
                            if (requestParam.get("show_currency").equals("true"))
                                airport.setCode(object.optString("currency_code", ""));
                            airports.add(airport);
                        }
                        results.add(airports);
                        // The result pairs the list with whether the request was a query: element
                        // 0 is the list, element 1 the Boolean. "is_querying" must be in the
                        // request parameters.
                        results.add(Boolean.valueOf(requestParam.get("is_querying").equals("true")));
                        notifyHandlers(20, 0, 0, results);
                    }
                    break;
                case "https://staging.api.example/webservice/change_password":
                    notifyHandlers(17, 0, 0, jsonObject.optString("message", context.getString(R.string.msg_updated)));
                    break;
                case "https://staging.api.example/webservice/airport_list":
                    // Unlike location_details, only a missing "data" key fails here; an empty
                    // array is sent under 20 as an empty list.
                    if (!jsonObject.has("data")) {
                        notifyHandlers(19, 0, 0, context.getString(R.string.unexpected_error_from_server));

                    } else {
                        JSONArray array = jsonObject.getJSONArray("data");
                        List<Airport> airports = new ArrayList<>();
                        List<Object> results = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Airport airport = new Airport();
                            airport.setId(object.getString("id"));
                            airport.setName(object.getString("name"));
                            airport.setLocation(object.getString("location"));
                            airport.setCode(object.getString("code"));
                            airports.add(airport);
                        }

                        results.add(airports);
                        results.add(Boolean.valueOf(requestParam.get("is_querying").equals("true")));
                        notifyHandlers(20, 0, 0, results);
                    }
                    break;

                case "https://staging.api.example/webservice/airline_list":
                    // Same shape as the airport branch but without "location"; the entries reuse
                    // the Airport model, with the airline code in its code field.
                    if (!jsonObject.has("data")) {
                        notifyHandlers(19, 0, 0, context.getString(R.string.unexpected_error_from_server));

                    } else {
                        JSONArray array = jsonObject.getJSONArray("data");
                        List<Airport> airports = new ArrayList<>();
                        List<Object> results = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Airport airport = new Airport();
                            airport.setId(object.getString("id"));
                            airport.setName(object.getString("name"));
                            airport.setCode(object.getString("code"));
                            airports.add(airport);
                        }
                        results.add(airports);
                        results.add(Boolean.valueOf(requestParam.get("is_querying").equals("true")));
                        notifyHandlers(20, 0, 0, results);
                    }
                    break;

                case "https://staging.api.example/webservice/paired_device/list":
                    // Fails under 23 with "no devices found" when "data", its
                    // "paired_device_list", or any entry in it is missing; all three checks run
                    // left to right and stop at the first false.
                    if (!jsonObject.has("data") || !jsonObject.getJSONObject("data").has("paired_device_list") || jsonObject.getJSONObject("data").getJSONArray("paired_device_list").length() <= 0) {
                        notifyHandlers(23, 0, 0, context.getString(R.string.no_devices_found));

                    } else {
                        JSONArray array = jsonObject.getJSONObject("data").getJSONArray("paired_device_list");
                        List<Object> devices = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            PairedDevice pairedDevice = new PairedDevice();
                            pairedDevice.setId(object.getString("device_id"));
                            pairedDevice.setName(object.getString("device_name"));
                            pairedDevice.setBatteryPercentage(object.getString("device_battery_percentage"));
                            pairedDevice.setStatus(object.getString("device_status"));
                            pairedDevice.setDeviceSource("2");
                            // Devices from this list get RSSI "-1" because the server reply
                            // carries no signal strength; the keys here ("device_id",
                            // "device_name"…) differ from those in the profile's device list.
                            pairedDevice.setRssi("-1");
                            pairedDevice.setLastPaired(object.getString("last_paired"));
                            pairedDevice.setBluetoothAddress(object.getString("bluetooth_address"));
                            pairedDevice.setCurrentDevice(object.optString("current_device", ""));
                            devices.add(pairedDevice);
                        }
                        notifyHandlers(22, 0, 0, devices);
                    }
                    break;

                // The suggestion reply carries only a message, falling back to the generic
                // "updated" text.
                case "https://staging.api.example/webservice/user_suggestion":
                    notifyHandlers(27, 0, 0, jsonObject.optString("message", context.getString(R.string.msg_updated)));
                    break;

            }
            // The condition reduces to an absent or "true" progress flag, so a request sent with
            // "false" (such as a silent device-list refresh) leaves the progress indicator alone.
            // An unmatched URL still reaches this check.
            if (requestParam.get("is_progressbar_require") == null || (requestParam.get("is_progressbar_require") != null && requestParam.get("is_progressbar_require").equals("true")))
                CommonUtils.getInstance().dismissProgress();
        } catch (Exception e) {

            // Any parsing or data failure inside the branches lands here, is reported as -1 with
            // the generic server-error text, and always closes the progress indicator.
            e.printStackTrace();
            notifyHandlers(-1, 0, 0, context.getResources()
                    .getString(R.string.unexpected_error_from_server));
            CommonUtils.getInstance().dismissProgress();
        }

    }


    @Override
    public void onFailure(String url, HashMap<String, String> requestparam, String response, Boolean isQuery) {


        if (url.contains("?"))
            url = url.substring(0, url.indexOf('?'));
        // An empty failure body shows an error dialog directly and notifies no handler, so screens
        // waiting for their failure code get none in this case.
        if (response.isEmpty()) {
            CommonUtils.getInstance().showErrorDialog(context, context.getString(R.string.unexpected_error_from_server));
        } else {
            // Otherwise the raw response text is passed as the notification payload under the
            // failure code for that endpoint. Airport and airline share 19 with location_details,
            // and unmatched URLs notify nothing.
            switch (url) {
                case "https://staging.api.example/webservice/login":
                    notifyHandlers(2, 0, 0, response);
                    break;


                case "https://staging.api.example/webservice/forgot_password":
                    notifyHandlers(5, 0, 0, response);
                    break;
                case "https://staging.api.example/webservice/register":
                    notifyHandlers(8, 0, 0, response);

                    break;
                case "https://staging.api.example/webservice/show_profile":
                    notifyHandlers(11, 0, 0, response);
                    break;
                case "https://staging.api.example/webservice/update_profile":
                    notifyHandlers(14, 0, 0, response);
                    break;
                case "https://staging.api.example/webservice/location_details":
                    notifyHandlers(19, 0, 0, response);
                    break;

                case "https://staging.api.example/webservice/change_password":
                    notifyHandlers(16, 0, 0, response);
                    break;
                case "https://staging.api.example/webservice/airport_list":
                case "https://staging.api.example/webservice/airline_list":
                    notifyHandlers(19, 0, 0, response);
                    break;

                case "https://staging.api.example/webservice/paired_device/list":
                    notifyHandlers(23, 0, 0, response);
                    break;

                case "https://staging.api.example/webservice/user_suggestion":
                    notifyHandlers(25, 0, 0, response);
                    break;

            }

        }
        // Runs on every failure path, whatever the request's progress flag.
        CommonUtils.getInstance().dismissProgress();
    }


    @Override
    public void onError(String url, String errorMessage) {
        // Errors carry no endpoint-specific code; every one is broadcast as -1 with the message as
        // payload.
        notifyHandlers(-1, 0, 0, errorMessage);
        CommonUtils.getInstance().dismissProgress();
    }
}
