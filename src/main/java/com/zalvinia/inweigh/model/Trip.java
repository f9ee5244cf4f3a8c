/*
 * Holds one trip of an itinerary, or one itinerary of a list, with its display fields, flight
 * legs, round-trip state and flight options. Many fields are reached through more than one
 * accessor, and setter names often differ from getter names, so match them by field.
 * ItinerarySummary extends it and maps its own names onto these fields: setPending onto
 * dividerFlag, isTripFound and setTripFound onto roundTripConfirmed, and setRoutes onto
 * routesList. Strings start empty, and lists start as empty ArrayLists handed out by reference.
 */
package com.zalvinia.inweigh.model;

import java.util.ArrayList;

/**
 * One trip of an itinerary (the onward or return trip of a round trip) with its flight legs,
 * or an itinerary of a list.
 */
public class Trip {
    private String id = "";
    // Saved on the server; a trip counts as completed once saved.
    private boolean saved;
    private String airlineName = "";
    private String flightNo = "";
    private String journeyDate = "";
    private String departureTime = "";
    private String itineraryName = "";
    /**
     * from and to hold display values set by setDepartureFrom and setArrivalTo; travelFrom and
     * travelTo below are separate fields with their own accessors.
     */
    private String from = "";
    private String to = "";
    private String routeType = "";
    /**
     * Starts at 1 and is set through setIsConnecting, which stores the int as given.
     */
    private int displayMode = 1;
    private String itineraryType = "";
    // 0 onward, 1 return.
    private int journeyType;
    /**
     * Filled by setTravelDetails and read by getSegments.
     */
    private ArrayList<TravelDetail> segments = new ArrayList<>();
    private String dividerFlag = "";
    private boolean roundTripConfirmed;
    private ArrayList<Airport> routesList = new ArrayList<>();
    private String travelFrom = "";
    private String travelTo = "";
    private String airlineCode = "";
    private ArrayList<FlightOption> flightOptions = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Same saved field as isSaved; setSaved and setCompleted both write it.
     */
    public boolean isCompleted() {
        return saved;
    }

    public void setCompleted(boolean saved) {
        this.saved = saved;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public void setFlightName(String airlineName) {
        this.airlineName = airlineName;
    }

    public String getFlightNo() {
        return flightNo;
    }

    public void setFlightNo(String flightNo) {
        this.flightNo = flightNo;
    }

    public String getJourneyDate() {
        return journeyDate;
    }

    /**
     * Same journeyDate as getJourneyDate, set by setDateDisplay.
     */
    public String getDate() {
        return journeyDate;
    }

    public void setDateDisplay(String journeyDate) {
        this.journeyDate = journeyDate;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    /**
     * Same departureTime as getDepartureTime, set by setTimeDisplay.
     */
    public String getTime() {
        return departureTime;
    }

    public void setTimeDisplay(String departureTime) {
        this.departureTime = departureTime;
    }

    public String getItineraryName() {
        return itineraryName;
    }

    /**
     * Fills itineraryName, read by getItineraryName.
     */
    public void setDisplayRoute(String itineraryName) {
        this.itineraryName = itineraryName;
    }

    public String getFrom() {
        return from;
    }

    public void setDepartureFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setArrivalTo(String to) {
        this.to = to;
    }

    public String getRouteType() {
        return routeType;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setIsConnecting(int displayMode) {
        this.displayMode = displayMode;
    }

    public String getItineraryType() {
        return itineraryType;
    }

    /**
     * Returns itineraryType, the same value as getItineraryType.
     */
    public String getStatus() {
        return itineraryType;
    }

    public void setItineraryType(String itineraryType) {
        this.itineraryType = itineraryType;
    }

    public int getJourneyType() {
        return journeyType;
    }

    /**
     * Returns journeyType as an int, 0 for onward and 1 for return per the field's note, not a
     * boolean.
     */
    public int isEnd() {
        return journeyType;
    }

    /**
     * Fills journeyType despite the name.
     */
    public void setPosition(int journeyType) {
        this.journeyType = journeyType;
    }

    public ArrayList<TravelDetail> getSegments() {
        return segments;
    }

    public void setTravelDetails(ArrayList<TravelDetail> segments) {
        this.segments = segments;
    }

    public String getDividerFlag() {
        return dividerFlag;
    }

    /**
     * ItinerarySummary's setPending writes this same field.
     */
    public void setDividerFlag(String dividerFlag) {
        this.dividerFlag = dividerFlag;
    }

    public boolean isRoundTripConfirmed() {
        return roundTripConfirmed;
    }

    /**
     * ItinerarySummary's setTripFound writes through here.
     */
    public void setRoundTripConfirmed(boolean roundTripConfirmed) {
        this.roundTripConfirmed = roundTripConfirmed;
    }

    public ArrayList<Airport> getRoutesList() {
        return routesList;
    }

    public void setRoutesList(ArrayList<Airport> routesList) {
        this.routesList = routesList;
    }

    public String getTravelFrom() {
        return travelFrom;
    }

    public void setTravelFrom(String travelFrom) {
        this.travelFrom = travelFrom;
    }

    public String getTravelTo() {
        return travelTo;
    }

    public void setTravelTo(String travelTo) {
        this.travelTo = travelTo;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    public ArrayList<FlightOption> getFlightOptions() {
        return flightOptions;
    }

    public void setFlightOptions(ArrayList<FlightOption> flightOptions) {
        this.flightOptions = flightOptions;
    }
}
