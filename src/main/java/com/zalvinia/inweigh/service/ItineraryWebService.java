/*
 * Sends itinerary requests to a web service and turns the JSON replies into model objects that are
 * broadcast to registered handlers. sendRequest maps an action number to an endpoint, and
 * executeRequest posts the call onto a private background thread, with this object as the response
 * listener. Replies come back through onSuccess, onFailure or onError. These strip any query
 * string, pick a branch by endpoint and call notifyHandlers with a numeric code and a payload,
 * then dismiss the progress indicator. The confirmation request depends on shared state: the
 * ItineraryDraft passed to sendRequest is kept in a field and filled in when its reply arrives.
 */
package com.zalvinia.inweigh.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.elmevo.servicelibrary.HandlerRegistry;
import com.elmevo.servicelibrary.ResponseListener;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.common.CommonUtils;
import com.zalvinia.inweigh.model.Airline;
import com.zalvinia.inweigh.model.Airport;
import com.zalvinia.inweigh.model.ItineraryDraft;
import com.zalvinia.inweigh.model.TravelDetail;
import com.zalvinia.inweigh.model.Trip;
import com.zalvinia.inweigh.model.TripPassenger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ResponseListener, so every reply to a request it sends returns to the callbacks
 * below, which relay results through the inherited notifyHandlers.
 */
public class ItineraryWebService extends HandlerRegistry implements ResponseListener {

    private final String tag = ItineraryWebService.class.getName();
    /**
     * Used for the keyboard, progress and error dialogs, string resources and date formats, and
     * passed into every service call.
     */
    private Context context;
    private Handler handler;
    /**
     * Set only by action 1 and filled in by the confirmation branch of onSuccess. A second
     * action-1 call before the first reply arrives replaces it, so the first reply would then fill
     * the newer draft.
     */
    private ItineraryDraft itinerary;

    /**
     * Constructor
     *
     * @param context for requesting webservice
     */
    public ItineraryWebService(Context context) {
        this.context = context;
        // Background task
        HandlerThread thread = new HandlerThread("Work Handler");
        // The thread must be started before getLooper, which waits for the looper that the running
        // thread creates.
        thread.start();
        // Runnables posted here run one at a time, in post order, on that thread rather than on
        // the caller's thread.
        handler = new Handler(thread.getLooper());
    }

    /**
     * Method for sending request to server
     *
     * @return always false
     */

    public boolean sendRequest(int actionType, HashMap<String, String> paramMap, Object object) {
        // The keyboard is hidden on every call, even when actionType matches no case.
        CommonUtils.getInstance().hideKeyboardFromFocus(context);
        // Four action numbers are handled, and any other value sends nothing. For example, 6 goes
        // to the round-trip detail endpoint without a progress indicator, while 1, 9 and 4 show
        // one.
        switch (actionType) {
            case 1:
                // The cast happens before sending, so the field is in place when onSuccess parses
                // the reply. An object of another type throws ClassCastException here, before any
                // request goes out.
                itinerary = (ItineraryDraft) object;
                executeRequest(true, "https://staging.service.example/webservice/itinerary_confirmation", paramMap, "Extra details of itinerary");
                break;
            case 9:
                executeRequest(true, "https://staging.service.example/webservice/itinerary/frequent_flyer", paramMap, "Round trip details");
                break;
            case 6:
                executeRequest(false, "https://staging.service.example/webservice/round_trip_detail", paramMap, "Round trip details");
                break;
            case 4:
                executeRequest(true, "https://staging.service.example/webservice/round_trip_destination", paramMap, "Round trip confirmation");
                break;
        }
        // The result says nothing about success; outcomes arrive only through the listener
        // callbacks.
        return false;
    }

