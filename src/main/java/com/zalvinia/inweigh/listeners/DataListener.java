package com.zalvinia.inweigh.listeners;

import com.zalvinia.inweigh.model.BaggageInfo;

/**
 * Receives raw data with its serial port and path, or a baggage event.
 */
public interface DataListener {
	void onDataReceived(int status, String serialPort, String path, String value);
	void onEvent(BaggageInfo baggage);
	void onValueChanged(String s1, String s2);
}
