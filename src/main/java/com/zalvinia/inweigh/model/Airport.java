package com.zalvinia.inweigh.model;

import java.io.Serializable;

/**
 * A place from a selection list: an airport, an airline (with its code), a country, state or
 * city (code = currency code), or a route of an itinerary.
 */
public class Airport implements Serializable {
    private String id = "";
    private String name = "";
    private String code = "";
    private String location = "";
    // Also read as the suggestion id: airports of one itinerary share it.
    private String itineraryId = "";
    private boolean selected;
    private boolean primary;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getItineraryId() {
        return itineraryId;
    }

    public void setItineraryId(String itineraryId) {
        this.itineraryId = itineraryId;
    }

    public String getSuggestionId() {
        return itineraryId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * "location (code)" for an airport, the code alone for an airline, else the name.
     */
    public String getDisplayName() {
        if (!location.isEmpty())
            return location + " (" + code + ")";
        return code.isEmpty() ? name : code;
    }
}
