/*
 * Holds an itinerary offered for weighing a bag: its route ends, airline, route id and the
 * passengers who can weigh on it. All strings start empty and the passenger list starts as an
 * empty ArrayList, so the getters return non-null values until a setter is passed null.
 */
package com.zalvinia.inweigh.model;

import java.util.ArrayList;

/**
 * An itinerary offered for weighing a bag, with its passengers.
 */
public class Itinerary {
    private String travelId = "";
    private String itineraryName = "";
    private String routeType = "";
    private String oauthUrl = "";
    private String travelFrom = "";
    private String travelTo = "";
    private String airlineCode = "";
    private String routeId = "";
    private ArrayList<Passenger> passengers = new ArrayList<>();

    public String getTravelId() {
        return travelId;
    }

    public void setTravelId(String travelId) {
        this.travelId = travelId;
    }

    public String getItineraryName() {
        return itineraryName;
    }

    /**
     * Fills itineraryName, read by getItineraryName.
     */
    public void setTravelName(String itineraryName) {
        this.itineraryName = itineraryName;
    }

    public String getRouteType() {
        return routeType;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    public String getOauthUrl() {
        return oauthUrl;
    }

    /**
     * Fills oauthUrl, read by getOauthUrl.
     */
    public void setInfoUrl(String oauthUrl) {
        this.oauthUrl = oauthUrl;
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

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    /**
     * Returns the held list itself, not a copy, so adding or removing passengers through it
     * changes this itinerary.
     */
    public ArrayList<Passenger> getPassengers() {
        return passengers;
    }

    /**
     * Replaces the list reference and keeps the caller's list, so later changes to that list show
     * up here.
     */
    public void setPassengerList(ArrayList<Passenger> passengers) {
        this.passengers = passengers;
    }
}
