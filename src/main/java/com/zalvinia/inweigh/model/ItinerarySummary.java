package com.zalvinia.inweigh.model;

import java.util.ArrayList;

/**
 * An itinerary of the itinerary list; shown wherever a Trip row is.
 */
public class ItinerarySummary extends Trip {

    public void setPending(String pending) {
        setDividerFlag(pending);
    }

    public boolean isTripFound() {
        return isRoundTripConfirmed();
    }

    public void setTripFound(boolean tripFound) {
        setRoundTripConfirmed(tripFound);
    }

    public void setRoutes(ArrayList<Airport> routes) {
        setRoutesList(routes);
    }
}
