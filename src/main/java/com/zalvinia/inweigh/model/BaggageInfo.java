/*
 * Holds one weighed bag of a passenger on a trip and keeps every value, numbers included, as a
 * string with a non-null default. Several setters are named after something other than the field
 * they fill, so a getter and its setter often differ in name; match them by the field they assign.
 * The unit is not returned raw but turned into a display label by getWeightUnit.
 */
package com.zalvinia.inweigh.model;

/**
 * A weighed bag of a passenger on a trip.
 */
public class BaggageInfo {
    private String baggageId = "";
    private String alias = "";
    private String bagName = "";
    private String weightLimit = "-1";
    private String weight = "0";
    private String bagType = "";
    // "1" carry-on, "2" check-in.
    private String baggageType = "";
    private boolean selected;
    private String extraAmount = "0";
    private String additionalCharge = "0";
    private String travelId = "";
    private String passengerId = "";
    // "1" kilograms, any other value pounds.
    private String unitType = "";
    private String currency = "";

    public String getBaggageId() {
        return baggageId;
    }

    public void setId(String baggageId) {
        this.baggageId = baggageId;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Fills alias, read back by getAlias.
     */
    public void setNumber(String alias) {
        this.alias = alias;
    }

    public String getBagName() {
        return bagName;
    }

    public void setName(String bagName) {
        this.bagName = bagName;
    }

    public String getWeightLimit() {
        return weightLimit;
    }

    /**
     * Fills weightLimit, read by getWeightLimit; setActualWeight below fills the measured weight.
     */
    public void setNormalWeight(String weightLimit) {
        this.weightLimit = weightLimit;
    }

    public String getWeight() {
        return weight;
    }

    public void setActualWeight(String weight) {
        this.weight = weight;
    }

    public String getBagType() {
        return bagType;
    }

    public void setType(String bagType) {
        this.bagType = bagType;
    }

    public String getBaggageType() {
        return baggageType;
    }

    public void setBaggageType(String baggageType) {
        this.baggageType = baggageType;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Fills the selected flag read by isSelected, not an amount; the extra charge is set through
     * setExtraAmount.
     */
    public void setExtra(boolean selected) {
        this.selected = selected;
    }

    public String getExtraAmount() {
        return extraAmount;
    }

    public void setExtraAmount(String extraAmount) {
        this.extraAmount = extraAmount;
    }

    public String getAdditionalCharge() {
        return additionalCharge;
    }

    /**
     * Fills additionalCharge, read by getAdditionalCharge; extraAmount is a separate field.
     */
    public void setActualAmount(String additionalCharge) {
        this.additionalCharge = additionalCharge;
    }

    public String getTravelId() {
        return travelId;
    }

    public void setTravelId(String travelId) {
        this.travelId = travelId;
    }

    public String getPassengerId() {
        return passengerId;
    }

    public void setPassengerId(String passengerId) {
        this.passengerId = passengerId;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    /**
     * Uses "1".equals so a null unit yields "Lbs" instead of throwing; the empty default also
     * yields "Lbs", so a bag whose unit was never set reads as pounds. Example: "1" gives "Kgs",
     * "2" gives "Lbs".
     */
    public String getWeightUnit() {
        return "1".equals(unitType) ? "Kgs" : "Lbs";
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrencyCode(String currency) {
        this.currency = currency;
    }
}
