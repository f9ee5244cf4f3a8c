/*
 * Holds the working state of an itinerary in the add or confirm form. It keeps the identifiers,
 * the flight legs, the passengers and the date, time, airport and ticket-date choices offered. It
 * also keeps the from, to, flight, title and date shown as a round-trip summary. Every field
 * starts as an empty string or an empty list. List getters hand out the stored list itself, so
 * edits through them change the draft in place, and list setters swap in the caller's list by
 * reference.
 */
package com.zalvinia.inweigh.model;

import java.util.ArrayList;

/**
 * An itinerary being added or confirmed in the form: its flight legs, passengers and the
 * choices the server offers, plus the summary shown for a round trip.
 */
public class ItineraryDraft {
    private String id = "";
    private String routeId = "";
    private ArrayList<String> travelDateOptions = new ArrayList<>();
    private ArrayList<String> timeOptions = new ArrayList<>();
    /**
     * Typed as Object, so elements carry no compile-time type and must be cast by whoever reads
     * them.
     */
    private ArrayList<Object> airportSuggestions = new ArrayList<>();
    private ArrayList<String> ticketDateOptions = new ArrayList<>();
    private ArrayList<TripPassenger> passengers = new ArrayList<>();
    private ArrayList<TravelDetail> routes = new ArrayList<>();
    private String fromName = "";
    private String toName = "";
    private String flightNo = "";
    private String airlineCode = "";
    private String title = "";
    private String travelDate = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public ArrayList<String> getTravelDateOptions() {
        return travelDateOptions;
    }

    /**
     * Fills travelDateOptions, read by getTravelDateOptions.
     */
    public void setDates(ArrayList<String> travelDateOptions) {
        this.travelDateOptions = travelDateOptions;
    }

    public ArrayList<String> getTimeOptions() {
        return timeOptions;
    }

    /**
     * Fills timeOptions, read by getTimeOptions.
     */
    public void setTimes(ArrayList<String> timeOptions) {
        this.timeOptions = timeOptions;
    }

    public ArrayList<Object> getAirportSuggestions() {
        return airportSuggestions;
    }

    /**
     * Fills airportSuggestions, read by getAirportSuggestions.
     */
    public void setAirports(ArrayList<Object> airportSuggestions) {
        this.airportSuggestions = airportSuggestions;
    }

    public ArrayList<String> getTicketDateOptions() {
        return ticketDateOptions;
    }

    /**
     * Fills ticketDateOptions, read by getTicketDateOptions.
     */
    public void setTicketIssueDates(ArrayList<String> ticketDateOptions) {
        this.ticketDateOptions = ticketDateOptions;
    }

    public ArrayList<TripPassenger> getPassengers() {
        return passengers;
    }

    public void setPassengers(ArrayList<TripPassenger> passengers) {
        this.passengers = passengers;
    }

    /**
     * Returns the same list as getTravelDetails, so a change made through either is seen by both.
     */
    public ArrayList<TravelDetail> getRoutes() {
        return routes;
    }

    public ArrayList<TravelDetail> getTravelDetails() {
        return routes;
    }

    /**
     * Replaces the list behind both getRoutes and getTravelDetails.
     */
    public void setTravelDetails(ArrayList<TravelDetail> routes) {
        this.routes = routes;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String getFlightNo() {
        return flightNo;
    }

    public void setFlightNo(String flightNo) {
        this.flightNo = flightNo;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }
}
