/*
 * Holds the UUID strings for the scale's own service, its measurement and write characteristics,
 * the notification descriptor and the battery service, plus a name table filled once when the
 * class loads. BluetoothScanner reads notifyDescriptorUuid when it enables notifications.
 */
package com.zalvinia.inweigh.common;

import java.util.HashMap;

public class BleUuids {

    /**
     * Lookups must match the key text exactly, since HashMap compares whole strings, case
     * included.
     */
    private static HashMap<String, String> uuidNames = new HashMap<String, String>();

    public static String chipSeaServiceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
    public  static String weightMeasurementUuid = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String  writeUuid = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String  notifyDescriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static String  batteryServiceUuid =  "0000180F-0000-1000-8000-00805f9b34fb";
    public static String batteryLevelUuid =  "00002a19-0000-1000-8000-00805f9b34fb";

    static {
        uuidNames.put("00002a00-0000-1000-8000-00805f9b34fb","Device Name");
        uuidNames.put("00002a01-0000-1000-8000-00805f9b34fb","Appearance");
        uuidNames.put("00002a02-0000-1000-8000-00805f9b34fb","Peripheral Privacy flag");
        uuidNames.put("00002a04-0000-1000-8000-00805f9b34fb","Peripheral Preferred Connection Parameters");
        // These entries reuse the fields above, so their keys stay identical to the strings the
        // scanner uses.
        uuidNames.put(batteryServiceUuid,"Battery Service");
        uuidNames.put(batteryLevelUuid,"Battery Level");
        uuidNames.put("00002a05-0000-1000-8000-00805f9b34fb","Service Changed");
        uuidNames.put("0000180d-0000-1000-8000-00805f9b34fb","Heart Rate Service");
        uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb","Device Information Service");
        uuidNames.put("0000fff1-0000-1000-8000-00805f9b34fb ","Weight Scale");
        uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb","Manufacturer Name String");
        uuidNames.put(weightMeasurementUuid,"Weight scale Measurement");
        uuidNames.put(writeUuid,"Write String");
        uuidNames.put(chipSeaServiceUuid,"ChipSea Services");

    }

}
