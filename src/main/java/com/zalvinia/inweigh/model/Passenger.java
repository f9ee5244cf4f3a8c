/*
 * Holds one passenger of an itinerary offered for weighing: id, name and bag counts, all kept as
 * strings that start empty. The total, carry-on and check-in counts are three separate fields, and
 * nothing here keeps the total equal to the sum of the other two.
 */
package com.zalvinia.inweigh.model;

/**
 * A passenger of an itinerary offered for weighing a bag.
 */
public class Passenger {
    private String passengerId = "";
    private String name = "";
    private String bagCount = "";
    private String carryOnCount = "";
    private String checkInCount = "";

    public String getPassengerId() {
        return passengerId;
    }

    /**
     * Fills passengerId.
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

    public String getBagCount() {
        return bagCount;
    }

    public void setBagCount(String bagCount) {
        this.bagCount = bagCount;
    }

    public String getCarryOnCount() {
        return carryOnCount;
    }

    public void setCarryOnBagCount(String carryOnCount) {
        this.carryOnCount = carryOnCount;
    }

    public String getCheckInCount() {
        return checkInCount;
    }

    public void setCheckInBagCount(String checkInCount) {
        this.checkInCount = checkInCount;
    }
}
