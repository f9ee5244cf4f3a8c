package com.zalvinia.inweigh.model;

/**
 * A passenger of a trip as the travel details send it; shown wherever a TripPassenger row is.
 */
public class PassengerDetail extends TripPassenger {
    private String classId = "";

    public void setClassType(String classType) {
        setTravelClass(classType);
    }

    public void setBagsCount(String bagsCount) {
        setBagCount(bagsCount);
    }

    public void setPosition(String position) {
        setPassengerNo(position);
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }
}