    /**
     * The four arguments are passed through unchanged. The request tag is only a label, and
     * replies are matched by URL, not by this tag.
     */
    private void executeRequest(final boolean showProgress, final String url, final HashMap<String, String> paramMap, final String requestTag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // ItineraryWebService.this is needed because a plain this would be the anonymous
                // Runnable, which is not a ResponseListener.
                CommonUtils.getInstance().sendServiceRequestAsync(context, showProgress, url, paramMap, requestTag, ItineraryWebService.this);
            }
        });
    }

    @Override
    public void onSuccess(String url, HashMap<String, String> paramMap, String response) {
        // The query string is cut off first, so a URL like base?id=5 still matches a case label.
        // The switch compares whole strings, so any other URL falls through with no notification,
        // and only the progress indicator is dismissed.
        try {
            // Type -> parsing response
            if (url.contains("?"))
                url = url.substring(0, url.indexOf('?'));
            // A reply that is not a JSON object throws here and is reported through the catch as
            // code -1.
            JSONObject jsonObject = new JSONObject(response);
            switch (url) {
                case "https://staging.service.example/webservice/itinerary/frequent_flyer":
                    ArrayList<Airline> airlines = new ArrayList<>();
                    // Missing data, missing frequent_flyers or an empty array all give the same
                    // result. That result is a one-item list holding an Airline with an empty id
                    // and the name None, sent as code 10, so listeners get at least one entry.
                    if (jsonObject.has("data") && jsonObject.getJSONObject("data").has("frequent_flyers")) {
                        JSONArray dataArray = jsonObject.getJSONObject("data").getJSONArray("frequent_flyers");
                        if (dataArray.length() > 0) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataJson = dataArray.getJSONObject(i);
                                Airline airline = new Airline();
                                // getString throws on a missing id or name, which drops the whole
                                // list and ends in code -1 instead of 10.
                                airline.setId(dataJson.getString("id"));
                                airline.setName(dataJson.getString("name"));
                                airlines.add(airline);
                            }
                            notifyHandlers(10, 0, 0, airlines);
                        } else {
                            airlines.add(new Airline("", "None"));
                            notifyHandlers(10, 0, 0, airlines);
                        }
                    } else {
                        airlines.add(new Airline("", "None"));
                        notifyHandlers(10, 0, 0, airlines);
                    }
                    break;
                case "https://staging.service.example/webservice/round_trip_detail":
                    if (jsonObject.has("data")) {
                        // Here data is an array of trips, unlike the frequent-flyer reply, where
                        // it is an object. An object at this key makes getJSONArray throw, and the
                        // catch sends -1.
                        JSONArray mainHeaderArray = jsonObject.getJSONArray("data");
                        ArrayList<Trip> itineraryArrayList = new ArrayList<>();
                        for (int i = 0; i < mainHeaderArray.length(); i++) {
                            JSONObject dataJson = mainHeaderArray.getJSONObject(i);
                            Trip trip = new Trip();
                            trip.setId(dataJson.getString("id"));
                            trip.setSaved(dataJson.getBoolean("is_save"));
                            trip.setFlightName(dataJson.getString("flight_name"));
                            trip.setFlightNo(dataJson.getString("flight_no"));
                            trip.setDateDisplay(dataJson.getString("date_display"));
                            trip.setTimeDisplay(dataJson.getString("time_display"));
                            trip.setDisplayRoute(dataJson.getString("display_route"));
                            trip.setDepartureFrom(dataJson.getString("departure_from"));
                            trip.setArrivalTo(dataJson.getString("arrival_to"));
                            trip.setRouteType(dataJson.getString("route_type"));
                            // A trip without is_connecting counts as 1. A missing itinerary_type
                            // becomes an empty string through optString, while every other trip
                            // field is required.
                            trip.setIsConnecting(dataJson.optInt("is_connecting", 1));
                            trip.setItineraryType(dataJson.optString("itinerary_type"));
                            // Position records the trip's index in the reply; for example, the
                            // third trip gets 2.
                            trip.setPosition(i);
                            ArrayList<TravelDetail> travelDetailArrayList = new ArrayList<>();
                            // Trips with no itinerary_info still get an empty, non-null detail
                            // list.
                            if (dataJson.has("itinerary_info")) {
                                JSONArray travelInfoArray = dataJson.getJSONArray("itinerary_info");
                                for (int j = 0; j < travelInfoArray.length(); j++) {
                                    JSONObject travelInfoJson = travelInfoArray.getJSONObject(j);
                                    TravelDetail travel = new TravelDetail();
                                    travel.setTravelId(travelInfoJson.getString("travel_id"));
                                    travel.setFlightNo(travelInfoJson.getString("flight_no"));
                                    // Journey and issue dates are reformatted from the
                                    // str_date_format pattern to the str_date_format_dd_MMM_yyyy
                                    // pattern, both taken from resources.
                                    travel.setJourneyDate(CommonUtils.getInstance().convertDateFormat(travelInfoJson.getString("journey_date"), context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy)));
                                    travel.setDepartureTime(travelInfoJson.getString("departure_time"));
                                    travel.setTicketIssueDate(CommonUtils.getInstance().convertDateFormat(travelInfoJson.getString("ticket_issue_date"), context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy)));
                                    travel.setFlightId(travelInfoJson.getString("flight_id"));
                                    travel.setFlightName(travelInfoJson.getString("flight_name"));
                                    travel.setTravelFromId(travelInfoJson.getString("travel_from_id"));
                                    travel.setFromName(travelInfoJson.getString("travel_from"));
                                    travel.setTravelToId(travelInfoJson.getString("travel_to_id"));
                                    travel.setToName(travelInfoJson.getString("travel_to"));
                                    travel.setPnr(travelInfoJson.getString("pnr"));
                                    travel.setClassId(travelInfoJson.getString("class_id"));
                                    travel.setClassType(travelInfoJson.getString("class_type"));
                                    travel.setSaved(dataJson.getBoolean("is_save"));
                                    travelDetailArrayList.add(travel);
                                }
                            }
                            trip.setTravelDetails(travelDetailArrayList);
                            itineraryArrayList.add(trip);
                        }
                        // An empty data array still notifies code 7, with an empty list.
                        notifyHandlers(7, 0, 0, itineraryArrayList);
                    } else {
                        notifyHandlers(3, 0, 0, context.getResources().getString(R.string.unexpected_error_from_server));
                    }
                    break;
                case "https://staging.service.example/webservice/round_trip_destination":
                    // The reply body is not checked: the server message, or Success when it is
                    // absent, goes out as code 4.
                    notifyHandlers(4, 0, 0, jsonObject.optString("message", "Success"));
                    break;
                case "https://staging.service.example/webservice/itinerary_confirmation":
                    if (jsonObject.has("data")) {
                        JSONObject mainHeaderJson = jsonObject.getJSONObject("data");
                        // Parsed values are written straight into the shared draft. If a later
                        // step throws, the draft stays partly filled while listeners receive -1.
                        itinerary.setId(mainHeaderJson.getString("id"));
                        // route_type must be in paramMap, because a null from get makes equals
                        // throw, which ends in code -1. The route id is read only when route_type
                        // is the string 3, and it defaults to empty.
                        if (paramMap.get("route_type").equals(String.valueOf(3))) {
                            itinerary.setRouteId(mainHeaderJson.optString("route_id", ""));
                        }
                        JSONObject labelsJson = mainHeaderJson.getJSONObject("flight_info");
                        // Dates are reformatted, while times and ticket issue dates are copied as
                        // given. Each of these lists gets the others label appended when it is
                        // non-empty.
                        itinerary.setDates(parseDatedStringList(labelsJson.getJSONArray("date"), context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy)));
                        itinerary.setTimes(parseStringList(labelsJson.getJSONArray("time")));
                        itinerary.setAirports(parseAirports(labelsJson.getJSONArray("airports")));
                        itinerary.setTicketIssueDates(parseStringList(labelsJson.getJSONArray("ticket_issue_date")));
                        JSONArray passengerArray = mainHeaderJson.getJSONArray("passenger_details");
                        ArrayList<TripPassenger> passengerList = new ArrayList<>();
                        for (int i = 0; i < passengerArray.length(); i++) {
                            JSONObject passengerJson = passengerArray.getJSONObject(i);
                            TripPassenger passenger = new TripPassenger();
                            passenger.setId(passengerJson.getString("id"));
                            passenger.setName(passengerJson.getString("name"));
                            passenger.setFlyTypeId(passengerJson.getString("fly_type_id"));
                            passenger.setFlyTypeName(passengerJson.getString("fly_type_name"));
                            passengerList.add(passenger);
                        }
                        itinerary.setPassengers(passengerList);
                        JSONArray itineraryInfoArray = mainHeaderJson.getJSONArray("itinerary_info");
                        ArrayList<TravelDetail> travelDetailList = new ArrayList<>();
                        for (int i = 0; i < itineraryInfoArray.length(); i++) {
                            JSONObject infoJson = itineraryInfoArray.getJSONObject(i);
                            TravelDetail travelDetail = new TravelDetail();
                            travelDetail.setTravelId(infoJson.getString("id"));
                            // In this reply, flight name and number, place names and ids, PNR and
                            // class fields are optional and default to empty. The id, airline
                            // code, flight_no_only, itinerary type, time, dates and flight id are
                            // required.
                            travelDetail.setFlightName(infoJson.optString("flight_name", ""));
                            travelDetail.setFlightNo(infoJson.optString("flight_no", ""));
                            travelDetail.setAirlineCode(infoJson.getString("airline_code"));
                            travelDetail.setFlightNoOnly(infoJson.getString("flight_no_only"));
                            travelDetail.setItineraryType(infoJson.getString("itinerary_type"));
                            travelDetail.setDepartureTime(infoJson.getString("time_display"));
                            // Here the journey date comes from date_display and the issue date
                            // from issue_date_display, whereas the round-trip reply uses
                            // journey_date and ticket_issue_date.
                            travelDetail.setJourneyDate(CommonUtils.getInstance().convertDateFormat(infoJson.getString("date_display"), context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy)));
                            travelDetail.setTicketIssueDate(CommonUtils.getInstance().convertDateFormat(infoJson.getString("issue_date_display"), context.getString(R.string.str_date_format), context.getString(R.string.str_date_format_dd_MMM_yyyy)));
                            travelDetail.setFlightId(infoJson.getString("flight_id"));
                            travelDetail.setFromName(infoJson.optString("from_display", ""));
                            travelDetail.setToName(infoJson.optString("to_display", ""));
                            travelDetail.setTravelFromId(infoJson.optString("from_id", ""));
                            travelDetail.setTravelToId(infoJson.optString("to_id", ""));
                            travelDetail.setPnr(infoJson.optString("pnr", ""));
                            travelDetail.setClassId(infoJson.optString("class_id", ""));
                            travelDetail.setClassType(infoJson.optString("class_type", ""));
                            travelDetailList.add(travelDetail);
                        }
                        itinerary.setTravelDetails(travelDetailList);
                        // No payload is sent with code 2. The parsed result lives only in the
                        // ItineraryDraft given to sendRequest.
                        notifyHandlers(2, 0, 0, null);
                    } else
                        notifyHandlers(3, 0, 0, context.getString(R.string.unexpected_error_from_server));
                    break;
            }
            // Reached after every branch, including unmatched URLs, so the progress indicator
            // closes once the reply is handled.
            CommonUtils.getInstance().dismissProgress();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during parsing maps to code -1 with the generic server error text,
            // whether it is a JSON, cast or null error. Notifications sent before the throw are
            // not undone.
            notifyHandlers(-1, 0, 0, context.getResources().getString(R.string.unexpected_error_from_server));
            CommonUtils.getInstance().dismissProgress();
        }
    }

    /**
     * Method to parse string array
     */
    private ArrayList<String> parseStringList(JSONArray dataArray) {
        // Passing null formats makes parseDatedStringList copy the strings unchanged.
        return parseDatedStringList(dataArray, null, null);
    }

    /**
     * Method to parse string array, converting the date format when an output format is given
     */
    private ArrayList<String> parseDatedStringList(JSONArray dataArray, String inputFormat, String outputFormat) {
        ArrayList<String> subList = new ArrayList<>();
        try {
            if (dataArray.length() > 0) {
                for (int i = 0; i < dataArray.length(); i++) {
                    // Conversion happens only when the output format is non-null and non-empty.
                    // The cast to String throws ClassCastException for a non-string element; that
                    // is not caught here and propagates to onSuccess.
                    subList.add(outputFormat != null && !outputFormat.isEmpty() ?
                            CommonUtils.getInstance().convertDateFormat((String) dataArray.get(i), inputFormat, outputFormat) : (String) dataArray.get(i));
                }
                // The others label is appended after the values, so ["a","b"] yields a, b, others.
                // An empty array yields an empty list with no label.
                subList.add(context.getString(R.string.str_others));
            }

        } catch (JSONException e) {
            // Return what was parsed so far
        }
        // If get throws partway through, the list holds the earlier items without the trailing
        // label.
        return subList;
    }

    /**
     * Method to parse airport array and convert to objects
     */
    private ArrayList<Object> parseAirports(JSONArray dataArray) {
        // The list mixes types: Airport objects followed by one String label, which is why it is
        // typed as Object. Readers must check the type of each element.
        ArrayList<Object> airportList = new ArrayList<>();
        try {
            if (dataArray.length() > 0) {
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataJson = dataArray.getJSONObject(i);
                    Airport airport = new Airport();
                    airport.setId(dataJson.getString("id"));
                    airport.setCode(dataJson.getString("code"));
                    airport.setName(dataJson.getString("name"));
                    // itinerary_id and location are set only when present and non-empty; otherwise
                    // the Airport keeps whatever default it has.
                    if (dataJson.has("itinerary_id") && !dataJson.getString("itinerary_id").isEmpty()) {
                        airport.setItineraryId(dataJson.getString("itinerary_id"));
                    }
                    if (dataJson.has("location") && !dataJson.getString("location").isEmpty()) {
                        airport.setLocation(dataJson.getString("location"));
                    }
                    // Every parsed airport starts unselected.
                    airport.setSelected(false);
                    airportList.add(airport);
                }
                // Appended only when the array had items and none of them failed; an exception
                // before this point leaves the list without the label.
                airportList.add(context.getString(R.string.str_others));
            }
        } catch (JSONException e) {
            // Return what was parsed so far
        }
        return airportList;
    }

    @Override
    public void onFailure(String url, HashMap<String, String> paramMap, String message, Boolean isCancelled) {
        // Uses the same query-string stripping as onSuccess, so the switch matches on the base
        // URL.
        if (url.contains("?"))
            url = url.substring(0, url.indexOf('?'));
        // An empty message shows an error dialog directly and notifies no handler, so listeners
        // hear nothing in this case. isCancelled is not read.
        if (message.isEmpty()) {
            CommonUtils.getInstance().showErrorDialog(context, context.getString(R.string.unexpected_error_from_server));
        } else {
            // Failure codes differ from the success codes for the same URL.
            switch (url) {
                // A frequent-flyer failure is not reported as an error: listeners get the same
                // one-item None list as for an empty success.
                case "https://staging.service.example/webservice/itinerary/frequent_flyer":
                    ArrayList<Airline> airlines = new ArrayList<>();
                    airlines.add(new Airline("", "None"));
                    notifyHandlers(10, 0, 0, airlines);
                    break;
                case "https://staging.service.example/webservice/round_trip_detail":
                    // The codes differ by outcome: round-trip detail succeeds with 7 and fails
                    // with 8, and round-trip destination uses 4 and 5.
                    notifyHandlers(8, 0, 0, message);
                    break;
                case "https://staging.service.example/webservice/round_trip_destination":
                    notifyHandlers(5, 0, 0, message);
                    break;
                case "https://staging.service.example/webservice/itinerary/report_issue":
                // Both of these URLs map to code 3, with the server message as payload.
                case "https://staging.service.example/webservice/itinerary_confirmation":
                    notifyHandlers(3, 0, 0, message);
                    break;
            }
        }
        // Runs for every failure, whether or not a handler was notified.
        CommonUtils.getInstance().dismissProgress();
    }

    @Override
    public void onError(String url, String message) {
        // Errors skip URL matching entirely and always send code -1 with the given message.
        notifyHandlers(-1, 0, 0, message);
        CommonUtils.getInstance().dismissProgress();
    }
}
