package com.zalvinia.inweigh.model;

import java.io.Serializable;

/**
 * An id and name pair: an airline, a travel class or a flyer type.
 */
public class Airline implements Serializable {
    private String id = "";
    private String name = "";

    public Airline() {
    }

    public Airline(String id, String name) {
        this.id = id;
        this.name = name;
    }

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
}
