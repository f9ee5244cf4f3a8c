/*
 * Holds a scale or bag tag linked to the user's account: its identity, name, battery, visibility
 * status, Bluetooth address, signal data and a selection flag. It implements Serializable so it
 * can be written with Java serialization, and every field is a String or a boolean. Several fields
 * have two accessors under different names. A few, namely rssi, deviceSource and range, are set
 * here but have no getter.
 */
package com.zalvinia.inweigh.model;

import java.io.Serializable;

/**
 * A scale or bag tag paired with the user's account.
 */
public class PairedDevice implements Serializable {
    private String id = "";
    private String name = "";
    private String lastPaired = "";
    private String percentage = "";
    // "1" visible, "2" not.
    private String status = "";
    private String deviceSource = "";
    private String address = "";
    private String rssi = "";
    /**
     * Unlike the other strings, distance and position start as null, so their getters return null
     * until they are set.
     */
    private String distance;
    private String position;
    private String range = "";
    private String currentDevice = "";
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the same id as getId.
     */
    public String getBluetoothId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Same value as getName.
     */
    public String getDeviceName() {
        return name;
    }

    public String getLastPaired() {
        return lastPaired;
    }

    public void setLastPaired(String lastPaired) {
        this.lastPaired = lastPaired;
    }

    /**
     * Writes the same field as setPercentage.
     */
    public void setBatteryPercentage(String percentage) {
        this.percentage = percentage;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDeviceSource(String deviceSource) {
        this.deviceSource = deviceSource;
    }

    public void setBluetoothAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Same address as getAddress, filled by setBluetoothAddress.
     */
    public String getMacAddress() {
        return address;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(String currentDevice) {
        this.currentDevice = currentDevice;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
