/*
 * Callbacks from a Bluetooth LE scan: each device found, the end status, status changes and
 * characteristic reads.
 */
package com.zalvinia.inweigh.listeners;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalvinia.inweigh.model.Baggage;

public interface BleScanListener {
	void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
	void onDeviceFound(Baggage baggage);
	void onStatusChanged(int status);
	void onScanFinished(int scanState);
}
