/*
 * Turns numeric request types into calls to fixed web-service URLs and turns the replies into
 * result codes with payloads for registered handlers. dispatchRequest picks the URL and progress
 * flag for a type, and a sendRequest overload posts the call onto a worker thread that the
 * constructor starts. That call goes to CommonUtils with this object as the ResponseListener, so
 * replies come back through onSuccess, onFailure or onError. onSuccess cuts any query string from
 * the URL, switches on the plain URL, parses the JSON body into model objects and calls
 * notifyHandlers with a success or error code. The Context and the worker Handler are the only
 * state the request side and the reply side share. Every reply path ends by calling
 * dismissProgress.
 */
package com.zalvinia.inweigh.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.elmevo.servicelibrary.HandlerRegistry;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.model.AddBaggageInfo;
import com.zalvinia.inweigh.model.Airline;
import com.zalvinia.inweigh.model.Airport;
import com.zalvinia.inweigh.model.BaggageInfo;
import com.zalvinia.inweigh.model.FlightOption;
import com.zalvinia.inweigh.model.Itinerary;
import com.zalvinia.inweigh.model.ItinerarySummary;
import com.zalvinia.inweigh.model.Passenger;
import com.zalvinia.inweigh.model.PassengerDetail;
import com.zalvinia.inweigh.model.TravelDetail;
import com.zalvinia.inweigh.model.TravelInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends HandlerRegistry to get notifyHandlers, which carries each reply to whatever handlers are
 * registered. Implements ResponseListener because sendRequest passes this object as the listener
 * for every request it sends, so the same instance gets each reply.
 */
public class WebServiceHandler extends HandlerRegistry implements ResponseListener {
    private final String className = WebServiceHandler.class.getName();
    /**
     * Used to hide the keyboard, to read string resources for the default and error messages, and
     * as the Context for every request.
     */
    private Context context;
    /**
     * Bound to the looper of the worker thread the constructor starts. Each sendRequest call posts
     * a Runnable here, so requests start one at a time, in the order they were dispatched.
     */
    private Handler handler;

