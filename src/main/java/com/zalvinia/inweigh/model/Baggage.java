/*
 * Pairs a Bluetooth device found by a scan with the signal strength it was seen at, as a
 * Parcelable so the pair can be put in an Intent or Bundle. writeToParcel writes the device and
 * then the RSSI as an int. CREATOR hands the Parcel to the protected constructor, which reads the
 * two values back in that same order.
 */
package com.zalvinia.inweigh.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Bluetooth device found by a scan, with its signal strength.
 */
public class Baggage implements Parcelable {
    private BluetoothDevice device;
    private int rssi;

    public Baggage(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    /**
     * Read order must match writeToParcel, device first and then RSSI; swapping either side would
     * misalign the stream.
     */
    protected Baggage(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();
    }

    public static final Creator<Baggage> CREATOR = new Creator<Baggage>() {
        @Override
        public Baggage createFromParcel(Parcel in) {
            return new Baggage(in);
        }

        @Override
        public Baggage[] newArray(int size) {
            return new Baggage[size];
        }
    };

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Updates the strength in place and keeps the same device.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
    }
}
