/*
 * Holds a trip's summary in its details: route and flight fields for display, the list of legs and
 * the list of passengers. Many setters are named differently from their getters, so match them by
 * field. Several values (id, displayRoute, currencyCode, selected, passengerDetails) can be set
 * but have no getter here. List fields start empty, and the setters replace them by reference.
 */
package com.zalvinia.inweigh.model;

import java.util.ArrayList;

/**
 * The summary of a trip in its details: route, flight and the legs and passengers it holds.
 */
public class TravelInfo {
    private String id = "";
    private String routeId = "";
    private String from = "";
    private String to = "";
    private String airlineName = "";
    private String flightNo = "";
    private String journeyDate = "";
    private String departureTime = "";
    private String displayRoute = "";
    private String currencyCode = "";
    private boolean selected;
    private boolean expandable;
    /**
     * Starts empty, so getTravelDetails and getFlightList return a list rather than null until
     * setTravelDetails is passed null.
     */
    private ArrayList<TravelDetail> travelDetails = new ArrayList<>();
    private ArrayList<PassengerDetail> passengerDetails = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Fills from, read by getFrom; setToName likewise fills to.
     */
    public void setFromName(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setToName(String to) {
        this.to = to;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }

    public String getFlightNo() {
        return flightNo;
    }

    /**
     * Fills flightNo, read by getFlightNo.
     */
    public void setFlightNumber(String flightNo) {
        this.flightNo = flightNo;
    }

    public String getJourneyDate() {
        return journeyDate;
    }

    /**
     * Fills journeyDate; setTravelTime below fills departureTime.
     */
    public void setTravelDate(String journeyDate) {
        this.journeyDate = journeyDate;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public void setTravelTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public void setDisplayRoute(String displayRoute) {
        this.displayRoute = displayRoute;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpandable() {
        return expandable;
    }

    /**
     * Fills expandable, read by isExpandable.
     */
    public void setMultipleFlights(boolean expandable) {
        this.expandable = expandable;
    }

    public ArrayList<TravelDetail> getTravelDetails() {
        return travelDetails;
    }

    /**
     * Same list as getTravelDetails, returned without copying, so changes through either reach
     * this object.
     */
    public ArrayList<TravelDetail> getFlightList() {
        return travelDetails;
    }

    public void setTravelDetails(ArrayList<TravelDetail> travelDetails) {
        this.travelDetails = travelDetails;
    }

    public void setPassengerDetails(ArrayList<PassengerDetail> passengerDetails) {
        this.passengerDetails = passengerDetails;
    }
}
