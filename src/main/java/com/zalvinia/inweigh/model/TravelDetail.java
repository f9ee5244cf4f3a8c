/*
 * Holds one flight leg as both displayed data and an editable form row. It keeps flight and
 * airline identity, date and time, ticket issuance date, airport ids and names, class, route and
 * PNR, a saved flag and one validation message per input. Most fields have two or three accessors
 * under different names that read or write the same field, so any of them can be used in place of
 * another. Every string except id starts empty.
 */
package com.zalvinia.inweigh.model;

/**
 * One flight leg of an itinerary, as shown in the details and as edited in the form.
 */
public class TravelDetail {
    // Null for a leg not yet saved.
    private String id;
    /**
     * flightNo, flightNoSuffix and airlineCode are three independent fields; nothing here combines
     * a prefix and a suffix into flightNo, so setting one leaves the others unchanged.
     */
    private String flightNo = "";
    private String flightNoSuffix = "";
    private String airlineCode = "";
    private String travelDate = "";
    private String travelTime = "";
    private String ticketIssuanceDate = "";
    private String airlineId = "";
    private String airlineName = "";
    // Airport ids, as the server takes them in travel_from / travel_to.
    private String travelFrom = "";
    private String travelTo = "";
    private String fromName = "";
    private String toName = "";
    private String pnr = "";
    private String classId = "";
    private String className = "";
    private String routeId = "";
    /**
     * Read back only through isCompleted.
     */
    private boolean saved;
    private String itineraryType = "";
    /**
     * Validation messages, one per input, each starting empty; timeError and flightNumberError can
     * be set but have no getter here.
     */
    private String dateError = "";
    private String timeError = "";
    private String fromError = "";
    private String toError = "";
    private String classError = "";
    private String ticketDateError = "";
    private String airlineError = "";
    private String flightNumberError = "";

    public String getId() {
        return id;
    }

    /**
     * Fills id despite the name; it does not touch routeId.
     */
    public void setTravelId(String id) {
        this.id = id;
    }

    public String getFlightNo() {
        return flightNo;
    }

    public void setFlightNo(String flightNo) {
        this.flightNo = flightNo;
    }

    /**
     * Alias of getFlightNo over the same field.
     */
    public String getFlightNumber() {
        return flightNo;
    }

    public void setFlightNumber(String flightNo) {
        this.flightNo = flightNo;
    }

    public String getFlightNoSuffix() {
        return flightNoSuffix;
    }

    /**
     * Fills flightNoSuffix, as setFlightNumberValue does; getFlightNoSuffix reads it back.
     */
    public void setFlightNoOnly(String flightNoSuffix) {
        this.flightNoSuffix = flightNoSuffix;
    }

