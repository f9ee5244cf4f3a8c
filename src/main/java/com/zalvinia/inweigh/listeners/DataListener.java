package com.zalvinia.inweigh.listeners;

import com.zalvinia.inweigh.model.BaggageInfo;

/**
 * Receives taps on a baggage row: its close icon (delete), the row itself, or add baggage.
 */
public interface DataListener {
	void onDataReceived(int position, String travelId, String passengerId, String baggageId);
	void onEvent(BaggageInfo baggage);
	void onValueChanged(String travelId, String passengerId);
}
