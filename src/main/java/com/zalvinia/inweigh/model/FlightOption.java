package com.zalvinia.inweigh.model;

/**
 * One flight of a round trip that the user can pick for general baggage info.
 */
public class FlightOption {
    private String airlineCode = "";
    private String travelFrom = "";
    private String name = "";

    public String getAirlineCode() {
        return airlineCode;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    public String getTravelFrom() {
        return travelFrom;
    }

    public void setTravelFrom(String travelFrom) {
        this.travelFrom = travelFrom;
    }

    public String getName() {
        return name;
    }

    public void setTravelName(String name) {
        this.name = name;
    }
}