    public void setFlightNumberValue(String flightNoSuffix) {
        this.flightNoSuffix = flightNoSuffix;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    /**
     * Returns airlineCode, which doubles as the flight-number prefix.
     */
    public String getFlightNoPrefix() {
        return airlineCode;
    }

    public void setFlightNoPrefix(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

    /**
     * Same travelDate as getTravelDate and getDate.
     */
    public String getJourneyDate() {
        return travelDate;
    }

    public void setJourneyDate(String travelDate) {
        this.travelDate = travelDate;
    }

    public String getDate() {
        return travelDate;
    }

    public String getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(String travelTime) {
        this.travelTime = travelTime;
    }

    public String getDepartureTime() {
        return travelTime;
    }

    public void setDepartureTime(String travelTime) {
        this.travelTime = travelTime;
    }

    /**
     * getTravelTime, getDepartureTime, getTimeValue and getTime all return travelTime.
     */
    public String getTimeValue() {
        return travelTime;
    }

    public void setTime(String travelTime) {
        this.travelTime = travelTime;
    }

    public String getTime() {
        return travelTime;
    }

    public String getTicketIssuanceDate() {
        return ticketIssuanceDate;
    }

    public void setTicketIssuanceDate(String ticketIssuanceDate) {
        this.ticketIssuanceDate = ticketIssuanceDate;
    }

    /**
     * Writes the same field as setTicketIssuanceDate.
     */
    public void setTicketIssueDate(String ticketIssuanceDate) {
        this.ticketIssuanceDate = ticketIssuanceDate;
    }

    public String getAirlineId() {
        return airlineId;
    }

    public void setAirlineId(String airlineId) {
        this.airlineId = airlineId;
    }

    /**
     * Fills airlineId, not a flight number.
     */
    public void setFlightId(String airlineId) {
        this.airlineId = airlineId;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }

    /**
     * Same airlineName as getAirlineName.
     */
    public String getFlightName() {
        return airlineName;
    }

    public void setFlightName(String airlineName) {
        this.airlineName = airlineName;
    }

    public String getTravelFrom() {
        return travelFrom;
    }

    public void setTravelFrom(String travelFrom) {
        this.travelFrom = travelFrom;
    }

    /**
     * setTravelFrom, setTravelFromId and setDepartureId all fill travelFrom, read by getTravelFrom
     * or getDepartureId.
     */
    public void setTravelFromId(String travelFrom) {
        this.travelFrom = travelFrom;
    }

    public String getDepartureId() {
        return travelFrom;
    }

    public void setDepartureId(String travelFrom) {
        this.travelFrom = travelFrom;
    }

    public String getTravelTo() {
        return travelTo;
    }

    public void setTravelTo(String travelTo) {
        this.travelTo = travelTo;
    }

    /**
     * The same holds for travelTo: setTravelTo, setTravelToId and setArrivalId fill it, and
     * getTravelTo or getArrivalId read it.
     */
    public void setTravelToId(String travelTo) {
        this.travelTo = travelTo;
    }

    public String getArrivalId() {
        return travelTo;
    }

    public void setArrivalId(String travelTo) {
        this.travelTo = travelTo;
    }

    /**
     * getFromName, getFrom and getDepartureName all return fromName, the display name, while
     * travelFrom holds the id.
     */
    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getFrom() {
        return fromName;
    }

    public String getDepartureName() {
        return fromName;
    }

    public void setDepartureName(String fromName) {
        this.fromName = fromName;
    }

    /**
     * getToName, getTo and getArrivalName return toName.
     */
    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String getTo() {
        return toName;
    }

    public String getArrivalName() {
        return toName;
    }

    public void setArrivalName(String toName) {
        this.toName = toName;
    }

    /**
     * pnr is stored but has no getter in this class.
     */
    public void setPnr(String pnr) {
        this.pnr = pnr;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    /**
     * Same classId as getClassId; setClassCode likewise fills classId.
     */
    public String getClassCode() {
        return classId;
    }

    public void setClassCode(String classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Fills className, not classId, despite the name.
     */
    public void setClassType(String className) {
        this.className = className;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    /**
     * Returns saved, set by setSaved.
     */
    public boolean isCompleted() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Stored but not read back by any method here.
     */
    public void setItineraryType(String itineraryType) {
        this.itineraryType = itineraryType;
    }

    public String getDateError() {
        return dateError;
    }

    public void setDateError(String dateError) {
        this.dateError = dateError;
    }

    public void setTimeError(String timeError) {
        this.timeError = timeError;
    }

    public String getDepartureError() {
        return fromError;
    }

    /**
     * setDepartureError and setFromError both fill fromError, read by getDepartureError.
     */
    public void setDepartureError(String fromError) {
        this.fromError = fromError;
    }

    public void setFromError(String fromError) {
        this.fromError = fromError;
    }

    public String getArrivalError() {
        return toError;
    }

    /**
     * setArrivalError and setToError both fill toError, read by getArrivalError.
     */
    public void setArrivalError(String toError) {
        this.toError = toError;
    }

    public void setToError(String toError) {
        this.toError = toError;
    }

    public String getClassError() {
        return classError;
    }

    public void setClassError(String classError) {
        this.classError = classError;
    }

    public String getTicketDateError() {
        return ticketDateError;
    }

    public void setTicketDateError(String ticketDateError) {
        this.ticketDateError = ticketDateError;
    }

    public String getAirlineError() {
        return airlineError;
    }

    public void setAirlineError(String airlineError) {
        this.airlineError = airlineError;
    }

    public void setFlightNumberError(String flightNumberError) {
        this.flightNumberError = flightNumberError;
    }
}
