/*
 * Carries the passenger and travel ids for the "add bag" row; both default to empty strings, and
 * the travel id is set through setTravelInfoId.
 */
package com.zalvinia.inweigh.model;

/**
 * The "add bag" row that follows a passenger's bags.
 */
public class AddBaggageInfo {
    private String passengerId = "";
    private String travelId = "";

    public String getPassengerId() {
        return passengerId;
    }

    public void setPassengerId(String passengerId) {
        this.passengerId = passengerId;
    }

    public String getTravelId() {
        return travelId;
    }

    public void setTravelInfoId(String travelId) {
        this.travelId = travelId;
    }
}