    public WebServiceHandler(Context context) {
        this.context = context;
        // Each instance starts its own worker thread. The thread must be started before getLooper
        // is called, because getLooper gives no looper for a thread that is not yet running.
        HandlerThread handlerThread = new HandlerThread("Work Handler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Returns true when requestType has a case and its request has been queued, and false with
     * nothing sent otherwise. The keyboard check runs before the switch, so it also runs for an
     * unknown type. Type 54 writes into the caller's params map, and each type hands that same map
     * to sendRequest.
     */
    public boolean dispatchRequest(int requestType, HashMap<String, String> params, Object object) {
        // Hides the keyboard unless can_save is exactly "1". For example, a map with no can_save
        // key hides it, "2" hides it, and "1" leaves it shown.
        if (params.get("can_save") == null || (params.get("can_save") != null && !params.get("can_save").equals(String.valueOf(1))))
            CommonUtils.getInstance().hideKeyboardFromFocus(context);

        // Type 23 takes its progress flag from can_save. Types 10, 17 and 20 pass false, so no
        // progress is shown for them. Every other type passes true. The types that use the
        // five-argument overload all pass false for the cache flag.
        switch (requestType) {
            case 4:
                // Types 4 and 54 use the same URL. The reply handlers tell them apart only by
                // whether params holds type_of_trip equal to "3", and type 54 puts that value in
                // itself.
                sendRequest(true, "https://staging.api.example/webservice/save_itinerary", params, "Add itinerary", false);
                return true;
            case 36:
                sendRequest(true, "https://staging.api.example/webservice/paired_device/add", params, "Add Device", false);
                return true;
            case 48:
                sendRequest(true, "https://staging.api.example/webservice/itinerary/delete", params, "Delete Itinerary", false);
                return true;
            case 39:
                sendRequest(true, "https://staging.api.example/webservice/paired_device/delete", params, "Delete Device", false);
                return true;
            case 42:
                sendRequest(true, "https://staging.api.example/webservice/paired_device/connect", params, "Pair Device", false);
                return true;
            case 7:
                // Types 7, 26, 45, 10 and 17 use the four-argument overload, so their requests go
                // through sendServiceRequestAsync and not sendServiceRequest.
                sendRequest(true, "https://staging.api.example/webservice/itinerary_details", params, "Itinerary additional details");
                return true;
            case 45:
                sendRequest(true, "https://staging.api.example/webservice/weigh_bag", params, "Get Itinerary");
                return true;
            case 10:
                sendRequest(false, "https://staging.api.example/webservice/itinerary_list", params, "My Itinerary all");
                return true;
            case 17:
                sendRequest(false, "https://staging.api.example/webservice/travel_info", params, "Travel details");
                return true;
            case 14:
                sendRequest(true, "https://staging.api.example/webservice/itinerary/import", params, "Upload itinerary", false);
                return true;
            case 26:
                sendRequest(true, "https://staging.api.example/webservice/access_token", params, "Check OAuth");
                return true;
            case 30:
                sendRequest(true, "https://staging.api.example/webservice/itinerary/delete_baggage", params, "Delete Weigh Bag", false);
                return true;
            case 20:
                // Type 20 also shows no progress. Its reply, in onSuccess, is the whole response
                // body as a string and not parsed models.
                sendRequest(false, "https://staging.api.example/webservice/itinerary/baggage_info", params, "Weigh bag details", false);
                return true;
            case 23:
                // The map must hold "can_save" here or this line throws a NullPointerException.
                // Only the value "2" shows the progress dialog; every request is a POST. The
                // save_baggage branches in onSuccess and onFailure post a message only for "2", so
                // any other value gets no reply code.
                sendRequest(params.get("can_save").equals(String.valueOf(2)), "https://staging.api.example/webservice/itinerary/save_baggage", params, "Save Weigh bag details", false);
                return true;
            case 54:
                // This overwrites any type_of_trip the caller set, and the change stays in the
                // caller's map. onSuccess reads this key to choose code 55 over 5, and onFailure
                // reads it to choose code 56 over 6.
                params.put("type_of_trip", String.valueOf(3));
                sendRequest(true, "https://staging.api.example/webservice/save_itinerary", params, "Add round trip itinerary", false);
                return true;
            case 51:
                sendRequest(true, "https://staging.api.example/webservice/itinerary/report_issue", params, "Report issue", false);
                return true;
        }
        // Unknown types send nothing and give no reply code. The only trace left is this false
        // return and the keyboard that may already be hidden.
        return false;
    }

    /**
     * This overload calls sendServiceRequestAsync and has no cache flag. It is used by types 7, 26
     * and 45, and by types 10 and 17, which show no progress.
     */
    private void sendRequest(final boolean showProgress, final String url, final HashMap<String, String> params, final String tag) {
        // Posting returns at once, so the caller's thread never waits on the request. The Runnable
        // reads the captured final arguments later, on the worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.getInstance().sendServiceRequestAsync(context, showProgress, url, params, tag, WebServiceHandler.this);
            }
        });
    }

    /**
     * Same as the overload above, except that it calls sendServiceRequest and passes getCache on.
     * Every call in dispatchRequest passes false for getCache.
     */
    private void sendRequest(final boolean showProgress, final String url, final HashMap<String, String> params, final String tag, final boolean getCache) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.getInstance().sendServiceRequest(context, showProgress, url, params, tag, WebServiceHandler.this, getCache);
            }
        });
    }

    /**
     * The URL picks the branch, and each branch sends its own success or error code. Any exception
     * thrown while parsing, including one raised by a missing key, becomes code -1 in the catch
     * block. URLs that match no case send no code, but progress is still dismissed.
     */
    @Override
    public void onSuccess(String url, HashMap<String, String> params, String result) {
        try {
            // Reduces the URL to the part before the first "?" so it matches the plain URL strings
            // in the switch. For example "…/weigh_bag?x=1" becomes "…/weigh_bag". A URL with no
            // "?" is left as it is.
            if (url.contains("?")) url = url.substring(0, url.indexOf('?'));
            // The body must parse as a JSON object. A JSON array or any non-JSON text throws here
            // and goes to the catch block.
            JSONObject jsonObject = new JSONObject(result);
            String message;
            JSONObject data;
            switch (url) {
                case "https://staging.api.example/webservice/access_token":
                    // A success of "1" sends 28 with the message, or a default text if there is
                    // none. A success of "3" sends 29 with data.oauth_url, and then data must be
                    // an object that has oauth_url. Any other success value, or no success key,
                    // sends no code at all.
                    if (jsonObject.has("success") && jsonObject.getString("success").equals("1")) {
                        message = jsonObject.optString("message", context.getString(R.string.msg_email_fetching_starting));
                        notifyHandlers(28, 0, 0, message);
                    } else if (jsonObject.has("success") && jsonObject.getString("success").equals("3")) {
                        data = jsonObject.getJSONObject("data");
                        notifyHandlers(29, 0, 0, data.getString("oauth_url"));
                    }
                    break;
                case "https://staging.api.example/webservice/weigh_bag":
                    // A missing "data" array gives 47 with the generic server-error text, an empty
                    // one gives 47 with result_not_found. Each entry must have travel_id,
                    // travel_name, route_type and passenger_details.
                    if (jsonObject.has("data")) {
                        JSONArray itineraryObjectArray = jsonObject.getJSONArray("data");
                        List<Object> allOption = new ArrayList<>();
                        if (itineraryObjectArray.length() <= 0) {
                            notifyHandlers(47, 0, 0, context.getString(R.string.result_not_found));
                        } else {
                            for (int i = 0; i < itineraryObjectArray.length(); i++) {
                                JSONObject itineraryObject = itineraryObjectArray.getJSONObject(i);
                                Itinerary itinerary = new Itinerary();
                                itinerary.setTravelId(itineraryObject.getString("travel_id"));
                                itinerary.setTravelName(itineraryObject.getString("travel_name"));
                                itinerary.setRouteType(itineraryObject.getString("route_type"));
                                // optString with a default means info_url, travel_from, travel_to
                                // and airline_code may be missing. Each one then becomes an empty
                                // string.
                                itinerary.setInfoUrl(itineraryObject.optString("info_url", ""));//travel_info_url
                                itinerary.setTravelFrom(itineraryObject.optString("travel_from", ""));
                                itinerary.setTravelTo(itineraryObject.optString("travel_to", ""));
                                itinerary.setAirlineCode(itineraryObject.optString("airline_code", ""));

                                // route_id is read only when route_type is exactly "3". For any
                                // other route type the itinerary's route id is never set here.
                                if (itineraryObject.getString("route_type").equals(String.valueOf(3))) { //if roundtrip
                                    itinerary.setRouteId(itineraryObject.optString("route_id", ""));
                                }
                                // passenger_details is required, and a missing one throws. An
                                // empty array gives an empty passenger list. Each passenger object
                                // needs all five of the keys read below.
                                JSONArray passengerArray = itineraryObject.getJSONArray("passenger_details");

                                ArrayList<Passenger> passengerDetailList = new ArrayList<>();
                                if (passengerArray.length() > 0) {
                                    for (int j = 0; j < passengerArray.length(); j++) {
                                        JSONObject passengerObject = passengerArray.getJSONObject(j);
                                        Passenger passengerDetail = new Passenger();
                                        passengerDetail.setId(passengerObject.getString("passenger_id"));
                                        passengerDetail.setName(passengerObject.getString("passenger_name"));
                                        passengerDetail.setBagCount(passengerObject.getString("bag_count"));
                                        passengerDetail.setCarryOnBagCount(passengerObject.getString("carryon_bag_count"));
                                        passengerDetail.setCheckInBagCount(passengerObject.getString("checkin_bag_count"));
                                        passengerDetailList.add(passengerDetail);
                                    }
                                }
                                itinerary.setPassengerList(passengerDetailList);
                                allOption.add(itinerary);
                            }
                            // Puts one String after the itineraries, so the payload of code 46
                            // holds mixed types. For example, two itineraries give [Itinerary,
                            // Itinerary, String], and a receiver must check each element's type
                            // before casting.
                            allOption.add(context.getString(R.string.str_add_new_itinerary));
                            notifyHandlers(46, 0, 0, allOption);
                        }
                    } else {
                        notifyHandlers(47, 0, 0, context.getString(R.string.unexpected_error_from_server));
                    }
                    break;
                case "https://staging.api.example/webservice/itinerary/report_issue":
                    // optString falls back to the resource text when the reply has no message.
                    // Code 52 is sent no matter what the body holds, as long as it parses.
                    message = jsonObject.optString("message", context.getString(R.string.msg_report_sent));
                    notifyHandlers(52, 0, 0, message);
                    break;
                case "https://staging.api.example/webservice/itinerary_details":
                    // Code 8 needs data, data.classes and data.flyer to be present and both arrays
                    // to be non-empty. Any other case sends 9 with the generic server-error text.
                    // An entry without its id or name key throws and becomes -1.
                    if (jsonObject.has("data")) {
                        data = jsonObject.getJSONObject("data");
                        if (data.has("classes") && data.has("flyer")) {
                            ArrayList<ArrayList> list = new ArrayList<>();
                            ArrayList<Airline> flightClassList = new ArrayList<>();
                            ArrayList<Airline> flyerList = new ArrayList<>();

                            JSONArray classesArray = data.getJSONArray("classes");
                            JSONArray flyerArray = data.getJSONArray("flyer");
                            if (classesArray.length() > 0 && flyerArray.length() > 0) {
                                for (int i = 0; i < classesArray.length(); i++) {
                                    JSONObject classObj = classesArray.getJSONObject(i);
                                    Airline airline = new Airline();
                                    airline.setId(classObj.getString("class_id"));
                                    airline.setName(classObj.getString("class_name"));

                                    flightClassList.add(airline);
                                }

                                for (int i = 0; i < flyerArray.length(); i++) {
                                    JSONObject flyerObj = flyerArray.getJSONObject(i);
                                    Airline airline = new Airline();
                                    airline.setId(flyerObj.getString("fly_id"));
                                    airline.setName(flyerObj.getString("fly_name"));

                                    flyerList.add(airline);
                                }
                                // The order is part of the payload: index 0 holds the flight
                                // classes and index 1 holds the flyer entries, both as Airline
                                // objects.
                                list.add(flightClassList);
                                list.add(flyerList);
                                notifyHandlers(8, 0, 0, list);
                            } else {
                                notifyHandlers(9, 0, 0, context.getString(R.string.unexpected_error_from_server));
                            }

                        } else {
                            notifyHandlers(9, 0, 0, context.getString(R.string.unexpected_error_from_server));
                        }
                    } else {
                        notifyHandlers(9, 0, 0, context.getString(R.string.unexpected_error_from_server));
                    }

                    break;
                case "https://staging.api.example/webservice/save_itinerary":
                    // Code 55 needs type_of_trip "3" in params and round_trip_id in the reply.
                    // round_trip_id is parsed into the third argument, so "42" goes out as 42, and
                    // a non-numeric value throws and becomes -1. When type_of_trip is "3" but
                    // round_trip_id is missing, the reply falls back to code 5.
                    if (params.get("type_of_trip") != null && params.get("type_of_trip").equals(String.valueOf(3)) && jsonObject.has("round_trip_id"))
                        notifyHandlers(55, 0, Integer.parseInt(jsonObject.getString("round_trip_id")), jsonObject.optString("message", context.getString(R.string.msg_itinerary_added)));
                    else
                        notifyHandlers(5, 0, 0, jsonObject.optString("message", context.getString(R.string.msg_itinerary_added)));
                    break;
                case "https://staging.api.example/webservice/itinerary/import":
                    // Code 15 goes out only when the reply has a message. Without one, the import
                    // reply sends no code and only progress is dismissed.
                    if (jsonObject.has("message"))
                        notifyHandlers(15, 0, 0, jsonObject.optString("message", context.getString(R.string.msg_itinerary_added)));
                    break;
                case "https://staging.api.example/webservice/paired_device/add":
                    // Code 37 carries a two-element list: index 0 is data.bluetooth_id and index 1
                    // is the message or its default. Without data or bluetooth_id the reply sends
                    // 38 instead.
                    if (jsonObject.has("data")) {
                        data = jsonObject.getJSONObject("data");
                        if (data.has("bluetooth_id")) {
                            List<String> dataList = new ArrayList<>();
                            dataList.add(data.getString("bluetooth_id"));
                            dataList.add(jsonObject.optString("message", context.getString(R.string.msg_device_added)));
                            notifyHandlers(37, 0, 0, dataList);
                        } else {
                            notifyHandlers(38, 0, 0, context.getString(R.string.msg_unable_to_add_device));
                        }
                    } else {
                        notifyHandlers(38, 0, 0, context.getString(R.string.msg_unable_to_add_device));
                    }
                    break;
                case "https://staging.api.example/webservice/paired_device/connect":
                    // Like the delete branches below, this sends its success code for any body
                    // that parses as JSON, with the reply message or a default text.
                    message = jsonObject.optString("message", context.getString(R.string.msg_device_paired));
                    notifyHandlers(43, 0, 0, message);
                    break;
                case "https://staging.api.example/webservice/itinerary/save_baggage":
                    if (params.get("can_save").equals(String.valueOf(2))) {
                        message = jsonObject.optString("message", context.getString(R.string.msg_saved));
                        notifyHandlers(24, 0, 0, message);
                    }
                    break;
                case "https://staging.api.example/webservice/itinerary/delete_baggage":
                    message = jsonObject.optString("message", context.getString(R.string.msg_deleted));
                    notifyHandlers(31, 0, 0, message);
                    break;
                case "https://staging.api.example/webservice/itinerary/delete":
                    message = jsonObject.optString("message", context.getString(R.string.msg_itinerary_deleted));
                    notifyHandlers(49, 0, 0, message);
                    break;
                case "https://staging.api.example/webservice/paired_device/delete":
                    message = jsonObject.optString("message", context.getString(R.string.msg_device_deleted));
                    notifyHandlers(40, 0, 0, message);
                    break;
                case "https://staging.api.example/webservice/itinerary/baggage_info":
                    // isNull is true both when data is missing and when it is JSON null, and
                    // either way the reply sends 22. For code 21 the payload is the whole reply
                    // turned back into a JSON string, and the receiver has to parse it again.
                    if (!jsonObject.isNull("data"))
                        notifyHandlers(21, 0, 0, jsonObject.toString());
                    else
                        notifyHandlers(22, 0, 0, context.getString(R.string.result_not_found));
                    break;

                case "https://staging.api.example/webservice/travel_info":
                    // Code 19 is sent only when data is missing. Otherwise the payload is one flat
                    // list in this order: the TravelInfo, each TravelDetail, then for each
                    // passenger its PassengerDetail, that passenger's BaggageInfo entries and one
                    // AddBaggageInfo. For example, one detail and two passengers with one bag and
                    // no bags give seven entries: TravelInfo, TravelDetail, PassengerDetail,
                    // BaggageInfo, AddBaggageInfo, PassengerDetail, AddBaggageInfo.
                    if (jsonObject.has("data")) {
                        JSONObject data1 = jsonObject.getJSONObject("data");
                        List<Object> dataList = new ArrayList<>();
                        TravelInfo travelInfo = new TravelInfo();
                        travelInfo.setId(data1.getString("id"));
                        travelInfo.setRouteId(data1.optString("route_id", ""));
                        JSONObject displayInfo = data1.getJSONObject("display_info");
                        travelInfo.setFromName(displayInfo.getString("from_name"));
                        travelInfo.setToName(displayInfo.getString("to_name"));
                        travelInfo.setAirlineName(displayInfo.getString("airline_name"));
                        travelInfo.setFlightNumber(displayInfo.getString("flight_number"));
                        travelInfo.setTravelDate(displayInfo.getString("travel_date"));
                        travelInfo.setTravelTime(displayInfo.getString("travel_time"));
                        travelInfo.setDisplayRoute(displayInfo.getString("display_route"));
                        // When currency_code is missing, the code "USD" is used. Each BaggageInfo
                        // below falls back to the same value.
                        travelInfo.setCurrencyCode(data1.optString("currency_code", "USD"));
                        travelInfo.setSelected(false);
                        // True only when itinerary_info has two or more entries, so a single
                        // flight gives false. itinerary_info is required: a missing one throws
                        // here, before any detail is built.
                        travelInfo.setMultipleFlights(data1.getJSONArray("itinerary_info").length() > 1);

                        dataList.add(travelInfo);
                        JSONArray itineraryInfoArray = data1.getJSONArray("itinerary_info");
                        ArrayList<TravelDetail> travelDetailArrayList = new ArrayList<>();
                        for (int i = 0; i < itineraryInfoArray.length(); i++) {
                            JSONObject travelDetailObj = itineraryInfoArray.getJSONObject(i);
                            TravelDetail travelDetailModel = new TravelDetail();
                            travelDetailModel.setTravelId(travelDetailObj.getString("travel_id"));
                            travelDetailModel.setFlightNo(travelDetailObj.getString("flight_no"));
                            // journey_date and ticket_issue_date are each passed to
                            // convertDateFormat with the raw text and the two format strings from
                            // resources. Whatever that call returns is stored.
                            travelDetailModel.setJourneyDate(CommonUtils.getInstance().convertDateFormat(travelDetailObj.getString("journey_date"), context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy)));
                            travelDetailModel.setDepartureTime(travelDetailObj.getString("departure_time"));
                            travelDetailModel.setTicketIssueDate(CommonUtils.getInstance().convertDateFormat(travelDetailObj.getString("ticket_issue_date"), context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy)));
                            travelDetailModel.setFlightId(travelDetailObj.getString("flight_id"));
                            travelDetailModel.setFlightName(travelDetailObj.getString("flight_name"));
                            travelDetailModel.setTravelFromId(travelDetailObj.getString("travel_from_id"));
                            travelDetailModel.setFromName(travelDetailObj.getString("travel_from"));
                            travelDetailModel.setTravelToId(travelDetailObj.getString("travel_to_id"));
                            travelDetailModel.setToName(travelDetailObj.getString("travel_to"));
                            travelDetailModel.setPnr(travelDetailObj.getString("pnr"));
                            travelDetailModel.setClassId(travelDetailObj.getString("class_id"));
                            travelDetailModel.setClassType(travelDetailObj.getString("class_type"));
                            // Every detail gets the route_id of the parent data, or an empty
                            // string. Any route id held in the detail object itself is not read.
                            travelDetailModel.setRouteId(data1.optString("route_id", ""));
                            dataList.add(travelDetailModel);
                            travelDetailArrayList.add(travelDetailModel);
                        }
                        travelInfo.setTravelDetails(travelDetailArrayList);

                        ArrayList<PassengerDetail> passengerDetailList = new ArrayList<>();
                        // passenger_details is optional. When it is missing or empty,
                        // setPassengerDetails is never called, and the flat list ends after the
                        // TravelDetail entries.
                        if (data1.has("passenger_details")) {
                            JSONArray passengerObjectArray = data1.getJSONArray("passenger_details");
                            if (passengerObjectArray.length() > 0) {
                                for (int i = 0; i < passengerObjectArray.length(); i++) {
                                    JSONObject passengerObject = passengerObjectArray.getJSONObject(i);
                                    PassengerDetail passengerDetail = new PassengerDetail();
                                    passengerDetail.setId(passengerObject.getString("id"));
                                    passengerDetail.setName(passengerObject.getString("name"));
                                    passengerDetail.setStatus(passengerObject.getString("status"));
                                    passengerDetail.setClassType(passengerObject.getString("class_type"));
                                    passengerDetail.setBagsCount(passengerObject.getString("bags_count"));
                                    passengerDetail.setBagWeight(passengerObject.getString("bag_weight"));
                                    passengerDetail.setUnitType(passengerObject.getString("unit_type"));
                                    passengerDetail.setFlyTypeId(passengerObject.getString("fly_type_id"));
                                    passengerDetail.setClassId(passengerObject.getString("class_id"));
                                    // Position is 1-based and follows the order of the array, so
                                    // the first passenger gets "1" and the third gets "3".
                                    passengerDetail.setPosition(String.valueOf(i + 1)); //added to keep track of order of passengers

                                    dataList.add(passengerDetail);

                                    ArrayList<BaggageInfo> baggageDetailList = new ArrayList<>();
                                    // baggages is optional for each passenger. When a passenger
                                    // has bags, data must also have travel_id, which is read only
                                    // here, once for each bag.
                                    if (passengerObject.has("baggages")) {
                                        if (passengerObject.getJSONArray("baggages").length() > 0) {
                                            JSONArray bagArray = passengerObject.getJSONArray("baggages");
                                            for (int j = 0; j < bagArray.length(); j++) {
                                                JSONObject bagObject = bagArray.getJSONObject(j);
                                                BaggageInfo baggageInfo = new BaggageInfo();
                                                baggageInfo.setId(bagObject.getString("id"));
                                                baggageInfo.setNumber(bagObject.getString("no"));
                                                baggageInfo.setName(bagObject.getString("name"));
                                                baggageInfo.setNormalWeight(bagObject.getString("normal_weight"));
                                                baggageInfo.setActualWeight(bagObject.getString("actual_weight"));
                                                baggageInfo.setType(bagObject.getString("type"));
                                                baggageInfo.setBaggageType(bagObject.getString("baggage_type"));
                                                // getBoolean needs is_extra to be a boolean or the
                                                // string "true" or "false". Any other value throws
                                                // and the reply becomes -1.
                                                baggageInfo.setExtra(bagObject.getBoolean("is_extra"));
                                                baggageInfo.setExtraAmount(bagObject.getString("extra_amount"));
                                                baggageInfo.setActualAmount(bagObject.getString("actual_amount"));
                                                baggageInfo.setTravelId(data1.getString("travel_id"));
                                                baggageInfo.setPassengerId(passengerObject.getString("id"));
                                                baggageInfo.setUnitType(passengerObject.getString("unit_type"));
                                                baggageInfo.setCurrencyCode(data1.optString("currency_code", "USD"));
                                                baggageDetailList.add(baggageInfo);
                                                dataList.add(baggageInfo);
                                            }
                                        }
                                    }
                                    // One entry is added after each passenger's bags, even for a
                                    // passenger with no bags. It carries the passenger id and
                                    // data.id, not data.travel_id.
                                    AddBaggageInfo addBaggageInfo = new AddBaggageInfo();//used this like baggage info, to show add button
                                    addBaggageInfo.setPassengerId(passengerObject.getString("id"));
                                    addBaggageInfo.setTravelInfoId(data1.getString("id"));
                                    dataList.add(addBaggageInfo);

                                    // The same PassengerDetail and BaggageInfo objects are in both
                                    // the nested lists and the flat list, so a change made through
                                    // one is seen through the other.
                                    passengerDetail.setBaggageList(baggageDetailList);
                                    passengerDetailList.add(passengerDetail);
                                }
                                travelInfo.setPassengerDetails(passengerDetailList);
                            }
                        }
                        notifyHandlers(18, 0, 0, dataList);
                    } else
                        notifyHandlers(19, 0, 0, context.getString(R.string.unexpected_error_from_server));
                    break;
                case "https://staging.api.example/webservice/itinerary_list":
                    // params must hold module_type. A value of "1" builds summaries with
                    // round-trip fields, and any other value builds summaries with flight options.
                    // Without data the reply sends 12.
                    if (jsonObject.has("data")) {
                        JSONArray itineraryArray = jsonObject.getJSONArray("data");
                        List<Object> dataList = new ArrayList<>();
                        for (int m = 0; m < itineraryArray.length(); m++) {
                            JSONObject itineraryObject = itineraryArray.getJSONObject(m);
                            if (params.get("module_type").equals("1")) {//for bagdetail
                                ItinerarySummary itinerary = new ItinerarySummary();
                                itinerary.setId(itineraryObject.getString("id"));
                                itinerary.setDateDisplay(itineraryObject.getString("date_display"));
                                itinerary.setTimeDisplay(itineraryObject.getString("time_display"));
                                itinerary.setDisplayRoute(itineraryObject.getString("display_route"));
                                itinerary.setRouteType(itineraryObject.getString("route_type"));
                                // is_pending is required only when route_type is "3". For other
                                // routes it is not read and stays unset.
                                if (itineraryObject.getString("route_type").equals(String.valueOf(3)))//if round trip
                                    itinerary.setPending(itineraryObject.getString("is_pending"));
                                itinerary.setFlightName(itineraryObject.getString("flight_name"));
                                itinerary.setFlightNo(itineraryObject.getString("flight_no"));
                                itinerary.setItineraryType(itineraryObject.getString("itinerary_type"));

                                if (itineraryObject.getString("route_type").equals(String.valueOf(3))) {//if round trip
                                    itinerary.setTripFound(itineraryObject.optBoolean("is_trip_found", false));
                                    // When is_trip_found is missing it counts as false, so the
                                    // routes array is then required. When it is true, routes is
                                    // not read and setRoutes is never called.
                                    if (!itinerary.isTripFound()) { //if trip is not found
                                        JSONArray routesArray = itineraryObject.getJSONArray("routes");
                                        ArrayList<Airport> routesArrayList = new ArrayList<>();
                                        if (routesArray.length() > 0) {
                                            for (int j = 0; j < routesArray.length(); j++) {
                                                JSONObject routesObject = routesArray.getJSONObject(j);
                                                Airport airport = new Airport();
                                                airport.setId(routesObject.getString("id"));
                                                airport.setItineraryId(routesObject.getString("itinerary_id"));
                                                airport.setName(routesObject.getString("name"));
                                                airport.setLocation(routesObject.getString("location"));
                                                airport.setCode(routesObject.getString("code"));
                                                routesArrayList.add(airport);
                                            }
                                        }
                                        itinerary.setRoutes(routesArrayList);
                                    }
                                }
                                dataList.add(itinerary);
                            } else { //for extra itinerary
                                ItinerarySummary itinerary = new ItinerarySummary();
                                itinerary.setId(itineraryObject.getString("id"));
                                itinerary.setDateDisplay(itineraryObject.getString("date_display"));
                                itinerary.setTimeDisplay(itineraryObject.getString("time_display"));
                                itinerary.setDisplayRoute(itineraryObject.getString("display_route"));
                                itinerary.setRouteType(itineraryObject.getString("route_type"));
                                itinerary.setFlightName(itineraryObject.getString("flight_name"));
                                itinerary.setFlightNo(itineraryObject.getString("flight_no"));
                                itinerary.setItineraryType(itineraryObject.getString("itinerary_type"));
                                itinerary.setAirlineCode(itineraryObject.optString("airline_code", ""));
                                itinerary.setTravelFrom(itineraryObject.optString("travel_from", ""));
                                itinerary.setTravelTo(itineraryObject.optString("travel_to", ""));
                                ArrayList<FlightOption> allOption = new ArrayList<>();
                                // data_result_set is optional. Without it the summary gets an
                                // empty flight-option list, not an unset one.
                                if (itineraryObject.has("data_result_set")) {
                                    JSONArray flightOptionArray = itineraryObject.getJSONArray("data_result_set");
                                    for (int i = 0; i < flightOptionArray.length(); i++) {
                                        JSONObject flightOptionObject = flightOptionArray.getJSONObject(i);
                                        FlightOption flightOption = new FlightOption();
                                        flightOption.setAirlineCode(flightOptionObject.getString("airline_code"));
                                        flightOption.setTravelFrom(flightOptionObject.getString("travel_from"));
                                        flightOption.setTravelName(flightOptionObject.getString("travel_name"));
                                        allOption.add(flightOption);
                                    }
                                }
                                itinerary.setFlightOptions(allOption);
                                dataList.add(itinerary);
                            }
                        }
                        notifyHandlers(11, 0, 0, dataList);
                    } else
                        notifyHandlers(12, 0, 0, context.getString(R.string.unexpected_error_from_server));
                    break;
            }

            // Reached only when nothing above threw. This covers URL cases that send no code and
            // URLs with no case at all.
            CommonUtils.getInstance().dismissProgress();
        } catch (Exception e) {
            e.printStackTrace();
            // Every missing required key, wrong JSON type, non-JSON body or unparsable number in
            // the switch ends here as code -1, the same code onError uses. The dismissProgress
            // call at the end of the try block is not reached, so progress is dismissed here.
            notifyHandlers(-1, 0, 0, context.getResources().getString(R.string.unexpected_error_from_server));
            CommonUtils.getInstance().dismissProgress();
        }
    }

    /**
     * The raw result text is sent as the payload with the matching error code. URLs with no case
     * send nothing. For save_baggage, params must hold can_save, as in onSuccess.
     */
    @Override
    public void onFailure(String url, HashMap<String, String> params, String result, Boolean done) {
        if (url.contains("?")) url = url.substring(0, url.indexOf('?'));
        // An empty result shows an error dialog with the generic server-error text instead, and
        // sends no code for any URL. A caller waiting on a failure code then gets none.
        if (result.isEmpty())
            CommonUtils.getInstance().showErrorDialog(context, context.getString(R.string.unexpected_error_from_server));
        else
            switch (url) {
                case "https://staging.api.example/webservice/access_token":
                    notifyHandlers(27, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/weigh_bag":
                    notifyHandlers(47, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/itinerary/report_issue":
                    notifyHandlers(53, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/itinerary/import":
                    notifyHandlers(16, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/travel_info":
                    notifyHandlers(19, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/itinerary/baggage_info":
                    notifyHandlers(22, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/itinerary_details":
                    notifyHandlers(9, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/itinerary/delete_baggage":
                    notifyHandlers(32, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/itinerary/save_baggage":
                    if (params.get("can_save").equals(String.valueOf(2)))
                        notifyHandlers(25, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/save_itinerary":
                    // This picks 56 or 6 from type_of_trip alone. Unlike onSuccess, it has no
                    // round_trip_id to check.
                    if (params.get("type_of_trip") != null && params.get("type_of_trip").equals(String.valueOf(3)))
                        notifyHandlers(56, 0, 0, result);
                    else
                        notifyHandlers(6, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/paired_device/add":
                    notifyHandlers(38, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/paired_device/connect":
                    notifyHandlers(44, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/itinerary/delete":
                    notifyHandlers(50, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/paired_device/delete":
                    notifyHandlers(41, 0, 0, result);
                    break;
                case "https://staging.api.example/webservice/itinerary_list":
                    notifyHandlers(12, 0, 0, result);
                    break;
            }
        // Runs after both the dialog path and the switch, so progress is dismissed for every
        // failure, including URLs with no case.
        CommonUtils.getInstance().dismissProgress();
    }

    /**
     * Sends code -1 with the message as it arrives, for every URL. This is the same code onSuccess
     * sends after a parse error, so a receiver cannot tell the two apart by code alone.
     */
    @Override
    public void onError(String url, String message) {
        notifyHandlers(-1, 0, 0, message);
        CommonUtils.getInstance().dismissProgress();
    }
}
