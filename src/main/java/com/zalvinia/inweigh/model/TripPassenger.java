/*
 * Carries one passenger's details as plain strings, together with a list of that passenger's bags.
 * Bag count and weight start at "0" and every other text field starts empty. Two fields answer to
 * several accessor names: flyingType is read and written through the flying-type, type-id and
 * fly-type-id methods, and category through the category, type-name and fly-type-name methods. Any
 * one of those setters therefore replaces the value the others return.
 */
package com.zalvinia.inweigh.model;

import java.util.ArrayList;

/**
 * A passenger of an itinerary: the form's passenger, or a passenger of a trip with its bags.
 */
public class TripPassenger {
    // Null for a passenger not yet saved.
    private String passengerId;
    private String name = "";
    private String flyingType = "";
    private String category = "";
    private String status = "";
    private String travelClass = "";
    private String passengerNo = "";
    /**
     * Counts and weights are held as text, and a new passenger reports "0" rather than an empty
     * string.
     */
    private String bagCount = "0";
    private String bagWeight = "0";
    // "1" kilograms, any other value pounds.
    private String unitType = "";
    /**
     * Starts empty, so getBaggageList returns null only after setBaggageList has been given null.
     */
    private ArrayList<BaggageInfo> baggageList = new ArrayList<>();

    public String getPassengerId() {
        return passengerId;
    }

    /**
     * Named setId rather than setPassengerId, yet it fills the same field that getPassengerId
     * returns.
     */
    public void setId(String passengerId) {
        this.passengerId = passengerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlyingType() {
        return flyingType;
    }

    public void setFlyingType(String flyingType) {
        this.flyingType = flyingType;
    }

    public String getTypeId() {
        return flyingType;
    }

    public void setTypeId(String flyingType) {
        this.flyingType = flyingType;
    }

    public void setFlyTypeId(String flyingType) {
        this.flyingType = flyingType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTypeName() {
        return category;
    }

    public void setTypeName(String category) {
        this.category = category;
    }

    public void setFlyTypeName(String category) {
        this.category = category;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTravelClass() {
        return travelClass;
    }

    public void setTravelClass(String travelClass) {
        this.travelClass = travelClass;
    }

    public String getPassengerNo() {
        return passengerNo;
    }

    public void setPassengerNo(String passengerNo) {
        this.passengerNo = passengerNo;
    }

    public String getBagCount() {
        return bagCount;
    }

    public void setBagCount(String bagCount) {
        this.bagCount = bagCount;
    }

    public String getBagWeight() {
        return bagWeight;
    }

    public void setBagWeight(String bagWeight) {
        this.bagWeight = bagWeight;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public String getWeightUnit() {
        // The comparison starts from the constant, so a null unitType gives "Lbs" instead of
        // throwing; only exactly "1" gives "Kgs".
        return "1".equals(unitType) ? "Kgs" : "Lbs";
    }

    public ArrayList<BaggageInfo> getBaggageList() {
        // Hands out the list itself, so bags added through it belong to this passenger.
        return baggageList;
    }

    public void setBaggageList(ArrayList<BaggageInfo> baggageList) {
        this.baggageList = baggageList;
    }
}
